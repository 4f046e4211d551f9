package com.brirolin.module.media.play.ring;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.brirolin.base.toolkit.GlobalApplicationContext;
import com.tg.appcommon.android.TGLog;

/**
 * Plays a looping ringtone on the music stream at full volume, then puts the user's volume back
 * when stopped.
 */
public class RingtoneManager {

    private MediaPlayer mediaPlayer;

    private final int ringtoneResId;

    private int userVolume = -1;

    private RingtoneManager(int ringtoneResId) {
        this.ringtoneResId = ringtoneResId;
    }

    public static RingtoneManager create(int ringtoneRes) {
        return new RingtoneManager(ringtoneRes);
    }

    public void startPlay() {

        AudioManager audioManager = (AudioManager) GlobalApplicationContext.application().getSystemService(Context.AUDIO_SERVICE);

        // The user's volume is read before anything changes it, so that stopPlay() can restore it
        // later; while an earlier ring has not given it back, the one saved then is kept.
        if (this.userVolume < 0) {
            this.userVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        //停止前先暂存一次用户设置的音量
        stopPlay(false);


        // The earlier player was stopped with stopPlay(false) so the volume just saved is not
        // overwritten; the stream is then raised to its maximum for the ring.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

        TGLog.i("RingtoneManager", "[startPlay] userVolume = " + userVolume);
        TGLog.i("RingtoneManager", "[startPlay] maxVolume = " + maxVolume);

        this.mediaPlayer = MediaPlayer.create(GlobalApplicationContext.application(), this.ringtoneResId);
        // Rings until stopPlay is called.
        this.mediaPlayer.setLooping(true);
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.start();
    }

    public void stopPlay() {
        stopPlay(true);
    }

    /**
     * userVolume is -1 until startPlay has run and again once it is restored, and then no volume
     * is restored. The player is released only while it is playing.
     */
    public void stopPlay(boolean resetVolume) {
        TGLog.i("RingtoneManager", "[stopPlay] ");

        // 恢复之前用户设置的音量, 避免影响用户使用
        if (resetVolume && userVolume >= 0) {
            AudioManager audioManager = (AudioManager) GlobalApplicationContext.application().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, userVolume, 0);
            TGLog.i("RingtoneManager", "[stopPlay] reset volume to " + userVolume);
            userVolume = -1;
        }

        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }
}
