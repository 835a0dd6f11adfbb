package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.adapter.OpenChatsListAdapter;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.message.ConversationBuffer;

/**
 * Abstract class representing a view where the open conversations are listed.
 */
public abstract class OpenChatsView extends ListView {

	/**
	 * Row height in pixels; the bubble uses it to size its list.
	 */
	public static final int LIST_ROW_HEIGHT = Math.round(GtokApplication
			.dipToPx(55));
	protected Context mParentContext;
	private OpenChatsViewHelper mViewHelper;
	private OpenChatsListAdapter mAdapter;
	private Person mNoCountPerson;
	private boolean mResumed = false;

	/**
	 * Constructor
	 * @param context
	 */
	public OpenChatsView(Context context) {
		super(context);
		mParentContext = context;
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public OpenChatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mParentContext = context;
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public OpenChatsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mParentContext = context;
	}

	/**
	 * Builds the adapter containing the open conversations.
	 */
	protected abstract OpenChatsListAdapter getOpenChatsListAdapter();

	/**
	 * Hides the view.
	 */
	protected abstract void hide();

	/**
	 * Shows the view.
	 */
	protected abstract void show();

	/**
	 * Sets the height of the list.
	 */
	public abstract void setListHeight();

	/**
	 * The adapter is built only once and reused, then set again on each call. The no-count person
	 * is re-applied in case it was set before the adapter existed.
	 */
	public void prepare() {
		if (mAdapter == null) {
			mAdapter = getOpenChatsListAdapter();
		}
		setAdapter(mAdapter);
		mAdapter.setNoCountPerson(mNoCountPerson);
	}

	// ////////////////////////////////////////////////////////////////////
	// SETTERS
	// ////////////////////////////////////////////////////////////////////

	/**
	 * Sets helper methods for the OpenChatsView.
	 * @param viewHelper
	 */
	public void setOpenChatsViewHelper(OpenChatsViewHelper viewHelper) {
		mViewHelper = viewHelper;
	}

	/**
	 * If there is no adapter yet, the value is kept and passed on in prepare().
	 */
	public void setNoCountPerson(Person p) {
		mNoCountPerson = p;
		if (mAdapter != null)
			mAdapter.setNoCountPerson(p);
	}

	// ////////////////////////////////////////////////////////////////////
	// METHODS
	// ////////////////////////////////////////////////////////////////////

	/**
	 * Shows or hides the view, according to its current state.
	 * @return true if the view is being shown, false if it is being hidden
	 */
	public boolean toggle() {
		boolean isVisible;

		// A view that is INVISIBLE counts as hidden, so toggle shows it.
		if (getVisibility() == View.VISIBLE) {
			hide();
			isVisible = false;
		}
		else {
			show();
			isVisible = true;
		}
		return isVisible;
	}

	/**
	 * Makes the view visible.
	 */
	public void setVisible() {
		prepare();
		onResume();
		setVisibility(View.VISIBLE);
		// Scroll back to the top of the list
		setSelectionFromTop(0, 0);
	}

	/**
	 * Makes the view invisible.
	 */
	public void setInvisible() {
		onPause();
		setVisibility(View.GONE);
	}

	/**
	 * Throws NullPointerException if prepare() has not run yet.
	 */
	public ConversationBuffer getItem(int pos) {
		return (ConversationBuffer) mAdapter.getItem(pos);
	}

	/**
	 * Notifies that the list is empty.
	 */
	public void notifyEmptyAdapter() {
		if (mViewHelper != null && mViewHelper.hideOpenChatsWhenEmpty()) {
			setInvisible();
		}
	}

	/**
	 * Does nothing before the adapter exists. mResumed makes onResume idempotent, so the adapter
	 * is resumed only once per pause.
	 */
	public void onPause() {
		if (mAdapter != null) {
			mAdapter.onPause();
			mResumed = false;
		}
	}

	public void onResume() {
		if (mAdapter != null && !mResumed) {
			mAdapter.onResume();
			mResumed = true;
		}
	}

}
