/*
 * Reads a local MP4 file with MediaExtractor and plays it out in time. init must run before
 * setDataSource, which selects the first video track and every audio track. start runs readLoop on
 * a new thread. That loop reads one sample at a time under the object's lock, wraps it as an
 * AVFrames and sleeps until shortly before the sample is due. It then hands the sample to the
 * listener outside the lock, so seek can run between samples and restart the pacing clock.
 */
package com.tg.data.media.mp4;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

import java.nio.ByteBuffer;

/**
 * Reads an MP4 file's video and audio samples with MediaExtractor on its own thread and hands them
 * on as AVFrames (timestamps in ms) at the pace of their timestamps.
 */
public class Mp4FileReader {
    private static final String TAG = "Mp4FileReader";
    /**
     * Samples are handed on this far ahead of their time, so the decoders' queues never run dry.
     */
    private static final long LEAD_MS = 300;
    /**
     * This is the codec value stamped on AAC audio frames. Any other audio type gets 0.
     */
    private static final int AUDIO_CODEC_AAC = 59;

    public interface OnMp4FileReaderListener {
        void onAudioData(AVFrames data);

        void onVideoData(AVFrames data);
    }

    private MediaExtractor extractor;
    private OnMp4FileReaderListener listener;
    private int videoTrack = -1;
    /**
     * This value stays for any video type other than AVC or HEVC.
     */
    private int videoCodec = AVFrames.MEDIA_CODEC_VIDEO_MJPEG;
    private int audioCodec = 0;
    private Thread thread;
    private long clockStartMs;
    /**
     * A value of -1 means the clock is not anchored yet. The next sample read becomes time zero
     * against SystemClock.elapsedRealtime.
     */
    private long clockStartPts = -1;

    public void init() {
        extractor = new MediaExtractor();
    }

    public void setListener(OnMp4FileReaderListener listener) {
        this.listener = listener;
    }

    public synchronized void setDataSource(String path) {
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                // Only the first video track is used. Every audio track is selected, and
                // audioCodec ends up reflecting the last one.
                if (mime.startsWith("video/") && videoTrack < 0) {
                    videoTrack = i;
                    videoCodec = MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) ? AVFrames.MEDIA_CODEC_VIDEO_H264
                            : MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime) ? AVFrames.MEDIA_CODEC_VIDEO_HEVC
                            : AVFrames.MEDIA_CODEC_VIDEO_MJPEG;
                    extractor.selectTrack(i);
                } else if (mime.startsWith("audio/")) {
                    audioCodec = MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime) ? AUDIO_CODEC_AAC : 0;
                    extractor.selectTrack(i);
                }
            }
        } catch (Exception e) {
            // A failure is only logged. Tracks selected before it stay selected, and readLoop ends
            // at once if nothing could be read.
            TGLog.e(TAG, "setDataSource failed " + e);
        }
    }

    public synchronized void start() {
        // While a read thread is alive, a second start is ignored. Once the file has ended, a new
        // start reads on from where the extractor stands.
        if (thread != null && thread.isAlive()) {
            return;
        }
        clockStartPts = -1;
        thread = new Thread(this::readLoop, "mp4_reader_thread");
        thread.start();
    }

    public synchronized void seek(int sec) {
        // For example, 5 s becomes 5,000,000 µs. The extractor lands on the sync sample at or
        // before that time, so video resumes on a key frame.
        extractor.seekTo(sec * 1000000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // Resetting the anchor makes pacing restart from the first sample after the seek instead
        // of waiting for the old timeline.
        clockStartPts = -1;
    }

    private void readLoop() {
        // The buffer is allocated once and reused; each sample is copied out of it before the next
        // read.
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        while (true) {
            AVFrames frames;
            boolean video;
            long wait;
            synchronized (this) {
                int size = extractor.readSampleData(buffer, 0);
                // A negative size means no sample is left, which ends the thread.
                if (size < 0) {
                    break;
                }
                byte[] data = new byte[size];
                buffer.position(0);
                buffer.get(data, 0, size);
                long ptsMs = extractor.getSampleTime() / 1000;
                video = extractor.getSampleTrackIndex() == videoTrack;
                boolean key = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                // Video frames are typed 1 when the sample is a sync sample and 0 otherwise. Audio
                // is always 0.
                frames = new AVFrames(video ? (key ? 1 : 0) : 0, data, ptsMs);
                frames.setMediaCodec(video ? videoCodec : audioCodec);
                // The extractor is advanced inside the lock, so a seek can never land between
                // reading a sample and moving past it.
                extractor.advance();
                if (clockStartPts < 0) {
                    clockStartPts = ptsMs;
                    clockStartMs = SystemClock.elapsedRealtime();
                }
                // For example, if the anchor is pts 1000 and this sample is 2000 after 200 ms of
                // real time, wait is 1000 - 200 - 300 = 500 ms.
                wait = (ptsMs - clockStartPts) - (SystemClock.elapsedRealtime() - clockStartMs) - LEAD_MS;
            }
            // Samples that are already late are handed on at once.
            if (wait > 0) {
                SystemClock.sleep(wait);
            }
            if (listener == null) {
                continue;
            }
            if (video) {
                listener.onVideoData(frames);
            } else {
                listener.onAudioData(frames);
            }
        }
        TGLog.i(TAG, "end of file");
    }
}
