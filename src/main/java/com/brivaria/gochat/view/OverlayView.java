package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Layer drawn over the conversation. Callbacks added for the current content run once: the
 * visibility ones when the overlay becomes GONE, the destroy ones when runOnDestroyCallbacks is
 * called.
 */
public class OverlayView extends RelativeLayout {

	private ArrayList<Runnable> mOnVisibilityGoneCallbacks = new ArrayList<Runnable>();
	private ArrayList<Runnable> mOnDestroyCallbacks = new ArrayList<Runnable>();

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addOnVisibilityGoneCallback(Runnable callback) {
		mOnVisibilityGoneCallbacks.add(callback);
	}

	public void addOnDestroyCallback(Runnable callback) {
		mOnDestroyCallbacks.add(callback);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.GONE) {
			runCallbacks(mOnVisibilityGoneCallbacks);
		}
	}

	public void runOnDestroyCallbacks() {
		runCallbacks(mOnDestroyCallbacks);
	}

	/**
	 * The list is emptied before the callbacks run, so a callback may add a new one for later.
	 */
	private void runCallbacks(ArrayList<Runnable> callbacks) {
		ArrayList<Runnable> toRun = new ArrayList<Runnable>(callbacks);
		callbacks.clear();
		for (Runnable callback : toRun) {
			callback.run();
		}
	}
}
