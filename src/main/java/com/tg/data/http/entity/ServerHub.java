/*
 * Holds six host strings that can only be read through getters. Nothing in the class sets them.
 */
package com.tg.data.http.entity;

/**
 * The hub's answer: the hosts of the region the app is served from.
 */
public class ServerHub {

    private String api;
    private String openapi;
    private String region;
    private String reg;
    private String h5;
    private String stat;

    public String getApi() {
        return api;
    }

    public String getOpenapi() {
        return openapi;
    }

    public String getRegion() {
        return region;
    }

    public String getReg() {
        return reg;
    }

    public String getH5() {
        return h5;
    }

    public String getStat() {
        return stat;
    }

    @Override
    public String toString() {
        // Prints every field in quotes, with null printed as null.
        return "ServerHub{api='" + api + "', openapi='" + openapi + "', region='" + region + "', reg='" + reg
                + "', h5='" + h5 + "', stat='" + stat + "'}";
    }
}
