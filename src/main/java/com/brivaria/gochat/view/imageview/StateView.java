package com.brivaria.gochat.view.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.themes.ThemesHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * Presence icon of a Person. loadState only draws the person once; setPerson also observes it, so
 * the icon follows later changes until reset.
 */
public class StateView extends ImageView implements Observer {

	protected Person mPerson;

	public StateView(Context context) {
		super(context);
	}

	public StateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * States: 0 online, 1 away, 2 idle, 3 busy, 4 hidden, 5 offline. A contact with an open chat
	 * takes the openchat variant of its icon.
	 */
	protected void updateStateView() {
		if (mPerson != null) {
			boolean openChat = mPerson.hasConversation;
			switch (mPerson.getState()) {
			case 0:
				setImageDrawable(openChat ? ThemesHelper.get_st_available_openchat() : ThemesHelper.get_st_available());
				break;
			case 1:
			case 2:
				setImageDrawable(openChat ? ThemesHelper.get_st_idle_openchat() : ThemesHelper.get_st_idle());
				break;
			case 3:
				setImageDrawable(openChat ? ThemesHelper.get_st_busy_openchat() : ThemesHelper.get_st_busy());
				break;
			default:
				setImageDrawable(openChat ? ThemesHelper.get_st_offline_openchat() : ThemesHelper.get_st_offline());
				break;
			}
		}
	}

	/**
	 * Draws the person's state without observing it. Another person observed through setPerson before
	 * is no longer observed.
	 */
	public void loadState(Person person) {
		if (mPerson != null && mPerson != person) {
			mPerson.deleteObserver(this);
		}
		mPerson = person;
		updateStateView();
	}

	public void setPerson(Person person) {
		if (mPerson != null) {
			mPerson.deleteObserver(this);
		}
		mPerson = person;
		if (person != null) {
			person.addObserver(this);
		}
		updateStateView();
	}

	@Override
	public void update(Observable observable, Object data) {
		updateStateView();
	}

	/**
	 * Unregisters so the Person no longer holds this view through its observer list.
	 */
	public void reset() {
		if (mPerson != null) {
			mPerson.deleteObserver(this);
			mPerson = null;
		}
	}
}
