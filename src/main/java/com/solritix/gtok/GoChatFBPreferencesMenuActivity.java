/*
 * Builds a two-choice list preference for the Facebook profile setting, keeps it in step with an
 * integer stored in the shared preferences, and shows the matching label as its summary. onCreate
 * fills the labels and the values "0" and "1", selects the stored integer (FACEBOOK_APP when
 * nothing is stored), and registers a listener. The listener parses each new choice back to an
 * int, saves it and refreshes the summary through setFacebookProfileSum.
 */
package com.solritix.gtok;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.brivaria.gochat.activity.PreferencesMenuActivity;

/**
 * Main UI to choose program preferences.
 */
public class GoChatFBPreferencesMenuActivity extends PreferencesMenuActivity {

    /**
     * Stored integer for the first list entry, and the default when nothing has been saved yet.
     */
    public static final int FACEBOOK_APP = 0;
    public static final int FACEBOOK_TOUCH = 1;
    // Preference keys.
    public static final String PREFERENCE_PROFILE = "facebook_profile";

    private ListPreference mFacebookProfile;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mFacebookProfile = (ListPreference) findPreference(PREFERENCE_PROFILE);
		// Entry values are the string forms of FACEBOOK_APP and FACEBOOK_TOUCH, in the same order
		// as the labels on the next line, so index 0 pairs "0" with the app label.
		CharSequence[] entriesProfile = {"0", "1" };
		CharSequence[] entryProfile = {mResources.getString(R.string.facebook_app), mResources.getString(R.string.facebook_web) };
		mFacebookProfile.setEntries(entryProfile);
		mFacebookProfile.setEntryValues(entriesProfile);
		int currentValue = mSharedPrefs.getInt(PREFERENCE_PROFILE, FACEBOOK_APP);
		// The list matches entries by string value, so the stored int becomes "0" or "1" to select
		// the right entry.
		mFacebookProfile.setValue("" + currentValue);
        setFacebookProfileSum(currentValue);
        
        mFacebookProfile.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value is one of the entry value strings, so parsing gives 0 or 1. That
				// int is committed under the same key, and returning true lets the list show the
				// new choice.
				int currentValue = Integer.parseInt(((CharSequence) newValue).toString());
				mSharedPrefs.edit().putInt(PREFERENCE_PROFILE, currentValue).commit();
                setFacebookProfileSum(currentValue);

				return true;
			}
		});
    }

    /**
     * Any value other than FACEBOOK_APP, including one outside 0 and 1, shows the web label.
     */
    private void setFacebookProfileSum(int currentValue) {
        if( currentValue == FACEBOOK_APP )
            mFacebookProfile.setSummary(R.string.facebook_app);
        else
            mFacebookProfile.setSummary(R.string.facebook_web);
    }


}
