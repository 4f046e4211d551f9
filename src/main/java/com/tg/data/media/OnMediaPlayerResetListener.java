package com.tg.data.media;

/**
 * Listener slot of VideoDecoder for player resets.
 */
public interface OnMediaPlayerResetListener {
}
