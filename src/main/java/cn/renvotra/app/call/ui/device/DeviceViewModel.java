/*
 * Holds the state and commands shared by the device and call screens: bound fields for names,
 * orientation, connection, talk and recording, plus one-shot events that the activities observe to
 * act on the player. Button commands fire those events, and several first check that the camera is
 * CONNECTED or VIDEORENDERED. initData loads device data and then fires initPlayer. Connection
 * updates set callStart, which the call timer reads. onStartTalk builds a call record that
 * uploadCallRecord finishes and sends, and onDestroy disposes the timers.
 */
package cn.renvotra.app.call.ui.device;

import android.app.Application;
import android.os.Bundle;

import androidx.databinding.ObservableField;

import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.entity.CallMessage;
import cn.renvotra.app.call.data.entity.CallMessageList;
import cn.renvotra.app.call.data.entity.CallRecordVo;
import cn.renvotra.app.call.data.entity.TgDevice;
import cn.renvotra.app.call.ui.deviceinfo.DeviceInfoActivity;
import cn.renvotra.app.call.utils.ApiUtils;
import cn.renvotra.app.call.utils.AppMessage;
import cn.renvotra.app.call.utils.CameraConnectStatus;
import cn.renvotra.app.call.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.goldze.mvvmhabit.base.BaseViewModel;
import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.bus.Messenger;
import me.goldze.mvvmhabit.bus.event.SingleLiveEvent;
import me.goldze.mvvmhabit.utils.KLog;
import me.goldze.mvvmhabit.utils.ToastUtils;

public class DeviceViewModel extends BaseViewModel<AppRepository> {
    public ObservableField<String> deviceName = new ObservableField<>("");
    public ObservableField<String> groupName = new ObservableField<>("");


    /**
     * A placeholder; initData compares its id with the requested one and fetches fresh data only
     * when they differ.
     */
    public ObservableField<TgDevice> deviceData = new ObservableField<>(new TgDevice(""));

    /**
     * 是否横屏
     */
    public ObservableField<Boolean> isLandscape = new ObservableField<>(false);

    /**
     * 是否正在通话
     */
    public ObservableField<Boolean> isCalling = new ObservableField<>(false);

    /**
     * 是否已经接听
     */
    public ObservableField<Boolean> isAccepted = new ObservableField<>(false);

    /**
     * 是否正在录屏
     */
    public ObservableField<Boolean> isVideoRecording = new ObservableField<>(false);

    /**
     * 是否打开了麦克风
     */
    public ObservableField<Boolean> isAudioOn = new ObservableField<>(true);

    /**
     * 当前相机连接状态
     */
    public ObservableField<CameraConnectStatus> cameraConnectStatus = new ObservableField<>(CameraConnectStatus.NONE);

    /**
     * 封面
     */
    public ObservableField<String> coverUrl = new ObservableField<>("");

    // 录屏时间
    public ObservableField<String> recordTimeLabel = new ObservableField<>();
    public ObservableField<String> callTimeLabel = new ObservableField<>();

    public ObservableField<String> screenshotPath = new ObservableField<>();

    private String deviceSerial;
    private String curScreenshotPath;
    private CallRecordVo callRecordVo;
    /**
     * Public so CallActivity can match incoming call messages against it.
     */
    public String callRequestId;

    /**
     * Millisecond timestamps read by timer callbacks; callStart 0 means video is not rendered, and
     * recordStart also debounces the record command.
     */
    private volatile long recordStart;
    private volatile long callStart;

    private Disposable recordTimer;
    private Disposable callTimer;
    private Disposable screenshotTimer;

    /**
     * Elapsed time since first render, e.g. callStart 65 s ago gives formatTime(65); empty while
     * callStart is 0.
     */
    public String getCallTime() {
        if (callStart > 0) {
            return Utils.formatTime((System.currentTimeMillis() - callStart) / 1000);
        }
        return "";
    }

    public UIChangeObservable uc = new UIChangeObservable();

    public class UIChangeObservable {
        public SingleLiveEvent setPortrait = new SingleLiveEvent<>();
        public SingleLiveEvent setLandscape = new SingleLiveEvent<>();

        public SingleLiveEvent initPlayer = new SingleLiveEvent<>();

        public SingleLiveEvent reconnect = new SingleLiveEvent<>();
        public SingleLiveEvent switchAudioTransport = new SingleLiveEvent<>();
        public SingleLiveEvent takeScreenShot = new SingleLiveEvent<>();
        public SingleLiveEvent takeScreenRecord = new SingleLiveEvent<>();
        public SingleLiveEvent talkback = new SingleLiveEvent<>();
        public SingleLiveEvent stopTalk = new SingleLiveEvent<>();

        public SingleLiveEvent accept = new SingleLiveEvent<>();
        public SingleLiveEvent reject = new SingleLiveEvent<>();

        public SingleLiveEvent closeDial = new SingleLiveEvent<>();

        public SingleLiveEvent clickScreen = new SingleLiveEvent<>();

        public SingleLiveEvent openDoor = new SingleLiveEvent<>();
        public SingleLiveEvent closeDoor = new SingleLiveEvent<>();

