/*
 * Gson fills the list; groups is null when the field is absent.
 */
package cn.renvotra.app.call.data.entity;

import java.util.List;

/**
 * The group names of a project's devices.
 */
public class DeviceGroupDto {
    private List<String> groups;

    public List<String> getGroups() {
        return groups;
    }
}
