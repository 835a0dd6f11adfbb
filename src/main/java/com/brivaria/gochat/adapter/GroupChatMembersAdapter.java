/*
 * Shows a group chat's members, one Person per row, in the row_friend_simple layout. A ViewHolder
 * keeps each row's avatar ImageView. The application's avatar helper loads the member's picture,
 * then ArrayAdapter fills in the name. A row whose binding throws is hidden instead of shown
 * half-filled.
 */
package com.brivaria.gochat.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.contact.Person;

import java.util.List;

public class GroupChatMembersAdapter extends ArrayAdapter<Person> {

	private Activity mParentActivity;

	public GroupChatMembersAdapter(Activity activity, List<Person> objects) {
		super(activity, R.layout.row_friend_simple, R.id.text_name, objects);
		mParentActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater viewLayout = (LayoutInflater) mParentActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = (LinearLayout) viewLayout.inflate(R.layout.row_friend_simple, null);

			holder = new ViewHolder();

			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row may have been hidden by the catch below, so it is made visible again
			// before it is reused.
			convertView.setVisibility(View.VISIBLE);
		}

		try {

			GtokApplication gtokApp = GtokApplication.getInstance();

			gtokApp.avatarHelper.fetchDrawableOnThread(getItem(position), holder.avatar);

			// When given a non-null view, ArrayAdapter reuses it and writes the item's toString()
			// into text_name.
			convertView = super.getView(position, convertView, parent);

		} catch (Exception e) {
			e.printStackTrace();
			convertView.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView avatar;
	}

}
