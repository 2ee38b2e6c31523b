/*
 * Stand-in for MPAndroidChart (com.github.mikephil:MPAndroidChart, not served by the registries
 * this build reaches): only the members this project calls. A renderer: it keeps what it is given.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Keeps the data and settings it is given and draws each data set as a plain polyline: x by entry
 * index across the width, y over the left axis range (0..100 when none is set).
 */
public class LineChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean touchEnabled;
    private boolean dragEnabled;
    private boolean scaleEnabled;
    private boolean highlightPerDragEnabled;
    private boolean drawGridBackground;
    private boolean pinchZoom;
    private float dragDecelerationFrictionCoef;
    private int animationMillis;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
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

    /**
     * Like the other gesture setters here, this only stores its flag, and nothing in this stub
     * reads it, so touch, drag, scaling and pinch zoom do nothing, unlike MPAndroidChart.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /**
     * Only stores the duration and redraws at once, where MPAndroidChart runs an animation.
     */
    public void animateX(int durationMillis) {
        animationMillis = durationMillis;
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        // With no minimum or maximum set, this stub uses 0 and 100, unlike MPAndroidChart, which
        // fits the range to the data; points also go by entry index, not their x value.
        float min = Float.isNaN(axisLeft.getAxisMinimum()) ? 0f : axisLeft.getAxisMinimum();
        float max = Float.isNaN(axisLeft.getAxisMaximum()) ? 100f : axisLeft.getAxisMaximum();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth());
            float step = set.getEntryCount() > 1 ? getWidth() / (float) (set.getEntryCount() - 1) : 0f;
            for (int j = 1; j < set.getEntryCount(); j++) {
                Entry from = set.getEntryForIndex(j - 1);
                Entry to = set.getEntryForIndex(j);
                canvas.drawLine((j - 1) * step, yOf(from.getY(), min, max), j * step, yOf(to.getY(), min, max), linePaint);
            }
        }
    }

    private float yOf(float value, float min, float max) {
        return getHeight() - (value - min) / (max - min) * getHeight();
    }
}
