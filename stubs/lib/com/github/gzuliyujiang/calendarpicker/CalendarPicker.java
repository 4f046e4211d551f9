/*
 * Stand-in for the CalendarPicker library (com.github.gzuliyujiang.calendarpicker), which no
 * registry serves: a dialog picking a date range on a calendar. The first day tapped starts the
 * range and the second ends it (the earlier of the two is the start); the listener then gets the
 * range and the dialog closes. The header shows the range with the interval notes.
 */
package com.github.gzuliyujiang.calendarpicker;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.gzuliyujiang.calendarpicker.core.ColorScheme;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarPicker extends Dialog {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final TextView header;
    private final CalendarView calendarView;
    private String startNote = "start";
    private String endNote = "end";
    private Date startDate;
    private Date endDate;
    private boolean pickingEnd;
    private OnRangeDatePickListener listener;

    public CalendarPicker(Activity activity) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        header = new TextView(activity);
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        calendarView = new CalendarView(activity);
        root.addView(header);
        root.addView(calendarView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, dayOfMonth);
            pick(calendar.getTime());
        });
    }

    public void setSelectedDate(long startMillis, long endMillis) {
        startDate = new Date(startMillis);
        endDate = new Date(endMillis);
        calendarView.setDate(endMillis);
        showRange();
    }

    public void setIntervalNotes(String startNote, String endNote) {
        this.startNote = startNote;
        this.endNote = endNote;
        showRange();
    }

    public void setColorScheme(ColorScheme colorScheme) {
        header.setBackgroundColor(colorScheme.getDaySelectBackgroundColor());
        header.setTextColor(colorScheme.getDayStressTextColor());
    }

    public void setOnRangeDatePickListener(OnRangeDatePickListener listener) {
        this.listener = listener;
    }

    /** A day tapped on the calendar: the start of a new range, or its end. */
    public void pick(Date day) {
        if (!pickingEnd) {
            startDate = day;
            endDate = null;
            pickingEnd = true;
            showRange();
            return;
        }
        pickingEnd = false;
        if (day.before(startDate)) {
            endDate = startDate;
            startDate = day;
        } else {
            endDate = day;
        }
        showRange();
        dismiss();
        if (listener != null) {
            listener.onRangeDatePicked(startDate, endDate);
        }
    }

    private void showRange() {
        header.setText(startNote + ": " + (startDate == null ? "" : format.format(startDate))
                + "    " + endNote + ": " + (endDate == null ? "" : format.format(endDate)));
    }
}
