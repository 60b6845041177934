package com.torlanex.android.ui.views.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;

import com.torlanex.android.R;
import com.torlanex.android.ui.utils.ThemeLocaleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Line chart view.
 */
public class LineChart extends Chart {
    
    /**
     * Fraction of a segment's length used to place Bezier control points along the direction from
     * a point's predecessor to its successor.
     */
    private static final float SMOOTHNESS = 0.3f;
    private static final float MONOTONOUS_COEFFICIENT = 0.4f;
    /**
     * Pushes the closing edges of the shadow area far outside the view, so only the edge along the
     * series line stays visible.
     */
    private static final float OUTER_SHIFT = 100000000f;
    /**
     * Number of frames the marker takes to glide from the touched position to the selected data
     * point.
     */
    private static final int ANIMATION_STEPS_COUNT = 30;

    private List<ChartSeries> lines = new ArrayList<>(1);
    private ChartMarker marker;
    /**
     * Holds each rendered series and is reused by every later draw; only clear() empties it so
     * the chart is drawn again.
     */
    private final Map<ChartSeries, Bitmap> cachedBitmaps = new HashMap<>();
    private final Matrix fullViewportMatrix = new Matrix();
    private final Matrix chartViewportMatrix = new Matrix();
    /**
     * Scratch array reused in onDraw and drawLabels so drawing allocates no point arrays.
     */
    private float[] labelPoint = new float[2];
    /**
     * Nearest real data point, reported to the click listener and used for the marker text.
     */
    private ChartPoint selectedPoint = null;
    /**
     * Point interpolated at the touched x; the marker is drawn here and animated toward
     * selectedPoint.
     */
    private ChartPoint clickedPoint = null;
    private boolean insideScrollView;

    private int animationStepsCounter = ANIMATION_STEPS_COUNT;
    private long animationStepX;
    private long animationStepY;
    private boolean animate;

    /**
     * C'tor
     *
     * @param ctx Context.
     */
    public LineChart(Context ctx) {
        super(ctx);
        initPaints();
    }

    /**
     * C'tor
     *
     * @param ctx   Context.
     * @param attrs Attributes set.
     */
    public LineChart(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initPaints();
    }

