/*
 * Turns a device's JSON ability string into a clockwise rotation in degrees: 90, 180 or 270, or 0
 * when the string is empty, the key is missing or the value is anything else.
 */
package com.brirolin.module.media.play.decoration;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.brirolin.base.toolkit.StringUtils;

public class VideoRotation {
    public static final String FEATURE_TYPE_ROTATEVIDEO = "RotateVideo";
    public static final String FEATURE_TYPE_ROTATEVIDEO_CW90 = "CW90";
    public static final String FEATURE_TYPE_ROTATEVIDEO_CW180 = "CW180";
    public static final String FEATURE_TYPE_ROTATEVIDEO_CW270 = "CW270";

    public static int getRotation(String abilities) {
        if (TextUtils.isEmpty(abilities)) {
            return 0;
        }
        // The whole string is lowercased, so the key matches in any case; {"RotateVideo":"CW90"}
        // becomes {"rotatevideo":"cw90"} and yields 90, which is why the values are compared
        // ignoring case.
        JSONObject jsonObject = JSONObject.parseObject(abilities.toLowerCase());
        if (jsonObject != null) {
            String ability = jsonObject.getString(FEATURE_TYPE_ROTATEVIDEO.toLowerCase());
            if (StringUtils.equalsIgnoreCase(ability, FEATURE_TYPE_ROTATEVIDEO_CW90)) {
                return 90;
            } else if (StringUtils.equalsIgnoreCase(ability, FEATURE_TYPE_ROTATEVIDEO_CW180)) {
                return 180;
            } else if (StringUtils.equalsIgnoreCase(ability, FEATURE_TYPE_ROTATEVIDEO_CW270)) {
                return 270;
            }
        }
        return 0;
    }
}
