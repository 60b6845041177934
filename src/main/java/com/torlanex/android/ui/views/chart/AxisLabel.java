package com.torlanex.android.ui.views.chart;

/**
 * value is in chart x units and is mapped through the full viewport; alignment
 * View.TEXT_ALIGNMENT_TEXT_END ends at the value, View.TEXT_ALIGNMENT_CENTER centers on it.
 */
public final class AxisLabel {

    long value;
    int alignment;
    private final ValueFormatter formatter;

    public AxisLabel(long value, int alignment, ValueFormatter formatter) {
        this.value = value;
        this.alignment = alignment;
        this.formatter = formatter;
    }

    public final String formatLabel() {
        return formatter.format(value);
    }

}
