package com.peldaria.qummute.view;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Labels the y axis of the trips-over-time chart with whole counts; in-between values, which a
 * count can't take, get no label.
 */
public class ChartOverTimeYAxisFormatter extends ValueFormatter {

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        int valueInt = (int) value;
        if (valueInt == value) {
            return Format.get().integer(valueInt);
        }
        return "";
    }
}
