/*
 * Shows a group's members in a themed alert dialog and keeps the list current while it is open.
 * The constructor inflates a basic list layout. Its ListView is backed by GroupChatMembersAdapter
 * over the group's members, with an empty view shown when there are none. Tapping a row opens that
 * person's profile dialog. Between show and dismissal the class observes the group, and each
 * notification redraws the adapter.
 */
package com.brivaria.gochat.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivaria.gochat.R;
import com.brivaria.gochat.adapter.GroupChatMembersAdapter;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.tools.GoChatTools;

import java.util.Observable;
import java.util.Observer;

public class GroupChatMembersDialog implements Observer {
	private Group mGroup;
	private GroupChatMembersAdapter mAdapter;
	private SpiralAlertDialog mDialog;

	public GroupChatMembersDialog(final Activity activity,
			Group group) {
		// Full width; the height wraps the list.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout container = (RelativeLayout) inflater.inflate(
				R.layout.list_basic, null);
		container.setLayoutParams(params);
		ListView list = (ListView) container.findViewById(R.id.list);

		mGroup = group;
		mAdapter = new GroupChatMembersAdapter(activity, group.getMembers());
		list.setAdapter(mAdapter);

		TextView emptyText = (TextView) container
				.findViewById(android.R.id.empty);
		list.setEmptyView(emptyText);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// arg2 is the tapped position. That adapter item is cast to Person, and its id
				// selects the profile to open.
				GoChatTools.launchProfileDialog(activity, ((Person) mAdapter
						.getItem(arg2)).id);

			}

		});
		mDialog = new SpiralAlertDialog(activity, R.string.group_chat, container);
		// Runs for every dismissal route, so the group stops notifying a closed dialog.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mGroup.stopObserve(GroupChatMembersDialog.this);
			}
		});
	}

	public void show() {
		mDialog.show();
		// Observation runs only while shown; it ends when the dialog is dismissed, however it is
		// closed.
		mGroup.startObserve(this);
		mAdapter.notifyDataSetChanged(); //Force the update
	}

	public void dismiss() {
		mGroup.stopObserve(this);
		mDialog.dismiss();
	}

	/**
	 * Observer callback from the group; data is ignored and the whole list is redrawn.
	 */
	public void update(Observable observable, Object data) {
		mAdapter.notifyDataSetChanged();
	}
}
