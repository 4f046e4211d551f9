package com.tg.data.http.entity;

/**
 * Answer of matching a device; no field of it is read.
 */
public class DeviceMatchBean {
}
