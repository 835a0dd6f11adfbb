package com.brivaria.gochat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Upload or transfer progress drawn as a ring that fills clockwise from the top.
 */
public class RoundProgress extends View {

	private static final int COLOR_TRACK = 0x55000000;
	private static final int COLOR_PROGRESS = 0xFFFFFFFF;
	private int mMax = 100;
	private int mProgress = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	public RoundProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	/**
	 * Values outside 0..max are clamped.
	 */
	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(progress, mMax));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(width, height);
		float stroke = size / 8f;
		float left = getPaddingLeft() + (width - size) / 2f + stroke / 2f;
		float top = getPaddingTop() + (height - size) / 2f + stroke / 2f;
		mOval.set(left, top, left + size - stroke, top + size - stroke);
		mPaint.setStrokeWidth(stroke);

		mPaint.setColor(COLOR_TRACK);
		canvas.drawOval(mOval, mPaint);
		if (mMax > 0) {
			mPaint.setColor(COLOR_PROGRESS);
			canvas.drawArc(mOval, -90f, 360f * mProgress / mMax, false, mPaint);
		}
	}
}
