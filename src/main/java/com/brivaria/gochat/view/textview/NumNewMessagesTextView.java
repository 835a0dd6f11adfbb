/*
 * Badge for a conversation's new-message count. It observes a ConversationBuffer and redraws the
 * count through the base class on every notification, whatever its kind. With no buffer the count
 * is 0, which the default loadText hides.
 */
package com.brivaria.gochat.view.textview;

import android.content.Context;
import android.util.AttributeSet;

import com.brivaria.gochat.message.ConversationBuffer;

import java.util.Observable;
import java.util.Observer;

public class NumNewMessagesTextView extends NumNotificationsTextView implements
		Observer {

	public ConversationBuffer buffer;

	public NumNewMessagesTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumNewMessagesTextView(Context context) {
		super(context);
	}

	public NumNewMessagesTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void loadText(ConversationBuffer buffer) {

		// Stores the buffer without observing it, unlike setBuffer.
		this.buffer = buffer;

		loadText();

	}

	public void setBuffer(ConversationBuffer newBuffer) {
		if (buffer == newBuffer) {
			// Same buffer: only refresh. Switching buffers moves observation and refreshes even
			// when the new buffer is null, which gives a zero count.
			loadText();
		} else {
			if (buffer != null)
				buffer.stopObserve(this);

			this.buffer = newBuffer;
			if (newBuffer != null) {
				this.buffer.startObserve(this);

			}
			loadText();
		}
	}

	@Override
	public void update(Observable observable, Object data) {

		this.loadText();

	}

	public void reset() {
		if (buffer != null) {
			buffer.stopObserve(this);
			buffer = null;
		}
	}

	@Override
	protected int getNumMessages() {
		return (buffer == null)? 0 : buffer.getNumNewMessages();
	}

}
