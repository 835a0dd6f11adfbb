/*
 * Options bar made of an avatar slot and four image buttons taken from an inflated layout.
 * setButtons fills them from parallel arrays in which index 0 belongs to the avatar and indexes 1
 * to 4 belong to the buttons, in the order of sButtonsIds.
 */
package com.brivaria.gochat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.brivaria.gochat.R;
import com.brivaria.gochat.view.imageview.AvatarView;

/**
 * Layout for the options bar with an avatar and four buttons.
 */
public class OptionsBarLayout extends FrameLayout {

	private static final int NUM_BUTTONS = 4;
	private AvatarView mAvatar = null;
	
	private ImageButton[] mButtons;

	/**
	 * mButtons[i] is looked up from sButtonsIds[i], so this order decides which button takes which
	 * array index.
	 */
	private static int[] sButtonsIds = { R.id.button_options_2,
		R.id.button_options_3, R.id.button_options_4, R.id.button_options_5 };

	public OptionsBarLayout(Context context) {
		super(context);
		initViews(context);
	}

	public OptionsBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public OptionsBarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		inflate(context, R.layout.more_options, this);
		mButtons = new ImageButton[NUM_BUTTONS];
		for (int i = 0; i < NUM_BUTTONS; i++) {
			mButtons[i] = (ImageButton)findViewById(sButtonsIds[i]);
		}
		mAvatar = (AvatarView)findViewById(R.id.button_options_1);
	}

	/**
	 * Only the listener array length is checked, yet the icon array also needs five entries. A
	 * null background array leaves the current backgrounds. Here the bar background is set on this
	 * layout itself.
	 */
	public void setButtons(int[] iconsRes, int[] buttonsBgRes, View.OnClickListener[] onClickListeners, int bgRes) {
		if (onClickListeners.length < 5) {
			throw new IllegalArgumentException();
		}

		mAvatar.setImageResource(iconsRes[0]);
		if (buttonsBgRes != null) {
			mAvatar.setBackgroundResource(buttonsBgRes[0]);
		}
		mAvatar.setOnClickListener(onClickListeners[0]);
		
		for (int i = 0; i < NUM_BUTTONS; i++) {
			mButtons[i].setImageResource(iconsRes[i + 1]);
			if (buttonsBgRes != null) {
				mButtons[i].setBackgroundResource(buttonsBgRes[i + 1]);
			}
			mButtons[i].setOnClickListener(onClickListeners[i + 1]);
		}

		setBackgroundResource(bgRes);
	}

	/**
	 * Same mapping as the resource overload, but the bar background is set on the child
	 * whole_layout rather than on this view.
	 */
	public void setButtons(Drawable[] icons, Drawable[] buttonsBg, View.OnClickListener[] onClickListeners, Drawable bg) {
		if (onClickListeners.length < 5) {
			throw new IllegalArgumentException();
		}

		mAvatar.setImageDrawable(icons[0]);
		if (buttonsBg != null) {
			mAvatar.setBackgroundDrawable(buttonsBg[0]);
		}
		mAvatar.setOnClickListener(onClickListeners[0]);
		
		for (int i = 0; i < NUM_BUTTONS; i++) {
			mButtons[i].setImageDrawable(icons[i + 1]);
			if (buttonsBg != null) {
				mButtons[i].setBackgroundDrawable(buttonsBg[i + 1]);
			}
			mButtons[i].setOnClickListener(onClickListeners[i + 1]);
		}

		findViewById(R.id.whole_layout).setBackgroundDrawable(bg);
	}
	
	/**
	 * Looks the avatar up by id on each call instead of returning mAvatar.
	 */
	public AvatarView getAvatarView() {
		return (AvatarView)findViewById(R.id.button_options_1);
	}
}
