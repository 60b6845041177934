/*
 * Builds charts from small hand-made series and draws them onto bitmaps using Robolectric's native
 * graphics, so pixel reads reflect real drawing. The series and draw helpers build and lay out a
 * chart. The marker test swaps in a Canvas subclass that records text baselines instead of
 * drawing.
 */
package com.torlanex.android.ui.views.chart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The line chart: every series drawn, a touch on a one-point series, the marker's lines and time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineChartTest {

    /**
     * x comes from each value's index, starting at 0, and the min and max fields are widened point
     * by point from ChartSeries' own starting values. For example, series(RED, 0, 10) spans x 0..1
     * and y 0..10.
     */
    private static ChartSeries series(int color, long... ys) {
        ChartSeries series = new ChartSeries();
        series.initPaint();
        series.paint.setColor(color);
        for (int x = 0; x < ys.length; x++) {
            series.points.add(new ChartPoint(x, ys[x]));
            series.minX = Math.min(series.minX, x);
            series.maxX = Math.max(series.maxX, x);
            series.minY = Math.min(series.minY, ys[x]);
            series.maxY = Math.max(series.maxY, ys[x]);
        }
        return series;
    }

    private static LineChart draw(Bitmap bitmap, ChartSeries... lines) {
        LineChart chart = new LineChart(RuntimeEnvironment.getApplication());
        for (ChartSeries line : lines) {
            chart.addLine(line);
        }
        // layout gives the chart its size; before layout a View is 0 by 0 and would draw into
        // nothing.
        chart.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
        chart.draw(new Canvas(bitmap));
        return chart;
    }

    @Test
    public void everySeriesIsDrawn() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The blue series is added second, so finding blue pixels shows that a series after the
        // first is drawn too.
        draw(bitmap, series(Color.RED, 0, 10), series(Color.BLUE, 10, 0));
        boolean blue = false;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                // A pixel counts when its blue channel is above 128; pure red has a blue channel
                // of 0.
                blue |= Color.blue(bitmap.getPixel(x, y)) > 128;
            }
        }
        assertTrue(blue);
    }

    @Test
    public void touchOnOnePointSelectsNothing() {
        LineChart chart = draw(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), series(Color.RED, 5));
        ChartPoint[] clicked = new ChartPoint[1];
        chart.setValueClickListener(point -> clicked[0] = point);
        // A down event at (0, 50) on a series with a single point must not select it.
        chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 50, 0));
        assertNull(clicked[0]);
    }

    @Test
    public void markerLinesTopDownAndTimeWithoutFlags() {
        List<Float> baselines = new ArrayList<>();
        // The drawText override records the y baseline of each line the marker draws, in call
        // order, and draws nothing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                baselines.add(y);
            }
        };
        new ChartMarker().drawMarker(canvas, "a\nb\nc", 10, 150, 200);
        // The three lines "a", "b" and "c" must have strictly increasing baselines, meaning they
        // are drawn top to bottom; the list serves as the failure message.
        assertTrue(baselines.toString(), baselines.get(0) < baselines.get(1) && baselines.get(1) < baselines.get(2));

        // formatValue is stubbed out; only formatTime(0) is checked, and only for a non-null
        // result.
        assertNotNull(new MarkerFormatter(RuntimeEnvironment.getApplication(), 0) {
            @Override
            public String formatValue(long value) {
                return "";
            }
        }.formatTime(0));
    }
}
