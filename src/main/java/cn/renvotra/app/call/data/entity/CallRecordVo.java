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
    private String picture;

    public String getCallRequestId() {
        return callRequestId;
    }

    public void setCallRequestId(String callRequestId) {
        this.callRequestId = callRequestId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCallSuccess() {
        return callSuccess;
    }

    public void setCallSuccess(int callSuccess) {
        this.callSuccess = callSuccess;
    }

    public int getOpenStatus() {
        return openStatus;
    }

    public void setOpenStatus(int openStatus) {
        this.openStatus = openStatus;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
