/*
 * A single callback, without arguments, for a source's first frame.
 */
package com.brirolin.module.media.source.api;

public interface MediaSourceFirstFrameListener {
    void onReceiveFirstFrame();
}
