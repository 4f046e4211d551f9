/*
 * Holds the signed-in user and client-side state, and wraps the cloud service calls and Brirolin
 * device calls that the screens use. One shared instance loads the stored user at start, keeps the
 * user and its tokens in preferences, and passes the device credentials to BrirolinApi whenever
 * they change. Cloud requests take the token from the current user and go through wrapCall, so a
 * user must be set before they are called. Incoming call messages pass through addCallMessage and
 * popCallMessage, which share the isCalling flag and a queue of calls that arrived while another
 * call was showing.
 */
package cn.renvotra.app.call.data;

import android.content.Context;

import cn.renvotra.app.call.data.api.BaseResponse;
import cn.renvotra.app.call.data.api.CloudApiService;
import cn.renvotra.app.call.data.api.RetrofitClient;
import cn.renvotra.app.call.data.entity.AccountAddVo;
import cn.renvotra.app.call.data.entity.AccountDto;
import cn.renvotra.app.call.data.entity.AppVersion;
import cn.renvotra.app.call.data.entity.CallMessage;
import cn.renvotra.app.call.data.entity.CallRecordDto;
import cn.renvotra.app.call.data.entity.CallRecordPageVo;
import cn.renvotra.app.call.data.entity.CallRecordVo;
import cn.renvotra.app.call.data.entity.DeviceDto;
import cn.renvotra.app.call.data.entity.DeviceGroupDto;
import cn.renvotra.app.call.data.entity.DevicePageV2Dto;
import cn.renvotra.app.call.data.entity.DevicePageVo;
import cn.renvotra.app.call.data.entity.LoginDto;
import cn.renvotra.app.call.data.entity.LoginVo;
import cn.renvotra.app.call.data.entity.OpenDoorVo;
import cn.renvotra.app.call.data.entity.PageResultDto;
import cn.renvotra.app.call.data.entity.ProjectDto;
import cn.renvotra.app.call.data.entity.RefreshTokenVo;
import cn.renvotra.app.call.data.entity.TgDevice;
import cn.renvotra.app.call.data.entity.VerificationCodeDto;
import cn.renvotra.app.call.data.entity.VerificationCodeVo;
import cn.renvotra.app.call.data.brirolin.BrirolinApi;
import cn.renvotra.app.call.utils.AppConfig;
import cn.renvotra.app.call.utils.AppMessage;
import cn.renvotra.app.call.utils.Utils;

import com.google.gson.Gson;
import com.brirolin.core.device.manage.DeviceInfoBasic;
import com.brirolin.core.device.manage.DeviceOnlineStatus;
import com.brirolin.core.device.manage.DeviceThumbnail;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.goldze.mvvmhabit.base.BaseModel;
import me.goldze.mvvmhabit.bus.Messenger;
import me.goldze.mvvmhabit.utils.KLog;
import me.goldze.mvvmhabit.utils.RxUtils;
import me.goldze.mvvmhabit.utils.SPUtils;

public class AppRepository extends BaseModel {
    private static final AppRepository instance = new AppRepository();
    private CloudApiService cloudApiService;
    private Gson gson = new Gson();
    private LoginDto curUser;
    /**
     * Cache of device records keyed by serial, filled by setDevice and read by getDeviceDto;
     * nothing here removes entries.
     */
    private Map<String,DeviceDto> deviceMap = new HashMap<>();
    private List<String> groupList;
    /**
     * Calls that arrive during another call, keyed by call request id, wait here until
     * popCallMessage releases them.
     */
    private Map<String, CallMessage> callMessageMap = new ConcurrentHashMap<>();
    /**
     * True while a call notification is being shown. Both call methods set it, and only
     * popCallMessage clears it, when the queue is empty.
     */
    private volatile boolean isCalling = false;
    private AppRepository() {
        cloudApiService = RetrofitClient.getInstance(null).create(CloudApiService.class);

        String curUserJson = SPUtils.getInstance().getString("CurUser");
        curUser = curUserJson == null ? null : gson.fromJson(curUserJson, LoginDto.class);
        // A stored user whose token Utils.isExpired2 reports as expired is dropped, so the app
        // starts signed out rather than using that token.
        if(curUser != null && Utils.isExpired2(curUser.getTokenExpireTime())){
            curUser = null;
        }
    }

