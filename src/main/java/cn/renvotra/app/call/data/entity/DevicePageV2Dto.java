/*
 * Read-only; a missing refresh reads as false, the primitive default, while devicePageList can be
 * null.
 */
package cn.renvotra.app.call.data.entity;

/**
 * A page of devices; refresh asks the app to reload its projects and groups.
 */
public class DevicePageV2Dto {
    private boolean refresh;
    private PageResultDto<DeviceDto> devicePageList;

    public boolean getRefresh() {
        return refresh;
    }

    public PageResultDto<DeviceDto> getDevicePageList() {
        return devicePageList;
    }
}
