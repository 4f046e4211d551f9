/*
 * Combines a device id with three pieces of device-management data: basic info, online status and
 * thumbnail. Only the id is known at construction; each other part is set independently later and
 * may still be null. isOnline and getThumbnail read through those parts and treat an unset one as
 * offline or having no thumbnail. This way callers can show a device before all its data has
 * arrived.
 */
package cn.renvotra.app.call.data.entity;

import com.brirolin.core.device.manage.DeviceInfoBasic;
import com.brirolin.core.device.manage.DeviceOnlineStatus;
import com.brirolin.core.device.manage.DeviceThumbnail;

public class TgDevice {
    private DeviceInfoBasic deviceInfoBasic;
    private DeviceOnlineStatus deviceOnlineStatus;
    private DeviceThumbnail deviceThumbnail;
    private String deviceId;

    public TgDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceInfoBasic getDeviceInfoBasic() {
        return deviceInfoBasic;
    }

    public void setDeviceInfoBasic(DeviceInfoBasic deviceInfoBasic) {
        this.deviceInfoBasic = deviceInfoBasic;
    }

    public DeviceOnlineStatus getDeviceOnlineStatus() {
        return deviceOnlineStatus;
    }

    public void setDeviceOnlineStatus(DeviceOnlineStatus deviceOnlineStatus) {
        this.deviceOnlineStatus = deviceOnlineStatus;
    }

    public DeviceThumbnail getDeviceThumbnail() {
        return deviceThumbnail;
    }

    public void setDeviceThumbnail(DeviceThumbnail deviceThumbnail) {
        this.deviceThumbnail = deviceThumbnail;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * With no status loaded yet, the device counts as offline rather than throwing.
     */
    public boolean isOnline() {
        if (deviceOnlineStatus != null) {
            return deviceOnlineStatus.isOnline();
        } else {
            return false;
        }
    }

    /**
     * Returns null when no thumbnail is set, so callers must handle a missing image URL.
     */
    public String getThumbnail() {
        if (deviceThumbnail != null) {
            return deviceThumbnail.getUrl();
        } else {
            return null;
        }
    }
}
