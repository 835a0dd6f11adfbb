package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the open chats drawer of the friend list (layout open_chats_drawer). The friend list
 * moves it through its padding and visibility; it holds the handle, the open chats list and the
 * unread counter.
 */
public class DrawerLayout extends RelativeLayout {

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
