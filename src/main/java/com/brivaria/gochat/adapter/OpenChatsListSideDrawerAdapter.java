/*
 * Open chats list adapter for the side drawer; it differs from the base only by inflating
 * row_open_chats_friendlist_side_drawer for new rows, and setViewLayout does nothing.
 */
package com.brivaria.gochat.adapter;

import android.content.Context;
import android.view.View;

import com.brivaria.gochat.R;
import com.brivaria.gochat.view.OpenChatsView;

public class OpenChatsListSideDrawerAdapter extends OpenChatsListAdapter {

	public OpenChatsListSideDrawerAdapter(Context context, OpenChatsView containerView) {
		super(context, containerView);
	}

	protected int getNewViewLayoutId() {
		return R.layout.row_open_chats_friendlist_side_drawer;
	}

	@Override
	protected void setViewLayout(int position, View view) {}

}