        public SingleLiveEvent showScreenshot = new SingleLiveEvent<>();
        public SingleLiveEvent hideScreenshot = new SingleLiveEvent<>();
    }

    /**
     * Only CONNECTED and VIDEORENDERED count as ready; any other status logs, shows a toast and
     * returns false so the command does nothing.
     */
    private boolean checkDeviceReady() {
        if (cameraConnectStatus.get() == CameraConnectStatus.VIDEORENDERED
            || cameraConnectStatus.get() == CameraConnectStatus.CONNECTED
        ) {
            return true;
        }
        KLog.i("checkDeviceReady: " + cameraConnectStatus.get());
        ToastUtils.showShort("请先连接设备");
        return false;
    }

    //封装一个返回按钮的绑定
    public BindingCommand backClickCommand = new BindingCommand(() -> {
        // In landscape, back returns to portrait first, and only in portrait does it close the
        // screen.
        if (isLandscape.get()) {
            switchFullScreen();
        } else {
            finish();
        }
    });

    public BindingCommand switchFullScreenCommand = new BindingCommand(this::switchFullScreen);
    public BindingCommand openDoorCommand = new BindingCommand(() -> {
        uc.openDoor.call();
    });
    public BindingCommand closeDoorCommand = new BindingCommand(() -> {
        uc.closeDoor.call();
    });
    public BindingCommand retryCommand = new BindingCommand(() -> {
        uc.reconnect.call();
    });
    public BindingCommand switchAudioCommand = new BindingCommand(() -> {
        if (checkDeviceReady()) {
            uc.switchAudioTransport.call();
        }
    });
    public BindingCommand screenShotCommand = new BindingCommand(() -> {
        if (checkDeviceReady()) {
            uc.takeScreenShot.call();
        }
    });
    public BindingCommand screenRecordCommand = new BindingCommand(() -> {
        // With recordStart at 1000 ms and now at 3500 ms, 2500 > 3000 fails and the press is
        // ignored; the initial recordStart of 0 lets the first press through.
        if (checkDeviceReady() && System.currentTimeMillis() - recordStart > 3000) {
            // 防抖 3秒内只能触发一次
            KLog.d("---- 录屏 -----");
            recordStart = System.currentTimeMillis();
            if (recordTimer != null) {
                recordTimer.dispose();
            }
            // When not recording, a label timer emits 1 to 300 once a second from now, so tick 300
            // lands at about 299 s and fires takeScreenRecord again; when recording, the old timer
            // was disposed above and none replaces it.
            if (!isVideoRecording.get()) {
                recordTimer = Observable.intervalRange(1, 300, 0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> {
                    // 录屏时间
                    recordTimeLabel.set("录屏中 " + Utils.formatTime((System.currentTimeMillis() - recordStart) / 1000));
                    if (tick >= 300) {
                        uc.takeScreenRecord.call();
                    }
                });
            }
            // The same event is fired whether recording is starting or stopping.
            uc.takeScreenRecord.call();
        }
    });

    public BindingCommand talkbackCommand = new BindingCommand(() -> {
        if (checkDeviceReady()) {
            // isCalling chooses between stopping and starting talk.
            if (isCalling.get()) {
                uc.stopTalk.call();
            } else {
                uc.talkback.call();
            }
        }
    });

    public BindingCommand acceptTalkCommand = new BindingCommand(() -> {
        uc.accept.call();
    });

    public BindingCommand rejectCommand = new BindingCommand(() -> {
        uc.reject.call();
    });

    public BindingCommand closeDialCommand = new BindingCommand(() -> {
        uc.closeDial.call();
    });
    public BindingCommand clickScreenCommand = new BindingCommand(() -> {
        uc.clickScreen.call();
    });

    public BindingCommand showInfoCommand = new BindingCommand(() -> {
        Bundle bundle = new Bundle();
        bundle.putString("deviceSerial", deviceSerial);
        startActivity(DeviceInfoActivity.class, bundle);
    });


    public DeviceViewModel(Application application) {
        super(application, AppRepository.getInstance());
        // Deleting the device closes the screen that owns this view model.
        Messenger.getDefault().register(this, AppMessage.DELETE_DEVICE, () -> {
            finish();
        });
    }

    private void switchFullScreen() {
        if (isLandscape.get()) {
            uc.setPortrait.call();
        } else {
            uc.setLandscape.call();
        }
        // The flag flips only after the portrait or landscape event is fired.
        isLandscape.set(!isLandscape.get());
    }


    public void initData(String deviceSerial, String deviceId, String deviceName, String groupName, String coverUrl, String callRequestId) {
        this.deviceSerial = deviceSerial;
        this.deviceName.set(deviceName);
        this.groupName.set(groupName);
        this.coverUrl.set(coverUrl);
        this.callRequestId = callRequestId;
        // A matching id reuses the loaded data and only re-inits the player; otherwise the fetched
        // device is stored, initPlayer fires and the repository status is updated, a null result
        // does nothing and an error shows a toast.
        if (!deviceId.equals(deviceData.get().getDeviceId())) {
            model.getDeviceData(deviceId).subscribe(tgDevice -> {
                if (tgDevice != null) {
                    deviceData.set(tgDevice);
                    uc.initPlayer.call();
                    model.updateDeviceStatus(deviceSerial, tgDevice.isOnline(), tgDevice.getThumbnail());
                }
            }, throwable -> {
                ToastUtils.showShort("无法获取设备信息");
                KLog.e("错误： " + throwable);
            });
        } else {
            uc.initPlayer.call();
        }
    }

