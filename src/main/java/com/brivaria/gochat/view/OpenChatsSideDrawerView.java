package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;

import com.brivaria.gochat.adapter.OpenChatsListAdapter;
import com.brivaria.gochat.adapter.OpenChatsListSideDrawerAdapter;

/**
 * Custom view that implements the open conversations list.
 */

public class OpenChatsSideDrawerView extends OpenChatsView {

	/**
	 * Constructor
	 * @param context
	 */
	public OpenChatsSideDrawerView(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public OpenChatsSideDrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public OpenChatsSideDrawerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected OpenChatsListAdapter getOpenChatsListAdapter() {
		return new OpenChatsListSideDrawerAdapter(mParentContext, this);
	}

	/**
	 * The visibility of this list is never changed here.
	 */
	protected void hide() {
		// The visibility of this view is always active
	}

	protected void show() {
		// The visibility of this view is always active
	}

	@Override
	public void setListHeight() {
		// Not needed in a drawer
	}
}
