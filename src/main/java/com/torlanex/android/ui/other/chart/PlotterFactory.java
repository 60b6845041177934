/*
 * Fills a LineChart from a map of dates to byte counts. A caller creates LineChartBuilder with the
 * chart, sets the public data and colour fields, and calls plot. Each call clears the chart and
 * builds one series from the map entries. It labels the first and last dates on the bottom axis
 * and installs a marker that shows a touched point's date, time and traffic.
 */
package com.torlanex.android.ui.other.chart;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import com.torlanex.android.ui.utils.UiHelper;
import com.torlanex.android.ui.views.chart.AxisLabel;
import com.torlanex.android.ui.views.chart.ChartPoint;
import com.torlanex.android.ui.views.chart.ChartSeries;
import com.torlanex.android.ui.views.chart.LineChart;
import com.torlanex.android.ui.views.chart.MarkerFormatter;

import java.util.Date;
import java.util.Map;

/**
 * Fills chart views with data.
 */
public final class PlotterFactory {

    private PlotterFactory() {
    }

    /**
     * Builders of the charts.
     */
    public static final class PlotterBuilder {

        private PlotterBuilder() {
        }

        /**
         * Plots traffic over time (bytes per date) as one line of a {@link LineChart}, with the
         * first and last date below it and the traffic of a touched point in its marker.
         */
        public static final class LineChartBuilder {

            /**
             * Formats dates with an abbreviated month; the marker adds FORMAT_SHOW_TIME on top of
             * these flags.
             */
            private static final int DATE_FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

            private final Context context;
            private final LineChart chart;

            /**
             * These fields are read only inside plot, so they must be set before calling it. A
             * null map gives an empty line.
             */
            public Map<Date, Long> data;
            public int startColor;
            public int gridColor;
            public int backgroundColor;

            public LineChartBuilder(Context context, LineChart chart) {
                this.context = context;
                this.chart = chart;
            }

            /**
             * Replaces what the chart shows with the data.
             */
            public void plot() {
                // Clearing first means each plot replaces the previous line and labels rather than
                // adding to them.
                chart.clear();
                chart.setBackgroundColor(backgroundColor);
                chart.setGridColor(gridColor);

                ChartSeries series = new ChartSeries();
                series.color = startColor;
                // The shadow radius is twice the series' stroke width.
                series.shadowRadius = series.strokeWidth * 2;
                series.initPaint();
                series.paint.setColor(startColor);
                if (data != null) {
                    // Points are added in the map's iteration order, and the bounds are widened by
                    // each entry.
                    for (Map.Entry<Date, Long> entry : data.entrySet()) {
                        // X is the date in epoch milliseconds and y is the byte count.
                        long x = entry.getKey().getTime();
                        long y = entry.getValue();
                        series.points.add(new ChartPoint(x, y));
                        series.minX = Math.min(series.minX, x);
                        series.maxX = Math.max(series.maxX, x);
                        series.minY = Math.min(series.minY, y);
                        series.maxY = Math.max(series.maxY, y);
                    }
                }
                // The series is added even when it has no points.
                chart.addLine(series);
                // The labels depend on the bounds, which only mean something once a point is
                // present.
                if (!series.points.isEmpty()) {
                    chart.addBottomLabel(new AxisLabel(series.minX, 0, this::formatDate));
                    // The last date is aligned to the text end so it stays inside the right edge.
                    chart.addBottomLabel(new AxisLabel(series.maxX, View.TEXT_ALIGNMENT_TEXT_END, this::formatDate));
                }
                chart.setChartMarkerFormatter(new MarkerFormatter(context, DATE_FLAGS | DateUtils.FORMAT_SHOW_TIME) {
                    @Override
                    public String formatValue(long value) {
                        // Marker values are bytes, shown in a readable traffic unit.
                        return UiHelper.formatTraffic(context, value);
                    }
                });
                // Invalidating makes the chart redraw with the new series, labels and marker.
                chart.invalidate();
            }

            private String formatDate(long time) {
                return DateUtils.formatDateTime(context, time, DATE_FLAGS);
            }
        }
    }
}
