/*
 * Results stay in the two fields, read through the getters, until the next parser call.
 */
package com.brirolin.module.camera.webrtc.utils;

/**
 * Reads the type ("host", "srflx", "prflx", "relay") and the address of an ICE candidate from its
 * text, e.g. "0:0:candidate:1 1 udp 2122260223 192.0.2.7 50000 typ host generation 0:...".
 */
public class IceCandidateParser {

    private String candidateType = "";
    private String connectionAddress = "";

    public void parser(String text) {
        // Both fields are cleared first, so a null or marker-less text leaves "" rather than the
        // previous result.
        candidateType = "";
        connectionAddress = "";
        if (text == null) {
            return;
        }
        int start = text.indexOf("candidate:");
        if (start < 0) {
            return;
        }
        // foundation component transport priority address port "typ" type ...
        String[] fields = text.substring(start).split(" ");
        if (fields.length > 4) {
            // The field at index 4 after the marker is the address. Splitting on spaces keeps an
            // IPv6 address, colons and all, in one field.
            connectionAddress = fields[4];
        }
        for (int i = 0; i + 1 < fields.length; i++) {
            if ("typ".equals(fields[i])) {
                // Drops anything after a colon, so a field "host:x" gives "host". A trailing "typ"
                // with no field after it leaves the type empty.
                candidateType = fields[i + 1].split(":")[0];
                break;
            }
        }
    }

    public String getCandidateType() {
        return candidateType;
    }

    public String getConnectionAddress() {
        return connectionAddress;
    }
}
