/*
 * Holds one line's points, bounds and style for LineChart, which scales its viewport from
 * minX/maxX/minY/maxY and needs paint non-null before drawing.
 */
package com.torlanex.android.ui.views.chart;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public final class ChartSeries {
    public int ordinal;
    public int color;
    public float shadowRadius;
    public Paint paint;
    public float strokeWidth = Chart.convertDpToPixel(2);

    public long minY = Long.MAX_VALUE;
    public long maxY = Long.MIN_VALUE;
    public long minX = Long.MAX_VALUE;
    public long maxX = Long.MIN_VALUE;

    public List<ChartPoint> points = new ArrayList<>(0);

    /**
     * Reads strokeWidth when called, so later changes to strokeWidth do not reach paint.
     */
    public final void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }
}
