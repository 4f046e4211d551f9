/*
 * Declares backend endpoints as Retrofit POST calls; each sends its string map as a JSON body
 * through the Gson converter and returns an RxJava Observable of the shared Response wrapper, so
 * nothing is sent until it is subscribed. The base URL comes from whichever Retrofit creates the
 * proxy: the business host in CoreBackendService, or the hub for getHub in EnvironmentProxy.
 */
package com.brirolin.core.backend.service.api;

import com.google.gson.JsonObject;
import com.brirolin.core.data.structure.Device;
import com.brirolin.core.data.structure.Response;
import com.tg.data.http.entity.BindDeviceBean;
import com.tg.data.http.entity.DeviceMatchBean;
import com.tg.data.http.entity.OssTokenBean;
import com.tg.data.http.entity.ServerHub;

import io.reactivex.Observable;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TGCoreServiceApi {

    /**
     * 获取 hub
     *
     * @param params 参数
     */
    @POST("/service")
    Observable<Response<ServerHub>> getHub(@Body HashMap<String, String> params);


    @POST("/device/matching")
    Observable<Response<DeviceMatchBean>> deviceMatch(@Body HashMap<String, String> params);

    @POST("/device/bind")
    Observable<Response<BindDeviceBean>> bindDevice(@Body HashMap<String, String> params);

    @POST("/device/token")
    Observable<Response<OssTokenBean>> getOssToken(@Body HashMap<String, String> params);

    @POST("/app/v1/device/list")
    Observable<Response<JsonObject>> getDeviceBasicList(@Body HashMap<String, String> params);

    @POST("/device/getpassword")
    Observable<Response<Device>> devicePassword(@Body HashMap<String, String> params);

    @POST("/app/user/push/update")
    Observable<Response<String>> updatePushID(@Body HashMap<String, String> params);
}
