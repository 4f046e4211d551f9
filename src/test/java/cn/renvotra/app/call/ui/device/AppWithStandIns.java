/*
 * Abstract base for device-screen tests: before each test it starts a CallServer linked to the
 * inherited cloud server, points AppRepository at it and signs in as ADMIN. It then starts a
 * DeviceServer whose doorbell calls that CallServer, and shares the device's address through a
 * system property. Subclasses use home to get a screen that can receive calls, then drive calls
 * with the helpers for clicks, the player surface and render state. After each test, screens are
 * closed and the main looper run before the device stops.
 */
package cn.renvotra.app.call.ui.device;

import static cn.renvotra.app.call.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import cn.renvotra.app.call.R;

import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.ui.main.MainActivity;
import cn.renvotra.app.call.utils.CameraConnectStatus;

import com.brirolin.core.StandInTest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import call.CallServer;
import device.DeviceServer;

/**
 * The app signed in as the admin of the call-server stand-in, whose door "SN0001" is the cloud
 * stand-in's front door, served by the door device stand-in; the call server's users exist in the
 * cloud stand-in with their projects' doors; activities started here are
 * destroyed after each test, so the app's shared call queue is left empty.
 */
public abstract class AppWithStandIns extends StandInTest {
    static final String DOOR = "rnv0door0001";
    static final String ADMIN = "13800000000";

    protected CallServer server;
    protected DeviceServer device;

    @Before
    public void startStandIns() throws Exception {
        // linkCloud ties the call server to the cloud server inherited from StandInTest, before
        // the app is pointed at the call server and its socket.
        server = freshServer().linkCloud(cloud.url());
        AppRepository.getInstance().updateQianyiServer(server.url(), server.socket.url());
        cn.renvotra.app.call.AppTestSupport.signIn(ADMIN);
        device = new DeviceServer(0, null, null, DeviceServer.DEFAULT_SEED);
        device.start(1000);
        // Calls rung at the door go to this test's call server.
        device.doorbell.callServerUrl = server.url();
        // The device's actual port goes into this system property so connections made by the app
        // reach the local DeviceServer.
        System.setProperty("ppcs.device.address", "127.0.0.1:" + device.port());
        // Every media source the screens play reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Granting audio and storage permissions up front keeps the screens from stopping at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopStandIns() {
        // Screens close first, and the looper runs their teardown, before the device that they may
        // still be connected to is stopped.
        closeScreens();
        idle(0);
        device.stop();
    }

    /** The home screen, once its WebSocket subscribed for calls. */
    protected MainActivity home() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // A call sent before the home screen's socket subscribes would go unseen, so this waits
        // for exactly one subscriber.
        waitUntil(() -> server.socket.subscribers() == 1);
        return main;
    }

    /** The activity started last by the app, or null. */
    protected Intent started() {
        // Running due main-thread work first makes sure starts posted to the looper are in the
        // queue.
        idle(0);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper with its clock moved on by the given milliseconds. */
    protected static void idle(long millis) {
        // idleFor moves the clock forward and runs every task due by then; idle(0) runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static DeviceViewModel viewModel(Activity screen) {
        // Reads the screen's private viewModel field by reflection, so renaming that field breaks
        // these tests.
        return ReflectionHelpers.getField(screen, "viewModel");
    }

    /**
     * Waits for the player the screen attaches to its container and hands its TextureView a
     * surface, as the system would once the view is drawn (Robolectric makes none).
     */
    protected static void givePlayerSurface(Activity screen) throws Exception {
        ViewGroup container = screen.findViewById(R.id.player_container);
        waitUntil(() -> container.getChildCount() > 0);
        ((TextureView) container.getChildAt(0)).setSurfaceTexture(new SurfaceTexture(0));
    }

    protected static void waitRendered(Activity screen) throws Exception {
        // Done only when the view model reports VIDEORENDERED, not just a connection.
        waitUntil(() -> viewModel(screen).cameraConnectStatus.get() == CameraConnectStatus.VIDEORENDERED);
    }

    protected static void click(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Views are matched by content description, not text, and the first match is clicked; with
        // no match, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        // Runs the work the click posted to the main looper before returning.
        idle(0);
    }
}
