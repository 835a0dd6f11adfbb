/*
 * Robolectric tests drive the app's friend list while it is signed in as gina, with hugo and
 * angela joining as Peer clients. Every wait goes through waitFor, which pumps the Host and also
 * lays out and draws the screen each round so that sliding rows and drawers can finish. The
 * helpers find a contact's list position and row view by its contact id, then tap menus, settings
 * and chats through the views. The Notices shadow keeps the ticker text of each posted
 * notification so tests can check which notices were raised. Teardown first deletes gina's stored
 * favourites, mutes and aliases through the app's database queue, then closes the host and any
 * connected peer.
 */
package com.solritix.gtok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.view.OpenChatsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The friend-list jobs: gina in the app, her friends hugo and angela as raw clients. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FriendListTest.Notices.class)
public class FriendListTest {

	/**
	 * Full contact ids, as Person.getId returns them for list rows; messages from a peer go to the
	 * bare number instead, as in sendMessage("100007", ...).
	 */
	private static final String GINA = "-100007@chat.facebook.com";
	private static final String HUGO = "-100008@chat.facebook.com";
	private static final String ANGELA = "-100009@chat.facebook.com";

	/** The device's notification log: the app posts some notices only for their ticker. */
	@Implements(NotificationManager.class)
	public static class Notices extends ShadowNotificationManager {
		/**
		 * Static, so it is shared by every shadow instance and by every test in the JVM; signIn
		 * clears it, so it holds only notices posted since the latest sign-in.
		 */
		static final List<String> TICKERS = new ArrayList<>();

		@Implementation
		@Override
		protected void notify(int id, Notification notification) {
			// String.valueOf records a notification without ticker text as "null" rather than
			// throwing, so every notify call leaves an entry.
			TICKERS.add(String.valueOf(notification.tickerText));
			// Passing the call on keeps the shadow's own record of notifications, so its usual
			// queries still work.
			super.notify(id, notification);
		}
	}

	/**
	 * JUnit builds a new test instance for each test, so each test gets its own Host with no
	 * controller or service yet.
	 */
	private final Host host = new Host();
	/**
	 * Null while that friend has no open client; tests that close a peer reset the field so
	 * tearDown does not close it twice.
	 */
	private Peer hugo;
	private Peer angela;
	/**
	 * Reused frame buffer for waitFor's drawing; it is rebuilt only when the window size changes.
	 */
	private Bitmap screen;

	@After
	public void tearDown() throws Exception {
		// Clearing comes first and blocks for up to ten seconds on the app's queue; only after
		// that are the screen and the service torn down.
		forget();
		host.close();
		// Either peer may be null, for example angela in tests that never bring her online.
		for (Peer peer : new Peer[] { hugo, angela }) {
			if (peer != null) {
				peer.close();
			}
		}
	}

	/** The database outlives the test: gina's favourites, mutes and aliases go, after the writes still queued. */
	private static void forget() throws Exception {
		GtokApplication app = GtokApplication.getInstance();
		CountDownLatch done = new CountDownLatch(1);
		// Putting the removal on the same queue as the app's writes makes it run after a favourite
		// or alias the test has just set, instead of racing that write.
		GtokApplication.getDBRequestsQueueInstance().put(() -> {
			try {
				DBContacts db = app.getDBContacts();
				db.removeAllFavorites(GINA);
				db.removeAllSilence(GINA);
				db.removeAllAlias(GINA);
			} catch (Exception e) {
				e.printStackTrace();
			}
			done.countDown();
		});
		// The result of await is ignored: a queue that is stuck delays teardown by ten seconds but
		// does not fail it.
		done.await(10, TimeUnit.SECONDS);
	}

