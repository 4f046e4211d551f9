/*
 * Stand-in for Umeng push (com.umeng.message), a push service that cannot be had here: a pushed
 * message, its raw JSON ({"body": {"title", "text", "ticker"}, "extra": ...}) and the display
 * texts read from its body.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {
    public String title;
    public String text;
    public String ticker;
    private final JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw;
        JSONObject body = raw.optJSONObject("body");
        if (body != null) {
            title = body.optString("title");
            text = body.optString("text");
            ticker = body.optString("ticker");
        }
    }

    public JSONObject getRaw() {
        return raw;
    }
}
