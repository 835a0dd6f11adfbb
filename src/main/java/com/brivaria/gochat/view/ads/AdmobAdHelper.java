/*
 * Builds an AdMob banner view for the given ad id, requests an ad with three fixed keywords on a
 * black background, and releases the view by destroying it.
 */
package com.brivaria.gochat.view.ads;

import android.app.Activity;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdmobAdHelper implements AdHelper {

	@Override
	public View getNewAd(Activity activity, String mAdId) {
		AdView ad = new AdView(activity, AdSize.BANNER, mAdId);

		ad.setId(1);

		AdRequest adRequest = new AdRequest();
		adRequest.addKeyword("facebook");
		adRequest.addKeyword("chat");
		adRequest.addKeyword("android");

		// Attempt to retrieve an ad.
		ad.loadAd(adRequest);
		// Opaque black, with the alpha in the top byte.
		ad.setBackgroundColor(0xff000000);
		return ad;
	}

	@Override
	public void destroyAd(View mAdView) {
		((AdView) mAdView).destroy();
	}

}
