package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A leaderboard bar: a rectangle filled with the race's color. The screens set its width to the
 * leader's share of the first leader's value.
 */
public class SpecialEventLeaderBar extends View {
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpecialEventLeaderBar(Context context) {
        this(context, null);
    }

    public SpecialEventLeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    public void setFillColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mFillPaint);
    }
}
