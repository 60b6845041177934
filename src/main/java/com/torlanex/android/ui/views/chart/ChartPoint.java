package com.torlanex.android.ui.views.chart;

/**
 * Chart point data.
 */
public final class ChartPoint {

    /**
     * Mutable: the marker glide shifts x and y of the interpolated point.
     */
    public long x;
    public long y;

    /**
     * C'tor
     *
     * @param x X value.
     * @param y Y value.
     */
    public ChartPoint(long x, long y) {
        this.x = x;
        this.y = y;
    }
}
