/*
 * Declares the cloud HTTP API as a Retrofit interface: every endpoint is a POST whose result
 * arrives as an RxJava Observable of BaseResponse wrapping the payload type. Requests on behalf of
 * a signed-in user pass their token in the "token" header. Only login and getVeriCode omit it,
 * since they are used before a token exists. Bodies are either typed request objects or untyped
 * maps that Retrofit's converter serializes as JSON objects.
 */
package cn.renvotra.app.call.data.api;

import cn.renvotra.app.call.data.entity.AccountAddVo;
import cn.renvotra.app.call.data.entity.AccountDto;
import cn.renvotra.app.call.data.entity.AppVersion;
import cn.renvotra.app.call.data.entity.CallMessage;
import cn.renvotra.app.call.data.entity.CallRecordDto;
import cn.renvotra.app.call.data.entity.CallRecordPageVo;
import cn.renvotra.app.call.data.entity.CallRecordVo;
import cn.renvotra.app.call.data.entity.DeviceGroupDto;
import cn.renvotra.app.call.data.entity.DevicePageV2Dto;
import cn.renvotra.app.call.data.entity.DevicePageVo;
import cn.renvotra.app.call.data.entity.LoginDto;
import cn.renvotra.app.call.data.entity.LoginVo;
import cn.renvotra.app.call.data.entity.OpenDoorVo;
import cn.renvotra.app.call.data.entity.PageResultDto;
import cn.renvotra.app.call.data.entity.ProjectDto;
import cn.renvotra.app.call.data.entity.RefreshTokenVo;
import cn.renvotra.app.call.data.entity.VerificationCodeDto;
import cn.renvotra.app.call.data.entity.VerificationCodeVo;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface CloudApiService {

    /**
     * Returns the LoginDto carrying the token and its expiry, which the header-authenticated calls
     * below depend on.
     */
    @POST("/user/login")
    Observable<BaseResponse<LoginDto>> login(@Body LoginVo loginVo);

    /**
     * Sends the current token in the header and the tgToken in the body, and gets a new LoginDto
     * of the same shape as login.
     */
    @POST("/user/refresh/token")
    Observable<BaseResponse<LoginDto>> refreshToken(@Header("token") String token, @Body RefreshTokenVo refreshTokenVo);

    @POST("/user/project/list")
    Observable<BaseResponse<List<ProjectDto>>> getProjectList(@Header("token") String token);

    /**
     * Untyped Map bodies give no compile-time check of their keys; callers must build the field
     * names the server expects.
     */
    @POST("/user/device/group")
    Observable<BaseResponse<DeviceGroupDto>> getGroupList(@Header("token") String token, @Body Map body);

    @POST("/user/device/del")
    Observable<BaseResponse<Object>> deleteDevice(@Header("token") String token, @Body Map body);

    @POST("/device/status/upd")
    Observable<BaseResponse<Object>> updateDeviceStatus(@Header("token") String token, @Body Map body);

    @POST("/device/close/door")
    Observable<BaseResponse<Object>> closeDoor(@Header("token") String token, @Body OpenDoorVo vo);

    @POST("/device/open/door")
    Observable<BaseResponse<Object>> openDoor(@Header("token") String token, @Body OpenDoorVo vo);

    /**
     * Returns the same CallMessage type that WsService builds from WS_PUBLISH_TALK pushes, so
     * polled and pushed calls share one model.
     */
    @POST("/user/current/call")
    Observable<BaseResponse<List<CallMessage>>> currentCalls(@Header("token") String token);

    @POST("/user/verification/code")
    Observable<BaseResponse<VerificationCodeDto>> getVeriCode(@Body VerificationCodeVo vo);

    @POST("/account/list")
    Observable<BaseResponse<List<AccountDto>>> getAccountList(@Header("token") String token, @Body Map body);

    @POST("/account/del")
    Observable<BaseResponse<Object>> deleteAccount(@Header("token") String token, @Body Map body);

    @POST("/account/add")
    Observable<BaseResponse<Object>> addAccount(@Header("token") String token, @Body AccountAddVo vo);

    /**
     * Paged device query; DevicePageVo always asks for ascending deviceName order unless its
     * orders are replaced.
     */
    @POST("/user/device/list")
    Observable<BaseResponse<DevicePageV2Dto>> findDevices(@Header("token") String token, @Body DevicePageVo vo);

    /**
     * Paged call history; the page request and the PageResultDto wrapper carry the paging state.
     */
    @POST("/user/call/record/page/list")
    Observable<BaseResponse<PageResultDto<CallRecordDto>>> findCallRecords(@Header("token") String token, @Body CallRecordPageVo vo);

    @POST("/user/call/record/upload")
    Observable<BaseResponse<Object>> uploadRecord(@Header("token") String token, @Body CallRecordVo vo);

    @POST("/user/app/version/check")
    Observable<BaseResponse<AppVersion>> checkNewVersion(@Header("token") String token, @Body Map body);
}
