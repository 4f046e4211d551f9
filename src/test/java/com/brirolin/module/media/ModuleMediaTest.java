package com.brirolin.module.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brirolin.core.data.structure.Device;
import com.brirolin.core.media.DeviceStandInTest;
import com.brirolin.module.camera.hub.CameraHub;
import com.brirolin.module.media.play.decoration.MediaCoverDisplay;
import com.brirolin.module.media.play.decoration.MediaLocalFileParser;
import com.brirolin.module.media.play.decoration.MediaScreenshot;
import com.brirolin.module.media.play.decoration.VideoRotation;
import com.brirolin.module.media.play.ring.RingtoneManager;
import com.brirolin.module.media.play.talkback.DeviceTalkback;
import com.brirolin.module.media.source.api.MediaSourceDataListener;
import com.brirolin.module.media.source.impl.CameraMediaSource;
import com.brirolin.module.media.source.impl.CloudMediaSource;
import com.google.gson.Gson;
import com.tg.app.camera.Camera;
import com.tg.data.http.entity.AVFrames;
import com.tg.data.media.VideoDecoder;
import com.tg.data.media.VideoDecoderFactory;

import cn.renvotra.app.call.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import device.DoorMedia;
import device.MediaStreams;

@RunWith(RobolectricTestRunner.class)
public class ModuleMediaTest extends DeviceStandInTest {

    /**
     * Atomic because the test thread polls these counters while the source's callbacks update
     * them.
     */
    private final AtomicInteger videoFrames = new AtomicInteger();
    private final AtomicInteger audioFrames = new AtomicInteger();
    /**
     * Set only by connect; the cloud tests destroy their own sources instead.
     */
    private CameraMediaSource cameraSource;

