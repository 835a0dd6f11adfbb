/*
 * Robolectric tests that pin down rules the app depends on, each building its own state against
 * the shared application singleton. The SASL test swaps the network for a connection whose
 * sendPacket only records packets, then decodes the response fields. The cache, media and sort
 * tests drive the app's helpers directly and compare the files, link types and order they leave
 * behind. The alias test writes to the contacts database and removes its rows afterwards.
 */
package com.solritix.gtok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.gochat.tools.CacheHelper;
import com.brivaria.gochat.tools.GoChatShareTools;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules the jobs rest on: the SASL answer the chat server checks, cache trimming, media-link
 * recognition, the order of open chats and where-arguments reaching SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Chat addresses are the user id prefixed with '-' at the chat host. Only the alias test uses
	 * them.
	 */
	private static final String ALICE = "-100001@chat.facebook.com";
	private static final String BOB = "-100002@chat.facebook.com";
	private static final String CAROL = "-100003@chat.facebook.com";

	/**
	 * Runs before each test, since the cache directories and the database are on external storage.
	 */
	@Before
	public void setUp() {
		// A device with its storage mounted: the caches and the database live there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void saslAnswersTheChallengeWithTheFieldsTheServerChecks() throws Exception {
		final List<Packet> sent = new ArrayList<Packet>();
		// Overriding sendPacket collects each packet instead of writing it, so the mechanism's
		// answer can be inspected without a server.
		XMPPConnection connection = new XMPPConnection(
				new ConnectionConfiguration("chat.facebook.com", 5222, "chat.facebook.com")) {
			@Override
			public void sendPacket(Packet packet) {
				sent.add(packet);
			}
		};
		// The assertions below expect this value back as the access_token field.
		GoChatFBApplication.getInstance_2().password = "standin-token-alice";
		String challenge = "version=1&method=auth.xmpp_login&nonce=ABC";
		new SASLFacebookMechanism(connection.getSASLAuthentication()).challengeReceived(
				Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8)));

		// The challenge must produce exactly one packet, the response.
		assertEquals(1, sent.size());
		Matcher m = Pattern.compile("<response[^>]*>([^<]*)</response>").matcher(sent.get(0).toXML());
		assertTrue(sent.get(0).toXML(), m.find());
		Map<String, String> fields = new HashMap<String, String>();
		// Decodes the Base64 body and splits it on '&'. Each pair is split only at its first '='
		// so values holding '=' stay whole, then URL-decoded.
		for (String pair : new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		// Read relative to the working directory. The first api_key in the file is the expected
		// one.
		String data = new String(Files.readAllBytes(Paths.get("stubs/server/users.json")), StandardCharsets.UTF_8);
		Matcher apiKey = Pattern.compile("\"api_key\": \"([^\"]*)\"").matcher(data);
		assertTrue(apiKey.find());
		// Set equality ignores the implementation, so any extra or missing field fails here.
		assertEquals(new TreeSet<String>(Arrays.asList("api_key", "call_id", "method", "nonce", "access_token", "v")),
				fields.keySet());
		assertEquals(apiKey.group(1), fields.get("api_key"));
		assertTrue(fields.get("call_id"), fields.get("call_id").matches("\\d+"));
		assertEquals("auth.xmpp_login", fields.get("method"));
		assertEquals("ABC", fields.get("nonce"));
		assertEquals("standin-token-alice", fields.get("access_token"));
		assertEquals("1.0", fields.get("v"));
	}

	@Test
	public void cacheTrimKeepsTheNewestEntries() throws Exception {
		File dir = new File(GtokApplication.getImagesCacheDir());
		dir.mkdirs();
		// Empties the directory so files from earlier runs do not shift which entries count as
		// oldest.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		// The .nomedia marker is expected to survive the trim, as the final list shows.
		new File(dir, ".nomedia").createNewFile();
		// Twelve images, written in an order that is neither that of their names nor of their age.
		long now = System.currentTimeMillis();
		for (int i = 0; i < 12; i++) {
			File f = new File(dir, "img" + (char) ('a' + i));
			f.createNewFile();
			// The age is (i*5)%12 minutes. Since 5 and 12 share no factor, the twelve ages are
			// distinct: i=7 (imgh) gives 35%12 = 11, the oldest, and i=2 (imgc) gives 10.
			f.setLastModified(now - ((i * 5) % 12) * 60000L);
		}
		CacheHelper.deleteFirstImage();

		// img a..l are 0,5,10,3,8,1,6,11,4,9,2,7 minutes old: the two oldest (11: h, 10: c) go.
		String[] left = dir.list();
		// dir.list has no set order, so it is sorted before comparing.
		Arrays.sort(left);
		assertArrayEquals(new String[] {".nomedia", "imga", "imgb", "imgd", "imge", "imgf", "imgg", "imgi", "imgj",
				"imgk", "imgl"}, left);
	}

	@Test
	public void mediaLinksTheAppWritesAreRecognisedAndDownloaded() throws Exception {
		GtokApplication app = GoChatFBApplication.getInstance_2();
		String id = "1abcdefghij01234";
		String[] links = {GoChatShareTools.getImageFileURL(id), GoChatShareTools.getVoiceFileURL(id),
				GoChatShareTools.getVideoFileURL(id)};
		byte[] types = {MessageGroup.IMAGE_DATA, MessageGroup.VOICE_DATA, MessageGroup.VIDEO_DATA};
		for (int i = 0; i < links.length; i++) {
			// Each link is checked both as generated and with "g." inserted after the scheme.
			for (String link : new String[] {links[i], links[i].replace("http://", "http://g.")}) {
				assertTrue(link, GoChatShareTools.isValidUrl(link));
				MessageGroup received = new MessageGroup(null, link, System.currentTimeMillis(), app);
				// containsSpecialData is cast to byte to compare against the byte type constants,
				// and the link must come back unchanged.
				assertEquals(link, types[i], (byte) received.containsSpecialData());
				assertEquals(link, received.getSpecialDataURL());
			}
		}
		// The same id on another host must be rejected and treated as plain text.
		String foreign = "http://example.org/p" + id;
		assertFalse(GoChatShareTools.isValidUrl(foreign));
		assertEquals(MessageGroup.NO_SPECIAL_DATA,
				(byte) new MessageGroup(null, foreign, System.currentTimeMillis(), app).containsSpecialData());

		// A voice note uploaded by the app comes back through its "g." link.
		Host.standIn();
		byte[] voice = "voice note bytes".getBytes(StandardCharsets.UTF_8);
		// The service's progress observer of an upload, as its upload thread hands it on.
		String uploaded = GoChatShareTools.uploadFile(voice, (byte) 4,
				new GoChatFBGtokService().new UploadFilesObservable());
		// The upload must answer an id, which names both the link and the cached file.
		assertNotNull(uploaded);
		String gLink = GoChatShareTools.getVoiceFileURL(uploaded).replace("http://", "http://g.");
		// The audio cache directory is created before the download writes into it.
		new File(GtokApplication.getAudioCacheDir()).mkdirs();
		assertTrue(GoChatShareTools.downloadAudio(gLink));
		// The download is stored under the uploaded id and must hold exactly the uploaded bytes.
		assertArrayEquals(voice, Files.readAllBytes(Paths.get(GtokApplication.getAudioCacheDir() + uploaded)));
	}

	@Test
	public void openChatsSortNewestFirstAcrossMonths() throws Exception {
		GtokApplication app = GoChatFBApplication.getInstance_2();
		long now = System.currentTimeMillis();
		ConversationBuffer older = new ConversationBuffer(app);
		// 30L keeps the product in long: 30*24*3600*1000 = 2,592,000,000 ms, which is above int's
		// limit of 2,147,483,647.
		older.add(new MessageGroup(null, "a month ago", now - 30L * 24 * 3600 * 1000, app));
		ConversationBuffer newer = new ConversationBuffer(app);
		newer.add(new MessageGroup(null, "now", now, app));
		List<ConversationBuffer> chats = new ArrayList<ConversationBuffer>(Arrays.asList(older, newer));
		// Uses ConversationBuffer's natural ordering. The list starts oldest first, so passing
		// requires the sort to move the newer chat ahead.
		Collections.sort(chats);
		// Identity, not equality, so the check cannot pass through an equals that matches both.
		assertTrue("the newest chat first", chats.get(0) == newer);
	}

	@Test
	public void aliasUpdateChangesOnlyThatContact() throws Exception {
		DBContacts db = GoChatFBApplication.getInstance_2().getDBContacts();
		try {
			db.addAlias(ALICE, BOB, "Bobby");
			db.addAlias(ALICE, CAROL, "Caro");
			// Adding a second alias for the same pair must replace the first while leaving CAROL's
			// alias untouched.
			db.addAlias(ALICE, BOB, "Robert");
			assertEquals("Robert", db.getAliasByID(ALICE, BOB));
			assertEquals("Caro", db.getAliasByID(ALICE, CAROL));
		} finally {
			// Removes both rows even when an assertion fails, so later runs start without them.
			db.removeAlias(ALICE, BOB);
			db.removeAlias(ALICE, CAROL);
		}
	}
}
