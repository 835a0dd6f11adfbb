/*
 * Static helpers for the chat session. login connects, authenticates and sets the initial presence
 * state on a shared connection. getRoster reads the roster, but only while the application's
 * connection is connected. getNewHost builds a Person for a given id, fills in its avatar from the
 * database when needed, and saves its name in preferences.
 */
package com.brivaria.gochat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public class ChatTools {

    static public void login(GtokService notifyer, GtokConnection connection)
            throws GtokConnectionException, IllegalStateException, AuthenticationFailedException, InterruptedException, IncorrectPasswordException {


        GtokApplication app  = GtokApplication.getInstance();

        // Synchronizing on the connection lets setup, including listener registration, run once
        // per connection object even with concurrent logins.
        synchronized (connection) {

            if(!connection.isInit()){

                connection.connectChat(); // may throw IllegalStateException or GtokConnectionException

                connection.setConnectionListeners();

                connection.setInit();

            }

        }

        try {

            // Reconnects a connection set up earlier that has since dropped; IllegalStateException
            // is ignored, and any other failure becomes GtokConnectionException.
            if(!connection.isConnectedChat()) connection.connectChat(); // may throw IllegalStateException or GtokConnectionException

        } catch (IllegalStateException e) {
            // do nothing.
        }  catch (Throwable e) {
            // if not connected.

            throw new GtokConnectionException();
        }

        /* login */

        if(!connection.isAuthenticatedChat()){

            try {

                connection.loginChat(app.uid, app.password);

            } catch (GtokConnectionException e) {
                // if the session is no longer valid, report an authentication failure; otherwise rethrow

                e.printStackTrace();

                if (!app.isSessionValid())

                    throw new AuthenticationFailedException();

                throw e;

            }

            // finally, online, set the state

            try {

                connection.setState(GtokApplication.getInstance().getHostInitialState());

            } catch (GtokConnectionException e) {
                // for the moment... do nothing!
            }

        }
    }

    static public GtokRoster getRoster(Context context){

        GtokRoster roster = null;

        GtokConnection connection = GtokApplication.getInstance().getConnectionInstance();

    	if(connection == null || !connection.isConnectedChat()) return null;

        try {
            roster = connection.getRosterChat();
        } catch (GtokConnectionException e) {

            return null;

        }

    	return roster;

    }

    public static Person getNewHost(String idContact, GtokService gtokService) {

        Person newHost = new Person(idContact, null, 5, true, gtokService, false);

		newHost.downloadInfo();

		// The database avatar is a fallback for when downloadInfo left none; NoAvatarException
		// leaves the avatar unset.
		if(newHost.getAvatar() == null){

			try {

				Bitmap bitmap = AvatarHelper.getAvatarFromDB(newHost);

				newHost.setAvatar(bitmap);

			} catch (NoAvatarException e) {
				// do nothing.
			}

		}

		SharedPreferences sharedPref = gtokService.getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE);

		// Remembering defaults to on, and a name is written only when it is not null.
		boolean remember_last_login = sharedPref.getBoolean("remember_login", true);

		if (remember_last_login) {

            String idTitle = newHost.getName();

            if(idTitle != null) sharedPref.edit().putString("last_name", newHost.getName()).commit();

        }

        return newHost;

    }

}
