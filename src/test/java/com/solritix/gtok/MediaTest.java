/*
 * Robolectric tests sign kim in through the app, open the chat with leo and send or receive
 * photos, voice notes, videos and a location. leo is a Peer client; upload posts files to the
 * media host as multipart forms, and leoGets pumps the Host until leo has received a link that
 * matches a pattern. DeviceMedia is registered as the media store, so gallery and camera results
 * are content URIs the test builds with add. Rows of the chat are checked through newest and
 * newestIs, which scroll the list to its last message before reading it. failingHost serves one
 * upload that is held until a latch opens and is then answered with 503, so progress and retry can
 * be seen.
 */
package com.solritix.gtok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.PhotoViewerActivity;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.view.AudioPlayerLayout;
import com.brivaria.gochat.view.AudioRecorderLayout;
import com.brivaria.gochat.view.imageview.MultitouchZoomImageView;
import com.brivaria.gochat.view.textview.SeparateUnitsChronoTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Photos, voice notes, videos and location: kim signs in through the app, leo is a raw client that
 * uploads to the media host as the app does and sends the links.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

	/**
	 * kim's bare number, used as the recipient of leo's messages; LEO is the full id matched
	 * against friend-list rows.
	 */
	private static final String KIM = "100012";
	private static final String LEO = "-100013@chat.facebook.com";
	/**
	 * The colour every test photo is filled with; isRed accepts pixels within 24 of it on each
	 * channel, which leaves room for JPEG error.
	 */
	private static final int RED = Color.rgb(200, 40, 40);

	private final Host host = new Host();
	private Peer leo;
	/**
	 * Set in openChatWithLeo, so it is only valid after that call.
	 */
	private DeviceMedia media;

	@After
	public void tearDown() throws Exception {
		host.close();
		if (leo != null) {
			leo.close();
		}
	}

	// ---------------------------------------------------------------- photos

	@Test
	public void galleryPhotoIsScaledUploadedWithProgressAndRetried() throws Exception {
		Activity chat = openChatWithLeo();
		// The report server may name another upload host: this one takes the upload, then fails.
		CountDownLatch answer = new CountDownLatch(1);
		// The server's port is picked at run time, and the upload URL below is pointed at it.
		ServerSocket failing = failingHost(answer);
		GoChatShareTools.setUploadURL("http://localhost:" + failing.getLocalPort(), null);
		File picked = dcim("picked.jpg");
		// 1600×1200 is large enough that the app scales it down; the last asserts expect 800×600,
		// half of each side.
		Files.write(picked.toPath(), jpeg(1600, 1200));
		attach(chat, R.id.button_gallery);
		// Taken off the queue before pump can see it; the assert then checks that the gallery was
		// asked for content.
		Intent picker = startedForResult(chat);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The result carries a content URI for the file; DeviceMedia answers the app's query for
		// it with the file's path.
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(media.add(picked, null)));
		// The failing host is still holding its answer, so the upload stays in progress and the
		// bar stays up.
		host.waitFor("progress bar", 20000, () -> newestShows(chat, R.id.progress_upload));
		// Lets the host answer 503, which must turn the row into a retry button and raise the
		// upload-error toast.
		answer.countDown();
		host.waitFor("retry button", 20000, () -> newestShows(chat, R.id.button_retry)
				&& chat.getString(R.string.error_upload_image).equals(ShadowToast.getTextOfLatestToast()));
		failing.close();
		// The upload URL is reset to null before retrying, so the retry no longer goes to the
		// closed local port.
		GoChatShareTools.setUploadURL(null, null);
		newest(chat).findViewById(R.id.button_retry).performClick();
		// A photo link is "p" followed by 16 word characters.
		String link = leoGets("<body>(http://media\\.example/p\\w{16})</body>");
		// The failed first attempt must not have sent leo an empty message element.
		assertFalse("leo got an empty message", leo.received().matches("(?s).*<message [^>]*/>.*"));
		// The stored file is fetched from the same host, with /p replaced by /o in the link.
		Bitmap sent = BitmapFactory.decodeStream(new URL(link.replace("/p", "/o")).openStream());
		assertEquals(800, sent.getWidth());
		assertEquals(600, sent.getHeight());
	}

	@Test
	public void receivedPhotoShowsThumbnailOpensFullScreenSavesAndForwards() throws Exception {
		Activity chat = openChatWithLeo();
		String id = upload("i", jpeg(640, 480));
		String link = "http://media.example/p" + id;
		leo.sendMessage(KIM, link);
		// The thumbnail must belong to this message and hold the real red photo, not a
		// placeholder.
		host.waitFor("thumbnail", 20000, () -> newestShows(chat, R.id.button_image) && newestIs(chat, "p" + id)
				&& isRed(((ImageView) newest(chat).findViewById(R.id.button_image)).getDrawable()));
		newest(chat).findViewById(R.id.button_image).performClick();
		host.waitFor("full-screen button", 20000, () -> chat.findViewById(R.id.button_full_screen) != null
				&& chat.findViewById(R.id.button_full_screen).isShown());
		chat.findViewById(R.id.button_full_screen).performClick();
		host.waitFor("full-screen photo", 20000, () -> zoomed(chat) != null);
		// The full-screen view keeps the photo's width of 640 pixels.
		assertEquals(640, ((BitmapDrawable) zoomed(chat).getDrawable()).getBitmap().getWidth());

		chat.findViewById(R.id.button_save).performClick();
		// The saved name is the photo's id plus .jpg inside the app's images folder, and that
		// folder must be the public Pictures folder.
		File saved = new File(GtokApplication.getImagesDataDir() + id + ".jpg");
		assertTrue(saved.exists());
		assertEquals(Environment.DIRECTORY_PICTURES, saved.getParentFile().getName());
		assertEquals(chat.getString(R.string.image_saved_successfully), ShadowToast.getTextOfLatestToast());

		chat.findViewById(R.id.button_forward).performClick();
		host.waitFor("share screen", 20000, () -> host.current() instanceof GoChatFBShareActivity && host.shows("Leo Rossi"));
		((View) find(host.current().getWindow().getDecorView(), "Leo Rossi").getParent()).performClick();
		host.current().findViewById(R.id.button_send).performClick();
		// The forwarded message must carry exactly the link leo sent.
		assertEquals(link, leoGets("<body>(http://media\\.example/p\\w{16})</body>"));
	}

	@Test
	public void photoViewerShowsPhotoById() throws Exception {
		openChatWithLeo();
		String link = "http://media.example/p" + upload("i", jpeg(300, 400));
		// The viewer is opened directly with the full link as its "id" extra, not from a chat.
		Activity viewer = host.open(new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class)
				.putExtra("id", link));
		ImageView image = viewer.findViewById(R.id.image);
		host.waitFor("the 300×400 photo", 20000, () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 300
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 400);

		// A viewer left before 800 ms pass opens no loading dialog.
		viewer.finish();
		Dialog before = ShadowDialog.getLatestDialog();
		Activity left = host.open(new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class)
				.putExtra("id", "http://media.example/p0missingphoto000"));
		left.finish();
		// Advances the main looper's clock by 800 ms; a dialog scheduled for that delay would
		// appear here if the viewer did not cancel it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		// The same latest dialog as before shows that no new dialog was opened.
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	// ---------------------------------------------------------------- voice notes

	@Test
	public void voiceNoteIsRecordedSentAndPlayedAndExpiredOneSaysSo() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Every player reports a 3000 ms duration and no preparation delay; the create listener
		// collects every player the app makes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Activity chat = openChatWithLeo();
		attach(chat, R.id.button_voice);
		chat.findViewById(R.id.button_rec).performClick();
		// No microphone here: the recording lands where the app told the recorder to write it.
		MediaRecorder recorder = (MediaRecorder) field(find(chat.getWindow().getDecorView(), AudioRecorderLayout.class),
				"voiceRecorder");
		byte[] note = "#!AMR\nkim's voice".getBytes(StandardCharsets.UTF_8);
		// These bytes play the part of the recording, written where the app told the recorder to
		// write.
		Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), note);
		// The second tap stops recording; save then uploads and sends the note.
		chat.findViewById(R.id.button_rec).performClick();
		chat.findViewById(R.id.button_save).performClick();
		String link = leoGets("<body>(http://media\\.example/a\\w{16})</body>");
		// The uploaded bytes are fetched back from the host with /a replaced by /s plus ".3gp",
		// and must equal the written note.
		assertArrayEquals(note, read(new URL(link.replace("/a", "/s") + ".3gp")));

		byte[] reply = "#!AMR\nleo's voice".getBytes(StandardCharsets.UTF_8);
		String id = upload("a", reply);
		leo.sendMessage(KIM, "http://media.example/a" + id);
		host.waitFor("voice note", 20000, () -> newestShows(chat, R.id.button_image) && newestIs(chat, "a" + id));
		newest(chat).findViewById(R.id.button_image).performClick();
		// Several players may exist; the test takes the first one that is playing.
		host.waitFor("playing", 20000, () -> players.stream().anyMatch(MediaPlayer::isPlaying));
		MediaPlayer playing = players.stream().filter(MediaPlayer::isPlaying).findFirst().get();
		// Paused and played again within a second, the counter still steps once a second.
		AudioPlayerLayout cassette = find(chat.getWindow().getDecorView(), AudioPlayerLayout.class);
		SeparateUnitsChronoTextView chrono = cassette.findViewById(R.id.chrono);
		int counted = chrono.getCurrentTime();
		cassette.findViewById(R.id.button_play).performClick();
		cassette.findViewById(R.id.button_play).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Two taps pause and resume playback, and after one second of clock time the counter must
		// be exactly one step further.
		assertEquals(counted + 1, chrono.getCurrentTime());
		// The note must be played from the audio cache file named by its id, and that file must
		// hold leo's bytes.
		String path = GtokApplication.getAudioCacheDir() + id;
		assertEquals(DataSource.toDataSource(path), shadowOf(playing).getDataSource());
		assertArrayEquals(reply, Files.readAllBytes(new File(path).toPath()));

		// An id that was never uploaded, so fetching it fails and the app must show the expired
		// toast.
		String gone = "1expiredvoice000";
		leo.sendMessage(KIM, "http://media.example/a" + gone);
		host.waitFor("expired voice note", 20000, () -> newestShows(chat, R.id.button_image) && newestIs(chat, "a" + gone));
		newest(chat).findViewById(R.id.button_image).performClick();
		host.waitFor("expired", 20000, () -> chat.getString(R.string.audio_file_expired).equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---------------------------------------------------------------- videos

	@Test
	public void cameraVideoIsSentAndReceivedVideoPlays() throws Exception {
		Activity chat = openChatWithLeo();
		attach(chat, R.id.button_video);
		Intent camera = startedForResult(chat);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		File video = dcim("video.3gp");
		byte[] recorded = "kim's 3gp video".getBytes(StandardCharsets.UTF_8);
		Files.write(video.toPath(), recorded);
		// The media row also carries a 5000 ms duration, given back for any column other than the
		// file path.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(media.add(video, 5000L)));
		String link = leoGets("<body>(http://media\\.example/v\\w{16})</body>");
		// The sent video is fetched with /v replaced by /f plus ".3gp", and must equal the
		// recorded bytes.
		assertArrayEquals(recorded, read(new URL(link.replace("/v", "/f") + ".3gp")));

		byte[] reply = "leo's 3gp video".getBytes(StandardCharsets.UTF_8);
		String id = upload("v", reply);
		leo.sendMessage(KIM, "http://media.example/v" + id);
		host.waitFor("video", 20000, () -> newestShows(chat, R.id.button_image) && newestIs(chat, "v" + id));
		newest(chat).findViewById(R.id.button_image).performClick();
		VideoView player = chat.findViewById(R.id.video);
		ShadowVideoView shadow = shadowOf(player);
		// Tapping the received video must start playback of a file holding leo's bytes.
		host.waitFor("video playing", 20000, () -> shadow.getCurrentVideoState() == ShadowVideoView.START);
		assertArrayEquals(reply, Files.readAllBytes(new File(shadow.getVideoPath()).toPath()));
	}

	// ---------------------------------------------------------------- location

	@Test
	public void locationOffLeadsToSettingsAndMyLocationIsSentAsMapLink() throws Exception {
		Activity chat = openChatWithLeo();
		// Permissions are granted up front, so the only thing that differs between the two
		// attempts is whether a provider is on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off, the app's dialog appears; its positive button must open the
		// location settings screen.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		attach(chat, R.id.button_location);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

		// GPS alone is turned on, and the simulated fix at 40.4168, -3.7038 must reach leo as a
		// maps link of the form q=lat+lon.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		attach(chat, R.id.button_location);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.4168);
		here.setLongitude(-3.7038);
		shadowOf(locations).simulateLocation(here);
		assertEquals("http://maps.google.com/?q=40.4168+-3.7038", leoGets("<body>(http://maps[^<]*)</body>"));
	}

	// ---------------------------------------------------------------- the device and leo

	/** Signs kim in from the launcher, with leo online, and taps leo in the friend list. */
	private Activity openChatWithLeo() throws Exception {
		Host.standIn();
		leo = new Peer("leo");
		// Building the provider with MediaStore.AUTHORITY routes the app's media store queries to
		// DeviceMedia.
		media = Robolectric.buildContentProvider(DeviceMedia.class).create(MediaStore.AUTHORITY).get();
		System.setProperty("gtok.fb.user", "kim");
		host.launch().findViewById(R.id.button_login_container).performClick();
		// Signed in once the service has told the screens (after the report server's answer).
		host.waitFor("leo in the friend list", 20000, () -> host.current() instanceof GoChatFBFriendListActivity
				&& shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
						.anyMatch(intent -> GtokService.ACTION_GTOK_INIT.equals(intent.getAction()))
				&& leoRow() != null);
		ExpandableListView list = ((ExpandableListActivity) host.current()).getExpandableListView();
		// getPositionForView turns the row view into the flat position that performItemClick
		// needs.
		int position = list.getPositionForView(leoRow());
		list.performItemClick(leoRow(), position, list.getItemIdAtPosition(position));
		host.waitFor("chat with leo", 20000, () -> host.current() instanceof GoChatFBConversationActivity);
		return host.current();
	}

	private View leoRow() {
		ExpandableListView list = ((ExpandableListActivity) host.current()).getExpandableListView();
		// Only rows on screen are scanned: child i is flat position firstVisible + i, so leo is
		// not found while he is scrolled out of view.
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof Person && LEO.equals(((Person) item).getId())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Opens the attachments bar and, once it has slid out, taps one of its buttons. */
	private void attach(Activity chat, int button) throws Exception {
		// Waiting before as well as after the tap makes sure both taps land on a bar that is not
		// moving.
		host.waitFor("attachments bar still", 20000, () -> still(chat));
		chat.findViewById(R.id.button_attachments).performClick();
		host.waitFor("attachments bar out", 20000, () -> still(chat));
		chat.findViewById(button).performClick();
	}

	private static boolean still(Activity chat) {
		for (int id : new int[] { R.id.options_bar, R.id.options_bar_send }) {
			View bar = chat.findViewById(id);
			// A bar with no animation, or one whose animation has ended, counts as still.
			if (bar != null && bar.getAnimation() != null && !bar.getAnimation().hasEnded()) {
				return false;
			}
		}
		return true;
	}

	/** The intent the app started for a result in another app (gallery, camera), taken off the queue. */
	private static Intent startedForResult(Activity activity) {
		// A start for a result is also recorded among the plain starts; it is taken off here,
		// because pump hands every plain start to Host.open, which expects an intent that names an
		// activity class.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** The newest row of the chat, scrolled into view (null until laid out). */
	private static View newest(Activity chat) {
		ListView list = chat.findViewById(android.R.id.list);
		int last = list.getCount() - 1;
		// When the last message is off screen, the list is scrolled to it and null is returned;
		// the next pump lays it out. Example: 12 messages with position 6 first visible gives
		// child 5.
		if (list.getLastVisiblePosition() != last) {
			list.setSelection(last);
			return null;
		}
		return list.getChildAt(last - list.getFirstVisiblePosition());
	}

	private static boolean newestShows(Activity chat, int id) {
		View row = newest(chat);
		return row != null && row.findViewById(id) != null && row.findViewById(id).isShown();
	}

	/** Whether the newest message of the chat is the media link with this tag and id. */
	private static boolean newestIs(Activity chat, String tagAndId) {
		ListView list = chat.findViewById(android.R.id.list);
		Object item = list.getItemAtPosition(list.getCount() - 1);
		// Matching on the end of the item's text checks both the media type letter and the id.
		return item != null && item.toString().endsWith("media.example/" + tagAndId);
	}

	private static MultitouchZoomImageView zoomed(Activity chat) {
		return find(chat.findViewById(R.id.overlay), MultitouchZoomImageView.class);
	}

	/** Runs the app until leo has a message matching the pattern; answers the newest match's first group. */
	private String leoGets(String regex) throws Exception {
		Pattern pattern = Pattern.compile(regex);
		host.waitFor("leo to get " + regex, 20000, () -> pattern.matcher(leo.received()).find());
		String found = null;
		// leo.received() is read again in full and every match is walked, so the last one wins,
		// for example the second of two photo links.
		for (Matcher matcher = pattern.matcher(leo.received()); matcher.find();) {
			found = matcher.group(1);
		}
		return found;
	}

	/** Leo's upload to the media host, a multipart POST as the app's GoChatShareTools makes it: answers the file id. */
	private static String upload(String part, byte[] data) throws Exception {
		// The same time value gives the boundary a unique suffix, goes in field x, and is passed
		// to getHash for field z.
		long time = System.currentTimeMillis();
		String boundary = "leo" + time;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + part
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"z\"\r\n\r\n"
				+ GoChatShareTools.getHash(time) + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\n"
				+ time + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection http = (HttpURLConnection) new URL("http://media.example/").openConnection();
		// setDoOutput makes HttpURLConnection send a POST; the body of the reply is the new file's
		// id.
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toByteArray());
		}
		return new String(read(http.getInputStream()), StandardCharsets.UTF_8);
	}

	/** An upload host on this machine that reads an upload, waits for the go, and answers 503. */
	private static ServerSocket failingHost(CountDownLatch answer) throws Exception {
		// Port 0 picks any free port; the socket listens only on loopback with a backlog of one,
		// and just one connection is ever accepted.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				String head = "";
				while (!head.endsWith("\r\n\r\n")) {
					head += (char) in.read();
				}
				// The header match ignores case; without a Content-Length header no body bytes are
				// skipped.
				Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
				for (long left = length.find() ? Long.parseLong(length.group(1)) : 0; left > 0; left--) {
					in.read();
				}
				// The reply is held until the test opens the latch, so the progress bar can be
				// seen first.
				answer.await();
				// The 503 has an empty body and closes the connection.
				socket.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
			} catch (Exception e) {
				// closed by the test
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	private static byte[] read(URL url) throws Exception {
		return read(url.openStream());
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until read answers 0 or less, and closes the stream in every case.
			for (int n; (n = stream.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 keeps the flat red close enough to pass isRed after decoding.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A file in the camera's folder. */
	private static File dcim(String name) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// Creates the camera folder on the device's storage so the files can be written.
		dir.mkdirs();
		return new File(dir, name);
	}

	/** Whether the middle of the drawable has the photo's colour (not a placeholder). */
	private static boolean isRed(android.graphics.drawable.Drawable drawable) {
		if (!(drawable instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// The centre pixel is tested channel by channel: (210, 35, 45) passes, while a grey
		// placeholder fails on red.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Math.abs(Color.red(pixel) - Color.red(RED)) < 24 && Math.abs(Color.green(pixel) - Color.green(RED)) < 24
				&& Math.abs(Color.blue(pixel) - Color.blue(RED)) < 24;
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static View find(View view, String text) {
		// Only shown text views with exactly this text match, and the search is depth-first, so
		// the first match in tree order is returned.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T> T find(View view, Class<T> type) {
		// The view itself is tested before its children, so the first instance found in
		// depth-first order is returned.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The device's media store: the files the gallery and the camera hand over, by row id. */
	public static class DeviceMedia extends ContentProvider {
		/**
		 * Each row is {file path, duration as a string or null}, keyed by the id in its URI.
		 */
		private final Map<Long, Object[]> mRows = new HashMap<>();

		Uri add(File file, Long durationMillis) {
			// Ids count up from 1 in the order rows are added.
			long id = mRows.size() + 1;
			mRows.put(id, new Object[] { file.getPath(), durationMillis == null ? null : durationMillis.toString() });
			return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's columns; an unknown id gives an empty cursor.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = mRows.get(ContentUris.parseId(uri));
			if (row != null) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// The DATA column gets the path and every other requested column gets the
					// duration, so {_data, duration} gives {path, "5000"}.
					values[i] = MediaStore.MediaColumns.DATA.equals(projection[i]) ? row[0] : row[1];
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Each insert adds a row for a file named "capture" in the camera folder and answers
			// the caller's URI with that row's id.
			return ContentUris.withAppendedId(uri, ContentUris.parseId(add(dcim("capture"), null)));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Answers 1 if the row existed, else 0.
			return mRows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
