/*
 * Open chats list adapter for the drawer; it supplies the row_drawer layout for new rows and
 * changes nothing per position.
 */
package com.brivaria.gochat.adapter;

import android.content.Context;
import android.view.View;

import com.brivaria.gochat.R;
import com.brivaria.gochat.view.OpenChatsView;

public class OpenChatsListDrawerAdapter extends OpenChatsListAdapter {

	public OpenChatsListDrawerAdapter(Context context, OpenChatsView containerView) {
		super(context, containerView);
	}

	protected int getNewViewLayoutId() {
		return R.layout.row_drawer;
	}

	@Override
	protected void setViewLayout(int position, View view) {
	}

}
