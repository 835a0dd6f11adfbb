/*
 * Robolectric tests that drive the chat app through sharing, themes, settings, the home screen
 * widget, the file picker and reporting, and check what lands outside the screens: what the peer
 * client ned receives, which intents start, which notifications, alarms, preferences and database
 * rows exist. Each test gets its own Host, which launches and pumps the app's screens. The ned
 * field stays null until signIn creates the peer, so tests that talk to ned must call signIn
 * first. tearDown closes both and then calls Host.freshStatics. The helpers search view trees by
 * type or shown text, tap option buttons, preference rows and dialog entries, and run the main
 * looper. Two nested content providers answer the app's queries for theme data and a picture path,
 * using static fields that a test sets before registering them.
 */
package com.solritix.gtok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.MediaStore;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brivaria.filemanager.CatFileActivity;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.LastStatusWidgetProvider;
import com.brivaria.gochat.activity.ConversationActivity;
import com.brivaria.gochat.activity.FriendListActivity;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.FacebookShareActivity;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.view.OptionsBarLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

/**
 * Sharing, themes, preferences, the widget, the file picker, reports, ads and analytics: mia
 * (100014) in the app, ned (100015) as a raw client.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiscTest {

	/**
	 * Ned's id as the app keys him: used for contact list and database lookups and compared with
	 * the chat screen's "contact" extra.
	 */
	private static final String NED = "-100015@chat.facebook.com";
	/**
	 * Fully opaque, so the 8x8 PNG written by png() and the pixel read back from the themed header
	 * give the same int.
	 */
	private static final int THEME_COLOUR = 0xff123456;

	/**
	 * JUnit builds a new test instance per test, so each test has its own host.
	 */
	private final Host host = new Host();
	/**
	 * Set only by signIn; tearDown closes it only when a test created it.
	 */
	private Peer ned;

	@After
	public void tearDown() throws Exception {
		// The host closes before the peer, and the static reset runs only after both are closed.
		host.close();
		if (ned != null) {
			ned.close();
		}
		Host.freshStatics();
	}

	// ---- helpers

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Ned is online; the app signs in as mia and shows her friend list with ned in it. */
	private GtokApplication signIn() throws Exception {
		Host.standIn();
		ned = new Peer("ned");
		// The account that the login tap signs in as; it has to be set before the click on the
		// next line.
		System.setProperty("gtok.fb.user", "mia");
		host.launch().findViewById(R.id.button_login_container).performClick();
		final GtokApplication gtok = GtokApplication.getInstance();
		// All three conditions must hold: the friend list screen, an authenticated session with a
		// contact list, and a shown view containing ned's name. text() skips hidden views, so this
		// waits for the row to be drawn, not just loaded.
		host.waitFor("mia's friend list", 20000, () -> host.current() instanceof GoChatFBFriendListActivity
				&& gtok.authenticated && gtok.getContactListInstance() != null
				&& text(host.current().getWindow().getDecorView(), "Ned Stark") != null);
		return gtok;
	}

	/** Taps a button of the friend list's options bar (3 themes, 4 settings, 5 disconnect). */
	private void option(int button) throws Exception {
		// The list is captured before the tap because the tap may start another screen, and the
		// bar is then looked up under this list's window.
		Activity list = host.current();
		list.findViewById(R.id.button_options).performClick();
		host.pump();
		// The bar is found by class rather than id, taking the first OptionsBarLayout in
		// depth-first order.
		OptionsBarLayout bar = find(list.getWindow().getDecorView(), OptionsBarLayout.class);
		assertNotNull("options bar", bar);
		bar.findViewById(button).performClick();
		// idle, not host.pump, so a screen the button starts stays recorded and a test can read it
		// with getNextStartedActivity.
		idle();
	}

	/** Runs the main looper and its frames, without handing started screens on (they may be other apps'). */
	private static void idle() {
		// Moves the main looper's clock 100 ms ahead and runs every task due by then, delayed ones
		// included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps a button of the latest dialog. */
	private static void answer(int button) {
		// The button id is looked up in the most recently created dialog, so the dialog to answer
		// must be the latest one.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	/** Taps the ribbon's handle, and waits for the rows under it. */
	private void openRibbon() throws Exception {
		final Activity list = host.current();
		// The handle may appear only after the list's layout settles, so the wait comes before the
		// touch.
		host.waitFor("ribbon", 20000, () -> list.findViewById(R.id.button_drag).isShown());
		View handle = list.findViewById(R.id.button_drag);
		// A tap at (5,5) in the handle's own coordinates: DOWN and UP share the same down time,
		// and the UP event comes 50 ms later.
		long now = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// The rows count as open once the fb_share row exists in the list's window.
		host.waitFor("ribbon rows", 20000, () -> list.findViewById(R.id.fb_share) != null);
	}

	/** Adds an app of the device that shows web and store pages. */
	private static void browserInstalled() {
		// Gives the shadow package manager a store activity whose VIEW filter takes market, http
		// and https data. With checkActivities(true), a start that no activity matches would
		// throw, so store and web links need this to resolve.
		ComponentName browser = new ComponentName("com.android.vending", "com.android.vending.Store");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
	}

	/** The next screen the app started, when it is another app's. */
	private static Intent started(String action) {
		// Consumes a recorded start, so two calls never see the same intent. It asserts when
		// nothing was started or the action differs.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(action, intent.getAction());
		return intent;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown text view holding this text, or null. */
	private static TextView text(View view, String text) {
		// Substring match on shown views only. For example, searching "Ned" also finds a view
		// reading "Ned Stark", and the first match in depth-first order wins.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = text(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Whether the latest dialog is showing with this text. */
	private static boolean says(int text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must still be showing, and the string resource is matched as a substring of a
		// shown text view in its window.
		return dialog.isShowing() && text(dialog.getWindow().getDecorView(), app().getString(text)) != null;
	}

	/** The text of the view with this id, or "" when it has none. */
	private static String text(View view, int id) {
		// findViewById also checks the view itself. A missing id or a view that is not a TextView
		// gives "", so callers can chain contains() without a null check.
		View found = view.findViewById(id);
		return found instanceof TextView ? ((TextView) found).getText().toString() : "";
	}

	/** Taps the row of the preference screen with this key. */
	private void clickPreference(String key) throws Exception {
		// Runs pending main-thread work first, so the adapter reflects what the previous tap
		// changed.
		idle();
		PreferenceActivity screen = (PreferenceActivity) host.current();
		ListView list = screen.getListView();
		// The root adapter lists the screen's rows in order, and any item that is not a Preference
		// with this key is skipped.
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// A freshly built row view is passed, as a real tap on that row would pass one. A
				// key that is not found ends in an AssertionError naming it.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Picks the entry with this label in the list dialog that a list preference opened. */
	private void pick(String label) throws Exception {
		// The list preference's choice dialog must be the latest dialog and an
		// android.app.AlertDialog.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are compared by their exact toString, not as substrings.
			if (items.getItemAtPosition(i).toString().equals(label)) {
				// The position is also passed as the row id.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + label);
	}

	private static Notification notification(String text) {
		// Scans every posted notification for one whose EXTRA_TEXT contains the text.
		// String.valueOf turns a missing text into "null", which a unique search text will not
		// contain.
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
				return n;
			}
		}
		return null;
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The \A delimiter makes the whole body one token, and an empty body returns "".
		try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	private static byte[] png(int colour) {
		// One colour fills all 64 pixels, and PNG is lossless (the quality of 100 is ignored), so
		// every pixel reads back as that colour.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Another app's content provider that only answers queries. */
	public abstract static class QueryProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Reports the provider as loaded, so its queries can be served.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The themes app's provider: one theme (501, on the classic style) with its header picture. */
	public static class ThemesProvider extends QueryProvider {
		/**
		 * Static because Robolectric builds the provider itself, so a test sets the colour before
		 * the app queries.
		 */
		static int sColour;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row whose columns follow the requested projection, and any column not named
			// below stays null. For example, the projection {"theme_id", "other"} gives the row
			// {501, null}.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				switch (projection[i]) {
				case "protocol_id":
					// Echoes the app's own id and the theme version it supports, taken from the
					// app's code rather than fixed here.
					row[i] = GtokApplication.getInstance().getApplicationId();
					break;
				case "theme_version":
					row[i] = ThemesHelper.SUPPORTED_THEME_VERSION;
					break;
				case "theme_id":
					row[i] = 501;
					break;
				case "bg_friendlist_header_middle":
					// The picture is drawn at query time, so changing sColour changes what the
					// next query returns, and the broadcast reload test relies on that.
					row[i] = png(sColour);
					break;
				case "bg_friendlist_header_middle_type":
					row[i] = ThemesHelper.BITMAP_TYPE;
					break;
				default:
					break;
				}
			}
			cursor.addRow(row);
			return cursor;
		}
	}

	/** The gallery's media provider: the picture's path. */
	public static class MediaProvider extends QueryProvider {
		/**
		 * Static for the same reason as sColour: the test sets it before registering the provider.
		 */
		static String sPath;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the uri, projection and selection and always returns one DATA column holding
			// sPath.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { sPath });
			return cursor;
		}
	}

	/** Another app's share of this intent reaches the share screen; mia picks ned and sends. */
	private void shareToNed(Intent send) throws Exception {
		// Resolves the share intent to the app's own handler, as the system chooser would, and
		// makes the intent explicit so host.open starts that screen.
		send.setComponent(app().getPackageManager().resolveActivity(send, 0).activityInfo.getComponentName());
		host.open(send);
		final Activity share = host.current();
		assertTrue(share instanceof GoChatFBShareActivity);
		// The contact list may fill only after loading, so the test waits up to 30 s for ned's
		// name to show.
		host.waitFor("ned to share with", 30000, () -> text(share.findViewById(R.id.contact_list), "Ned Stark") != null);
		View row = text(share.findViewById(R.id.contact_list), "Ned Stark");
		// Climbs from the matching text view up to the ListView's direct child, which is the row
		// that takes the click. The text must sit inside a ListView.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		// Picks ned as the recipient, then sends.
		row.performClick();
		share.findViewById(R.id.button_send).performClick();
		host.pump();
	}

	// ---- sharing

	@Test
	public void sharesTextFromAnotherAppIntoChosenChat() throws Exception {
		signIn();
		// The nanoTime suffix makes the text unique, so the await cannot match an earlier message.
		String text = "look at this " + System.nanoTime();
		shareToNed(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
		// The pattern captures the body of the message ned receives, which must equal the shared
		// text.
		assertEquals(text, ned.await("<body>([^<]*)</body>"));
		// After sending, the share screen finishes itself.
		assertTrue(host.current().isFinishing());
	}

	@Test
	public void sharesImageWhileLoggedOutWithRememberedSession() throws Exception {
		signIn();
		// Button 5 disconnects, and the positive answer confirms it.
		option(R.id.button_options_5);
		answer(R.id.button_positive);
		host.pump();
		assertFalse(GtokApplication.getInstance().authenticated);
		// The service stopped itself: the device ends it, and the next start makes a new one.
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
		// Destroys the stopped service and drops it from the host, so the coming share starts a
		// new one.
		host.service.destroy();
		host.service = null;
		// Writes a red PNG under external storage, and MediaProvider reports that file's path for
		// the shared content URI.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/ned.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(png(Color.RED));
		}
		MediaProvider.sPath = picture.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		shareToNed(new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7")));
		// Ned receives a link whose path starts with /p. The test swaps /p for /o and expects HTTP
		// 200; for example, .../pabc becomes .../oabc. Note that replace changes every occurrence
		// of "/p".
		String link = ned.await("<body>(http://media\\.example/p\\w+)</body>");
		assertEquals(200, ((HttpURLConnection) new URL(link.replace("/p", "/o")).openConnection()).getResponseCode());
		// The session was remembered, so the share completes without a new login, and the screen
		// finishes.
		host.waitFor("share screen closed", 20000, () -> host.current().isFinishing());
	}

	@Test
	public void postsOnFacebookWallFromRibbon() throws Exception {
		signIn();
		openRibbon();
		// With no rating prompt due, the fb_share row opens the wall post screen.
		host.current().findViewById(R.id.fb_share).performClick();
		host.pump();
		final Activity share = host.current();
		assertTrue(share instanceof FacebookShareActivity);
		String message = "wall post " + System.nanoTime();
		((EditText) share.findViewById(R.id.message)).setText(message);
		share.findViewById(R.id.button_share).performClick();
		host.waitFor("posted", 20000, share::isFinishing);
		// Reads back mia's feed with her token; the JSON must contain the posted message and the
		// link, with ": " spacing.
		String feed = get("http://graph.facebook.com/me/feed?access_token=standin-token-mia");
		assertTrue(feed, feed.contains("\"message\": \"" + message + "\""));
		assertTrue(feed, feed.contains("\"link\": \"http://www.example.com/\""));
	}

	@Test
	public void rateAndProRowsOpenTheStore() throws Exception {
		// The app was installed over a week ago and not rated yet.
		int version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
		// LAST_VERSION matches the installed version, LAST_OPEN is 8 days back (8*24*3600*1000 =
		// 691,200,000 ms), and RATED is false. commit writes synchronously, so signIn sees these
		// values.
		app().getSharedPreferences(PreferencesMenuActivity.PREFERENCES, 0).edit().putInt("LAST_VERSION", version)
				.putLong("LAST_OPEN", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).putBoolean("RATED", false)
				.commit();
		signIn();
		openRibbon();
		Activity list = host.current();
		// With these preferences the same row asks for a rating instead: it opens the store page
		// for the app's package and sets RATED.
		list.findViewById(R.id.fb_share).performClick();
		assertEquals(Uri.parse("market://details?id=" + app().getPackageName()), started(Intent.ACTION_VIEW).getData());
		assertTrue(app().getSharedPreferences(PreferencesMenuActivity.PREFERENCES, 0).getBoolean("RATED", false));
		// The rows under more_info are found by their shown text, not by id.
		text(list.findViewById(R.id.more_info), app().getString(R.string.buy_pro)).performClick();
		assertEquals("market", started(Intent.ACTION_VIEW).getData().getScheme());
		text(list.findViewById(R.id.more_info), "More info").performClick();
		assertEquals(Uri.parse(app().getString(R.string.fb_share_link)), started(Intent.ACTION_VIEW).getData());
	}

	// ---- themes

	@Test
	public void withoutThemesAppTheAppSaysSoAndOffersTheStore() throws Exception {
		signIn();
		// With checkActivities on, starting a missing themes app cannot pass silently, and
		// browserInstalled lets the store links resolve.
		shadowOf(app()).checkActivities(true);
		browserInstalled();
		Uri store = Uri.parse("https://market.android.com/details?id=com.brivaria.gochat.themes");
		option(R.id.button_options_3);
		// Without the themes app, the themes button sends the user to its store page.
		assertEquals(store, started(Intent.ACTION_VIEW).getData());
		openRibbon();
		// The classic-view row asks first; after the first yes, the update-plugin dialog shows,
		// and its yes opens the same store page.
		host.current().findViewById(R.id.view_classic).performClick();
		idle();
		answer(R.id.button_positive);
		assertTrue(says(R.string.update_themes_plugin_body));
		answer(R.id.button_positive);
		assertEquals(store, started(Intent.ACTION_VIEW).getData());
	}

	@Test
	public void themeFromThemesAppIsAppliedAndReloadedOnItsBroadcast() throws Exception {
		ThemesProvider.sColour = THEME_COLOUR;
		// Registered under the themes app's authority before sign-in, so the app finds theme data
		// from the start.
		Robolectric.setupContentProvider(ThemesProvider.class, "com.brivaria.gochat.themes");
		signIn();
		Activity list = host.current();
		option(R.id.button_options_3);
		// With the provider present, the themes button starts the themes app's library screen
		// instead of the store.
		Intent library = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.brivaria.gochat.themes.activities.LibraryThemeActivity", library.getComponent().getClassName());
		// A themes app that answers OK without data leaves the list as it is.
		shadowOf(list).receiveResult(library, Activity.RESULT_OK, null);
		assertFalse(list.isFinishing());
		// With changes=1 and themeId 501, the list is rebuilt, and the test waits for a new
		// FriendListActivity instance.
		shadowOf(list).receiveResult(library, Activity.RESULT_OK, new Intent().putExtra("changes", 1).putExtra("themeId", 501));
		host.waitFor("list again", 20000, () -> host.current() != list && host.current() instanceof FriendListActivity);
		Activity themed = host.current();
		// Theme 501 uses the classic style, and the header background is the provider's picture,
		// so its top-left pixel equals THEME_COLOUR.
		assertEquals(R.style.GoChatTheme_Classic, themed.getThemeResId());
		BitmapDrawable header = (BitmapDrawable) themed.findViewById(R.id.pattern_whole).getBackground();
		assertEquals(THEME_COLOUR, header.getBitmap().getPixel(0, 0));

		// The themes app changes the theme's picture and asks the app to load it again.
		ThemesProvider.sColour = Color.GREEN;
		// The broadcast makes the app query the provider again, and idle lets the receiver run
		// before the header drawable is read.
		app().sendBroadcast(new Intent("com.brivaria.gochat.LOAD_THEME_DATABASE").putExtra("themeId", 501));
		idle();
		assertEquals(Color.GREEN, ((BitmapDrawable) ThemesHelper.get_bg_friendlist_header_middle()).getBitmap().getPixel(0, 0));
	}

	// ---- preferences

	/** Signs in and opens the settings from the options bar. */
	private GtokApplication settings() throws Exception {
		GtokApplication gtok = signIn();
		// Button 4 opens the settings, and pump (unlike idle) hands the started screen on so
		// host.current is the preferences screen.
		option(R.id.button_options_4);
		host.pump();
		assertTrue(host.current() instanceof GoChatFBPreferencesMenuActivity);
		return gtok;
	}

	@Test
	public void notificationPreferencesShapeTheNotification() throws Exception {
		settings();
		// Tapping vibrate turns it off, so the notification carries no vibration pattern. The
		// light colour is set to red.
		clickPreference("vibrate");
		clickPreference("light_color");
		pick(app().getString(R.string.red));
		clickPreference("sound");
		Uri tone = Uri.parse("content://settings/system/notification_sound");
		// The sound row starts the ringtone picker, and its result returns the picked tone URI to
		// the settings screen.
		Intent picker = shadowOf(app()).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(host.current()).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		String text = "ping " + System.nanoTime();
		// Ned writes to mia's id, which should raise a notification shaped by the three settings.
		ned.sendMessage("100014", text);
		host.waitFor("notification", 20000, () -> notification(text) != null);
		Notification n = notification(text);
		assertNull(n.vibrate);
		assertEquals(Color.RED, n.ledARGB);
		assertEquals(tone, n.sound);

		// Turning notifications off: the next message still reaches ned's conversation but posts
		// nothing.
		clickPreference("notification");
		String quiet = "quiet " + System.nanoTime();
		ned.sendMessage("100014", quiet);
		final Person nedPerson = GtokApplication.getInstance().getContactListInstance().getContact(NED);
		// Waiting for the message in the conversation shows it arrived, so the null check that
		// follows is not just a timing gap.
		host.waitFor("message", 20000, () -> String.valueOf(nedPerson.conversation).contains(quiet));
		assertNull(notification(quiet));
	}

	@Test
	public void displayPreferencesTakeEffect() throws Exception {
		GtokApplication gtok = settings();
		clickPreference("conv_size_chats");
		pick(app().getString(R.string.very_big));
		// Exact float comparison, with a delta of 0.
		assertEquals(PreferencesMenuActivity.TEXT_VERY_BIG, gtok.mConversationTextSize, 0);
		// Each checkbox tap toggles its default, so groups go off and offline contacts go on.
		clickPreference("groupsmode");
		assertFalse(GtokApplication.showGroups);
		clickPreference("show_offline");
		assertTrue(GtokApplication.showOffline);
		clickPreference("facebook_profile");
		// Choosing the web option stores 1 under facebook_profile.
		pick(app().getString(R.string.facebook_web));
		clickPreference("login_at_boot");
		clickPreference("save_logs");
		clickPreference("widget_notify_favorites");
		android.content.SharedPreferences prefs = app().getSharedPreferences(PreferencesMenuActivity.PREFERENCES, 0);
		assertEquals(1, prefs.getInt("facebook_profile", 0));
		assertTrue(prefs.getBoolean("login_at_boot", false));
		// save_logs was on, so the tap stores false.
		assertFalse(prefs.getBoolean("save_logs", true));
		assertTrue(prefs.getBoolean("widget_notify_favorites", false));
	}

	/** Ned is mia's favourite, has an alias and a chat log. */
	private void nedKept(final GtokApplication gtok) throws Exception {
		// Writes the favourite, alias and log both to the database and to the in-memory contact,
		// then waits until all three can be read back.
		final Person nedPerson = gtok.getContactListInstance().getContact(NED);
		DBContacts db = gtok.getDBContacts();
		db.addFavoriteEntry(mia(gtok), NED);
		nedPerson.setFavorite(true, false, false, null);
		db.addAlias(mia(gtok), NED, "Neddy");
		nedPerson.setAlias("Neddy");
		db.addLogEntry(mia(gtok), NED, NED, "hello", System.currentTimeMillis(), 1, null);
		host.waitFor("ned kept", 10000, () -> favourite(gtok) && alias(gtok) != null && logs(gtok) > 0);
	}

	private static String mia(GtokApplication gtok) {
		// Mia's id is the contact list host's id and the owner key for every database call here.
		return gtok.getContactListInstance().getHost().getId();
	}

	private static boolean favourite(GtokApplication gtok) {
		try {
			// True when either the in-memory flag or the database entry remains, so waiting for
			// false needs both cleared.
			return gtok.getContactListInstance().getContact(NED).isFavorite()
					|| gtok.getDBContacts().getFavoriteEntryByJid(mia(gtok), NED);
		} catch (Exception e) {
			// Database exceptions become AssertionError, so the waitFor lambdas can call these
			// helpers.
			throw new AssertionError(e);
		}
	}

	/** Ned's stored alias, or null. */
	private static String alias(GtokApplication gtok) {
		try {
			String alias = gtok.getDBContacts().getAliasByID(mia(gtok), NED);
			// An empty alias counts as none.
			return alias == null || alias.isEmpty() ? null : alias;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int logs(GtokApplication gtok) {
		// try-with-resources accepts a null cursor and simply does not close it, and null counts
		// as zero logs.
		try (Cursor c = gtok.getDBContacts().getLogById(mia(gtok), NED)) {
			return c == null ? 0 : c.getCount();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the delete preference and answers yes. */
	private void delete(String key) throws Exception {
		clickPreference(key);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void deletePreferencesRemoveFavouritesAliasesAndLogs() throws Exception {
		final GtokApplication gtok = settings();
		nedKept(gtok);
		delete("delete_favorites");
		host.waitFor("no favourites", 10000, () -> !favourite(gtok));
		// Deleting aliases restores ned's real name and must leave his logs in place; each delete
		// row removes only its own kind.
		delete("delete_aliases");
		host.waitFor("no aliases", 10000, () -> alias(gtok) == null);
		assertEquals("Ned Stark", gtok.getContactListInstance().getContact(NED).getName());
		assertTrue(logs(gtok) > 0);
		delete("delete_logs");
		host.waitFor("no logs", 10000, () -> logs(gtok) == 0);

		nedKept(gtok);
		// After seeding again, clearing the cache removes all three kinds at once.
		delete("delete_cache");
		host.waitFor("nothing kept", 10000, () -> !favourite(gtok) && alias(gtok) == null && logs(gtok) == 0);
	}

	@Test
	public void licencesAboutAndPrivacyShowTheirTexts() throws Exception {
		settings();
		clickPreference("licenses");
		assertTrue(says(R.string.licenses_title));
		answer(R.id.button_positive);
		clickPreference("privacy_policy");
		assertTrue(says(R.string.privacy_policy_title));
		answer(R.id.button_positive);
		clickPreference("about");
		Dialog about = ShadowDialog.getLatestDialog();
		WebView page = find(about.getWindow().getDecorView(), WebView.class);
		String thanks = new String(readRaw(R.raw.thanks), StandardCharsets.UTF_8);
		// The about dialog's web view must load exactly the raw thanks resource, decoded as UTF-8.
		assertEquals(thanks, shadowOf(page).getLastLoadDataWithBaseURL().data);
		about.findViewById(R.id.brivaria).performClick();
		assertEquals(Uri.parse("http://www.vendor.example"), started(Intent.ACTION_VIEW).getData());
	}

	private static byte[] readRaw(int id) throws Exception {
		try (InputStream in = app().getResources().openRawResource(id)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4 KB chunks until read returns -1.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	// ---- widget

	/**
	 * Plays the home screen's widget host: what the app sends for its provider reaches each of the
	 * provider's widgets, as on a device.
	 */
	private static void widgetHost(final AppWidgetManager widgets) throws Exception {
		// Swaps AppWidgetManager's internal service for a dynamic proxy. Each
		// updateAppWidgetProvider call is fanned out to every widget id of that provider through
		// updateAppWidget. Other calls do nothing and return false, 0 or null according to their
		// return type.
		Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
		Object host = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, (proxy, method, args) -> {
			if (method.getName().equals("updateAppWidgetProvider")) {
				widgets.updateAppWidget(widgets.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
			}
			return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
		});
		Field field = AppWidgetManager.class.getDeclaredField("mService");
		// mService is private, so it is made accessible before it is replaced on this manager
		// instance.
		field.setAccessible(true);
		field.set(widgets, host);
	}

	@Test
	public void widgetOpensLoginThenShowsLastEventAndOpensChat() throws Exception {
		Host.standIn();
		final AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		widgetHost(widgets);
		final int id = shadowOf(widgets).createWidget(LastStatusWidgetProvider.class, R.layout.widget_1_4_empty);
		// Before sign-in, tapping the widget's info area opens the login screen.
		shadowOf(widgets).getViewFor(id).findViewById(R.id.layout_widget_info).performClick();
		host.pump();
		assertTrue(host.current() instanceof GoChatFBLoginActivity);

		signIn();
		// Pauses and stops the friend list, so ned's message arrives while no screen is in front.
		host.controller.pause().stop();
		String text = "widget " + System.nanoTime();
		ned.sendMessage("100014", text);
		// text() returns "" while the description is missing, so contains() can poll safely.
		host.waitFor("last event", 20000, () -> text(shadowOf(widgets).getViewFor(id), R.id.text_event_description).contains(text));
		shadowOf(widgets).getViewFor(id).findViewById(R.id.layout_widget_info).performClick();
		host.waitFor("chat", 20000, () -> host.current() instanceof ConversationActivity);
		// Tapping the widget now opens the chat, with ned's id in the "contact" extra.
		assertEquals(NED, host.current().getIntent().getStringExtra("contact"));
	}

	// ---- file picker

	@Test
	public void filePickerBrowsesFoldersAndReturnsTheChosenFile() throws Exception {
		Host.standIn();
		host.launch();
		File folder = new File(Environment.getExternalStorageDirectory(), "Documents");
		folder.mkdirs();
		File file = new File(folder, "notes.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("notes".getBytes(StandardCharsets.UTF_8));
		}
		Activity caller = host.current();
		// Starts the app's file manager class with the GET_FILE action and request code 7, from
		// the launched screen.
		caller.startActivityForResult(new Intent(caller, GtokApplication.getInstance().getFileManagerActivityClass())
				.setAction(ConversationActivity.GET_FILE), 7);
		host.pump();
		final Activity picker = host.current();
		assertTrue(picker instanceof CatFileActivity);
		host.waitFor("folder listed", 10000, () -> text(picker.getWindow().getDecorView(), "Documents") != null);
		clickRow(picker, "Documents");
		host.waitFor("file listed", 10000, () -> text(picker.getWindow().getDecorView(), "notes.txt") != null);
		clickRow(picker, "notes.txt");
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Uri.fromFile(file), shadowOf(picker).getResultIntent().getData());
	}

	private void clickRow(Activity screen, String name) throws Exception {
		// Climbs to the ListView's direct child, then clicks it with its own position and item id,
		// as a tap on the row would.
		View row = text(screen.getWindow().getDecorView(), name);
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	// ---- reports, ads, analytics, crash reports

	@Test
	public void usageReportAnswerSetsUploadHostAndPeriodicReconnect() throws Exception {
		// An upload host that an earlier answer set.
		GoChatShareTools.setUploadURL("http://old.example", "http://old.example");
		signIn();
		// The report answer after sign-in replaces the earlier upload host.
		host.waitFor("report answer", 20000, () -> GoChatShareTools.getUploadURL().equals("http://media.example"));
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		boolean periodic = false;
		// Looks for an alarm whose PendingIntent carries the periodic reconnect action, due 58 to
		// 60 minutes ahead. Integer division truncates, so a trigger 3,599,000 ms away counts as
		// 59 minutes.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (alarm.operation != null
					&& GtokService.ACTION_PERIODIC_RECONNECT.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				long minutes = (alarm.triggerAtTime - System.currentTimeMillis()) / 60000;
				assertTrue("in " + minutes + " min", minutes >= 58 && minutes <= 60);
				periodic = true;
			}
		}
		assertTrue("periodic reconnect", periodic);
	}

	@Test
	public void adsAnalyticsAndCrashReportsGoThroughWithoutBreakingScreens() throws Exception {
		signIn();
		// Crash reporting must log its registration with the app's own id under the CrashManager
		// tag, and analytics must log a session start.
		assertTrue(ShadowLog.getLogsForTag("CrashManager").stream()
				.anyMatch(l -> l.msg.equals("register " + GtokApplication.getInstance().getHockeyAppId())));
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.startsWith("onStartSession")));
		Activity list = host.current();
		// An ad view must be shown on the friend list, and another on the chat screen that opening
		// ned's row leads to.
		View ad = find(list.findViewById(R.id.ad), com.google.ads.AdView.class);
		assertNotNull(ad);
		assertTrue(ad.isShown());
		clickRow(list, "Ned Stark");
		host.waitFor("chat", 20000, () -> host.current() instanceof ConversationActivity);
		View chatAd = find(host.current().findViewById(R.id.layout_ad), com.google.ads.AdView.class);
		assertNotNull(chatAd);
		assertTrue(chatAd.isShown());
	}
}
