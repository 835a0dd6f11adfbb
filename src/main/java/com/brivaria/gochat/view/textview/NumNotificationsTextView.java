/*
 * Abstract badge that shows a count supplied by subclasses through getNumMessages. The text
 * shrinks for two-digit numbers and the displayed value is capped at 99. The two flags of loadText
 * decide what a zero count does: hide the view, blank it, or show 0.
 */
package com.brivaria.gochat.view.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;

public abstract class NumNotificationsTextView extends TextView {

	/**
	 * Read right after the TextView constructor has applied its attributes; every later size is
	 * derived from it.
	 */
	private float SIZE_TEXT_NORMAL=getTextSize();
	/**
	 * Shrinks the text by one density-scaled pixel, rounded; at a scale of 2 that is 2 px.
	 */
	private static final int VARIATION_SIZE_PX_TEXT_DOUBLE_DIGITS = Math.round(1 * GtokApplication.scaleDensity);
	private static final int MAX_DISPLAY_COUNT = 99;
	

	public NumNotificationsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumNotificationsTextView(Context context) {
		super(context);
	}


	public NumNotificationsTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	abstract protected int getNumMessages(); 


	public void loadText(boolean goneWhenCero, boolean hideNumberIfCero){
		int numMsg = getNumMessages();
		// Counts above 99 show 99 at the smaller size, so 150 displays as 99.
		if(numMsg > MAX_DISPLAY_COUNT) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_NORMAL - VARIATION_SIZE_PX_TEXT_DOUBLE_DIGITS);
			setText(Integer.toString(MAX_DISPLAY_COUNT));
			setVisibility(View.VISIBLE);
		}
		else if(numMsg > 0 || !goneWhenCero && !hideNumberIfCero && numMsg == 0){
			if(numMsg >= 10) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_NORMAL - VARIATION_SIZE_PX_TEXT_DOUBLE_DIGITS);
			}
			else{
				setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_NORMAL);
			}
			setText(Integer.toString(numMsg));
			setVisibility(View.VISIBLE);
		}
		else {

			// goneWhenCero removes the view; otherwise the text is blanked and the visibility is
			// left as it was.
			if(goneWhenCero)
				setVisibility(View.GONE);
			else
				setText("");		
		}
	}


	public void loadText(){
		// By default a zero count hides the view.
		loadText (true, true);
	}

}
