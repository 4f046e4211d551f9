/*
 * Body for both openDoor and closeDoor, sent as a single deviceSerial field naming the door
 * device.
 */
package cn.renvotra.app.call.data.entity;

public class OpenDoorVo {
    private String deviceSerial;

    public OpenDoorVo(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }
}
