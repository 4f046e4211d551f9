package cn.renvotra.app.call.data.entity;

/**
 * A device of the list. activateCode is its id in the device cloud; online is the state the call
 * server knows, talkOnline the one the device cloud reported; cover is the picture shown.
 */
public class DeviceDto {
    private String deviceSerial;
    private String deviceName;
    private String groupName;
    private String activateCode;
    private Integer deviceType;
    private Boolean online;
    private Boolean talkOnline;
    private String pictureUrl;
    private String cover;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getActivateCode() {
        return activateCode;
    }

    public void setActivateCode(String activateCode) {
        this.activateCode = activateCode;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public Boolean getTalkOnline() {
        return talkOnline;
    }

    public void setTalkOnline(Boolean talkOnline) {
        this.talkOnline = talkOnline;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
