package cn.renvotra.app.call.ui.device;

import static cn.renvotra.app.call.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.media.MediaPlayer;

import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.entity.AccountAddVo;
import cn.renvotra.app.call.data.entity.CallMessage;
import cn.renvotra.app.call.push.helper.PushHelper;
import cn.renvotra.app.call.utils.AppMessage;

import com.brirolin.core.access.token.Authentication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import call.CallServer;
import device.MediaStreams;
import me.goldze.mvvmhabit.bus.Messenger;

/**
 * Incoming calls: rung at the door device stand-in, published by the call-server stand-in over the
 * WebSocket (or pushed), shown by the call screen, which rings, closes on reject, on an answer
 * elsewhere and once the call is no longer current, and queues a second call until the first ends.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends AppWithStandIns {

    /**
     * Fails with a clear message when no screen was started, checks that the intent targets the
     * call screen, then starts it from that intent.
     */
    private CallActivity callScreen(Intent intent) {
        assertNotNull("no call screen started", intent);
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return start(CallActivity.class, intent);
    }

    private Intent waitStarted() throws Exception {
        List<Intent> found = new ArrayList<>();
        // waitUntil's condition can only return a boolean, so the intent that ends the wait is
        // kept in found. ArrayList.add always returns true, so the condition holds exactly when an
        // intent appeared.
        waitUntil(() -> {
            Intent intent = started();
            return intent != null && found.add(intent);
        });
        return found.get(0);
    }

    @Test
    public void doorbellCallOverTheWebSocketRingsAndRejectCloses() throws Exception {
        home();
        // ring returns the notice the server publishes. Its callRequestId, the door's uuid and the
        // serial must all reach the call screen's intent.
        JsonObject notice = device.doorbell.ring(DOOR);
        Intent intent = waitStarted();
        assertEquals(notice.get("callRequestId").getAsString(), intent.getStringExtra("callRequestId"));
        assertEquals(DOOR, intent.getStringExtra("uuid"));
        assertEquals("SN0001", intent.getStringExtra("deviceSerial"));
        CallActivity call = callScreen(intent);
        assertTrue(texts(call.getWindow().getDecorView()).contains("东门对讲"));
        // The ringtone player is read from the screen's private mediaPlayer field. It must be
        // looping and playing while the call waits.
        MediaPlayer tone = ReflectionHelpers.getField(call, "mediaPlayer");
        ShadowMediaPlayer ringing = Shadow.extract(tone);
        assertTrue(tone.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, ringing.getState());

        click(call, "拒绝");
        assertEquals("已拒绝", latestToast());
        assertTrue(call.isFinishing());
        // The player is checked only after close, once the finishing screen has been torn down.
        close(call);
        assertEquals(ShadowMediaPlayer.State.STOPPED, ringing.getState());
        // Before any call arrived, the app had registered on the socket and subscribed to talk
        // notices.
        assertTrue(server.socket.received.containsAll(List.of("WS_REGISTER", "WS_SUBSCRIBE_TALK")));
    }

    @Test
    public void acceptedCallTalksWithTheDoorAndHangingUpUploadsItsRecord() throws Exception {
        home();
        String id = device.doorbell.ring(DOOR).get("callRequestId").getAsString();
        CallActivity call = callScreen(waitStarted());
        ShadowMediaPlayer ringing = Shadow.extract((MediaPlayer) ReflectionHelpers.getField(call, "mediaPlayer"));
        givePlayerSurface(call);
        click(call, "接听");
        // The click sets isAccepted at once. Rendering, the call and the audio reaching the door
        // all follow asynchronously, hence the waits.
        assertTrue(viewModel(call).isAccepted.get());
        waitRendered(call);
        waitUntil(() -> viewModel(call).isCalling.get());
        MediaStreams.SessionMedia media = device.media.last(DOOR);
        waitUntil(() -> media.talkBytes.get() > 0);
        assertEquals(ShadowMediaPlayer.State.STOPPED, ringing.getState());
        // Answering removes the call from the server's current calls. The idle second shows that
        // an answered screen stays open even though its call is no longer current.
        waitUntil(server.currentCalls::isEmpty);
        idle(1000);
        assertFalse(call.isFinishing());

        click(call, "挂断");
        assertTrue(call.isFinishing());
        close(call);
        // Hanging up uploads one record tied to the rung call's id, with type 1 and callSuccess 1.
        waitUntil(() -> server.callRecords.size() == 1);
        CallServer.CallRecord record = server.callRecords.get(0);
        assertEquals(id, record.callRequestId);
        assertEquals(1, (int) record.type);
        assertEquals(1, (int) record.callSuccess);
    }

    @Test
    public void accountJustAddedAnswersACallAndTheDoorGetsTheSession() throws Exception {
        AtomicReference<Object> added = new AtomicReference<>();
        // The new account is added through the repository and then signed in. The call is rung
        // only once the device cloud's Authentication holds that user's token.
        AppRepository.getInstance().addAccount(new AccountAddVo("p1", "13700000000", "新值班员")).subscribe(added::set);
        waitUntil(() -> added.get() != null);
        cn.renvotra.app.call.AppTestSupport.signIn("13700000000");
        // the device cloud takes the new account's token, after the admin's answer
        String token = AppRepository.getInstance().getCurUser().getTgUserToken();
        waitUntil(() -> Authentication.INSTANCE.getToken() != null && token.equals(Authentication.INSTANCE.getToken().getToken()));
        home();
        device.doorbell.ring(DOOR);
        CallActivity call = callScreen(waitStarted());
        givePlayerSurface(call);
        click(call, "接听");
        waitRendered(call);
        waitUntil(() -> device.media.last(DOOR).talkBytes.get() > 0);
    }

    @Test
    public void callScreenClosesWhenAnsweredElsewhereOrNoLongerCurrent() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Only this test needs the screen's timer, so the scheduler is swapped here and restored
        // in finally, even if an assertion fails.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            home();
            device.doorbell.ring(DOOR);
            CallActivity first = callScreen(waitStarted());
            // The server reporting the call as answered on another client closes the first screen.
            server.socket.answered(DOOR);
            waitUntil(first::isFinishing);
            close(first);

            device.doorbell.ring(DOOR);
            CallActivity second = callScreen(waitStarted());
            // Half a second of real time plus a looper run shows the second screen stays open
            // while its call is current. Once the server forgets the call, 6 s on the test clock
            // is enough for the screen to close.
            Thread.sleep(500);
            idle(0);
            assertFalse(second.isFinishing());
            server.currentCalls.clear();
            clock.advanceTimeBy(6, TimeUnit.SECONDS);
            waitUntil(second::isFinishing);
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    @Test
    public void secondCallWaitsUntilTheFirstEnds() throws Exception {
        home();
        device.doorbell.ring(DOOR);
        CallActivity first = callScreen(waitStarted());
        // A second call, from SN0002, rung while the first screen is open, starts no new screen
        // within a second; it waits in the queue.
        String second = server.socket.ring("SN0002", null).get("callRequestId").toString();
        Thread.sleep(1000);
        assertNull(started());

        click(first, "拒绝");
        close(first);
        // Rejecting and closing the first screen releases the queued call. Its intent carries its
        // own id and device name.
        Intent next = waitStarted();
        assertEquals(second, next.getStringExtra("callRequestId"));
        assertEquals("西门对讲", next.getStringExtra("deviceName"));
        close(callScreen(next));
    }

    @Test
    public void queueDropsExpiredCallsRepeatsAndQueuedCallsAnsweredElsewhere() {
        // Records each call the queue releases as id:type.
        List<String> shown = new ArrayList<>();
        Messenger.getDefault().register(shown, AppMessage.CALL_NOTIFICATION, CallMessage.class,
                m -> shown.add(m.getCallRequestId() + ":" + m.getType()));
        AppRepository calls = AppRepository.getInstance();
        // Trace: a is released at once. old is already expired and dropped. The repeat of b is
        // dropped. c's answered notice removes the queued c, although the notice itself is
        // expired. a's answered notice passes through while a is current. So only a's two messages
        // appear before the first pop, b appears after it, and d, added after b was popped, is
        // released straight away.
        calls.addCallMessage(message("a", "call", 60_000));
        calls.addCallMessage(message("old", "call", -1000));
        calls.addCallMessage(message("b", "call", 60_000));
        calls.addCallMessage(message("b", "call", 60_000));
        calls.addCallMessage(message("c", "call", 60_000));
        calls.addCallMessage(message("c", "answered", -1000));
        calls.addCallMessage(message("a", "answered", 60_000));
        idle(0);
        assertEquals(List.of("a:call", "a:answered"), shown);
        calls.popCallMessage();
        idle(0);
        assertEquals("b:call", shown.get(2));
        calls.popCallMessage();
        calls.addCallMessage(message("d", "call", 60_000));
        idle(0);
        assertEquals(List.of("a:call", "a:answered", "b:call", "d:call"), shown);
        calls.popCallMessage();
        // Unregisters so the shared Messenger stops adding to this test's list.
        Messenger.getDefault().unregister(shown);
    }

    @Test
    public void pushedCallOpensTheCallScreen() throws Exception {
        // The push extra is the same notice the socket publishes, as JSON text. PushHelper.init
        // installs the handler that turns the custom message into a call screen.
        String extra = new Gson().toJson(server.socket.ring("SN0001", null));
        home();
        PushHelper.init(app);
        JSONObject raw = new JSONObject().put("body", new JSONObject().put("title", "来电")).put("extra", extra);
        PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, new UMessage(raw));
        Intent intent = waitStarted();
        assertEquals("SN0001", intent.getStringExtra("deviceSerial"));
        assertTrue(texts(callScreen(intent).getWindow().getDecorView()).contains("东门对讲"));
    }

    private static CallMessage message(String id, String type, long expiresIn) {
        // Builds the message as the server's JSON carries it, with expireTime set expiresIn ms
        // from now. A negative value makes it already expired, as for old and for c's answered
        // notice.
        return new Gson().fromJson("{\"callRequestId\":\"" + id + "\",\"type\":\"" + type + "\",\"expireTime\":"
                + (System.currentTimeMillis() + expiresIn) + "}", CallMessage.class);
    }
}
