/*
 * Turns a long value into text for AxisLabel.formatLabel.
 */
package com.torlanex.android.ui.views.chart;

public interface ValueFormatter {
    String format(long value);
}
