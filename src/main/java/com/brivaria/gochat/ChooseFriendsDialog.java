package com.brivaria.gochat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Dialog that contain a Contact List including checkboxes for each Person in
 * the friend list, including Groups.
 * 
 */
public class ChooseFriendsDialog {

	public ViewGroup parentView;
	private CustomDialog mDialog;
	private FriendRowAdapter mAdapter;
	private OnAcceptChooseFriendsDialog mOnAcceptChooseFriendsDialog;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            The activity that gets this dialog as container for the
	 *            Contact list.
	 * @param convReceiver
	 *            The receiver of the conversation.
	 * @param hideAllOffline
	 *            Whether offline contacts are hidden.
	 * @param hideAllGroupChats
	 *            Whether group chats are hidden.
	 * @param onAcceptChooseFriendsDialog
	 *            The observer to notify when the user accepts the dialog.
	 * @param titleRes
	 *            The ID of the title string.
	 * @param acceptRes
	 *            The ID of the acceptance string.
	 */
	public ChooseFriendsDialog(final Activity activity, Person convReceiver,
			boolean hideAllOffline, boolean hideAllGroupChats,
			OnAcceptChooseFriendsDialog onAcceptChooseFriendsDialog,
			int titleRes, int acceptRes) {
		this(activity, R.layout.expandable_list_basic, convReceiver,
				hideAllOffline, hideAllGroupChats, onAcceptChooseFriendsDialog,
				titleRes, acceptRes);
	}

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            The activity that gets this dialog as container for the
	 *            Contact list.
	 * @param layoutRes
	 *            The layout from where to get the friend list from.
	 * @param convReceiver
	 *            The receiver of the conversation.
	 * @param hideAllOffline
	 *            Whether offline contacts are hidden.
	 * @param hideAllGroupChats
	 *            Whether group chats are hidden.
	 * @param onAcceptChooseFriendsDialog
	 *            The observer to notify when the user accepts the dialog.
	 * @param titleRes
	 *            The ID of the title string.
	 * @param acceptRes
	 *            The ID of the acceptance string.
	 */
	public ChooseFriendsDialog(final Activity activity, int layoutRes,
			Person convReceiver, boolean hideAllOffline,
			boolean hideAllGroupChats,
			OnAcceptChooseFriendsDialog onAcceptChooseFriendsDialog,
			int titleRes, int acceptRes) {
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		this.parentView = (ViewGroup) ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				layoutRes, null);
		ExpandableListView list = (ExpandableListView) parentView
				.findViewById(R.id.list);
		this.mOnAcceptChooseFriendsDialog = onAcceptChooseFriendsDialog;
		mAdapter = new FriendRowAdapter(activity, list, hideAllOffline,
				hideAllGroupChats, convReceiver);

		list.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		// Only the first group is expanded; it must exist, so the adapter must hold at least one
		// group before this call.
		list.expandGroup(0);

		TextView emptyText = (TextView) parentView
				.findViewById(android.R.id.empty);
		list.setEmptyView(emptyText);

		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// Only the child position is passed to the adapter, so a click toggles the same
				// child index whatever group it belongs to.
				mAdapter.invertChecked(childPosition);

