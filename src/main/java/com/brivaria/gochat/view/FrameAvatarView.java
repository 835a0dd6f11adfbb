/*
 * Composite avatar that inflates a layout holding the picture, a frame and a favorite band, and
 * redraws the frame and band from a Person's state. setOwner registers this view as an observer of
 * one Person at a time and drops the previous one, so update runs whenever that Person notifies;
 * reset unregisters it. Picture work goes to the inner AvatarView, while setFrame picks the
 * drawables.
 */
package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivaria.gochat.R;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.view.imageview.AvatarView;

import java.util.Observable;
import java.util.Observer;

public class FrameAvatarView extends FrameLayout implements Observer {
	AvatarView mAvatar;
	View mFrame;
	ImageView mFavoriteBand;
	Person mPerson;

	public FrameAvatarView(Context context) {
		super(context);
		initViews(context);
	}

	public FrameAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public FrameAvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * The avatar gets the owner first even when it is the same Person. A null owner only
	 * unregisters, and the current frame drawables stay on screen.
	 */
	public void setOwner(Person owner) {
		mAvatar.setOwner(owner, false);
		if (owner == null) {
			if (mPerson != null) {
				mPerson.deleteObserver(this);
				mPerson = null;
			}
		}
		else {
			// An unchanged owner is not registered again, but the frame is still refreshed below.
			if (owner != mPerson) {
				if (mPerson != null) {
					mPerson.deleteObserver(this);
				}
				owner.addObserver(this);
				mPerson = owner;
			}
			setFrame(owner);
		}
	}

	public Person getOwner() {
		return mPerson;
	}

	/**
	 * Starts with the default avatar, the closed-chat frame and the offline band until an owner is
	 * set.
	 */
	private void initViews(Context context) {
		inflate(context, R.layout.frame_avatar_view, this);
		mAvatar = (AvatarView)findViewById(R.id.avatar);
		mAvatar.setImageDrawable(ThemesHelper.get_ic_default_avatar());
		mFrame = findViewById(R.id.frame);
		mFrame.setBackgroundDrawable(ThemesHelper.get_bg_contact_row_avatar_frame_closedchat());
		mFavoriteBand = (ImageView)findViewById(R.id.favorite_band);
		mFavoriteBand.setImageDrawable(ThemesHelper.get_bg_contact_row_favorite_band_offline());

	}

	/**
	 * The frame's layout params are cast to RelativeLayout.LayoutParams, so the inflated frame
	 * must sit in a RelativeLayout. Dimension resources are turned into whole pixels by
	 * truncation.
	 */
	public void setFrameDimensions(int heightRes, int widthRes) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mFrame.getLayoutParams();
		int height = getResources().getDimensionPixelOffset(heightRes);
		layoutParams.height = height;
		layoutParams.width = getResources().getDimensionPixelOffset(widthRes);
		mFrame.setLayoutParams(layoutParams);
	}

	public void setAvatarDimensions(int heightRes, int widthRes) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mAvatar.getLayoutParams();
		int height = getResources().getDimensionPixelOffset(heightRes);
		layoutParams.height = height;
		layoutParams.width = getResources().getDimensionPixelOffset(widthRes);
		mAvatar.setLayoutParams(layoutParams);
	}

	/**
	 * States 4 and 5 use the offline open-chat frame and offline band, and any other state uses
	 * the online ones. A closed chat shows the same frame either way. A non-favorite band is made
	 * INVISIBLE, so it keeps its space. A null person changes nothing.
	 */
	private void setFrame(Person person) {
		if (person != null) {
			int state = person.getState();
			// States 5 and 4 are shown with the offline frame
			if (state != 5 && state != 4) {
				if (person.hasConversation == true) {
					mFrame.setBackgroundDrawable(ThemesHelper.get_bg_contact_row_avatar_frame_openchat_online());
				}
				else {
					mFrame.setBackgroundDrawable(ThemesHelper.get_bg_contact_row_avatar_frame_closedchat());
				}
				if (person.mIsFavorite) {
					mFavoriteBand.setVisibility(View.VISIBLE);
					mFavoriteBand.setImageDrawable(ThemesHelper.get_bg_contact_row_favorite_band_online());
				}
				else {
					mFavoriteBand.setVisibility(View.INVISIBLE);
				}
			}
			else {
				if (person.hasConversation == true) {
					mFrame.setBackgroundDrawable(ThemesHelper.get_bg_contact_row_avatar_frame_openchat_offline());
				}
				else {
					mFrame.setBackgroundDrawable(ThemesHelper.get_bg_contact_row_avatar_frame_closedchat());
				}
				if (person.mIsFavorite) {
					mFavoriteBand.setVisibility(View.VISIBLE);
					mFavoriteBand.setImageDrawable(ThemesHelper.get_bg_contact_row_favorite_band_offline());
				}
				else {
					mFavoriteBand.setVisibility(View.INVISIBLE);
				}
			}
			mFrame.setFocusable(false);
			mFavoriteBand.setFocusable(false);
		}
	}

	public void load() {
		if (mPerson != null) {
			mAvatar.load();
			setFrame(mPerson);
		}
	}

	/**
	 * Loads and draws the given person without changing the observed owner or its registration.
	 */
	public void load(Person person) {
		mAvatar.load(person);
		setFrame(person);
	}

	/**
	 * Called by the observed Person. The frame is redrawn from mPerson, not from the observable
	 * passed in.
	 */
	@Override
	public void update(Observable observable, Object data) {
		mAvatar.update(observable, data);
		setFrame(mPerson);
	}

	/**
	 * Unlike setOwner(null), this also resets the inner avatar. Frame drawables are left as they
	 * were.
	 */
	public void reset() {
		mAvatar.reset();
		if (mPerson != null) {
			mPerson.deleteObserver(this);
			mPerson = null;
		}
	}
}
