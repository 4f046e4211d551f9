/*
 * Base for tests that reach a local CloudServer. The server is started once per JVM and shared by
 * every test class, and its data is reseeded before each test. The SDK is pointed at it by storing
 * the server's URL as both stored hosts and then configuring the TEST environment. Each test
 * starts with an empty user token. until() and result() run Robolectric's main looper while
 * waiting, so callbacks posted there can fire.
 */
package com.brirolin.core;

import static org.junit.Assert.fail;

import android.app.Application;

import com.brirolin.base.toolkit.GlobalApplicationContext;
import com.brirolin.base.toolkit.PreferenceUtil;
import com.brirolin.core.backend.service.ep.Env;
import com.brirolin.core.backend.service.ep.Environment;
import com.brirolin.core.backend.service.ep.EnvironmentProxy;
import com.brirolin.core.backend.service.http.HttpConfigurations;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/**
 * Runs the SDK against the cloud stand-in, which it reaches through its stored hosts.
 */
public abstract class StandInTest {

    /**
     * Static and started lazily, so every test and subclass in the JVM reuses one server; nothing
     * here stops it.
     */
    private static CloudServer sharedCloud;

    protected Application app;
    protected CloudServer cloud;

    @Before
    public void reachCloud() throws Exception {
        if (sharedCloud == null) {
            sharedCloud = CloudServer.start();
        }
        cloud = sharedCloud;
        // Reseeding restores data that earlier tests deleted or changed, such as messages,
        // accounts and shares.
        cloud.state.reseed();
        app = RuntimeEnvironment.getApplication();
        GlobalApplicationContext.setApplication(app);
        // Both hosts are written with a commit before Environment.INSTANCE.configure runs.
        PreferenceUtil.setStringCommit(app, EnvironmentProxy.PRE_SERVER_URL, cloud.url());
        PreferenceUtil.setStringCommit(app, EnvironmentProxy.PRE_SERVER__OPEN_API_URL, cloud.url());
        Environment.INSTANCE.configure(Env.TEST);
        // Every test starts signed out; tests needing a user call signIn themselves.
        signIn("");
    }

    @After
    public void settle() {
        // Runs whatever the last call posted to the main looper before the next test starts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only sets the HTTP layer's token; no server call is made, so the server judges the token on
     * the next request.
     */
    protected static void signIn(String token) {
        HttpConfigurations.getInstance().setUserToken(token);
    }

    /**
     * Runs the main looper, its clock stepping stepMs at a time, until the condition holds.
     */
    protected static void until(BooleanSupplier condition, long stepMs) {
        // 30 s of wall-clock time. Each pass advances the looper clock by stepMs (0 runs only
        // tasks already due), checks the condition, then sleeps 5 ms so server and worker threads
        // can progress. An interrupt ends the loop and the test fails.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("condition not met in time");
    }

    protected static <T> T result(AtomicReference<T> ref) {
        // getAndSet(null) empties the reference so it can take the next callback; a callback that
        // delivers null is never seen and times out.
        until(() -> ref.get() != null, 0);
        return ref.getAndSet(null);
    }
}
