/*
 * Stand-in for the CalendarPicker library (com.github.gzuliyujiang.calendarpicker), which no
 * registry serves: the colours of the picker, the selected day's background and the stressed text.
 */
package com.github.gzuliyujiang.calendarpicker.core;

import android.graphics.Color;

public class ColorScheme {
    private int daySelectBackgroundColor = 0xFF0082CE;
    private int dayStressTextColor = Color.BLACK;

    public ColorScheme daySelectBackgroundColor(int color) {
        daySelectBackgroundColor = color;
        return this;
    }

    public ColorScheme dayStressTextColor(int color) {
        dayStressTextColor = color;
        return this;
    }

    public int getDaySelectBackgroundColor() {
        return daySelectBackgroundColor;
    }

    public int getDayStressTextColor() {
        return dayStressTextColor;
    }
}
