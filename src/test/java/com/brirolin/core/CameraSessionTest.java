package com.brirolin.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirolin.core.backend.service.api.CoreApiUrl;
import com.brirolin.core.backend.service.ep.Env;
import com.brirolin.core.backend.service.ep.Environment;
import com.brirolin.core.backend.service.http.HttpConfigurations;
import com.brirolin.core.data.structure.Device;
import com.brirolin.core.data.structure.Resp;
import com.brirolin.core.data.structure.Ret;
import com.brirolin.core.device.facade.DeviceFacade;
import com.brirolin.core.device.facade.Instruction;
import com.brirolin.core.device.facade.Status;
import com.brirolin.core.device.manage.DeviceInfoBasic;
import com.brirolin.core.device.manage.DeviceInfoPagination;
import com.brirolin.core.device.manage.DeviceInfoQuery;
import com.brirolin.core.device.manage.DeviceOnlineStatus;
import com.brirolin.core.device.manage.DeviceRename;
import com.brirolin.core.device.manage.DeviceThumbnail;
import com.brirolin.core.device.manage.DeviceTime;
import com.brirolin.core.device.manage.DeviceTimezone;
import com.brirolin.core.device.manage.DeviceUnbind;
import com.brirolin.core.device.manage.version.DeviceFirmware;
import com.brirolin.core.device.manage.version.FirmwareVersion;
import com.brirolin.core.initialization.Configurations;
import com.brirolin.core.initialization.TGCore;
import com.brirolin.module.camera.hub.CameraInteraction;
import com.brirolin.module.camera.query.DeviceCoreQuery;
import com.brirolin.module.core.wifi.scan.WiFiScanManager;
import com.tg.app.camera.Camera;
import com.tg.app.camera.Cs2Camera;
import com.tg.data.http.entity.AVFrames;
import com.tg.data.media.OnICameraAVListener;
import com.tg.data.media.OnICameraListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import device.DeviceServer;
import device.DeviceSession;

