package com.peldaria.qummute.view;

import android.text.TextPaint;
import android.text.style.SubscriptSpan;

/**
 * Lowers text by a fifth of the font size (as in CO2), less than SubscriptSpan's half ascent, so
 * that the line's height stays the same.
 */
public class BaseSubscriptSpan extends SubscriptSpan {

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.baselineShift += (int) (textPaint.getTextSize() / 5);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        textPaint.baselineShift += (int) (textPaint.getTextSize() / 5);
    }
}
