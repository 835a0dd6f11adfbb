/*
 * Shows a group's members in a list inside a custom dialog, and tapping a member opens that
 * member's profile. While the dialog is shown it observes the group and refreshes the list on each
 * group notification. Observation stops on dismiss.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivaria.gochat.tools.GoChatTools;

import java.util.Observable;
import java.util.Observer;

public class GroupChatMembersDialog implements Observer {
    private CustomDialog mDialog;
    private Group mGroup;
    private GroupChatMembersAdapter mAdapter;

    public GroupChatMembersDialog(final Activity activity, Group group) {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layoutDialog = (RelativeLayout) inflater.inflate(R.layout.list_basic, null);
        layoutDialog.setLayoutParams(params);
        ListView listMembers = (ListView) layoutDialog.findViewById(R.id.list);

        mGroup = group;
        // The adapter wraps the group's own member list, not a copy, so notifyDataSetChanged is
        // enough to show members added or removed later.
        mAdapter = new GroupChatMembersAdapter(activity, group.getMembers());
        listMembers.setAdapter(mAdapter);
        TextView emptyText = (TextView) layoutDialog.findViewById(android.R.id.empty);
        // With no members, the empty text is shown in place of the list.
        listMembers.setEmptyView(emptyText);
        listMembers.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Person p = mAdapter.getItem(position);
                GoChatTools.launchProfileDialog(activity, p.mId);
            }
        });

        builder.setTitle(R.string.group_chat);
        builder.setContentView(layoutDialog);

        mDialog = builder.create();
        // Covers dismissals that bypass dismiss(), such as a back press, so the group never keeps
        // notifying a closed dialog.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mGroup.stopObserve(GroupChatMembersDialog.this);
            }
        });
    }

    public void show() {
        mDialog.show();
        // Observation begins only while showing; it ends when the dialog is dismissed, however
        // it is closed.
        mGroup.startObserve(this);
        // Refreshes once now in case members changed before observation started.
        mAdapter.notifyDataSetChanged();
    }

    public void dismiss() {
        // Removing the observer here and again in the dismiss listener is harmless, since
        // deleteObserver ignores an observer that is not registered.
        mGroup.stopObserve(this);
        mDialog.dismiss();
    }

    @Override
    public void update(Observable observable, Object data) {
        // The data argument is ignored; any group change refreshes the whole list.
        mAdapter.notifyDataSetChanged();
    }

}
