package com.tg.data.media;

/**
 * Listener slot of VideoDecoder for scale changes.
 */
public interface OnMediaScaleChangedListener {
}
