package com.torlanex.android.ui.views.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the chart views: the drawing rectangles (the whole view inside its padding, and the
 * part above the bottom labels where the data goes), the bottom axis labels and the listener of
 * taps on values.
 */
public abstract class Chart extends View {

    /**
     * Listener of a tap on a value of the chart.
     */
    public interface ValueClickListener {
        void onValueClick(ChartPoint point);
    }

    /** The view inside its padding. */
    protected final Rect fullDrawingRect = new Rect();
    /** The part of fullDrawingRect above the bottom labels. */
    protected final Rect chartDrawingRect = new Rect();
    protected Paint labelPaint;
    protected final List<AxisLabel> bottomLabels = new ArrayList<>();
    protected ValueClickListener valueClickListener;
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * @return pixels of the dp value on this device's screen
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * @return height of a line of text of the paint
     */
    public static float getTextHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    /**
     * @return width of the text drawn with the paint
     */
    public static float getTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }

    /**
     * @return how far text of the paint reaches below its baseline
     */
    public static float getBaselineHeight(Paint paint) {
        return paint.getFontMetrics().descent;
    }

    private void init() {
        // Clickable, so the moves and the release of a touch reach onTouchEvent.
        setClickable(true);
    }

    /**
     * Adds a label below the chart.
     */
    public void addBottomLabel(AxisLabel label) {
        bottomLabels.add(label);
    }

    public void setValueClickListener(ValueClickListener listener) {
        valueClickListener = listener;
    }

    /**
     * Sets the colour of the labels and of the line below the chart.
     */
    public void setGridColor(int color) {
        gridPaint.setColor(color);
        if (labelPaint != null) {
            labelPaint.setColor(color);
        }
    }

    /**
     * Removes the labels.
     */
    public void clear() {
        bottomLabels.clear();
        invalidate();
    }

    /**
     * Draws the labels; the base has none of its own.
     */
    protected void drawLabels(Canvas canvas) {
    }

    protected void initPaints() {
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(convertDpToPixel(11));
    }

    public abstract void setChartMarkerFormatter(MarkerFormatter formatter);

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fullDrawingRect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
        chartDrawingRect.set(fullDrawingRect);
        if (labelPaint != null) {
            chartDrawingRect.bottom -= (int) (getTextHeight(labelPaint) + convertDpToPixel(4));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(chartDrawingRect.left, chartDrawingRect.bottom, chartDrawingRect.right, chartDrawingRect.bottom, gridPaint);
        drawLabels(canvas);
    }
}