	/** Hugo is online; the app signs in as gina and lists him. */
	private void signIn() throws Exception {
		// Starts the server process at most once per JVM, and not at all if something already
		// answers on its port.
		Host.standIn();
		// Kept if already present, so a second signIn in the same test (as in the alias test) does
		// not open a second client for hugo.
		if (hugo == null) {
			hugo = new Peer("hugo");
		}
		// Selects gina's account for the login that the click below starts.
		System.setProperty("gtok.fb.user", "gina");
		// Clears notices left over from an earlier test or sign-in, so notified() sees only this
		// session's notices.
		Notices.TICKERS.clear();
		// launch resets the app's static state and opens the launcher screen; the login click then
		// starts the service, which pump hands on.
		host.launch().findViewById(R.id.button_login_container).performClick();
		// All three must hold together: the friend list is the current screen, the app flags
		// itself authenticated, and hugo's row is laid out on screen.
		waitFor("gina's friends", () -> host.current() instanceof GoChatFBFriendListActivity
				&& GtokApplication.getInstance().authenticated && rowView(HUGO) != null);
	}

	/** Waits as Host.waitFor, with a frame laid out and drawn each round as the display does: view animations run only when drawn. */
	private void waitFor(String what, BooleanSupplier condition) throws Exception {
		host.waitFor(what, 20000, () -> {
			View root = host.current().getWindow().getDecorView();
			// Math.max(1, ...) is needed because createBitmap rejects a zero width or height,
			// which the window has before its first layout.
			if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight()) {
				screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			}
			if (root.isLayoutRequested()) {
				// Exact specs at the window's current size make layout use that size, so only the
				// children move and the window itself never resizes.
				root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
				root.layout(0, 0, root.getWidth(), root.getHeight());
			}
			root.draw(new Canvas(screen));
			return condition.getAsBoolean();
		});
	}

	private ExpandableListView list() {
		return ((ExpandableListActivity) host.current()).getExpandableListView();
	}

	/** The list position of the contact, or -1. */
	private int row(String id) {
		ExpandableListView list = list();
		// Flat positions also hold group headers; those are not Person objects and are skipped.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Person && id.equals(((Person) item).getId())) {
				return i;
			}
		}
		return -1;
	}

	/** The contacts the list holds, in order. */
	private List<String> listed() {
		List<String> ids = new ArrayList<>();
		// Only Person items are collected, so group headers drop out and a search result can be
		// compared with an exact list of ids.
		for (int i = 0; i < list().getCount(); i++) {
			Object item = list().getItemAtPosition(i);
			if (item instanceof Person) {
				ids.add(((Person) item).getId());
			}
		}
		return ids;
	}

	/** The contact's row on screen, or null. */
	private View rowView(String id) {
		ExpandableListView list = list();
		// Null while a layout is pending, because child indices may be stale then. getChildAt also
		// answers null when the index is out of range, which covers a missing contact (row -1) or
		// one scrolled away. Example: hugo at flat position 5 with position 2 first visible gives
		// child 3.
		return list.isLayoutRequested() ? null : list.getChildAt(row(id) - list.getFirstVisiblePosition());
	}

	/** Opens the row's slider menu and, once it has slid open, taps one of its buttons. */
	private void slider(String id, int button) throws Exception {
		openSlider(id);
		rowView(id).findViewById(button).performClick();
		// The menu counts as closed once the row's avatar-and-info layout is shown again.
		waitFor("slider menu closed", () -> rowView(id) != null && rowView(id).findViewById(R.id.avatar_and_info_layout).isShown());
	}

	private void openSlider(String id) throws Exception {
		waitFor("row", () -> rowView(id) != null);
		rowView(id).findViewById(R.id.slider_button_right).performClick();
		// The open menu covers the avatar-and-info layout, so its being hidden marks the slide as
		// finished.
		waitFor("slider menu", () -> rowView(id) != null && !rowView(id).findViewById(R.id.avatar_and_info_layout).isShown());
	}

	/** Whether the contact's row shows the mute sign; null while the row is not on screen. */
	private Boolean muted(String id) {
		View row = rowView(id);
		// isShown autoboxes through Boolean.valueOf, which returns the cached TRUE or FALSE, so
		// callers can compare the result with == Boolean.TRUE.
		return row == null ? null : row.findViewById(R.id.image_silence).isShown();
	}

	/** Whether the row's name has room, left of the mute sign. */
	private boolean nameBesideMuteSign(String id) {
		View name = rowView(id).findViewById(R.id.nickname);
		// A zero width would mean the name is collapsed; otherwise its right edge must not pass
		// the mute sign's left edge.
		return name.getWidth() > 0 && name.getRight() <= rowView(id).findViewById(R.id.image_silence).getLeft();
	}

	private boolean showsText(int resource) {
		return host.shows(host.current().getString(resource));
	}

	/** The finishing screen goes; the one below it comes back. */
	private void back(ActivityController<? extends Activity> below) throws Exception {
		// Robolectric keeps no back stack, so the finishing screen's lifecycle is ended here by
		// hand and the controller below is restarted and made current.
		host.current().finish();
		host.controller.pause().stop().destroy();
		host.controller = below;
		below.restart().resume();
	}

	/** Settings from the header's options bar: ticks the given preferences, then back to the list. */
	private void settings(String... keys) throws Exception {
		// Kept because opening settings goes through Host.open, which pauses and stops this
		// controller and replaces host.controller.
		ActivityController<? extends Activity> friendList = host.controller;
		// The second options button exists only once the options bar is open, so the bar is opened
		// only when that button cannot be found.
		if (host.current().findViewById(R.id.button_options_4) == null) {
			host.current().findViewById(R.id.button_options).performClick();
		}
		host.current().findViewById(R.id.button_options_4).performClick();
		waitFor("settings", () -> host.current() instanceof GoChatFBPreferencesMenuActivity
				&& ((PreferenceActivity) host.current()).getListView().getAdapter() != null);
		ListView prefs = ((PreferenceActivity) host.current()).getListView();
		ListAdapter adapter = prefs.getAdapter();
		// Each matching preference is clicked once per key, which toggles it; a key that matches
		// nothing is skipped without failing.
		for (String key : keys) {
			for (int i = 0; i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
					// getView with a null convertView builds a fresh row to hand over as the
					// clicked view.
					prefs.performItemClick(adapter.getView(i, null, prefs), i, adapter.getItemId(i));
				}
			}
		}
		back(friendList);
	}

	private void openChat(String id) throws Exception {
		int pos = row(id);
		// The item id is looked up at the same flat position that row() found.
		list().performItemClick(rowView(id), pos, list().getItemIdAtPosition(pos));
		waitFor("chat", () -> host.current() instanceof GoChatFBConversationActivity);
	}

	/** The chats the open-chats list with this id shows: none while it is not on screen. */
	private List<String> openChats(int view) {
		List<String> chats = new ArrayList<>();
		View found = host.current().findViewById(view);
		// Answers an empty list when the view is missing, is another type, or is hidden.
		if (found instanceof OpenChatsView && found.isShown()) {
			for (int i = 0; i < ((OpenChatsView) found).getCount(); i++) {
				chats.add(((OpenChatsView) found).getItem(i).getReceiverId());
			}
		}
		return chats;
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one down time and land at (5,5) inside the view, 50 ms apart, so
		// together they form a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static String nick(Activity chat) {
		return ((TextView) chat.findViewById(R.id.nick)).getText().toString();
	}

	private static boolean notified(String ticker) {
		return Notices.TICKERS.contains(ticker);
	}

	@Test
	public void seesFriendsWithPresenceGroupedAndAvatars() throws Exception {
		signIn();
		// The item just above hugo must be the "Travel" header, which places him inside that
		// group.
		waitFor("hugo under his friend list", () -> host.shows("Travel") && "Travel".equals(list().getItemAtPosition(row(HUGO) - 1)));
		waitFor("hugo's Graph picture", () -> {
			View row = rowView(HUGO);
			Drawable avatar = row == null ? null : ((ImageView) row.findViewById(R.id.avatar)).getDrawable();
			// Only the RGB part of the corner pixel is compared; the mask drops alpha.
			return avatar instanceof BitmapDrawable
					&& (((BitmapDrawable) avatar).getBitmap().getPixel(1, 1) & 0xffffff) == 0x1abc9c;
		});
		assertFalse(host.shows("Ángela Núñez"));
		angela = new Peer("angela");
		// Her arrival must also bring up the other-contacts group header.
		waitFor("angela online", () -> host.shows("Ángela Núñez") && showsText(R.string.other_contacts));
		// Closed and reset to null so tearDown skips her.
		angela.close();
		angela = null;
		waitFor("angela offline", () -> !host.shows("Ángela Núñez"));
	}

	@Test
	public void settingsShowOfflineAndHideGroupsAndFavourites() throws Exception {
		signIn();
		// He is made a favourite first, so a favourites group exists before the settings visit
		// hides it.
		slider(HUGO, R.id.favorite);
		waitFor("favourites group", () -> showsText(R.string.favorites));
		// Both preferences are toggled in one visit: offline contacts are shown and the favourites
		// group is hidden.
		settings("show_offline", "favorites");
		waitFor("angela offline, no favourites group", () -> host.shows("Ángela Núñez")
				&& showsText(R.string.offline_group) && !showsText(R.string.favorites));
		// In the mode this toggle selects, there is one list with no offline header and no
		// "Travel" header.
		settings("groupsmode");
		waitFor("one list without groups", () -> host.shows("Ángela Núñez") && host.shows("Hugo Berg")
				&& !showsText(R.string.offline_group) && !host.shows("Travel"));
	}

	@Test
	public void searchFindsContactsWithoutAccents() throws Exception {
		signIn();
		EditText search = host.current().findViewById(R.id.edit_search);
		// A lowercase query without accents must find the accented name.
		search.setText("angela");
		waitFor("angela found", () -> listed().equals(Arrays.asList(ANGELA)) && host.shows("Ángela Núñez"));
		// An uppercase accented query must still find a name that has no accent.
		search.setText("BÉRG");
		waitFor("hugo found", () -> listed().equals(Arrays.asList(HUGO)) && host.shows("Hugo Berg"));
	}

	@Test
	public void searchIsKeptWhenTheScreenTurns() throws Exception {
		signIn();
		((EditText) host.current().findViewById(R.id.edit_search)).setText("angela");
		waitFor("angela found", () -> listed().equals(Arrays.asList(ANGELA)));
		// The query must survive the orientation change: afterwards the list still holds angela
		// alone.
		RuntimeEnvironment.setQualifiers("+land");
		host.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		waitFor("angela still found", () -> listed().equals(Arrays.asList(ANGELA)) && host.shows("Ángela Núñez"));
	}

	@Test
	public void favouriteComingOnlineAndGoingOfflineIsNotified() throws Exception {
		signIn();
		slider(HUGO, R.id.favorite);
		// The header item just above hugo must carry the favourites group, which shows up in its
		// toString.
		waitFor("hugo among favourites", () -> showsText(R.string.favorites)
				&& list().getItemAtPosition(row(HUGO) - 1).toString().contains("FAVORITE"));
		// The expected tickers are built from the current screen's resources, so they match
		// whichever language the app runs in.
		String offline = "Hugo Berg " + host.current().getString(R.string.is_now_offline);
		String online = "Hugo Berg " + host.current().getString(R.string.is_now_online);
		// Closing hugo's client is what should raise the offline notice.
		hugo.close();
		hugo = null;
		waitFor("offline notice", () -> notified(offline));
		hugo = new Peer("hugo");
		waitFor("online notice", () -> notified(online));
	}

	@Test
	public void mutedChatIsNotNotified() throws Exception {
		signIn();
		slider(HUGO, R.id.mute);
		waitFor("mute sign beside the name", () -> muted(HUGO) == Boolean.TRUE && nameBesideMuteSign(HUGO));
		// Sent to gina's bare number while she has him muted; the message must still appear on
		// screen.
		hugo.sendMessage("100007", "psst");
		waitFor("hugo's message", () -> host.shows("psst"));
		// A second tap on the same slider button toggles the mute off.
		slider(HUGO, R.id.mute);
		waitFor("mute sign gone", () -> muted(HUGO) == Boolean.FALSE);
		hugo.sendMessage("100007", "hey");
		waitFor("hugo's next message notified", () -> notified("Hugo Berg: hey"));
		// Checked only after the unmuted message's notice has arrived; the ticker log is put in
		// the failure text to help diagnose a failure.
		assertFalse(Notices.TICKERS.toString(), notified("Hugo Berg: psst"));
	}

	@Test
	public void renamedContactKeepsAliasAfterRestart() throws Exception {
		signIn();
		// The edit button opens a rename dialog, read below from ShadowDialog.
		slider(HUGO, R.id.edit);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.edit_name)).setText("Hugh");
		dialog.findViewById(R.id.button_positive).performClick();
		waitFor("alias shown", () -> host.shows("Hugh") && !host.shows("Hugo Berg"));
		// The Person behind hugo's row is kept so it can be compared with the one loaded after the
		// restart.
		Object before = list().getItemAtPosition(row(HUGO));
		host.close();
		// Without nulling these fields, open and pump would reuse the old controller and service
		// instead of building new ones the way a fresh start does.
		host.controller = null;
		host.service = null;
		signIn();
		// A different Person object shows the list was reloaded, so the alias shown next must come
		// from storage rather than memory.
		assertNotSame(before, list().getItemAtPosition(row(HUGO)));
		waitFor("alias kept", () -> host.shows("Hugh") && !host.shows("Hugo Berg"));
	}

	@Test
	public void openChatsInDrawerBubbleAndSidePane() throws Exception {
		signIn();
		angela = new Peer("angela");
		waitFor("angela online", () -> row(ANGELA) >= 0);
		// A message from hugo opens a chat, which is what makes the drawer handle appear.
		hugo.sendMessage("100007", "hello");
		waitFor("drawer handle", () -> host.current().findViewById(R.id.button_drawer_handle) != null
				&& host.current().findViewById(R.id.button_drawer_handle).isShown());
		tap(host.current().findViewById(R.id.button_drawer_handle));
		waitFor("drawer with hugo's chat", () -> openChats(R.id.listview_openchats).contains(HUGO));
		// Kept because opening a chat replaces host.controller.
		ActivityController<? extends Activity> friendList = host.controller;
		RuntimeEnvironment.setQualifiers("+land");
		friendList.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		waitFor("side pane with hugo's chat", () -> openChats(R.id.listview_openchats).contains(HUGO));
		// Switching back to portrait before the chat opens returns the friend list to its drawer
		// layout.
		RuntimeEnvironment.setQualifiers("+port");
		friendList.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		openChat(ANGELA);
		Activity chat = host.current();
		chat.findViewById(R.id.button_chat_list).performClick();
		waitFor("bubble with both chats", () -> openChats(R.id.popup).containsAll(Arrays.asList(HUGO, ANGELA)));
		OpenChatsView bubble = (OpenChatsView) chat.findViewById(R.id.popup);
		// The index in the bubble's own list of ids is also the clicked position and the child
		// index.
		int hugoChat = openChats(R.id.popup).indexOf(HUGO);
		bubble.performItemClick(bubble.getChildAt(hugoChat), hugoChat, bubble.getItemIdAtPosition(hugoChat));
		waitFor("switched to hugo", () -> "Hugo Berg".equals(nick(chat)));
		chat.findViewById(R.id.layout_nick_avatar).performClick();
		chat.findViewById(R.id.button_options_2).performClick();
		// Closing hugo's chat must switch the screen to angela's chat and drop hugo from the app's
		// conversation collection.
		waitFor("hugo's chat closed", () -> "Ángela Núñez".equals(nick(chat))
				&& GtokApplication.getInstance().getConversationCollectionInstance().get(HUGO) == null);
	}

	@Test
	public void sliderAndChatOptionsOpenContactsProfile() throws Exception {
		signIn();
		openSlider(HUGO);
		rowView(HUGO).findViewById(R.id.avatar_slider).performClick();
		// The start queue is empty at this point because pump has already handed on every earlier
		// start, so the next started activity is the one from the avatar tap.
		assertEquals("fb://profile/100008", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		openChat(HUGO);
		host.current().findViewById(R.id.layout_nick_avatar).performClick();
		// The first options button of the chat header must ask for the same profile with a view
		// action.
		host.current().findViewById(R.id.button_options_1).performClick();
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, profile.getAction());
		assertEquals("fb://profile/100008", profile.getDataString());
	}
}
