/*
 * EditText that applies the application's regular or bold font in every constructor. It can pass
 * each key event to a listener before the input method sees it; a listener returning true consumes
 * the event.
 */
package com.brivaria.gochat.view.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.view.listener.KeyEventPreImeListener;

public class EditTextStyled extends EditText {

	public EditTextStyled(Context context) {
		super(context);
		style(context);
	}

	public EditTextStyled(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	KeyEventPreImeListener mKeyDispatchListener;

	public EditTextStyled(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}
	public void setKeyEventPreIMEListener(KeyEventPreImeListener listener){
		mKeyDispatchListener = listener;
	}

	private void style(Context context) {
		int style = 0;

		try {
			// If the typeface is null or the lookup throws, style stays 0 and the regular font is
			// chosen.
			style = getTypeface().getStyle();
		} catch (Exception ex) {

		}

		Typeface font;

		// Only exactly BOLD picks the bold font; ITALIC and BOLD_ITALIC fall back to regular.
		if (style == Typeface.BOLD) {
			font = GtokApplication.fontBold;
		} else {
			font = GtokApplication.fontRegular;
		}

		setTypeface(font);

	}
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// With no listener, or when it returns false, normal dispatch continues.
		if(mKeyDispatchListener != null)
			if(mKeyDispatchListener.onKeyEvent(event))
				return true;
		return super.dispatchKeyEventPreIme(event);
	};
}
