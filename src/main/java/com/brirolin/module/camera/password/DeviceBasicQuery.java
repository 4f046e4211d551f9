/*
 * Wraps the backend devicePassword call in a cold Observable: each subscription sends a new
 * request with the id as a decimal string, so 42 is sent as "42".
 */
package com.brirolin.module.camera.password;

import com.brirolin.core.backend.service.api.CoreBackendService;
import com.brirolin.core.backend.service.response.RxResponse;
import com.brirolin.core.backend.service.response.RxResponseTransform;
import com.brirolin.core.data.structure.Device;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

/**
 * Asks the device cloud for a device's current uuid and password.
 */
public class DeviceBasicQuery {

    /**
     * Emits one result on the main thread.
     */
    public static Observable<RxResponse<Device>> requestPassword(long deviceId) {
        return Observable.<RxResponse<Device>>create(emitter -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("device_id", String.valueOf(deviceId));
            // The lambda emits nothing itself. The emitter is handed to RxResponseTransform, and
            // the request is subscribed on the io scheduler chosen below.
            CoreBackendService.api().devicePassword(params).subscribe(new RxResponseTransform<>(emitter));
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
