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

    public void setCallRequestId(String callRequestId) {
        this.callRequestId = callRequestId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }
}
