package com.brivaria.gochat.view.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.message.ConversationCollection;

import java.util.Observable;
import java.util.Observer;

/**
 * Sign that blinks a few times when a message arrives in an open chat other than the ignored
 * contact's (the chat on screen). It observes the conversation collection between onResume and
 * onPause, and stays quiet while on stand-by.
 */
public class NewEventAlert extends ImageView implements Observer {

	private static final int BLINK_DURATION = 400;
	// An odd count ends the blink faded out
	private static final int BLINK_REPEAT = 5;
	private ConversationCollection mConversations;
	private Person mIgnoredContact;
	private boolean mStandBy = false;

	public NewEventAlert(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIgnoredContact(Person contact) {
		setIgnoredContact(contact, false);
	}

	/**
	 * With hide, an alert still showing (it may be for this contact) is taken away.
	 */
	public void setIgnoredContact(Person contact, boolean hide) {
		mIgnoredContact = contact;
		if (hide)
			hideAlert();
	}

	/**
	 * Starts or goes on observing the application's conversation collection.
	 */
	public void onResume() {
		mStandBy = false;
		ConversationCollection convs = GtokApplication.getInstance()
				.getConversationCollectionInstance();
		if (mConversations != convs) {
			if (mConversations != null)
				mConversations.stopObserve(this);
			mConversations = convs;
		}
		if (convs != null)
			convs.startObserve(this);
	}

	/**
	 * Keeps observing but shows nothing until onResume, e.g. while the open chats are shown.
	 */
	public void onStandBy() {
		mStandBy = true;
		hideAlert();
	}

	public void onPause() {
		if (mConversations != null) {
			mConversations.stopObserve(this);
			mConversations = null;
		}
		hideAlert();
	}

	/**
	 * The collection passes the author of a new message, or the contact of a closed chat (whose
	 * conversation is null by then).
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (!mStandBy && data instanceof Person) {
			Person person = (Person) data;
			if (person.conversation != null && !person.equals(mIgnoredContact)) {
				showAlert();
			}
		}
	}

	private void showAlert() {
		Animation blink = new AlphaAnimation(0.0f, 1.0f);
		blink.setDuration(BLINK_DURATION);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(BLINK_REPEAT);
		blink.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
			}
		});
		// A blink still running is ended first, so its end does not hide the new one.
		clearAnimation();
		setVisibility(View.VISIBLE);
		startAnimation(blink);
	}

	private void hideAlert() {
		clearAnimation();
		setVisibility(View.GONE);
	}
}
