// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// bars side by side at each index, one per data set, scaled to the highest value, with the x
// axis labels below them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws each data set's bars in an equal slot per x index, splitting the slot among the sets and
 * scaling heights to the largest y; taps pick the last set's entry in that slot, and the left and
 * right y axes are kept but never drawn, unlike MPAndroidChart.
 */
public class BarChart extends Chart {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private BarData mData;
    private float mExtraBottomOffset;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public BarData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    // Shadows, values above bars, the grid background, zoom and drag are not drawn or offered
    // by this stand-in.
    public void setDrawBarShadow(boolean enabled) {}

    public void setDrawValueAboveBar(boolean enabled) {}

    public void setMaxVisibleValueCount(int count) {}

    public void setPinchZoom(boolean enabled) {}

    public void setScaleEnabled(boolean enabled) {}

    public void setDoubleTapToZoomEnabled(boolean enabled) {}

    public void setDragEnabled(boolean enabled) {}

    public void setDrawGridBackground(boolean enabled) {}

    @Override
    protected int entryCount() {
        int count = 0;
        if (mData != null)
            for (IBarDataSet set : mData.getDataSets())
                count = Math.max(count, set.getEntries().size());
        return count;
    }

    @Override
    protected Entry entryAt(float x, float y) {
        int index = (int) (x / getWidth() * entryCount());
        // The last data set is the one drawn in front.
        IBarDataSet front = mData.getDataSets().get(mData.getDataSets().size() - 1);
        return index >= 0 && index < front.getEntries().size() ? front.getEntries().get(index) : null;
    }

    @Override
    protected int indexOf(Entry entry) {
        return (int) entry.getX();
    }

    @Override
    protected void drawData(Canvas canvas) {
        int count = entryCount();
        float max = 0;
        for (IBarDataSet set : mData.getDataSets())
            for (BarEntry entry : set.getEntries())
                max = Math.max(max, entry.getY());
        float labelSpace = mXAxis.isDrawLabelsEnabled() ? mPaint.getTextSize() * 1.5f : 0;
        float bottom = getHeight() - labelSpace - mExtraBottomOffset;
        float slot = getWidth() / (float) count;
        int sets = mData.getDataSets().size();
        for (int s = 0; s < sets; s++) {
            IBarDataSet set = mData.getDataSets().get(s);
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry entry = set.getEntries().get(i);
                float height = max > 0 ? entry.getY() / max * bottom : 0;
                float left = entry.getX() * slot + slot * s / sets;
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(left, bottom - height, left + slot / sets, bottom, mPaint);
            }
        }
        // The x labels always run along the bottom edge, whatever XAxis position is set;
        // MPAndroidChart places them by that position.
        if (mXAxis.isDrawLabelsEnabled()) {
            mPaint.setColor(0xFF000000);
            for (int i = 0; i < count; i++)
                canvas.drawText(mXAxis.label(i), i * slot, getHeight() - mExtraBottomOffset, mPaint);
        }
    }
}
