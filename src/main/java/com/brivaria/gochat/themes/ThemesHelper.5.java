package com.brivaria.gochat.themes;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;

/*
 * Class that prepares resources to be swapped in theme change
 */
public class ThemesHelper {
	
	/**
	 * An empty state set matches every view state, so it works as a catch-all and must be added to
	 * a StateListDrawable after every other state.
	 */
	public static final int[] STATE_ENABLED = { };
	public static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
	/**
	 * Negative attributes mean the state must be absent. This entry matches only when the view is
	 * not enabled, not focused and not pressed.
	 */
	public static final int[] STATE_DISABLED = { -android.R.attr.state_enabled, -android.R.attr.state_focused, -android.R.attr.state_pressed };
	public static final int[] STATE_SELECTED = { android.R.attr.state_selected };
	

	/**
	 * This is resolved once, when the class initializes. Every getter loads its default drawables
	 * from these Resources.
	 */
	private static Resources sRes = sApp.getResources();
	
	// drawables
@SuppressWarnings("deprecation")
	public static Drawable get_input_spiral_dialog() {

		// If no themed override is set, the single default resource is used as is. It may hold its
		// own state handling.
		if (
				input_spiral_dialog_enabled == null
				&&
				input_spiral_dialog_disabled == null
				)
			return sRes.getDrawable(ThemesLoader.RES_INPUT_SPIRAL_DIALOG);
		else {
			// StateListDrawable picks the first entry whose state set matches, so the order of
			// addState calls decides priority. The disabled entry goes first so it wins over the
			// catch-all enabled entry.
			StateListDrawable res = new StateListDrawable();

			// Any state without an override falls back to its own per-state default resource. This
			// lets a theme override only one state.
			if ( input_spiral_dialog_disabled == null )
				res.addState(STATE_DISABLED, sRes.getDrawable(ThemesLoader.RES_INPUT_SPIRAL_DIALOG_DISABLED));
			else
				res.addState(STATE_DISABLED, input_spiral_dialog_disabled);

			// The catch-all enabled entry goes last. Added earlier, it would hide every entry
			// after it.
			if ( input_spiral_dialog_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_INPUT_SPIRAL_DIALOG_ENABLED));
			else
				res.addState(STATE_ENABLED, input_spiral_dialog_enabled);

			return res;
		}
	}


	/**
	 * These are themed overrides. Null means the default resource is used. When either is set, the
	 * getter builds a state list instead of using the combined default.
	 */
	public static Drawable input_spiral_dialog_enabled;
	public static Drawable input_spiral_dialog_disabled;
@SuppressWarnings("deprecation")
	public static Drawable get_button_spiral_dialog_positive() {

		// The default is used only when both overrides are null. With one override, the other
		// state comes from its per-state resource.
		if (
				button_spiral_dialog_positive_enabled == null
				&&
				button_spiral_dialog_positive_pressed == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_SPIRAL_DIALOG_POSITIVE);
		else {
			// A new StateListDrawable is built on each call, but an override Drawable is the same
			// object in every list that uses it.
			StateListDrawable res = new StateListDrawable();

			// Pressed is added before enabled, because the empty enabled set would otherwise match
			// first and pressed would never show.
			if ( button_spiral_dialog_positive_pressed == null )
				res.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_SPIRAL_DIALOG_POSITIVE_PRESSED));
			else
				res.addState(STATE_PRESSED, button_spiral_dialog_positive_pressed);

			if ( button_spiral_dialog_positive_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_SPIRAL_DIALOG_POSITIVE_ENABLED));
			else
				res.addState(STATE_ENABLED, button_spiral_dialog_positive_enabled);

			return res;
		}
	}


	/**
	 * Null means there is no themed override for that state.
	 */
	public static Drawable button_spiral_dialog_positive_enabled;
	public static Drawable button_spiral_dialog_positive_pressed;
