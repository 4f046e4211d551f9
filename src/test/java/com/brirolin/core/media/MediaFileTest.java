/*
 * Tests media pieces without any server: MJPEG recording through VideoDecoder, VideoFileRecorder
 * and AudioDecoder; recorder reuse while the shared pool is busy; play-state reports; WAV headers;
 * Mp4Player over a track registered with ShadowMediaExtractor; and ExoPlayer with
 * MjpegVideoRenderersFactory and a custom extractor. Frames come from DoorMedia. The local until()
 * waits up to 20 s, checking first and then advancing the main looper 20 ms per pass.
 */
package com.brirolin.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.view.Surface;
import android.view.TextureView;

import com.brirolin.base.toolkit.GlobalApplicationContext;
import com.brirolin.base.toolkit.TGThreadPool;
import com.tg.appcommon.android.AlarmUtil;
import com.tg.data.http.entity.AVFrames;
import com.tg.data.media.AudioDecoder;
import com.tg.data.media.OnMediaPlayListener;
import com.tg.data.media.OnScreencapListener;
import com.tg.data.media.VideoDecoder;
import com.tg.data.media.VideoDecoderFactory;
import com.tg.data.media.VideoFileRecorder;
import com.tg.data.media.mjpeg.MjpegVideoRenderersFactory;
import com.tg.data.media.mp4.Mp4Player;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.video.VideoListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import device.DoorMedia;

