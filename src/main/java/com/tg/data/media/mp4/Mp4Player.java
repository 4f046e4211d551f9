/*
 * Plays an MP4 file by joining an Mp4FileReader to a video decoder and an AudioDecoder, with a
 * TextureView as the video surface. The constructor creates the reader and registers this player
 * as its listener, and onVideoData and onAudioData pass frames on to the decoders. init must run
 * before the surface becomes available, and setTextureView must run before onVideoData or play,
 * because those paths use the decoders and the view without null checks. Position comes from the
 * video decoder's timestamp callbacks, and duration is read once from the file's track metadata.
 */
package com.tg.data.media.mp4;

import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.brirolin.base.toolkit.TGThreadPool;
import com.tg.data.http.entity.AVFrames;
import com.tg.data.media.AudioDecoder;
import com.tg.data.media.DefaultVideoDecoder;
import com.tg.data.media.MjpegVideoDecoder;
import com.tg.data.media.OnMediaPlayListener;
import com.tg.data.media.VideoDecoder;

public class Mp4Player implements Mp4FileReader.OnMp4FileReaderListener, Mp4PlayerListener {
    private static final String TAG = "Mp4PlayerView";

    private Mp4FileReader mp4FileReader;
    private VideoDecoder videoDecoder;
    private AudioDecoder audioDecoder;

    /**
     * Codec id passed to initMediaSync when the surface appears, so setCodec has to be called
     * before that.
     */
    private int mCodec;
    /**
     * In milliseconds, set by setDataSource; it stays 0 until then or when the file cannot be
     * read.
     */
    private long mDuration = 0L;
    private long mCurrentPosition;
    private TextureView mTextureView;
    private OnMjpegPlayerListener onMjpegPlayerListener;

    /**
     * Reads the duration in milliseconds from the first video track, or from the first audio track
     * when there is no video. KEY_DURATION is in microseconds, so 12,500,000 becomes 12500. A file
     * with neither kind of track, a track without the key, or any exception gives 0.
     */
    private long getDuration(String fileName) {
        long duration = 0;
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(fileName);
            int trackNum = selectVideoTrack(extractor);
            if (trackNum == -1) {
                trackNum = selectAudioTrack(extractor);
                if (trackNum == -1) {
                    return duration;
                }
            }
            MediaFormat format = extractor.getTrackFormat(trackNum);
            duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) / 1000 : 0;
            extractor.release();
        } catch (Exception ex) {
            return 0;
        }
        return duration;
    }

    /**
     * Returns the index of the first track whose MIME type starts with audio/, or -1 when no track
     * does.
     */
    private int selectAudioTrack(MediaExtractor extractorOrNull) {
        int numTracks = extractorOrNull.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractorOrNull.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                Log.d(TAG, "Extractor selected track format: " + mime);
                return i;
            }
        }
        return -1;
    }

    private int selectVideoTrack(MediaExtractor extractorOrNull) {
        int numTracks = extractorOrNull.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractorOrNull.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                Log.d(TAG, "Extractor selected video track format: " + mime);
                return i;
            }
        }
        return -1;
    }

    public long getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Picks the MJPEG decoder or the default video decoder and creates a new AudioDecoder; the
     * surface callbacks and play rely on both existing.
     */
    public void init(boolean isMjpeg) {
        if (isMjpeg) {
            videoDecoder = new MjpegVideoDecoder();
        } else {
            videoDecoder = new DefaultVideoDecoder();
        }
        audioDecoder  = new AudioDecoder();
        videoDecoder.setPlayListener(new OnMediaPlayListener() {
            @Override
            public void onMediaPlayChanged(boolean isPlaying) {
                // Start is reported at once on the UI thread, while the end is posted one second
                // later; both are dropped when no listener is set.
                if(onMjpegPlayerListener != null) {
                    if (isPlaying) {
                        TGThreadPool.executeOnUiThread(() -> onMjpegPlayerListener.onPlaying());
                    } else {
                        TGThreadPool.executeOnUiThreadDelayed(() -> onMjpegPlayerListener.onPlayEnd(), 1000);
                    }
                }
            }

            @Override
            public void onMediaPlayUpdated(long timeUs) {
                // Keeps the decoder's latest timestamp as the position returned by
                // getCurrentPosition.
                mCurrentPosition = timeUs;
            }

            @Override
            public void onMediaCloudPlayUpdated(long timeUs) {

            }

            @Override
            public void onMediaPlayFirstTimestamp(long timeUs) {

            }
        });
    }

    public void onAudioData(AVFrames data) {
        if (audioDecoder != null) {
            audioDecoder.addAudio(data);
        }
    }

    public void onVideoData(AVFrames data) {
        // When the view is hidden, showing it is posted to the UI thread, but the frame is still
        // handed to the decoder right away.
        if (mTextureView.getVisibility() != View.VISIBLE) {
            TGThreadPool.executeOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextureView.setVisibility(View.VISIBLE);
                }
            });
        }
        if(videoDecoder != null) {
            videoDecoder.addVideo(data);
        }
    }

    public void pause() {
        if (videoDecoder != null) {
            videoDecoder.pause();
        }
        if (audioDecoder != null) {
            audioDecoder.pause();
        }
    }

    /**
     * A paused decoder is resumed together with audio. Otherwise this is a fresh start: the video
     * decoder starts only if the view is already visible, and the file reader starts reading.
     */
    public void play() {
        if (videoDecoder != null && videoDecoder.isVideoPause()) {
            videoDecoder.resume();
            audioDecoder.resume();
        } else {
            if (mTextureView.getVisibility() == View.VISIBLE) {
                videoDecoder.start();
            }
            if (mp4FileReader != null) {
                mp4FileReader.start();
            }
        }
    }

    public void release() {

    }

    /**
     * Moves the reader and sets the position to sec, then clears both decoders so that frames
     * queued before the seek are not played.
     */
    public void seekTo(int sec) {
        if (mp4FileReader != null) {
            mp4FileReader.seek(sec);
            mCurrentPosition = sec;
        }

        if (videoDecoder != null) {
            videoDecoder.clear();
        }

        if (audioDecoder != null) {
            audioDecoder.clear();
        }
    }

    public void setCodec(int codec) {
        this.mCodec = codec;
    }

    /**
     * Null or empty paths are ignored; otherwise the reader opens the file and the duration is
     * read through a separate MediaExtractor.
     */
    public void setDataSource(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        mp4FileReader.setDataSource(path);
        mDuration = getDuration(path);
    }

    public void setOnMjpegPlayerListener(OnMjpegPlayerListener onMjpegPlayerListener) {
        this.onMjpegPlayerListener = onMjpegPlayerListener;
    }

    public void setTextureView(TextureView textureView) {
        this.mTextureView = textureView;
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The video decoder starts rendering into the view only once its surface exists,
                // and audio starts at the same moment.
                videoDecoder.initMediaSync(mTextureView, mCodec);
                audioDecoder.start();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                videoDecoder.stop();
                audioDecoder.stop();
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    public Mp4Player() {
        mp4FileReader = new Mp4FileReader();
        mp4FileReader.init();
        mp4FileReader.setListener(this);
    }


    @Override
    public long getDuration() {
        return mDuration;
    }

    public interface OnMjpegPlayerListener {
        void onPlaying();

        void onPlayEnd();
    }
}
