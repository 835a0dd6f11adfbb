package com.solritix.gtok;

import android.graphics.Typeface;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.connection.GtokConnection;
import com.brivaria.gochat.db.BasicDBContacts;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.tools.BasicSmileyMap;
import com.brivaria.gochat.tools.SmileyParser;
import com.facebook.Session;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;

/**
 * The Facebook chat application: its screens, its connection and its Facebook session. The
 * session's access token is the password that SASLFacebookMechanism sends.
 */
public class GoChatFBApplication extends GtokApplication {

	private static final int APPLICATION_ID = 2;
	private static final String DB_CACHE_DIR_NAME = "gtok";

	public GoChatFBApplication() {
		// Known from the start: a receiver of the manifest (LastStatusWidgetProvider) may be
		// loaded before onCreate.
		mInstance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The ribbon's pro row opens it; this flavour has no separate pro package, so its own page.
		DIR_MARKET_PRO = "market://details?id=" + PACKAGE_NAME;
		// A token left by an earlier sign-in opens the session again, so the Graph requests of a
		// remembered login (or a login at boot) have it.
		Session.openActiveSessionFromCache(this);
	}

	public static GoChatFBApplication getInstance_2() {
		return (GoChatFBApplication) mInstance;
	}

	@Override
	public DBContacts createDBContacts() throws NoExternalStorageException {
		return new BasicDBContacts();
	}

	@Override
	protected GtokConnection getNewConnectionInstance(String host, int port,
			String conferenceServer, boolean sync) {
		// Registered once: Smack adds the name to its preference list on every call.
		if (!SASLAuthentication.getRegisterSASLMechanisms().contains(SASLFacebookMechanism.class)) {
			SASLAuthentication.registerSASLMechanism(SASLFacebookMechanism.FACEBOOK_PLATFORM,
					SASLFacebookMechanism.class);
			SASLAuthentication.supportSASLMechanism(SASLFacebookMechanism.FACEBOOK_PLATFORM, 0);
		}
		return new GoChatFBConnection(new ConnectionConfiguration(host, port, conferenceServer), sync);
	}

	/**
	 * Closes the Facebook session and forgets its token, so the next sign-in asks again.
	 */
	@Override
	public void logout() {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.setActiveSession(null);
			session.closeAndClearTokenInformation();
		}
	}

	@Override
	public Class<?> getGtokServiceClass() {
		return GoChatFBGtokService.class;
	}

	@Override
	public String getApplicationPackageName() {
		return getPackageName();
	}

	@Override
	public int getApplicationId() {
		return APPLICATION_ID;
	}

	/**
	 * Nothing to do here: the connection notices the lost socket, and the service reconnects when
	 * the network comes back.
	 */
	@Override
	public void onConnectivityLost() {
	}

	@Override
	public void onChangedFBToken(String token) {
		password = token;
	}

	@Override
	public boolean isSessionValid() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	@Override
	protected SmileyParser recreateSmileyParser() {
		BasicSmileyMap.destroyInstance();
		return BasicSmileyMap.getInstance(this);
	}

	@Override
	protected SmileyParser getSmileyParser() {
		return BasicSmileyMap.getInstance(this);
	}

	@Override
	public Class<?> getFriendListActivityClass() {
		return GoChatFBFriendListActivity.class;
	}

	@Override
	public Class<?> getPreferencesMenuActivityClass() {
		return GoChatFBPreferencesMenuActivity.class;
	}

	@Override
	public Class<?> getLoginActivityClass() {
		return GoChatFBLoginActivity.class;
	}

	@Override
	public Class<?> getConversationActivityClass() {
		return GoChatFBConversationActivity.class;
	}

	@Override
	public Class<?> getGoChatShareActivityClass() {
		return GoChatFBShareActivity.class;
	}

	@Override
	public String getFlurryAPIKey() {
		return "YOUR_FLURRY_API_KEY";
	}

	@Override
	public String getHockeyAppId() {
		return "YOUR_HOCKEYAPP_APP_ID";
	}

	/**
	 * The app ships no font files, so the styled views use the system typefaces.
	 */
	@Override
	public void loadFonts() {
		fontRegular = Typeface.DEFAULT;
		fontBold = Typeface.DEFAULT_BOLD;
	}

	@Override
	public boolean hasProVersion() {
		return FLAG_PRO_VERSION;
	}

	/**
	 * Called by a field initialiser of GtokApplication, before this class's fields are set, so it
	 * returns a constant.
	 */
	@Override
	public String getDBCacheDirName() {
		return DB_CACHE_DIR_NAME;
	}

	@Override
	public String getSupportEmail() {
		return "support@developer.example";
	}
}
