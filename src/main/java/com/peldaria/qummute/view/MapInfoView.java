/*
 * Paints a speech-bubble outline behind a LinearLayout: a rounded rectangle with a downward notch
 * centred on its bottom edge, filled and then stroked. updatePointsToDraw computes the corner and
 * notch points into two lists whose order is fixed. onDraw recomputes them only when
 * mNeedToUpdatePoints is set, which happens in init and on every size change, and then walks the
 * lists by index to build the path.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;

import java.util.ArrayList;
import java.util.List;

public class MapInfoView extends LinearLayout
{
    private Paint mFillPaint;
    private Paint mStrokePaint;
    private float mStrokeWidth;
    /**
     * mNotchHeight also becomes the bottom inset of the rectangle, so the notch tip ends inside
     * the view's height.
     */
    private float mNotchHeight;
    private float mCornerRadius;
    private float mNotchWidth;
    private float mNotchWidthHalf;
    private boolean mNeedToUpdatePoints;
    /**
     * Insets applied to all eight corner points. Only bottom is nonzero, which lifts the
     * rectangle's bottom edge by the notch height to leave room for the notch below it.
     */
    private Rect mNotchOffsets;
    /**
     * One Path is reused and reset on every draw instead of being allocated per frame.
     */
    Path mPath;

    private final List<PointF> mRoundedRectPts = new ArrayList<>();
    private final List<PointF> mNotchPts = new ArrayList<>();

    public MapInfoView(Context context)
    {
        super(context);
        init(context);
    }

    public MapInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MapInfoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        mStrokeWidth = Device.scaledDimension(1);
        mCornerRadius = Device.scaledDimension(8);
        mNotchHeight = Device.scaledDimension(12);
        // The notch is 1.6 times as wide as it is tall. For example, an mNotchHeight of 24 gives a
        // width of 38.4 and a half-width of 19.2.
        mNotchWidth = mNotchHeight * 1.6f;
        mNotchWidthHalf = mNotchWidth / 2;

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(context.getColor(R.color.rideBackgroundColor));

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setColor(context.getColor(R.color.rideSpecialTextColor));
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        mStrokePaint.setAntiAlias(true);

        mPath = new Path();

        mNotchOffsets = new Rect(0, 0, 0, (int) mNotchHeight);

        mNeedToUpdatePoints = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only marks the points as stale; they are recomputed lazily on the next onDraw with the
        // new width and height.
        mNeedToUpdatePoints = true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        // mNeedToUpdatePoints is set in init and whenever the size changes, so the points follow
        // the current width and height.
        if (mNeedToUpdatePoints)
        {
            updatePointsToDraw(width, height);
        }

        mPath.reset();
        // The path runs clockwise. It starts with the top-left arc from 180° to 270° in an oval
        // whose right and bottom sit one radius past rr2.x and rr4.y, then runs the top edge to
        // rr3.
        mPath.arcTo(mRoundedRectPts.get(0).x, mRoundedRectPts.get(1).y, mRoundedRectPts.get(1).x + mCornerRadius, mRoundedRectPts.get(0).y + mCornerRadius, 180, 90, false);
        mPath.lineTo(mRoundedRectPts.get(2).x, mRoundedRectPts.get(2).y);
        // The top-right arc sweeps from 270° to 360°, then the right edge runs down to rr7.
        mPath.arcTo(mRoundedRectPts.get(2).x - mCornerRadius, mRoundedRectPts.get(2).y, mRoundedRectPts.get(3).x, mRoundedRectPts.get(3).y + mCornerRadius, 270, 90, false);
        mPath.lineTo(mRoundedRectPts.get(4).x, mRoundedRectPts.get(4).y);
        // The bottom-right arc sweeps from 0° to 90°. The bottom edge then runs right to left,
        // detouring through the notch: right base, tip, left base.
        mPath.arcTo(mRoundedRectPts.get(5).x - mCornerRadius, mRoundedRectPts.get(4).y - mCornerRadius, mRoundedRectPts.get(4).x, mRoundedRectPts.get(5).y, 0, 90, false);
        mPath.lineTo(mNotchPts.get(0).x, mNotchPts.get(0).y);
        mPath.lineTo(mNotchPts.get(1).x, mNotchPts.get(1).y);
        mPath.lineTo(mNotchPts.get(2).x, mNotchPts.get(2).y);
        mPath.lineTo(mRoundedRectPts.get(6).x, mRoundedRectPts.get(6).y);
        // The bottom-left arc sweeps from 90° to 180°, and the final line closes the left edge
        // back to the starting point rr4.
        mPath.arcTo(mRoundedRectPts.get(7).x, mRoundedRectPts.get(7).y - mCornerRadius, mRoundedRectPts.get(6).x + mCornerRadius, mRoundedRectPts.get(6).y, 90, 90, false);
        mPath.lineTo(mRoundedRectPts.get(0).x, mRoundedRectPts.get(0).y);

        mPath.close();
        // The fill is drawn first so the stroke sits on top of it and is not half covered.
        canvas.drawPath(mPath, mFillPaint);
        canvas.drawPath(mPath, mStrokePaint);
    }

    private void updatePointsToDraw(int width, int height)
    {
        PointF rn = new PointF();
        PointF np = new PointF();
        PointF nn = new PointF();

        // top left
        float middle = mStrokeWidth / 2;
        PointF rr4 = new PointF(middle + mNotchOffsets.left, mCornerRadius + mNotchOffsets.top);
        PointF rr2 = new PointF(mCornerRadius + mNotchOffsets.left, middle + mNotchOffsets.top);

        // top right
        PointF rr3 = new PointF(width - mCornerRadius - mNotchOffsets.right, middle + mNotchOffsets.top);
        PointF rr6 = new PointF(width - middle - mNotchOffsets.right, mCornerRadius + mNotchOffsets.top);

        // bottom right
        PointF rr7 = new PointF(width - middle - mNotchOffsets.right, height - mCornerRadius - mNotchOffsets.bottom);
        PointF rr12 = new PointF(width - mCornerRadius - mNotchOffsets.right, height - middle - mNotchOffsets.bottom);

        // bottom left
        PointF rr14 = new PointF(mCornerRadius + mNotchOffsets.left, height - middle - mNotchOffsets.bottom);
        PointF rr17 = new PointF(middle + mNotchOffsets.left, height - mCornerRadius - mNotchOffsets.bottom);

        // Worked example: take a 200×100 view with stroke 2, radius 16 and notch height 24. Then
        // middle is 1, rr14 is (16, 75) and rr12 is (184, 75). The tip nn is at (100, 99), np at
        // (80.8, 75) and rn at (119.2, 75).
        nn.x = rr14.x + ((rr12.x - rr14.x) / 2);
        nn.y = rr14.y + mNotchHeight;
        np.x = nn.x - mNotchWidthHalf;
        np.y = rr14.y;
        rn.x = np.x + mNotchWidth;
        rn.y = rr14.y;

        // The add order fixes the indices onDraw reads: 0 and 1 are the top-left pair, 2 and 3 the
        // top-right, 4 and 5 the bottom-right, and 6 and 7 the bottom-left.
        mRoundedRectPts.clear();
        mRoundedRectPts.add(rr4);
        mRoundedRectPts.add(rr2);
        mRoundedRectPts.add(rr3);
        mRoundedRectPts.add(rr6);
        mRoundedRectPts.add(rr7);
        mRoundedRectPts.add(rr12);
        mRoundedRectPts.add(rr14);
        mRoundedRectPts.add(rr17);

        // The notch points are stored in the order the path visits them, from right base to tip to
        // left base.
        mNotchPts.clear();
        mNotchPts.add(rn);
        mNotchPts.add(nn);
        mNotchPts.add(np);

        mNeedToUpdatePoints = false;
    }

}
