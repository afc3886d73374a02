// Stand-in for the chart library's PieChart: draws one PieDataSet as a ring of labelled slices
// and lets a tap highlight a slice (or clear it), telling an OnChartValueSelectedListener.
// Angles follow the canvas: 0 = 3 o'clock, growing clockwise; slices start at the rotation angle.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class PieChart extends View {

    private final Legend legend = new Legend();
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private PieData data;
    private OnChartValueSelectedListener listener;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    private boolean highlightPerTapEnabled = true;
    /** x index of the highlighted slice, or -1 for none. */
    private int highlighted = -1;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.STROKE);
        holePaint.setColor(Color.WHITE);
        circlePaint.setColor(Color.argb(100, 255, 255, 255));
        circlePaint.setStyle(Paint.Style.STROKE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Hole radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    public void setHoleColor(int color) {
        holePaint.setColor(color);
        invalidate();
    }

    /** Outer radius of the translucent ring around the hole, in percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
        invalidate();
    }

    /** This chart draws no description. */
    public void setDescription(String description) {
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float degrees) {
        rotationAngle = degrees;
        invalidate();
    }

    /** This chart never rotates by touch. */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Highlights the first given slice; null (or empty) clears it. Does not call the listener. */
    public void highlightValues(Highlight[] highlights) {
        highlighted = highlights == null || highlights.length == 0 ? -1 : highlights[0].getXIndex();
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Half the smaller side less the selection shift. */
    private float radius() {
        float shift = data == null ? 0f : dp(data.getDataSetByIndex(0).getSelectionShift());
        return Math.min(getWidth(), getHeight()) / 2f - shift;
    }

    private static float total(List<Entry> entries) {
        float total = 0f;
        for (Entry e : entries) {
            total += e.getVal();
        }
        return total;
    }

    private static int colorAt(List<Integer> colors, int i) {
        return colors.get(i % colors.size());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSetByIndex(0);
        List<Entry> entries = set.getYVals();
        float total = total(entries);
        if (entries.isEmpty() || total <= 0f) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = radius();
        float shift = dp(set.getSelectionShift());

        // Slices go on a layer so the gaps and the hole can be cut out to transparent.
        int layer = canvas.saveLayer(null, null);
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = 360f * e.getVal() / total;
            float offset = e.getXIndex() == highlighted ? shift : 0f;
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = cx + offset * (float) Math.cos(mid);
            float y = cy + offset * (float) Math.sin(mid);
            oval.set(x - radius, y - radius, x + radius, y + radius);
            slicePaint.setColor(colorAt(set.getColors(), i));
            canvas.drawArc(oval, angle, sweep, true, slicePaint);
            angle += sweep;
        }
        if (entries.size() > 1 && set.getSliceSpace() > 0f) {
            // A line of slice-space width along each slice's start edge makes an even gap.
            clearPaint.setStrokeWidth(dp(set.getSliceSpace()));
            angle = rotationAngle;
            for (Entry e : entries) {
                double a = Math.toRadians(angle);
                float reach = radius + shift + 1f;
                canvas.drawLine(cx, cy, cx + reach * (float) Math.cos(a),
                        cy + reach * (float) Math.sin(a), clearPaint);
                angle += 360f * e.getVal() / total;
            }
        }
        float hole = radius * holeRadius / 100f;
        clearPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, hole, clearPaint);
        clearPaint.setStyle(Paint.Style.STROKE);
        canvas.restoreToCount(layer);

        canvas.drawCircle(cx, cy, hole, holePaint);
        float outer = radius * transparentCircleRadius / 100f;
        if (outer > hole) {
            circlePaint.setStrokeWidth(outer - hole);
            canvas.drawCircle(cx, cy, (outer + hole) / 2f, circlePaint);
        }
        drawLabels(canvas, set, entries, total, cx, cy, radius, hole, shift);
    }

    /** Each slice's x label (and its value if drawValues) at the middle of the slice. */
    private void drawLabels(Canvas canvas, PieDataSet set, List<Entry> entries, float total,
            float cx, float cy, float radius, float hole, float shift) {
        labelPaint.setTextSize(dp(data.getValueTextSize()));
        labelPaint.setTypeface(data.getValueTypeface());
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        List<Integer> textColors = set.getValueTextColors();
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = 360f * e.getVal() / total;
            double mid = Math.toRadians(angle + sweep / 2f);
            float r = (radius + hole) / 2f + (e.getXIndex() == highlighted ? shift : 0f);
            float x = cx + r * (float) Math.cos(mid);
            float y = cy + r * (float) Math.sin(mid);
            labelPaint.setColor(textColors != null ? colorAt(textColors, i) : data.getValueTextColor());
            String label = data.getXVals().get(e.getXIndex());
            if (data.isDrawValuesEnabled()) {
                canvas.drawText(label, x, y - fm.descent, labelPaint);
                canvas.drawText(String.valueOf(e.getVal()), x, y - fm.ascent, labelPaint);
            } else {
                canvas.drawText(label, x, y - (fm.ascent + fm.descent) / 2f, labelPaint);
            }
            angle += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!highlightPerTapEnabled || data == null) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            tap(ev.getX(), ev.getY());
        }
        return true;
    }

    /**
     * A tap on a slice that is not highlighted highlights it and reports it; a tap on the
     * highlighted slice, or off the ring (outside the radius or inside the hole), clears it.
     */
    private void tap(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float distance = (float) Math.hypot(dx, dy);
        float radius = radius();
        Entry e = null;
        if (distance <= radius && distance >= radius * holeRadius / 100f) {
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            e = entryAt(((angle - rotationAngle) % 360f + 360f) % 360f);
        }
        if (e == null || e.getXIndex() == highlighted) {
            highlighted = -1;
            invalidate();
            if (listener != null) {
                listener.onNothingSelected();
            }
        } else {
            highlighted = e.getXIndex();
            invalidate();
            if (listener != null) {
                listener.onValueSelected(e, 0, new Highlight(highlighted));
            }
        }
    }

    /** The entry whose slice covers the given angle, measured clockwise from the first slice. */
    private Entry entryAt(float angle) {
        List<Entry> entries = data.getDataSetByIndex(0).getYVals();
        float total = total(entries);
        float end = 0f;
        for (Entry e : entries) {
            end += 360f * e.getVal() / total;
            if (angle < end) {
                return e;
            }
        }
        return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }
}