    /**
     * 建议使用单例模式
     *
     * @return the single instance of {@link AppRepository}
     */
    public static AppRepository getInstance() {
        return instance;
    }

    public void updateQianyiServer(String host,String wsPath){
        AppConfig.updateQianyiServer(host,wsPath);
        // The service is created again after the server settings change, so later requests are
        // built from a client obtained after the update.
        cloudApiService = RetrofitClient.getInstance(null).create(CloudApiService.class);
    }

    public LoginDto getCurUser(){
        return curUser;
    }

    public String getToken(){
        return curUser != null ? curUser.getToken() : null;
    }

    public String getPhone(){
        return curUser != null ? curUser.getPhone() : null;
    }

    public Observable<BaseResponse<VerificationCodeDto>> getVeriCode(String phone){
        VerificationCodeVo vo = new VerificationCodeVo();
        vo.setPhone(phone);
        return wrapCall(cloudApiService.getVeriCode(vo));
    }

    /**
     * The verification-code and login requests send no token, so they work before curUser is set.
     */
    public Observable<BaseResponse<LoginDto>> login(String phone, String veriCode){
        LoginVo vo = new LoginVo();
        vo.setPhone(phone);
        vo.setCode(veriCode);
        return wrapCall(cloudApiService.login(vo));
    }

    public void refreshToken(){
        // This needs a signed-in user, because curUser is read without a check. The caller gets no
        // result back, and the tokens are replaced only when the response carries data; a failed
        // request is only logged.
        RefreshTokenVo vo = new RefreshTokenVo(curUser.getTgUserToken());
        wrapCall(cloudApiService.refreshToken(curUser.getToken(),vo)).subscribe(response -> {
            LoginDto loginDto = response.getData();
            if(loginDto != null){
                updateToken(loginDto);
            }
        }, throwable -> KLog.e("刷新令牌失败: " + throwable));
    }

    public void setCurUser(LoginDto user){
        this.curUser = user;
        String json = gson.toJson(user);
        SPUtils.getInstance().put("CurUser",json);
        // The phone is stored under its own key, which logout does not clear, so getLastUserPhone
        // still returns it after sign-out.
        SPUtils.getInstance().put("LastUserPhone",curUser.getPhone());
        // The Brirolin SDK gets the same credentials, so device calls act as this user.
        BrirolinApi.configureAccount(curUser.getTgUserId(),curUser.getTgUserToken());
    }

    public String getLastUserPhone(){
        return SPUtils.getInstance().getString("LastUserPhone");
    }

    public void logout(){
        this.curUser = null;
        SPUtils.getInstance().put("CurUser","");
    }


    public void updateToken(LoginDto newUser){
        // Only the token fields are copied onto the existing user, so the other profile fields
        // stay; a user must already be signed in.
        this.curUser.setTgUserId(newUser.getTgUserId());
        this.curUser.setTgUserToken(newUser.getTgUserToken());
        this.curUser.setToken(newUser.getToken());
        this.curUser.setTokenExpireSeconds(newUser.getTokenExpireSeconds());
        this.curUser.setTokenExpireTime(newUser.getTokenExpireTime());
        SPUtils.getInstance().put("CurUser",gson.toJson(curUser));
        BrirolinApi.configureAccount(newUser.getTgUserId(),newUser.getTgUserToken());
    }

    public Observable<BaseResponse<DeviceGroupDto>> retrieveGroupList(String projectId){
        Map<String,String> body = new HashMap<>();
        body.put("projectId",projectId);
        // Like the other cloud calls below, this reads curUser without a check, so it needs a
        // signed-in user.
        return wrapCall(cloudApiService.getGroupList(curUser.getToken(),body));
    }

