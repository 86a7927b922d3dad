/*
 * Draws one segment of a directions route, either a solid bar filling the view or, in walk mode, a
 * column of dots. mWalk and mColor are read on each draw.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.peldaria.qummute.R;

public class DirectionsRouteView extends View {

	private boolean mWalk;
	private int mColor;
	private Paint mPaint;
	private Path mPath;

	public DirectionsRouteView(Context context) {
		super(context);
		init(context);
	}

	public DirectionsRouteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DirectionsRouteView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public DirectionsRouteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context c) {
		mWalk = false;
		mColor = c.getColor(R.color.altText);

		// Initialize paint
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setAntiAlias(true);

		// Initialize path
		mPath = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mPaint.setColor(mColor);

		mPath.reset();
		if (mWalk) {
			// The radius is half the width, so each dot spans the full width. Centres start one
			// diameter down and step 1.5 diameters: with width 20 they fall at 20, 50, 80 and so
			// on while below the height, leaving 10-pixel gaps.
			int lineWidth = getWidth() / 2;
			for (int i = lineWidth + lineWidth; i < getHeight(); i += lineWidth * 3) {
				mPath.addCircle((float) lineWidth, (float) i, (float) lineWidth, Path.Direction.CCW);
			}
		}
		else {
			mPath.addRect(0.0f, 0.0f, getWidth(), getHeight(), Path.Direction.CCW);
		}
		canvas.drawPath(mPath, mPaint);
	}

	public boolean isWalk() {
		return mWalk;
	}

	public void setWalk(boolean walk) {
		// Stores the mode only; the view changes on its next draw.
		mWalk = walk;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}
}
