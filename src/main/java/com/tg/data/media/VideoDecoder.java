/*
 * Paces video playback: producers queue AVFrames through addVideo, and a Runnable on its own
 * HandlerThread takes one frame per pass, hands it to the subclass's videoSync and reposts itself
 * after a delay derived from the gap to the next queued frame, divided by speed. Shared volatile
 * flags (isStart, isInit, isVideoPause, isVideoStart, hasKeyFrame) gate the loop, so start and
 * initialisation must come before startVideo, and pause, clear or stop halt it. Frames are dropped
 * until a key frame is seen and again after any sort-number gap. A watchdog message and a bounded
 * empty-queue retry end stalled loops, and recordFile feeds VideoFileRecorder once recording has
 * started.
 */
package com.tg.data.media;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.TextureView;

import androidx.core.util.Consumer;

import com.tg.appcommon.android.Packet;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 解码线程
 */
public abstract class VideoDecoder {
    private static final String TAG = "VideoDecoder";
    /**
     * Watchdog message id; each loop pass removes it and sends it again, so it fires only if no
     * pass runs for 3 s.
     */
    protected static final int EVENT_COUNT_TIMER = 0;
    /**
     * 播放云存储数据源
     */
    public static final int MEDIA_PLAY_TYPE_CLOUD = 1;
    /**
     * 播放实时数据源
     */
    public static final int MEDIA_PLAY_TYPE_LIVE = 2;

    /**
     * 本地回放
     */
    public static final int MEDIA_PLAY_TYPE_SDCARD = 3;

    /**
     * Receives every frame that reaches recordFile, except SD-card key-frame parts still being
     * merged, whether or not recording is on.
     */
    public Consumer<AVFrames> onRecordFile;

    /**
     * Set by the sync loop when a codec-0 frame has no data and flags 1.
     */
    protected boolean isOverScaleFrame;
    protected OnMediaPlayListener playListener;
    protected OnMediaScaleChangedListener onMediaScaleChangedListener;
    protected OnScreencapListener screencapListener;
    protected OnMediaFormatChangedListener formatChangedListener;
    /**
     * Frames waiting to play, filled by addVideo and drained one per loop pass; nextFrames peeks
     * at its head to time the current frame.
     */
    protected LinkedBlockingDeque<AVFrames> videoQueue = new LinkedBlockingDeque<>();
    protected OnMediaPlayerResetListener resetListener;
    protected Handler videoHandler;
    protected HandlerThread videoThread;
    /**
     * 解码视频最少等待阈值
     */
    protected int frameBufferMin = 0;
    /**
     * 每一帧播放时间
     */
    protected long videoTimedifference = 0;
    /**
     * 规避播放时间运行误差 (调试)
     */
    protected int frameControltime = 10;

    protected int alignHeight;
    protected int alignWidth;

    /**
     * Sixth-smallest of the last nine delays collected by diffTime; stays 0 until nine samples
     * exist, and while 0 no capping happens.
     */
    protected long frameControlMiddTime = 0;
    /**
     * startVideo refuses to post the loop until this is true.
     */
    protected volatile boolean isInit = false;

    protected volatile boolean isStart = false;
    /**
     * True while a loop chain is posted; startVideo returns early when set, so clearing it
     * (watchdog, onMediaPlayStop, clear, stop, start) is what allows a restart.
     */
    protected volatile boolean isVideoStart = false;

    protected boolean isVideoPause = false;

    protected boolean isFastForward = false;

    /**
     * Set by a frame with flags 1; cleared by sort-number or timestamp gaps and by the stop paths,
     * which makes the loop drop frames without rendering.
     */
    protected volatile boolean hasKeyFrame = false;

    protected volatile boolean mRecordStarted = false;

    /**
     * Divisor applied to each frame delay, so 2 halves every wait.
     */
    protected int speed = 1;

    protected int playType = 0;

    protected long recordDuration = 0;


    /**
     * 是否录制了关键帧
     */
    protected boolean recordIFrame = false;

    /**
     * Timestamp of the last video frame the loop handled, used for gap timing and for
     * record-duration steps.
     */
    protected long lastTimestamp = 0;

    protected long lastSortNo = 0;

    //默认帧率
    protected long defaultTs = 120;

    /**
     * 前后两帧之间最大帧率 单位：ms
     */
    protected int TIMESTAMP_MAX = 300;

