/*
 * Opens a contact's profile when their avatar is tapped. The chat id is cut down to a bare profile
 * id, and a saved preference decides between the mobile web profile and the Facebook app's profile
 * link. If no app can open that link, the user is asked once whether to install the app, and the
 * browser is the fallback. The answer is stored in shared preferences, so later failures go
 * straight to the browser. Also supplies an Admob ad helper for the conversation screen.
 */
package com.solritix.gtok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.brivaria.gochat.activity.ConversationActivity;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.dialog.SpiralAlertDialog;
import com.brivaria.gochat.view.ads.AdHelper;
import com.brivaria.gochat.view.ads.AdmobAdHelper;

public class GoChatFBConversationActivity extends ConversationActivity {
	@Override
	protected void onAvatarClick() {
		launchProfile(this, mIdReceiver);
	}

	private static void launchProfileOnBrowser(Activity activity, final String idContact) {
		Uri localUri = Uri.parse("http://touch.facebook.com/profile.php?id=" + idContact);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, localUri));
	}
	
	public static void launchProfile(final Activity activity, final String id) {
		String profileId;
		// El id tiene la forma "-<perfil>@dominio"
	    int initialIndex = id.indexOf('-');
	    int finalIndex = id.indexOf('@');
	    if (initialIndex == -1) {
	    	initialIndex = 0;
	    } else {
	    	initialIndex++;
	    }
	    if (finalIndex == -1) {
	    	finalIndex = id.length();
	    }
	    profileId = id.substring(initialIndex, finalIndex);
	    SharedPreferences sharedPref = activity.getSharedPreferences(
	    		PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
	    // With no saved choice, the app link is tried first.
	    int preferredMode = sharedPref.getInt(
	    		GoChatFBPreferencesMenuActivity.PREFERENCE_PROFILE, GoChatFBPreferencesMenuActivity.FACEBOOK_APP);
	    if (preferredMode == GoChatFBPreferencesMenuActivity.FACEBOOK_TOUCH) {
	    	launchProfileOnBrowser(activity, profileId);
	    } else {
		    try {
		        String uri = ("fb://profile/" + profileId);
				Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		        activity.startActivity(localIntent);
		    } catch (Exception localException) {
		    	Log.d("Go!Chat", "Facebook app not found");
		    	boolean askedInstallApp = sharedPref.getBoolean(PreferencesMenuActivity.ASKED_INSTALL_FACEBOOK_APP, false);
		    	if (!askedInstallApp) {
		        	launchInstallFacebookDialog(activity, profileId);
		    	} else {
		    		// Any failure to open the browser here is dropped silently.
		    		try {
		    	    	launchProfileOnBrowser(activity, profileId);
				    } catch (Exception e) {
				    }	
		    	}
		    }
	    }
	}
	
	private static void launchInstallFacebookDialog(final Activity activity, final String idContact) {
		SpiralAlertDialog alert = new SpiralAlertDialog(activity,
					R.string.facebook_not_installed, R.string.install_facebook,
					R.string.install, new OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("market://details?id=com.facebook.katana");
						Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
						try {
						    activity.startActivity(goToMarket);
						} catch (Exception e) {
							launchProfileOnBrowser(activity, idContact);
						}
						// The asked flag is saved even when the store could not be opened and the
						// browser was used instead.
						activity.getSharedPreferences(PreferencesMenuActivity.PREFERENCES,
								MODE_PRIVATE).edit().putBoolean(
								PreferencesMenuActivity.ASKED_INSTALL_FACEBOOK_APP, true)
								.commit();
					}
				}, R.string.dont_install, new OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.getSharedPreferences(PreferencesMenuActivity.PREFERENCES,
								MODE_PRIVATE).edit().putBoolean(
									PreferencesMenuActivity.ASKED_INSTALL_FACEBOOK_APP, true)
									.commit();
						launchProfileOnBrowser(activity, idContact);
					}
				});
    	alert.show();
	}

	/**
	 * Devuelve el AdHelper correspondiente a esta aplicación. En este caso AdmobAdHelper
	 */
	@Override
	protected AdHelper getAdHelper() {
		return new AdmobAdHelper();
	}
}
