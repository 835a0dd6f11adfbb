/*
 * Opens contact dialogs from an Activity; the alias dialog is shown only for a non-null person,
 * and the profile method does nothing.
 */
package com.brivaria.gochat.tools;

import android.app.Activity;

import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.dialog.RenameContactDialog;

public class GoChatTools {

	
    /**
     * Not implemented.
     */
    public static void launchProfileDialog(Activity context, String googleAccount){
    }
    
    public static void launchChangeAliasDialog(Person person, Activity context, Runnable onCompleteCallback){
    	if(person==null){
    		return;
    	}
    	new RenameContactDialog(context, person, onCompleteCallback).show();
    }
    
	
}
