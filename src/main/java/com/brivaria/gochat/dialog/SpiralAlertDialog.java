/*
 * A general-purpose SpiralDialog that holds a title resource, a body view and up to two optional
 * buttons. The private constructor stores the title and the theme flag, and adds a button only
 * when its listener is non-null. The public constructors choose the body: a given View, or a
 * string resource shown in a styled text view. getTitle resolves the title resource on each call
 * and getBody returns the stored view.
 */
package com.brivaria.gochat.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivaria.gochat.themes.ThemesLoader;
import com.brivaria.gochat.view.textview.TextViewStyled;

public class SpiralAlertDialog extends SpiralDialog {
	
	private View mBody;
	private int mTitle;
	
	
	private SpiralAlertDialog(Context context, int title, int positiveButtonText, View.OnClickListener positiveButtonListener, int negativeButtonText, View.OnClickListener negativeButtonListener,boolean applyTheme) {
		super(context);	
		
		// mApplyTheme is inherited from SpiralDialog; the public constructors pass true unless a
		// flag is given.
		mApplyTheme = applyTheme;
		
		mTitle = title;
		
		if (positiveButtonListener != null){
			setPositiveButton(positiveButtonText, positiveButtonListener);
		}
		
		if (negativeButtonListener != null){	
			setNegativeButton(negativeButtonText, negativeButtonListener);
		}
	}
	
	public SpiralAlertDialog(Context context, int title, View body) {
	    // Chains to the View-body constructor with null listeners, so no buttons are added and the
	    // -1 texts are never used.
	    this(context, title, body, -1,null, -1,null);
	}

	public SpiralAlertDialog(Context context, int title, View body, int positiveButtonText, View.OnClickListener buttonListener, int negativeButtonText, View.OnClickListener negativeButtonListener,boolean applyTheme) {
		this(context, title, positiveButtonText, buttonListener, negativeButtonText, negativeButtonListener, applyTheme);
		mBody = body;
	}
	
	public SpiralAlertDialog(Context context, int title, View body, int positiveButtonText, View.OnClickListener buttonListener, int negativeButtonText, View.OnClickListener negativeButtonListener) {
		this(context, title, positiveButtonText, buttonListener, negativeButtonText, negativeButtonListener, true);
		mBody = body;
	}
	
	public SpiralAlertDialog(Context context, int title, int bodyText, int positiveButtonText, View.OnClickListener buttonListener, int negativeButtonText, View.OnClickListener negativeButtonListener) {
		this(context, title, positiveButtonText, buttonListener, negativeButtonText, negativeButtonListener, true);
		
		// Text bodies get a TextViewStyled with the normal-message text appearance.
		TextView body = new TextViewStyled(context);
		body.setTextAppearance(context, ThemesLoader.RES_STYLE_NORMAL_MESSAGE_TEXT);
		body.setText(bodyText);
		mBody = body;
	}
	
	@Override
	public String getTitle() {
		return getContext().getResources().getString(mTitle);
	}

	@Override
	protected View getBody() {
		return mBody;
	}
}
