/*
 * Callback contract through which a playback timestamp value reaches a listener.
 */
package com.brirolin.module.media.play.render;

public interface MediaPlayTimestampListener {

    void onTimestampUpdated(long timestamp);

}
