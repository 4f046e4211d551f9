package com.brirolin.module.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.brirolin.core.data.structure.Device;
import com.brirolin.core.media.DeviceStandInTest;
import com.brirolin.module.media.play.decoration.MediaLocalFileParser;
import com.brirolin.module.media.source.api.MediaSourceDataListener;
import com.brirolin.module.media.source.impl.CameraMediaSource;
import com.brirolin.module.media.source.impl.CloudMediaSource;
import com.google.gson.Gson;
import com.tg.data.http.entity.AVFrames;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import device.MediaStreams;

@RunWith(RobolectricTestRunner.class)
public class ModuleMediaTest extends DeviceStandInTest {

    private final AtomicInteger videoFrames = new AtomicInteger();
    private final AtomicInteger audioFrames = new AtomicInteger();
    private CameraMediaSource cameraSource;

    private final MediaSourceDataListener counting = new MediaSourceDataListener() {
        @Override
        public void onReceiveVideoFrames(AVFrames frames) {
            videoFrames.incrementAndGet();
        }

        @Override
        public void onReceiveAudioFrames(AVFrames frames) {
            audioFrames.incrementAndGet();
        }
    };

    @After
    public void destroySource() {
        if (cameraSource != null) {
            cameraSource.destroy();
        }
    }

    /**
     * The door as the device list gives it.
     */
    private static Device door() {
        return new Gson().fromJson("{\"id\":1,\"uuid\":\"rnv0door0001\",\"name\":\"Front door\",\"password\":\"door-pass-1\","
                + "\"p2p_id\":\"RNVA-000001-AAAAA\",\"device_type\":\"doorbell\",\"des_key\":\"k3yd00r1\"}", Device.class);
    }

    private void connect(CameraMediaSource source) {
        cameraSource = source;
        source.setMediaSourceDataListener(counting);
        source.create();
        source.cameraInteraction().connect();
        source.resume();
    }

    @Test
    public void liveSourceDeliversTheDevicesVideoAndAudio() {
        AtomicBoolean first = new AtomicBoolean();
        CameraMediaSource source = new CameraMediaSource(door());
        source.setFirstFrameListener(() -> first.set(true));
        source.cameraLiveControl().enableVideoReceive();
        source.cameraLiveControl().enableAudioReceive();
        connect(source);

        until(() -> videoFrames.get() > 3 && audioFrames.get() > 3, 50);
        assertTrue(first.get());
        assertTrue(device.media.last(DOOR).video);
    }

    @Test
    public void playbackSourcePlaysTheSdCardRecordingFromTheTimeAsked() {
        long recording = MediaStreams.recordings(System.currentTimeMillis()).get(1)[0];
        AtomicLong next = new AtomicLong();
        CameraMediaSource source = new CameraMediaSource(door());
        source.setSourceMode(CameraMediaSource.SOURCE_MODE_PLAYBACK);
        source.cameraPlaybackControl().setCameraPlaybackCallback(next::set);
        connect(source);
        until(() -> source.cameraInteraction().connected(), 50);

        source.cameraPlaybackControl().start(recording + 60_000);
        until(() -> videoFrames.get() > 3, 50);
        assertEquals(recording / 1000, next.get());
        assertEquals(3, source.playType());
    }

    @Test
    public void cloudSourceDecodesTheEventsClipAndItsCacheBecomesAnMp4() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        CloudMediaSource source = new CloudMediaSource(app, "k3yd00r1", 1, "rnv0door0001/1768469400");
        source.setMediaSourceDataListener(counting);
        source.setMediaSourceStateListener(statuses::add);
        source.enableCache(true);
        source.create();
        source.submit(1768469400_000L);
        until(() -> videoFrames.get() > 3 && statuses.contains(2002), 50);
        assertTrue(statuses.contains(2007));
        source.destroy();

        MediaLocalFileParser parser = new MediaLocalFileParser(app, "k3yd00r1");
        AtomicBoolean parsed = new AtomicBoolean();
        parser.setCallback(() -> parsed.set(true));
        parser.submit(source.cache());
        until(parsed::get, 50);
        File mp4 = new File(app.getCacheDir(), "clips/event.mp4");
        assertTrue(parser.screenRecord().export(mp4.getPath()));
        assertTrue(mp4.length() > 1000);
    }
}
