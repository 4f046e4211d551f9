/*
 * Measures and reports named business events through a pluggable uploader. uploadEventStart stores
 * the current time for each event name in a static map. A later uploadEventEnd for the same name
 * builds a string map from the caller's data, the event name, the device maker and model and the
 * Android release. It adds either start, end and elapsed time or a single event_time, hands the
 * map to the installed BizLogger and drops the stored start. Every upload is silently skipped
 * until setInstance supplies a logger.
 */
package com.tg.app.util;

import android.os.Build;
import android.text.TextUtils;

import com.brirolin.base.toolkit.DateUtil;

import java.util.HashMap;

public class BizLogWrapper {

    /**
     * Null until setInstance; the three forwarding methods check it on each call.
     */
    private static BizLogger logger;
    /**
     * A second start for the same name overwrites the earlier time, so only the latest start is
     * measured.
     */
    private static HashMap<String, HashMap<String, Object>> eventStarts = new HashMap<>();

    private static String eventStartKey = "event_start";
    private static String eventEndKey = "event_end";
    private static String eventTimeUsedKey = "event_time_used";
    private static String eventKey = "event";

    public interface BizLogger {
        void uploadLog(HashMap<String, String> data);

        void uploadLogE(String tag, String msg);

        void uploadLogN(String tag, String msg);
    }

    public static void setInstance(BizLogger bizLogger) {
        logger = bizLogger;
    }

    public static void uploadEventEnd(String event, String detail) {
        HashMap<String, String> data = new HashMap<>();
        data.put("detail", detail);

        uploadEventEnd(event, data);
    }

    public static void uploadEventStart(String event) {
        if (TextUtils.isEmpty(event)) {
            return;
        }

        HashMap<String, Object> value = new HashMap<>();
        value.put(eventStartKey, System.currentTimeMillis());
        eventStarts.put(event, value);
    }

    public static void uploadLog(HashMap<String, String> data) {
        if (logger != null) {
            logger.uploadLog(data);
        }
    }

    public static void uploadLogE(String tag, String msg) {
        if (logger != null) {
            logger.uploadLogE(tag, msg);
        }
    }

    public static void uploadLogN(String tag, String msg) {
        if (logger != null) {
            logger.uploadLogN(tag, msg);
        }
    }

    public static void uploadEventEnd(String event, HashMap<String, String> data) {
        if (TextUtils.isEmpty(event)) {
            return;
        }

        HashMap<String, Object> eventStart = eventStarts.get(event);
        long now = System.currentTimeMillis();
        HashMap<String, String> eventEnd = new HashMap<>();
        // Caller data goes in first, so the fixed keys below overwrite any caller entry with the
        // same name, such as event.
        if (data != null) {
            eventEnd.putAll(data);
        }
        eventEnd.put(eventKey, event);
        eventEnd.put("phone", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
        eventEnd.put("android", Build.VERSION.RELEASE);

        // With no stored start, because the event was never started or has already ended, a single
        // event_time is reported instead of a duration.
        if (eventStart == null) {
            eventEnd.put("event_time", DateUtil.getStrToTime(now));
        } else {
            long start = (long) eventStart.get(eventStartKey);
            eventEnd.put(eventStartKey, DateUtil.getStrToTime(start));
            eventEnd.put(eventEndKey, DateUtil.getStrToTime(now));
            // For a start of 1000 and a now of 1250 this yields 250ms.
            eventEnd.put(eventTimeUsedKey, String.format("%dms", now - start));
        }

        uploadLog(eventEnd);

        // Removing the start after the upload means a repeated end for the same name reports only
        // event_time.
        eventStarts.remove(event);
    }

    public static void uploadEventEnd(String event) {
        uploadEventEnd(event, new HashMap<>());
    }

}
