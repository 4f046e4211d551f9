/*
 * Asks the backend to bind a device by its uuid and reports the outcome through a Callback.
 * request checks its input and builds a form map, then sends it with CoreBackendService on the io
 * scheduler. The ClientObserver result is delivered on the main thread, and each observer outcome
 * is turned into onSuccess or onError.
 */
package com.brirolin.module.add.bind;

import android.text.TextUtils;

import com.brirolin.core.backend.service.api.CoreBackendService;
import com.brirolin.core.backend.service.http.ClientObserver;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.BindDeviceBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

@Deprecated
public class DeviceBinding {

    /**
     * Error code passed to Callback.onError for failures that did not come with a server error
     * code: an empty uuid, or anything ClientObserver reports through onOtherError.
     */
    public static final int APP_ERROR = -200;

    private static final String LOG_TAG = "DeviceBinding";

    private DeviceBinding() {
    }

    @Deprecated
    public static DeviceBinding create() {
        return new DeviceBinding();
    }

    @Deprecated
    public void request(String uuid, Callback callback) {
        // Same as the three-argument form, with no add_type sent.
        request(uuid, null, callback);
    }

    @Deprecated
    public void request(String uuid, String addType, Callback callback) {

        // A null callback throws at once on the caller's thread, because every later outcome is
        // reported through it.
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be NULL");
        }

        // A null or empty uuid is reported on the caller's thread, before any request is made,
        // with APP_ERROR.
        if (TextUtils.isEmpty(uuid)) {
            callback.onError(APP_ERROR, "uuid is empty");
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("uuid", uuid);

        // add_type is sent only when it is non-empty, so null and "" both leave the key out.
        if (!TextUtils.isEmpty(addType)) {
            map.put("add_type", addType);
        }

        TGLog.i(LOG_TAG,"[request]: map = " + map);

        CoreBackendService.api().bindDevice(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ClientObserver<BindDeviceBean>() {
                    @Override
                    protected void onSuccess(BindDeviceBean content) {
                        TGLog.i(LOG_TAG,"[request] onSuccess: content = " + content);
                        callback.onSuccess(content);
                    }

                    @Override
                    protected void onOtherError(String error) {
                        TGLog.i(LOG_TAG,"[request] onOtherError: error = " + error);
                        callback.onError(APP_ERROR, error);
                    }

                    @Override
                    protected void onResponseError(int errorCode, String error) {
                        TGLog.i(LOG_TAG,"[request] onResponseError: errorCode = " + errorCode + " , errorInfo = " + error);
                        // Server-side failures keep the server's own error code, so callers can
                        // tell them apart from APP_ERROR.
                        callback.onError(errorCode, error);
                    }
                });

    }

    public interface Callback {
        /**
         * 绑定成功回调
         *
         * @param bean bean
         */
        void onSuccess(BindDeviceBean bean);

        /**
         * 绑定失败回调
         *
         * 服务端返回错误时为服务端的错误码，其他错误时为 APP_ERROR
         *
         * @param errorCode errorCode
         * @param errorInfo errorInfo
         */

        void onError(int errorCode, String errorInfo);
    }
}
