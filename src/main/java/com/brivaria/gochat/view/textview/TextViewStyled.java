/*
 * TextView that picks its font when built. A font name from the TextViewStyled styleable
 * attributes loads that asset as name.ttf. With no attributes, no name or a failed load, it uses
 * the application's bold or regular font according to the current typeface style.
 */
package com.brivaria.gochat.view.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;

public class TextViewStyled extends TextView {

	public TextViewStyled(Context context) {		
		super(context);
		style(context, null, -1);
	}

	public TextViewStyled(Context context, AttributeSet attrs) {		
		super(context, attrs);
		style(context, attrs, -1);
	}

	public TextViewStyled(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context, attrs, defStyle);
	}	

	private void style(Context context, AttributeSet attrs, int defStyle) {

		Typeface font;

		if(attrs !=null){
			TypedArray style = null;
			// Constructors without a defStyle pass -1, so the styleable is read with no default
			// style.
			if(defStyle >=0){
				style = context.obtainStyledAttributes(attrs,
						R.styleable.TextViewStyled, defStyle, 0);
			}
			else{
				style = context.obtainStyledAttributes(attrs,
						R.styleable.TextViewStyled);
			}

			// Index 0 is the first attribute of the TextViewStyled styleable; the array is
			// recycled right away because nothing else reads it.
			String fontStyle = style.getString(0);
			style.recycle();
			if(fontStyle==null)
				font = getDefaultTypeface();
			else
				font = getTypeface(fontStyle);
		}
		else{
			font = getDefaultTypeface();
		}
		setTypeface(font);
	}

	private Typeface getTypeface(String fontStyle) {

		Typeface styledFont;

		try{
			// The asset path is the attribute value plus .ttf, so "title" loads title.ttf from the
			// assets root.
			styledFont = Typeface.createFromAsset(GtokApplication.getInstance().getAssets(), fontStyle+".ttf");
		}
		catch(Exception e){
			// A missing or unreadable asset throws here, and the default font is used instead.
			styledFont = getDefaultTypeface();	
		}
		return styledFont;
	}

	private Typeface getDefaultTypeface() {

		Typeface def = null;
		int style = 0;

		try {
			// A null typeface throws here and leaves style 0, which picks regular; only exactly
			// BOLD picks the bold font.
			style = getTypeface().getStyle();
		} catch (Exception ex) {

		}

		if (style == Typeface.BOLD) {
			def = GtokApplication.fontBold;
		} else {
			def = GtokApplication.fontRegular;
		}

		return def;
	}

}
