/*
 * Records video at a reduced size. begin opens a scaled MP4 handle and starts a YuvDecoder,
 * writeVideo feeds frames to that decoder, and the decoder's callback writes each decoded picture
 * under the inherited recordIndex. Audio that arrives before the first decoder callback is queued,
 * then flushed in order ahead of the next audio frame. setWidth and setHeight must come before
 * begin, and end releases the decoder before closing the handle.
 */
package com.tg.data.media;

import com.brirolin.core.video.Mp4Core;
import com.brirolin.core.video.YuvPic;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes video frames to YUV with YuvDecoder and writes them through the Mp4Core scale path at
 * width x height.
 */
public class VideoFileScaleRecorder extends VideoFileBaseRecorder {

    protected int height;// 缩小值
    protected int width;// 缩小值
    private String TAG = "VideoFileScaleRecorder";
    private YuvDecoder yuvDecoder;
    private boolean isYuvVideoCallback = false;
    private List<AVFrames> framesList = new ArrayList<>();
    private void initYuvDecoder() {
        isYuvVideoCallback = false;
        yuvDecoder = new YuvDecoder();
        yuvDecoder.setListener(new YuvDecoder.YuvDecoderListener() {
            @Override
            public void decode(YuvPic yuvPic, long timestamp) {
                // Set even for a null picture, so any decoder output releases the queued audio.
                isYuvVideoCallback = true;
                if (yuvPic != null) {
                    yuvPic.fmt =fmt;
                    TGLog.d(TAG, " VideoFileRecorder  getTimestamp:" + timestamp);
                    Mp4Core.scaleWriteVideo(recordIndex, yuvPic, timestamp);
                }
            }
        });
        yuvDecoder.setMediatype(fmt);
        yuvDecoder.setWidth(width);
        yuvDecoder.setHeight(height);
        yuvDecoder.initCodec();
    }
    @Override
    public long begin(String fileName, int fmt) {
        // fmt must be set before initYuvDecoder, which passes it on as the decoder media type.
        // width and height must be set before begin.
        this.fmt = fmt;
        // The decoder is started even when create returns 0; VideoFileRecorder checks the returned
        // handle.
        recordIndex = create(fileName);
        initYuvDecoder();
        return recordIndex;
    }

    protected long create(String fileName) {
        return Mp4Core.scaleBegin(fileName, width, height);
    }

    @Override
    public void end() {
        if (yuvDecoder != null) {
            yuvDecoder.release();
            yuvDecoder = null;
        }
        Mp4Core.scaleEnd(recordIndex);
        recordIndex = 0;
        isYuvVideoCallback = false;
        // Clearing the queue and the callback flag lets the same object begin a new recording
        // without stale audio.
        framesList.clear();
    }

    @Override
    public String getName() {
        return TAG;
    }

    protected int scaleWriteAudio(byte[] pcmdata, long timestamp){
        int ret = Mp4Core.scaleWriteAudio(recordIndex, pcmdata, timestamp);
        TGLog.d(TAG, " scaleWriteAudio  getTimestamp:" + timestamp + " size " +
                pcmdata.length + " ret:" + ret);
        return ret;
    }

    protected void scaleWriteVideo(YuvPic yuvPic, long timestamp){
        TGLog.d(TAG, " scaleWriteVideo  getTimestamp:" + timestamp);
        Mp4Core.scaleWriteVideo(recordIndex, yuvPic, timestamp);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int writeAudio(AVFrames frames) {
        // Returns -1 when there is no decoder or the frame is queued; otherwise the result of
        // writing the current frame. For example, three frames arriving before the first picture
        // each return -1, and the fourth writes those three and then itself.
        int ret = -1;
        if(yuvDecoder != null){
            // 视频解码回调之前先缓存音频帧
            if(!isYuvVideoCallback){
                framesList.add(frames);
                return ret;
            }
            if(framesList.size()>0){
                for (AVFrames buffered:framesList){
                    ret = scaleWriteAudio(buffered.getData(), buffered.getTimestamp());
                    TGLog.d(TAG, "VideoFileRecorder  scaleWriteAudio  getTimestamp:" + buffered.getTimestamp() + " ret:" + ret);
                }
                framesList.clear();
            }
            ret = scaleWriteAudio(frames.getData(), frames.getTimestamp());
        }
        return ret;
    }

    @Override
    public void writeVideo(AVFrames frames) {
        if(yuvDecoder != null){
            // Decoding happens inside this call, so the callback may write pictures for this frame
            // or earlier ones before it returns.
            yuvDecoder.decode(frames);
        }
    }
}