				mAdapter.notifyDataSetChanged();
				// Returning true consumes the click so the list takes no default action on the
				// row.
				return true;
			}
		});

		builder.setTitle(titleRes);
		builder.setPositiveButton(acceptRes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The observer is read when the button is pressed, not when the dialog is
						// built, so setOnAcceptChooseFriendsDialog still takes effect after
						// construction. A null observer here throws before the dialog is
						// dismissed.
						mOnAcceptChooseFriendsDialog
								.onAccept(mAdapter.getCheckedItemPositions());
						ChooseFriendsDialog.this.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ChooseFriendsDialog.this.dismiss();
					}
				});
		builder.setContentView(parentView);
		mDialog = builder.create();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		// WRAP_CONTENT is already an int, so the rounding leaves it unchanged.
		lp.width = Math.round(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The height is 400 density-scaled pixels; with a scale density of 1.5 it comes to 600
		// pixels.
		lp.height = Math.round(GtokApplication.getInstance().mScaleDensity
				* (float) 400);
		mDialog.getWindow().setAttributes(lp);

	}

	/**
	 * Sets the observer to notify when the user accepts the dialog.
	 * 
	 * @param onAcceptChooseFriendsDialog
	 *            The observer.
	 */
	public void setOnAcceptChooseFriendsDialog(
			OnAcceptChooseFriendsDialog onAcceptChooseFriendsDialog) {
		mOnAcceptChooseFriendsDialog = onAcceptChooseFriendsDialog;
	}

	/**
	 * Shows the dialog
	 */
	public void show() {
		mDialog.show();
		// The adapter state is restored after the dialog is shown, and dismiss pairs with it by
		// pausing the adapter. Both go through these methods so the two calls stay balanced.
		mAdapter.restore();
	}

	/**
	 * Hides the dialog
	 */
	public void dismiss() {
		mDialog.dismiss();
		mAdapter.onPause();
	}

	/**
	 * Callback to return the selected users in the contact list.
	 * 
	 */
	public interface OnAcceptChooseFriendsDialog {

		/**
		 * Informs the selected persons in the dialog's contact list.
		 * 
		 * @param contactsSelected
		 *            Selected persons from the contact list.
		 */
		public void onAccept(ArrayList<Person> contactsSelected);
	}

	/**
	 * Creates a dialog to create a group chat and invite contacts to the new
	 * group.
	 * 
	 * @param activity
	 *            The activity that creates the dialog.
	 * @param receiver
	 *            The single Person of the group chat
	 * @param feedback
	 *            Whether the method gives feedback to the user under success or
	 *            failure.
	 * @param onInvitationCompleted
	 *            Who to notify after the invitation has been completed
	 */
	private static void createGroupChat(final Activity activity,
			final Person receiver, final boolean feedback,
			final Runnable onInvitationCompleted) {
		// The observer is set after construction because it must reach inviteDialog.parentView to
		// read the subject field, and the dialog does not exist until the constructor returns.
		final ChooseFriendsDialog inviteDialog = new ChooseFriendsDialog(
				activity, R.layout.create_group_chat, receiver, true, true,
				null, R.string.invite_contacts, R.string.invite);

		inviteDialog
				.setOnAcceptChooseFriendsDialog(new ChooseFriendsDialog.OnAcceptChooseFriendsDialog() {
					@Override
					public void onAccept(ArrayList<Person> contactsSelected) {
						// Accepting with nothing selected does nothing: no invitation is sent, no
						// toast is shown and onInvitationCompleted does not run.
						if (contactsSelected.size() != 0) {
							boolean success;
							EditText subjectEditText = (EditText) inviteDialog.parentView
									.findViewById(R.id.subject);
							String subject = subjectEditText.getText()
									.toString();
							// An empty subject uses the overload without a subject rather than
							// passing an empty string.
							if (subject != null && subject.length() > 0) {
								success = GtokApplication
										.getInstance()
										.addContactGroupChat(
												contactsSelected, receiver,
												subject);
							} else {
								success = GtokApplication
										.getInstance()
										.addContactGroupChat(
												contactsSelected, receiver);
							}
							if (feedback) {
								Toast.makeText(
										activity,
										success ? R.string.contacts_invited
												: R.string.error_could_not_complete_operation,
										Toast.LENGTH_SHORT).show();
							}
							if (onInvitationCompleted != null)
								onInvitationCompleted.run();
						}
					}
				});

		inviteDialog.show();
	}

	/**
	 * Creates a dialog to create a group chat or invite contacts if the group
	 * chat already exist.
	 * 
	 * @param activity
	 *            The activity that creates the dialog.
	 * @param receiver
	 *            The second person in the group chat.
	 * @param feedback
	 *            Whether the method gives feedback to the user under success or
	 *            failure.
	 * @param onInvitationCompleted
	 *            Who to notify after the invitation has been completed
	 */
	public static void inviteToGroupChat(final Activity activity,
			final Person receiver, final boolean feedback,
			final Runnable onInvitationCompleted) {
		// Only a Group receiver gets the plain invite dialog; any other Person goes through the
		// group-creation dialog with a subject field.
		if (!(receiver instanceof Group)) {
			createGroupChat(activity, receiver, feedback, onInvitationCompleted);
		} else {
			final ChooseFriendsDialog inviteDialog = new ChooseFriendsDialog(
					activity, receiver, true, true,
					new ChooseFriendsDialog.OnAcceptChooseFriendsDialog() {
						@Override
						public void onAccept(
								ArrayList<Person> contactsSelected) {
							if (contactsSelected.size() != 0) {
								boolean success = GtokApplication.getInstance()
										.addContactGroupChat(contactsSelected,
												receiver);
								if (feedback) {
									Toast.makeText(
											activity,
											success ? R.string.contacts_invited
													: R.string.error_could_not_complete_operation,
											Toast.LENGTH_SHORT).show();
								}
								if (onInvitationCompleted != null)
									onInvitationCompleted.run();
							}
						}
					}, R.string.invite_contacts, R.string.invite);
			inviteDialog.show();

		}
	}
}
