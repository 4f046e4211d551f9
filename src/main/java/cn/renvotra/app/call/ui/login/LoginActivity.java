/*
 * Login screen that binds to LoginViewModel and reacts to its events. When the phone number
 * becomes complete it moves focus to the code input, and when the hidden debug gesture fires it
 * asks whether to switch between the test and production servers. On first use, while the privacy
 * agreement is not yet stored as accepted, it shows AgreementPopup with itself as listener and
 * forwards agree and document requests to the view model.
 */
package cn.renvotra.app.call.ui.login;

import android.os.Bundle;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.databinding.ActivityLoginBinding;
import cn.renvotra.app.call.utils.AppConfig;
import cn.renvotra.app.call.utils.Utils;

import com.lxj.xpopup.XPopup;

import me.goldze.mvvmhabit.base.BaseActivity;
import me.goldze.mvvmhabit.utils.MaterialDialogUtils;

public class LoginActivity extends BaseActivity<ActivityLoginBinding, LoginViewModel>
        implements AgreementListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(this,0);
        viewModel.uc.phoneOK.observe(this, o -> {
            binding.codeInput.requestFocus();
        });
        viewModel.uc.askDebug.observe(this, o -> {
            boolean isDev = viewModel.isDev.get();
            // The dialog always offers the opposite environment: the positive button passes the
            // other environment's API and socket addresses together with the flipped dev flag, and
            // tapping outside cannot dismiss it.
            MaterialDialogUtils.showBasicDialog(this, "切换环境", isDev?"需要切换到正式环境吗?":"需要切换到测试环境吗?")
                    .onPositive((dialog, which) -> viewModel.updateQianyiServer(
                            isDev?"https://service.example:7039":"https://staging.gateway.example:7039",
                            isDev?"wss://service.example:6008":"wss://staging.service.example",
                            !isDev))
                    .canceledOnTouchOutside(false)
                    .build().show();
        });

        if (!AppConfig.hasAgreePrivacyAgreement())
            new XPopup.Builder(this).asCustom(new AgreementPopup(this, this)).show();
    }

    @Override
    public void onAgree() {
        viewModel.isAgree.set(true);
    }

    @Override
    public void showUserAgreement() {
        viewModel.showUserAgreement();
    }

    @Override
    public void showPrivacy() {
        viewModel.showPrivacy();
    }


    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_login;
    }

    @Override
    public int initVariableId() {
        return 1;
    }
}
