/*
 * Robolectric tests that run the Facebook chat app end to end: the app signs in as IVAN from the
 * launcher screen, while a Peer, a raw XMPP client, plays JUDY on the other side. Host holds the
 * running screen's controller and the service, and its waitFor, pump and current are how each test
 * waits for and reaches the UI. The private helpers at the end are the shared steps: signIn
 * launches the app and sets judy, openChat taps JUDY's friend-list row, and shown, failed and
 * loggedFor read the chat rows and the stored log. A test that needs a message from before the
 * login calls sentWhileOffline before signIn, and tearDown closes whatever the test opened.
 */
package com.solritix.gtok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.activity.ConversationActivity;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.message.ConversationCollection;
import com.brivaria.gochat.message.RawMessage;
import com.brivaria.gochat.message.RawMessageSet;
import com.brivaria.gochat.view.EditableSpinner;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The conversation jobs, from the launcher: ivan uses the app, judy a raw XMPP client. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest {

	/**
	 * Full JIDs, as the app keys its contacts, conversations and stored logs; IVAN is the
	 * signed-in user and JUDY the peer.
	 */
	private static final String IVAN = "-100010@chat.facebook.com";
	private static final String JUDY = "-100011@chat.facebook.com";

	/**
	 * A new Host for each test, because JUnit makes a new instance per test method; tearDown
	 * closes it.
	 */
	private final Host host = new Host();
	/**
	 * Set only by signIn, so it stays null when a test fails before signing in, which is why
	 * tearDown checks it.
	 */
	private Peer judy;

	@After
	public void tearDown() throws Exception {
		host.close();
		if (judy != null) {
			judy.close();
		}
	}

	// ---- sending and receiving

	@Test
	public void sendsMessageButNotEmptyOne() throws Exception {
		signIn();
		ConversationActivity chat = openChat();
		String text = "hello " + System.nanoTime();
		// The empty text goes first: the lazy pattern below returns the first message judy got, so
		// if the empty text had been sent, that match would lack the body and the assert would
		// fail.
		send(chat, "");
		send(chat, text);
		String first = judy.await("(<message.*?</message>)");
		assertTrue(first, first.contains("<body>" + text + "</body>"));
	}

	@Test
	public void receivesMessageInChatListAndNotification() throws Exception {
		// Written before signIn. The asserts on the notification check these values: the default
		// sound, no vibration and a blue light.
		prefs().putString("sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString())
				.putBoolean("vibrate", false).putBoolean("light", true).putInt("light_color", Color.BLUE).commit();
		GtokApplication app = signIn();
		judyRow();
		// As the drawer's count does, an observer of the chats waits for a chat's lock: meanwhile the
		// thread that holds it, adding a message, asks whether the chats have observers.
		ConversationCollection chats = app.getConversationCollectionInstance();
		// Stays false unless the observer ran and hasObservers answered from another thread within
		// 5 seconds; a timeout or an exception sets it to false.
		AtomicBoolean answered = new AtomicBoolean();
		chats.startObserve((observable, person) -> {
			FutureTask<Boolean> asked = new FutureTask<>(chats::hasObservers);
			new Thread(asked).start();
			try {
				answered.set(asked.get(5, TimeUnit.SECONDS));
			} catch (Exception e) {
				answered.set(false);
			}
		});
		// The screen is paused and stopped, so the message arrives with the app in the background
		// and raises a notification.
		home();
		String text = "hi ivan " + System.nanoTime();
		judy.sendMessage("100010", text);
		host.waitFor("notification", 20000, () -> notification(text) != null);
		Notification n = notification(text);
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
		// Null because the vibrate preference is false.
		assertNull(n.vibrate);
		assertEquals(Color.BLUE, n.ledARGB);
		// Brings the friend list back; JUDY's unread counter must then read 1 for the one message.
		host.controller.restart().resume();
		host.waitFor("unread count", 20000, () -> judyRowOrNull() != null && "1".equals(
				((TextView) judyRowOrNull().findViewById(R.id.counter_message_unread)).getText().toString()));
		ConversationActivity chat = openChat();
		host.waitFor("message in the chat", 20000, () -> shown(chat, text) != null);
		// Fails if hasObservers blocked behind the lock that the adding thread holds, or if the
		// observer never ran.
		assertTrue("the chats answered while their observer ran", answered.get());
	}

	@Test
	public void showsOtherUserTyping() throws Exception {
		signIn();
		ConversationActivity chat = openChat();
		// A bare chat-state stanza with no body; it should only make the is_writing view visible.
		judy.send("<message to='" + IVAN + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
		host.waitFor("typing shown", 20000, () -> chat.findViewById(R.id.is_writing).getVisibility() == View.VISIBLE);
	}

	@Test
	public void inboxSyncAtLoginBringsMessagesMissedOffline() throws Exception {
		// Runs before signIn, so the text reaches the app only through the inbox sync at login.
		String text = sentWhileOffline("while you were out ");
		signIn();
		ConversationActivity chat = openChat();
		host.waitFor("missed message in the chat", 20000, () -> shown(chat, text) != null);
	}

	@Test
	public void messageSentOfflineIsQueuedAndSentOnReconnect() throws Exception {
		GtokApplication app = signIn();
		ConversationActivity chat = openChat();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network and the socket of Smack's XMPPConnection closed through
		// reflection, the connection drops as it would on a real loss of network.
		shadowOf(cm).setActiveNetworkInfo(null); // the device loses its network, and the socket with it
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(app.connection)).close();
		host.waitFor("offline", 20000, () -> !app.connection.isConnectedChat());
		String text = "later " + System.nanoTime();
		send(chat, text);
		// A queued message shows the pending string in its date field in place of a time.
		host.waitFor("pending message", 20000, () -> shown(chat, text) != null && chat.getString(R.string.pending)
				.contentEquals(((TextView) shown(chat, text).findViewById(R.id.date_message)).getText()));
		assertFalse(judy.received().contains(text));
		// The network and the connectivity broadcast come back together; the reconnect then has to
		// deliver the queued text, within 30 seconds.
		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
		host.waitFor("queued message sent", 30000, () -> judy.received().contains("<body>" + text));
	}

	@Test
	public void sameTextSentTwiceWithOneCopyInTheInboxIsSentAgain() throws Exception {
		signIn();
		// Ivan sent the text twice; the inbox at the next sync holds his one copy that arrived.
		String text = "twice " + System.nanoTime();
		// notifyMessageSent only records the texts and sends nothing, so a body reaching judy at
		// the end can come only from the handler sending the unconfirmed copy again.
		SentMessagesHandler sent = SentMessagesHandler.getInstance();
		sent.notifyMessageSent(JUDY, text);
		sent.notifyMessageSent(JUDY, text);
		RawMessage arrived = new RawMessage();
		arrived.text = text;
		arrived.createdTimeMillis = System.currentTimeMillis();
		RawMessageSet thread = new RawMessageSet();
		thread.from = JUDY;
		thread.messages = new ArrayList<RawMessage>(Arrays.asList(arrived));
		sent.notifyInboxReceived(new ArrayList<RawMessageSet>(Arrays.asList(thread)));
		judy.await("<body>(" + text + ")</body>");
	}

	@Test
	public void autoReplyKeptFromTheLastRunIsEditedAndAnswersIncomingMessage() throws Exception {
		// createDBContacts is declared to throw NoExternalStorageException, so storage is marked
		// mounted before the database is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DBContacts db = GtokApplication.getInstance().getDBContacts();
		// Stored before signIn, as the previous run's settings that the app must read back at
		// login.
		db.updateConfigEntry(IVAN, "enabled_automessages", "TRUE"); // as the last run left it
		db.updateConfigEntry(IVAN, "screen_on_automessages", "TRUE");
		try {
			GtokApplication app = signIn();
			host.waitFor("stored auto-reply read back", 20000, () -> app.areAutomessagesEnabled() && app.getScreenOnAutomessages());
			host.current().findViewById(R.id.button_options).performClick();
			host.pump();
			host.current().findViewById(R.id.button_options_2).performClick(); // automessages
			Dialog profile = ShadowDialog.getLatestDialog();
			assertTrue(((CheckBox) profile.findViewById(R.id.set_automessage_checkbox)).isChecked());
			assertTrue(((CheckBox) profile.findViewById(R.id.screen_off_checkbox)).isChecked());
			String reply = "away " + System.nanoTime();
			((EditableSpinner) profile.findViewById(R.id.automessages_layout)).editText.setText(reply);
			// The box starts checked, so this click clears it.
			profile.findViewById(R.id.screen_off_checkbox).performClick(); // now only while the screen is off
			profile.findViewById(R.id.button_done).performClick();
			// The screen is now off, the condition under which the edited reply answers.
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			host.pump();
			judy.sendMessage("100010", "are you there?");
			// The pattern captures the first body starting with the reply's prefix, which must be
			// the whole edited text.
			assertEquals(reply, judy.await("<body>(away [^<]*)</body>"));
		} finally {
			// Only the enabled flag is removed, so a later test does not start with auto-reply on.
			db.removeConfigEntry(IVAN, "enabled_automessages");
		}
	}

	// ---- a message's and a conversation's menus

	@Test
	public void copiesMessage() throws Exception {
		signIn();
		ConversationActivity chat = openChat();
		String text = "copy me " + System.nanoTime();
		send(chat, text);
		host.waitFor("sent message", 20000, () -> shown(chat, text) != null);
		choose(shown(chat, text), R.string.copy);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		// Contains rather than equals: the copy is the whole row.
		assertTrue(clipboard.getText().toString().contains(text)); // the row: the messages of one author in a row
	}

	@Test
	public void failedMessageIsResentFromItsMenu() throws Exception {
		signIn();
		ConversationActivity chat = openChat();
		String text = "retry me " + System.nanoTime();
		// A second client signed in as IVAN, whose outgoing messages come back to the app as
		// copies.
		try (Peer web = new Peer("ivan")) { // ivan's other client
			// Holding the service's lock keeps the app from handling the other client's copy until
			// the block ends, by which time the app's own text is sent but still unconfirmed.
			synchronized (host.service.get()) { // the app is busy while the other client's copy comes in
				web.sendMessage("100011", "from the web");
				web.await("(<body>from the web</body>)");
				send(chat, text); // still unconfirmed when that copy is handled
				host.waitFor("sent message", 20000, () -> judyHas(text));
			}
			ListView list = chat.getListView();
			host.waitFor("failed message", 20000, () -> {
				// Only visible rows are children of the list, and failed scans only those, so the
				// list is kept at its end, where the new row appears.
				list.setSelection(list.getCount() - 1); // scrolled to the end, where it comes in
				return failed(chat, text) != null;
			});
		}
		choose(failed(chat, text), R.string.retry_send);
		// Splitting on the body twice received gives three parts, as
		// "a<body>t</body>b<body>t</body>c" does: one for the first send and one for the retry.
		// Trailing empty parts are dropped, so this assumes the received text goes on after the
		// second body.
		host.waitFor("resent message", 20000, () -> judy.received().split("<body>" + text + "</body>").length == 3);
		assertNull(failed(chat, text));
	}

	@Test
	public void linkInMessageOpens() throws Exception {
		signIn();
		ConversationActivity chat = openChat();
		String link = "http://example.com/" + System.nanoTime();
		judy.sendMessage("100010", "look at " + link);
		host.waitFor("link message", 20000, () -> shown(chat, link) != null);
		ListView list = chat.getListView();
		View row = shown(chat, link);
		// A click on the row starts the activity checked below, an ACTION_VIEW for the link.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link, view.getDataString());
	}

	@Test
	public void smileyBoxInsertsSmileyThatShowsAsImage() throws Exception {
		signIn();
		ConversationActivity chat = openChat();
		chat.findViewById(R.id.button_smileys).performClick();
		host.waitFor("smiley box", 20000, () -> chat.findViewById(R.id.smiley_grid) != null
				&& ((AbsListView) chat.findViewById(R.id.smiley_grid)).getChildCount() > 0);
		AbsListView grid = chat.findViewById(R.id.smiley_grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		EditText input = chat.findViewById(R.id.edit_message);
		// The first smiley is inserted with a space on each side.
		assertEquals(" :) ", input.getText().toString());
		String text = System.nanoTime() + " :)";
		input.setText(text);
		chat.findViewById(R.id.button_send).performClick();
		host.waitFor("sent smiley", 20000, () -> shown(chat, text) != null);
		Spanned shown = (Spanned) ((TextView) shown(chat, text).findViewById(R.id.message)).getText();
		// The text ends in ":)", so the span sought covers its last two characters: one image span
		// there means the smiley was drawn as an image.
		int end = shown.toString().indexOf(text) + text.length();
		assertEquals(1, shown.getSpans(end - 2, end, ImageSpan.class).length);
	}

	@Test
	public void sharesConversationAsText() throws Exception {
		signIn();
		ConversationActivity chat = openChat();
		String text = "share me " + System.nanoTime();
		send(chat, text);
		host.waitFor("sent message", 20000, () -> shown(chat, text) != null);
		// Tapping the nick and avatar opens the conversation's options; the fourth is share.
		chat.findViewById(R.id.layout_nick_avatar).performClick();
		chat.findViewById(R.id.button_options_4).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The share intent is wrapped in the chooser's EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(text));
	}

	@Test
	public void clearsConversationHistory() throws Exception {
		String text = sentWhileOffline("forget me ");
		signIn();
		ConversationActivity chat = openChat();
		host.waitFor("message in the chat", 20000, () -> shown(chat, text) != null);
		// Entered only when the service, which holds its own lock while storing the inbox, is
		// done.
		synchronized (host.service.get()) { // the service has stored the inbox
			assertTrue(loggedFor(JUDY).contains(text));
		}
		chat.findViewById(R.id.layout_nick_avatar).performClick();
		chat.findViewById(R.id.button_options_5).performClick();
		// Confirms the clearing in its dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
		host.waitFor("chat emptied", 20000, () -> shown(chat, text) == null);
		host.waitFor("stored log emptied", 20000, () -> !loggedFor(JUDY).contains(text));

		// Cleared again after a new message: the next login's inbox sync skips up to the latest clearing.
		nextSecond();
		String second = "forget me too " + System.nanoTime();
		judy.sendMessage("100010", second);
		host.waitFor("new message in the chat", 20000, () -> shown(chat, second) != null);
		nextSecond();
		chat.findViewById(R.id.layout_nick_avatar).performClick();
		chat.findViewById(R.id.button_options_5).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
		host.waitFor("stored log emptied again", 20000, () -> shown(chat, second) == null && !loggedFor(JUDY).contains(second));
		// After quitting and closing judy, a new offline message and a fresh login test that the
		// inbox sync skips everything up to the last clearing, so the second text must not come
		// back.
		quit();
		judy.close();
		nextSecond();
		String later = sentWhileOffline("after clearing ");
		signIn();
		ConversationActivity again = openChat();
		host.waitFor("later message in the chat", 20000, () -> shown(again, later) != null);
		assertNull(shown(again, second));
	}

	@Test
	public void historyIsKeptInDatabaseOnlyWhenSaveLogsIsOn() throws Exception {
		// With logs saved, the sent text must be in the stored log after quitting.
		prefs().putBoolean("save_logs", true).commit();
		signIn();
		ConversationActivity chat = openChat();
		String text = "keep me " + System.nanoTime();
		send(chat, text);
		judy.await("<body>(" + text + ")</body>");
		quit();
		assertTrue(loggedFor(JUDY).contains(text));

		judy.close();
		// Sent while no client is signed in, so the login's first inbox brings it.
		String missed = sentWhileOffline("not kept "); // stored at the login's first inbox
		prefs().putBoolean("save_logs", false).commit();
		signIn();
		ConversationActivity unlogged = openChat();
		String sent = "nor me " + System.nanoTime();
		send(unlogged, sent);
		host.waitFor("both messages", 20000, () -> shown(unlogged, missed) != null && judy.received().contains(sent));
		unlogged.findViewById(R.id.layout_nick_avatar).performClick();
		// The second option closes the chat, after which the collection holds no conversation for
		// JUDY.
		unlogged.findViewById(R.id.button_options_2).performClick(); // closes the chat
		host.waitFor("chat closed", 20000, () -> GtokApplication.getInstance().getConversationCollectionInstance().get(JUDY) == null);
		CountDownLatch saved = new CountDownLatch(1);
		// The latch counts down only once the DB requests queue reaches this task, so the log is
		// read after the requests put before it.
		GtokApplication.getDBRequestsQueueInstance().put(saved::countDown);
		assertTrue(saved.await(10, TimeUnit.SECONDS));
		String logged = loggedFor(JUDY);
		// Neither text may be stored while save_logs is off; the message shows the whole log.
		assertFalse(logged, logged.contains(missed) || logged.contains(sent));
	}

	// ---- shared steps

	/** Judy is online; the app starts from the launcher, signs in as ivan and shows the friend list. */
	private GtokApplication signIn() throws Exception {
		Host.standIn();
		judy = new Peer("judy");
		// The sign-in in the launched app is made as the user named by this property.
		System.setProperty("gtok.fb.user", "ivan");
		host.launch().findViewById(R.id.button_login_container).performClick();
		// The friend list alone is not enough: the app must also be authenticated.
		host.waitFor("friend list", 20000, () -> host.current() instanceof GoChatFBFriendListActivity
				&& GtokApplication.getInstance().authenticated);
		return GtokApplication.getInstance();
	}

	/** The app ends: screen and service. */
	private void quit() {
		host.close();
		// Cleared, so nothing later in the test reaches the ended screen or service.
		host.controller = null;
		host.service = null;
	}

	/** Judy sends ivan a message while the app is not signed in; the server keeps it. */
	private static String sentWhileOffline(String prefix) throws Exception {
		Host.standIn();
		String text = prefix + System.nanoTime();
		try (Peer early = new Peer("judy")) {
			early.sendMessage("100010", text);
			early.await("(<iq[^>]*own)");
		}
		return text;
	}

	/**
	 * Waits for the next whole second: the inbox gives the messages' times in whole seconds, set to
	 * this device's clock by less than a second.
	 */
	private static void nextSecond() throws InterruptedException {
		// At 250 ms past a second the sleep is 1001 − 250 = 751 ms, ending 1 ms past the next
		// second; at exactly 0 it sleeps 1001 ms.
		Thread.sleep(1001 - System.currentTimeMillis() % 1000);
	}

	/** Taps judy in the friend list and waits for the chat. */
	private ConversationActivity openChat() throws Exception {
		ExpandableListView list = ((ExpandableListActivity) host.current()).getExpandableListView();
		View row = judyRow();
		// The click needs the row's adapter position and the item id at it.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		host.waitFor("chat", 20000, () -> host.current() instanceof GoChatFBConversationActivity);
		return (ConversationActivity) host.current();
	}

	private View judyRow() throws Exception {
		host.waitFor("judy in the friend list", 20000, () -> judyRowOrNull() != null);
		return judyRowOrNull();
	}

	private View judyRowOrNull() {
		ExpandableListView list = ((ExpandableListActivity) host.current()).getExpandableListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i of the list is the row at adapter position first visible + i; only visible
			// rows are checked.
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof Person && JUDY.equals(((Person) item).getId())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static void send(ConversationActivity chat, String text) {
		((EditText) chat.findViewById(R.id.edit_message)).setText(text);
		chat.findViewById(R.id.button_send).performClick();
	}

	/** The row of the chat that shows this text, or null. */
	private static View shown(ConversationActivity chat, String text) {
		ListView list = chat.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView message = list.getChildAt(i).findViewById(R.id.message);
			// Contains, since a row can hold several messages of one author.
			if (message != null && message.getText().toString().contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The row of the chat that shows this text with the not-sent badge, or null. */
	private static View failed(ConversationActivity chat, String text) {
		ListView list = chat.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView message = row.findViewById(R.id.message);
			View badge = row.findViewById(R.id.image_alert);
			// The visible alert image marks a message that was not sent.
			if (message != null && message.getText().toString().contains(text) && badge != null
					&& badge.getVisibility() == View.VISIBLE) {
				return row;
			}
		}
		return null;
	}

	/** Long-presses the view and picks the item with this title from its context menu. */
	private void choose(View view, int title) throws Exception {
		view.performLongClick();
		host.pump();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Titles are compared with the resource string, so the pick follows the app's
			// language.
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(view.getContext().getString(title))) {
				items.performItemClick(items.getChildAt(i), i, i);
				host.pump();
				return;
			}
		}
		// A missing item fails the test, not a skipped click.
		throw new AssertionError("no menu item " + view.getContext().getString(title));
	}

	/** The home key: the app goes to the background. */
	private void home() {
		// The screen is paused and stopped but not destroyed, so restart can bring it back.
		host.controller.pause().stop();
	}

	private static android.content.SharedPreferences.Editor prefs() {
		// Mode 0 is MODE_PRIVATE; callers commit the editor themselves.
		return RuntimeEnvironment.getApplication().getSharedPreferences(PreferencesMenuActivity.PREFERENCES, 0).edit();
	}

	private static Notification notification(String text) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// String.valueOf turns a missing text into "null", so a notification without text
			// never matches.
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
				return n;
			}
		}
		return null;
	}

	private static boolean judyHas(String text) {
		Person p = GtokApplication.getInstance().getContactListInstance().getContact(JUDY);
		// The contact or its conversation may not exist yet, which counts as not having the text.
		return p != null && p.conversation != null && p.conversation.toString().contains(text);
	}

	/** The texts of ivan's stored log with this contact. */
	private static String loggedFor(String contact) {
		StringBuilder texts = new StringBuilder();
		try (Cursor c = GtokApplication.getInstance().getDBContacts().getLogById(IVAN, contact)) {
			// One line per stored entry, from the info column.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				texts.append(c.getString(c.getColumnIndex("info"))).append('\n');
			}
		} catch (Exception e) {
			// Any database failure, including on closing the cursor, fails the test.
			throw new AssertionError(e);
		}
		return texts.toString();
	}
}
