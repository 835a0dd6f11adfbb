/*
 * Shows a dialog of contacts with check marks and hands the checked people to a callback when the
 * positive button is pressed. The constructor inflates a layout, attaches a FriendRowAdapter to
 * its expandable list and wraps it in a SpiralAlertDialog sized to a fixed scaled height. show()
 * and dismiss() also restore and pause the adapter. The static inviteToGroupChat starts a new
 * group chat from an ordinary contact, with an optional subject, or adds members to an existing
 * Group, and reports the result through an optional toast and callback.
 */
package com.brivaria.gochat.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.activity.FriendListActivity;
import com.brivaria.gochat.adapter.FriendRowAdapter;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.Person;

import java.util.ArrayList;

public class ChooseFriendsDialog {

    /**
     * Public so createGroupChat can read the subject field from the inflated layout after the
     * dialog is built.
     */
    public ViewGroup parentView;
    private SpiralAlertDialog mDialog;
    private FriendRowAdapter mAdapter;
    private OnAcceptChooseFriendsDialog mOnAcceptChooseFriendsDialog;

    public ChooseFriendsDialog(final Activity activity, final Person mConvReceiver,
                               final boolean hideAllOffline, final boolean hideAllGroupChats, final OnAcceptChooseFriendsDialog onAcceptChooseFriendsDialog,
                               final int titleId, final int okButton) {
        // Uses the basic expandable-list layout, which has no subject field.
        this(activity, R.layout.expandable_list_basic, mConvReceiver, hideAllOffline, hideAllGroupChats, onAcceptChooseFriendsDialog, titleId, okButton);
    }

    public ChooseFriendsDialog(final Activity activity, final int layoutId, final Person mConvReceiver,
                               final boolean hideAllOffline, final boolean hideAllGroupChats, final OnAcceptChooseFriendsDialog onAcceptChooseFriendsDialog,
                               final int titleId, final int okButton) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        parentView = (ViewGroup) inflater.inflate(layoutId, null);
        ExpandableListView mList = (ExpandableListView) parentView.findViewById(R.id.list);
        mOnAcceptChooseFriendsDialog = onAcceptChooseFriendsDialog;

        // The cast means the dialog can only be opened from a FriendListActivity; any other
        // Activity throws ClassCastException here.
        mAdapter = new FriendRowAdapter((FriendListActivity) activity, mList, null, hideAllOffline, hideAllGroupChats, mConvReceiver, null);
        mList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Opens the first group so contacts are visible immediately without a tap.
        mList.expandGroup(0);

        //actualizar el textview vacio
        final TextView emptyText = (TextView) parentView.findViewById(android.R.id.empty);
        mList.setEmptyView(emptyText);

        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            // Toggles the checked state by childPosition alone and returns true so the list treats
            // the click as handled.
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                mAdapter.invertChecked(childPosition);
                mAdapter.notifyDataSetChanged();
                return true;
            }
        });

        mDialog = new SpiralAlertDialog(activity, titleId, parentView, okButton, new View.OnClickListener() {

            public void onClick(View v) {
                // Reads the listener field at click time, so a listener set after construction (as
                // createGroupChat does) is the one called.
                mOnAcceptChooseFriendsDialog.onAccept(mAdapter.getCheckedItemPositions());
            }
        }, R.string.cancel, new View.OnClickListener() {

            // Cancel needs no action; the dialog itself handles closing.
            public void onClick(View v) {
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mDialog.getWindow().getAttributes());
        lp.width = Math.round(WindowManager.LayoutParams.WRAP_CONTENT);
        // Height is 400 density-independent units converted to pixels, e.g. a scaleDensity of 2.0
        // gives 800 px.
        lp.height = Math.round(GtokApplication.scaleDensity * 400f);
        mDialog.getWindow().setAttributes(lp);
    }

    public void setOnAcceptChooseFriendsDialog(OnAcceptChooseFriendsDialog onAcceptChooseFriendsDialog) {
        mOnAcceptChooseFriendsDialog = onAcceptChooseFriendsDialog;
    }

    /**
     * The adapter is restored after showing and paused on dismiss, so each show should be paired
     * with a dismiss.
     */
    public void show() {
        mDialog.show();
        mAdapter.restore();
    }

    public void dismiss() {
        mDialog.dismiss();
        mAdapter.onPause();
    }

    /**
     * Passes null for the listener and sets it afterwards because the anonymous listener needs
     * mInviteDialog, which holds no value until the constructor returns.
     */
    private static void createGroupChat(final Activity activity, final Person mConvReceiver, final boolean mFeedback,
                                        final Runnable onInvitationCompleted) {
        final ChooseFriendsDialog mInviteDialog;
        mInviteDialog = new ChooseFriendsDialog(activity, R.layout.dialog_create_group_chat, mConvReceiver, true, true, null, R.string.invite_contacts, R.string.invite);
        mInviteDialog.setOnAcceptChooseFriendsDialog(new OnAcceptChooseFriendsDialog() {

            public void onAccept(ArrayList<Person> contactsSelected) {
                // With nothing checked, nothing is sent and neither the toast nor
                // onInvitationCompleted runs.
                if (contactsSelected.size() != 0) {
                    boolean success;
                    final String subject = ((EditText) mInviteDialog.parentView.findViewById(R.id.subject)).getText().toString();
                    // A non-empty subject selects the overload that names the new chat; an empty
                    // field uses the one without a subject.
                    if (subject != null && subject.length() > 0) {
                        success = GtokApplication.getInstance().addContactGroupChat(contactsSelected, mConvReceiver, subject);
                    } else {
                        success = GtokApplication.getInstance().addContactGroupChat(contactsSelected, mConvReceiver);
                    }
                    if (mFeedback) {
                        Toast.makeText(activity, success ? R.string.contacts_invited : R.string.error_could_not_complete_operation, Toast.LENGTH_SHORT)
                                .show();
                    }
                    if (onInvitationCompleted != null) {
                        onInvitationCompleted.run();
                    }
                }
            }
        });
        mInviteDialog.show();
    }

    public static void inviteToGroupChat(final Activity activity, final Person mConvReceiver, final boolean mFeedback,
                                         final Runnable onInvitationCompleted) {
        // A receiver that is not a Group gets a new group chat built around it; a Group only has
        // the selected contacts added.
        if (!(mConvReceiver instanceof Group)) {
            createGroupChat(activity, mConvReceiver, mFeedback, onInvitationCompleted);
        } else {
            final ChooseFriendsDialog mInviteDialog;
            mInviteDialog = new ChooseFriendsDialog(activity, mConvReceiver, true, true, new OnAcceptChooseFriendsDialog() {

                public void onAccept(ArrayList<Person> contactsSelected) {
                    if (contactsSelected.size() != 0) {
                        // Here no subject is asked for, since the default layout has no subject
                        // field and the group chat already exists.
                        final boolean success = GtokApplication.getInstance().addContactGroupChat(contactsSelected, mConvReceiver);
                        if (mFeedback) {
                            Toast.makeText(activity, success ? R.string.contacts_invited : R.string.error_could_not_complete_operation,
                                    Toast.LENGTH_SHORT).show();
                        }
                        if (onInvitationCompleted != null) {
                            onInvitationCompleted.run();
                        }
                    }
                }
            }, R.string.invite_contacts, R.string.invite);
            mInviteDialog.show();
        }
    }

    public interface OnAcceptChooseFriendsDialog {

        /**
         * Receives the list from the adapter's getCheckedItemPositions when the positive button is
         * pressed.
         */
        public void onAccept(ArrayList<Person> SelectedGroups);
    }
}