@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest extends StandInTest {

    private static final String DOOR = "rnv0door0001";
    private static final String GATE = "rnv0gate0002";

    private DeviceServer device;
    private DeviceFacade facade;
    /**
     * SDK callbacks fill this list on other threads while the test polls it, hence the
     * copy-on-write list.
     */
    private final List<Status> statuses = new CopyOnWriteArrayList<>();
    /**
     * Shared slot for the Ret results of time zone, rename, unbind and upgrade.
     */
    private final AtomicReference<Ret> ret = new AtomicReference<>();

    private void startDevice(String cloudUrl) throws Exception {
        device = new DeviceServer(0, null, cloudUrl, DeviceServer.DEFAULT_SEED);
        device.start(200);
        // Must be set before any connect, since it is the address the SDK uses to reach the
        // device.
        System.setProperty("ppcs.device.address", "127.0.0.1:" + device.port());
    }

    private void connectDoor(String uuid) {
        signIn("tok-alice");
        facade = new DeviceFacade(uuid);
        // The observer is attached before connect so the first status, CONNECTING, is recorded.
        facade.observeConnectStatus(s -> statuses.add(s.getStatus()));
        facade.connect();
    }

    @After
    public void stopDevice() {
        // Null checks are needed because several tests never create a facade or start the device.
        if (facade != null) {
            facade.disconnect();
        }
        if (device != null) {
            device.stop();
        }
    }

    @Test
    public void sdkStartsWithEnvironmentStoredHostsAndOwnImplementations() {
        TGCore.INSTANCE.initialize(new Configurations.Builder(app).setEnvironment(Env.TEST).setAppId("renvotra").build());
        assertEquals(Env.TEST, Environment.INSTANCE.current());
        assertEquals(cloud.url(), CoreApiUrl.TG_HOST);
        assertEquals(cloud.url(), CoreApiUrl.TG_OPEN_API_HOST);
        assertEquals("renvotra", HttpConfigurations.getInstance().getAppId());
        assertTrue(WiFiScanManager.scanner() != null);
    }

    @Test
    public void deviceFacadeConnectsExchangesIoctrlReconnectsAndDisconnects() throws Exception {
        startDevice(null);
        // the door, new to the hub, offers WebRTC, which can't be set up here: its session is P2P
        cloud.state.device(DOOR).abilities = "{\"WebRTC\":1}";
        cloud.state.device(DOOR).uuid = "rnv0rtc00001";
        connectDoor("rnv0rtc00001");
        until(() -> statuses.contains(Status.SUCCESS), 100);
        assertEquals(Status.CONNECTING, statuses.get(0));
        assertTrue(facade.getCameraDoNotUseMe() instanceof Cs2Camera);

        AtomicReference<Resp<byte[]>> answer = new AtomicReference<>();
        // Command 816 returns the device's info block, whose first 64 bytes hold the name. Command
        // 1104, with a four-byte payload, only needs a success reply.
        facade.getInstruct().create(816).send(answer::set);
        byte[] info = result(answer).getData();
        assertEquals("Front door", new String(info, 0, 64, StandardCharsets.UTF_8).trim());
        facade.getInstruct().create(1104).data(new byte[4]).send(answer::set);
        assertTrue(result(answer).getSuccess());

        statuses.clear();
        // Closing every session on the device side makes the facade report RETRYING first, then
        // SUCCESS once it has reconnected.
        device.sessions.forEach(DeviceSession::close);
        until(() -> statuses.contains(Status.SUCCESS), 100);
        assertEquals(Status.RETRYING, statuses.get(0));

        // a disconnect drops the reconnect that a failure scheduled
        statuses.clear();
        device.sessions.forEach(DeviceSession::close);
        until(() -> statuses.contains(Status.RETRYING), 10);
        facade.disconnect();
        // Six seconds of main-looper time and half a second of real time give any scheduled
        // reconnect its chance to run. Even so, no CONNECTING may follow the disconnect.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertFalse(statuses.contains(Status.CONNECTING));
        assertFalse(facade.connected());
    }

    @Test
    public void wrongPasswordEndsFailedOnceRetriesRunOut() throws Exception {
        startDevice(null);
        cloud.state.device(DOOR).password = "not-the-door-pass";
        connectDoor(DOOR);
        // A rejected password is retried before the facade reports FAILED, and SUCCESS never
        // appears.
        until(() -> statuses.contains(Status.FAILED), 200);
        assertFalse(statuses.contains(Status.SUCCESS));
        assertTrue(statuses.contains(Status.RETRYING));
        // the door refusing the password once more, with the retries run out, ends FAILED again
        // without another lookup, resend or connect
        statuses.clear();
        // Calls the camera's state handler through reflection, feeding it one more wrong-password
        // report.
        ReflectionHelpers.callInstanceMethod(Camera.class, facade.getCameraDoNotUseMe(), "receiveUpdateConnectStates",
                ReflectionHelpers.ClassParameter.from(int.class, Camera.CONNECTION_STATE_WRONG_PASSWORD));
        until(() -> statuses.contains(Status.FAILED), 200);
        assertFalse(statuses.contains(Status.CONNECTING));
    }

    @Test
    public void disconnectWhileTheDeviceIsLookedUpLeavesTheCameraAlone() throws Exception {
        startDevice(null);
        connectDoor(DOOR);
        // Disconnects right after connect, while the SDK is still looking the device up in the
        // cloud.
        facade.disconnect();
        AtomicReference<Resp<Device>> found = new AtomicReference<>();
        // Waiting for a query on the same device, then idling the main looper, lets the connect's
        // own lookup answer. That late answer must create no camera and open no session.
        DeviceCoreQuery.INSTANCE.querySingle(DOOR, found::set);
        result(found);
        ShadowLooper.idleMainLooper();
        assertNull(facade.getCameraDoNotUseMe());
        assertTrue(device.sessions.isEmpty());
    }

    @Test
    public void deviceInstructRefusesDuplicatesAndTimesOut() {
        // No connection is made here; the instruct object tracks its pending requests on its own.
        facade = new DeviceFacade(DOOR);
        AtomicReference<Resp<byte[]>> first = new AtomicReference<>();
        AtomicReference<Resp<byte[]>> second = new AtomicReference<>();
        // While the first 816 request waits, a second request with the same command is refused at
        // once with code 11. The first, never answered, ends with code 10 after its 1000 ms
        // timeout.
        facade.getInstruct().create(816).timeout(1000).send(first::set);
        facade.getInstruct().create(816).send(second::set);
        assertEquals(11, result(second).getCode());
        until(() -> first.get() != null, 100);
        assertEquals(10, first.get().getCode());

        // a reply carries the responseId asked for; the answered request's timeout spares the next one
        facade.getInstruct().create(816).responseId(900).timeout(1000).send(second::set);
        // The received instruction with id 900 answers the request waiting on responseId 900.
        facade.getInstruct().onReceiveDeviceInstruction(new Instruction(900, new byte[4]));
        assertTrue(result(second).getSuccess());
        facade.getInstruct().create(816).send(second::set);
        // The answered request's 1000 ms timer must not fire on the next request, so after that
        // time nothing has reached its callback.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(second.get());
    }

    @Test
    public void cameraInteractionConnectsAHubCameraAndForwardsReplies() throws Exception {
        startDevice(null);
        signIn("tok-alice");
        AtomicReference<Resp<Device>> found = new AtomicReference<>();
        DeviceCoreQuery.INSTANCE.querySingle(DOOR, found::set);
        // The hub camera is built from the device record the cloud returns.
        CameraInteraction interaction = new CameraInteraction(result(found).getData());
        List<Integer> states = new CopyOnWriteArrayList<>();
        AtomicReference<byte[]> reply = new AtomicReference<>();
        interaction.addOnICameraListeners(new OnICameraListener() {
            @Override
            public void receiveIOCtrlData(int type, byte[] data) {
                // Type 817 carries the reply to command 816, whose second 64 bytes hold the
                // firmware version.
                if (type == 817) {
                    reply.set(data);
                }
            }

            @Override
            public void receiveUpdateConnectStates(int state) {
                states.add(state);
            }
        });
        interaction.connect();
        until(() -> states.contains(Camera.CONNECTION_STATE_CONNECTED), 100);
        interaction.sendCommand(816, new byte[0]);
        assertEquals("1.0.0", new String(result(reply), 64, 64, StandardCharsets.UTF_8).trim());

        // a drop queues a reconnection, which a disconnect before its time drops
        states.clear();
        device.sessions.forEach(DeviceSession::close);
        // Any state after the drop shows it was noticed. The disconnect then comes before the
        // queued reconnection, so 4 s of looper time plus 1 s of real time leave the device with
        // no session.
        until(() -> !states.isEmpty(), 0);
        Thread.sleep(100);
        interaction.disconnect();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Thread.sleep(1000);
        assertTrue(device.sessions.isEmpty());
        interaction.destroy();
        assertFalse(interaction.connected());
    }

    @Test
    public void liveVideoFramesArriveWhole() throws Exception {
        startDevice(null);
        List<byte[]> sent = new ArrayList<>();
        // The sizes vary, including one much larger than the rest, to check that each frame comes
        // back whole.
        for (int size : new int[]{30, 60, 100, 3000, 40, 500}) {
            byte[] frame = new byte[size];
            // Bytes from index 4 onward are i % 251 + 1, always between 1 and 251, so no payload
            // byte is zero. Bytes 0 to 3 read 0, 0, 0, 1, the H.264 start code.
            for (int i = 4; i < size; i++) {
                frame[i] = (byte) (i % 251 + 1);
            }
            frame[3] = 1;
            sent.add(frame);
        }
        // When the device gets command 511, it sends every frame on that session. Only the first
        // is flagged as a key frame, and the timestamps run 0, 40, 80 and so on.
        device.handle(511, (session, type, payload) -> {
            for (int i = 0; i < sent.size(); i++) {
                session.sendFrame(2, AVFrames.MEDIA_CODEC_VIDEO_H264, 0, i == 0 ? 1 : 0, i * 40, sent.get(i));
            }
        });
        connectDoor(DOOR);
        until(() -> statuses.contains(Status.SUCCESS), 100);
        List<AVFrames> received = new CopyOnWriteArrayList<>();
        Camera camera = facade.getCameraDoNotUseMe();
        camera.registerCameraAVListener(videoInto(received));
        camera.startShow();
        // Each frame must arrive in order, byte for byte, with its timestamp.
        until(() -> received.size() == sent.size(), 0);
        for (int i = 0; i < sent.size(); i++) {
            assertArrayEquals(sent.get(i), received.get(i).getData());
            assertEquals(i * 40, received.get(i).getTimestamp());
        }
        assertTrue(received.get(0).isKeyFrame());
        camera.stopShow();
    }

    private static OnICameraAVListener videoInto(List<AVFrames> video) {
        // Collects main-stream video only; sub-stream video and audio are ignored.
        return new OnICameraAVListener() {
            @Override
            public void receiveVideoData(AVFrames frames) {
                video.add(frames);
            }

            @Override
            public void receiveSubVideoData(AVFrames frames) {
            }

            @Override
            public void receiveAudioData(AVFrames frames) {
            }
        };
    }

    @Test
    public void aScreenLeavingAfterTheNextOneCameTakesAwayOnlyItsOwnListener() throws Exception {
        startDevice(null);
        connectDoor(DOOR);
        until(() -> statuses.contains(Status.SUCCESS), 100);
        Camera camera = facade.getCameraDoNotUseMe();
        OnICameraAVListener earlier = videoInto(new ArrayList<>());
        List<AVFrames> received = new CopyOnWriteArrayList<>();
        // Two screens register in turn and the earlier one leaves; the later screen's listener
        // must still receive frames.
        camera.registerCameraAVListener(earlier);
        camera.registerCameraAVListener(videoInto(received));
        camera.unregisterCameraAVListener(earlier);
        camera.startShow();
        until(() -> received.size() > 2, 50);
        camera.stopShow();
    }

    @Test
    public void deviceInfoQueriesRenameTimeZoneAndUnbind() {
        signIn("tok-alice");
        AtomicReference<Resp<DeviceInfoPagination>> page = new AtomicReference<>();
        AtomicReference<Resp<DeviceInfoBasic>> basic = new AtomicReference<>();
        AtomicReference<Resp<DeviceOnlineStatus>> online = new AtomicReference<>();
        AtomicReference<Resp<Map<String, DeviceOnlineStatus>>> onlineMap = new AtomicReference<>();
        AtomicReference<Resp<DeviceThumbnail>> thumbnail = new AtomicReference<>();
        AtomicReference<Resp<DeviceTimezone>> timezone = new AtomicReference<>();

        // The first page, of up to 10, holds both of the account's devices.
        DeviceInfoQuery.INSTANCE.requireBasic(0, 10, "", page::set);
        assertEquals(2, result(page).getData().getList().size());
        DeviceInfoQuery.INSTANCE.requireBasic(DOOR, basic::set);
        assertTrue(result(basic).getData().isOwner());
        DeviceInfoQuery.INSTANCE.requireOnlineStatus(DOOR, online::set);
        assertTrue(result(online).getData().isOnline());
        DeviceInfoQuery.INSTANCE.requireOnlineStatus(Arrays.asList(DOOR, GATE), onlineMap::set);
        assertFalse(result(onlineMap).getData().get(GATE).isOnline());
        DeviceInfoQuery.INSTANCE.requireThumbnail(DOOR, thumbnail::set);
        assertTrue(result(thumbnail).getData().getUrl().endsWith("ev-1002.jpg"));

        // The new zone is read back from the cloud after the change.
        DeviceTime.INSTANCE.modifyTimeZone(DOOR, "2026-01-15 08:00:00", "Europe/Berlin", ret::set);
        assertTrue(result(ret).getSuccess());
        DeviceInfoQuery.INSTANCE.requireTimezone(DOOR, timezone::set);
        assertEquals("Europe/Berlin", result(timezone).getData().getTimezone());
        DeviceRename.INSTANCE.require(DOOR, "Porch", ret::set);
        assertTrue(result(ret).getSuccess());
        DeviceInfoQuery.INSTANCE.requireBasic(DOOR, basic::set);
        assertEquals("Porch", result(basic).getData().getDeviceName());
        DeviceUnbind.INSTANCE.require(GATE, ret::set);
        assertTrue(result(ret).getSuccess());
        // Once GATE is unbound, its basic info query fails.
        DeviceInfoQuery.INSTANCE.requireBasic(GATE, basic::set);
        assertFalse(result(basic).getSuccess());
    }

    @Test
    public void firmwareUpgradeEndsWhenTheDeviceReportsTheNewVersion() throws Exception {
        startDevice(cloud.url());
        signIn("tok-alice");
        AtomicReference<Resp<FirmwareVersion>> version = new AtomicReference<>();
        DeviceFirmware firmware = new DeviceFirmware(DOOR);
        firmware.queryVersion(version::set);
        FirmwareVersion found = result(version).getData();
        assertEquals("1.0.0", found.getCurrent().getVersion());
        assertEquals("1.1.0", found.getAvailable().getVersion());

        firmware.performUpgrade(found, ret::set);
        until(() -> ret.get() != null, 50);
        assertTrue(ret.get().toString(), ret.get().getSuccess());
        assertEquals("1.1.0", device.device(DOOR).version);
    }

    @Test
    public void firmwareUpgradeThatTimedOutReportsNothingMore() {
        signIn("tok-alice");
        List<Ret> results = new CopyOnWriteArrayList<>();
        DeviceFirmware firmware = new DeviceFirmware("rnv0none0000");
        // A timeout of 1 on an unknown uuid, with the looper moved 1 ms, makes the upgrade time
        // out. results must still hold exactly that one report after the later query.
        firmware.setTimeout(1);
        firmware.performUpgrade(new FirmwareVersion(null, null), results::add);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // a later query on the same instance answers after the timed-out one's id query
        AtomicReference<Resp<FirmwareVersion>> version = new AtomicReference<>();
        firmware.queryVersion(version::set);
        assertFalse(result(version).getSuccess());
        assertEquals(1, results.size());
    }
}
