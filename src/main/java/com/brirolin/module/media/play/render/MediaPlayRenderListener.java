package com.brirolin.module.media.play.render;

/**
 * Receives callbacks about video rendering, play state and video size.
 */
public interface MediaPlayRenderListener {

    void onVideoFirstFrameRendered();

    void onVideoPlayStateChanged(boolean playing);

    /**
     * @param videoWidth    视频尺寸宽度
     * @param videoHeight   视频尺寸高度
     * @param orientation   方向标记
     */
    void onVideoSizeChanged(int videoWidth, int videoHeight, boolean orientation);

}
