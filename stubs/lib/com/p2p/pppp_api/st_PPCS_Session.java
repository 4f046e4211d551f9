/*
 * Stand-in for the PPCS library's session information (see PPCS_APIs): the addresses of the
 * connection to the device stand-in; mode 0 is a direct (P2P) link.
 */
package com.p2p.pppp_api;

public class st_PPCS_Session {

    String myWanIP;
    String remoteIP;
    int remotePort;
    int mode;

    public String getMyWanIP() {
        return myWanIP;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public int getMode() {
        return mode;
    }
}