    public void updateCameraConnectStatus(CameraConnectStatus status) {
        KLog.i("updateCameraConnectStatus: " + status);
        // Once video is rendered, further CONNECTED or VIDEORENDERED reports are dropped, so
        // callStart is not reset and the talk time keeps counting.
        if (cameraConnectStatus.get() == CameraConnectStatus.VIDEORENDERED &&
                (status == CameraConnectStatus.CONNECTED || status == CameraConnectStatus.VIDEORENDERED)
        ) {
            return;
        }
        // Any status other than VIDEORENDERED zeroes callStart, so getCallTime returns an empty
        // string after a disconnect.
        if (CameraConnectStatus.VIDEORENDERED == status) {
            callStart = System.currentTimeMillis();
        } else {
            callStart = 0;
        }
        cameraConnectStatus.set(status);
    }

    /**
     * Asks the call server for the calls still current and sends them as a CallMessageList on
     * REFRESH_CALL_NOTIFICATION; a failed request sends nothing.
     */
    public void refreshCallMessage() {
        addSubscribe(model.currentCalls().subscribe(response -> {
            List<CallMessage> calls = ApiUtils.processApiResult(response, this);
            if (calls != null) {
                Messenger.getDefault().send(new CallMessageList(calls), AppMessage.REFRESH_CALL_NOTIFICATION);
            }
        }, throwable -> KLog.e("刷新呼叫失败: " + throwable)));
    }

    public void onStartTalk(int type, String screenshotPath) {
        curScreenshotPath = screenshotPath;

        // The record is built when talk starts, with open status 0 and call success 1;
        // uploadCallRecord adds end time and picture later, so this must run first.
        callRecordVo = new CallRecordVo();
        callRecordVo.setOpenStatus(0);
        callRecordVo.setStartTime(Utils.formatDate(new Date(), "yyyyMMddHHmmss"));
        callRecordVo.setDeviceSerial(deviceSerial);
        callRecordVo.setCallSuccess(1);
        callRecordVo.setType(type);
        callRecordVo.setCallRequestId(callRequestId);

        if (callTimer != null) {
            callTimer.dispose();
        }
        // 通话时间
        callTimer = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> {
            callTimeLabel.set(Utils.formatTime((System.currentTimeMillis() - callStart) / 1000));
        });
    }

    /**
     * Uses callRecordVo and curScreenshotPath from onStartTalk; the timer stops first so the label
     * freezes at the final time.
     */
    public void uploadCallRecord() {
        if (callTimer != null) {
            callTimer.dispose();
        }
        callRecordVo.setEndTime(Utils.formatDate(new Date(), "yyyyMMddHHmmss"));
        // 上传通话记录
        callRecordVo.setPicture(Utils.fileToBase64(new File(curScreenshotPath)));
        model.uploadRecord(callRecordVo).subscribe(baseResponse -> {
            KLog.i("上传日志: " + baseResponse.getMsg());
        }, throwable -> KLog.e("上传日志失败: " + throwable));
    }

    public void updateDeviceScreenshot(String path) {
        model.updateDeviceScreenshot(deviceSerial, path);
    }

    public void openDoor() {
        model.openDoor(deviceSerial).subscribe(baseResponse -> {
            // A success toast shows when processApiResult returns non-null or the code is 200;
            // request errors go to showRequestFailed.
            if (ApiUtils.processApiResult(baseResponse, DeviceViewModel.this) != null || baseResponse.getCode() == 200) {
                ToastUtils.showShort("开闸成功");
            }
        }, ApiUtils::showRequestFailed);
    }

    public void closeDoor() {
        model.closeDoor(deviceSerial).subscribe(baseResponse -> {
            if (ApiUtils.processApiResult(baseResponse, DeviceViewModel.this) != null || baseResponse.getCode() == 200) {
                ToastUtils.showShort("关闸成功");
            }
        }, ApiUtils::showRequestFailed);
    }

    /**
     * The preview stays for 3 s; a newer screenshot disposes the pending hide so it gets its own
     * full 3 s.
     */
    public void onTakeScreenshot(String path) {
        screenshotPath.set(path);
        uc.showScreenshot.call();
        if (screenshotTimer != null) {
            screenshotTimer.dispose();
        }
        screenshotTimer = Observable.timer(3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> {
            screenshotPath.set("");
            uc.hideScreenshot.call();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recordTimer != null) {
            recordTimer.dispose();
        }
        if (callTimer != null) {
            callTimer.dispose();
        }
        if (screenshotTimer != null) {
            screenshotTimer.dispose();
        }
        model.popCallMessage();
    }
}
