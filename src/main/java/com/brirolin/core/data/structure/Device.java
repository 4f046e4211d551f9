package com.brirolin.core.data.structure;

import java.util.List;

/**
 * A device of the user's device list, as the device cloud gives it.
 */
public class Device {

    private long id;
    private String uuid;
    private String name;
    private String password;
    private String cover;
    private List<String> abilities;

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

    public List<String> getAbilities() {
        return abilities;
    }

    /**
     * Takes over every field of another device, keeping this instance.
     */
    public void copy(Device other) {
        id = other.id;
        uuid = other.uuid;
        name = other.name;
        password = other.password;
        cover = other.cover;
        abilities = other.abilities;
    }

    @Override
    public String toString() {
        return "Device{id=" + id + ", uuid='" + uuid + "', name='" + name + "'}";
    }
}
