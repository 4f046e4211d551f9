/*
 * Scaled recorder for JPEG-style video: each frame is decoded to YUV through an MjpegJid handle
 * created in begin and then written through the scale path. Audio is written at once, without
 * waiting for decoded video. end closes the file through the parent before destroying the handle.
 */
package com.tg.data.media;

import com.brirolin.core.video.YuvPic;
import com.brirolin.core.video.mjpeg.MjpegJid;
import com.tg.data.http.entity.AVFrames;

public class VideoFileScaleJpgRecorder extends VideoFileScaleRecorder {

    private long jidRecordIndex = 0;
    private String TAG = "VideoFileScaleJpgRecorder";


    @Override
    public long begin(String fileName, int fmt) {
        jidRecordIndex = MjpegJid.create();

        return super.begin(fileName, fmt);
    }

    @Override
    public void end() {
        super.end();
        if (jidRecordIndex != 0) {
            MjpegJid.destroy(jidRecordIndex);
        }
        // Zeroing the handle keeps a second end from destroying it again.
        jidRecordIndex = 0;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public int writeAudio(AVFrames frames) {
        return scaleWriteAudio(frames.getData(), frames.getTimestamp());
    }

    @Override
    public void writeVideo(AVFrames frames) {
        if (jidRecordIndex != 0) {
            YuvPic yuvPic = MjpegJid.decompressToYuv(jidRecordIndex, frames.getFlags(), frames.getData(), frames.getData().length);
            if (yuvPic != null) {
                scaleWriteVideo(yuvPic, frames.getTimestamp());
            }
        }
    }
}
