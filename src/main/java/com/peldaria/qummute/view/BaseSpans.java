package com.peldaria.qummute.view;

import android.text.style.RelativeSizeSpan;
import android.text.style.TabStopSpan;

import com.peldaria.qummute.model.Device;

/**
 * The spans the benefit explanations share.
 */
public class BaseSpans {

    /**
     * Tab stops every 24 dp, so that tabbed figures line up.
     */
    public static TabStopSpan BenefitTabStopSpan() {
        return new TabStopSpan.Standard((int) Device.scaledDimension(24));
    }

    /**
     * Seven tenths of the text size, for subscripts such as the 2 of CO2.
     */
    public static RelativeSizeSpan SubscriptSizeSpan() {
        return new RelativeSizeSpan(0.7f);
    }
}
