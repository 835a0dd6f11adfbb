package com.brivaria.gochat.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.brivaria.gochat.GtokApplication;

/**
 * @description custom button that uses the application fonts.
 */
public class ButtonStyled extends Button{

	/**
	 * Most simple constructor.
	 * @param context The context of the button.
	 */
	public ButtonStyled(Context context) {
		super(context);
		style(context);
	}
	
	/**
	 * A more complex constructor.
	 * @param context The context of the button.
	 * @param attrs The attributes.
	 */
	public ButtonStyled(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}
	
	/**
	 * Complex constructor.
	 * @param context The context of the button.
	 * @param attrs The attributes.
	 * @param defStyle The default style.
	 */
	public ButtonStyled(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}
	
	/**
	 * Assign the requested style in order to show correctly the buttons.
	 * @param context
	 */
	private void style(Context context) {
		int fontStyle = Typeface.NORMAL;
		try {
			// getTypeface() may return null when no typeface is set; the exception then falls back
			// to NORMAL.
			fontStyle = getTypeface().getStyle();
		} catch(Exception e) {
			// keep the normal style
		}
		
		Typeface fontToBeSet = null;
		// Only exact BOLD maps to the bold font; BOLD_ITALIC and ITALIC get the regular font.
		if (fontStyle == Typeface.BOLD) {
			// get it from the application
			fontToBeSet = GtokApplication.fontBold;
		} else {
			// get it from the application
			fontToBeSet = GtokApplication.fontRegular;
		}
		setTypeface(fontToBeSet);
	}

}
