package com.torlanex.android.ui.views.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.torlanex.commons.text.TextUtils2;

import java.util.List;

/**
 * Marker.
 */
public final class ChartMarker {

    /**
     * Used as inner padding, as corner radius and as the gap from the marker line.
     */
    private float padding = Chart.convertDpToPixel(4);
    private float cachedTextHeight = 0f;

    /**
     * Background paint.
     */
    Paint backgroundPaint;

    /**
     * Text paint.
     */
    Paint textPaint;

    /**
     * Paint for the vertical marker line.
     */
    Paint borderPaint;

    /**
     * Marker formatter
     */
    MarkerFormatter formatter;

    /**
     * C'tor
     */
    ChartMarker() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextSize(Chart.convertDpToPixel(11f));

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3.5f);
    }

    /**
     * Measures height if it is not cached.
     *
     * @param text text to draw.
     * @return measured height;
     */
    private float measureHeight(String text) {

        synchronized (this) {
            // Measured once from the first text. Later texts with a different line count keep the
            // first height.
            if (!(cachedTextHeight > 0)) {
                List<String> splittedText = TextUtils2.split(text, "\n", true);
                cachedTextHeight = Chart.getTextHeight(textPaint) * splittedText.size() + padding * 2;
            }

            return cachedTextHeight;
        }
    }

    /**
     * Draws marker on given point.
     *
     * @param canvas Canvas.
     * @param text   Text to draw.
     * @param x      X coordinate of the point.
     * @param y      Y coordinate of the point.
     * @param width  Max width.
     */
    void drawMarker(Canvas canvas, String text, float x, float y, float width) {

        float xShift = 1;
        float yShift = 2;

        float textHeight = measureHeight(text);
        float textWidth = Chart.getTextWidth(textPaint, text);
        float markerWidth = textWidth + padding * 2;
        
        float yPosition = y - textHeight;
        float xPosition;

        // Box goes right of the line, one padding away, when it fits within width, otherwise to
        // the left.
        if (x + padding + markerWidth <= width) {
            xPosition = x + padding;
        } else {
            xPosition = x - markerWidth - padding;
        }

        // When the point is less than three box heights from the top, the box is moved down to
        // center on the point.
        if ((y - textHeight * 3) < 0) {
            yPosition = y - Math.round(textHeight / 2f);
        }

        canvas.drawRoundRect(xPosition, yPosition, xPosition + markerWidth, yPosition + textHeight, padding, padding, backgroundPaint);

        List<String> splittedText = TextUtils2.split(text, "\n", true);
        for (int i = 0; i < splittedText.size(); i++) {
            canvas.drawText(splittedText.get(i), xPosition + padding - xShift, yPosition + (textHeight - padding * 2) / splittedText.size() * (i + 1) + yShift, textPaint);
        }
    }
}
