package com.brivaria.gochat.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.tools.AvatarHelper;

/**
 * Helper class used to log in.
 *
 */
public class ChatTools {

    /**
     * Logs in with the user stored in the application.
     *
     * @param service
     * @param connection
     * @throws GtokConnectionException
     * @throws IllegalStateException
     * @throws AuthenticationFailedException
     * @throws InterruptedException
     * @throws IncorrectPasswordException
     */
    public static void login(GtokService service, GtokConnection connection)
            throws GtokConnectionException, IllegalStateException,
            AuthenticationFailedException, InterruptedException,
            IncorrectPasswordException {
        // The application singleton supplies the credentials and the session check used below.
        GtokApplication gtokApplication = GtokApplication.getInstance();
        // Locking on the connection makes the one-time init run once even when several threads log
        // in at the same time.
        synchronized (connection) {
            if (!connection.isInit()) {
                // Init connection
                connection.connectChat();
                connection.setConnectionListeners();
                // Marked only after connect and listener setup succeed, so a failure there leaves
                // the connection to be initialised again on the next call.
                connection.setInit();
            }
        }
        // On a fresh connection this check is normally already true from the init above; it covers
        // connections that dropped after init.
        try {
            if (!connection.isConnectedChat()) {
                connection.connectChat();
            }
        } catch (IllegalStateException e) {
            // Already connected
        } catch (Throwable t) {
            // Any other failure is reported as a connection error.
            throw new GtokConnectionException();
        }
        // Already-authenticated connections skip both login and the initial state, so calling
        // login twice is harmless.
        if (!connection.isAuthenticatedChat()) {
            // Just log in.
            try {
                connection.loginChat(gtokApplication.uid,
                        gtokApplication.password);
            } catch (GtokConnectionException e) {
                e.printStackTrace();
                // A connection failure with an invalid session is reported as an authentication
                // failure so callers can ask for new credentials instead of retrying.
                if (!gtokApplication.isSessionValid()) {
                    throw new AuthenticationFailedException();
                }
                throw e;
            }
            // Set the initial state
            try {
                // Failing to set the initial state does not undo the login; the user stays logged
                // in with the server's default state.
                connection.setState(GtokApplication.getInstance()
                        .getHostInitialState());
            } catch (GtokConnectionException e) {
                // Failure in the state.
            }
        }
    }

    /**
     * Retrieve the roster.
     *
     * @param context Context used
     * @return the GtokRoster, or null if we were not able to get it.
     */
    public static GtokRoster getRoster(Context context) {
        GtokRoster result = null;
        GtokConnection connection = GtokApplication.getInstance()
                .getConnectionInstance();
        // Returns null rather than throwing when there is no connection or it is not connected.
        if (connection != null && connection.isConnectedChat()) {
            try {
                result = connection.getRosterChat();
            } catch (GtokConnectionException e) {
                // No roster available, null is returned.
            }
        }
        return result;
    }

    /**
     * This method will create a new host representation (Person),
     * downloading its info and falling back to the stored avatar. This
     * method also has the side effect of storing the last logged name of the
     * user if the user asked to remember the login in the preferences.
     *
     * @param idHost
     * @param service
     * @return Person with the host updated.
     */
    public static Person getNewHost(String idHost, GtokService service) {
        // The host starts OFFLINE; downloadInfo fills in name and avatar from the chat.
        Person host = new Person(idHost, null, GtokConnection.OFFLINE, true,
                service, false);
        host.downloadInfo();
        // The stored avatar is only a fallback; a missing one leaves the avatar null.
        if (host.getAvatar() == null) {
            try {
                host.setAvatar(AvatarHelper.getAvatarFromDB(host));
            } catch (NoAvatarException e) {
            }
        }

        SharedPreferences settings = service.getSharedPreferences(
                PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
        // Remembering the login defaults to on when the preference was never set.
        if (settings.getBoolean("remember_login", true)) {
            String name = host.getName();
            if (name != null) {
                settings.edit().putString("last_name",
                        host.getName()).commit();
            }
        }
        return host;
    }

}
