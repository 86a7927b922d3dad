package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;

/**
 * A speech bubble that a form shows over a field, such as an error message. Its notch sits at a
 * clock position (12 top centre, 3 right middle, 6 bottom centre, 9 left middle, the hours
 * between along the same edges), and pointNotchTo puts the notch's tip at a point measured from
 * the edges the bubble is constrained to. show adds the bubble to a ConstraintLayout, hide
 * takes it away.
 */
public class CalloutView extends AppCompatTextView {

    private static final int TYPE_ERROR = 1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mNotchSize;
    private int mNotchPosition = 12;
    private int mPointX;
    private int mPointY;
    private int mCalloutTag;

    private View mStartView;
    private int mStartSide;
    private View mTopView;
    private int mTopSide;
    private View mEndView;
    private int mEndSide;
    private View mBottomView;
    private int mBottomSide;

    /**
     * Type 1 is an error callout; others use the brand colour.
     */
    public CalloutView(Context context, int type) {
        super(context);
        mNotchSize = (int) Device.scaledDimension(10);
        mPaint.setColor(ContextCompat.getColor(context, type == TYPE_ERROR ? R.color.alertNegativeColor : R.color.colorPrimary));
        setTextColor(ContextCompat.getColor(context, R.color.white));
        setId(View.generateViewId());
        setNotchPosition(mNotchPosition);
    }

    public void setNotchPosition(int notchPosition) {
        mNotchPosition = notchPosition;
        int padding = (int) Device.scaledDimension(8);
        setPadding(padding + (edge() == 3 ? mNotchSize : 0), padding + (edge() == 0 ? mNotchSize : 0),
                padding + (edge() == 1 ? mNotchSize : 0), padding + (edge() == 2 ? mNotchSize : 0));
    }

    /**
     * The edge the notch is on: 0 top (11 to 1 o'clock), 1 right (2 to 4), 2 bottom (5 to 7),
     * 3 left (8 to 10).
     */
    private int edge() {
        int hour = ((mNotchPosition % 12) + 12) % 12;
        if (hour == 11 || hour <= 1)
            return 0;
        return (hour - 2) / 3 + 1;
    }

    /**
     * Where the notch's tip is inside this view, along its edge: the first, middle or last
     * quarter point in clockwise order.
     */
    private float[] notchTip() {
        int hour = ((mNotchPosition % 12) + 12) % 12;
        int step = hour == 11 ? 0 : hour == 0 ? 1 : hour == 1 ? 2 : (hour - 2) % 3;
        float fraction = 0.2f + 0.3f * step;
        int width = getWidth();
        int height = getHeight();
        switch (edge()) {
            case 0:
                return new float[]{width * fraction, 0};
            case 1:
                return new float[]{width, height * fraction};
            case 2:
                return new float[]{width * (1 - fraction), height};
            default:
                return new float[]{0, height * (1 - fraction)};
        }
    }

    /**
     * Puts the notch's tip x to the right of the start (or end) edge and y below the top (or
     * bottom) edge that the bubble is constrained to.
     */
    public void pointNotchTo(int x, int y) {
        mPointX = x;
        mPointY = y;
        requestLayout();
    }

    /**
     * The views and their sides that this bubble's start, top, end and bottom are tied to;
     * a null view leaves that side free.
     */
    public void constrainView(View startView, int startSide, View topView, int topSide,
                              View endView, int endSide, View bottomView, int bottomSide) {
        mStartView = startView;
        mStartSide = startSide;
        mTopView = topView;
        mTopSide = topSide;
        mEndView = endView;
        mEndSide = endSide;
        mBottomView = bottomView;
        mBottomSide = bottomSide;
    }

    /**
     * Adds the bubble to the layout, which holds the views it is constrained to, on top of them.
     */
    public void show(ConstraintLayout constraintLayout) {
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.constrainedWidth = true;
        boolean toStart;
        if (mStartView != null) {
            toStart = mStartSide == ConstraintSet.START || mStartSide == ConstraintSet.LEFT;
            layoutParams.startToStart = toStart ? anchorId(mStartView, constraintLayout) : ConstraintLayout.LayoutParams.UNSET;
            layoutParams.startToEnd = toStart ? ConstraintLayout.LayoutParams.UNSET : anchorId(mStartView, constraintLayout);
        }
        if (mTopView != null) {
            layoutParams.topToTop = mTopSide == ConstraintSet.TOP ? anchorId(mTopView, constraintLayout) : ConstraintLayout.LayoutParams.UNSET;
            layoutParams.topToBottom = mTopSide == ConstraintSet.TOP ? ConstraintLayout.LayoutParams.UNSET : anchorId(mTopView, constraintLayout);
        }
        if (mEndView != null) {
            toStart = mEndSide == ConstraintSet.START || mEndSide == ConstraintSet.LEFT;
            layoutParams.endToStart = toStart ? anchorId(mEndView, constraintLayout) : ConstraintLayout.LayoutParams.UNSET;
            layoutParams.endToEnd = toStart ? ConstraintLayout.LayoutParams.UNSET : anchorId(mEndView, constraintLayout);
        }
        if (mBottomView != null) {
            layoutParams.bottomToTop = mBottomSide == ConstraintSet.TOP ? anchorId(mBottomView, constraintLayout) : ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = mBottomSide == ConstraintSet.TOP ? ConstraintLayout.LayoutParams.UNSET : anchorId(mBottomView, constraintLayout);
        }
        constraintLayout.addView(this, layoutParams);

        setElevation(Device.scaledDimension(4));
        setVisibility(View.VISIBLE);
    }

    private static int anchorId(View view, ConstraintLayout constraintLayout) {
        if (view == constraintLayout)
            return ConstraintLayout.LayoutParams.PARENT_ID;
        if (view.getId() == View.NO_ID)
            view.setId(View.generateViewId());
        return view.getId();
    }

    public void hide() {
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
    }

    public boolean isVisible() {
        return getParent() != null && getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float[] tip = notchTip();
        // Tied by its start, the bubble's left edge is the reference; tied by its end, its right
        // edge. Likewise top and bottom.
        setTranslationX(mStartView == null && mEndView != null ? mPointX + getWidth() - tip[0] : mPointX - tip[0]);
        setTranslationY(mTopView == null && mBottomView != null ? mPointY + getHeight() - tip[1] : mPointY - tip[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int edge = edge();
        RectF body = new RectF(edge == 3 ? mNotchSize : 0, edge == 0 ? mNotchSize : 0,
                getWidth() - (edge == 1 ? mNotchSize : 0), getHeight() - (edge == 2 ? mNotchSize : 0));
        float radius = Device.scaledDimension(6);
        float[] tip = notchTip();
        float half = mNotchSize * 0.8f;

        mPath.reset();
        mPath.addRoundRect(body, radius, radius, Path.Direction.CW);
        mPath.moveTo(tip[0], tip[1]);
        if (edge == 0 || edge == 2) {
            float baseY = edge == 0 ? body.top : body.bottom;
            float x = Math.max(body.left + radius + half, Math.min(body.right - radius - half, tip[0]));
            mPath.lineTo(x - half, baseY);
            mPath.lineTo(x + half, baseY);
        } else {
            float baseX = edge == 3 ? body.left : body.right;
            float y = Math.max(body.top + radius + half, Math.min(body.bottom - radius - half, tip[1]));
            mPath.lineTo(baseX, y - half);
            mPath.lineTo(baseX, y + half);
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);

        super.onDraw(canvas);
    }

    public int getCalloutTag() {
        return mCalloutTag;
    }

    public void setCalloutTag(int calloutTag) {
        mCalloutTag = calloutTag;
    }
}