    /**
     * Live play enters fast-forward once 5 or more frames are queued and leaves it at 3 or fewer;
     * in between, the current mode holds.
     */
    private final int FRAME_FAST_SIZE_MAX = 5;
    private final int FRAME_FAST_SIZE_MIN = 3;
    /**
     * Delay samples; when nine have built up they are sorted, one is kept as the reference and the
     * list is emptied.
     */
    private List<Long> timeList = new ArrayList<>();
    private int TIME_COUNT_MAX = 9;

    /**
     * Consecutive empty-queue retries allowed before playback is reported stopped; reset whenever
     * a frame with an intact key-frame chain plays.
     */
    private final int VIDEO_EMPTY_MAX = 3;
    private int videoEmptyCount = 0;

    /**
     * Codec id from initMediaSync, later passed to VideoFileRecorder.init by recordStart.
     */
    private int nCodeId = 0;

    /**
     * Renders one frame on the video thread; called only while hasKeyFrame is true.
     */
    protected abstract void videoSync(AVFrames frames);

    /**
     * Decides key frames for recording and for SD-card merging, separate from the flags check in
     * findKeyFrame.
     */
    protected abstract boolean isIFrame(AVFrames frames);

    protected String getTag() {
        return TAG;
    }

    /**
     * Parts of an SD-card key frame held until a part longer than 200 bytes completes it.
     */
    private List<AVFrames> videoIFrames = new ArrayList<>();

    /**
     * Flags 1 marks a key frame and enables playback. Any other frame with a positive sort number
     * either updates defaultTs, when it is exactly one after lastSortNo (41 after 40 with
     * timestamps 1000 then 1066 gives 66), or clears hasKeyFrame on any other step. Sort number 0
     * leaves the state unchanged.
     */
    private void findKeyFrame(AVFrames frames) {
        if (frames.getFlags() == 1) {
            hasKeyFrame = true;
        } else {
            if (frames.getSortNo() > 0) {
                if ((frames.getSortNo() - lastSortNo) == 1) {
                    defaultTs = frames.getTimestamp() - lastTimestamp;
                } else {
                    hasKeyFrame = false;
                }
            }
        }
    }

    /**
     * Live and SD-card sources report a first timestamp again when a gap is found; cloud sources
     * do not.
     */
    private boolean isDevice() {
        return playType == MEDIA_PLAY_TYPE_LIVE || playType == MEDIA_PLAY_TYPE_SDCARD;
    }

    /**
     * Sets defaultTs, the wait before the next frame, from the head of the queue. With sort number
     * 0, a timestamp jump outside 0..300 ms drops the key-frame state; with numbered frames, a
     * sort-number jump above one does. Example: current ts 1000 and next 1066 give diffMs 66,
     * inside the threshold, so defaultTs becomes 66. A 500 ms gap is kept only when the sort
     * numbers are consecutive. An empty queue leaves defaultTs unchanged.
     */
    private void nextFrames(AVFrames frames) {
        long now = frames.getTimestamp();
        if (!videoQueue.isEmpty()) {
            AVFrames nextFrame = videoQueue.peek();
            long ts = 0;
            boolean isValid = false;
            if (nextFrame != null) {
                ts = nextFrame.getTimestamp();
                if (frames.getSortNo() == 0) {
                    if (isPassTimestampThreshold(ts - frames.getTimestamp())) {
                        hasKeyFrame = false;
                        if (playListener != null) {
                            if (isDevice()) {
                                playListener.onMediaPlayFirstTimestamp(nextFrame.getTimes());
                            }
                        }
                    }
                } else {
                    // A current sort number of 16777215 or a next one of 1 skips the gap check and
                    // leaves isValid false.
                    if (frames.getSortNo() != 16777215
                            && nextFrame.getSortNo() != 1) {
                        if (nextFrame.getSortNo() - frames.getSortNo() > 1) {

                            hasKeyFrame = false;
                            if (playListener != null) {
                                if (isDevice()) {
                                    playListener.onMediaPlayFirstTimestamp(nextFrame.getTimes());
                                }
                            }
                        } else {
                            isValid = true;
                        }
                    }
                }
            }

            //云存储的帧计算
            if (this.playType == MEDIA_PLAY_TYPE_CLOUD) {
                // Cloud frames fall back to the 300 ms maximum unless the measured gap below is
                // usable.
                defaultTs = TIMESTAMP_MAX;
            }
            long diffMs = ts - now;
            TGLog.d(TAG + " ts: " + ts + " avTs :" + now + " diffMs:" + diffMs);

            // 连续序号的帧直接采用时间差
            if (isValid || !isPassTimestampThreshold(diffMs)) {
                defaultTs = diffMs;
            }

        }
    }

