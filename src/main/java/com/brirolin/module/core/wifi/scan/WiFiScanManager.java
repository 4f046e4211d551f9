/*
 * Holds one process-wide WiFiScan instance: setWiFiScan installs it and scanner returns it, which
 * is null until it is set.
 */
package com.brirolin.module.core.wifi.scan;

public class WiFiScanManager {

    private static WiFiScan wiFiScan;

    /**
     * wifi scan
     */
    public static WiFiScan scanner(){
        return wiFiScan;
    }

    /**
     * init wifi scan
     */
    public static void setWiFiScan(WiFiScan wiFiScan){
        WiFiScanManager.wiFiScan = wiFiScan;
    }


}
