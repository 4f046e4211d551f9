package com.brirolin.core.media.render

/**
 * Audio Mode that used for rendering played audio data.
 */
enum class AudioMode {
    /**
     * 普通模式。
     *
     * 其他应用如果设置播放到独立的通道(比如通话通道)声音时，此模式播放的音频不会出现在独立的通道
     */
    MODE_NORMAL,

    /**
     * 通话模式。
     *
     * 可以和通话等高音质的内容同步播放
     */
    MODE_IN_COMMUNICATION
}
