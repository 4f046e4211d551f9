/*
 * Builds one MP4 from two inputs by copying compressed samples, with a MediaExtractor reading each
 * input and a MediaMuxer writing the output. The order of calls is fixed: both tracks are added
 * before start, all samples are written between start and stop, and every object is released in
 * finally whether or not the copy finished. All video samples are written first, then all audio
 * samples.
 */
package cn.renvotra.app.call.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 多媒体工具类
 */
public class MediaUtil {

    private static final String TAG = "MediaUtil";

    //音视频合并
    public static void muxerMp4(File videoFile,File audioFile,File dstFile) {
        // Copies the first video track of videoFile and the first audio track of audioFile into one
        // MP4 at dstFile without re-encoding. An IOException is only printed, so the caller gets
        // no failure signal.
        MediaMuxer muxerToMp4 = null;     //音视频 音视频通道合并器
        MediaExtractor videoExtractor = new MediaExtractor();  //视频文件输入流
        MediaExtractor audioExtractor = new MediaExtractor();  //音频文件输入流

        try {
            muxerToMp4 = new MediaMuxer(dstFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            //视频文件输入流 读取视频通道的描述信息
            videoExtractor.setDataSource(videoFile.getAbsolutePath());
            int trackVideoCount = videoExtractor.getTrackCount();  //视频总通道数
            Log.i(TAG,"muxerToMp4: trackVideoCount=" + trackVideoCount);
            int videoTrackIndex = 0;
            for (int i = 0; i < trackVideoCount; i++) {
                MediaFormat mediaFormat = videoExtractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                // Takes the first track whose MIME type begins with video/. selectTrack makes
                // later reads return only that track's samples, and addTrack returns the index
                // that every later write must use.
                if (!TextUtils.isEmpty(mime) && mime.startsWith("video/")) {
                    videoExtractor.selectTrack(i);
                    videoTrackIndex =  muxerToMp4.addTrack(mediaFormat);   //视频通道在muxer里面的真实地址
                    Log.i(TAG,"muxerToMp4: videoTrackIndex=" + videoTrackIndex);
                    break;
                }
            }

            //音频文件输入流 读取音频通道的描述信息
            audioExtractor.setDataSource(audioFile.getAbsolutePath());
            int trackCountAudio = audioExtractor.getTrackCount();
            Log.i(TAG,"muxerToMp4: trackCountAudio=" + trackCountAudio);
            int audioTrackIndex = 0;
            for (int i = 0; i < trackCountAudio; i++) {
                MediaFormat mediaFormat = audioExtractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                // Runs the same search on the audio file, this time for the first audio/ track.
                if (!TextUtils.isEmpty(mime) && mime.startsWith("audio/")) {
                    audioExtractor.selectTrack(i);
                    audioTrackIndex =  muxerToMp4.addTrack(mediaFormat);
                    Log.i(TAG,"muxerToMp4: audioTrackIndex=" + audioTrackIndex);
                    break;
                }
            }


            //封装器开始合并
            muxerToMp4.start();
            //往最终输出文件写入 视频数据
            ByteBuffer byteBuffer = ByteBuffer.allocate(500 * 1024);
            int videoSampleCount = 0;
            int readSampleSize = 0;
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                videoSampleCount = videoExtractor.readSampleData(byteBuffer,0);
                // readSampleData returns -1 once the selected track has no more samples, which
                // ends the loop; a zero-length read also stops it.
                if (videoSampleCount <= 0) {
                    break;
                }
                // Copies the sample's flags, such as the key-frame mark, and its timestamp, so the
                // output keeps the input's timing and sync points.
                videoBufferInfo.flags = videoExtractor.getSampleFlags();
                videoBufferInfo.offset = 0;
                videoBufferInfo.size = videoSampleCount;
                videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                muxerToMp4.writeSampleData(videoTrackIndex, byteBuffer, videoBufferInfo);
                videoExtractor.advance();  //同 next 指向下一帧
            }

            //往最终输出文件写入 音频数据
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                readSampleSize = audioExtractor.readSampleData(byteBuffer,0);
                // Uses the same end test as the video loop: a size of zero or less means the audio
                // track is exhausted.
                if (readSampleSize <= 0) {
                    break;
                }
                audioBufferInfo.flags = audioExtractor.getSampleFlags();
                audioBufferInfo.offset = 0;
                audioBufferInfo.size = readSampleSize;
                audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                muxerToMp4.writeSampleData(audioTrackIndex, byteBuffer, audioBufferInfo);
                audioExtractor.advance();  //同 next 指向下一帧
            }

            // stop finalises the file and is reached only when no IOException was thrown, while
            // the releases in finally always run.
            muxerToMp4.stop();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike; the muxer is null only if its constructor
            // threw.
            videoExtractor.release();
            audioExtractor.release();
            if (muxerToMp4 != null) muxerToMp4.release();
        }

    }


}
