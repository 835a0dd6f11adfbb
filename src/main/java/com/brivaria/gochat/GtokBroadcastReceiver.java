/*
 * Handles two broadcasts. After device boot, if login at boot is enabled and a session key was
 * saved, it puts the saved key and user id into the application and starts the login service on a
 * background thread once themes are set up. On a theme-load broadcast it switches the current
 * theme and reloads the theme database.
 */
package com.brivaria.gochat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.themes.ThemesHelper;

public class GtokBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			final Context applicationContext = context;
			boolean loginAtBoot;
			SharedPreferences prefs = 
					context.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
			loginAtBoot = prefs.getBoolean("login_at_boot",false);
			// Login at boot stays off unless the preference was stored as true, and without a
			// saved session key there is nothing to log in with, so the receiver stops in either
			// case.
			if (!loginAtBoot){
				return;
			}
			String lastKey = prefs.getString("last_session_key", "@noValue");
			if (lastKey.equals("@noValue")) {
				return;
			}
			GtokApplication app = GtokApplication.getInstance();
			app.password = lastKey;
			app.uid = prefs.getString("last_session_uid", "unknown_uid");
			// Login is marked as running before the service starts, so a share screen opened
			// meanwhile shows login progress and does not start a second login.
			app.loginInProgress = true;
			final Intent loginIntent = new Intent(GtokService.ACTION_LOGIN);
			loginIntent.setClass(context, app.getGtokServiceClass());
			
			// Themes are set up before the service is started, on a separate thread so onReceive
			// returns without waiting for either.
			new Thread() {
				public void run() {
					ThemesHelper.initThemes(applicationContext);
					applicationContext.startService(loginIntent);
				}
			}.start();
		}
		else if (intent.getAction().equals("com.brivaria.gochat.LOAD_THEME_DATABASE")) {
			// Clearing wasLoaded forces loadThemeDatabase to reload. The theme id falls back to
			// the application id when the intent has no themeId extra.
			ThemesHelper.wasLoaded=false;
			GtokApplication.currentTheme = intent.getIntExtra("themeId", GtokApplication.getInstance().getApplicationId());
			ThemesHelper.loadThemeDatabase(context);
		}
	}
}
