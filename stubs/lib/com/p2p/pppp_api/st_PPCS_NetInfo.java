/*
 * Stand-in for the PPCS library's network report (see PPCS_APIs): only the local addresses are
 * known here; the flags and the NAT type stay 0 (unknown).
 */
package com.p2p.pppp_api;

public class st_PPCS_NetInfo {

    byte bFlagInternet;
    byte bFlagHostResolved;
    byte bFlagServerHello;
    byte natType;
    String myLanIP;
    String myWanIP;

    public byte getbFlagInternet() {
        return bFlagInternet;
    }

    public byte getbFlagHostResolved() {
        return bFlagHostResolved;
    }

    public byte getbFlagServerHello() {
        return bFlagServerHello;
    }

    public byte getNAT_Type() {
        return natType;
    }

    public String getMyLanIP() {
        return myLanIP;
    }

    public String getMyWanIP() {
        return myWanIP;
    }
}
