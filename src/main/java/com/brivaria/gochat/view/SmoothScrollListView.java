/*
 * List view that ignores smooth-scroll requests while the user is scrolling it. A scroll listener
 * sets the permission flag from the scroll state. An over-scroll flag, set by onOverScrolled and
 * by each allowed smooth scroll, lets the state change that follows re-enable smooth scrolling,
 * and any onScroll call clears that flag again.
 */
package com.brivaria.gochat.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SmoothScrollListView extends ListView {
	private boolean mOverScrolled = false;
	private boolean mCanSmoothScroll = true;

	public SmoothScrollListView(Context context) {
		super(context);
		setScrollListener();
	}

	public SmoothScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScrollListener();
	}

	public SmoothScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScrollListener();
	}

	private void setScrollListener() {
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Idle, or a state change right after an over-scroll or a smooth scroll this class
				// started, allows further smooth scrolls; any other state blocks them.
				if (scrollState == SCROLL_STATE_IDLE || mOverScrolled) {
					mCanSmoothScroll = true;
				} else {
					mCanSmoothScroll = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				mOverScrolled = false;
			}
		});
	}

	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		mOverScrolled = true;
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	};

	@Override
	public void smoothScrollBy(int distance, int duration) {
		if (mCanSmoothScroll) {
			mOverScrolled = true;
			super.smoothScrollBy(distance, duration);
		}
	};

	@Override
	public void smoothScrollToPosition(int position) {
		if (mCanSmoothScroll) {
			mOverScrolled = true;
			super.smoothScrollToPosition(position);
		}
	};
}
