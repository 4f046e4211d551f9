/*
 * Stand-in for the CalendarPicker library (com.github.gzuliyujiang.calendarpicker), which no
 * registry serves: the listener of a picked date range.
 */
package com.github.gzuliyujiang.calendarpicker;

import java.util.Date;

public interface OnRangeDatePickListener {
    void onRangeDatePicked(Date startDate, Date endDate);
}
