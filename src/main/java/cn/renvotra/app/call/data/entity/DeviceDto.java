/*
 * Device row from the server, read through getters. Only talkOnline and cover have setters, so
 * they are the only fields the app can change after loading.
 */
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
    /**
     * Boxed Booleans are null when absent, so code reading online or talkOnline must not unbox
     * them directly.
     */
    private Boolean online;
    private Boolean talkOnline;
    /**
     * pictureUrl comes only from the server, while cover is settable and can differ from it.
     */
    private String pictureUrl;
    private String cover;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getActivateCode() {
        return activateCode;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public Boolean getOnline() {
        return online;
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

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
