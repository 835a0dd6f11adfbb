/*
 * Dialog that sets or clears a contact's alias, or a group's subject, and then reports completion
 * through a callback. getBody builds a text field hinted with the current name and wires Save and
 * Revert. Both buttons log an analytics event tagged with the current theme and then dismiss the
 * dialog. The title switches to the subject wording when the edited contact is a Group.
 */
package com.brivaria.gochat.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.tools.FlurryHelper;

public class RenameContactDialog extends SpiralDialog implements DialogInterface.OnCancelListener {
	/**
	 * Only the three-argument constructor sets this and the callback; getTitle and getBody both
	 * read them.
	 */
	private Person mEditedContact;
	private Runnable mOnCompleteCallback;
	
	
    public RenameContactDialog(Context context) {
        super(context);
    }
    
	public RenameContactDialog(Context context, int theme) {
		super(context, theme);

	}

	public RenameContactDialog(Context context, Person person, Runnable onCompleteCallback) {
		super(context);
		mEditedContact = person;
		mOnCompleteCallback = onCompleteCallback;
	}
	

	@Override
	public String getTitle() {
		return getContext().getResources().getString(mEditedContact instanceof Group ? R.string.change_subject: R.string.change_alias);
	}

	@Override
	protected View getBody() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup renameBody = (ViewGroup) inflater.inflate(R.layout.dialog_rename_contact_body, null);
		
		final EditText input = (EditText) renameBody.findViewById(R.id.edit_name);
		// Capitalizes the start of each sentence as the user types; the false argument turns
		// autotext off.
		input.setKeyListener(TextKeyListener.getInstance(false,
				TextKeyListener.Capitalize.SENTENCES));
		
		String name = mEditedContact.getName();
		// The hint is capped at 22 characters plus an ellipsis: a 30-character name shows its
		// first 22 characters and "...", 25 in all.
		if (name.length() > 22){
			input.setHint(name.substring(0, 22) + "...");
		}else{
			input.setHint(name);
		}
		
		setPositiveButton(R.string.save, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryHelper.onContactRename("rename",GtokApplication.currentDatabaseTheme);
				String value = input.getText().toString();
				// Empty input leaves the alias unchanged and skips the callback, but the dialog
				// still closes.
				if(!value.equals("")){
					mEditedContact.newAlias(value);
					mOnCompleteCallback.run();
				}
				RenameContactDialog.this.dismiss();
							
			}
		});

		setNegativeButton(R.string.revert, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryHelper.onContactRename("revert",GtokApplication.currentDatabaseTheme);
				// An empty alias is how Revert clears it; the callback always runs on this path.
				mEditedContact.newAlias("");
				mOnCompleteCallback.run();	
				RenameContactDialog.this.dismiss();
				
			}
		});

		return renameBody;
	}
	
	
	/**
	 * Cancelling only closes the dialog, with no alias change and no callback.
	 */
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}

}
