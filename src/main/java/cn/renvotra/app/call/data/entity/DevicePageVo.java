/*
 * Request body for the paged device list: the page number and size, a group name and project
 * filter, and a sort specification. The constructor fixes the sort to one rule, ascending by
 * deviceName, so every new request lists devices alphabetically. Setters let callers move to
 * another page or change filters on the same object without rebuilding it.
 */
package cn.renvotra.app.call.data.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicePageVo {
    private int current;
    private int size;
    private String groupName;

    private String projectId;

    /**
     * Raw list of maps; each map serializes as a JSON object with "asc" and "column" keys.
     */
    private List orders;

    public DevicePageVo(int current, int size, String groupName, String projectId) {
        this.current = current;
        this.size = size;
        this.groupName = groupName;
        this.projectId = projectId;
        // Always starts with exactly one order entry; setOrders replaces the whole list rather
        // than adding to it.
        orders = new ArrayList<>();
        Map map = new HashMap();
        map.put("asc", true);
        map.put("column", "deviceName");
        orders.add(map);
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List getOrders() {
        return orders;
    }

    public void setOrders(List orders) {
        this.orders = orders;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
