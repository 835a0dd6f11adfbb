/*
 * Watches touches on their way to the children and takes over the gesture when the finger lifts
 * after a mostly horizontal move longer than a density-scaled threshold. The down position is kept
 * in fields and compared with the up or cancel position. The GestureDetector is fed only the down
 * event.
 */
package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivaria.gochat.GtokApplication;

public class FlickInterceptEventsLayout extends RelativeLayout {
	private static int dpi = GtokApplication.getInstance().getResources()
			.getDisplayMetrics().densityDpi;
	/**
	 * 100 dp converted to pixels and rounded: at 240 dpi, 100 * 240 / 160 + 0.5 truncates to 150
	 * px.
	 */
	private static final int REL_SWIPE_MIN_DISTANCE = (int) (100.0f * dpi / 160.0f + 0.5);
	/**
	 * Vertical drift limit, 400 dp in pixels, which is 600 px at 240 dpi.
	 */
	private static final int REL_SWIPE_MAX_OFF_PATH = (int) (400.0f * dpi / 160.0f + 0.5);
	private GestureDetector detector;

	public FlickInterceptEventsLayout(Context context) {
		super(context);
		initialize();
	}

	public FlickInterceptEventsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public FlickInterceptEventsLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		// Only onFling claims a gesture; every other callback declines it.
		detector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return true;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}

	/**
	 * Position of the last down event, kept until the matching up or cancel.
	 */
	float historicX = 0;
	float historicY = 0;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		// The action is compared unmasked, so pointer events from extra fingers fall to the
		// default branch and are never intercepted.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				historicX = event.getX();
				historicY = event.getY();
				// onDown returns false, so the down is reported as unhandled and the children
				// still receive the gesture.
				result = detector.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A horizontal swipe that strays too far vertically is not intercepted
				if (Math.abs(historicY - event.getY()) > REL_SWIPE_MAX_OFF_PATH) {

				} else if (historicX - event.getX() > REL_SWIPE_MIN_DISTANCE) {
					// Returning true on up makes the framework send the child a cancel instead, so
					// a swipe does not also click it. Example at 240 dpi: down at x 500 and up at
					// x 300 gives 200 > 150, a leftward swipe.
					result = true;
				} else if (event.getX() - historicX > REL_SWIPE_MIN_DISTANCE) {
					result = true;
				}
				break;
			default:
				break;
		}

		return result;
	}

	protected OnFlickListener mOnRightFlickListener;

	protected OnFlickListener mOnLeftFlickListener;

	public interface OnFlickListener {
		public void onFlick(View view);
	}

	public void setOnRightFlickListener(OnFlickListener l) {
		mOnRightFlickListener = l;
	}

	public void setOnLeftFlickListener(OnFlickListener l) {
		mOnLeftFlickListener = l;
	}

}
