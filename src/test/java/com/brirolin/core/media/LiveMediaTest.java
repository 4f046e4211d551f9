/*
 * Checks live media from the DeviceServer through DeviceLiveMediaSource into DeviceMediaRender.
 * showLive() wires the source to the render and the render to an attached TextureView, connects
 * the facade, turns video on and waits for the first drawn frame. The tests then check quality,
 * screenshot size, audio on/off, reattaching, screen recording and talkback. Assertions read the
 * device's session records through device.media and private fields through ReflectionHelpers, so
 * renaming those fields breaks these tests.
 */
package com.brirolin.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.TextureView;

import com.brirolin.core.data.structure.Ret;
import com.brirolin.core.device.talk.DeviceTalkback;
import com.brirolin.core.media.render.AudioMode;
import com.brirolin.core.media.render.DeviceMediaRender;
import com.brirolin.core.media.source.impl.live.DeviceLiveMediaSource;
import com.brirolin.core.media.source.impl.live.LiveQuality;
import com.brirolin.module.media.play.util.BitmapUtil;
import com.tg.app.camera.Camera;
import com.tg.app.camera.Cs2Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import device.MediaStreams;

@RunWith(RobolectricTestRunner.class)
public class LiveMediaTest extends DeviceStandInTest {

    private DeviceLiveMediaSource source;
    private DeviceMediaRender render;
    private TextureView view;

    /**
     * Connects, shows live video and waits for the first rendered frame.
     */
    private MediaStreams.SessionMedia showLive() {
        source = new DeviceLiveMediaSource(facade);
        render = new DeviceMediaRender(app, source);
        view = (TextureView) attach(render).getChildAt(0);
        AtomicBoolean rendered = new AtomicBoolean();
        // Registered before connecting, so the first frame cannot pass unnoticed.
        render.observeFirstFrameRendered(() -> rendered.set(true));
        // Set before connect, so the session opens at MIN, which the device records as quality 5.
        source.setQuality(LiveQuality.MIN);
        facade.connect();
        source.enableVideoProduce(true);
        render.enableVideoRender(true);
        until(rendered::get, 50);
        // The device's record for the latest session to DOOR, read by tests to see what the SDK
        // asked for.
        return device.media.last(DOOR);
    }

    @Test
    public void liveVideoIsRenderedAtTheQualityAsked() {
        MediaStreams.SessionMedia media = showLive();
        assertTrue(media.video);
        assertEquals(5, media.quality);
        AtomicInteger frames = new AtomicInteger();
        source.observeVideoFrame(f -> frames.incrementAndGet());
        until(() -> frames.get() > 3, 50);

        source.setQuality(LiveQuality.MAX);
        // The same record object changes from 5 to 1 while the session stays open, so the test
        // polls that field.
        until(() -> media.quality == 1, 50);
    }

    @Test
    public void screenshotIsTheVideoSizeAndIsSaved() throws Exception {
        showLive();
        Bitmap shot = render.screenshot();
        assertNotNull(shot);
        // 160×120 is the size of the device's video at MIN quality.
        assertEquals(160, shot.getWidth());
        assertEquals(120, shot.getHeight());
        File file = new File(app.getCacheDir(), "shots/door.png");
        BitmapUtil.saveBitmapToFile(file, shot, Bitmap.CompressFormat.PNG);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(160, saved.getWidth());
    }

    @Test
    public void deviceAudioFlowsOnlyWhileEnabled() {
        showLive();
        AtomicInteger frames = new AtomicInteger();
        source.observeAudioFrame(f -> frames.incrementAndGet());
        source.enableAudioProduce(true);
        render.enableAudioRender(true);
        until(() -> frames.get() > 3, 50);

        // Both production and rendering are turned off. The 300 ms pause lets frames already in
        // flight arrive, then the count must not change over the next 500 ms.
        source.enableAudioProduce(false);
        render.enableAudioRender(false);
        pause(300);
        int stopped = frames.get();
        pause(500);
        assertEquals(stopped, frames.get());
    }

