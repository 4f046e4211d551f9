/*
 * Read-only record row as the server sends it. type and the other fields are null if absent, and
 * startTime stays the server's string, never parsed.
 */
package cn.renvotra.app.call.data.entity;

/**
 * One call record; type 0 is a call made from the app, 1 an answered incoming call.
 */
public class CallRecordDto {
    private String deviceName;
    private Integer type;
    private String startTime;
    private String pictureUrl;
    private String answerPhone;

    public String getDeviceName() {
        return deviceName;
    }

    public Integer getType() {
        return type;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getAnswerPhone() {
        return answerPhone;
    }
}
