/*
 * Feeds a list or grid with smiley images from the application's shared SmileyParser. The count,
 * the item keys and the bitmaps are read from that parser on each call, and one position indexes
 * both the key list and the drawables. Cells are ImageViews built in code and reused through
 * convertView.
 */
package com.brivaria.gochat.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.tools.SmileyParser;

public class SmileysAdapter extends BaseAdapter {

	private Context mParentContext;
	private Resources mResources;

	public SmileysAdapter(Context context) {
		mParentContext = context;
		mResources = mParentContext.getResources();
	}

	public int getCount() {
		return GtokApplication.getInstance().getSmileyMap().getSmileyCount();
	}

	public Object getItem(int position) {
		// Returns the key at this position in the parser's key list.
		return GtokApplication.getInstance().getSmileyMap().getKeys().get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			view = new ImageView(mParentContext);
			// Both width and height use smileys_width, so each cell is square.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					mResources.getDimensionPixelOffset(R.dimen.smileys_width),
					mResources.getDimensionPixelOffset(R.dimen.smileys_width));
			view.setLayoutParams(layoutParams);
			// The left and right padding are equal, and so are the top and bottom, all read from
			// dimension resources.
			view.setPadding(mResources.getDimensionPixelOffset(R.dimen.smileys_horizontal_padding),
					mResources.getDimensionPixelOffset(R.dimen.smileys_vertical_padding),
					mResources.getDimensionPixelOffset(R.dimen.smileys_horizontal_padding),
					mResources.getDimensionPixelOffset(R.dimen.smileys_vertical_padding));
		}
		 if (view != null) {
			SmileyParser smileyParser = GtokApplication.getInstance().getSmileyMap();
			// The bitmap is looked up by position on every call, so a recycled cell always gets
			// its old image replaced.
			view.setImageBitmap(smileyParser.getSmileysDrawable(position));
		}
		return view;
	}
}
