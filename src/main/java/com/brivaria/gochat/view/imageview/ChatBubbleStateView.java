/*
 * Sets the state icon from the person's state code: the online sent-message icon for any code
 * except 4 and 5, and the plain sent-message icon for those two. Nothing changes when no person is
 * set.
 */
package com.brivaria.gochat.view.imageview;

import android.content.Context;
import android.util.AttributeSet;

import com.brivaria.gochat.themes.ThemesHelper;

public class ChatBubbleStateView extends StateView {
	public ChatBubbleStateView(Context context) {
		super(context);
	}

	public ChatBubbleStateView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ChatBubbleStateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void updateStateView() {
		if (mPerson != null) {
			if (mPerson.getState() != 5
					&& mPerson.getState() != 4) {
				setImageDrawable(ThemesHelper.get_ic_contact_row_message_sent_online());
			} else {
				setImageDrawable(ThemesHelper.get_ic_contact_row_message_sent());

			}
		}
	}
}
