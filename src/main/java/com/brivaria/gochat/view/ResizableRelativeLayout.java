/*
 * Relative layout that measures itself with extra room for its own padding, and optionally its
 * layout margins, reports height changes to a listener, and lets a listener take over touch
 * interception. setPadding records the padding sums that onMeasure later adds to the incoming
 * specs, and setResizableByMargins makes onMeasure also add the margins from the current layout
 * params. The measure listener fires only when the height given by the parent differs from the
 * last one seen, and setOnMeasureChangedListener seeds that last height.
 */
package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ResizableRelativeLayout extends RelativeLayout {
	private int mVerticalPadding = 0;
	private int mHorizontalPadding = 0;
	private boolean mResizableByMargins = false;
	private OnMeasureChangedListener mOnMeasureChangedListener = null;
	private OnInterceptTouchEventListener mOnInterceptTouchEventListener = null;
	/**
	 * Starts at -1 until seeded by setOnMeasureChangedListener; afterwards it holds the last
	 * parent-given height that was passed to the measure listener.
	 */
	private int mLastHeight = -1;

	public ResizableRelativeLayout(Context context) {
		super(context);
	}

	public ResizableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = mHorizontalPadding;
		int verticalPadding = mVerticalPadding;

		if (mResizableByMargins) {
			// Assumes the parent supplied RelativeLayout.LayoutParams; any other params type makes
			// this cast throw.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();

			horizontalPadding += lp.leftMargin + lp.rightMargin;
			verticalPadding += lp.topMargin + lp.bottomMargin;
		}

		// The width is raised by adding straight to the packed spec value, while the height size
		// is rebuilt with its mode kept; e.g. height 500 EXACTLY with top plus bottom padding 20
		// measures at 520 EXACTLY. Math.abs stops negative sums from shrinking the size.
		super.onMeasure(widthMeasureSpec + Math.abs(horizontalPadding),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec)
						+ Math.abs(verticalPadding), MeasureSpec.getMode(heightMeasureSpec)));
		if (mOnMeasureChangedListener != null) {
			// Compares the parent's size rather than the padded size, so a padding change alone
			// does not notify the listener.
			int height = MeasureSpec.getSize(heightMeasureSpec);
			if (height != mLastHeight) {
				mOnMeasureChangedListener.onMeasure(MeasureSpec.getSize(widthMeasureSpec),
						MeasureSpec.getSize(heightMeasureSpec));
				mLastHeight = height;
			}
		}
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Stored so that onMeasure can add them back; super still applies the padding as usual.
		mVerticalPadding = top + bottom;
		mHorizontalPadding = left + right;
		super.setPadding(left, top, right, bottom);
	}

	public void setOnMeasureChangedListener(OnMeasureChangedListener listener,
			int currentHeight) {
		mOnMeasureChangedListener = listener;
		mLastHeight = currentHeight;
	}

	public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener l) {
		mOnInterceptTouchEventListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mOnInterceptTouchEventListener != null ? mOnInterceptTouchEventListener
				.onInterceptTouchEvent(ev) : super.onInterceptTouchEvent(ev);
	}

	/**
	 * @param resizable
	 *            whether the layout margins are applied to the view when it's being measured
	 */
	public void setResizableByMargins(boolean resizable) {
		mResizableByMargins = resizable;
	}

	public interface OnMeasureChangedListener {

		void onMeasure(int width, int height);
	}

	public interface OnInterceptTouchEventListener {

		boolean onInterceptTouchEvent(MotionEvent ev);
	}
}
