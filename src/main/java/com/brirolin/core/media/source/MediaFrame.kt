/*
 * Wraps one AVFrames for frame observers; End() builds a new AVFrames flagged by setEnd(true).
 */
package com.brirolin.core.media.source

import com.tg.data.http.entity.AVFrames

data class MediaFrame(val data: AVFrames) {
    companion object {
        fun End(): MediaFrame {
            val frame = AVFrames()
            frame.setEnd(true)
            return MediaFrame(frame)
        }
    }
}