    public Observable<BaseResponse<DevicePageV2Dto>> findDevices(int pageNo, int pageSize, String groupName,String projectId){
        DevicePageVo vo = new DevicePageVo(pageNo,pageSize,groupName,projectId);
        return wrapCall(cloudApiService.findDevices(curUser.getToken(),vo));
    }

    public void setDevice(String deviceSerial,DeviceDto dto){
        deviceMap.put(deviceSerial,dto);
    }

    public DeviceDto getDeviceDto(String deviceSerial){
        return deviceMap.get(deviceSerial);
    }

    public void updateGroupList(List<String> groupList){
        this.groupList = groupList;
    }

    public List<String> getGroupList(){
        return this.groupList;
    }

    public Observable<TgDevice> getDeviceData(String deviceSerial){
        // Device queries go straight to BrirolinApi without wrapCall, so their threading is
        // whatever that class gives.
        return BrirolinApi.getDeviceData(deviceSerial);
    }

    public Observable<DeviceInfoBasic> getDeviceInfoBasic(String deviceSerial){
        return BrirolinApi.getDeviceInfoBasic(deviceSerial);
    }

    public Observable<DeviceOnlineStatus> getDeviceOnlineStatus(String deviceSerial){
        return BrirolinApi.getDeviceOnlineStatus(deviceSerial);
    }

    public Observable<DeviceThumbnail> getDeviceThumbnail(String deviceSerial){
        return BrirolinApi.getDeviceThumbnail(deviceSerial);
    }

    public Observable<BaseResponse<Object>> openDoor(String deviceSerial){
        OpenDoorVo vo = new OpenDoorVo(deviceSerial);
        return wrapCall(cloudApiService.openDoor(curUser.getToken(),vo));
    }

    public Observable<BaseResponse<Object>> closeDoor(String deviceSerial){
        OpenDoorVo vo = new OpenDoorVo(deviceSerial);
        return wrapCall(cloudApiService.closeDoor(curUser.getToken(),vo));
    }

    public Observable<BaseResponse<PageResultDto<CallRecordDto>>> findCallRecords(int pageNo,int pageSize,String projectId, String groupName,String callStartTime,String callEndTime){
        // The signed-in user's phone is sent along with the paging and filter values.
        CallRecordPageVo vo = new CallRecordPageVo(pageNo,pageSize,projectId,groupName,curUser.getPhone(),callStartTime,callEndTime);
        return wrapCall(cloudApiService.findCallRecords(curUser.getToken(),vo));
    }

    public Observable<BaseResponse<Object>> uploadRecord(CallRecordVo vo){
        return wrapCall(cloudApiService.uploadRecord(curUser.getToken(),vo));
    }

    public void updateDeviceStatus(String deviceSerial,boolean isOnline,String screenshotUrl){
        Map<String,Object> body = new HashMap<>();
        body.put("deviceSerial",deviceSerial);
        body.put("online",isOnline);
        body.put("pictureUrl",screenshotUrl);
        // The response is ignored and a failure only logged, so the caller is not told whether the
        // status update succeeded.
        wrapCall(cloudApiService.updateDeviceStatus(curUser.getToken(),body)).subscribe(response -> {

        }, throwable -> KLog.e("更新设备状态失败: " + throwable));
    }

    public void updateDeviceScreenshot(String deviceSerial,String screenshot){
        // Only the local screenshot path is kept, under a key made from the serial.
        SPUtils.getInstance().put("SCREENSHOT-"+deviceSerial, screenshot);
    }

    public String getDeviceScreenshot(String deviceSerial){
        String path = SPUtils.getInstance().getString("SCREENSHOT-"+deviceSerial);
        // A stored path is returned only when Utils.existFile accepts it; otherwise the result is
        // null.
        return Utils.existFile(path) ? path : null ;
    }

    public Observable<BaseResponse<List<CallMessage>>> currentCalls(){
        return wrapCall(cloudApiService.currentCalls(curUser.getToken()));
    }

