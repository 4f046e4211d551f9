/*
 * Callbacks the agreement popup uses to report acceptance or to open either document.
 */
package cn.renvotra.app.call.ui.login;

public interface AgreementListener {
    void onAgree();
    void showUserAgreement();
    void showPrivacy();
}
