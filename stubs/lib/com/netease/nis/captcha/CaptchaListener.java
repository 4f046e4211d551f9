/*
 * Stand-in for NetEase's captcha SDK (com.netease.nis.captcha), a robot-check service that is not
 * served: the listener VerificationCode implements.
 */
package com.netease.nis.captcha;

public interface CaptchaListener {
    void onReady();

    void onValidate(String result, String validate, String msg);

    void onClose(Captcha.CloseType closeType);

    void onError(int code, String msg);
}
