/*
 * Drives login by phone number and verification code. Two-way bound fields hold the phone, the
 * code and the agreement checkbox, and property callbacks on phone and code recompute isValid; a
 * complete phone also raises phoneOK. getCodeCommand requests a code and runs a per-second
 * countdown in codeHint. loginOnClickCommand checks the input and consent before calling the
 * repository, and a successful login stores the user, records privacy consent if it is new and
 * opens the main screen. A hidden tap gesture lets the user switch between the test and production
 * servers.
 */
package cn.renvotra.app.call.ui.login;

import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;

import androidx.databinding.ObservableField;

import cn.renvotra.app.call.QianyiApplication;
import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.entity.VerificationCodeDto;
import cn.renvotra.app.call.ui.clause.ClauseActivity;
import cn.renvotra.app.call.ui.main.MainActivity;
import cn.renvotra.app.call.utils.ApiUtils;
import cn.renvotra.app.call.utils.AppConfig;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import me.goldze.mvvmhabit.base.BaseViewModel;
import me.goldze.mvvmhabit.binding.command.BindingAction;
import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.bus.event.SingleLiveEvent;
import me.goldze.mvvmhabit.utils.KLog;
import me.goldze.mvvmhabit.utils.ToastUtils;

public class LoginViewModel extends BaseViewModel<AppRepository> {

    /**
     * True while the configured API server is the staging gateway; set in the constructor and
     * flipped by updateQianyiServer.
     */
    public ObservableField<Boolean> isDev = new ObservableField<>(false);
    public ObservableField<String> phone = new ObservableField<>("");
    public ObservableField<String> code = new ObservableField<>("");
    public ObservableField<Boolean> isValid = new ObservableField<>(false);
    public ObservableField<String> codeHint = new ObservableField<>("获取验证码");
    public ObservableField<Integer> codeHintColor = new ObservableField<>(Color.parseColor("#0082CE"));

    public UIChangeObservable uc = new UIChangeObservable();

