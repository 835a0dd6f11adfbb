// Stand-in for the HockeyApp SDK: ExceptionHandler logs the exception instead of saving a crash report.
package net.hockeyapp.android.internal;

import android.util.Log;

public class ExceptionHandler {

	public static void saveException(Throwable exception, Object listener) {
		Log.e("ExceptionHandler", "saveException", exception);
	}
}
