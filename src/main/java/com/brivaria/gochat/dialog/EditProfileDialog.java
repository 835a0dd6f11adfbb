/*
 * Builds the body of a profile dialog for the host user and applies the changes, or opens an image
 * picker for a new avatar. The app's capability checks decide which sections appear: avatar, nick,
 * state buttons and personal message. The automessage section is always built. The inner body
 * class fills the inflated layout from the app's current values and wires the listeners. State
 * buttons share one listener type and the select/deselect helpers, which track the chosen button
 * in currentStateButtonSelected. The two checkboxes save their settings as soon as they are
 * tapped, while nick and automessage text are applied only by Done.
 */
package com.brivaria.gochat.dialog;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.activity.FriendListActivity;
import com.brivaria.gochat.connection.GtokConnection;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.gochat.view.EditableSpinner;
import com.brivaria.gochat.view.FrameAvatarView;

import java.util.ArrayList;

public class EditProfileDialog extends SpiralDialog implements
		DialogInterface.OnCancelListener {
	
	private GtokApplication mApp;
	private FriendListActivity mParentFriendlist;
	private FrameAvatarView avatarView;
	private CheckBox checkBoxShowOnlyScreenOff;
	private CheckBox checkBoxSetAutomessage;
	private RelativeLayout layoutChangeState;
	private TextView selectedStateText;
	private TextView textShowOnlyScreenOff;
	/**
	 * Assigned from the contact list host in getBody before the body is built; initAvatar and
	 * initNick read it.
	 */
	private Person currentPerson;
	/**
	 * Null until the host state matches a supported button or the user taps one.
	 */
	private ImageButton currentStateButtonSelected;
	private Button doneButton;
	private EditText nameView;
	private EditText personalMessageView;
	/**
	 * Nick shown when the dialog opened, so Done can skip an unchanged name. Set only when nick
	 * changes are supported.
	 */
	private String initialName;
	/**
	 * MediaStore entry that the cropped picture is written into; askForImage creates it before it
	 * launches the picker.
	 */
	private Uri mUploadUri;
	private EditableSpinner automessageSpinner;

	public EditProfileDialog(Context context) {
		super(context);
		// The context must be a FriendListActivity: askForImage uses it for the content resolver
		// and to receive the picker's result.
		mParentFriendlist = (FriendListActivity) context;
		mApp = GtokApplication.getInstance();
	}

	@Override
	protected View getBody() {
		// Must run before the body is constructed, because the avatar and nick setup read
		// currentPerson.
		currentPerson = mApp.getContactListInstance().getHost();
		return new EditProfileBody(getContext());
	}

	private class EditProfileBody extends FrameLayout {

		public EditProfileBody(Context context) {
			super(context);
			// Inflation comes first because every init step looks up its views in this layout.
			this.inflateView();
			this.initAvatar();
			this.initNick();
			this.initChangeStateLayout();
			this.initPersonalMessage();
			this.initAutoMessages();
			this.initDoneButton();
		}

		private void inflateView() {
			inflate(getContext(), R.layout.dialog_edit_profile_body, this);
		}

		private void initAvatar() {
			if (mApp.supportsChangeAvatar()) {
				avatarView = (FrameAvatarView) findViewById(R.id.avatar_frame);
				avatarView.setOwner(currentPerson);
				avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			} else {
				// Hides the whole avatar section, not just the frame view.
				findViewById(R.id.avatar_layout).setVisibility(View.GONE);
			}
		}

		private void initNick() {
			nameView = (EditText) findViewById(R.id.nick);
			if (mApp.supportsChangeNick()) {
				initialName = currentPerson.getName();
				nameView.setText(initialName);
			} else {
				// initialName stays null here; Done avoids comparing it because it checks
				// supportsChangeNick again.
				nameView.setVisibility(View.GONE);
			}
		}

		private void initChangeStateLayout() {
			layoutChangeState = (RelativeLayout) findViewById(R.id.state_buttons_layout);
			selectedStateText = (TextView) findViewById(R.id.selected_state_text);
			if (mApp.supportsChangeState()) {
				showChangeStateLayout();
			} else {
				layoutChangeState.setVisibility(View.GONE);
			}

		}

		private void showChangeStateLayout() {
			// Each state code below gets a button only if it appears in this list.
			ArrayList<Integer> possibleStates = mApp.getSupportedStates();
			// state codes: 0 available, 1 away, 3 busy, 4 invisible
			initStateButton(possibleStates, 0,
					R.id.button_state_available, R.string.online);
			initStateButton(possibleStates, 1,
					R.id.button_state_away, R.string.away);
			initStateButton(possibleStates, 3,
					R.id.button_state_busy, R.string.busy);
			initStateButton(possibleStates,
					4,
					R.id.button_state_invisible, R.string.hidden);

		}

		private void initStateButton(ArrayList<Integer> possibleStates,
				int state, int stateButtonID, int textState) {
			ImageButton button = (ImageButton) findViewById(stateButtonID);
			// Unsupported states lose their button. A supported one is preselected when it equals
			// the host state: with state 3 supported and active, the busy button is selected and
			// the busy label is shown.
			if (possibleStates.contains(state)) {
				if (mApp.getHostState() == state) {
					setStateButtonAsSelected(button, textState);
				}
				button.setOnClickListener(new OnButtonStateClickListener(textState, state));
			} else {
				button.setVisibility(View.GONE);
			}
		}

		private void initPersonalMessage() {
			personalMessageView = (EditText) findViewById(R.id.personal_message);
			if (!mApp.supportsChangeStatus()) {
				personalMessageView.setVisibility(View.GONE);
			}

		}

		private void initAutoMessages() {
			// The spinner and screen-off views are looked up before the enable checkbox, because
			// initSetAutomessageCheckBox calls setEnabledAutomessagesView at once and that method
			// uses them.
			initAutomessagesEditText();
			initScreenOffCheckBox();
			initSetAutomessageCheckBox();
		}

		private void initSetAutomessageCheckBox() {
			checkBoxSetAutomessage = (CheckBox) findViewById(R.id.set_automessage_checkbox);
			checkBoxSetAutomessage.setButtonDrawable(ThemesHelper
					.get_cb_dialog());
			TextView textSetAutomessage = (TextView) findViewById(R.id.set_automessage_text);
			textSetAutomessage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Makes the label tappable: performClick toggles the checkbox and runs its
					// click listener.
					checkBoxSetAutomessage.performClick();

				}
			});
			checkBoxSetAutomessage.setChecked(mApp.areAutomessagesEnabled());
			setEnabledAutomessagesView(mApp.areAutomessagesEnabled());
			checkBoxSetAutomessage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each toggle is stored and saved at once, not on Done, and analytics records
					// "Yes" or "No".
					mApp.setAutomessagesEnabled(checkBoxSetAutomessage.isChecked());
					setEnabledAutomessagesView(checkBoxSetAutomessage
							.isChecked());
					mApp.saveAutommesagesInfo();
					if (checkBoxSetAutomessage.isChecked()){
						FlurryHelper.onAutomessagesChanged("Yes");
					}else{
						FlurryHelper.onAutomessagesChanged("No");
					}
				}
			});

		}

		private void setEnabledAutomessagesView(boolean enabled) {
			// Greys out the message picker and the screen-off option while automessages are off.
			automessageSpinner.setEnabled(enabled);
			checkBoxShowOnlyScreenOff.setEnabled(enabled);
			textShowOnlyScreenOff.setEnabled(enabled);
		}

		private void initAutomessagesEditText() {
			automessageSpinner = (EditableSpinner) findViewById(R.id.automessages_layout);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getContext(), R.layout.row_custom_spinner, mApp.getAutoMessages());

			automessageSpinner.setAdapter(adapter);
			automessageSpinner.setPrompt("Select the automessage");

			// The edit field starts with the current automessage but accepts free text that is not
			// yet in the list.
			automessageSpinner.editText.setText(mApp.getCurrentAutomessage());
		}

		private void initScreenOffCheckBox() {
			checkBoxShowOnlyScreenOff = (CheckBox) findViewById(R.id.screen_off_checkbox);
			checkBoxShowOnlyScreenOff.setButtonDrawable(ThemesHelper
					.get_cb_dialog());
			textShowOnlyScreenOff = (TextView) findViewById(R.id.text_checkbox);
			textShowOnlyScreenOff.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					checkBoxShowOnlyScreenOff.performClick();

				}
			});
			// The checkbox mirrors getScreenOnAutomessages, and each tap is saved at once.
			checkBoxShowOnlyScreenOff.setChecked(mApp.getScreenOnAutomessages());
			checkBoxShowOnlyScreenOff
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mApp.setScreenOnAutomessages(checkBoxShowOnlyScreenOff
									.isChecked());
							mApp.saveAutommesagesInfo();

						}
					});

		}

		private void initDoneButton() {
			doneButton = (Button) findViewById(R.id.button_done);
			doneButton.setBackgroundDrawable(ThemesHelper
					.get_button_spiral_dialog_positive());
			doneButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mApp.supportsChangeNick()) {
						// The name is sent only when it differs from the opening value; an
						// unchanged nick makes no setHostName call.
						if (!initialName.equals(nameView.getText().toString())) {
							String newName = nameView.getText()
									.toString();
							mApp.setHostName(newName);
						}
					}

					String automessage = automessageSpinner.editText.getText().toString();
					// With the checkbox on and non-empty text, the message is added to the list
					// once (the contains check blocks duplicates) and made current. Otherwise only
					// the save below runs.
					if (checkBoxSetAutomessage.isChecked()
							&& !automessage.equals("")) {
						if (!mApp.getAutoMessages().contains(automessage)) {
							mApp.addAutomessage(automessage);
						}
						mApp.setAutomessage(automessage);
					}
					// Saves on every Done, even if nothing changed.
					mApp.saveAutommesagesInfo();

					EditProfileDialog.this.dismiss();
				}

			});

		}

	}

	/**
	 * One instance per state button, holding that button's label resource and state code.
	 */
	private class OnButtonStateClickListener implements View.OnClickListener {
		int text;
		int state;

		public OnButtonStateClickListener(int text, int state) {
			this.text = text;
			this.state = state;
		}

		@Override
		public void onClick(View v) {
			// Applies the new state first, then clears the previous highlight and marks the tapped
			// button; tapping the already selected button simply selects it again.
			mApp.setHostState(state);
			// If the host state matched no supported button, currentStateButtonSelected is
			// null here and there is nothing to deselect.
			if (currentStateButtonSelected != null) {
				setStateButtonAsNoSelected(currentStateButtonSelected);
			}
			setStateButtonAsSelected((ImageButton) v, text);
		}

	}

	/**
	 * Moves the shared label under the chosen button: left-aligned under the available button,
	 * right-aligned under the others. It then records the button as the current selection.
	 */
	private void setStateButtonAsSelected(ImageButton stateButton, int text) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, stateButton.getId());
		if (stateButton.getId() == R.id.button_state_available) {
			params.addRule(RelativeLayout.ALIGN_LEFT, stateButton.getId());
		} else
			params.addRule(RelativeLayout.ALIGN_RIGHT, stateButton.getId());
		selectedStateText.setLayoutParams(params);
		selectedStateText.setText(text);
		stateButton.setSelected(true);
		currentStateButtonSelected = stateButton;
	}

	private void setStateButtonAsNoSelected(ImageButton stateButton) {
		stateButton.setSelected(false);
	}
	
	public void setPerson(Person me){
		currentPerson = me;
	}


	/**
	 * When this dialog is the cancel listener, cancelling runs the Done handler, so edits are
	 * saved rather than discarded; the body must already be built for doneButton to exist.
	 */
	public void onCancel(DialogInterface dialog) {
		doneButton.performClick();
	}

	public void askForImage() {
		String fileName = "temp-avatar-name.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Cropped avatar");
		try {
			// Inserting first reserves the output location. If it throws, the user gets an error
			// toast and no picker is launched.
			mUploadUri = mParentFriendlist.getContentResolver()
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);
		} catch (Exception e) {
			Toast.makeText(
					getContext(),
					getContext().getResources()
							.getString(R.string.error_camera), Toast.LENGTH_LONG)
					.show();
			return;
		}

		try {
			// Asks for a square (1:1) crop written as JPEG into mUploadUri, rather than returning
			// the bitmap in the result.
			Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
			galleryIntent.setType("image/*");
			galleryIntent
					.putExtra("crop", "true");
			galleryIntent.putExtra("aspectX", 1);
			galleryIntent.putExtra("aspectY", 1);
			galleryIntent.putExtra(
					"return-data", false);
			galleryIntent.putExtra(
					"output", mUploadUri);
			galleryIntent.putExtra(
					"outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			galleryIntent.putExtra("noFaceDetection", false);

			// The result goes to FriendListActivity under the PHOTO_PICKED request code.
			mParentFriendlist.startActivityForResult(galleryIntent,
					FriendListActivity.PHOTO_PICKED);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), "Photo picker not found",
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public String getTitle() {
		// Uses the edit-profile title if the connection supports any profile change; otherwise the
		// dialog only configures automessages.
		return isEditProfileTitle() ? getContext().getResources().getString(
				R.string.edit_profile) : getContext().getResources().getString(
				R.string.configure_automessages);
	}
	
	private boolean isEditProfileTitle(){
		// Asks the connection rather than mApp about its capabilities.
		GtokConnection connection = mApp.getConnectionInstance();
		return  connection.supportsChangeStatus() ||
				connection.supportsChangeAvatar() ||  
				connection.supportsChangeState()||
				connection.supportsChangeName();
	}
}
