package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;

import com.brivaria.gochat.R;

/**
 * Ribbon that is never measured shorter than the ribbon_height dimension.
 */
public class RibbonLayout extends ResizableRelativeLayout {
	protected int mMinHeight = 0;

	public RibbonLayout(Context context) {
		super(context);
		setHeightParams();
	}

	public RibbonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHeightParams();
	}

	public RibbonLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHeightParams();
	}

	protected void setHeightParams() {
		mMinHeight = (int) getResources().getDimension(R.dimen.ribbon_height);
		setMinimumHeight(mMinHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// UNSPECIFIED lets the content grow past the parent's height. That mode ignores the size
		// hint, so the minimum height set in setHeightParams keeps mMinHeight as the floor.
		super.onMeasure(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Math.max(MeasureSpec.getSize(heightMeasureSpec),
						mMinHeight), MeasureSpec.UNSPECIFIED));
	}
}
