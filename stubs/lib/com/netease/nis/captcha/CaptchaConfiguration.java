/*
 * Stand-in for NetEase's captcha SDK (com.netease.nis.captcha), a robot-check service that is not
 * served: the configuration VerificationCode builds.
 */
package com.netease.nis.captcha;

import android.content.Context;

/**
 * Collects captcha settings through a chained builder that defaults to plain captcha mode and
 * simplified Chinese; build copies them into final fields together with the context it is given.
 */
public class CaptchaConfiguration {

    public enum ModeType {
        MODE_CAPTCHA,
        MODE_INTELLIGENT_NO_SENSE
    }

    public enum LangType {
        LANG_ZH_CN,
        LANG_ZH_TW,
        LANG_EN
    }

    final Context context;
    final ModeType mode;
    final String captchaId;
    final LangType languageType;
    final CaptchaListener listener;

    private CaptchaConfiguration(Builder builder, Context context) {
        this.context = context;
        this.mode = builder.mode;
        this.captchaId = builder.captchaId;
        this.languageType = builder.languageType;
        this.listener = builder.listener;
    }

    public static class Builder {
        private ModeType mode = ModeType.MODE_CAPTCHA;
        private String captchaId;
        private LangType languageType = LangType.LANG_ZH_CN;
        private CaptchaListener listener;

        public Builder mode(ModeType mode) {
            this.mode = mode;
            return this;
        }

        public Builder captchaId(String captchaId) {
            this.captchaId = captchaId;
            return this;
        }

        public Builder languageType(LangType languageType) {
            this.languageType = languageType;
            return this;
        }

        public Builder listener(CaptchaListener listener) {
            this.listener = listener;
            return this;
        }

        public CaptchaConfiguration build(Context context) {
            return new CaptchaConfiguration(this, context);
        }
    }
}
