/*
 * A ConstraintLayout that strokes a chosen subset of its four edges after drawing its content, by
 * default the right and bottom ones. onDraw rebuilds one path each frame from the edge flags and
 * strokes it with mStrokePaint. Changing the color or width rebuilds that paint through
 * updateStrokePaint.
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

public class BorderConstraintLayout extends ConstraintLayout {

	private boolean mLeft;
	private boolean mTop;
	private boolean mRight;
	private boolean mBottom;
	/**
	 * Recreated whenever the width or color changes, so it always matches those two fields.
	 */
	private Paint mStrokePaint;
	private int mStrokeColor;
	private float mStrokeWidth;
	/**
	 * Reused across draws and reset at the start of each onDraw, so no path is allocated per
	 * frame.
	 */
	private Path mPath;

	public BorderConstraintLayout(Context context) {
		super(context);
		init(context);
	}

	public BorderConstraintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BorderConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context c) {
		// Store default values
		mStrokeWidth = Device.scaledDimension(1.0f);
		mStrokeColor = c.getColor(R.color.textHint);

		// Initialize paint
		updateStrokePaint();

		// Draw right and bottom edges by default
		mLeft = false;
		mTop = false;
		mRight = true;
		mBottom = true;

		mPath = new Path();

		// Let onDraw run even when no background is set
		setWillNotDraw(false);
	}

	/**
	 * Builds a new Paint instead of editing the old one, so the fields must be set before calling
	 * it.
	 */
	private void updateStrokePaint() {
		// Initialize paint
		mStrokePaint = new Paint();
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		mStrokePaint.setColor(mStrokeColor);
		mStrokePaint.setStrokeWidth(mStrokeWidth);
		mStrokePaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each edge is a separate moveTo/lineTo segment, so a disabled edge leaves a gap rather
		// than joining its neighbours. Each line is centred on the view's edge, so half of the
		// stroke width lies outside the bounds.
		mPath.reset();
		if (mTop) {
			mPath.moveTo(0.0f, 0.0f);
			mPath.lineTo(getWidth(), 0.0f);
		}

		if (mRight) {
			mPath.moveTo(getWidth(), 0.0f);
			mPath.lineTo(getWidth(), getHeight());
		}

		if (mBottom) {
			mPath.moveTo(getWidth(), getHeight());
			mPath.lineTo(0.0f, getHeight());
		}

		if (mLeft) {
			mPath.moveTo(0.0f, getHeight());
			mPath.lineTo(0.0f, 0.0f);
		}

		canvas.drawPath(mPath, mStrokePaint);
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
		updateStrokePaint();
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public void setStrokeColor(int color) {
		mStrokeColor = color;
		updateStrokePaint();
	}

	public boolean isLeft() {
		return mLeft;
	}

	public void setLeft(boolean left) {
		// The edge setters only store the flag; the border changes on the next draw.
		mLeft = left;
	}

	public boolean isRight() {
		return mRight;
	}

	public void setRight(boolean right) {
		mRight = right;
	}

	public boolean isTop() {
		return mTop;
	}

	public void setTop(boolean top) {
		mTop = top;
	}

	public boolean isBottom() {
		return mBottom;
	}

	public void setBottom(boolean bottom) {
		mBottom = bottom;
	}
}
