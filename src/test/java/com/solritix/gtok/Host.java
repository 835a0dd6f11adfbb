package com.solritix.gtok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.themes.ThemesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper that plays the device's part around the app under Robolectric: it starts the stand-in
 * servers (stubs/server), opens the launcher, hands the intents the app starts on to the service and
 * the activities, and runs the main looper while the app's threads talk to the servers.
 */
public class Host {

	private static Process sServer;

	public ActivityController<? extends Activity> controller;
	public ServiceController<GoChatFBGtokService> service;

	public static synchronized void standIn() throws Exception {
		if (sServer != null) {
			return;
		}
		try (Socket socket = new Socket("127.0.0.1", 5222)) {
			return; // already running (started by hand)
		} catch (Exception e) {
			// not running: start it
		}
		sServer = new ProcessBuilder("python3", "stubs/server/standin.py").redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(sServer.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("ready")) {
			System.out.println(line);
		}
		Thread drain = new Thread() {
			@Override
			public void run() {
				try {
					while (out.readLine() != null) {
					}
				} catch (Exception e) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
		Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
	}

	/** Opens the activity that the manifest names for the launcher. */
	public Activity launch() throws Exception {
		// Frames run as the clock goes, so the app's looping animations don't hold the looper.
		ShadowChoreographer.setPaused(true);
		// A device with its storage mounted: the app keeps its database there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freshStatics();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return open(intent);
	}

	@SuppressWarnings("unchecked")
	public Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (controller != null && controller.get().getClass() == type && !controller.get().isFinishing()) {
			controller.newIntent(intent);
		} else {
			if (controller != null) {
				controller.pause().stop();
			}
			controller = Robolectric.buildActivity(type, intent).setup();
		}
		return controller.get();
	}

	public Activity current() {
		return controller.get();
	}

	/** Writes a picture of the current screen to target/NAME.png (with native graphics). */
	public void shot(String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View root = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		clearDisappearing(root);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Views removed while animated would stay drawn here: Robolectric's frames don't end their animations. */
	private static void clearDisappearing(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++) {
				clearDisappearing(group.getChildAt(i));
			}
		}
	}

	/** Whether a shown text view of the current screen holds this text. */
	public boolean shows(String text) {
		return shows(current().getWindow().getDecorView(), text);
	}

	private static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Ends what the test started: the screen, and the service with its connection. */
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (service != null) {
			service.get().disconnect();
			service.destroy();
		}
	}

	/** One round: the main looper runs, started services and activities are handed on. */
	public void pump() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(GoChatFBGtokService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			open(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Pumps until the condition holds, or fails after the given time. */
	public void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(25);
		}
	}

	/**
	 * As in a new process: the app's static fields that keep the Application (or its resources and
	 * settings) of an earlier test of this JVM point at this test's, and no theme is loaded.
	 */
	public static void freshStatics() throws Exception {
		GtokApplication app = GtokApplication.getInstance();
		setStatic(Person.class, "mApplication", app);
		setStatic(ThemesHelper.class, "sApp", app);
		setStatic(ThemesHelper.class, "sRes", app.getResources());
		setStatic(ThemesHelper.class, "sPreferences",
				app.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE));
		GtokApplication.currentTheme = -1;
		GtokApplication.currentDatabaseTheme = -1;
		ThemesHelper.wasLoaded = false;
		ThemesHelper.themeId = 0;
		ThemesHelper.themeName = null;
		Method setAllNull = ThemesHelper.class.getDeclaredMethod("setAllNull");
		setAllNull.setAccessible(true);
		setAllNull.invoke(null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
