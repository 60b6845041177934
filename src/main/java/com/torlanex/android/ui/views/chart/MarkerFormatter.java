package com.torlanex.android.ui.views.chart;

import android.content.Context;
import android.text.format.DateUtils;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Marker text formatter.
 */
public abstract class MarkerFormatter {

    protected final Context context;
    private final String pattern;
    private final int dateFlags;

    public MarkerFormatter(Context context, int dateFlags) {
        this.context = context;
        this.dateFlags = dateFlags;
        this.pattern  = null;
    }

    public abstract String formatValue(long value);

    /**
     * Without a pattern the time is formatted by DateUtils with dateFlags; otherwise with the
     * pattern.
     */
    final String formatTime(long xValue) {
        return pattern == null ? DateUtils.formatDateTime(context, xValue, dateFlags) : DateFormatUtils.format(xValue, pattern);
    }
}
