/*
 * Matches case-insensitive substrings of the device type text. A null type matches nothing.
 */
package com.tg.data.helper;

/**
 * Kinds of device told apart by the device type text, e.g. "battery_4g", "battery_wifi",
 * "passive_doorbell".
 */
public class DeviceTypeHelper {

    private static boolean has(String deviceType, String word) {
        return deviceType != null && deviceType.toLowerCase().contains(word);
    }

    public static boolean isBattery4GDevice(String deviceType) {
        // "Battery_SIM" counts as 4G. "battery_wifi" does not, so it counts as a Wi-Fi battery
        // device instead.
        return has(deviceType, "battery") && (has(deviceType, "4g") || has(deviceType, "sim"));
    }

    public static boolean isBatteryWifiDevice(String deviceType) {
        return has(deviceType, "battery") && !isBattery4GDevice(deviceType);
    }

    public static boolean isPassiveDoorBellDevice(String deviceType) {
        return has(deviceType, "passive") && has(deviceType, "doorbell");
    }
}
