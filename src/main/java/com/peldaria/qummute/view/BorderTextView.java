/*
 * A TextView that draws a border on chosen edges, by default left, right and bottom. onDraw builds
 * one path per frame from the four edge flags and strokes it with a paint that updateStrokePaint
 * rebuilds whenever the color or width changes. strokeEdges sets all four flags at once.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;

public class BorderTextView extends TextView {

	private boolean mLeft;
	private boolean mTop;
	private boolean mRight;
	private boolean mBottom;
	/**
	 * Always rebuilt from mStrokeColor and mStrokeWidth, never edited in place.
	 */
	private Paint mStrokePaint;
	private int mStrokeColor;
	private float mStrokeWidth;
	/**
	 * Reset at the start of every onDraw and reused, so drawing allocates no new path.
	 */
	private Path mPath;

	public BorderTextView(Context context) {
		super(context);
		init(context);
	}

	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BorderTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context c) {
		// Store default values
		mStrokeWidth = Device.scaledDimension(1.0f);
		mStrokeColor = c.getColor(R.color.textHint);

		// Initialize paint
		updateStrokePaint();

		// Draw left, right and bottom edges by default
		mLeft = true;
		mTop = false;
		mRight = true;
		mBottom = true;

		mPath = new Path();
	}

	private void updateStrokePaint() {
		// Initialize paint
		mStrokePaint = new Paint();
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		mStrokePaint.setColor(mStrokeColor);
		mStrokePaint.setStrokeWidth(mStrokeWidth);
		mStrokePaint.setAntiAlias(true);
	}

	/**
	 * Replaces all four flags in one call; like the single-edge setters it does not redraw on its
	 * own.
	 */
	public void strokeEdges(boolean left, boolean top, boolean right, boolean bottom) {
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The border is drawn after the text, so it sits on top of any text that reaches the
		// edges.
		super.onDraw(canvas);

		// Each enabled edge is its own segment, so disabled edges leave gaps. A line on the edge
		// is centred on it, so half the stroke width lies outside the view.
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

	/**
	 * The new color shows on the next draw.
	 */
	public void setStrokeColor(int color) {
		mStrokeColor = color;
		updateStrokePaint();
	}

	public boolean isLeft() {
		return mLeft;
	}

	public void setLeft(boolean left) {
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
