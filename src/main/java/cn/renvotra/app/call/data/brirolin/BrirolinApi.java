/*
 * Wraps the device SDK behind static calls. init must run first: it sets up the SDK core and sends
 * token verification failures to the app repository's refresh. configureAccount then hands the
 * login token to the SDK. The query methods turn the SDK's callback-based device queries into
 * RxJava Observables. getDeviceData merges the online-status and thumbnail queries into one
 * TgDevice and emits it once both have finished.
 */
package cn.renvotra.app.call.data.brirolin;

import android.app.Application;

import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.entity.TgDevice;

import com.brirolin.core.access.token.Authentication;
import com.brirolin.core.backend.service.http.HttpConfigurations;
import com.brirolin.core.device.manage.DeviceInfoBasic;
import com.brirolin.core.device.manage.DeviceInfoQuery;
import com.brirolin.core.device.manage.DeviceOnlineStatus;
import com.brirolin.core.device.manage.DeviceThumbnail;
import com.brirolin.core.initialization.Configurations;
import com.brirolin.core.initialization.TGCore;

import io.reactivex.Observable;

import me.goldze.mvvmhabit.utils.KLog;

/**
 * @desc 探鸽接口调用封装类
 */
public class BrirolinApi {

    /**
     * 探鸽appId
     */
    private static final String APPID = "YOUR_BRIROLIN_APP_ID";

    /**
     * 初始化探鸽sdk配置，添加探鸽sdk的异常回调：验证失败回调
     */
    public static void init(Application app) {
        TGCore.INSTANCE.initialize(new Configurations.Builder(app)
                .setAppId(APPID)
                .enableDebugMode(false)
                .build());

        // Each time the SDK reports a failed token verification, a new token is requested from the
        // app repository; this listener does not pass the new token back to the SDK itself.
        Authentication.INSTANCE.observeOnVerificationFailed(e -> {
            // 验证探鸽令牌失败的回调
            KLog.i("探鸽令牌过期，重新获取");
            AppRepository.getInstance().refreshToken();
        });
    }

    /**
     * 传入用户id/登陆令牌，配置探鸽sdk
     */
    public static void configureAccount(Integer accountId,String token) {
        // The package name is written to the shared HTTP configuration on every call, ahead of
        // handing over the token.
        HttpConfigurations.getInstance().setPackageName("com.brirolin365.wecam");
        // The callback only logs the outcome, and the method returns nothing, so the caller is not
        // told whether configuration succeeded.
        Authentication.INSTANCE.configure(token, resp -> {
            KLog.i("设置探鸽令牌: " + resp.getSuccess() + " == " + resp.getMessage());
            resp.getSuccess();
        });
    }

    /**
     * 获取设备详情，合并在线状态和缩略图
     */
    public static Observable<TgDevice> getDeviceData(String deviceId){
        // The same TgDevice instance collects each result as it arrives, in whatever order merge
        // delivers them, and nothing is emitted downstream until both inner queries have
        // completed.
        return Observable.create(emitter -> {
            TgDevice data = new TgDevice(deviceId);
            Observable<?> onlineStatus = getDeviceOnlineStatus(deviceId);
            Observable<?> thumbnail = getDeviceThumbnail(deviceId);
            // merge yields Observable<?>, so results are told apart by their runtime type, and
            // each branch fills one field of the TgDevice.
            Observable.merge(onlineStatus,thumbnail).subscribe(resp -> {
                    if (resp instanceof DeviceInfoBasic) {
                        data.setDeviceInfoBasic((DeviceInfoBasic) resp);
                    }
                    if (resp instanceof DeviceOnlineStatus) {
                        data.setDeviceOnlineStatus((DeviceOnlineStatus) resp);
                    }
                    if(resp instanceof DeviceThumbnail){
                        data.setDeviceThumbnail((DeviceThumbnail) resp);
                    }
                }, e ->{
                e.printStackTrace();
                KLog.e("调用探鸽接口异常: " + e.getMessage());
                }, () -> {
                    emitter.onNext(data);
                    emitter.onComplete();
                });
        });
    }

    /**
     * 获取设备基础信息
     */
    public static Observable<DeviceInfoBasic> getDeviceInfoBasic(String deviceId) {
        // Emits at most one item: the response data if present, then completes. A response without
        // data gives an empty, completed Observable rather than an error.
        return Observable.create(emitter -> {
            DeviceInfoQuery.INSTANCE.requireBasic(deviceId, (resp)->{
                if (resp.getData()!=null) {
                    emitter.onNext(resp.getData());
                }
                //完成，退出
                emitter.onComplete();
            });
        });
    }

    /**
     * 获取设备在线状态
     */
    public static Observable<DeviceOnlineStatus> getDeviceOnlineStatus(String deviceId) {
        // Same pattern as getDeviceInfoBasic: one optional item, then completion.
        return Observable.create(emitter -> {
            DeviceInfoQuery.INSTANCE.requireOnlineStatus(deviceId, resp -> {
                if (resp.getData() != null) {
                    emitter.onNext(resp.getData());
                }
                //完成，退出
                emitter.onComplete();
            });
        });
    }

    /**
     * 获取设备缩略图
     */
    public static Observable<DeviceThumbnail> getDeviceThumbnail(String deviceId) {
        // Same pattern again: a missing thumbnail completes without emitting, so getDeviceData
        // leaves that field unset.
        return Observable.create(emitter -> {
            DeviceInfoQuery.INSTANCE.requireThumbnail(deviceId, resp -> {
                if (resp.getData() != null) {
                    emitter.onNext(resp.getData());
                }
                //完成，退出
                emitter.onComplete();
            });
        });
    }


}