@RunWith(RobolectricTestRunner.class)
public class MediaFileTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalApplicationContext.setApplication(app);
    }

    private static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Robolectric's TextureView makes no surface itself, so one is supplied up front.
     */
    private TextureView surfaceView() {
        TextureView view = new TextureView(app);
        view.setSurfaceTexture(new SurfaceTexture(0));
        return view;
    }

    private static AVFrames video(int n) {
        // Frame n carries timestamp 1000 + 100n (frame 1 at 1100, frame 6 at 1600) and sort number
        // n.
        AVFrames frames = new AVFrames(1, DoorMedia.jpeg(n, 320, 240), 1000 + n * 100L);
        frames.setMediaCodec(AVFrames.MEDIA_CODEC_VIDEO_MJPEG);
        frames.setSortNo(n);
        return frames;
    }

    @Test
    public void recordingThroughVideoFileRecorderKeepsVideoAndAudio() throws Exception {
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        VideoDecoder decoder = VideoDecoderFactory.create(AVFrames.MEDIA_CODEC_VIDEO_MJPEG);
        AtomicReference<Boolean> started = new AtomicReference<>();
        AtomicReference<Boolean> saved = new AtomicReference<>();
        AtomicLong shown = new AtomicLong();
        decoder.setOnScreencapListener(new OnScreencapListener() {
            @Override
            public void recordStart(boolean ok) {
                started.set(ok);
            }

            @Override
            public void recordingUpdate(long ms) {
                shown.incrementAndGet();
            }

            @Override
            public void recordEnd(boolean ok) {
                saved.set(ok);
            }
        });
        decoder.start();
        // The decoder is started and given a surface before recording starts; recordStart reports
        // through the listener synchronously, as the next assertion requires.
        decoder.initMediaSync(surfaceView(), AVFrames.MEDIA_CODEC_VIDEO_MJPEG);
        decoder.recordStart();
        assertTrue(started.get());
        AudioDecoder audio = new AudioDecoder();
        audio.start();
        for (int n = 1; n <= 6; n++) {
            decoder.addVideo(video(n));
        }
        // Audio is added only after two frames are shown, and its timestamps 1300, 1400 and 1500
        // fall inside the video's 1100–1600 span.
        until(() -> shown.get() >= 2);
        for (int n = 0; n < 3; n++) {
            audio.addAudio(new AVFrames(AVFrames.AUDIO_8K_16BITS_MONO, DoorMedia.g711a(n * 800L, 800), 1300 + n * 100L));
        }
        until(() -> shown.get() >= 6);
        // recordEnd calls recordEnd(true) before returning, as the check right after requires.
        decoder.recordEnd(app);
        assertTrue(saved.get());
        audio.stop();
        decoder.stop();

        File file = new File(VideoFileRecorder.getInstance().getSaveFile());
        ByteBuffer records = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        records.position(16);
        int videos = 0;
        int audios = 0;
        // Same record layout as the live recording test: kind, length, 12 skipped bytes, then
        // length bytes of data.
        while (records.remaining() > 17) {
            char kind = (char) records.get();
            int length = records.getInt();
            records.position(records.position() + 12 + length);
            videos += kind == 'V' ? 1 : 0;
            audios += kind == 'A' ? 1 : 0;
        }
        // Five of the six frames are enough, allowing one to be dropped.
        assertTrue(videos >= 5);
        assertTrue(audios > 0);
    }

    @Test
    public void aRecordingStartedBeforeTheLastOneClosedKeepsItsFrames() throws Exception {
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        VideoFileRecorder recorder = VideoFileRecorder.getInstance();
        // the shared pool is busy, so the first recording is closed after the second has begun
        Semaphore busy = new Semaphore(0);
        // Each task holds a pool thread until busy.release(4), so the first recording's close is
        // queued behind them.
        for (int i = 0; i < 4; i++) {
            TGThreadPool.execute(busy::acquireUninterruptibly);
        }
        assertTrue(recorder.init(AVFrames.MEDIA_CODEC_VIDEO_MJPEG));
        recorder.start();
        recorder.end(app, 100);
        Thread.sleep(2);
        assertTrue(recorder.init(AVFrames.MEDIA_CODEC_VIDEO_MJPEG));
        busy.release(4);
        CountDownLatch closed = new CountDownLatch(1);
        // This task is queued after the deferred close, so awaiting it lets that close run before
        // the second recording starts writing.
        TGThreadPool.execute(closed::countDown);
        closed.await();
        recorder.start();
        recorder.writeVideo(video(1));
        recorder.end(app, 100);
        // A file of only the 16-byte header would mean the second recording lost its frame.
        assertTrue(new File(recorder.getSaveFile()).length() > 16);
    }

    @Test
    public void clearingPlayingVideoReportsItStopped() {
        VideoDecoder decoder = VideoDecoderFactory.create(AVFrames.MEDIA_CODEC_VIDEO_MJPEG);
        AtomicReference<Boolean> playing = new AtomicReference<>();
        decoder.setPlayListener(new OnMediaPlayListener() {
            @Override
            public void onMediaPlayFirstTimestamp(long timestamp) {
            }

            @Override
            public void onMediaPlayUpdated(long timestamp) {
            }

            @Override
            public void onMediaCloudPlayUpdated(long timestamp) {
            }

            @Override
            public void onMediaPlayChanged(boolean isStart) {
                playing.set(isStart);
            }
        });
        decoder.start();
        decoder.initMediaSync(surfaceView(), AVFrames.MEDIA_CODEC_VIDEO_MJPEG);
        decoder.addVideo(video(1));
        // The first frame reports playing synchronously, and clear() reports stopped
        // synchronously.
        assertEquals(true, playing.get());
        decoder.clear();
        assertEquals(false, playing.get());
        decoder.stop();
    }

    @Test
    public void waveHeaderCountsTheAudioAfterTheReservedHeader() throws Exception {
        File wav = new File(app.getCacheDir(), "talk.wav");
        // Pairs of codec and header length: 44 bytes for PCM, 58 for A-law. Each file is that
        // header of zeros followed by 1000 data bytes.
        int[][] codecHeaders = {{AlarmUtil.TCMEDIA_AUDIO_PCM, 44}, {AlarmUtil.TCMEDIA_AUDIO_ALAW, 58}};
        for (int[] codecHeader : codecHeaders) {
            Files.write(wav.toPath(), new byte[codecHeader[1] + 1000]);
            AlarmUtil.setWaveFileHeader(wav, 16, codecHeader[0], 8000, 1);
            ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is the file length minus 8: for PCM, 1044 − 8 = 1036. The data size,
            // in the 4 bytes just before the audio (offset 40 for PCM, 54 for A-law), must be
            // 1000.
            assertEquals(wav.length() - 8, header.getInt(4));
            assertEquals(1000, header.getInt(codecHeader[1] - 4));
        }
    }

    @Test
    public void localMp4IsPlayedToTheEnd() {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        MediaFormat format = MediaFormat.createVideoFormat("video/mjpeg", 320, 240);
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        // The track is registered for the path in ShadowMediaExtractor, so no file is written.
        // KEY_DURATION is in microseconds, so 2,000,000 gives getDuration() 2000.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, DoorMedia.jpeg(7, 320, 240));

        Mp4Player player = new Mp4Player();
        player.init(true);
        TextureView view = surfaceView();
        player.setTextureView(view);
        AtomicBoolean playing = new AtomicBoolean();
        AtomicBoolean ended = new AtomicBoolean();
        player.setOnMjpegPlayerListener(new Mp4Player.OnMjpegPlayerListener() {
            @Override
            public void onPlaying() {
                playing.set(true);
            }

            @Override
            public void onPlayEnd() {
                ended.set(true);
            }
        });
        player.setCodec(AVFrames.MEDIA_CODEC_VIDEO_MJPEG);
        player.setDataSource(clip.getPath());
        assertEquals(2000, player.getDuration());
        // the system reports the view's surface once the view is drawn
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 320, 240);
        player.play();
        until(playing::get);
        until(ended::get);
    }

    /**
     * Reads a file of JPEG pictures, each after its length (a big-endian int), as a video track of
     * 10 pictures a second.
     */
    private static class JpegFramesExtractor implements Extractor {
        private TrackOutput track;
        private int frame;

        @Override
        public boolean sniff(ExtractorInput input) {
            // Accepts any input, since the factory below offers only this extractor.
            return true;
        }

        @Override
        public void init(ExtractorOutput output) {
            track = output.track(0, C.TRACK_TYPE_VIDEO);
            track.format(new Format.Builder().setSampleMimeType("video/mjpeg").setWidth(320).setHeight(240).build());
            output.endTracks();
            // Unseekable with an unknown duration, so playback only runs forward to end of input.
            output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
        }

        @Override
        public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
            byte[] length = new byte[4];
            // allowEndOfInput is true, so input that ends cleanly on a frame boundary returns
            // false and ends extraction instead of throwing.
            if (!input.readFully(length, 0, 4, true)) {
                return RESULT_END_OF_INPUT;
            }
            int size = ByteBuffer.wrap(length).getInt();
            // sampleData may take fewer bytes than asked, so the loop repeats until the whole
            // picture is passed on.
            for (int done = 0; done < size; ) {
                done += track.sampleData(input, size - done, false);
            }
            // Times go up by 100,000 µs per frame (frame 3 at 300,000), giving 10 pictures a
            // second, each a key frame.
            track.sampleMetadata(frame++ * 100_000L, C.BUFFER_FLAG_KEY_FRAME, size, 0, null);
            return RESULT_CONTINUE;
        }

        @Override
        public void seek(long position, long timeUs) {
        }

        @Override
        public void release() {
        }
    }

    @Test
    public void mjpegIsRenderedThroughExoPlayer() throws Exception {
        File clip = new File(app.getCacheDir(), "clip.mjpeg");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int n = 0; n < 5; n++) {
            byte[] jpeg = DoorMedia.jpeg(n, 320, 240);
            // ByteBuffer writes big-endian by default, matching what the extractor reads.
            data.write(ByteBuffer.allocate(4).putInt(jpeg.length).array());
            data.write(jpeg);
        }
        Files.write(clip.toPath(), data.toByteArray());

        SimpleExoPlayer player = new SimpleExoPlayer.Builder(app, new MjpegVideoRenderersFactory(app)).build();
        player.setVideoSurface(new Surface(new SurfaceTexture(0)));
        AtomicBoolean rendered = new AtomicBoolean();
        player.addVideoListener(new VideoListener() {
            @Override
            public void onRenderedFirstFrame() {
                rendered.set(true);
            }
        });
        // Returns a new extractor on each call, so no extractor state is shared between uses.
        ExtractorsFactory extractors = () -> new Extractor[]{new JpegFramesExtractor()};
        player.setMediaSource(new ProgressiveMediaSource.Factory(FileDataSource::new, extractors)
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(clip))));
        player.prepare();
        player.play();
        until(rendered::get);
        // The five frames are followed by end of input, which moves the player to STATE_ENDED.
        until(() -> player.getPlaybackState() == Player.STATE_ENDED);
        player.release();
        // the renderer keeps a copy of the last picture in its working folder
        new File("map.mp3").delete();
    }
}
