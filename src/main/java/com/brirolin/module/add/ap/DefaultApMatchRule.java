/*
 * Matches an SSID when it starts with the configured prefix; a null SSID never matches.
 */
package com.brirolin.module.add.ap;

@Deprecated
public class DefaultApMatchRule implements ApMatchRule {
    private String prefix;

    public DefaultApMatchRule(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean match(String ssid) {
        return ssid != null && ssid.startsWith(prefix);
    }
}
