/*
 * Spinner view that draws a wheel bitmap rotated in fixed steps, with an optional centre bitmap
 * drawn unrotated in the middle. A full turn is split into a number of pieces, so each step turns
 * 360/pieces degrees and waits the rotation time divided by pieces. Both values come from defaults
 * in init and are recomputed from XML attributes in initAttrs. start posts a self-reposting
 * runnable on a Handler, stop removes it and resets the angle, and onDraw applies the current
 * angle.
 */
package com.brivaria.gochat.view.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivaria.gochat.R;

public class LoadingView extends ImageView {

	private static int DEFAULT_NUM_PIECES = 8;
	private static int DEFAULT_TIME_INTERVAL = 800;
	private Bitmap mWheelBitmap;
	private Bitmap mCenterBitmap;
	private Runnable mAnimate;
	private Paint mPaint;
	private Matrix mMatrix;
	private int mPieces = DEFAULT_NUM_PIECES;
	// time that will take to complete a full rotation
	private int mTimeRotation = DEFAULT_TIME_INTERVAL;
	private float mIntervalRotation;
	private int mInterval;
	private Handler mHandler;
	private boolean mStarted = false;
	private float mRotation = 0;

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mWheelBitmap = null;
		mCenterBitmap = null;
		init(context);
		initAttrs(context, attrs, defStyle);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWheelBitmap = null;
		mCenterBitmap = null;
		init(context);
		initAttrs(context, attrs, -1);
	}

	public LoadingView(Context context) {
		super(context);
		mWheelBitmap = null;
		mCenterBitmap = null;
		init(context);
	}

	private void initAttrs(Context context, AttributeSet attrs, int defStyle) {
		TypedArray attributes;
		// A negative style marks the two-argument constructor, which resolves the attributes
		// without a default style.
		if (defStyle >= 0) {
			attributes = context.obtainStyledAttributes(attrs, R.styleable.LoadingView, defStyle, 0);
		} else {
			attributes = context.obtainStyledAttributes(attrs, R.styleable.LoadingView);
		}
		// Attributes are read by index within the LoadingView styleable. The wheel falls back to a
		// built-in drawable, and the centre bitmap is loaded only when one is given.
		int wheelRes = attributes.getResourceId(0, R.drawable.gochat_ic_wheel_reconnecting);
		int centerRes = attributes.getResourceId(1, -1);
		// init has already run, so step size and delay are recomputed from these values.
		mPieces = attributes.getInt(2, DEFAULT_NUM_PIECES);
		mTimeRotation = attributes.getInt(3, DEFAULT_TIME_INTERVAL);
		// The cast truncates: 1000 ms over 7 pieces waits 142 ms per step of about 51.4 degrees.
		mInterval = (int) ((float) mTimeRotation / (float) mPieces);
		mIntervalRotation = (float) 360 / (float) mPieces;
		setLoadingBitmap(BitmapFactory.decodeResource(getResources(), wheelRes));
		if (centerRes >= 0)
			setCenterBitmap(BitmapFactory.decodeResource(getResources(), centerRes));
		attributes.recycle();
	}

	private void init(Context context) {
		mPaint = new Paint();
		mMatrix = new Matrix();
		mHandler = new Handler();

		// With the defaults, 800 ms and 8 pieces give a 100 ms delay and 45-degree steps.
		mInterval = (int) ((float) mTimeRotation / (float) mPieces);
		mIntervalRotation = (float) 360 / (float) mPieces;

		mAnimate = new Runnable() {
			public void run() {
				// Wraps the angle to stay below 360, redraws, then reposts itself, so it keeps
				// running until stop removes it.
				mRotation = (mRotation + mIntervalRotation) % (float) 360;
				invalidate();
				mHandler.postDelayed(this, mInterval);
			}
		};
	}

	public void setLoadingBitmap(Bitmap wheelBitmap) {
		mWheelBitmap = wheelBitmap;
	}

	public void setCenterBitmap(Bitmap centerBitmap) {
		mCenterBitmap = centerBitmap;
	}

	public void setNumPieces(int numLoadingPieces) {
		// Only stored; the step size and delay are computed in init and initAttrs, so changing
		// this later has no effect on them.
		mPieces = numLoadingPieces;
	}

	public void setTimeRotation(int timeRotation) {
		mTimeRotation = timeRotation;
	}

	public void start() {
		// The guard keeps a second start from posting a second copy of the runnable, which would
		// double the turning speed.
		if (!mStarted) {
			mStarted = true;
			mHandler.postDelayed(mAnimate, mInterval);
		}
	}

	public void stop() {
		mHandler.removeCallbacks(mAnimate);
		// Resets the angle without invalidating, so the wheel keeps its last drawn angle until the
		// next redraw.
		mRotation = 0;
		mStarted = false;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mWheelBitmap != null) {
			// Rotates about the bitmap's own centre but draws at the view's top-left, unlike the
			// centre bitmap, which is centred in the view.
			mMatrix.setRotate(mRotation, mWheelBitmap.getWidth() / 2, mWheelBitmap.getHeight() / 2);
			canvas.drawBitmap(mWheelBitmap, mMatrix, mPaint);
		}
		if (mCenterBitmap != null) {
			canvas.drawBitmap(mCenterBitmap, (getWidth() - mCenterBitmap.getWidth()) / 2,
					(getHeight() - mCenterBitmap.getHeight()) / 2, mPaint);
		}
	}
}
