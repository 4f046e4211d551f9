/*
 * Runs the app's persistent connection against the test cloud from StandInTest, whose /socket/emit
 * endpoint delivers an event to one user's connections and answers how many it reached. Setup
 * points the hub URL at that cloud, waits until the remote configuration has stored its WebSocket
 * URL, and records every broadcast of the socket-event and push actions. The long test takes one
 * connection through sign-in, the foreground notification, observer and broadcast events, a log
 * upload and WebRTC signalling with a second client, and then destroy. Both tests check that a
 * launch destroyed before its delay ends never connects.
 */
package com.brirolin.module.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.brirolin.base.toolkit.PreferenceUtil;
import com.brirolin.core.StandInTest;
import com.brirolin.core.access.token.Authentication;
import com.brirolin.core.backend.service.api.CoreApiUrl;
import com.brirolin.core.backend.service.ep.EnvironmentProxy;
import com.brirolin.core.message.distribution.Message;
import com.brirolin.core.message.distribution.PersistentConnectionMessage;
import com.brirolin.module.camera.webrtc.RtcIProcess;
import com.brirolin.module.camera.webrtc.RtcIProcessListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.renvotra.app.call.R;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PersistentConnectionTest extends StandInTest {

    /**
     * The receiver adds to this list while the test polls it; a copy-on-write list allows both
     * without locking.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void reachTheConnectionThroughTheHub() {
        // the services the program binds are created, bound and unbound as the system would; a
        // binding that an earlier test left in the process-wide RtcIProcess is dropped
        System.setProperty("robolectric.bindRealServices", "true");
        // By default Robolectric calls onServiceDisconnected when a service is unbound. Turning
        // that off matches Android, where unbinding alone does not report a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ReflectionHelpers.setField(RtcIProcess.getInstance(), "mServiceConnection", null);
        CoreApiUrl.TG_HUB = cloud.url();
        EnvironmentProxy.requireRemoteConfiguration();
        // Waits until the configuration fetched from the hub has stored cloud.reg as the WebSocket
        // URL, so that the connection opened later goes to this cloud.
        until(() -> cloud.reg.equals(PreferenceUtil.getString(app, EnvironmentProxy.PRE_WEB_SOCKET_URL)), 10);
        IntentFilter filter = new IntentFilter(SocketIoConstants.SOCKET_EVENT_ACTION);
        filter.addAction("com.brirolin.push.action.RECEIVE");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void bindAsUsual() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Asks the stand-in to send an event to the signed-in user; gives how many connections got it.
     */
    private int emit(String event, JsonObject data) {
        // 1001 is the user id both tests launch the connection for.
        return emit("1001", event, data);
    }

    private int emit(String userId, String event, JsonObject data) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(cloud.url() + "/socket/emit").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            JsonObject body = new JsonObject();
            body.addProperty("user_id", userId);
            body.addProperty("event", event);
            body.add("data", data);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The cloud answers {"data":{"reached":n}}, where n is the number of that user's open
            // connections that got the event. Any failure, including an HTTP error status that
            // makes getInputStream throw, becomes an AssertionError that carries its cause.
            JsonObject answer = JsonParser.parseString(new String(connection.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            return answer.getAsJsonObject("data").get("reached").getAsInt();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aLaunchDestroyedWithinItsDelayConnectsNothing() {
        // The class is named in full because io.socket.client.Socket is imported. Idling the main
        // looper for three seconds runs any delayed work from launch that falls in that time; an
        // empty list of bound service connections afterwards shows that nothing was connected.
        com.brirolin.core.initialization.Socket.INSTANCE.launch(1001);
        com.brirolin.core.initialization.Socket.INSTANCE.destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * One test, as the connection is a process-wide singleton bound to the first application.
     */
    @Test
    public void eventsReachTheObserverAndTheBroadcastsInForegroundModeUntilDestroyed() throws Exception {
        AtomicReference<Message> ring = new AtomicReference<>();
        PersistentConnectionMessage.INSTANCE.observe(ring::set);
        SocketIoManager.setForeground(app, true);
        Authentication.INSTANCE.configure("tok-alice", resp -> { });
        // Polls until exactly one connection of user 1001 takes a ping, that is, until the app is
        // connected after sign-in.
        until(() -> emit("ping", new JsonObject()) == 1, 100);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(29428);
        assertEquals("应用正在待命", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.mipmap.ic_launcher, notification.icon);

        JsonObject doorbell = new JsonObject();
        doorbell.addProperty("device_id", "rnv0door0001");
        emit("doorbell", doorbell);
        Message message = result(ring);
        assertEquals("doorbell", message.getName());
        assertEquals("rnv0door0001", new JSONObject(message.getParam()).getString("device_id"));

        JsonObject added = new JsonObject();
        added.addProperty("uuid", "rnv0new00003");
        emit("add_device", added);
        // The doorbell event reached the observer above and also arrives here as the first
        // broadcast, with its data under "extra". add_device comes second, with the event name and
        // data under the SocketIoConstants keys.
        until(() -> broadcasts.size() == 2, 10);
        assertEquals("rnv0door0001", new JSONObject(broadcasts.get(0).getStringExtra("extra")).getString("device_id"));
        Intent event = broadcasts.get(1);
        assertEquals("add_device", event.getStringExtra(SocketIoConstants.SOCKET_EVENT));
        assertEquals("rnv0new00003", new JSONObject(event.getStringExtra(SocketIoConstants.SOCKET_PARAM)).getString("uuid"));

        // the server asks for the app's logs, which go to the user's cloud storage
        emit("app_log_upload", new JsonObject());
        // The upload is found by the key prefix app-log/1001/, the signed-in user's folder in
        // cloud storage.
        until(() -> cloud.storage.uploads.keySet().stream().anyMatch(k -> k.startsWith("app-log/1001/")), 100);

        // WebRTC signalling rides on it: the app and a door, connected as itself, reach each other
        IO.Options options = new IO.Options();
        options.path = "/socket.io";
        options.query = "user_id=rnv0door0001";
        options.transports = new String[]{"websocket"};
        Socket door = IO.socket(cloud.reg.replace("ws://", "http://").replace("/socket.io", ""), options);
        AtomicReference<JSONObject> atDoor = new AtomicReference<>();
        door.on("webrtc", args -> atDoor.set((JSONObject) args[0]));
        door.connect();
        until(() -> emit("rnv0door0001", "ping", new JsonObject()) == 1, 10);
        AtomicReference<JSONObject> atApp = new AtomicReference<>();
        RtcIProcess.getInstance().addRtcIProcessListener("rnv0door0001", new RtcIProcessListener() {
            @Override
            public void receivedEvent(String event) {
            }

            @Override
            public void receivedMessage(JSONObject message) {
                atApp.set(message);
            }
        });
        RtcIProcess.getInstance().sendMessage("{\"from\":\"1001\",\"to\":\"rnv0door0001\",\"type\":\"webrtc\","
                + "\"message\":{\"type\":\"call\",\"id\":\"offer-1\"}}");
        assertEquals("call", result(atDoor).getJSONObject("message").getString("type"));
        // Socket.send emits the standard "message" event. The answer must reach the listener the
        // app registered for rnv0door0001.
        door.send("{\"from\":\"rnv0door0001\",\"to\":\"1001\",\"type\":\"webrtc\","
                + "\"message\":{\"type\":\"answer\",\"id\":\"offer-1\"}}");
        assertEquals("answer", result(atApp).getJSONObject("message").getString("type"));
        door.disconnect();

        PersistentConnection.INSTANCE.destroy();
        // Destroy counts as done once no connection of user 1001 takes a ping.
        until(() -> emit("ping", new JsonObject()) == 0, 10);

        // a launch destroyed within its three seconds, and then a network that gains the internet,
        // open no connection again
        PersistentConnection.INSTANCE.launch(1001);
        PersistentConnection.INSTANCE.destroy();
        // Four seconds passes the three-second launch delay with a second to spare.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback hears of a network that has the internet. A connection
        // that reopened on such news would be up again here, and the ping count of 0 below rules
        // that out.
        shadowOf(connectivity).getNetworkCallbacks().forEach(c -> c.onCapabilitiesChanged(null, internet));
        Thread.sleep(1000);
        assertEquals(0, emit("ping", new JsonObject()));
    }
}
