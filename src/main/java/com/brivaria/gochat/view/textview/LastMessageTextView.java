/*
 * TextView that previews a conversation's most recent message and keeps it current by observing a
 * ConversationBuffer. setBuffer moves observation from the old buffer to the new one and loads the
 * text. update reloads on new-message updates and clears the text on any other update type. reset
 * detaches without clearing the text.
 */
package com.brivaria.gochat.view.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.gochat.update.MessageUpdate;

import java.util.Observable;
import java.util.Observer;

public class LastMessageTextView extends TextView implements Observer {

	public static final String TAG = GtokApplication
			.getDebugTag(LastMessageTextView.class);

	public ConversationBuffer buffer;

	public LastMessageTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LastMessageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LastMessageTextView(Context context) {
		super(context);
	}

	public void setBuffer(ConversationBuffer newBuffer) {
		// Same buffer: only refresh, without calling startObserve again.
		if (buffer == newBuffer) {
			if (buffer != null)
				loadText();
		} else {
			if (buffer != null)
				buffer.stopObserve(this);

			this.buffer = newBuffer;
			if (newBuffer != null) {
				newBuffer.startObserve(this);
				loadText();
			}
		}
	}

	private void loadText() {
		loadText(buffer);
	}

	public void loadText(ConversationBuffer buffer) {
		MessageGroup lastMessage;
		// A pending new message takes priority; otherwise the last stored message of the
		// receiver's conversation is fetched.
		MessageGroup newMessage = buffer.lastNewMessage;
		if (newMessage != null) {
			lastMessage = newMessage;
		} else {
			try {
				lastMessage = buffer.getReceiver().conversation
						.getLastMessages(1).get(0);
			} catch (Exception e) {
				// Any failure while fetching, such as an empty list or a missing receiver, leaves
				// the view blank.
				this.setText("");
				return;
			}
		}

		if (lastMessage == null) {
			this.setText("");
		} else {
			byte containsSpecialData = lastMessage.containsSpecialData();
			// 1 marks a plain text message
			if (containsSpecialData != MessageGroup.NO_SPECIAL_DATA) {
				// A message with special data shows that data's own string.
				this.setText(lastMessage.getSpecialDataString());
			} else {
				// A plain message shows the buffer's stored string, not one built from
				// lastMessage.
				this.setText(buffer.lastNewMessageString);
			}
		}
	}

	private void loadEmptyText() {
		this.setText("");
	}

	public void reset() {
		if (buffer != null) {
			buffer.stopObserve(this);
			buffer = null;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// data must be a MessageUpdate; anything else throws ClassCastException here.
		MessageUpdate update = (MessageUpdate) data;
		if (update.type == MessageUpdate.TYPE_NEW_MESSAGE
				|| update.type == MessageUpdate.TYPE_NEW_MESSAGE_GROUP) {
			loadText();
		} else {
			loadEmptyText();
		}
	}
}
