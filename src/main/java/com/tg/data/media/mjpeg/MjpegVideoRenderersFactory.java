/*
 * Renderers factory that keeps ExoPlayer's default audio renderers but replaces the whole video
 * renderer list with a single MjpegVideoRenderer. The player therefore has no MediaCodec-based
 * video renderer. Every video track goes down the MJPEG path, which paints frames itself.
 */
package com.tg.data.media.mjpeg;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

public class MjpegVideoRenderersFactory extends DefaultRenderersFactory {
    private static final String TAG = "MjpegVideoRenderersFactory";
    public MjpegVideoRenderersFactory(Context context) {
        super(context);
    }


    @Override
    protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
                          boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler,
                          AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
        // Delegates unchanged, so audio playback uses the default renderers.
        super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, audioSink, eventHandler, eventListener, out);
    }

    /*
    继承DefaultRenderersFactory,并且不调用super.super.buildVideoRenderers 实现自己的video renderer
 */
    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
                                       boolean enableDecoderFallback, Handler eventHandler,
                                       VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs,
                                       ArrayList<Renderer> out) {
        // super is not called, so no default video renderer is added, and extensionRendererMode,
        // mediaCodecSelector and enableDecoderFallback are ignored. The dropped-frame threshold is
        // the default factory's constant.
        out.add(
                new MjpegVideoRenderer(
                        allowedVideoJoiningTimeMs,
                        eventHandler,
                        eventListener,
                        MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
    }
}
