/*
 * Binds group members to rows of the friend_row_simple layout: each row shows the member's avatar,
 * loaded off the calling thread, and the name text that ArrayAdapter writes into text_name.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivaria.gochat.themes.ThemesHelper;

import java.util.List;

public class GroupChatMembersAdapter extends ArrayAdapter<Person> {

    private Activity mParentActivity;

    public GroupChatMembersAdapter(Activity parentActivity, List<Person> members) {
        super(parentActivity, R.layout.friend_row_simple, R.id.text_name, members);
        mParentActivity = parentActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Holds the avatar view in the row's tag so a recycled row skips findViewById.
        class ViewHolder {
            ImageView avatar;
        }
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mParentActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = (LinearLayout) layoutInflater.inflate(R.layout.friend_row_simple, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.avatar.setBackgroundDrawable(ThemesHelper.get_ic_frame_avatar_conversation_message());
            convertView.setTag(viewHolder);
        } else {
            // A recycled row may have been hidden by an earlier failure below, so it is made
            // visible again before rebinding.
            viewHolder = (ViewHolder) convertView.getTag();
            convertView.setVisibility(View.VISIBLE);
        }

        try {
            // The avatar load starts first; super.getView then reuses convertView and sets
            // text_name from the member's toString.
            GtokApplication.getInstance().avatarHelper.fetchDrawableOnThread(getItem(position), viewHolder.avatar);
            convertView = super.getView(position, convertView, parent);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure hides the row instead of showing a half-bound one.
            convertView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
