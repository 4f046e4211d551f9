/*
 * Write-only request body filled through setters before upload. The int fields default to 0 when
 * their setter isn't called, so they are always sent; unset strings stay null and are omitted from
 * the JSON by Gson's defaults.
 */
package cn.renvotra.app.call.data.entity;

/**
 * Request body of uploadRecord; picture is the Base64 JPEG taken when the talk started.
 */
public class CallRecordVo {
    private String callRequestId;
    private String deviceSerial;
    private int type;
    private int callSuccess;
    private int openStatus;
    private String startTime;
    private String endTime;
    /**
     * Carries a whole encoded image inline, so this field can make the body large.
     */
    private String picture;

    public void setCallRequestId(String callRequestId) {
        this.callRequestId = callRequestId;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCallSuccess(int callSuccess) {
        this.callSuccess = callSuccess;
    }

    public void setOpenStatus(int openStatus) {
        this.openStatus = openStatus;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