    /**
     * C'tor
     *
     * @param ctx          Context.
     * @param attrs        Attributes set.
     * @param defStyleAttr Def style attribute.
     */
    public LineChart(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * C'tor
     *
     * @param ctx          Context.
     * @param attrs        Attributes set.
     * @param defStyleAttr Def style attribute.
     * @param defStyleRes  Def style resource.
     */
    public LineChart(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(ctx, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    /**
     * Adjusts control points for flat and monotonous parts of the curve.
     *
     * @param current  current point.
     * @param previous previous point.
     * @param next     next point.
     * @param cp1      first control point.
     * @param cp2      second control point.
     * @param prevLow  the previous segment was drawn as a straight line.
     * @param nextLow  the current point is the last one.
     */
    private void checkExtremeCase(ChartPoint current, ChartPoint previous, ChartPoint next, ControlPoint cp1, ControlPoint cp2,
                                  boolean prevLow, boolean nextLow) {
        // Next point at the same height: cp2 is moved to current.y so the curve arrives flat into
        // the straight segment that follows.
        boolean extremeCase = !nextLow && current.y == next.y;
        boolean edgeCase = !nextLow && ((previous.y > current.y && current.y > next.y) || (previous.y < current.y && current.y < next.y));

        // Inside a strictly rising or falling run the control points keep 0.4 of the segment
        // width. With previous.x = 0, current.x = 10 that gives cp1.x = 6 and cp2.x = 4; otherwise
        // they sit at 10 and 0.
        float coef = edgeCase ? MONOTONOUS_COEFFICIENT : 0f;

        if (prevLow) {
            cp1.x = current.x - (current.x - previous.x) * coef;
            cp1.y = previous.y;
        }
        if (extremeCase) {
            cp2.x = previous.x + (current.x - previous.x) * coef;
            cp2.y = current.y;
        }
    }
    
    /**
     * Closes the line into an area reaching past both ends and above maxY in chart units. Needs a
     * non-empty point list.
     */
    private void contourPath(Path path, ChartSeries data, float maxY) {
        List<ChartPoint> points = data.points;
        path.lineTo(data.maxX + OUTER_SHIFT, getLastPoint(points).y);
        path.lineTo(data.maxX + OUTER_SHIFT, maxY + OUTER_SHIFT);
        path.lineTo(getFirstPoint(points).x - OUTER_SHIFT, maxY + OUTER_SHIFT);
        path.lineTo(getFirstPoint(points).x - OUTER_SHIFT, getFirstPoint(points).y);
        path.lineTo(getFirstPoint(points).x, getFirstPoint(points).y);
    }

    /**
     * Creates shadow drawable.
     * 
     * @param data line data.
     * @param linePath line path.
     * @return shadow drawable or {@code null} if shadow should not be displayed.
     */
    private ShapeDrawable createShadowDrawable(ChartSeries data, Path linePath) {
        // A zero color int is fully transparent, and a non-positive radius gives no blur, so no
        // shadow is built.
        if (data.shadowRadius <= 0f || data.color == 0) {
            return null;
        }
        // The path is already in view pixels. PathShape scales it by bounds size over these
        // standard sizes, so changing either one shifts the shadow against the line.
        PathShape circle = new PathShape(linePath, fullDrawingRect.width() + getPaddingRight() + getPaddingLeft(), fullDrawingRect.height() + getPaddingTop() + getPaddingBottom());
        ShapeDrawable result = new ShapeDrawable(circle);
        result.setBounds(fullDrawingRect.left - getPaddingLeft(), fullDrawingRect.top - getPaddingTop(), fullDrawingRect.right + getPaddingRight(), fullDrawingRect.bottom + getPaddingBottom());
        Paint paint = result.getPaint();
        paint.setColor(data.color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(data.paint.getStrokeWidth());
        paint.setStrokeCap(Paint.Cap.ROUND);
        // OUTER blur paints only outside the filled area, which gives a glow along the line's
        // edge.
        paint.setMaskFilter(new BlurMaskFilter((data.shadowRadius), BlurMaskFilter.Blur.OUTER));
        return result;
    }

    /**
     * Draws chart.
     *
     * @param canvas Canvas.
     * @param data   Line data.
     */
    private void drawChart(Canvas canvas, ChartSeries data) {

        Bitmap cachedBitmap = cachedBitmaps.get(data);
        if (cachedBitmap != null) {
            canvas.drawBitmap(cachedBitmap, 0, 0, null);
            return;
        }

        // Created before the size check, so a series with fewer than two points leaves an empty
        // cached bitmap that later frames draw until clear().
        cachedBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        cachedBitmaps.put(data, cachedBitmap);
        Canvas bitmapCanvas = new Canvas(cachedBitmap);
        
        List<ChartPoint> points = data.points;
        // CollectionUtils.size counts null as 0.
        if (CollectionUtils.size(points) < 2) {
            return;
        }

        Paint paint = data.paint;
        Path path = new Path();

        // build the line path first, then close a copy of it into an area for the shadow

        float maxPointY = fillCubicBezierPath(path, points);
        // Copy taken before contourPath so the stroked line does not include the closing edges.
        Path linePath = new Path(path);
        contourPath(path, data, maxPointY);

        // Both paths go from chart units to view pixels only here; everything before works in data
        // values.
        path.transform(chartViewportMatrix);
        linePath.transform(chartViewportMatrix);

        ShapeDrawable shadowDrawable = createShadowDrawable(data, path);
        if (shadowDrawable != null) {
            shadowDrawable.draw(bitmapCanvas);
        }

        // Line is drawn after the shadow so it lies on top.
        bitmapCanvas.drawPath(linePath, paint);

        canvas.drawBitmap(cachedBitmap, 0, 0, null);
    }

    /**
     * Fills path with points describing cubic bezier curve.
     *
     * @param path   Path.
     * @param points Points.
     * @return maximum y value among the points reached by curve segments.
     */
    private float fillCubicBezierPath(Path path, List<ChartPoint> points) {
        // Requires at least one point.
        int size = points.size();
        ChartPoint previousPoint = getFirstPoint(points);

        ChartPoint current;

        path.moveTo(previousPoint.x, previousPoint.y);

        boolean curveBegun = false;

        // Only endpoints of curved segments update this; the first point and the ends of flat
        // segments are not counted.
        float maxPointY = 0;

        float radialSmoothnessX = 0f;
        float radialSmoothnessY = 0f;

        // Amount by which the last cp2y went below zero; it is moved into the next segment's cp1y.
        float carry = 0f;

        for (int i = 1; i < size; i++) {

            current = points.get(i);

            // Equal heights are drawn as a straight line, and curveBegun tells checkExtremeCase
            // that the previous segment was flat.
            if (current.y == previousPoint.y) {
                path.lineTo(current.x, current.y);
                curveBegun = true;
                previousPoint = current;

                continue;
            }

            // Length of the segment from previousPoint to current.
            float hypoAdjRatio = (float) Math.sqrt(Math.pow(current.x - previousPoint.x, 2) + Math.pow(current.y - previousPoint.y, 2));

            // Continues the tangent computed in the previous iteration, capped at the segment's
            // mid x so the two control points never cross. In the first iteration the tangent is
            // zero, so cp1 equals the start point.
            float cp1x = Math.min(previousPoint.x + radialSmoothnessX * hypoAdjRatio, (previousPoint.x + current.x) / 2);
            float cp1y = previousPoint.y + radialSmoothnessY * hypoAdjRatio;

            if (cp1y < 0) {
                cp1y = 0;
            }

            if (carry != 0) {
                cp1y += carry;
                carry = 0;
            }

            // For the last point, next is current itself, so its tangent is the direction of the
            // segment.
            boolean nextIsLast = (i == (size - 1));
            ChartPoint next = points.get(nextIsLast ? i : i + 1);

            float nextHypoAdjRatio = (float) Math.sqrt(Math.pow(next.x - previousPoint.x, 2) + Math.pow(next.y - previousPoint.y, 2));

            float differenceX = next.x - previousPoint.x;
            float differenceY = next.y - previousPoint.y;

            // Unit vector from previousPoint to next, scaled by SMOOTHNESS. Example: prev (0,0),
            // cur (10,10), next (20,10) gives 0.268 and 0.134, so cp2 = (6.21, 8.10). Kept as cp1
            // direction for the next segment.
            radialSmoothnessX = SMOOTHNESS * (differenceX / nextHypoAdjRatio);
            radialSmoothnessY = SMOOTHNESS * (differenceY / nextHypoAdjRatio);

            // Capped at the segment's mid x from the other side.
            float cp2x = Math.max(current.x - radialSmoothnessX * hypoAdjRatio, (previousPoint.x + current.x) / 2);
            float cp2y = current.y - radialSmoothnessY * hypoAdjRatio;

            if (cp2y < 0) {
                carry = cp2y;
                cp2y = 0;
            }

            ControlPoint cp1 = new ControlPoint(cp1x, cp1y);
            ControlPoint cp2 = new ControlPoint(cp2x, cp2y);

            // May overwrite cp1 and cp2 in place for flat or monotonous neighbours.
            checkExtremeCase(current, previousPoint, next, cp1, cp2, curveBegun, nextIsLast);

            path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, current.x, current.y);

            if (current.y > maxPointY) {
                maxPointY = current.y;
            }

            curveBegun = false;
            previousPoint = current;
        }

        return maxPointY;
    }

    /**
     * Fills path with straight line segments.
     *
     * @param path   Path.
     * @param points Points.
     * @return maximum y value of the points after the first one.
     */
    private float fillLinearPath(Path path, List<ChartPoint> points) {

        int size = points.size();
        ChartPoint current = getFirstPoint(points);

        path.moveTo(current.x, current.y);
        // Starts at 0 and skips the first point, the same as fillCubicBezierPath.
        float maxPointY = 0;

        for (int i = 1; i < size; i++) {
            current = points.get(i);
            path.lineTo(current.x, current.y);
            if (current.y > maxPointY) {
                maxPointY = current.y;
            }
        }

        path.setLastPoint(current.x, current.y);
        return maxPointY;
    }

    /**
     * Finds virtual point.
     *
     * @param points         Points.
     * @param nearestPoint   Nearest point.
     * @param screenPoint    Screen touch point.
     * @param step           Distance step.
     * @param nearestPointId Nearest point id.
     * @return point interpolated between the nearest point and its neighbour at the touched x.
     */
    private ChartPoint findVirtualPoint(List<ChartPoint> points, ChartPoint nearestPoint, float screenPoint, float step, int nearestPointId) {

        // Chart x units per view pixel, truncated by long division. For example 86,400,000 over
        // 1080 px gives 80,000. A range narrower than the width gives 0, so xValue is always the
        // first x.
        long unit = (getLastPoint(points).x - getFirstPoint(points).x) / getWidth();
        // The fraction of the touch x is dropped, and x is counted from the view's left edge.
        long xValue = getFirstPoint(points).x + (long) screenPoint * unit;

        int size = points.size();

        // At either end the only neighbour is taken; at least two points are needed.
        ChartPoint next = points.get(nearestPointId == size - 1 ? nearestPointId - 1 : nearestPointId + 1);
        ChartPoint previous = points.get(nearestPointId == 0 ? nearestPointId + 1 : nearestPointId - 1);

        // step is the signed touch offset from the nearest point; zero, negative or NaN selects
        // the neighbour on the other side.
        if (!(step > 0)) {
            next = previous;
        }

        boolean isNextLeft = next.x > nearestPoint.x;

        long dXAbs = isNextLeft ? next.x - nearestPoint.x : nearestPoint.x - next.x;
        long dYAbs = isNextLeft ? next.y - nearestPoint.y : nearestPoint.y - next.y;
        // Offset measured from whichever of the two points has the smaller x.
        long xDif = xValue - (isNextLeft ? nearestPoint.x : next.x);
        long yValue;
        long resultY;

        if (dXAbs != 0) {
            // Linear interpolation in long math. For left (0,100), right (10,200) and xDif 4:
            // 4*100/10 = 40, so y = 140.
            yValue = xDif * dYAbs / dXAbs;
        } else {
            yValue = 0;
        }

        resultY = (isNextLeft ? nearestPoint.y : next.y) + yValue;

        // A negative interpolated value falls back to the nearest point's y.
        if (resultY < 0) {
            resultY = nearestPoint.y;
        }
        return new ChartPoint(xValue, resultY);
    }

    /**
     * Gets half of the average distance between two points.
     *
     * @param points List of {@link ChartPoint} instances.
     * @return Half of the average distance.
     */
    private float getAverageDistance(List<ChartPoint> points) {
        // Needs at least two points. Example: x from 0 to 60 over 7 points gives 60/6 = 10, halved
        // to 5.
        int pointsSize = points.size() - 1;
        float result = (float) (points.get(pointsSize).x - points.get(0).x) / pointsSize;
        return result / 2;
    }

    /**
     * Gets nearest chart points from given pixel.
     *
     * @param xPixel Pixel X.
     * @param yPixel Pixel Y.
     * @return {@link Pair} instance (nearest point . virtual point) or null if no nearest point was found.
     */
    private Pair<ChartPoint, ChartPoint> getChartPointsFromPixel(float xPixel, float yPixel) {

        ChartPoint currentPoint;

        float[] span = new float[2];
        float xDif;
        // Upper bound in pixels for the first candidate.
        float screenDistance = 10000f;
        ChartPoint nearestPoint = null;
        ChartPoint virtualPoint = null;
        int potentialPointId = 0;

        for (ChartSeries item : lines) {
            // A series of fewer than two points, which drawChart draws as nothing, has no point to
            // select.
            if (CollectionUtils.size(item.points) < 2) {
                continue;
            }
            // Half the average gap, from chart units to pixels.
            span[0] = getAverageDistance(item.points);
            span[1] = 0;
            chartViewportMatrix.mapVectors(span);
            float stepX = span[0];
            List<ChartPoint> points = item.points;

            for (int i = 0, size = points.size(); i < size; i++) {
                currentPoint = points.get(i);

                span[0] = currentPoint.x;
                span[1] = currentPoint.y;

                chartViewportMatrix.mapPoints(span);

                xDif = getXDistance(xPixel, span[0]);
                float absXDif = Math.abs(xDif);

                if (absXDif > stepX || absXDif > screenDistance) {
                    continue;
                }

                // Stored with its sign; findVirtualPoint uses the sign to pick the side.
                screenDistance = xDif;
                nearestPoint = currentPoint;
                potentialPointId = i;
            }

            // No point close enough: the touch selects nothing.
            if (nearestPoint == null) {
                return null;
            }

            virtualPoint = findVirtualPoint(points, nearestPoint, xPixel, screenDistance, potentialPointId);
        }
        return new Pair<>(nearestPoint, virtualPoint);
    }

    /**
     * Gets first point from array.
     *
     * @param points Array list {@link ChartPoint}.
     * @return ChartPoint {@link ChartPoint}.
     */
    private ChartPoint getFirstPoint(List<ChartPoint> points) {
        return points.get(0);
    }

    /**
     * Get half line width.
     *
     * @param lineWidth Source width.
     * @return {@link Float} result half lineWidth.
     */
    private float getHalfLineWidth(float lineWidth) {
        // Adds the remainder to the half. Width 5 gives 2.5 + 1 = 3.5; width 4 gives 2.
        return lineWidth / 2 + (lineWidth % 2);
    }

    /**
     * Gets last point from array.
     *
     * @param points Array list {@link ChartPoint}.
     * @return ChartPoint {@link ChartPoint}.
     */
    private ChartPoint getLastPoint(List<ChartPoint> points) {
        return points.get(points.size() - 1);
    }

    /**
     * Gets X distance.
     *
     * @param x      Screen X coordinate.
     * @param pointX Point X coordinate.
     * @return Distance.
     */
    private static float getXDistance(float x, float pointX) {
        return x - pointX;
    }

    /**
     * Initiates matrices.
     */
    private void initMatrices() {
        float axisXUnit;
        float axisYUnit;
        // Float.MIN_VALUE is the smallest positive float. A flat axis then scales to Infinity,
        // which is reset to 0 below.
        float axisXLenMax = Float.MIN_VALUE;
        float axisYLenMax = Float.MIN_VALUE;
        float xMin = Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE;
        float lineWidth = 0f;

        for (ChartSeries item : lines) {
            if (item.minX < xMin) {
                xMin = item.minX;
            }
            if (item.minY < yMin) {
                yMin = item.minY;
            }
            float axisXLen = item.maxX - item.minX;

            if (axisXLen > axisXLenMax) {
                axisXLenMax = axisXLen;
            }

            float axisYLen = item.maxY - item.minY;

            if (axisYLen > axisYLenMax) {
                axisYLenMax = axisYLen;
            }

            if (item.paint.getStrokeWidth() > lineWidth) {
                lineWidth = item.paint.getStrokeWidth();
            }
        }

        // screen pixels per chart unit on each axis

        axisXUnit = chartDrawingRect.width() / axisXLenMax;
        // The line width is added to the y range so a stroke at the extreme values is not cut by
        // the rect edges.
        axisYUnit = (chartDrawingRect.height() + lineWidth) / axisYLenMax;

        if (Float.isInfinite(axisXUnit)) {
            axisXUnit = 0f;
        }

        if (Float.isInfinite(axisYUnit)) {
            axisYUnit = 0f;
        }

        // post* calls accumulate, so this must run only on reset matrices. Order: move the minimum
        // to the origin, scale with y flipped so larger values go up, then move to the rect's
        // bottom-left.
        chartViewportMatrix.postTranslate(-xMin, -yMin);
        chartViewportMatrix.postScale(axisXUnit, -axisYUnit);
        // Lifted by half the line width so a stroke at minY stays inside the rect.
        chartViewportMatrix.postTranslate(chartDrawingRect.left, chartDrawingRect.top + chartDrawingRect.height() - getHalfLineWidth(lineWidth));

        fullViewportMatrix.postTranslate(-xMin, -yMin);
        fullViewportMatrix.postScale(axisXUnit, -axisYUnit);
        // Used only for axis labels, so no line-width offset is applied.
        fullViewportMatrix.postTranslate(fullDrawingRect.left, fullDrawingRect.top + fullDrawingRect.height());
    }

    /**
     * Prepares smooth moving animation.
     */
    private void prepareAnimation() {
        if (selectedPoint == null || clickedPoint == null) {
            return;
        }

        animate = true;
        animationStepsCounter = ANIMATION_STEPS_COUNT;

        // Long division drops the remainder. A 100-unit gap moves 3 per step and stops 10 short.
        animationStepX = (selectedPoint.x - clickedPoint.x) / ANIMATION_STEPS_COUNT;
        animationStepY = (selectedPoint.y - clickedPoint.y) / ANIMATION_STEPS_COUNT;
    }

    /**
     * Adds line data.
     *
     * @param points Line data.
     */
    public void addLine(ChartSeries points) {
        lines.add(points);
    }

    @Override
    public void clear() {
        // Reset matrices are identity, so onDraw rebuilds them; no cached bitmap makes the chart
        // render again.
        super.clear();
        lines.clear();
        selectedPoint = null;
        cachedBitmaps.clear();
        chartViewportMatrix.reset();
        fullViewportMatrix.reset();
    }

    @Override
    protected void drawLabels(Canvas canvas) {
        super.drawLabels(canvas);

        // Labels keep the mapped x of their value but always share this baseline.
        float y = fullDrawingRect.bottom - getBaselineHeight(labelPaint);

        for (AxisLabel item : bottomLabels) {

            labelPoint[0] = item.value;
            labelPoint[1] = 0;
            fullViewportMatrix.mapPoints(labelPoint);

            labelPoint[1] = y;
            
            float textWidth = getTextWidth(labelPaint, item.formatLabel());

            switch (item.alignment) {
                // end-aligned
                case TEXT_ALIGNMENT_TEXT_END:
                    labelPoint[0] -= textWidth;
                    labelPoint[0] -= getPaddingRight();
                    labelPoint[0] -= 1;
                    break;

                // centered
                case TEXT_ALIGNMENT_CENTER:
                    labelPoint[0] -= textWidth / 2;
                    break;

                default:
                    labelPoint[0] += getPaddingLeft();
            }

            canvas.drawText(item.formatLabel(), labelPoint[0], labelPoint[1], labelPaint);
        }
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        Context ctx = getContext();

        int chartLineColor = ThemeLocaleUtils.getThemeAttrData(ctx, R.attr.chartLineColor);
        int labelBackgroundColor = ThemeLocaleUtils.getThemeAttrData(ctx, R.attr.chartLabelBackground);

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(chartLineColor);

        marker = new ChartMarker();
        marker.backgroundPaint.setColor(labelBackgroundColor);
        marker.borderPaint.setColor(labelBackgroundColor);

        int mainTextColor = ThemeLocaleUtils.getThemeAttrData(ctx, R.attr.mainTextColorInverted);
        marker.textPaint.setColor(mainTextColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Builds the matrices on the first draw after construction or clear(), because reset
        // matrices are identity.
        if (chartViewportMatrix.isIdentity() || fullViewportMatrix.isIdentity()) {
            initMatrices();
        }
        for (ChartSeries item : lines) {
            drawChart(canvas, item);
        }
        if (selectedPoint != null) {

            if (clickedPoint != null) {
                labelPoint[0] = clickedPoint.x;
                labelPoint[1] = clickedPoint.y;
            } else {
                labelPoint[0] = selectedPoint.x;
                labelPoint[1] = selectedPoint.y;
            }
            chartViewportMatrix.mapPoints(labelPoint);

            // The shift binds after the minus, so the top end is (chartDrawingRect.top -
            // fullDrawingRect.top) / 2. With 40 and 0 that gives 20.
            canvas.drawLine(labelPoint[0], chartDrawingRect.bottom, labelPoint[0], chartDrawingRect.top - fullDrawingRect.top >> 1, marker.borderPaint);

            String markerText;
            if (marker.formatter != null) {
                // Time and value go on two lines that ChartMarker splits at the newline.
                markerText = marker.formatter.formatTime(selectedPoint.x) + "\n" + marker.formatter.formatValue(selectedPoint.y);
            } else {
                markerText = Long.toString(selectedPoint.y);
            }

            marker.drawMarker(canvas, markerText, labelPoint[0], labelPoint[1], chartDrawingRect.width());
        }

        // Each frame moves clickedPoint one step and requests another frame until the counter
        // reaches 0.
        if (animate) {
            if (animationStepsCounter == 0) {
                animate = false;
            } else {
                animationStepsCounter--;
                // Moves the interpolated point object in place.
                clickedPoint.x += animationStepX;
                clickedPoint.y += animationStepY;
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move both reselect, so dragging moves the marker.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Stops a running glide so the new touch position is not moved.
            animate = false;
            Pair<ChartPoint, ChartPoint> pair = getChartPointsFromPixel(event.getX(), event.getY());
            if (pair != null) {
                selectedPoint = pair.first;
                clickedPoint = pair.second;
            }
            // Inside a scroll view the glide starts on every down or move, since a parent that
            // takes over the gesture sends ACTION_CANCEL instead of ACTION_UP.
            if (insideScrollView) {
                prepareAnimation();
            }
            invalidate();
            // Reports the previous selection again when this touch found no point.
            if (valueClickListener != null && selectedPoint != null) {
                valueClickListener.onValueClick(selectedPoint);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            prepareAnimation();
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setChartMarkerFormatter(MarkerFormatter formatter) {
        marker.formatter = formatter;
    }

    /**
     * Sets flag that chart will be placed inside scroll view.
     * 
     * @param insideScrollView boolean value.
     */
    public void setInsideScrollView(boolean insideScrollView) {
        this.insideScrollView = insideScrollView;
    }

    /**
     * Control point.
     */
    final class ControlPoint {

        float x;
        float y;

        /**
         * C'tor
         *
         * @param x X.
         * @param y Y.
         */
        ControlPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
