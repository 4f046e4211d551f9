/*
 * Wraps one streaming AudioTrack that plays mono 16-bit PCM. Calls run in this order:
 * initAudioTrackBySampleRate records the rate, and initAudioTrack builds the track, releasing any
 * earlier one. playAudioTrack starts the track and writes each buffer, clear pauses and discards
 * queued audio, and releaseAudioTrack frees the track. If talkback is enabled through the shared
 * preference or setEnableTalkback, the track is routed as a voice-call stream with a new session
 * id on Lollipop and later; otherwise it uses the music stream. A new rate or talkback setting
 * takes effect only at the next initAudioTrack.
 */
package com.tg.data.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.brirolin.base.toolkit.GlobalApplicationContext;
import com.brirolin.base.toolkit.PreferenceUtil;
import com.tg.appcommon.android.TGLog;

public class AVPlayerUtils {
    public static final long TS_TOO_EARLY_WARN = 300;
    public static final long TS_TOO_LATE_DROP = 200;
    public static final String TALK_BACK_2_WAY = "talk_back_2_way";
    private static final String TAG = "AVPlayerUtils";
    /**
     * Output is always mono 16-bit PCM.
     */
    public final static int mINChannel = AudioFormat.CHANNEL_IN_MONO;
    private final static int mSampBit = AudioFormat.ENCODING_PCM_16BIT;
    private static final int mOUTChannel = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * Defaults to 8000 Hz. It changes only through initAudioTrackBySampleRate and is applied when
     * initAudioTrack next runs.
     */
    private int mFrequency = 8000;
    private AudioTrack mAudioTrack;
    private int minBufSize;
    private long timeInterval = -1;
    private boolean enableTalkback = false;

    private boolean isInit = false;


    /**
     * The size depends on mFrequency, so it is recomputed on each initAudioTrack.
     */
    private int getMinBufferSize() {
        return AudioTrack.getMinBufferSize(mFrequency, mOUTChannel, mSampBit);
    }

    /**
     * pause comes before flush because AudioTrack.flush discards queued data only while the track
     * is paused or stopped.
     */
    public void clear() {
        if (!isAudioReady()) {
            return;
        }
        mAudioTrack.pause();
        mAudioTrack.flush();
        mAudioTrack.stop();
        TGLog.d("AudioSync pause");
    }

    public void initAudioTrack() {

        // Releases the previous track first, so repeated init calls do not keep an old native
        // track alive.
        if (mAudioTrack != null) {
            releaseAudioTrack();
        }

        minBufSize = getMinBufferSize();
        TGLog.d("AudioRecorder minBuffersize = " + minBufSize);
        TGLog.d("AVPlayerutils initAudioTrack success");

        boolean enableTalkback2Way = PreferenceUtil.getBoolean(GlobalApplicationContext.application(), TALK_BACK_2_WAY, false);
        // The voice-call path uses the AudioAttributes and AudioFormat builders, which need
        // Lollipop; older devices fall back to the legacy constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (enableTalkback2Way || enableTalkback)) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build();
            AudioFormat audioFormat = new AudioFormat.Builder().setChannelMask(mOUTChannel).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(mFrequency).build();

            Context context = GlobalApplicationContext.application();
            AudioManager am = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));
            // Each init gets a fresh audio session id.
            int sessionId = am.generateAudioSessionId();
            mAudioTrack = new AudioTrack(audioAttributes, audioFormat, minBufSize, AudioTrack.MODE_STREAM, sessionId);
        } else {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mFrequency, mOUTChannel, mSampBit, minBufSize, AudioTrack.MODE_STREAM);
        }
    }

    public void initAudioTrackBySampleRate(int sampleRate) {
        this.mFrequency = sampleRate;
    }

    public boolean isAudioReady() {
        // Returns false both when no track exists and when its construction left it uninitialized.
        return mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED;
    }

    public void playAudioTrack(short[] shortBuf, int len, long timeStamp) {
        if (shortBuf == null || shortBuf.length == 0) {
            return;
        }
        if (!isAudioReady()) {
            return;
        }
        try {
            TGLog.d("AudioSync play");
            // play() runs before every write, so a track paused by clear resumes with the next
            // buffer. len counts shorts and must not exceed shortBuf.length. Any exception drops
            // that buffer without logging.
            mAudioTrack.play();
            mAudioTrack.write(shortBuf, 0, len);

        } catch (Exception e) {
        }

    }

    public void releaseAudioTrack() {
        if (isAudioReady()) {
            mAudioTrack.stop();
            mAudioTrack.release();
        }
        // The field is nulled even when the track was not ready, so isAudioReady stays false until
        // the next initAudioTrack.
        mAudioTrack = null;
    }

    public void setEnableTalkback(boolean enable) {
        this.enableTalkback = enable;
    }

    public void startAudioTrack() {
        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.play();
        }
    }
}
