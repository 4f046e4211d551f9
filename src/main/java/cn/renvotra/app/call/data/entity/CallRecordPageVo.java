package cn.renvotra.app.call.data.entity;

/**
 * Request body of findCallRecords: the page, the project and optional group, and the time
 * range as yyyyMMddHHmmss strings.
 */
public class CallRecordPageVo {
    private int current;
    private int size;
    private String projectId;
    private String groupName;
    private String userPhone;
    private String callStartTime;
    private String callEndTime;

    public CallRecordPageVo(int current, int size, String projectId, String groupName, String userPhone, String callStartTime, String callEndTime) {
        this.current = current;
        this.size = size;
        this.projectId = projectId;
        this.groupName = groupName;
        this.userPhone = userPhone;
        this.callStartTime = callStartTime;
        this.callEndTime = callEndTime;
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

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getCallStartTime() {
        return callStartTime;
    }

    public void setCallStartTime(String callStartTime) {
        this.callStartTime = callStartTime;
    }

    public String getCallEndTime() {
        return callEndTime;
    }

    public void setCallEndTime(String callEndTime) {
        this.callEndTime = callEndTime;
    }
}
