/*
 * Hosts a live video feed and two-way talk with one remote device, plus screenshots, screen
 * recording, audio routing and gate open/close prompts. The view model's initPlayer event runs
 * initPlayer, which builds the device facade, live media source and renderer on the subclass's
 * player view and may connect at once. Other viewModel.uc events route to connect, talk, capture
 * and audio methods. Connection status and the first rendered frame report back to the view model.
 * Lifecycle callbacks switch production and rendering, keeping audio only while
 * viewModel.isCalling is true. initPlayer must run before the talk, capture and lifecycle paths
 * that use deviceFacade, deviceLiveMediaSource or mediaRender unchecked.
 */
package cn.renvotra.app.call.ui.device;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Consumer;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.data.entity.TgDevice;
import cn.renvotra.app.call.utils.CameraConnectStatus;
import cn.renvotra.app.call.utils.MediaUtil;
import cn.renvotra.app.call.utils.ScreenUtils;
import cn.renvotra.app.call.utils.Utils;

import com.af.audio.AudioRecordManager;
import com.af.audio.IAudioRecordListener;
import com.brirolin.core.device.facade.ConnectStatus;
import com.brirolin.core.device.facade.DeviceFacade;
import com.brirolin.core.device.facade.LimitReconnectStrategy;
import com.brirolin.core.device.facade.Status;
import com.brirolin.core.device.talk.DeviceTalkback;
import com.brirolin.core.media.render.AudioMode;
import com.brirolin.core.media.render.DeviceMediaRender;
import com.brirolin.core.media.source.impl.live.DeviceLiveMediaSource;
import com.brirolin.core.media.source.impl.live.LiveQuality;
import com.brirolin.module.media.play.util.BitmapUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import me.goldze.mvvmhabit.base.BaseActivity;
import me.goldze.mvvmhabit.utils.KLog;
import me.goldze.mvvmhabit.utils.MaterialDialogUtils;
import me.goldze.mvvmhabit.utils.ToastUtils;

/**
 * DeviceActivity基类
 *
 */
public abstract class BaseDeviceActivity<V extends ViewDataBinding, VM extends DeviceViewModel> extends BaseActivity<V, DeviceViewModel> {

    /**
     * Bound to the Looper of the thread that builds the activity, the main thread. It runs the
     * delayed talk start, the talkback after the first frame, the orientation resize and the local
     * audio start.
     */
    protected Handler handler = new Handler();

    /**
     * Stays null until initPlayer runs, as do the media source and renderer below.
     */
    private DeviceFacade deviceFacade;
    private DeviceMediaRender mediaRender;
    private DeviceLiveMediaSource deviceLiveMediaSource;
    /**
     * Created on the first talkback call and then reused, so its status observer is registered
     * only once.
     */
    private DeviceTalkback deviceTalkback;
    /**
     * Video file of the recording being finished. It is set when a recording ends and nulled when
     * saving fails. The audio recorder's onFinish reads it to decide whether to mux and broadcast.
     */
    private File curScreenRecordFile;
    /**
     * Public DCIM/Camera folder that receives screenshots, screen recordings and the temporary
     * microphone recordings.
     */
    private String sdDirPath = Environment.getExternalStorageDirectory() + File.separator +
            Environment.DIRECTORY_DCIM + File.separator + "Camera";
    /**
     * When true, the first rendered frame schedules talkback one second later. Only startConnect
     * with a non-null argument changes it; initPlayer passes false and the reconnect event passes
     * null.
     */
    private boolean talkOnConnected;
    /**
     * True between onPause and onResume; cacheScreenshot skips capture while it is set.
     */
    private boolean isPaused = false;

    /**
     * Passed to viewModel.onStartTalk once the talk channel reports success.
     */
    protected abstract int getCallType();

    /**
     * true 初始化时即连接设备
     *
     */
    protected boolean isConnectOnInit() {
        // Returning false makes initPlayer build the player without connecting, so the subclass
        // must call startConnect itself.
        return true;
    }

    protected abstract ImageView getCoverView();

