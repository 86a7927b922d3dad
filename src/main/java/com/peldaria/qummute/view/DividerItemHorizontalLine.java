/*
 * Draws a light grey divider, at least one pixel thick, between the rows of a RecyclerView in the
 * given orientation.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;

/**
 * A one dp line in light grey between the rows of a list.
 */
public class DividerItemHorizontalLine extends DividerItemDecoration {

    public DividerItemHorizontalLine(Context context, int orientation) {
        super(context, orientation);

        GradientDrawable line = new GradientDrawable();
        line.setColor(ContextCompat.getColor(context, R.color.light_gray));
        // Truncating a scaled value below 1 would give 0; the floor of 1 keeps the line visible.
        int thickness = Math.max(1, (int) Device.scaledDimension(1));
        // The decoration takes its gap from the drawable's intrinsic height or width, depending on
        // orientation, so both are set.
        line.setSize(thickness, thickness);
        setDrawable(line);
    }
}
