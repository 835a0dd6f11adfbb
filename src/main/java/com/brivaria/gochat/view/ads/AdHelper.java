/*
 * Contract for creating an ad view for an activity and releasing it later.
 */
package com.brivaria.gochat.view.ads;

import android.app.Activity;
import android.view.View;

public interface AdHelper {

	public View getNewAd(Activity activity, String mAdId);

	public void destroyAd(View ad);
}
