/*
 * Runs at process start. It gives the MVVM utilities the application context and pre-initializes
 * push. It completes push and device SDK setup only if the privacy agreement is already accepted.
 */
package cn.renvotra.app.call;

import android.app.Application;

import cn.renvotra.app.call.data.brirolin.BrirolinApi;
import cn.renvotra.app.call.push.helper.PushHelper;
import cn.renvotra.app.call.utils.AppConfig;

/**
 * The application: sets up the MVVM library's context and prepares push; push and the device SDK
 * start only once the privacy agreement was accepted, here on later starts, or by the login
 * screen on the first accepted login.
 */
public class QianyiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        me.goldze.mvvmhabit.utils.Utils.init(this);
        PushHelper.preInit(this);
        if (AppConfig.hasAgreePrivacyAgreement()) {
            initAfterAgree(this);
        }
    }

    /**
     * Takes any Application and does not check the agreement itself, so callers must check it
     * before calling.
     */
    public static void initAfterAgree(Application app) {
        PushHelper.init(app);
        BrirolinApi.init(app);
    }
}
