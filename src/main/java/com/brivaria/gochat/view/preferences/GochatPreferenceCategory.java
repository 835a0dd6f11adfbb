/*
 * Preference category header whose title view gets app colors, padding and a bold font each time
 * Android builds it. Each constructor caches the context's resources so onCreateView can read
 * colors later.
 */
package com.brivaria.gochat.view.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;

public class GochatPreferenceCategory extends PreferenceCategory {

	private Resources mResources;

	public GochatPreferenceCategory(Context context) {
		super(context);
		init(context);
	}

	public GochatPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GochatPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	private void init(Context context) {
		// Cached once here; onCreateView reads colors from it for every header view it builds.
		mResources = context.getResources();
	}

	/*
	 * Adjusts the visual aspects of the category title: background color,
	 * text color, padding, typeface and text size.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		// Only a TextView is styled; any other view type from the superclass is returned
		// untouched.
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setBackgroundColor(mResources
					.getColor(R.color.bg_category_preferences));
			tv.setTextColor(mResources.getColor(R.color.text_category_preferences));
			// Adds 10 dip of padding on each side, converted to pixels by the application helper,
			// and sets vertical padding to zero.
			tv.setPadding(GtokApplication.dipToPx(10), 0,
					GtokApplication.dipToPx(10), 0);
			tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			// The size is in dip units, so it follows screen density but not the user's font
			// scale.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			return tv;
		}
		return view;
	}

}
