/*
 * Same yes-or-no shape as MatchingRule, limited to SSIDs and marked deprecated.
 */
package com.brirolin.module.add.ap;

/**
 * Tells a device's access point from other Wi-Fi networks by its SSID.
 */
@Deprecated
public interface ApMatchRule {
    boolean match(String ssid);
}
