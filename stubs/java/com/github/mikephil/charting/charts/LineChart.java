// Stand-in for MPAndroidChart's LineChart (library not served): a View that keeps its data sets
// and draws them plainly: the axes box, range labels and one polyline per data set in its colour,
// scaled to the data's range or to the left axis's minimum/maximum when set. A touch puts the
// marker on the nearest entry. No zoom or scroll.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final float dp;
    private LineData data;
    private MarkerView marker;
    private boolean scaleEnabled = true;
    private float phaseX = 1f;
    private Entry highlighted;
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
    }

    /** Drops the data and redraws the empty chart. */
    public void clear() {
        setData(null);
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    /** Kept only: the stand-in neither zooms nor scrolls. */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** Reveals the data sets from left to right over the given time. */
    public void animateX(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(a -> {
            phaseX = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** Sets the content box and the value ranges it shows. */
    private void fit() {
        content.set(32 * dp, 16 * dp, getWidth() - 32 * dp, getHeight() - 20 * dp);
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (xMin > xMax) {
            xMin = yMin = 0f;
            xMax = yMax = 1f;
        }
        if (axisLeft.getAxisMinimum() != null) yMin = axisLeft.getAxisMinimum();
        if (axisLeft.getAxisMaximum() != null) yMax = axisLeft.getAxisMaximum();
        if (xMax <= xMin) xMax = xMin + 1f;
        if (yMax <= yMin) yMax = yMin + 1f;
    }

    private float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    private static String label(float v) {
        return String.valueOf(Math.round(v * 10) / 10f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        fit();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(Color.GRAY);
        canvas.drawRect(content, paint);
        if (xAxis.isDrawGridLinesEnabled()) {
            for (int i = 1; i < 4; i++) {
                float x = content.left + content.width() * i / 4;
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        paint.setColor(xAxis.getTextColor());
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(10 * dp);
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            float y = bottom ? content.bottom + 12 * dp : content.top - 4 * dp;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label(xMin), content.left, y, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label(xMax), content.right, y, paint);
        }
        drawYLabels(canvas, axisLeft, content.left - 4 * dp, Paint.Align.RIGHT);
        drawYLabels(canvas, axisRight, content.right + 4 * dp, Paint.Align.LEFT);
        paint.setTextAlign(Paint.Align.LEFT);
        List<LineDataSet> sets = data == null ? null : data.getDataSets();
        if (sets != null) {
            for (LineDataSet set : sets) drawSet(canvas, set);
            if (legend.isEnabled()) {
                float x = content.left;
                for (LineDataSet set : sets) {
                    if (set.getLabel() == null) continue;
                    paint.setColor(set.getColor());
                    canvas.drawText(set.getLabel(), x, getHeight() - 2 * dp, paint);
                    x += paint.measureText(set.getLabel()) + 8 * dp;
                }
            }
        }
        if (marker != null && highlighted != null) {
            float x = px(highlighted.getX());
            float y = py(highlighted.getY());
            MPPointF offset = marker.getOffsetForDrawingAtPoint(x, y);
            canvas.save();
            canvas.translate(x + offset.x, y + offset.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) return;
        paint.setColor(axis.getTextColor());
        paint.setTextAlign(align);
        canvas.drawText(label(yMax), x, content.top + 10 * dp, paint);
        canvas.drawText(label(yMin), x, content.bottom, paint);
    }

    private void drawSet(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getEntries();
        int count = (int) Math.ceil(entries.size() * phaseX);
        Path path = new Path();
        for (int i = 0; i < count; i++) {
            Entry e = entries.get(i);
            if (i == 0) path.moveTo(px(e.getX()), py(e.getY()));
            else path.lineTo(px(e.getX()), py(e.getY()));
        }
        paint.setColor(set.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * dp);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            Entry e = entries.get(i);
            if (set.isDrawCirclesEnabled()) canvas.drawCircle(px(e.getX()), py(e.getY()), 3 * dp, paint);
            if (set.isDrawValuesEnabled()) canvas.drawText(label(e.getY()), px(e.getX()), py(e.getY()) - 5 * dp, paint);
        }
    }

    /** A touch or drag puts the marker on the entry nearest to it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (data == null || marker == null || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)) {
            return super.onTouchEvent(event);
        }
        fit();
        Entry best = null;
        int bestSet = -1;
        double bestDistance = Double.MAX_VALUE;
        List<LineDataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            for (Entry e : sets.get(i).getEntries()) {
                double d = Math.hypot(px(e.getX()) - event.getX(), py(e.getY()) - event.getY());
                if (d < bestDistance) {
                    bestDistance = d;
                    best = e;
                    bestSet = i;
                }
            }
        }
        if (best == null) return super.onTouchEvent(event);
        highlighted = best;
        marker.refreshContent(best, new Highlight(best.getX(), best.getY(), bestSet));
        invalidate();
        return true;
    }
}
