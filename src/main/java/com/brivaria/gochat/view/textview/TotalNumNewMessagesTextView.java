package com.brivaria.gochat.view.textview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.ConversationCollection;

import java.util.Observable;
import java.util.Observer;

/**
 * Unread count over every open conversation, leaving out the no-count person's one (the chat on
 * screen). It observes the collection, which reports new incoming messages and closed chats.
 */
public class TotalNumNewMessagesTextView extends NumNotificationsTextView implements
		Observer {

	private ConversationCollection mConversations;
	private Person mNoCountPerson;
	private boolean mHideNumberIfCero = true;
	private Drawable mBackgroundNewMessages;
	private Drawable mBackgroundNoMessages;
	private boolean mHasTextColors = false;
	private int mTextColorNewMessages;
	private int mTextColorNoMessages;

	public TotalNumNewMessagesTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNewMessagesBackgroundDrawables(Drawable newMessages, Drawable noMessages) {
		mBackgroundNewMessages = newMessages;
		mBackgroundNoMessages = noMessages;
	}

	public void setNewMessagesTextColor(int newMessages, int noMessages) {
		mTextColorNewMessages = newMessages;
		mTextColorNoMessages = noMessages;
		mHasTextColors = true;
	}

	/**
	 * When false, a count of 0 is shown as "0" instead of hiding the view.
	 */
	public void setHideNumberIfCero(boolean hideNumberIfCero) {
		mHideNumberIfCero = hideNumberIfCero;
	}

	public void setConversationCollection(ConversationCollection convs, boolean reload) {
		if (mConversations != convs) {
			if (mConversations != null)
				mConversations.stopObserve(this);
			mConversations = convs;
		}
		if (convs != null)
			convs.startObserve(this);
		if (reload)
			loadText();
	}

	public void setConversationCollection(ConversationCollection convs, Person noCount) {
		mNoCountPerson = noCount;
		setConversationCollection(convs, true);
	}

	public void setNoCountPerson(Person noCount) {
		mNoCountPerson = noCount;
		if (mConversations != null)
			loadText();
	}

	@Override
	public void loadText() {
		boolean newMessages = getNumMessages() > 0;
		Drawable background = newMessages ? mBackgroundNewMessages : mBackgroundNoMessages;
		if (background != null)
			setBackgroundDrawable(background);
		if (mHasTextColors)
			setTextColor(newMessages ? mTextColorNewMessages : mTextColorNoMessages);
		loadText(mHideNumberIfCero, mHideNumberIfCero);
	}

	@Override
	public void update(Observable observable, Object data) {
		loadText();
	}

	public void reset() {
		reset(true);
	}

	/**
	 * Stops observing the collection; the no-count person is kept unless clearNoCountPerson.
	 */
	public void reset(boolean clearNoCountPerson) {
		if (mConversations != null) {
			mConversations.stopObserve(this);
			mConversations = null;
		}
		if (clearNoCountPerson)
			mNoCountPerson = null;
	}

	@Override
	public int getNumMessages() {
		if (mConversations == null)
			return 0;
		int numMessages = mConversations.getNumNewMessages();
		if (mNoCountPerson != null) {
			ConversationBuffer buffer = mNoCountPerson.conversation;
			if (buffer != null && mConversations.contains(buffer))
				numMessages -= buffer.getNumNewMessages();
		}
		return numMessages;
	}

}
