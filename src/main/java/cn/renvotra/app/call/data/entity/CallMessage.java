/*
 * Plain read-only holder of a call notice's fields, filled by deserialization with no setters.
 * expireTime is a boxed Long, so a notice without it yields null, and unboxing it directly would
 * throw. Every other field is likewise null when absent.
 */
package cn.renvotra.app.call.data.entity;

/**
 * An incoming call notice, from the WebSocket or a push message. type "answered" tells that
 * another seat took the call; expireTime is in epoch milliseconds.
 */
public class CallMessage {
    private String callRequestId;
    private String type;
    private Long expireTime;
    private String uuid;
    private String deviceSn;
    private String deviceName;
    private String picPath;

    public String getCallRequestId() {
        return callRequestId;
    }

    public String getType() {
        return type;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPicPath() {
        return picPath;
    }
}
