package com.brirolin.core.device.facade

/**
状态：
　　连接中
　　重试中
　　连接成功
　　连接失败
　　已离线
 **/
enum class Status {
    /**
     * 未知
     */
    NONE,

    /**
     * 连接中
     */
    CONNECTING,

    /**
     * 重试中
     */
    RETRYING,

    /**
     * 连接成功
     */
    SUCCESS,

    /**
     * 连接失败
     */
    FAILED,

    /**
     * 设备断开连接
     */
    DISCONNECTED_BY_DEVICE
}
