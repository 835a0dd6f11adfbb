package com.brivaria.gochat.view.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.gochat.themes.ThemesHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Row icon for the last message of a conversation: received, sent, or the kind of attachment.
 * loadImage draws it once; setBuffer also observes the buffer until reset.
 */
public class RowIconImageView extends ImageView implements Observer {

	public ConversationBuffer buffer;

	public RowIconImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuffer(ConversationBuffer newBuffer) {
		if (buffer == newBuffer && newBuffer != null) {
			loadImage();
		} else {
			if (buffer != null)
				buffer.stopObserve(this);

			this.buffer = newBuffer;
			if (newBuffer != null) {
				newBuffer.startObserve(this);
				loadImage();
			}
		}
	}

	private void loadImage() {
		loadImage(buffer);
	}

	/**
	 * Takes the last new message, or else the last message of the buffer. Special-data codes 2 to
	 * 5 pick the attachment icon; text (code 1 and any other) shows whether the receiver wrote it
	 * (received) or not (sent). An empty buffer leaves the icon unchanged.
	 */
	public void loadImage(ConversationBuffer buffer) {
		MessageGroup msg = buffer.lastNewMessage;
		if (msg == null) {
			ArrayList<MessageGroup> last = buffer.getLastMessages(1);
			if (last.isEmpty())
				return;
			msg = last.get(0);
		}
		byte d = msg.containsSpecialData();
		if (d == MessageGroup.IMAGE_DATA) {
			setImageDrawable(ThemesHelper.get_ic_contact_row_send_picture());
		} else if (d == MessageGroup.VIDEO_DATA) {
			setImageDrawable(ThemesHelper.get_ic_contact_row_send_video());
		} else if (d == MessageGroup.VOICE_DATA) {
			setImageDrawable(ThemesHelper.get_ic_contact_row_send_audio());
		} else if (d == MessageGroup.LOCATION_DATA) {
			setImageDrawable(ThemesHelper.get_ic_contact_row_send_map());
		} else {
			Person receiver = buffer.getReceiver();
			Person author = msg.getAuthor();
			if (author != null && author.equals(receiver)) {
				setImageDrawable(ThemesHelper.get_ic_contact_row_message_received());
			} else {
				setImageDrawable(ThemesHelper.get_ic_contact_row_message_sent());
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		loadImage();
	}

	public void reset() {
		if (buffer != null) {
			buffer.stopObserve(this);
			buffer = null;
		}
	}
}
