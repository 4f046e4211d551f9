/*
 * A plain mutable record filled from a LAN search reply; toString prints all four fields.
 */
package com.appbase.custom.base;

/**
 * A device that answered the LAN search.
 */
public class UDPDevice {

    public String sn;

    public String ip;

    public String p2pid;

    /**
     * 0: idle, free to bind.
     */
    public int state;

    @Override
    public String toString() {
        return "UDPDevice{sn='" + sn + "', ip='" + ip + "', p2pid='" + p2pid + "', state=" + state + "}";
    }
}
