package com.brivaria.tools;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Time helpers for display.
 */
public class TimeTools {

	/**
	 * How long ago time (milliseconds since the epoch) was, in the device language, e.g.
	 * "5 min. ago", "2 hours ago", "Yesterday" or, past a week, the date. A time of 0 (no
	 * message yet) gives an empty string.
	 */
	public static String getTimeLapseString(long time, Context context) {
		if (time <= 0) {
			return "";
		}
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}
}
