/*
 * Supplies a MobclixMMABannerXLAdView for the activity and, on release, casts the view to
 * MobclixAdView and pauses it.
 */
package com.brivaria.gochat.view.ads;

import android.app.Activity;
import android.view.View;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class MobclixAdHelper implements AdHelper {

	@Override
	public View getNewAd(Activity activity, String adId) {
		return new MobclixMMABannerXLAdView(activity);
	}

	@Override
	public void destroyAd(View mAdView) {
		((MobclixAdView) mAdView).pause();
	}

}
