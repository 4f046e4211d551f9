/*
 * Backs the about screen with the current version text, the newest version found by
 * checkNewVersion, and commands for exit, upgrade and the two clause pages. checkNewVersion fills
 * newAppVersion and the observable fields from AppRepository. doUpgrade raises onUpgrade so the
 * activity can show its dialog from newAppVersion.
 */
package cn.renvotra.app.call.ui.about;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;

import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.entity.AppVersion;
import cn.renvotra.app.call.ui.clause.ClauseActivity;
import cn.renvotra.app.call.utils.Utils;

import me.goldze.mvvmhabit.base.BaseViewModel;
import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.bus.event.SingleLiveEvent;
import me.goldze.mvvmhabit.utils.KLog;

public class AboutViewModel extends BaseViewModel<AppRepository> {
    // 版本号显示
    public ObservableField<String> version = new ObservableField<>("v"+ Utils.getAppVersionName(getApplication()));
    // 新版本显示
    public ObservableField<String> newVersion = new ObservableField<>("");
    // 是否有新版本
    public ObservableField<Boolean> hasNewVersion = new ObservableField<>(false);
    // 新版本对象
    public AppVersion newAppVersion;


    public AboutViewModel(@NonNull Application application) {
        super(application, AppRepository.getInstance());
    }


    public UIChangeObservable uc = new UIChangeObservable();

    /**
     * Carries the one-off request to show the upgrade dialog from the view model to the activity's
     * observer.
     */
    public class UIChangeObservable {
        public SingleLiveEvent onUpgrade = new SingleLiveEvent();
    }

    public BindingCommand exitCommand = new BindingCommand(() -> {
        finish();
    });

    public  BindingCommand doUpgrade = new BindingCommand(()->{
        uc.onUpgrade.call();
    });

    /**
     * ClauseActivity gets its page choice from the type extra: 1 from this command, 2 from
     * showPrivacy.
     */
    public BindingCommand showAgreement = new BindingCommand(()->{
        Bundle bundle = new Bundle();
        bundle.putInt("type",1);
        startActivity(ClauseActivity.class,bundle);
    });

    public BindingCommand showPrivacy = new BindingCommand(()->{
        Bundle bundle = new Bundle();
        bundle.putInt("type",2);
        startActivity(ClauseActivity.class,bundle);
    });

    // 检查是否有新的版本
    public void checkNewVersion() {
        addSubscribe(model.checkNewVersion(getApplication()).subscribe(response ->{
            // A response without data leaves hasNewVersion false and newAppVersion null, so the
            // upgrade observer does nothing; errors are only logged.
            if(response.getData() != null){
                newAppVersion = response.getData();
                newVersion.set("v"+response.getData().getVersionName());
                hasNewVersion.set(true);
            }
        }, throwable -> KLog.e("检查新版本失败: " + throwable)));
    }
}
