/*
 * Draws a thin horizontal line along the bottom edge of this ConstraintLayout. Every constructor
 * runs init once to build the stroke paint, and each onDraw rebuilds a two-point path from the
 * current width and height.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;

public class RidesAddressConstraintLayout extends ConstraintLayout
{
    private Paint mStrokePaint;
    private Path mPath;

    public RidesAddressConstraintLayout(Context context) {
        super(context);
        init(context);
    }

    public RidesAddressConstraintLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public RidesAddressConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        // Every constructor calls this, so the paint and path exist before the first onDraw uses
        // them.
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setColor(context.getColor(R.color.rideSpecialDisabledIconColor));
        mStrokePaint.setStrokeWidth(Device.scaledDimension(1));
        mStrokePaint.setAntiAlias(true);

        mPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        mPath.reset();
        // The line lies on y = getHeight(), the bottom boundary. The stroke is centred there, so
        // only its upper half falls within the view's height.
        mPath.moveTo(0, getHeight());
        mPath.lineTo(getWidth(), getHeight());
        canvas.drawPath(mPath, mStrokePaint);
    }
}
