/*
 * Request body built only through the constructor, with no setters or getters. current and size
 * are primitive ints, so they are always sent. Null strings such as groupName are left out,
 * because Gson's default settings skip null fields.
 */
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
}
