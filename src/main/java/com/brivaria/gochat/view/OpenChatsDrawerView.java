package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.brivaria.gochat.adapter.OpenChatsListAdapter;
import com.brivaria.gochat.adapter.OpenChatsListDrawerAdapter;

/**
 * Custom view that implements the open conversations list.
 */

public class OpenChatsDrawerView extends OpenChatsView {

	private DragView mDragView;

	/**
	 * Constructor
	 * @param context
	 */
	public OpenChatsDrawerView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Constructor
	 * @param context
	 * @param dragView
	 */
	public OpenChatsDrawerView(Context context, DragView dragView) {
		super(context);
		initView();
		this.setDragView(dragView);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public OpenChatsDrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public OpenChatsDrawerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Initializes this view.
	 */
	private void initView() {
		// New rows are anchored to the bottom of the list.
		setStackFromBottom(true);
	}

	@Override
	protected OpenChatsListAdapter getOpenChatsListAdapter() {
		return new OpenChatsListDrawerAdapter(mParentContext, this);
	}

	@Override
	public void setListHeight() {
		// Not needed in a drawer
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Scroll back to the top of the list
		setSelectionFromTop(0, 0);
	}

	/**
	 * Showing and hiding are handed to the DragView. Only the constructor that takes a DragView
	 * sets it; any other constructor leaves it null, and these calls then throw.
	 */
	@Override
	protected void hide() {
		mDragView.hide(true);
	}

	@Override
	protected void show() {
		mDragView.show();
	}

	// //////////////////////////////////////////////////////////////////////
	// SETTERS
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Sets the container view.
	 * @param dragView
	 */
	private void setDragView(DragView dragView) {
		mDragView = dragView;
	}

}
