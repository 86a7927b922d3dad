// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// the slices of one data set around a ring from the rotation angle, with the hole and the
// centre text drawn inside.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * Draws one data set as sectors from the rotation angle, each sweeping its share of the max angle,
 * then covers the centre with the hole and the centre text; slice values are never written on the
 * chart, unlike MPAndroidChart.
 */
public class PieChart extends Chart {
    private PieData mData;
    private CharSequence mCenterText = "";
    private boolean mDrawCenterText = true;
    private boolean mDrawHole = true;
    private int mHoleColor = 0xFFFFFFFF;
    private float mHoleRadius = 50f;
    private float mRotationAngle = 270f;
    private float mMaxAngle = 360f;
    private boolean mHighlightPerTap = true;
    private boolean mUsePercentValues;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    public PieData getData() {
        return mData;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /** In percent of the radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setMaxAngle(float angle) {
        mMaxAngle = angle;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    /** Slices are always drawn as shares of the total; this is kept for the caller. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    // Entry labels, the transparent circle, offsets, rotation by touch and its friction are not
    // drawn or offered by this stand-in.
    public void setDrawEntryLabels(boolean enabled) {}

    public void setExtraOffsets(float left, float top, float right, float bottom) {}

    public void setRotationEnabled(boolean enabled) {}

    public void setDragDecelerationFrictionCoef(float coefficient) {}

    public void setTransparentCircleAlpha(int alpha) {}

    public void setTransparentCircleColor(int color) {}

    public void setTransparentCircleRadius(float percent) {}

    private List<PieEntry> entries() {
        return mData.getDataSet().getEntries();
    }

    private float total() {
        float total = 0;
        for (PieEntry entry : entries())
            total += entry.getValue();
        return total;
    }

    @Override
    protected int entryCount() {
        return mData == null ? 0 : entries().size();
    }

    @Override
    protected Entry entryAt(float x, float y) {
        if (!mHighlightPerTap || total() <= 0)
            return null;
        // Only the angle decides the slice, so a tap outside the circle still selects one;
        // MPAndroidChart selects nothing beyond the radius.
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        float along = (float) (((angle - mRotationAngle) % 360 + 360) % 360);
        float start = 0;
        for (PieEntry entry : entries()) {
            start += entry.getValue() / total() * mMaxAngle;
            if (along < start)
                return entry;
        }
        return null;
    }

    @Override
    protected int indexOf(Entry entry) {
        return entries().indexOf(entry);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float total = total();
        float start = mRotationAngle;
        for (int i = 0; i < entries().size(); i++) {
            float sweep = total > 0 ? entries().get(i).getValue() / total * mMaxAngle : 0;
            mPaint.setColor(mData.getDataSet().getColor(i));
            canvas.drawArc(oval, start, Math.max(0, sweep - mData.getDataSet().getSliceSpace() / 2), true, mPaint);
            start += sweep;
        }
        if (mDrawHole) {
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, radius * mHoleRadius / 100f, mPaint);
        }
        if (mDrawCenterText && mCenterText != null) {
            mPaint.setColor(0xFF000000);
            String[] lines = mCenterText.toString().split("\n");
            for (int i = 0; i < lines.length; i++)
                canvas.drawText(lines[i], cx - mPaint.measureText(lines[i]) / 2, cy + (i - (lines.length - 1) / 2f) * mPaint.getTextSize() * 1.2f, mPaint);
        }
    }
}
