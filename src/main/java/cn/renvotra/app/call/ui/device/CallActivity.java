/*
 * Shows an incoming call from a device. A looping ring tone plays from creation until talk starts
 * or the screen is destroyed, and no connection is made until the user accepts. Rejecting closes
 * the screen. So does an "answered" notice for this request id while not talking, or a refreshed
 * call list that lacks that id. A timer asks the view model to refresh the current calls, and the
 * result comes back here through the messenger. A failed or finished talk also closes the screen.
 */
package cn.renvotra.app.call.ui.device;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.data.entity.CallMessage;
import cn.renvotra.app.call.data.entity.CallMessageList;
import cn.renvotra.app.call.databinding.ActivityCallBinding;
import cn.renvotra.app.call.utils.AppMessage;
import cn.renvotra.app.call.utils.Utils;

import com.brirolin.core.media.render.DeviceMediaRender;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import me.goldze.mvvmhabit.bus.Messenger;
import me.goldze.mvvmhabit.utils.KLog;
import me.goldze.mvvmhabit.utils.ToastUtils;

public class CallActivity extends BaseDeviceActivity<ActivityCallBinding, DeviceViewModel> {

    private MediaPlayer mediaPlayer;
    private Disposable waitingDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setDarkStatusBar(this, 0);
        // The ring is created here and stopped both in onTalk and in onDestroy, so it ends
        // whichever comes first.
        mediaPlayer = MediaPlayer.create(this, R.raw.umeng_push_notification_default_sound);
        mediaPlayer.setVolume(1, 1);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_call;
    }

    @Override
    public void initViewObservable() {
        super.initViewObservable();
        // Since isConnectOnInit returns false, this is where the connection to the device starts.
        viewModel.uc.accept.observe(this, event -> {
            startConnect(true);
            viewModel.isAccepted.set(true);
        });
        viewModel.uc.reject.observe(this, event -> {
            ToastUtils.showShort("已拒绝");
            finish();
        });
        viewModel.uc.showScreenshot.observe(this, event -> {
            showScreenshot(binding.screenshotImg);
        });
        viewModel.uc.hideScreenshot.observe(this, event -> {
            hideScreenshot(binding.screenshotImg);
        });

        // A matching "answered" notice closes the screen only while no talk runs here, so an
        // active talk is never cut by it.
        Messenger.getDefault().register(this, AppMessage.CALL_NOTIFICATION, CallMessage.class, message -> {
            KLog.i("收到消息2 callRequestId: " + message.getCallRequestId() + " -> " + viewModel.callRequestId + " type:" + message.getType() + " calling:" + viewModel.isCalling.get());
            if (message.getCallRequestId().equals(viewModel.callRequestId)
                    && "answered".equals(message.getType())
                    && !viewModel.isCalling.get()
            ) {
                finish();
            }
        });

        // Answers to refreshCallMessage arrive here; while talking they are ignored, otherwise a
        // list without this request id, including an empty list, closes the screen.
        Messenger.getDefault().register(this, AppMessage.REFRESH_CALL_NOTIFICATION, CallMessageList.class, message -> {
            KLog.i("收到刷新消息2 ");
            if (viewModel.isCalling.get()) {
                return;
            }
            boolean found = false;
            for (CallMessage msg : message.getList()) {
                if (msg.getCallRequestId().equals(viewModel.callRequestId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                finish();
            }
        });

        // intervalRange(0, 20, 6, 6, SECONDS) emits 20 ticks, the first after 6 s and the last at
        // 6 + 19 × 6 = 120 s, so polling stops after two minutes; once isCalling is true the next
        // tick disposes it.
        waitingDisposable = Observable.intervalRange(0, 20, 6, 6, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> {
            if (viewModel.isCalling.get()) {
                waitingDisposable.dispose();
            } else {
                viewModel.refreshCallMessage();
            }
        });
    }

    @Override
    protected ViewGroup getPlayerViewer() {
        return binding.playerContainer;
    }

    @Override
    protected ImageView getCoverView() {
        return null;
    }

    /**
     * False so the base waits; the accept observer starts the connection with startConnect(true).
     */
    @Override
    protected boolean isConnectOnInit() {
        return false;
    }

    @Override
    protected int getCallType() {
        // Type 1 marks this incoming-call screen, where DeviceActivity returns 0.
        return 1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mediaPlayer.stop();
        Messenger.getDefault().unregister(this);
        if (waitingDisposable != null) {
            waitingDisposable.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume lets a call handled while the screen was hidden close it through
        // the refresh handler.
        viewModel.refreshCallMessage();
    }

    @Override
    protected DeviceMediaRender.ScaleMode defaultVideoScaleType() {
        return DeviceMediaRender.ScaleMode.RATIO;
    }

    @Override
    protected void onTalk() {
        super.onTalk();
        // Stopping here silences the ring once talk begins, while the screen stays open.
        mediaPlayer.stop();
    }

    @Override
    protected void onTalkFailed() {
        super.onTalkFailed();
        finish();
    }

    @Override
    protected void onTalkFinished() {
        super.onTalkFinished();
        finish();
    }
}
