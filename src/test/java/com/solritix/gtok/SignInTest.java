package com.solritix.gtok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.facebook.Session;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.Socket;

/**
 * Signing in and staying connected, from the launcher, as erin (100005) with frank (100006) as
 * her friend on the other side.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

	private static final String ERIN_ONLINE = "(<presence from=\"-100005@chat.facebook.com\" to=\"[^\"]*\">)";
	private static final String ERIN_OFFLINE = "(<presence from=\"-100005@chat.facebook.com\" to=\"[^\"]*\" type=\"unavailable\")";

	private Host host = new Host();

	/** Robolectric keeps statics: a start whose cache holds no token has no Facebook session. */
	@Before
	public void setUp() {
		Session.setActiveSession(null);
	}

	@After
	public void tearDown() {
		host.close();
		System.clearProperty(Session.PROPERTY_USER);
	}

	// ---- sign-in at the login screen

	@Test
	public void refusedSignInStaysOnLoginThenFacebookSignInReachesFriendList() throws Exception {
		Host.standIn();
		System.setProperty(Session.PROPERTY_USER, "");
		Activity login = host.launch();
		View button = login.findViewById(R.id.button_login_container);
		button.performClick();
		assertEquals(login.getString(R.string.please_wait), text(login, R.id.login_text_left));
		host.waitFor("refused sign-in", 20000, button::isEnabled);
		assertSame(login, host.current());
		assertFalse(login.isFinishing());
		assertEquals(login.getString(R.string.login_with), text(login, R.id.login_text_left));
		assertEquals(" Facebook", text(login, R.id.login_text_right));

		System.setProperty(Session.PROPERTY_USER, "erin");
		button.performClick();
		host.waitFor("friend list", 20000, () -> host.current() instanceof GoChatFBFriendListActivity);
		host.waitFor("authenticated", 20000, () -> GoChatFBApplication.getInstance_2().authenticated);
		assertEquals("standin-token-erin", prefs().getString("last_session_key", null));
	}

	@Test
	public void rememberedSessionLogsInAgainAndCanBeCleared() throws Exception {
		signIn();
		Activity login = restart();
		assertEquals(login.getString(R.string.login_welcome), text(login, R.id.login_text_left));
		assertEquals(" " + prefs().getString("last_name", null), text(login, R.id.login_text_right));
		assertEquals(View.VISIBLE, login.findViewById(R.id.button_clear_login).getVisibility());
		// A new Facebook sign-in would be refused: only the stored session key can log in.
		System.setProperty(Session.PROPERTY_USER, "");
		login.findViewById(R.id.button_login_container).performClick();
		host.waitFor("friend list", 20000, () -> host.current() instanceof GoChatFBFriendListActivity);
		host.waitFor("authenticated", 20000, () -> GoChatFBApplication.getInstance_2().authenticated);

		login = restart();
		login.findViewById(R.id.button_clear_login).performClick();
		assertEquals(login.getString(R.string.login_with), text(login, R.id.login_text_left));
		assertEquals(" Facebook", text(login, R.id.login_text_right));
		assertEquals(View.GONE, login.findViewById(R.id.button_clear_login).getVisibility());
		assertNull(prefs().getString("last_session_key", null));
		host.waitFor("Facebook session closed", 5000, () -> Session.getActiveSession() == null);
	}

	@Test
	public void termsOfUseOnFirstStartCancelClosesAcceptKeeps() throws Exception {
		Host.standIn();
		Activity login = host.launch();
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		terms.findViewById(R.id.button_negative).performClick();
		assertFalse(terms.isShowing());
		assertTrue(login.isFinishing());

		login = host.launch();
		terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		terms.findViewById(R.id.button_positive).performClick();
		assertFalse(terms.isShowing());
		assertFalse(login.isFinishing());
		assertEquals(8, prefs().getInt("LAST_CONDITIONS_ACCEPTED", 0));

		restart();
		assertSame(terms, ShadowDialog.getLatestDialog());
	}

	@Test
	public void staleSessionKeyRefusedByChatShowsErrorOnLoginScreen() throws Exception {
		Host.standIn();
		// As an earlier run leaves them, with a key the chat server no longer takes.
		prefs().edit().putString("last_name", "Erin Hale").putString("last_session_uid", "-100005@chat.facebook.com")
				.putString("last_session_key", "standin-token-expired").commit();
		System.setProperty(Session.PROPERTY_USER, "");
		host.launch().findViewById(R.id.button_login_container).performClick();
		host.waitFor("friend list", 20000, () -> host.current() instanceof GoChatFBFriendListActivity);
		host.waitFor("back to login", 30000, () -> host.current() instanceof GoChatFBLoginActivity);
		assertEquals(host.current().getString(R.string.could_not_connect), ShadowToast.getTextOfLatestToast());
		assertFalse(host.current().isFinishing());
		assertNull(prefs().getString("last_session_key", null));
	}

	// ---- staying connected

	@Test
	public void logsInAtBootWhenAsked() throws Exception {
		signIn();
		// The device is switched off and on again.
		host.close();
		host = new Host();
		GoChatFBApplication app = GoChatFBApplication.getInstance_2();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.pump();
		assertFalse(app.loginInProgress); // login at boot is off

		prefs().edit().putBoolean(PreferencesMenuActivity.LOGIN_AT_BOOT, true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.waitFor("login at boot", 20000, () -> app.authenticated);
		assertTrue(host.launch().isFinishing());
		host.waitFor("friend list", 20000, () -> host.current() instanceof GoChatFBFriendListActivity);
		waitConnected(host.current());
	}

	@Test
	public void lostConnectionShowsInHeaderAndReconnects() throws Exception {
		Activity list = signIn();
		ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		loseConnection(list, cm);
		// The network comes back: the connectivity receiver reconnects.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		waitConnected(list);
		// Lost again: the header's reconnect button reconnects.
		loseConnection(list, cm);
		list.findViewById(R.id.button_reconnect).performClick();
		waitConnected(list);
	}

	@Test
	public void logsOutFromFriendListMenu() throws Exception {
		try (Peer frank = new Peer("frank")) {
			Activity list = signIn();
			frank.await(ERIN_ONLINE);
			// The options button is not heard while the list still animates: tapped until the bar opens.
			host.waitFor("options bar", 5000, () -> list.findViewById(R.id.button_options_5) != null
					|| !list.findViewById(R.id.button_options).performClick());
			list.findViewById(R.id.button_options_5).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
			host.waitFor("login screen", 5000, () -> host.current() instanceof GoChatFBLoginActivity);
			assertTrue(list.isFinishing());
			frank.await(ERIN_OFFLINE);
			assertFalse(GoChatFBApplication.getInstance_2().authenticated);
			// The service stopped itself: the system ends it.
			assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
			host.service.destroy();
			host.service = null;
		}
	}

	@Test
	public void logoutReachingAFreshServiceStopsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(GtokService.ACTION_LOGOUT).setClass(app, GoChatFBGtokService.class));
		host.waitFor("service stopped", 5000, () -> host.service != null && shadowOf(host.service.get()).isStoppedBySelf());
	}

	/** Signs in as erin from the launcher; answers the friend list, once its header shows connected. */
	private Activity signIn() throws Exception {
		Host.standIn();
		System.setProperty(Session.PROPERTY_USER, "erin");
		host.launch().findViewById(R.id.button_login_container).performClick();
		host.waitFor("friend list", 20000, () -> host.current() instanceof GoChatFBFriendListActivity);
		host.waitFor("authenticated", 20000, () -> GoChatFBApplication.getInstance_2().authenticated);
		waitConnected(host.current());
		return host.current();
	}

	/** The network goes away and the chat socket is reset with it: the header shows it disconnected. */
	private void loseConnection(Activity list, ConnectivityManager cm) throws Exception {
		shadowOf(cm).setActiveNetworkInfo(null);
		list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		Field field = XMPPConnection.class.getDeclaredField("socket");
		field.setAccessible(true);
		Socket socket = (Socket) field.get(GoChatFBApplication.getInstance_2().getConnectionInstance());
		// Reset, not closed in order: the server gets no chance to end the stream.
		socket.setSoLinger(true, 0);
		socket.close();
		host.waitFor("header disconnected", 20000, () -> header(list, View.VISIBLE, View.GONE, View.VISIBLE));
	}

	/** Waits for the chat to be connected and the header to show it. */
	private void waitConnected(Activity list) throws Exception {
		host.waitFor("header connected", 20000, () -> host.service.get().getConnectionState() == GtokService.CONNECTED
				&& header(list, View.INVISIBLE, View.VISIBLE, View.GONE));
	}

	private static boolean header(Activity list, int reconnectButton, int connectedLogo, int disconnectedLogo) {
		return list.findViewById(R.id.button_reconnect).getVisibility() == reconnectButton
				&& list.findViewById(R.id.logo_header_switch).getVisibility() == connectedLogo
				&& list.findViewById(R.id.logo_header_disconnected).getVisibility() == disconnectedLogo;
	}

	/** Closes the screens and the service, as when the app is left, and opens the launcher again. */
	private Activity restart() throws Exception {
		host.close();
		host = new Host();
		return host.launch();
	}

	private static SharedPreferences prefs() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The text last set on a switcher of the login button. Robolectric's ViewAnimator keeps its own
	 * displayed child, so TextSwitcher.setText always writes the view that getNextView answers.
	 */
	private static String text(Activity activity, int switcher) {
		return ((TextView) ((TextSwitcher) activity.findViewById(switcher)).getNextView()).getText().toString();
	}
}