    /**
     * Counts callbacks, not frames inside them; the tests only ever compare with "more than 3".
     */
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
        // abilities is itself a JSON string, hence the double escaping; its RotateVideo value of
        // CW90 is what the cover test expects to see as 90 degrees.
        return new Gson().fromJson("{\"id\":1,\"uuid\":\"rnv0door0001\",\"name\":\"Front door\",\"password\":\"door-pass-1\","
                + "\"p2p_id\":\"RNVA-000001-AAAAA\",\"device_type\":\"doorbell\",\"des_key\":\"k3yd00r1\","
                + "\"abilities\":\"{\\\"RotateVideo\\\":\\\"CW90\\\"}\"}", Device.class);
    }

    /**
     * The listener is attached before create, and the source is connected before resume; the live
     * and playback tests rely on this order.
     */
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
        // Video and audio receiving are switched on before connecting, so the first request to the
        // device already asks for both.
        source.cameraLiveControl().enableVideoReceive();
        source.cameraLiveControl().enableAudioReceive();
        connect(source);

        until(() -> videoFrames.get() > 3 && audioFrames.get() > 3, 50);
        assertTrue(first.get());
        assertTrue(device.media.last(DOOR).video);

        // a screenshot of the decoded video, from the view it is rendered on
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TextureView view = new TextureView(app);
        // The view gets a parent and a SurfaceTexture so the decoder has a surface to render into.
        new FrameLayout(app).addView(view);
        view.setSurfaceTexture(new SurfaceTexture(0));
        VideoDecoder decoder = VideoDecoderFactory.create(DoorMedia.CODEC_MJPEG);
        decoder.initMediaSync(view, DoorMedia.CODEC_MJPEG);
        // Swapping the listener moves the live frames from the counters to the decoder.
        source.setMediaSourceDataListener(new MediaSourceDataListener() {
            @Override
            public void onReceiveVideoFrames(AVFrames frames) {
                decoder.addVideo(frames);
            }

            @Override
            public void onReceiveAudioFrames(AVFrames frames) {
            }
        });
        // A positive width means at least one frame has been decoded.
        until(() -> decoder.getVideoWidth() > 0, 50);
        File shot = new File(app.getCacheDir(), "shots/door.jpg");
        assertTrue(MediaScreenshot.export(app, view, decoder, shot.getPath()));
        // The exported picture must keep the decoded video width, so it is not scaled.
        assertEquals(decoder.getVideoWidth(), BitmapFactory.decodeFile(shot.getPath()).getWidth());
        decoder.stop();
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

        // Playback is asked for 60 s into the recording, yet the callback must report the
        // recording's start in seconds; with a start of 1_000_000 ms the request is 1_060_000 and
        // next must be 1000.
        source.cameraPlaybackControl().start(recording + 60_000);
        until(() -> videoFrames.get() > 3, 50);
        assertEquals(recording / 1000, next.get());
        // A source in playback mode reports play type 3.
        assertEquals(3, source.playType());
    }

    @Test
    public void cloudSourceDecodesTheEventsClipAndItsCacheIsExported() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // The key matches the door's des_key, and the path ends in the same number that submit
        // receives multiplied by 1000.
        CloudMediaSource source = new CloudMediaSource(app, "k3yd00r1", 1, "rnv0door0001/1768469400");
        source.setMediaSourceDataListener(counting);
        source.setMediaSourceStateListener(statuses::add);
        source.enableCache(true);
        source.create();
        source.submit(1768469400_000L);
        // Waits for frames and for state 2002, and state 2007 must also have been reported by
        // then.
        until(() -> videoFrames.get() > 3 && statuses.contains(2002), 50);
        assertTrue(statuses.contains(2007));
        // The source is destroyed before its cache is parsed, so the cache has to outlive the
        // source.
        source.destroy();

        MediaLocalFileParser parser = new MediaLocalFileParser(app, "k3yd00r1");
        AtomicBoolean parsed = new AtomicBoolean();
        parser.setCallback(() -> parsed.set(true));
        parser.submit(source.cache());
        until(parsed::get, 50);
        File mp4 = new File(app.getCacheDir(), "clips/event.mp4");
        assertTrue(parser.screenRecord().export(mp4.getPath()));
        assertTrue(mp4.length() > 1000);
        // the clip's 5 s object holds 50 video frames, the first one included; a second recording
        // decodes them as the first did
        assertEquals(50, videoRecords(mp4));
        // The flag is reset so the second wait sees only the new callback; parsing the same cache
        // twice must give the same 50 frames.
        parsed.set(false);
        parser.submit(source.cache());
        until(parsed::get, 50);
        assertTrue(parser.screenRecord().export(mp4.getPath()));
        assertEquals(50, videoRecords(mp4));
    }

    /**
     * The decoded pictures that the mp4core stand-in wrote to the file.
     */
    private static int videoRecords(File file) throws Exception {
        // The file is a 16-byte header followed by records, each with a tag byte, a little-endian
        // length, 12 further bytes and then length bytes of data.
        ByteBuffer records = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        records.position(16);
        int count = 0;
        while (records.hasRemaining()) {
            // Only records tagged 'Y' count as decoded pictures.
            count += records.get() == 'Y' ? 1 : 0;
            int length = records.getInt();
            // Skips the rest of the record; with length 100 a record takes 1 + 4 + 12 + 100 = 117
            // bytes.
            records.position(records.position() + 12 + length);
        }
        return count;
    }

    @Test
    public void cloudSourceDecodesWithAKeySetAfterItIsBuilt() {
        CloudMediaSource source = new CloudMediaSource(app, "old-key1", 1, "rnv0door0001/1768469400");
        // The constructor's key is wrong, so frames only arrive if the later setDecryptKey
        // replaces it.
        source.setDecryptKey("k3yd00r1");
        source.setMediaSourceDataListener(counting);
        source.create();
        source.submit(1768469400_000L);
        until(() -> videoFrames.get() > 3, 50);
        source.destroy();
    }

    @Test
    public void coverIsShownTurnedAsTheDeviceIsMountedAndCanBeExported() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File cover = new File(app.getCacheDir(), "cover.jpg");
        Files.write(cover.toPath(), DoorMedia.jpeg(1, 320, 240));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        // A 100 by 100 image inside a 1000 by 400 content view.
        parent.addView(image, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(parent, new ViewGroup.LayoutParams(1000, 400));
        // Stays null until onSuccess runs, and onFailed resets it to null, so a failed load fails
        // the assertion below.
        AtomicReference<Boolean> reversed = new AtomicReference<>();
        MediaCoverDisplay display = new MediaCoverDisplay(activity, image, door(), cover.getPath());
        display.setCallback(new MediaCoverDisplay.Callback() {
            @Override
            public void onFailed() {
                reversed.set(null);
            }

            @Override
            public void onSuccess(Bitmap bitmap, boolean reverse) {
                reversed.set(reverse);
            }
        });

        display.load();
        until(display::downloaded, 50);
        // the door is mounted turned by 90 degrees
        assertEquals(true, reversed.get());
        assertEquals(90f, image.getRotation(), 0f);
        File exported = new File(app.getCacheDir(), "covers/door.jpg");
        assertTrue(display.export(exported.getPath()));
        assertTrue(exported.length() > 0);
    }

    @Test
    public void rotationFollowsTheRotateVideoAbility() {
        // Key and value are matched without case, and unlisted angles or an empty ability string
        // give 0.
        assertEquals(90, VideoRotation.getRotation("{\"RotateVideo\":\"CW90\"}"));
        assertEquals(180, VideoRotation.getRotation("{\"rotatevideo\":\"cw180\"}"));
        assertEquals(270, VideoRotation.getRotation("{\"RotateVideo\":\"CW270\"}"));
        assertEquals(0, VideoRotation.getRotation("{\"RotateVideo\":\"CW45\"}"));
        assertEquals(0, VideoRotation.getRotation(""));
    }

    @Test
    public void ringtoneLoopsAtFullVolumeAndGivesTheUsersVolumeBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The user's volume of 3 is what stopPlay must restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Every media source reports a 2000 ms duration with no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Captures each MediaPlayer the ringtone creates so its state can be asserted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        RingtoneManager ringtone = RingtoneManager.create(R.raw.umeng_push_notification_default_sound);

        ringtone.startPlay();
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        // Playing raises the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // a ring started again while it plays keeps the user's volume to give back
        ringtone.startPlay();
        ringtone.stopPlay();
        // The volume saved by the first start survives the second start and is restored on stop.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void talkbackSendsTheMicrophoneToTheDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A fake microphone that returns full buffers of byte 40 and sleeps size/16 ms, so 3200
        // bytes take 200 ms, which paces the reads like live capture.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(size / 16);
                Arrays.fill(data, offset, offset + size, (byte) 40);
                return size;
            }
        });
        Camera camera = CameraHub.getInstance().getCamera(door());
        camera.connect();
        // Talkback needs a connected camera, so the test waits for the connection first.
        until(camera::isConnected, 50);

        DeviceTalkback talkback = DeviceTalkback.create(false, camera);
        talkback.startTalk();
        until(() -> device.media.talker(DOOR) != null && device.media.talker(DOOR).talkBytes.get() > 1000, 50);
        talkback.stopTalk();
        // Stopping must end the talk session on the device, not just on the phone.
        until(() -> device.media.talker(DOOR) == null, 50);
        camera.disconnect();
    }
}
