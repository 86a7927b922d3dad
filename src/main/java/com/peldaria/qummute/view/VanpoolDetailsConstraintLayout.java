/*
 * Draws a thin horizontal line along the top edge of this ConstraintLayout. Every constructor runs
 * init once to build the stroke paint, and each onDraw rebuilds a two-point path across the
 * current width.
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

public class VanpoolDetailsConstraintLayout extends ConstraintLayout
{
    private Paint mStrokePaint;
    private Path mPath;

    public VanpoolDetailsConstraintLayout(Context context) {
        super(context);
        init(context);
    }

    public VanpoolDetailsConstraintLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public VanpoolDetailsConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        // With a null context the color is not set, and the paint keeps Paint's default opaque
        // black.
        if (context != null)
        {
            mStrokePaint.setColor(context.getColor(R.color.rideSpecialDisabledIconColor));
        }

        mStrokePaint.setStrokeWidth(Device.scaledDimension(1));
        mStrokePaint.setAntiAlias(true);

        mPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        mPath.reset();
        // The line lies on y = 0, the top boundary. The stroke is centred there, so only its lower
        // half falls within the view.
        mPath.moveTo(0, 0);
        mPath.lineTo(getWidth(), 0);
        canvas.drawPath(mPath, mStrokePaint);
    }

}