@SuppressWarnings("deprecation")
	public static Drawable get_button_spiral_dialog_negative() {

		// Same rule as the positive button: both overrides must be null for the combined default
		// to be used.
		if (
				button_spiral_dialog_negative_enabled == null
				&&
				button_spiral_dialog_negative_pressed == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_SPIRAL_DIALOG_NEGATIVE);
		else {
			StateListDrawable res = new StateListDrawable();

			// Pressed must come before the catch-all enabled entry.
			if ( button_spiral_dialog_negative_pressed == null )
				res.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_SPIRAL_DIALOG_NEGATIVE_PRESSED));
			else
				res.addState(STATE_PRESSED, button_spiral_dialog_negative_pressed);

			if ( button_spiral_dialog_negative_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_SPIRAL_DIALOG_NEGATIVE_ENABLED));
			else
				res.addState(STATE_ENABLED, button_spiral_dialog_negative_enabled);

			return res;
		}
	}


	public static Drawable button_spiral_dialog_negative_enabled;
	public static Drawable button_spiral_dialog_negative_pressed;
	/**
	 * A non-null override is returned as the same shared instance on every call, with no copy.
	 */
	public static Drawable get_bg_friendlist_openchats_shadow_land() {

		if (
				bg_friendlist_openchats_shadow_land == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_OPENCHATS_SHADOW_LAND);
		else {

			return bg_friendlist_openchats_shadow_land;
		}
	}


	/**
	 * Null selects the packaged default resource.
	 */
	public static Drawable bg_friendlist_openchats_shadow_land;
	public static Drawable get_ic_friendlist_openchats_land() {

		if (
				ic_friendlist_openchats_land == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_FRIENDLIST_OPENCHATS_LAND);
		else {

			return ic_friendlist_openchats_land;
		}
	}


	public static Drawable ic_friendlist_openchats_land;
	public static Drawable get_ic_conversation_writing() {

		if (
				ic_conversation_writing == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_WRITING);
		else {

			return ic_conversation_writing;
		}
	}


	public static Drawable ic_conversation_writing;
	public static Drawable get_ic_conversation_writing_land() {

		if (
				ic_conversation_writing_land == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_WRITING_LAND);
		else {

			return ic_conversation_writing_land;
		}
	}


	public static Drawable ic_conversation_writing_land;
	public static Drawable get_bg_conversation_ad() {

		if (
				bg_conversation_ad == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_AD);
		else {

			return bg_conversation_ad;
		}
	}


	public static Drawable bg_conversation_ad;
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_nick() {

		// The combined default is used only when neither the enabled nor the pressed override is
		// set.
		if (
				button_conversation_nick_enabled == null
				&&
				button_conversation_nick_pressed == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_NICK);
		else {
			StateListDrawable res = new StateListDrawable();

			// Pressed is added first so it takes priority over the catch-all enabled entry.
			if ( button_conversation_nick_pressed == null )
				res.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_NICK_PRESSED));
			else
				res.addState(STATE_PRESSED, button_conversation_nick_pressed);

			if ( button_conversation_nick_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_NICK_ENABLED));
			else
				res.addState(STATE_ENABLED, button_conversation_nick_enabled);

			return res;
		}
	}


	public static Drawable button_conversation_nick_enabled;
	public static Drawable button_conversation_nick_pressed;
	public static Drawable get_ic_conversation_menu_expanded() {

		if (
				ic_conversation_menu_expanded == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MENU_EXPANDED);
		else {

			return ic_conversation_menu_expanded;
		}
	}


	public static Drawable ic_conversation_menu_expanded;
	public static Drawable get_ic_conversation_menu_contracted() {

		if (
				ic_conversation_menu_contracted == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MENU_CONTRACTED);
		else {

			return ic_conversation_menu_contracted;
		}
	}


	public static Drawable ic_conversation_menu_contracted;
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_left() {

		// All three overrides must be null to use the combined default. A single override switches
		// to the built state list.
		if (
				button_conversation_header_left_enabled == null
				&&
				button_conversation_header_left_pressed == null
				&&
				button_conversation_header_left_selected == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_LEFT);
		else {
			// The order is pressed, then selected, then enabled. A pressed, selected view shows
			// the pressed image, and enabled is the fallback for any other state.
			StateListDrawable res = new StateListDrawable();

			if ( button_conversation_header_left_pressed == null )
				res.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_LEFT_PRESSED));
			else
				res.addState(STATE_PRESSED, button_conversation_header_left_pressed);

			// Selected sits between pressed and the catch-all, so pressing a selected tab still
			// shows pressed.
			if ( button_conversation_header_left_selected == null )
				res.addState(STATE_SELECTED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_LEFT_SELECTED));
			else
				res.addState(STATE_SELECTED, button_conversation_header_left_selected);

			// Enabled has an empty state set, which matches anything, so it must stay last.
			if ( button_conversation_header_left_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_LEFT_ENABLED));
			else
				res.addState(STATE_ENABLED, button_conversation_header_left_enabled);

			return res;
		}
	}


	/**
	 * Each null entry falls back to its per-state resource when any one of the three is set.
	 */
	public static Drawable button_conversation_header_left_enabled;
	public static Drawable button_conversation_header_left_pressed;
	public static Drawable button_conversation_header_left_selected;
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_middle() {

		if (
				button_conversation_header_middle_enabled == null
				&&
				button_conversation_header_middle_pressed == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_MIDDLE);
		else {
			StateListDrawable res = new StateListDrawable();

			if ( button_conversation_header_middle_pressed == null )
				res.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_MIDDLE_PRESSED));
			else
				res.addState(STATE_PRESSED, button_conversation_header_middle_pressed);

			if ( button_conversation_header_middle_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_MIDDLE_ENABLED));
			else
				res.addState(STATE_ENABLED, button_conversation_header_middle_enabled);

			return res;
		}
	}


	public static Drawable button_conversation_header_middle_enabled;
	public static Drawable button_conversation_header_middle_pressed;
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_right() {

		// Same three-state rule as the left header button.
		if (
				button_conversation_header_right_enabled == null
				&&
				button_conversation_header_right_pressed == null
				&&
				button_conversation_header_right_selected == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_RIGHT);
		else {
			// The priority order is pressed, then selected, then the catch-all enabled entry.
			StateListDrawable res = new StateListDrawable();

			if ( button_conversation_header_right_pressed == null )
				res.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_RIGHT_PRESSED));
			else
				res.addState(STATE_PRESSED, button_conversation_header_right_pressed);

			if ( button_conversation_header_right_selected == null )
				res.addState(STATE_SELECTED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_RIGHT_SELECTED));
			else
				res.addState(STATE_SELECTED, button_conversation_header_right_selected);

			if ( button_conversation_header_right_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_RIGHT_ENABLED));
			else
				res.addState(STATE_ENABLED, button_conversation_header_right_enabled);

			return res;
		}
	}


	public static Drawable button_conversation_header_right_enabled;
	public static Drawable button_conversation_header_right_pressed;
	public static Drawable button_conversation_header_right_selected;
	public static Drawable get_ic_conversation_header_attachments() {

		if (
				ic_conversation_header_attachments == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_ATTACHMENTS);
		else {

			return ic_conversation_header_attachments;
		}
	}


	public static Drawable ic_conversation_header_attachments;
	public static Drawable get_ic_conversation_header_camera() {

		if (
				ic_conversation_header_camera == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_CAMERA);
		else {

			return ic_conversation_header_camera;
		}
	}


	public static Drawable ic_conversation_header_camera;
	public static Drawable get_ic_conversation_header_openchats() {

		if (
				ic_conversation_header_openchats == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_OPENCHATS);
		else {

			return ic_conversation_header_openchats;
		}
	}


	public static Drawable ic_conversation_header_openchats;
	public static Drawable get_ic_conversation_new_message_alert() {

		if (
				ic_conversation_new_message_alert == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_NEW_MESSAGE_ALERT);
		else {

			return ic_conversation_new_message_alert;
		}
	}


	public static Drawable ic_conversation_new_message_alert;
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_top_land() {

		// The combined default is used only when all three overrides are null.
		if (
				button_conversation_header_top_land_enabled == null
				&&
				button_conversation_header_top_land_pressed == null
				&&
				button_conversation_header_top_land_selected == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_TOP_LAND);
		else {
			// Pressed outranks selected, and enabled is the last-resort entry.
			StateListDrawable res = new StateListDrawable();

			if ( button_conversation_header_top_land_pressed == null )
				res.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_TOP_LAND_PRESSED));
			else
				res.addState(STATE_PRESSED, button_conversation_header_top_land_pressed);

			if ( button_conversation_header_top_land_selected == null )
				res.addState(STATE_SELECTED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_TOP_LAND_SELECTED));
			else
				res.addState(STATE_SELECTED, button_conversation_header_top_land_selected);

			if ( button_conversation_header_top_land_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_TOP_LAND_ENABLED));
			else
				res.addState(STATE_ENABLED, button_conversation_header_top_land_enabled);

			return res;
		}
	}


	public static Drawable button_conversation_header_top_land_enabled;
	public static Drawable button_conversation_header_top_land_pressed;
	public static Drawable button_conversation_header_top_land_selected;
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_middle_land() {

		if (
				button_conversation_header_middle_land_enabled == null
				&&
				button_conversation_header_middle_land_pressed == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_MIDDLE_LAND);
		else {
			StateListDrawable res = new StateListDrawable();

			if ( button_conversation_header_middle_land_pressed == null )
				res.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_PRESSED));
			else
				res.addState(STATE_PRESSED, button_conversation_header_middle_land_pressed);

			if ( button_conversation_header_middle_land_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_ENABLED));
			else
				res.addState(STATE_ENABLED, button_conversation_header_middle_land_enabled);

			return res;
		}
	}


	public static Drawable button_conversation_header_middle_land_enabled;
	public static Drawable button_conversation_header_middle_land_pressed;
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_bottom_land() {

		// The combined default is used only when all three overrides are null.
		if (
				button_conversation_header_bottom_land_enabled == null
				&&
				button_conversation_header_bottom_land_pressed == null
				&&
				button_conversation_header_bottom_land_selected == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND);
		else {
			// Pressed, then selected, then enabled. Reordering these changes which image wins when
			// states overlap.
			StateListDrawable res = new StateListDrawable();

			if ( button_conversation_header_bottom_land_pressed == null )
				res.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_PRESSED));
			else
				res.addState(STATE_PRESSED, button_conversation_header_bottom_land_pressed);

			if ( button_conversation_header_bottom_land_selected == null )
				res.addState(STATE_SELECTED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_SELECTED));
			else
				res.addState(STATE_SELECTED, button_conversation_header_bottom_land_selected);

			if ( button_conversation_header_bottom_land_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_ENABLED));
			else
				res.addState(STATE_ENABLED, button_conversation_header_bottom_land_enabled);

			return res;
		}
	}


	public static Drawable button_conversation_header_bottom_land_enabled;
	public static Drawable button_conversation_header_bottom_land_pressed;
	public static Drawable button_conversation_header_bottom_land_selected;
	/**
	 * The tile image is returned under the "middle" getter name. The tile mode and copying rules
	 * depend on the SDK level.
	 */
	public static Drawable get_bg_conversation_header_pro_middle_land() {

		Drawable res;
		if (
				bg_conversation_header_pro_tile_land == null
				) {
			
			// On SDK 10 and below, horizontal repeat is set in code. This cast assumes the default
			// resource loads as a BitmapDrawable, and throws ClassCastException otherwise.
			if (GtokApplication.SDK_INT <= 10) {
				res = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_HEADER_PRO_TILE_LAND);
				((BitmapDrawable)res).setTileModeX(Shader.TileMode.REPEAT);
			} else {
				// On newer SDKs, the default resource is returned without setting a tile mode in
				// code.
				res = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_HEADER_PRO_TILE_LAND);
			}
		} else {

			// On SDK 10 and below, the themed tile is returned as the shared instance, and no tile
			// mode is set here.
			if (GtokApplication.SDK_INT <= 10) {
				res = bg_conversation_header_pro_tile_land;
			} else {
				// On newer SDKs, each caller gets a new Drawable from the shared constant state.
				// Bounds set on one view then do not move the others, though the bitmap is still
				// shared. getConstantState must not return null here.
				res = bg_conversation_header_pro_tile_land.getConstantState().newDrawable();
			}
		}
		return res;
	}


	/**
	 * Null selects the packaged tile resource. When set, it is shared or copied depending on the
	 * SDK level.
	 */
	public static Drawable bg_conversation_header_pro_tile_land;
	public static Drawable get_bg_conversation_header_pro_right_land() {

		if (
				bg_conversation_header_pro_right_land == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_HEADER_PRO_RIGHT_LAND);
		else {

			return bg_conversation_header_pro_right_land;
		}
	}


	public static Drawable bg_conversation_header_pro_right_land;
	public static Drawable get_bg_conversation_header_pro_left_land() {

		if (
				bg_conversation_header_pro_left_land == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_HEADER_PRO_LEFT_LAND);
		else {

			return bg_conversation_header_pro_left_land;
		}
	}


	public static Drawable bg_conversation_header_pro_left_land;
	public static Drawable get_ic_conversation_more_options_delete() {

		if (
				ic_conversation_more_options_delete == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MORE_OPTIONS_DELETE);
		else {

			return ic_conversation_more_options_delete;
		}
	}


	public static Drawable ic_conversation_more_options_delete;
	public static Drawable get_ic_conversation_more_options_share() {

		if (
				ic_conversation_more_options_share == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MORE_OPTIONS_SHARE);
		else {

			return ic_conversation_more_options_share;
		}
	}


	public static Drawable ic_conversation_more_options_share;
	public static Drawable get_bg_conversation_attachments() {

		if (
				bg_conversation_attachments == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_ATTACHMENTS);
		else {

			return bg_conversation_attachments;
		}
	}


	public static Drawable bg_conversation_attachments;
	public static Drawable get_ic_conversation_header_audio() {

		if (
				ic_conversation_header_audio == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_AUDIO);
		else {

			return ic_conversation_header_audio;
		}
	}


	public static Drawable ic_conversation_header_audio;
	public static Drawable get_ic_conversation_header_file() {

		if (
				ic_conversation_header_file == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_FILE);
		else {

			return ic_conversation_header_file;
		}
	}


	public static Drawable ic_conversation_header_file;
	public static Drawable get_ic_conversation_header_gallery() {

		if (
				ic_conversation_header_gallery == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_GALLERY);
		else {

			return ic_conversation_header_gallery;
		}
	}


	public static Drawable ic_conversation_header_gallery;
	public static Drawable get_ic_conversation_header_geolocation() {

		if (
				ic_conversation_header_geolocation == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_GEOLOCATION);
		else {

			return ic_conversation_header_geolocation;
		}
	}


	public static Drawable ic_conversation_header_geolocation;
	public static Drawable get_ic_conversation_header_video() {

		if (
				ic_conversation_header_video == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_VIDEO);
		else {

			return ic_conversation_header_video;
		}
	}


	public static Drawable ic_conversation_header_video;
	public static Drawable get_bg_conversation_bubble_openchats() {

		if (
				bg_conversation_bubble_openchats == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_BUBBLE_OPENCHATS);
		else {

			return bg_conversation_bubble_openchats;
		}
	}


	public static Drawable bg_conversation_bubble_openchats;
}
