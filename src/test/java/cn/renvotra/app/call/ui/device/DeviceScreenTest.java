package cn.renvotra.app.call.ui.device;

import static cn.renvotra.app.call.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.deviceinfo.DeviceInfoActivity;
import cn.renvotra.app.call.ui.main.MainActivity;
import cn.renvotra.app.call.utils.CameraConnectStatus;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.util.concurrent.TimeUnit;

import device.MediaStreams;

/**
 * The device screen, opened from the home list: live video from the door device stand-in and its
 * controls, the doors through the call-server stand-in, and a failed connection.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest extends AppWithStandIns {
    /** the screen's timers (call time, recording, screenshot preview) */
    private final TestScheduler clock = new TestScheduler();
    /**
     * The Camera folder under DCIM, where the screen saves screenshots as .jpg and recordings as
     * .mp4. It is created in setUp so that albumFiles can list it.
     */
    private File album;

    @Before
    public void setUp() {
        // Every computation-scheduler lookup now returns the test clock, so the screen's timers
        // fire only when a test calls advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        album = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        album.mkdirs();
    }

    @After
    public void tearDown() {
        // Restores the default computation scheduler so the test clock does not carry over into
        // later tests.
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    private DeviceActivity openDoorFromHome() throws Exception {
        MainActivity main = home();
        RecyclerView list = deviceList(main);
        // The list binds its rows asynchronously, so this polls until the door's row title is
        // attached.
        waitUntil(() -> row(list) != null);
        View item = row(list);
        // The title TextView has no click listener of its own, so this climbs to the nearest
        // ancestor that has one and clicks that.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // The click only records the intent. The screen is then started from that same intent, so
        // it gets the extras the home list put in it.
        Intent intent = started();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        return start(DeviceActivity.class, intent);
    }

    private static TextView row(RecyclerView list) {
        // Only attached children are scanned, so a row that is not yet bound gives null instead of
        // an error, which the caller's poll relies on.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if ("东门对讲".equals(title.getText().toString())) {
                return title;
            }
        }
        return null;
    }

    private static void tapView(DeviceActivity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs the main looper's pending work so the click's effects are visible to the next
        // assertion.
        idle(0);
    }

    private String[] albumFiles(String suffix) {
        return album.list((dir, name) -> name.endsWith(suffix));
    }

    @Test
    public void liveViewWithItsControls() throws Exception {
        DeviceActivity screen = openDoorFromHome();
        DeviceViewModel model = viewModel(screen);
        givePlayerSurface(screen);
        waitRendered(screen);
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
        MediaStreams.SessionMedia media = device.media.last(DOOR);
        assertTrue(media.video);
        assertEquals(5, media.quality);

        // Two taps leave the model's audio on. The door's session flag changes over the
        // connection, so it is polled rather than asserted at once.
        tapView(screen, R.id.volume);
        tapView(screen, R.id.volume);
        assertTrue(model.isAudioOn.get());
        waitUntil(() -> media.audio);

        tapView(screen, R.id.screen_shot);
        assertEquals("截图已保存到相册", latestToast());
        assertEquals(1, albumFiles(".jpg").length);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.screenshot_img).getVisibility());
        // The screenshot preview stays up for 3 s on the test clock, then hides.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        idle(0);
        assertEquals(View.GONE, screen.findViewById(R.id.screenshot_img).getVisibility());

        tapView(screen, R.id.screen_record);
        assertEquals("开始录屏，再次点击结束录屏", latestToast());
        idle(500);
        tapView(screen, R.id.screen_record);
        // Recording is still running 298 s after the second tap. One more second on the test clock
        // ends it on its own, saves one .mp4 and shows the saved toast.
        clock.advanceTimeBy(298, TimeUnit.SECONDS);
        idle(0);
        assertTrue(model.isVideoRecording.get());
        assertTrue(model.recordTimeLabel.get().startsWith("录屏中"));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        waitUntil(() -> !model.isVideoRecording.get());
        waitUntil(() -> "录屏已保存到相册".equals(latestToast()));
        assertEquals(1, albumFiles(".mp4").length);

        // Talkback starts a call that sends audio bytes to the door, and after 2 s of test clock
        // the call-time label is set. A second tap ends the call, which uploads one record for
        // SN0001 with type 0.
        tapView(screen, R.id.talkback);
        waitUntil(() -> model.isCalling.get());
        waitUntil(() -> media.talkBytes.get() > 0);
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        idle(0);
        assertNotNull(model.callTimeLabel.get());
        tapView(screen, R.id.talkback);
        assertFalse(model.isCalling.get());
        waitUntil(() -> server.callRecords.size() == 1);
        assertEquals("SN0001", server.callRecords.get(0).deviceSerial);
        assertEquals(0, (int) server.callRecords.get(0).type);

        // Full screen requests landscape and hides the bottom controls. The back button shown in
        // full screen returns to portrait.
        tapView(screen, R.id.full_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        assertEquals(View.GONE, screen.findViewById(R.id.bottom_layout).getVisibility());
        tapView(screen, R.id.back_on_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());

        ((ViewGroup) screen.findViewById(R.id.back).getParent()).getChildAt(2).performClick();
        // The click above, on the third child of the back button's parent, opens the device info
        // screen with the same serial as its deviceSerial extra.
        Intent info = started();
        assertEquals(DeviceInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("SN0001", info.getStringExtra("deviceSerial"));
        tapView(screen, R.id.back);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void doorsOpenAndCloseAtTheCallServerOnceConfirmed() throws Exception {
        DeviceActivity screen = openDoorFromHome();
        // Both door actions ask for confirmation first. Only the dialog's positive button sends
        // the command, so the server holds one command per confirmed tap, in tap order.
        tapView(screen, R.id.open_door);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要开闸吗?", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> server.doorCommands.size() == 1);
        assertEquals("open", server.doorCommands.get(0).command);
        waitUntil(() -> "开闸成功".equals(latestToast()));

        tapView(screen, R.id.close_door);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> server.doorCommands.size() == 2);
        assertEquals("close", server.doorCommands.get(1).command);
        assertEquals("SN0001", server.doorCommands.get(1).deviceSerial);
    }

    @Test
    public void failedConnectionShowsItsView() throws Exception {
        // The cloud now gives out a password the door rejects, so the connection ends in
        // CONNECTFAILED and the failure view is shown. A screenshot is then refused with a toast
        // instead of being saved.
        cloud.state.device(DOOR).password = "not-the-door-pass";
        DeviceActivity screen = openDoorFromHome();
        givePlayerSurface(screen);
        waitUntil(() -> viewModel(screen).cameraConnectStatus.get() == CameraConnectStatus.CONNECTFAILED);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("设备连接失败"));
        tapView(screen, R.id.screen_shot);
        assertEquals("请先连接设备", latestToast());
    }
}
