/*
 * Adds a fresh DeviceServer for each test on top of the shared cloud. The device's address is
 * passed to the PPCS client through a system property, the test signs in as tok-alice, and a
 * DeviceFacade is created for DOOR. After each test the facade is disconnected before the device
 * server stops. pause() and attach() help subclasses pass time and give the render a surface.
 */
package com.brirolin.core.media;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brirolin.core.StandInTest;
import com.brirolin.core.device.facade.DeviceFacade;
import com.brirolin.core.media.render.DeviceMediaRender;
import com.p2p.pppp_api.PPCS_APIs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import device.DeviceServer;

/**
 * Runs the SDK against the cloud and door device stand-ins, signed in as the door's owner.
 */
public abstract class DeviceStandInTest extends StandInTest {

    /**
     * Same door id as the cloud tests; the cloud and the device server must both know it.
     */
    protected static final String DOOR = "rnv0door0001";

    protected DeviceServer device;
    protected DeviceFacade facade;

    @Before
    public void reachDevice() throws Exception {
        device = DeviceServer.start(null, null);
        // The PPCS client finds the device by this property, so it must be set before the facade
        // connects.
        System.setProperty(PPCS_APIs.ADDRESS_PROPERTY, "127.0.0.1:" + device.port());
        signIn("tok-alice");
        facade = new DeviceFacade(DOOR);
    }

    @After
    public void leaveDevice() {
        // The connection is dropped before its device server goes away.
        facade.disconnect();
        device.stop();
    }

    /**
     * Lets time pass, the main looper's with it.
     */
    protected static void pause(long millis) {
        // Unlike until(), it never sleeps. Each pass advances the looper clock by 20 ms, so that
        // clock can move ahead of wall-clock time over a long pause.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Attaches the render to a container. Robolectric's TextureView makes no surface of its own,
     * so the test hands it one, as the system would once the view is drawn.
     */
    protected FrameLayout attach(DeviceMediaRender render) {
        // The render adds its TextureView as child 0, which the cast below depends on.
        FrameLayout parent = new FrameLayout(app);
        render.attach(parent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((TextureView) parent.getChildAt(0)).setSurfaceTexture(new SurfaceTexture(0));
        return parent;
    }
}