    public synchronized void addCallMessage(CallMessage message){
        // An expired message is dropped unless its type is "answered".
        if(Utils.isExpired(message.getExpireTime()) && !"answered".equals(message.getType())){
            KLog.d("过期的呼叫消息，忽略");
            return;
        }
        // A second message for a queued request is never forwarded. With a different type it
        // removes the queued one, and with the same type it is ignored. For example, if request 7
        // is queued during a call and an "answered" message for it follows, the queue ends up
        // empty and nothing is shown.
        if (callMessageMap.containsKey(message.getCallRequestId())){
            //同一请求已经存在，如果不是同状态的消息，则移除原状态的消息，正常应该是answered消息来了，忙线留言的消息移除
            if(!message.getType().equals(callMessageMap.get(message.getCallRequestId()).getType())){
                callMessageMap.remove(message.getCallRequestId());
            }
            return;
        }
        // Only messages that are not "answered" wait in the queue. An "answered" message reaching
        // this point is sent straight through and does not change isCalling.
        if(isCalling && !"answered".equals(message.getType())){
            callMessageMap.put(message.getCallRequestId(),message);
        }else {
            if(!"answered".equals(message.getType())) {
                isCalling = true;
            }
            Messenger.getDefault().send(message,AppMessage.CALL_NOTIFICATION);
        }
    }

    public synchronized void popCallMessage(){
        if(callMessageMap.isEmpty()){
            isCalling = false;
        }else {
            // The first value in ConcurrentHashMap iteration order is taken, which need not be the
            // earliest arrival.
            CallMessage message = callMessageMap.values().iterator().next();
            //移除消息如果消息已过期，继续移除下一消息，如果消息不是过期，认为此次呼叫忙线恢复，发送弹出消息
            callMessageMap.remove(message.getCallRequestId());
            if(Utils.isExpired(message.getExpireTime())){
                // Expired entries are skipped by calling again under the same lock. This repeats
                // until a live message is sent, or until the queue empties and isCalling turns
                // false.
                popCallMessage();
            }else {
                isCalling = true;
                Messenger.getDefault().send(message, AppMessage.CALL_NOTIFICATION);
            }
        }
    }

    public synchronized void refreshCallMessage(){
    }

    public Observable<BaseResponse<AppVersion>> checkNewVersion(Context context){
        Map<String,Object> param = new HashMap<>();
        param.put("osName","ANDROID");
        // The request carries the platform name and the installed version code.
        param.put("versionCode", Utils.getAppVersionCode(context));
        return wrapCall(cloudApiService.checkNewVersion(curUser.getToken(),param));
    }

    public Observable<BaseResponse<Object>> deleteDevice(String deviceSerial){
        Map<String,String> body = new HashMap<>();
        body.put("deviceSerial",deviceSerial);
        // The current user's phone goes with the serial, whereas deleteAccount below takes the
        // phone as a parameter.
        body.put("userPhone",curUser.getPhone());
        return wrapCall(cloudApiService.deleteDevice(curUser.getToken(),body));
    }

    public Observable<BaseResponse<List<ProjectDto>>> getProjectList(){
        return wrapCall(cloudApiService.getProjectList(curUser.getToken()));
    }

    public Observable<BaseResponse<Object>> addAccount(AccountAddVo vo){
        return wrapCall(cloudApiService.addAccount(curUser.getToken(),vo));
    }

    public Observable<BaseResponse<Object>> deleteAccount(String projectId,String phone){
        Map<String,String> body = new HashMap<>();
        body.put("projectId",projectId);
        body.put("userPhone",phone);
        return wrapCall(cloudApiService.deleteAccount(curUser.getToken(),body));
    }

    public Observable<BaseResponse<List<AccountDto>>> getAccountList(String projectId){
        Map<String,String> body = new HashMap<>();
        body.put("projectId",projectId);
        return wrapCall(cloudApiService.getAccountList(curUser.getToken(),body));
    }

    private <T> Observable<BaseResponse<T>> wrapCall(Observable<BaseResponse<T>> upstream){
        // Every cloud request passes through here, so all of them get the same RxUtils scheduling
        // and then the same error handling, in that order.
        return upstream.compose(RxUtils.schedulersTransformer()).compose(RxUtils.exceptionTransformer());
    }


}
