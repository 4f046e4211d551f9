/*
 * Stand-in for NetEase's captcha SDK (com.netease.nis.captcha), a robot-check service that is not
 * served. There is no robot check to show here: validate() passes at once and hands the listener
 * a validate value of the form "nis-<captchaId>-<millis>", the form the cloud stand-in accepts as
 * a robot check. Without a captcha id it reports an error.
 */
package com.netease.nis.captcha;

import android.os.Handler;
import android.os.Looper;

public class Captcha {

    public enum CloseType {
        USER_CLOSE,
        VERIFY_SUCCESS_CLOSE
    }

    private static final Captcha INSTANCE = new Captcha();

    private CaptchaConfiguration configuration;

    public static Captcha getInstance() {
        return INSTANCE;
    }

    public Captcha init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public void validate() {
        final CaptchaConfiguration config = configuration;
        if (config == null || config.listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            config.listener.onReady();
            if (config.captchaId == null || config.captchaId.isEmpty()) {
                config.listener.onError(-1, "captcha id not configured");
                return;
            }
            config.listener.onValidate("true", "nis-" + config.captchaId + "-" + System.currentTimeMillis(), "");
            config.listener.onClose(CloseType.VERIFY_SUCCESS_CLOSE);
        });
    }
}
