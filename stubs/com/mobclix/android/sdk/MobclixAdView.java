// Stand-in for the Mobclix SDK: MobclixAdView is a plain view of a fixed banner height that loads no ad.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class MobclixAdView extends View {

	private final int mHeightDp;

	public MobclixAdView(Activity activity, int heightDp) {
		super(activity);
		mHeightDp = heightDp;
		setBackgroundColor(0xff808080);
	}

	public void pause() {
		Log.d("MobclixAdView", "pause");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				(int) (mHeightDp * getResources().getDisplayMetrics().density));
	}
}