    /**
     * Reports a stop only if a chain was running, then resets the flags so the next startVideo
     * posts a fresh chain and waits for a key frame.
     */
    private void onMediaPlayStop() {
        TGLog.i(TAG, "onMediaPlayStop isVideoPause = " + isVideoPause);
        if (playListener != null & isVideoStart) {
            playListener.onMediaPlayChanged(false);
        }
        isVideoStart = false;
        isFastForward = false;
        hasKeyFrame = false;
    }

    /**
     * 将分包的关键帧合并为一帧
     */
    private AVFrames recordIFrameBuild(final AVFrames frames) {
        // Parts under 200 bytes that start with an I-frame, and any parts after them, are buffered
        // and null is returned. The next part over 200 bytes closes the set: every part, this one
        // included, is joined in order, and this frame takes the first part's timestamp and flags.
        // Any other frame, including one of exactly 200 bytes, passes through untouched.
        long len = frames.getData().length;
        if (videoIFrames.isEmpty() && isIFrame(frames) && len < 200) {
            videoIFrames.add(frames);
            return null;

        } else if (!videoIFrames.isEmpty() && len < 200) {
            videoIFrames.add(frames);
            return null;

        } else if (!videoIFrames.isEmpty() && len > 200) {
            byte[] data = new byte[0];

            videoIFrames.add(frames);

            for (AVFrames part : videoIFrames) {
                ByteBuffer buffer = ByteBuffer.allocate(data.length + part.getData().length);
                if (data.length > 0) {
                    buffer.put(data);

                } else {
                    frames.setTimestamp(part.getTimestamp());
                    frames.setFlags(part.getFlags());
                }
                buffer.put(part.getData());
                data = buffer.array();
            }

            frames.setData(data);

            // Emptied so the next key frame starts a new set.
            videoIFrames.clear();

        } else {
            return frames;
        }

        return frames;
    }

    /**
     * 空队列处理
     */
    private void videoSyncEmpty() {
        // Polls again up to three times, 200 ms apart, so about 600 ms of empty queue ends
        // playback.
        if (videoEmptyCount < VIDEO_EMPTY_MAX) {
            if (videoHandler != null && isStart) {
                ++videoEmptyCount;
                videoHandler.postDelayed(videoSyncThread, 200);
            }
        } else {
            videoEmptyCount = 0;
            onMediaPlayStop();
        }
    }

    /**
     * Synchronized with startVideo, so queuing and the start check do not interleave; each added
     * frame tries to start the loop, which returns at once if it is already running.
     */
    public synchronized void addVideo(AVFrames frames) {
        TGLog.d(TAG, "addVideo ==== " + frames.getTimes() + "  " + frames.getSortNo() + " " + frames.getTimestamp());
        videoQueue.offer(frames);
        startVideo();
    }

    /**
     * Halts the loop but keeps the thread alive and leaves the recording state; playback resumes
     * after start and new frames.
     */
    public void clear() {
        isVideoPause = false;
        videoQueue.clear();
        TGLog.d(TAG, " videoSyncThread  stop");

        if (videoHandler != null) {
            videoHandler.removeCallbacksAndMessages(null);
        }
        if (playListener != null & isVideoStart) {
            playListener.onMediaPlayChanged(false);
        }
        isStart = false;
        isVideoStart = false;
        hasKeyFrame = false;
        isFastForward = false;

        TGLog.d("VideoDecoder videoSyncThread clear");
    }

    /**
     * Adjusts videoTimedifference. For non-cloud sources with two or more queued frames and a
     * delay above frameControltime, 10 ms is trimmed, and live play switches fast-forward by queue
     * depth. The delay is then sampled: after nine samples the sixth-smallest becomes the
     * reference, and any delay above 1.5 times it is cut to it. Example: with reference 80, a
     * delay of 130 exceeds 120 and becomes 80.
     */
    protected void diffTime() {

        //快进
        if (videoQueue.size() != 0 && playType != MEDIA_PLAY_TYPE_CLOUD) {

            if (videoQueue.size() >= 2) {
                if (videoTimedifference > frameControltime) {

                    videoTimedifference = videoTimedifference - frameControltime;

                    if (videoQueue.size() >= FRAME_FAST_SIZE_MAX && playType == MEDIA_PLAY_TYPE_LIVE) {
                        isFastForward = true;
                    } else {
                        if (videoQueue.size() <= FRAME_FAST_SIZE_MIN) {
                            isFastForward = false;
                        }
                    }
                }
            }

        }

        timeList.add(this.videoTimedifference);

        if (timeList.size() == TIME_COUNT_MAX) {
            Collections.sort(timeList);

            frameControlMiddTime = timeList.get(5);

            timeList.clear();
        }

        if (this.frameControlMiddTime != 0) {
            if (this.videoTimedifference > this.frameControlMiddTime * 1.5) {
                this.videoTimedifference = this.frameControlMiddTime;
            }
        }

    }

