/*
 * Gson model of one device from the cloud's list. Fields without @SerializedName read JSON keys of
 * the same name; the others read snake_case keys. copy lets an instance that is already held take
 * on new values, so every holder of that reference sees them. toString prints only id, uuid and
 * name.
 */
package com.brirolin.core.data.structure;

import com.google.gson.annotations.SerializedName;

/**
 * A device of the user's device list, as the device cloud gives it.
 */
public class Device {

    private long id;
    private String uuid;
    private String name;
    private String password;
    private String cover;
    /**
     * The device's abilities as a JSON object text, e.g. {"RotateVideo":"CW90"}.
     */
    private String abilities;
    /**
     * The device's peer-to-peer id (DID), which a camera session connects to.
     */
    @SerializedName("p2p_id")
    private String p2pId;
    /**
     * Read from the JSON key device_type and kept as text.
     */
    @SerializedName("device_type")
    private String deviceType;
    /**
     * Key of the device's encrypted cloud storage objects.
     */
    @SerializedName("des_key")
    private String decryptKey;

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getCover() {
        return cover;
    }

    public String getAbilities() {
        return abilities;
    }

    public String getP2pId() {
        return p2pId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDecryptKey() {
        return decryptKey;
    }

    /**
     * Takes over every field of another device, keeping this instance.
     */
    public void copy(Device other) {
        // Fields are assigned directly, so the strings are shared rather than duplicated; a null
        // other throws NullPointerException.
        id = other.id;
        uuid = other.uuid;
        name = other.name;
        password = other.password;
        cover = other.cover;
        abilities = other.abilities;
        p2pId = other.p2pId;
        deviceType = other.deviceType;
        decryptKey = other.decryptKey;
    }

    @Override
    public String toString() {
        return "Device{id=" + id + ", uuid='" + uuid + "', name='" + name + "'}";
    }
}
