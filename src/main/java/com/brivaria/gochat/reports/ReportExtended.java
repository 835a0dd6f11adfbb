/*
 * Extends ReportBasic's activity-based init by replacing the default screen size with the device's
 * real layout size. All other report calls use the inherited ReportBasic methods.
 */
package com.brivaria.gochat.reports;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import com.brivaria.gochat.GtokApplication;

public class ReportExtended extends ReportBasic {
	
	public static void init (Activity activity, int app_id) {
		
		ReportBasic.init(activity, app_id);
		
		// Masks screenLayout down to its size bits. The xlarge value is recognised only on
		// Gingerbread or later, and any unrecognised size is reported as "other".
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) mScreenSize = SCREEN_SIZE_NORMAL;
        else if (size == Configuration.SCREENLAYOUT_SIZE_SMALL) mScreenSize = SCREEN_SIZE_SMALL;
        else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) mScreenSize = SCREEN_SIZE_LARGE;
        else if (GtokApplication.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && size == Configuration.SCREENLAYOUT_SIZE_XLARGE) mScreenSize = SCREEN_SIZE_XLARGE;
        else mScreenSize = OTHER;
	}

}
