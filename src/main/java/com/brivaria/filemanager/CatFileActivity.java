/*
 * A folder browser that returns the chosen file to its caller as a file Uri. Navigation is kept in
 * two stacks: pathStack holds the history with the shown folder on top, and reDoStack holds the
 * folders left by going back. Taps, the back, forward and home buttons, and horizontal flings
 * change these stacks and then call showList. showList fills one of two ListViews inside a
 * ViewFlipper and flips to it, so the outgoing and incoming folders animate against each other.
 * Thumbnails come from the static cachedImage and pendingCache, which are shared with
 * FileArrayAdapter and CacheImageThread.
 */
package com.brivaria.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

public class CatFileActivity extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Serves both lists. A tapped folder becomes new history and clears the forward stack. A
	 * tapped file is returned with RESULT_OK as a file Uri, and the activity finishes.
	 */
	public class FileItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TextView nameView = (TextView) view.findViewById(R.id.rowName);
			String name = (String) nameView.getText();
			// The row's rowName text is what FileArrayAdapter set from File.getName, so joining it
			// to the shown folder rebuilds the listed entry's path.
			File nextFile = new File(pathStack.peek().getAbsoluteFile() + "/" + name);
			if (nextFile.isDirectory()) {
				pathStack.push(nextFile);
				reDoStack.clear();
				backButton.setVisibility(View.VISIBLE);
				forwardButton.setVisibility(View.INVISIBLE);
				if (pathStack.peek().equals(home)) {
					homeButton.setVisibility(View.INVISIBLE);
				} else {
					homeButton.setVisibility(View.VISIBLE);
				}
				// Navigating re-arms the two-press exit, and the new folder opens scrolled to the
				// top.
				backExit = false;
				mustResetScroll = true;
				showList(FORWARD);
			} else if (nextFile.isFile()) {
				Intent result = new Intent();
				result.setData(Uri.fromFile(nextFile));
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}

	public final String TAG = "FileManager";
	/**
	 * These are the modes passed to showList. BACK and FORWARD pick the slide direction;
	 * NO_ANIMATION refills the visible list in place.
	 */
	public final int NO_ANIMATION = 0;
	public final int BACK = 1;
	public final int FORWARD = 2;
	public final int MAX_PATH_NAME_LENGTH = 40;

	/**
	 * Icon drawable ids read by FileArrayAdapter. They are static, so they are loaded once and
	 * kept for later activity instances.
	 */
	public static int RES_IC_FILEMANAGER_FOLDER;
	public static int RES_IC_FILEMANAGER_IMAGE;
	public static int RES_IC_FILEMANAGER_VIDEO;
	public static int RES_IC_FILEMANAGER_AUDIO;
	public static int RES_IC_FILEMANAGER_TEXT;
	public static int RES_IC_FILEMANAGER_FILE;

	ListView centerListView;
	ListView rightListView;
	/**
	 * This is the list currently shown, and CacheImageThread posts its decode work through it.
	 */
	ListView currentListView;
	ImageView backButton;
	ImageView forwardButton;
	ImageView homeButton;
	ViewFlipper flipper;
	TextView pathView;
	File home;

	Stack<File> pathStack;
	Stack<File> reDoStack;

	ArrayList<File> centerFileItems;
	ArrayList<File> rightFileItems;
	FileArrayAdapter centerFileAdapter;
	FileArrayAdapter rightFileAdapter;
	/**
	 * Becomes true after the first back-key press, so the next press exits.
	 */
	private boolean backExit = false;
	private boolean mustResetScroll = true;

	// create a table for cached image
	public final static HashMap<String, Bitmap> cachedImage = new HashMap<String, Bitmap>();
	/**
	 * Paths whose thumbnail decode is already scheduled, so each path gets only one
	 * CacheImageThread while it waits.
	 */
	public final static ArrayList<String> pendingCache = new ArrayList<String>();

	/**
	 * Set by the constructor. onDestroy clears it only while it still points to the destroyed
	 * instance, so a newer activity's reference is kept.
	 */
	private static CatFileActivity single = null;

	public static CatFileActivity getInstance() {
		// Falls back to a fresh, unattached instance when no activity exists (none constructed
		// yet, or the last one destroyed).
		return single != null ? single : new CatFileActivity();
	}

	public CatFileActivity() {
		single = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cf_activity_filemanager);
		// The icon ids are loaded only while the file icon id is still 0: on the first creation in
		// the process, or again if that attribute resolved to 0.
		if (RES_IC_FILEMANAGER_FILE == 0)
			this.loadThemedResources();

		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// Initialize views
		backButton = (ImageButton) findViewById(R.id.buttonBack);
		forwardButton = (ImageButton) findViewById(R.id.buttonForward);
		homeButton = (ImageButton) findViewById(R.id.buttonHouse);

		forwardButton.setVisibility(View.INVISIBLE);
		homeButton.setVisibility(View.INVISIBLE);

		centerListView = (ListView) findViewById(R.id.centerListView);
		rightListView = (ListView) findViewById(R.id.rightListView);
		pathView = (TextView) findViewById(R.id.textPath);

		pathStack = new Stack<File>();
		reDoStack = new Stack<File>();

		centerFileItems = new ArrayList<File>();
		rightFileItems = new ArrayList<File>();

		centerFileAdapter = new FileArrayAdapter(this, R.layout.cf_row_file, centerFileItems);
		rightFileAdapter = new FileArrayAdapter(this, R.layout.cf_row_file, rightFileItems);

		centerListView.setAdapter(centerFileAdapter);
		rightListView.setAdapter(rightFileAdapter);
		flipper = (ViewFlipper) findViewById(R.id.flipperView);

		currentListView = centerListView;

		// The activity is its own listener, so flings reach onFling below.
		mGestureDetector = new GestureDetector(this);

		// Modify centerListView
		centerListView.setOnItemClickListener(new FileItemListener());
		rightListView.setOnItemClickListener(new FileItemListener());

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goForward();
			}
		});

		// Home is pushed on top of the history rather than unwinding it, so back then returns to
		// the folder shown before.
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!pathStack.peek().equals(home)) {
					pathStack.push(home);
					reDoStack.clear();
					mustResetScroll = true;
					forwardButton.setVisibility(View.INVISIBLE);
					backButton.setVisibility(View.VISIBLE);
					showList(NO_ANIMATION);
					homeButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		// With external storage mounted, "/" and "/mnt/" are seeded below home, so back from home
		// steps to /mnt/ and then /. Otherwise root is the only entry and the back button stays
		// hidden.
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			home = Environment.getExternalStorageDirectory();
			pathStack.push(new File("/"));
			pathStack.push(new File("/mnt/"));
			pathStack.push(home);
		} else {
			backButton.setVisibility(View.INVISIBLE);
			home = new File("/");
			pathStack.push(home);
		}

		showList(NO_ANIMATION);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		if (single == this) {
			single = null;
		}
		super.onDestroy();
	}

	/**
	 * The first back press shows a warning, and the second finishes the activity. Any navigation
	 * clears backExit, so the warning shows again afterwards. Other keys return false and stay
	 * unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!backExit) {

				Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
				backExit = true;
			} else {
				finish();
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}

	// GestureDetector
	GestureDetector mGestureDetector;

	/**
	 * Distances are in pixels and velocity in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		try {
			// A swipe that drifts more than 250 px vertically is ignored. For example, a swipe
			// from x=400 to x=200 at 300 px/s passes both horizontal tests and calls goForward.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				goForward();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				goBack();
			}
		} catch (Exception e) {
			// nothing
		}
		// It always returns false, so a fling never consumes the event.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// MotionEvent should still be passed to gesture detector
		mGestureDetector.onTouchEvent(me);
		// onTouchEvent only sees events the lists leave unconsumed, so the detector is fed here.
		// Passing the event on keeps list scrolling and taps working.
		return super.dispatchTouchEvent(me);
	}

	// Main methods
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Go back one directory. If is not possible (no more back stack) nothing
	 * will be done.
	 */
	void goBack() {
		// Let's do something with back and forward button. Make visible and
		// unvisible.
		if (pathStack.size() > 1) {
			// The popped folder moves to the forward stack. The back button hides at size 1, so
			// the bottom entry is never popped.
			reDoStack.push(pathStack.pop());
			if (pathStack.peek().equals(home)) {
				homeButton.setVisibility(View.INVISIBLE);
			} else {
				homeButton.setVisibility(View.VISIBLE);
			}
			if (pathStack.size() == 1) {
				backButton.setVisibility(View.INVISIBLE);
			}
			forwardButton.setVisibility(View.VISIBLE);
			backExit = false;
			// Back and forward leave the scroll position alone, unlike entering a new folder.
			mustResetScroll = false;
			showList(BACK);
		}
	}

	/**
	 * Go fordward one directory. If is not possible (no more forward stack)
	 * nothing will be done.
	 */
	void goForward() {
		if (!reDoStack.isEmpty()) {
			// Mirrors goBack: the forward button hides once the forward stack empties.
			pathStack.push(reDoStack.pop());
			if (pathStack.peek().equals(home)) {
				homeButton.setVisibility(View.INVISIBLE);
			} else {
				homeButton.setVisibility(View.VISIBLE);
			}
			if (reDoStack.isEmpty()) {
				forwardButton.setVisibility(View.INVISIBLE);
			}
			backButton.setVisibility(View.VISIBLE);
			backExit = false;
			mustResetScroll = false;
			showList(FORWARD);
		}
	}

	/**
	 * Common method to show new current folder
	 * 
	 * @param anim
	 *            0 for initial, 1 for going back or 2 for going forward
	 */
	void showList(int anim) {
		File currentPath = pathStack.peek();
		File[] files;
		String pathText;
		ArrayList<File> backItemsList;
		FileArrayAdapter backFileArrayAdapter;
		ListView backListView;
		ArrayList<File> frontItemsList;
		FileArrayAdapter frontFileArrayAdapter;
		ListView frontListView;

		// The list the flipper shows now is the front one; the other one is the back list and will
		// receive the new folder.
		if (flipper.getCurrentView().equals(centerListView)) {
			centerListView.setVisibility(View.VISIBLE);
			rightListView.setVisibility(View.GONE);

			backItemsList = rightFileItems;
			backFileArrayAdapter = rightFileAdapter;
			backListView = rightListView;

			frontItemsList = centerFileItems;
			frontFileArrayAdapter = centerFileAdapter;
			frontListView = centerListView;

		} else {
			centerListView.setVisibility(View.GONE);
			rightListView.setVisibility(View.VISIBLE);

			backItemsList = centerFileItems;
			backFileArrayAdapter = centerFileAdapter;
			backListView = centerListView;

			frontItemsList = rightFileItems;
			frontFileArrayAdapter = rightFileAdapter;
			frontListView = rightListView;
		}

		// With no animation, the front list is refilled and stays shown with no flip.
		if (anim == NO_ANIMATION) {
			frontItemsList.clear();
			files = currentPath.listFiles();
			pathText = currentPath.getAbsolutePath();
			pathView.setText(pathText);
			pathView.refreshDrawableState();
			// listFiles returns null for a folder it cannot read, which leaves the list empty.
			if (files != null) {
				Arrays.sort(files, new FileTypeComparator());
				for (File item : files) {
					frontItemsList.add(item);
				}
			}
			currentListView = frontListView;
			frontFileArrayAdapter.notifyDataSetChanged();
			return;
		} else {
			// The hidden list is filled before the flip, so the incoming view already shows the
			// new folder while it slides in.
			files = currentPath.listFiles();
			pathText = currentPath.getAbsolutePath();
			pathView.setText(pathText);
			pathView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			pathView.refreshDrawableState();

			if (files != null) {
				Arrays.sort(files, new FileTypeComparator());

				backItemsList.clear();
				for (File file : files) {
					backItemsList.add(file);
				}
				backFileArrayAdapter.notifyDataSetChanged();
			} else {
				backItemsList.clear();
				backFileArrayAdapter.notifyDataSetChanged();
			}

			switch (anim) {
			case BACK: // Recovering from the left
				// old on position 0. we are at position 0
				// show next will display new at position 1
				flipper.setInAnimation(getApplicationContext(), R.anim.slide_right_in);
				flipper.setOutAnimation(getApplicationContext(), R.anim.slide_right_out);
				break;
			case FORWARD:
				flipper.setInAnimation(getApplicationContext(), R.anim.slide_left_in);
				flipper.setOutAnimation(getApplicationContext(), R.anim.slide_left_out);
				break;
			default:
				break;
			}

			// switch the view visibility. show next works only between 0 to 1.
			// beware
			// when you are at 0, we display the new to this view
			if (flipper.getDisplayedChild() == 0) {

				flipper.showNext();
			} else {
				// at position 1, show previous works between 0 and 1
				flipper.showPrevious();
			}
			// After the flip, the back list becomes current. setDisplayedChild by index makes it
			// the displayed child whichever child showNext or showPrevious chose.
			flipper.bringChildToFront(backListView);
			frontListView.setVisibility(View.GONE);
			backListView.setVisibility(View.VISIBLE);
			currentListView = backListView;

			flipper.setDisplayedChild(flipper.indexOfChild(backListView));
			// Only entering a new folder scrolls to the top. Back and forward keep the reused
			// list's earlier position.
			if (mustResetScroll) {
				currentListView.setSelectionAfterHeaderView(); // Scroll back
																// to the top
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// On low memory, only thumbnails of files in the shown folder are kept.
		cleanCachedBitmap(pathStack.peek().getPath());
	}

	/**
	 * Method to clean the whole cache.
	 */
	public void cleanCachedBitmap() {
		this.cleanCachedBitmap(null);
	}

	// Clean cache. If string is null it's cleand all cached bitmap, otherwise
	// only bitmaps outside the given folder
	public void cleanCachedBitmap(String currentLocation) {
		if (currentLocation != null) {
			ArrayList<String> toErase = new ArrayList<String>();
			for (String key : cachedImage.keySet()) {
				// Each key's parent folder is the part before its last slash, e.g.
				// "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM". Keys are collected first and removed
				// afterwards, because removing while iterating keySet would throw
				// ConcurrentModificationException.
				if (!key.substring(0, key.lastIndexOf("/")).equals(currentLocation)) {
					toErase.add(key);
				}
			}

			for (String key : toErase) {
				Bitmap mCurrentImage = cachedImage.get(key);
				// Bitmaps are recycled only when GtokApplication.SDK_INT is below 14; otherwise
				// they are just dropped from the map.
				if (mCurrentImage != null && GtokApplication.SDK_INT < 14) {
					mCurrentImage.recycle();
				}
				cachedImage.remove(key);
			}
		} else {

			// cache has to be clean at all
			for (Bitmap mCurrentImage : cachedImage.values()) {
				if (mCurrentImage != null && GtokApplication.SDK_INT < 14) {
					mCurrentImage.recycle();
				}
			}
			cachedImage.clear();
		}
		// This asks the runtime to collect the released bitmaps.
		System.gc();
	}

	private void loadThemedResources() {
		// Icon ids are read by attribute index from the Filemanager styleable, with 0 when an
		// attribute is absent. The TypedArray is recycled once read.
		TypedArray a = obtainStyledAttributes(R.styleable.Filemanager);
		RES_IC_FILEMANAGER_FOLDER = a.getResourceId(7, 0);
		RES_IC_FILEMANAGER_IMAGE = a.getResourceId(8, 0);
		RES_IC_FILEMANAGER_VIDEO = a.getResourceId(9, 0);
		RES_IC_FILEMANAGER_AUDIO = a.getResourceId(10, 0);
		RES_IC_FILEMANAGER_TEXT = a.getResourceId(11, 0);
		RES_IC_FILEMANAGER_FILE = a.getResourceId(12, 0);
		a.recycle();
	}
}
