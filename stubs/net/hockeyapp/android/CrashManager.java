// Stand-in for the HockeyApp SDK: CrashManager logs the registration and sends no reports.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {

	public static void register(Context context, String appIdentifier) {
		Log.d("CrashManager", "register " + appIdentifier);
	}
}
