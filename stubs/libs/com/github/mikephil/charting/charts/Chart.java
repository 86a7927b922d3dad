// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// what both charts share: their data, the text shown without data, the legend, the description,
// the tap listener and the highlighted entry. Taps select the entry under the finger; there is
// no zoom, drag or animation (animateXY just redraws).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Keeps what both chart views share, drawing the no-data text when entryCount is 0 and otherwise
 * drawData and then the legend; the description and highlighted entries are stored but never
 * drawn, unlike MPAndroidChart.
 */
public abstract class Chart extends View {
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private String mNoDataText = "No chart data available.";
    private OnChartValueSelectedListener mListener;
    private boolean mTouchEnabled = true;
    private Highlight[] mHighlighted;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(12f * context.getResources().getDisplayMetrics().density);
    }

    /** The number of entries shown, 0 with no data. */
    protected abstract int entryCount();

    /** The entry at a tapped point and its index, or null. */
    protected abstract Entry entryAt(float x, float y);

    protected abstract int indexOf(Entry entry);

    protected abstract void drawData(Canvas canvas);

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void highlightValues(Highlight[] highlights) {
        mHighlighted = highlights;
        invalidate();
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || entryCount() == 0)
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Entry entry = entryAt(event.getX(), event.getY());
            if (entry == null) {
                highlightValues(null);
                if (mListener != null)
                    mListener.onNothingSelected();
            } else {
                Highlight highlight = new Highlight(indexOf(entry));
                highlightValues(new Highlight[]{highlight});
                if (mListener != null)
                    mListener.onValueSelected(entry, highlight);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entryCount() == 0) {
            mPaint.setColor(0xFF000000);
            canvas.drawText(mNoDataText, getPaddingLeft(), getHeight() / 2f, mPaint);
            return;
        }
        drawData(canvas);
        // Only entries given to Legend.setCustom are listed, stacked upward from the bottom left;
        // MPAndroidChart builds legend entries from the data sets when none are set.
        if (mLegend.isEnabled()) {
            float y = getHeight() - mPaint.getTextSize() / 2;
            for (LegendEntry entry : mLegend.getCustom()) {
                mPaint.setColor(entry.formColor);
                canvas.drawText("\u25CF " + entry.label, getPaddingLeft(), y, mPaint);
                y -= mPaint.getTextSize() * 1.2f;
            }
        }
    }
}