    @Test
    public void audioDecodingGoesOnOnTheSurfaceOfANewAttach() {
        showLive();
        source.enableAudioProduce(true);
        render.enableAudioRender(true);
        // The audio decoder exists only once audio has started, so the test waits for the field.
        until(() -> ReflectionHelpers.getField(render, "audioDecoder") != null, 50);
        // the system ends the view's surface as it leaves the window and makes a new one
        render.detach();
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(view.getSurfaceTexture());
        // a render whose view has gone keeps no hold on the source
        assertTrue(ReflectionHelpers.<Collection<?>>getField(source, "videoFrameObservers").isEmpty());
        assertTrue(ReflectionHelpers.<Collection<?>>getField(source, "audioFrameObservers").isEmpty());
        attach(render);
        // Availability is signalled on the same view object, so the test expects the render to
        // reuse its TextureView across attaches. After that the decoder must be running again and
        // the one video observer must be registered again.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 160, 120);
        assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(render, "audioDecoder"), "isStart"));
        assertEquals(1, ReflectionHelpers.<Collection<?>>getField(source, "videoFrameObservers").size());
    }

    @Test
    public void screenRecordingIsWrittenToTheFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showLive();
        source.enableAudioProduce(true);
        render.enableAudioRender(true);
        // start() needs the storage permission granted above.
        assertTrue(render.screenRecord().start());
        pause(1000);
        File file = new File(app.getCacheDir(), "records/door.mp4");
        AtomicReference<Boolean> saved = new AtomicReference<>();
        render.screenRecord().finish(file.getPath(), saved::set);
        assertTrue(result(saved));

        // the mp4core stand-in's records after its 16-byte file header: kind, length, time, flags, data
        ByteBuffer records = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        records.position(16);
        int jpegs = 0;
        boolean sound = false;
        while (records.remaining() > 17) {
            char kind = (char) records.get();
            byte[] data = new byte[records.getInt()];
            records.position(records.position() + 12);
            records.get(data);
            jpegs += kind == 'V' && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? 1 : 0;
            sound |= kind == 'A' && data.length > 0 && data[data.length / 2] != 0;
        }
        assertTrue(jpegs > 3);
        assertTrue(sound);
    }

    @Test
    public void talkbackReachesTheDeviceAndASecondTalkerIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The fake microphone sleeps size/16 ms per read (640 bytes take 40 ms) and fills bytes
        // with (byte)(i*37), so the device receives data that is paced and not silent.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException ignored) {
                }
                for (int i = offset; i < offset + size; i++) {
                    data[i] = (byte) (i * 37);
                }
                return size;
            }
        });
        showLive();
        // another seat talks first
        Camera otherSeat = new Cs2Camera(DOOR, "RNVA-000001-AAAAA", "Front door", "door-pass-1");
        otherSeat.connect();
        until(otherSeat::isConnected, 50);
        otherSeat.startSpeaking();
        until(() -> device.media.talker(DOOR) != null, 50);

        DeviceTalkback talkback = new DeviceTalkback(facade);
        AtomicReference<Ret> status = new AtomicReference<>();
        talkback.observeStatus(status::set);
        talkback.setMode(AudioMode.MODE_IN_COMMUNICATION);
        talkback.start();
        Ret refused = result(status);
        assertFalse(refused.getSuccess());
        assertEquals(DeviceTalkback.ERROR_CHANNEL_BEING_USED, refused.getCode());
        // A refused start also sets started back to false.
        until(() -> !talkback.getStarted(), 50);

        otherSeat.stopSpeaking();
        until(() -> device.media.talker(DOOR) == null, 50);
        talkback.start();
        assertTrue(result(status).getSuccess());
        // Once the other talker has gone, start succeeds and over 1000 bytes must reach the
        // device.
        until(() -> device.media.talker(DOOR).talkBytes.get() > 1000, 50);
        talkback.stop();
        otherSeat.disconnect();
    }
}
