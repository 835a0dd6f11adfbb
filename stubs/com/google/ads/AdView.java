// Stand-in for the legacy AdMob SDK: AdView is a plain view of the banner's height that loads no ad.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private final AdSize mAdSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		mAdSize = adSize;
		setBackgroundColor(0xff808080);
	}

	public void loadAd(AdRequest request) {
		Log.d("AdView", "loadAd " + request.getKeywords());
	}

	public void destroy() {
		Log.d("AdView", "destroy");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(getDefaultSize((int) (mAdSize.getWidth() * density), widthMeasureSpec),
				(int) (mAdSize.getHeight() * density));
	}
}