    private long lastClickTime = 0;
    private int clickTimes = 0;
    // Five quick taps open the environment switch dialog
    public BindingCommand debugCommand = new BindingCommand(() -> {
        // The first tap only records its time. Each later tap within 1000 ms of the previous one
        // adds one, and the fifth such addition fires askDebug and restarts the count, so a pause
        // of a second or more starts over.
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            clickTimes++;
            if (clickTimes >= 5) {
                uc.askDebug.call();
                clickTimes = 0;
            }
        }
        else
            clickTimes = 0;

        lastClickTime = System.currentTimeMillis();
    });

    public ObservableField<Boolean> isAgree = new ObservableField<>(false);
    public BindingCommand checkAgreementCommand = new BindingCommand(()->{
        isAgree.set(!isAgree.get());
        checkLoginValid();
    });

    public BindingCommand loginOnClickCommand = new BindingCommand(new BindingAction() {


        @Override
        public void call() {
            KLog.i("开始登录 "+phone.get());
            // Checks run in order, empty phone or code first and then consent, so a user missing
            // both sees only the first message.
            if (phone.get().isEmpty() || code.get().isEmpty()) {
                ToastUtils.showShort("请输入手机号和验证码");
                return;
            }
            else if (!isAgree.get()) {
                ToastUtils.showShort("请确认已阅读并同意《用户协议》和《隐私条款》");
                return;
            }
            else {
                addSubscribe(model.login(phone.get(), code.get())
                        .doOnSubscribe(disposable -> {

                        })
                        .subscribe(baseResponse -> {
                            // A response without data counts as a failed login and shows the
                            // server message; only non-null data is stored as the current user
                            // before moving on.
                            if (baseResponse.getData() == null) {
                                ToastUtils.showLong(baseResponse.getMsg());
                                return;
                            }
                            model.setCurUser(baseResponse.getData());
                            onLoginSuccess();
                        }, ApiUtils::showRequestFailed)
                );
            }
        }
    });

    public class UIChangeObservable {
        public SingleLiveEvent phoneOK = new SingleLiveEvent<Void>();
        public SingleLiveEvent askDebug = new SingleLiveEvent<Void>();
        public SingleLiveEvent alertAgreement = new SingleLiveEvent<Void>();
    }

    /**
     * Blocks a second code request while one is in flight or its countdown is running; cleared
     * when the request fails, when the server returns no data, or when the countdown ends.
     */
    private boolean isGetCode = false;

    public BindingCommand getCodeCommand = new BindingCommand(new BindingAction() {

        @Override
        public void call() {

            if (isGetCode) return;
            isGetCode = true;
            codeHintColor.set(Color.parseColor("#888888"));

            model.getVeriCode(phone.get())
                    .subscribe(baseResponse -> {
                        if (baseResponse.getData() == null) {
                            ToastUtils.showLong(baseResponse.getMsg());
                            isGetCode = false;
                            codeHintColor.set(Color.parseColor("#0082CE"));
                        }
                        else {

                            VerificationCodeDto codeDto = baseResponse.getData();
                            // Emits 0 through validSeconds one second apart, starting at once;
                            // with 60 valid seconds, index 0 shows 60秒, index 59 shows 1秒, and
                            // index 60 restores the original hint and allows a new request.
                            Observable.intervalRange(0, codeDto.getValidSeconds()+1,
                                            0, 1, TimeUnit.SECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(index -> {
                                        if (index < codeDto.getValidSeconds())
                                            codeHint.set("重新发送("+(codeDto.getValidSeconds()-index)+"秒)");
                                        else {
                                            isGetCode = false;
                                            codeHint.set("获取验证码");
                                            codeHintColor.set(Color.parseColor("#0082CE"));
                                        }
                                    });
                        }
                    }, throwable -> {
                        isGetCode = false;
                        codeHint.set("获取验证码");
                        codeHintColor.set(Color.parseColor("#0082CE"));
                        ApiUtils.showRequestFailed(throwable);
                    });
        }
    });

    public BindingCommand showUserAgreementCommand = new BindingCommand(()-> showUserAgreement());
    public BindingCommand showPrivacyCommand = new BindingCommand(()->showPrivacy());

    public LoginViewModel(Application application) {
        super(application, AppRepository.getInstance());
        isDev.set(AppConfig.getQianyiServer().contains("staging.gateway.example"));

        phone.addOnPropertyChangedCallback(new androidx.databinding.Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(androidx.databinding.Observable sender, int propertyId) {
                checkLoginValid();
                // Eleven characters is the only length treated as a complete phone number, here
                // and in checkLoginValid.
                if (phone.get().length() == 11)
                    uc.phoneOK.call();
            }
        });
        code.addOnPropertyChangedCallback(new androidx.databinding.Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(androidx.databinding.Observable sender, int propertyId) {
                checkLoginValid();
            }
        });

        // Set after the callbacks are registered, so a restored phone number is validated and, if
        // complete, raises phoneOK.
        phone.set(model.getLastUserPhone());
    }

    private void checkLoginValid() {
        // Needs an 11-character phone and a code of at least 6 characters; for example, a 6-digit
        // code passes and a 5-digit one does not.
        isValid.set(phone.get().length() == 11
                && code.get().length() > 5);
    }

    /**
     * Both document screens are the same ClauseActivity, told apart by type 1 for the user
     * agreement and type 2 for privacy.
     */
    public void showUserAgreement() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        startActivity(ClauseActivity.class, bundle);
    }

    public void showPrivacy() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        startActivity(ClauseActivity.class, bundle);
    }

    public void updateQianyiServer(String qianyiServer, String socketServer, boolean dev) {
        isDev.set(dev);
        model.updateQianyiServer(qianyiServer, socketServer);
    }

    private void onLoginSuccess() {

        // Consent is persisted only here, on a successful login made while it is not yet stored,
        // and the deferred application setup runs at that point too; once the flag is set, later
        // logins skip both.
        if (!AppConfig.hasAgreePrivacyAgreement()) {
            AppConfig.setAgreePrivacyAgreement();
            QianyiApplication.initAfterAgree(getApplication());
        }
        startActivity(MainActivity.class);
        finish();
    }

}