    public int getAlignHeight() {
        return alignHeight;
    }

    public int getAlignWidth() {
        return alignWidth;
    }

    public int getVideoBufferSize() {
        return this.videoQueue.size();
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public void setDispWidth(int w) {
    }

    public void setDispHeight(int h) {
    }

    public void setFrameBufferMin(int min) {
    }

    /**
     * Stores the codec id that recordStart later passes to VideoFileRecorder.init, and turns off
     * scaled video in the recorder.
     */
    public synchronized void initMediaSync(TextureView textureView, int codeId) {

        this.nCodeId = codeId;

        VideoFileRecorder.getInstance().setScaleVideo(false);
    }

    /**
     * Creates a new looper thread and handler on each call; startVideo uses it when no live thread
     * exists, such as after stop's quitSafely.
     */
    protected void initThread() {
        videoThread = new HandlerThread("media_sync_video_thread" + SystemClock.currentThreadTimeMillis());
        videoThread.start();
        videoHandler = new MediaSyncHandler(videoThread.getLooper());
    }

    /**
     * Rounds up to an even number: 7 gives 8, and 6 stays 6.
     */
    protected int toEvenNumber(int value) {
        return (value + 1) / 2 * 2;
    }

    /**
     * True when a gap is negative or above TIMESTAMP_MAX: with 300, -5 and 301 pass, while 0 and
     * 300 do not.
     */
    protected boolean isPassTimestampThreshold(long ms) {
        return ms < 0 || ms > TIMESTAMP_MAX;
    }

    public boolean isVideoPause() {
        return isVideoPause;
    }

    /**
     * Only sets the flag; the next loop pass sees it and stops.
     */
    public void pause() {
        isVideoPause = true;
        TGLog.trace("VideoDecoder.pause())");
    }

    /**
     * Hands the accumulated duration to the recorder, then resets so that recordStart can begin
     * again; the listener gets the recorder's result.
     */
    public void recordEnd(Context context) {
        boolean ok = VideoFileRecorder.getInstance().end(context, recordDuration);
        mRecordStarted = false;
        recordDuration = 0;
        if (screencapListener != null) screencapListener.recordEnd(ok);
    }

    /**
     * recordDuration grows by each written frame's timestamp minus lastTimestamp, the last frame
     * the sync loop handled.
     */
    protected void recordFile(AVFrames frames) {

        if (playType == MEDIA_PLAY_TYPE_SDCARD) {
            AVFrames merged = recordIFrameBuild(frames);

            if (merged == null) {
                return;// 关键帧尚未合并完成
            }

            frames = merged;
        }

        if (onRecordFile != null) {
            onRecordFile.accept(frames);
        }

        if (mRecordStarted) {
            TGLog.d("recordFile>>");

            if (!recordIFrame && isIFrame(frames)) {
                recordIFrame = true;

                VideoFileRecorder.getInstance().start();//收到关键帧之后才开启编码器
            }
            if (recordIFrame) {//已录有关键帧之后的P帧数据
                VideoFileRecorder.getInstance().writeVideo(frames);
                long nSpace = frames.getTimestamp() - lastTimestamp;
                recordDuration += nSpace;
                if (screencapListener != null) screencapListener.recordingUpdate(recordDuration);
            }
        }
    }

    /**
     * Acts only when not already recording and not paused; mRecordStarted takes init's result, and
     * writing waits for the next I-frame in recordFile.
     */
    public void recordStart() {
        if (!mRecordStarted && !isVideoPause) {
            mRecordStarted = VideoFileRecorder.getInstance().init(nCodeId);
            recordDuration = 0;
            recordIFrame = false;
            if (screencapListener != null) screencapListener.recordStart(mRecordStarted);
        }
    }

    /**
     * Clears the pause and restarts the loop if the other startVideo conditions hold.
     */
    public void resume() {
        isVideoPause = false;

        startVideo();
    }

    public void setFormatChangedListener(OnMediaFormatChangedListener formatChangedListener) {
        this.formatChangedListener = formatChangedListener;
    }

    public void setOnMediaScaleChangedListener(OnMediaScaleChangedListener onMediaScaleChangedListener) {
        this.onMediaScaleChangedListener = onMediaScaleChangedListener;
    }

    public void setOnScreencapListener(OnScreencapListener screencapListener) {
        this.screencapListener = screencapListener;
    }

    public void setPlayListener(OnMediaPlayListener playListener) {
        this.playListener = playListener;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    public void setResetListener(OnMediaPlayerResetListener resetListener) {
        this.resetListener = resetListener;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Allows the loop to run but does not post it; startVideo, reached through addVideo or resume,
     * does that.
     */
    public void start() {
        isStart = true;
        isVideoStart = false;
        isFastForward = false;
        TGLog.i(TAG, " videoSyncThread  start");
    }

    /**
     * Runs only when the queue holds more than frameBufferMin frames. Before posting, hasKeyFrame
     * is recomputed from the head's sort number when it is positive, and the listener is told the
     * head's times. Pending callbacks are removed first so only one loop chain runs, and a missing
     * or dead thread is replaced through initThread.
     */
    public synchronized void startVideo() {
        if (!isStart || !isInit || isVideoPause || isVideoStart) {
            return;
        }

        TGLog.d(TAG + " videoSyncThread start " + videoQueue.size());

        if (videoQueue.size() > frameBufferMin) {

            if (playListener != null) {
                if (videoQueue != null && !videoQueue.isEmpty()) {
                    AVFrames frame = null;
                    try {
                        // getFirst throws on an empty deque; the catch leaves frame null and skips
                        // the report.
                        frame = videoQueue.getFirst();
                        if (frame.getSortNo() > 0) {
                            hasKeyFrame = (frame.getSortNo() - lastSortNo) == 1;
                        }
                    } catch (Throwable e) {

                    }

                    if (frame != null)
                        playListener.onMediaPlayFirstTimestamp(frame.getTimes());
                }
            }

            if (videoHandler != null && videoThread != null && videoThread.isAlive()) {
                isVideoStart = true;
                videoHandler.removeCallbacksAndMessages(null);
                videoHandler.post(videoSyncThread);
            } else {
                initThread();
                isVideoStart = true;
                videoHandler.post(videoSyncThread);
            }

            if (playListener != null)
                playListener.onMediaPlayChanged(true);
        }


    }

    /**
     * Unlike clear, also ends the recording state and quits the thread; quitSafely needs API 18,
     * so older devices keep the thread.
     */
    public void stop() {
        TGLog.d("VideoDecoder videoSyncThread  stop");
        isVideoStart = false;
        mRecordStarted = false;
        isStart = false;
        isFastForward = false;
        videoQueue.clear();
        TGLog.d("VideoDecoder", " videoSyncThread  stop");

        if (videoHandler != null) {
            videoHandler.removeCallbacksAndMessages(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (videoThread != null) {
                videoThread.quitSafely();
            }
        }
    }

    /**
     * One pass per frame; it reposts itself with the computed delay while isStart holds.
     */
    protected Runnable videoSyncThread = new Runnable() {

        @Override
        public void run() {
            // Locks the Runnable itself, not the decoder, so it does not exclude addVideo or
            // startVideo.
            synchronized (this) {
                if (!isStart || isVideoPause) {
                    onMediaPlayStop();
                    return;
                }

                if (videoHandler != null) {
                    videoHandler.removeMessages(EVENT_COUNT_TIMER);
                }

                // A chain whose isVideoStart was cleared, or an empty queue, goes to the bounded
                // empty retry.
                if (!isVideoStart || videoQueue.isEmpty()) {
                    TGLog.d("VideoDecoder videoSyncThread videoQueue size:" + (videoQueue.isEmpty() ? " empty" : videoQueue.size()));
                    videoSyncEmpty();
                    return;
                }

                AVFrames frames = videoQueue.poll();
                long runTime = System.currentTimeMillis();
                if (frames != null) {
                    TGLog.d(TAG, "[run] === " + frames.getTimes() + ", " + frames.isUpdatedIfNoKeyFrame() + "," + frames.getMediaCodec());

                    // Codec-0 frames carry control data, not video: an empty one with flags 1
                    // marks over-scale, and one with data reports cloud progress and plays the
                    // next frame with no delay.
                    if (frames.getMediaCodec() == 0) {
                        if (frames.getData() == null && frames.getFlags() == 1) {
                            TGLog.d(TAG, "[run] analogZoom Index isOverScaleFrame");
                            isOverScaleFrame = true;
                        } else if (frames.getData() != null) {

                            videoTimedifference = 0;

                            if (playListener != null) {
                                if (frames.isCloudPlayUpdateFromCloudData()) {
                                    // Reads the progress value as a little-endian int from the
                                    // frame bytes.
                                    int times = Packet.byteArrayToInt_Little(frames.getData());
                                    playListener.onMediaCloudPlayUpdated(times);
                                } else {
                                    playListener.onMediaCloudPlayUpdated(frames.getTimes());
                                }

                            }
                        }
                    } else {

                        findKeyFrame(frames);

                        // Without a key frame the frame is dropped with zero delay, so the loop
                        // runs through frames until a key frame or consecutive sort numbers
                        // return.
                        if (!hasKeyFrame) {// 未找到关键帧
                            videoTimedifference = 0;

                            TGLog.d(TAG, "Resolution videoSyncThread " + frames.getTimestamp() + ", " + frames.isUpdatedIfNoKeyFrame() + "," +
                                    "hasKeyFrame " + hasKeyFrame);
                            if (frames.isUpdatedIfNoKeyFrame()) {
                                if (playListener != null) {
                                    playListener.onMediaPlayUpdated(frames.getTimes());
                                }
                            }
                        } else {
                            videoEmptyCount = 0;

                            nextFrames(frames);
                            // The starting delay is the gap to the next frame; diffTime then trims
                            // or caps it.
                            videoTimedifference = defaultTs;

                            diffTime();

                            //视频
                            videoSync(frames);

                            if (playListener != null) {
                                playListener.onMediaPlayUpdated(frames.getTimes());
                            }

                            // Time spent in videoSync is subtracted: 56 ms after diffTime with 20
                            // ms spent leaves 36 ms, and fast-forward or a negative result plays
                            // the next frame at once.
                            if (isStart) {
                                long dt = System.currentTimeMillis() - runTime;
                                videoTimedifference -= dt;
                                if (isFastForward || videoTimedifference < 0) {
                                    videoTimedifference = 0;
                                }

                                TGLog.d("Resolution videoSyncThread  isVideoStart " + isVideoStart);
                                TGLog.d(TAG + " Resolution videoSyncThread  " + videoTimedifference / speed
                                        + " size :" + videoQueue.size() + " ts: " + frames.getTimestamp() + " " + playType
                                        + " sortNo: " + frames.getSortNo() + " speed:" + speed
                                        + " Flag:" + frames.getFlags() + " nCodecId:" + frames.getMediaCodec()
                                        + " recvSize:" + (frames.getData() != null ? frames.getData().length : 0) + " subType:" + frames.getSubType() + " " + Thread.currentThread().getName()
                                );
                            }
                        }

                        // Updated for every video frame, rendered or not, so the next sort-number
                        // check compares against it.
                        lastSortNo = frames.getSortNo();
                        lastTimestamp = frames.getTimestamp();
                    }
                } else {
                    // A null poll waits 80 ms before trying again.
                    videoTimedifference = 80;
                }

                if (videoHandler != null && isStart) {
                    TGLog.d("Resolution videoSyncThread  videoTimedifference " + videoTimedifference / speed
                    );

                    // Integer division by speed: 66 ms at speed 2 waits 33 ms.
                    videoHandler.postDelayed(videoSyncThread, videoTimedifference / speed);
                    // Watchdog EVENT_COUNT_TIMER. If the loop stalls for 3 s, MediaSyncHandler
                    // clears isVideoStart so startVideo can post the loop again.
                    videoHandler.sendEmptyMessageDelayed(EVENT_COUNT_TIMER, 3000);
                }

            }

        }


    };

    /**
     * Its messages run on the same looper as the loop, so the watchdog fires between passes, never
     * during one.
     */
    private class MediaSyncHandler extends Handler {

        public MediaSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_COUNT_TIMER:
                    isVideoStart = false;

                    break;
                default:
                    break;
            }

        }

    }


}
