/*
 * Holds constants for the socket module: the log tag prefix, intent action and extra key strings,
 * event names, and device type and status values.
 */
package com.brirolin.module.socket;

public class SocketIoConstants {

    /**
     * Prefix for every log tag in this module; each tag() and SocketIoManager append their class
     * names to it.
     */
    public static final String TAG = "_PersistentConnection_";

    public static final String SOCKET_EVENT_ACTION = "com.brirolin.socket.io.SOCKET_EVENT_ACTION";
    public static final String SOCKET_EVENT = "com.brirolin.socket.io.SOCKET_EVENT";
    public static final String SOCKET_PARAM = "com.brirolin.socket.io.SOCKET_PARAM";

    /**
     * Action that SocketIoManager.destroyConnection broadcasts with no extras.
     */
    public static final String SOCKET_DESTROY_ACTION = "com.brirolin.socket.io.SOCKET_DESTROY_ACTION";

    // 网络连接成功
    public static final String NOTIFY_SOCKET_CONNCETED = "ACTION_SOCKET_CONNCETED";

    // 数据接收
    public static final String NOTIFY_KEY_DATA = "key_data";

    // 添加设备
    public static final String NOTIFY_ADD_DEVICE = "add_device";
    // 移除设备
    public static final String NOTIFY_UNBIND_DEVICE = "unbind";
    // 设备异常状态上报
    public static final String NOTIFY_DEVICE_UPDATE_STATUS = "device_update_status";

    // 设备状态
    public static final String NOTIFY_DEVICE_STATUS = "device_status";
    // 账号状态
    public static final String NOTIFY_DEVICE_ACCOUNT_STATUS = "account_status";
    // 异地登录事件通知 —— 当其他设备登录账号时通知之前的设备退出登录
    public static final String NOTIFY_DEVICE_REMOTE_LOGIN = "remote_login";
    // 远程请求日志事件上报
    public static final String NOTIFY_APP_LOG_UPLOAD = "app_log_upload";
    // 分享完成
    public static final String NOTIFY_DEVICE_SHARE = "device_share";

    public static final String DEVICE_DOORBELL = "doorbell";
    public static final String DEVICE_WEBRTC = "webrtc";


    // device status
    public static final String DEVICE_STATUS_OPEN = "DEVICE_OPEN";
    /**
     * These values are uppercase, unlike the lowercase event names above, so compare them exactly
     * as written.
     */
    public static final String DEVICE_STATUS_SHUTDOWN = "DEVICE_SHUTDOWN";


}
