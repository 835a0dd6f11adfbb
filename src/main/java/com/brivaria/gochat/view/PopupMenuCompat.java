/*
 * Shows the activity's options menu as a PopupMenu anchored to a view. The menu is rebuilt each
 * time the class is constructed, and item clicks are routed back to the activity.
 */
package com.brivaria.gochat.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * PopupMenu exists only from API 11, so callers must use this class only on such devices.
 */
@TargetApi(11)
public class PopupMenuCompat {
	PopupMenu menu;

	public PopupMenuCompat(final Activity activity, View anchor) {
		menu = new PopupMenu(activity, anchor);

		// Fill the popup with the activity's options menu and forward clicks to it
		activity.onCreateOptionsMenu(menu.getMenu());
		activity.onPrepareOptionsMenu(menu.getMenu());
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Feature id 0 is the options-panel id, so the activity handles the click as an
				// options menu selection.
				activity.onMenuItemSelected(0, item);
				return false;
			}
		});
	}

	public void show() {
		menu.show();
	}

	public static void showOptionsMenuPopup(Activity activity, View anchor) {
		PopupMenuCompat popupMenu = new PopupMenuCompat(activity, anchor);
		popupMenu.show();
	}
}
