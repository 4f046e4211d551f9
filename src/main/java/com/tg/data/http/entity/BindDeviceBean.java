package com.tg.data.http.entity;

/**
 * Answer of binding a device; no field of it is read.
 */
public class BindDeviceBean {
}