    /**
     * Container the renderer attaches to, filled with MATCH_PARENT and centred.
     */
    protected abstract ViewGroup getPlayerViewer();

    /**
     * Called from the talkback status callback when the channel opens. It is not posted to the UI
     * thread, unlike onTalkFailed.
     */
    protected void onTalk() {

    }
    protected void onTalkFailed() {

    }

    /**
     * Called at the end of every stopTalk, including stops triggered by connection loss.
     */
    protected void onTalkFinished() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(this, 0);
    }

    @Override
    public void initData() {
        // Expects the launching intent to carry extras; getExtras() returns null when none were
        // added, and the calls below would then throw.
        Bundle extras = getIntent().getExtras();
        viewModel.initData(
                extras.getString("deviceSerial"),
                extras.getString("uuid"),
                extras.getString("deviceName"),
                extras.getString("groupName"),
                extras.getString("cover"),
                extras.getString("callRequestId")
        );
    }

    @Override
    public int initVariableId() {
        return 1;
    }


    @Override
    public void initViewObservable() {

        // Switches to landscape full screen; onOrientationChanged then switches the scale mode to
        // FILL after a delay.
        viewModel.uc.setLandscape.observe(this, v -> {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ScreenUtils.changeFullScreen(this, true);
            onOrientationChanged(true);
        });
        viewModel.uc.setPortrait.observe(this, v -> {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ScreenUtils.changeFullScreen(this, false);
            // The status bar is set again after leaving full screen so portrait looks as it did in
            // onCreate.
            Utils.setStatusBar(this, 0);
            onOrientationChanged(false);
        });
        // Reads the device data current at the moment the event fires, so the view model must fill
        // deviceData first.
        viewModel.uc.initPlayer.observe(this, v -> initPlayer(viewModel.deviceData.get(), getPlayerViewer()));
        // Passing null keeps whatever talkOnConnected value an earlier connect set.
        viewModel.uc.reconnect.observe(this, v -> startConnect(null));
        viewModel.uc.switchAudioTransport.observe(this, v -> switchAudioTransport());
        viewModel.uc.takeScreenShot.observe(this, v -> takeScreenShot());
        viewModel.uc.takeScreenRecord.observe(this, v -> takeScreenRecord());
        viewModel.uc.talkback.observe(this, v -> talkback());
        viewModel.uc.stopTalk.observe(this, v -> stopTalk());
        viewModel.uc.closeDial.observe(this, v -> finish());
        // Opening or closing the gate only reaches the view model after the user confirms the
        // dialog.
        viewModel.uc.openDoor.observe(this, v -> {
            MaterialDialogUtils.showBasicDialog(this, "开闸", "确定要开闸吗?")
                    .onPositive((dialog, which) -> {
                        viewModel.openDoor();
                    })
                    .build()
                    .show();
        });
        viewModel.uc.closeDoor.observe(this, v -> {
            MaterialDialogUtils.showBasicDialog(this, "关闸", "确定要关闸吗?")
                    .onPositive((dialog, which) -> {
                        viewModel.closeDoor();
                    })
                    .build()
                    .show();
        });
    }

    private void initPlayer(TgDevice device, ViewGroup displayView) {
        KLog.i("初始化播放设备");

        // The status observer is registered before connect is called, so the first CONNECTING and
        // SUCCESS statuses reach connectStatusConsumer.
        this.deviceFacade = new DeviceFacade(device.getDeviceId());
        deviceFacade.observeConnectStatus(connectStatusConsumer);
        deviceLiveMediaSource = new DeviceLiveMediaSource(deviceFacade);

        LimitReconnectStrategy reconnectStrategy = new LimitReconnectStrategy();
        deviceFacade.setReconnectStrategy(reconnectStrategy);

        // The renderer draws from the live source built on the same facade, so all three objects
        // share one device connection.
        mediaRender = new DeviceMediaRender(this, deviceLiveMediaSource);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        mediaRender.attach(displayView, layoutParams);
        mediaRender.setScaleMode(defaultVideoScaleType());
        mediaRender.setAudioOutputChannel(AudioMode.MODE_IN_COMMUNICATION);
        // Marks the camera as VIDEORENDERED, then starts talk after one second if talkOnConnected
        // was requested. It also caches a cover screenshot 500 ms later on a Timer thread, which
        // gives the frame time to be drawn.
        mediaRender.observeFirstFrameRendered(() -> {
            KLog.i("onVideoFirstFrameRendered");
            viewModel.updateCameraConnectStatus(CameraConnectStatus.VIDEORENDERED);
            if (talkOnConnected) {
                handler.postDelayed(this::talkback, 1000);
            }
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    cacheScreenshot();
                }
            }, 500);
        });
        // The live stream starts at the lowest quality level.
        deviceLiveMediaSource.setQuality(LiveQuality.MIN);

        if (isConnectOnInit()) {
            startConnect(false);
        }
    }

    /**
     * Nullable on purpose: null leaves talkOnConnected unchanged. The connection starts
     * video-only, with audio production and rendering off until talkback turns them on. CONNECTING
     * is shown at once; connectStatusConsumer later replaces it.
     */
    protected void startConnect(Boolean talkback) {
        if (talkback != null) {
            talkOnConnected = talkback;
        }
        deviceFacade.connect();
        deviceLiveMediaSource.enableVideoProduce(true);
        deviceLiveMediaSource.enableAudioProduce(false);
        mediaRender.enableVideoRender(true);
        mediaRender.enableAudioRender(false);
        viewModel.updateCameraConnectStatus(CameraConnectStatus.CONNECTING);
    }

    /**
     * The guards run in order: connection, RECORD_AUDIO, then MODIFY_AUDIO_SETTINGS. Any failure
     * returns before audio state changes. Because checkPermission also requests the missing
     * permission, the user can grant it and tap again.
     */
    private void talkback() {
        if (!deviceFacade.connected()) {
            ToastUtils.showShort("设备未连接！");
            return;
        }

        if (!checkPermission(Manifest.permission.RECORD_AUDIO)) {
            ToastUtils.showShort("需要录音权限！");
            return;
        }

        if (!checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
            ToastUtils.showShort("需要声音设置权限！");
            return;
        }

        if (null == deviceTalkback) {
            deviceTalkback = new DeviceTalkback(deviceFacade);
            deviceTalkback.observeStatus(ret -> {

                KLog.i("对讲连接状态: " + ret.getSuccess());

                // On success the call is marked active, and onStartTalk gets the call type and a
                // freshly cached screenshot path; that path is null while the screen is paused.
                if (ret.getSuccess()) {
                    viewModel.isCalling.set(true);
                    onTalk();
                    setAudioOnTalk();
                    viewModel.onStartTalk(getCallType(), cacheScreenshot());
                } else {
                    // Audio was enabled below before start, so a refused channel turns device
                    // audio production and rendering off again.
                    KLog.d("对讲开启失败，通道已经被占用");
                    deviceLiveMediaSource.enableAudioProduce(false);
                    mediaRender.enableAudioRender(false);
                    runOnUiThread(() -> {
                        ToastUtils.showShort("已被其他坐席接听");
                        onTalkFailed();
                    });
                }
            });
        }

        // Device audio is enabled and the audio mode is set before the delayed start. Both are
        // reapplied on every call, even when the talkback object already exists.
        deviceLiveMediaSource.enableAudioProduce(true);
        mediaRender.enableAudioRender(true);

        deviceTalkback.setMode(AudioMode.MODE_IN_COMMUNICATION);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Starts 200 ms after the audio mode change instead of immediately.
        handler.postDelayed(() -> {
            deviceTalkback.start();
        }, 200);
        // 保持屏幕点亮对讲
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Also works when talk was never started: only the stop call is skipped. The call record
     * upload and onTalkFinished still run. deviceLiveMediaSource is used unchecked, so initPlayer
     * must have run.
     */
    private void stopTalk() {
        if (deviceTalkback != null) {
            // 停止对讲
            deviceTalkback.stop();
        }
        deviceLiveMediaSource.enableAudioProduce(false);
        mediaRender.enableAudioRender(false);
        viewModel.isCalling.set(false);
        viewModel.uploadCallRecord();
        onTalkFinished();
        // 结束保持屏幕点亮
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Toggles on viewModel.isVideoRecording: the first call starts recording, the next finishes it
     * into a new timestamped .mp4 in sdDirPath. From API 30 (R) up, the microphone is also
     * recorded separately and muxed in by recordLocalAudio's onFinish. Below R the video file is
     * published directly.
     */
    private void takeScreenRecord() {

        if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ToastUtils.showShort("需要存储权限！");
            return;
        }

        if (!checkPermission(Manifest.permission.RECORD_AUDIO)) {
            ToastUtils.showShort("需要录音权限！");
            return;
        }

        if (viewModel.isVideoRecording.get()) {
            curScreenRecordFile = new File(sdDirPath, System.currentTimeMillis() + ".mp4");
            // The finish callback may arrive off the UI thread, so toasts and state changes are
            // posted with runOnUiThread.
            mediaRender.screenRecord().finish(curScreenRecordFile.getAbsolutePath(), success -> {
                runOnUiThread(() -> {
                    if (!success) {
                        ToastUtils.showShort("录屏保存失败！");
                        // Deleting and nulling the file makes the audio recorder's onFinish skip
                        // muxing and only delete its audio file.
                        curScreenRecordFile.delete();
                        curScreenRecordFile = null;
                    }
                    // On R and above, the gallery broadcast waits for the audio recorder's
                    // onFinish, which runs after stopRecord.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        AudioRecordManager.getInstance(this).stopRecord();
                    } else if (curScreenRecordFile != null) {
                        broadcastFile(curScreenRecordFile);
                        ToastUtils.showShort("录屏已保存到相册");
                    }
                    viewModel.isVideoRecording.set(false);
                });
            });
        } else {
            // Marks recording as started before the microphone capture begins 500 ms later on R
            // and above.
            mediaRender.screenRecord().start();
            viewModel.isVideoRecording.set(true);
            ToastUtils.showShort("开始录屏，再次点击结束录屏");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                handler.postDelayed(this::recordLocalAudio, 500);

            }
        }
    }

    /**
     * Configures the shared AudioRecordManager instance, which saves into sdDirPath, and starts
     * it. Of the listener callbacks, only onFinish acts; the others are empty.
     */
    private void recordLocalAudio() {
        AudioRecordManager.getInstance(this).setMaxVoiceDuration(3600);
        AudioRecordManager.getInstance(this).setAudioSavePath(sdDirPath);
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            @Override
            public void initTipView() {
            }

            @Override
            public void setTimeoutTipView(int time) {
            }

            @Override
            public void setCancelTipView() {

            }

            @Override
            public void destroyTipView() {
            }

            @Override
            public void setRecordingTipView() {
            }

            @Override
            public void setAudioShortTipView() {
            }

            @Override
            public void onStartRecord() {
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                KLog.d("录音: " + audioPath + " 长度: " + duration);
                // Example on R: the recorded video and the audio file are muxed into a third file
                // named by the current millisecond time. The third file is published and the
                // video-only file is deleted. The temporary audio file is deleted in every case.
                if (curScreenRecordFile != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        File saveFile = new File(sdDirPath, System.currentTimeMillis() + ".mp4");
                        MediaUtil.muxerMp4(curScreenRecordFile, new File(audioPath.getPath()), saveFile);
                        broadcastFile(saveFile);
                        ToastUtils.showShort("录屏已保存到相册");
                        //noinspection ResultOfMethodCallIgnored
                        curScreenRecordFile.delete();
                    } else {
                        broadcastFile(curScreenRecordFile);
                        ToastUtils.showShort("录屏已保存到相册");
                    }
                }
                //noinspection ResultOfMethodCallIgnored
                new File(audioPath.getPath()).delete();
            }
            @Override
            public void onAudioDBChanged(int db) {
            }
        });
        AudioRecordManager.getInstance(this).startRecord();
    }

    /**
     * Does its own storage permission check and request. The renderer's current frame is saved as
     * a timestamped JPEG in the camera folder, and its path goes to viewModel.onTakeScreenshot. A
     * null bitmap only shows the failure toast.
     */
    private void takeScreenShot() {
        boolean hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
            ToastUtils.showShort("需要存储权限！");
            return;
        }
        File file = new File(sdDirPath, System.currentTimeMillis() + ".jpg");
        Bitmap bitmap = mediaRender.screenshot();
        if (bitmap != null) {
            saveBitmapToFile(file, bitmap);
            ToastUtils.showShort("截图已保存到相册");
            viewModel.onTakeScreenshot(file.getAbsolutePath());
        } else {
            ToastUtils.showShort("截图保存失败！");
        }
    }

    /**
     * Shared by gallery screenshots and cacheScreenshot, so cached cover frames are also sent to
     * the media scanner.
     */
    private void saveBitmapToFile(File file, Bitmap bitmap) {
        BitmapUtil.saveBitmapToFile(file, bitmap, Bitmap.CompressFormat.JPEG);
        // 刷新相册
        broadcastFile(file);
    }

    /**
     * Skips missing files, so a failed save is never handed to the media scanner.
     */
    private void broadcastFile(File file) {
        if (file.exists()) {
            // 刷新相册
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        }
    }

    /**
     * Toggles viewModel.isAudioOn. Turning it off stops device audio, turns the speaker off and
     * sets communication mode. Turning it on enables device audio, uses communication mode when
     * Bluetooth A2DP is on and normal mode otherwise, and turns the speaker on. The null check
     * lets the toggle work before initPlayer, though only the system audio settings change then.
     */
    private void switchAudioTransport() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        KLog.i("sound: " + audioManager.isSpeakerphoneOn() + " bt: " + audioManager.isBluetoothA2dpOn());
        if (viewModel.isAudioOn.get()) {
            viewModel.isAudioOn.set(false);
            // 关闭设备声音
            if (deviceLiveMediaSource != null) {
                deviceLiveMediaSource.enableAudioProduce(false);
                mediaRender.enableAudioRender(false);
            }
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            viewModel.isAudioOn.set(true);
            // 开启设备声音
            if (deviceLiveMediaSource != null) {
                deviceLiveMediaSource.enableAudioProduce(true);
                mediaRender.enableAudioRender(true);
            }
            audioManager.setMode(audioManager.isBluetoothA2dpOn() ?
                    AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Only logs the current audio mode when talk starts; it changes nothing.
     */
    private void setAudioOnTalk() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        KLog.d("回音 --> " + audioManager.getMode());
    }

    /**
     * Video always resumes; audio resumes only while a call is active, matching the state onPause
     * left.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        if (deviceLiveMediaSource != null) {
            deviceLiveMediaSource.enableVideoProduce(true);
            if(viewModel.isCalling.get()) {
                deviceLiveMediaSource.enableAudioProduce(true);
            }
        }
        if (mediaRender != null) {
            mediaRender.enableVideoRender(true);
            if(viewModel.isCalling.get()) {
                mediaRender.enableAudioRender(true);
            }
        }

    }

    /**
     * While a call is active both streams stay on, so talk continues in the background. The
     * renderer is left enabled in both cases.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        if (deviceLiveMediaSource != null) {
            if (!viewModel.isCalling.get()) {
                deviceLiveMediaSource.enableVideoProduce(false);
                deviceLiveMediaSource.enableAudioProduce(false);
            }
        }
    }

    /**
     * The order matters. Production stops first. An active call is stopped, which also uploads the
     * call record. A running recording is finished through the toggle's finish branch. Rendering
     * is then disabled, and the status observer is removed before disconnect so statuses caused by
     * the disconnect do not reach connectStatusConsumer.
     */
    @Override
    public void onDestroy() {
        KLog.i("退出设备界面");
        if (deviceLiveMediaSource != null) {
            deviceLiveMediaSource.enableVideoProduce(false);
            deviceLiveMediaSource.enableAudioProduce(false);
        }
        if (deviceLiveMediaSource != null) {
            if (viewModel.isCalling.get()) {
                stopTalk();
            }
            if (viewModel.isVideoRecording.get()) {
                takeScreenRecord();
            }
        }
        if (mediaRender != null) {
            mediaRender.enableAudioRender(false);
            mediaRender.enableVideoRender(false);
        }
        if (deviceFacade != null) {
            deviceFacade.unObserveConnectStatus(connectStatusConsumer);
            deviceFacade.disconnect();       // 断开设备
        }
        super.onDestroy();
    }

    /**
     * Maps facade statuses onto CameraConnectStatus; RETRYING reads as CONNECTING. RETRYING,
     * FAILED and DISCONNECTED_BY_DEVICE end an active talk. DISCONNECTED_BY_DEVICE leaves the
     * shown status unchanged. Exceptions are caught and printed so none propagate back into the
     * facade.
     */
    private Consumer<ConnectStatus> connectStatusConsumer = status -> {
        try {
            KLog.i("设备状态: " + status.getStatus());
            if (status.getStatus() == Status.SUCCESS) {
                viewModel.updateCameraConnectStatus(CameraConnectStatus.CONNECTED);
            } else if (status.getStatus() == Status.CONNECTING) {
                viewModel.updateCameraConnectStatus(CameraConnectStatus.CONNECTING);
            } else if (status.getStatus() == Status.RETRYING) {
                viewModel.updateCameraConnectStatus(CameraConnectStatus.CONNECTING);
                if (viewModel.isCalling.get()) {
                    stopTalk();
                }
            } else if (status.getStatus() == Status.FAILED) {
                viewModel.updateCameraConnectStatus(CameraConnectStatus.CONNECTFAILED);
                if (viewModel.isCalling.get()) {
                    stopTalk();
                }
            } else if (status.getStatus() == Status.DISCONNECTED_BY_DEVICE) {
                if (viewModel.isCalling.get()) {
                    stopTalk();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * The path is built before capture and returned whether or not a file was written. Returning
     * null only when paused lets onStartTalk receive a path even when no file was saved. Example:
     * a frame measuring brightness 35 is neither saved nor sent to updateDeviceScreenshot, yet its
     * path is still returned.
     */
    private String cacheScreenshot() {
        if(isPaused) {
            return null;  // 界面暂停期间不截图
        }
        String screenshotPath = getCacheDir() + "/screen/" + System.currentTimeMillis() + ".jpg";
        try {
            Bitmap bitmap = mediaRender.screenshot();
            int brightness = Utils.calculateBrightness(bitmap, 5);
            KLog.i("截屏亮度: " + brightness);
            if (brightness > 40) {
                saveBitmapToFile(new File(screenshotPath), bitmap);
                viewModel.updateDeviceScreenshot(screenshotPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenshotPath;
    }

    /**
     * 屏幕方向改变后延时调整画面缩放模式，子类可重写
     */
    protected void onOrientationChanged(boolean isLand) {
        // Waits 500 ms before applying FILL in landscape or the default mode in portrait and
        // resizing. The renderer may still be null if initPlayer has not run, hence the check.
        handler.postDelayed(() -> {
            if (mediaRender != null) {
                mediaRender.setScaleMode(isLand ? DeviceMediaRender.ScaleMode.FILL : defaultVideoScaleType());
                mediaRender.resize();
            }
        }, 500);
    }

    /**
     * Fades the given view in with the alpha_in animation before showing it.
     */
    protected void showScreenshot(View view) {
        view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the given view out with the alpha_out animation while hiding it.
     */
    protected void hideScreenshot(View view) {
        view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_out));
        view.setVisibility(View.GONE);
    }

    /**
     * Used at player creation and on return to portrait, so overriding it changes both.
     */
    protected DeviceMediaRender.ScaleMode defaultVideoScaleType() {
        return DeviceMediaRender.ScaleMode.RATIO;
    }

    /**
     * When the permission is missing, it requests it with request code 100 on API 23 (M) and up
     * and returns false right away. The action runs only on a later call, after the user has
     * granted the permission.
     */
    private boolean checkPermission(String permission) {
        boolean hasPermission = ActivityCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{permission}, 100);
            }
            ToastUtils.showShort("需要存储权限！");
        }
        return hasPermission;
    }
}
