package com.brivaria.gochat.themes;

import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.brivaria.gochat.GtokApplication;

/*
 * Drawable fields of the theme helper and the getters that resolve each drawable,
 * falling back to resource lookups and building state-list drawables for buttons.
 */
public class ThemesHelper {
	/**
	 * Each field holds a theme drawable; null means the theme supplies none and the getter uses
	 * the bundled resource. Getters that return the field itself hand every caller the same
	 * instance, so bounds, alpha or level set by one view show up in every other view using it.
	 */
	public static Drawable bg_conversation_bubble_openchats_land;
	public static Drawable bg_conversation_connection_lost;
	public static Drawable bg_conversation_reconnecting;
	public static Drawable ic_conversation_connection_lost;
	public static Drawable ic_wheel_reconnecting;
	public static Drawable bg_conversation_footer_layout_left;
	public static Drawable bg_conversation_footer_layout_middle;
	public static Drawable bg_conversation_footer_layout_right;
	public static Drawable bg_conversation_footer_gowings_bg;
	public static Drawable ic_conversation_loading;
	public static Drawable ic_conversation_loading_map;
	public static Drawable input_conversation;
	public static Drawable button_conversation_footer_send_enabled;
	public static Drawable button_conversation_footer_send_pressed;
	public static Drawable button_conversation_location_error_enabled;
	public static Drawable button_conversation_location_error_pressed;
	public static Drawable ic_conversation_location_error_recharge;
	public static Drawable button_reload_enabled;
	public static Drawable button_reload_pressed;
	public static Drawable bg_conversation_row;
	public static Drawable bg_conversation_row_date_left;
	public static Drawable bg_conversation_row_date_right;
	public static Drawable bg_photo_conv;
	public static Drawable ic_clip_left;
	public static Drawable ic_clip_right;
	public static Drawable ic_conversation_image_not_found_gowing01;
	public static Drawable ic_conversation_image_not_found_gowing02;
	public static Drawable ic_conversation_image_not_found_gowing03;
	public static Drawable ic_conversation_image_not_found_gowing04;
	public static Drawable ic_conversation_image_not_found_gowing05;
	public static Drawable ic_conversation_image_not_found_gowing06;
	public static Drawable ic_conversation_location_error_gowing;
	public static Drawable ic_conversation_image_loading_hq;
	public static Drawable ic_conversation_image_loading_land_hq;
	public static Drawable ic_conversation_image_loading_land;
	public static Drawable ic_conversation_image_loading;
	public static Drawable ic_conversation_image_not_found_land;
	public static Drawable ic_conversation_image_not_found;
	public static Drawable ic_conversation_audio_cassette_enabled;
	public static Drawable ic_conversation_audio_cassette_pressed;
	public static Drawable ic_conversation_audio_cassette_not_found;
	public static Drawable ic_conversation_map_enabled;
	public static Drawable ic_conversation_map_pressed;
	public static Drawable ic_conversation_video_enabled;
	public static Drawable ic_conversation_video_pressed;
	public static Drawable ic_conversation_video_not_found;
	public static Drawable bg_conversation_open_chats_land;
	public static Drawable bg_sound_recorder_and_player;
	public static Drawable ic_sound_rec_background;
	public static Drawable ic_sound_rec_light;
	public static Drawable bg_sound_counter_num_fliper;
	public static Drawable bg_sound_counter_border;
	public static Drawable bg_sound_menu_verticalbar;
	public static Drawable bg_sound_menu;
	public static Drawable ic_smileys_enabled;
	public static Drawable ic_smileys_pressed;
	
	/**
	 * An empty state set matches every state. StateListDrawable uses the first entry whose set
	 * matches, so any entry keyed by this set must be added last, or it hides every entry after
	 * it.
	 */
	public static final int[] STATE_ENABLED = {};
	/**
	 * Entries keyed by this set apply only while the view is pressed, so they must be added before
	 * STATE_ENABLED to ever be chosen.
	 */
	public static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
	
	/**
	 * Read once when the class is first loaded, so sApp must already return usable resources by
	 * then.
	 */
	private static Resources sRes = sApp.getResources();


	/**
	 * Returns the theme drawable if set, else loads the resource. The themed instance is shared by
	 * all callers, while a resource lookup returns a drawable object not held by this class.
	 */
	public static Drawable get_bg_conversation_bubble_openchats_land() {
		
		Drawable drawable = null;
		
		if (bg_conversation_bubble_openchats_land == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_BUBBLE_OPENCHATS_LAND);			
		} else {
			drawable = bg_conversation_bubble_openchats_land;
		}
		
		return drawable;		
	}

	public static Drawable get_bg_conversation_connection_lost() {
		
		Drawable drawable = null;
		
		if (bg_conversation_connection_lost == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_CONNECTION_LOST);			
		} else {
			drawable = bg_conversation_connection_lost;
		}
		
		return drawable;		
	}
	
	public static Drawable get_bg_conversation_reconnecting() {
		
		Drawable drawable = null;
		
		if (bg_conversation_reconnecting == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_RECONNECTING);			
		} else {
			drawable = bg_conversation_reconnecting;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_connection_lost() {
		
		Drawable drawable = null;
		
		if (ic_conversation_connection_lost == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_CONNECTION_LOST);			
		} else {
			drawable = ic_conversation_connection_lost;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_wheel_reconnecting() {
		
		Drawable drawable = null;
		
		if (ic_wheel_reconnecting == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_WHEEL_RECONNECTING);			
		} else {
			drawable = ic_wheel_reconnecting;
		}
		
		return drawable;		
	}
	
	public static Drawable get_bg_conversation_footer_layout_left() {
		
		Drawable drawable = null;
		
		if (bg_conversation_footer_layout_left == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_FOOTER_LAYOUT_LEFT);			
		} else {
			drawable = bg_conversation_footer_layout_left;
		}
		
		return drawable;		
	}
	
	/**
	 * Returns the middle footer background. When no theme drawable is set, the resource is loaded;
	 * on SDK 10 and below it is tiled horizontally rather than stretched. With a theme drawable,
	 * later SDKs get a fresh instance per call, and older ones get the shared field.
	 */
	public static Drawable get_bg_conversation_footer_layout_middle() {

		Drawable drawable = null;

		try {

			BitmapDrawable bmDrawable = null;

			if (bg_conversation_footer_layout_middle == null) {

				// The cast below throws ClassCastException if this resource is not a bitmap; the
				// catch then sends control to the theme branch.
				if (GtokApplication.SDK_INT <= 10) {

					bmDrawable = (BitmapDrawable) sRes
							.getDrawable(ThemesLoader.RES_BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE);
					drawable = bmDrawable;
					// Applied after the assignment, so the returned drawable and bmDrawable are
					// the same object and the tiling takes effect on what the caller receives.
					bmDrawable.setTileModeX(Shader.TileMode.REPEAT);

				} else {

					drawable = sRes
							.getDrawable(ThemesLoader.RES_BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE);

				}

				// Returning here skips the theme branch, which only runs when a theme drawable is
				// set or the lookup above failed.
				return drawable;

			}

		} catch (Exception e) {
			// a failed resource lookup falls through to the theme drawable below
		}

		// Reached when the field is set, or when the resource lookup threw; in the second case the
		// field's current value is used as it is.
		if (GtokApplication.SDK_INT <= 10) {

			drawable = bg_conversation_footer_layout_middle;

		} else {

			// newDrawable builds a separate Drawable over the same constant state, so each caller
			// gets its own bounds and callback while sharing the bitmap.
			drawable = bg_conversation_footer_layout_middle
					.getConstantState().newDrawable();

		}

		return drawable;
				
	}
	
	public static Drawable get_bg_conversation_footer_layout_right() {
		
		Drawable drawable = null;
		
		if (bg_conversation_footer_layout_right == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_FOOTER_LAYOUT_RIGHT);			
		} else {
			drawable = bg_conversation_footer_layout_right;
		}
		
		return drawable;		
	}
	
	/**
	 * Returns the plain resource when neither smiley state is themed. If at least one is themed,
	 * builds a state list where each missing state falls back to its own resource, so a theme can
	 * replace just one state.
	 */
	public static Drawable get_ic_smileys() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (ic_smileys_enabled == null && ic_smileys_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_IC_SMILEYS);

		} else {

			// A new StateListDrawable is built on every call, so views never share the list's
			// current state.
			states = new StateListDrawable();

			// Pressed goes in first: STATE_ENABLED matches everything and would otherwise always
			// win.
			if (ic_smileys_pressed != null) {
				states.addState(STATE_PRESSED, ic_smileys_pressed);
			} else {
				states.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_IC_SMILEYS_PRESSED));
			}

			if (ic_smileys_enabled != null) {
				states.addState(STATE_ENABLED, ic_smileys_enabled);
			} else {
				states.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_IC_SMILEYS_ENABLED));
			}

			drawable = states;

		}

		return drawable;

	}
	
	/**
	 * Shared themed instance or resource fallback, as in
	 * get_bg_conversation_bubble_openchats_land.
	 */
	public static Drawable get_input_conversation() {
		
		Drawable drawable = null;
		
		if (input_conversation == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_INPUT_CONVERSATION);			
		} else {
			drawable = input_conversation;
		}
		
		return drawable;		
	}

	/**
	 * Same rules as get_ic_smileys: resource when both states are unthemed, otherwise a per-call
	 * state list with pressed before enabled and per-state resource fallback.
	 */
	public static Drawable get_button_conversation_footer_send() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (button_conversation_footer_send_enabled == null
				&& button_conversation_footer_send_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_FOOTER_SEND);

		} else {

			states = new StateListDrawable();

			// Pressed must precede the catch-all enabled entry, or the pressed image never shows.
			if (button_conversation_footer_send_pressed != null) {
				states.addState(STATE_PRESSED,
						button_conversation_footer_send_pressed);
			} else {
				states.addState(
						STATE_PRESSED,
						sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_FOOTER_SEND_PRESSED));
			}

			if (button_conversation_footer_send_enabled != null) {
				states.addState(STATE_ENABLED,
						button_conversation_footer_send_enabled);
			} else {
				states.addState(
						STATE_ENABLED,
						sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_FOOTER_SEND_ENABLED));
			}

			drawable = states;

		}

		return drawable;

	}	
	
	public static Drawable get_bg_conversation_footer_gowings_bg() {
		
		Drawable drawable = null;
		
		if (bg_conversation_footer_gowings_bg == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_FOOTER_GOWINGS_BG);			
		} else {
			drawable = bg_conversation_footer_gowings_bg;
		}
		
		return drawable;		
	}
		
	public static Drawable get_ic_conversation_loading() {
		
		Drawable drawable = null;
		
		if (ic_conversation_loading == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_LOADING);			
		} else {
			drawable = ic_conversation_loading;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_loading_map() {
		
		Drawable drawable = null;
		
		if (ic_conversation_loading_map == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_LOADING_MAP);			
		} else {
			drawable = ic_conversation_loading_map;
		}
		
		return drawable;		
	}
	
	/**
	 * Same state-list rules as get_ic_smileys for the location error button.
	 */
	public static Drawable get_button_conversation_location_error() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (button_conversation_location_error_enabled == null
				&& button_conversation_location_error_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_LOCATION_ERROR);

		} else {

			states = new StateListDrawable();

			// Order matters: the empty-set enabled entry added first would shadow this one.
			if (button_conversation_location_error_pressed != null) {
				states.addState(STATE_PRESSED,
						button_conversation_location_error_pressed);
			} else {
				states.addState(
						STATE_PRESSED,
						sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_LOCATION_ERROR_PRESSED));
			}

			if (button_conversation_location_error_enabled != null) {
				states.addState(STATE_ENABLED,
						button_conversation_location_error_enabled);
			} else {
				states.addState(
						STATE_ENABLED,
						sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_LOCATION_ERROR_ENABLED));
			}

			drawable = states;

		}

		return drawable;

	}
	
	public static Drawable get_ic_conversation_location_error_recharge() {		
		Drawable drawable = null;		
		if (ic_conversation_location_error_recharge == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_LOCATION_ERROR_RECHARGE);			
		} else {
			drawable = ic_conversation_location_error_recharge;
		}		
		return drawable;		
	}
	
	/**
	 * Same state-list rules as get_ic_smileys for the reload button.
	 */
	public static Drawable get_button_reload() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (button_reload_enabled == null
				&& button_reload_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_BUTTON_RELOAD);

		} else {

			states = new StateListDrawable();

			// Pressed first, for the same first-match reason as the other buttons.
			if (button_reload_pressed != null) {
				states.addState(STATE_PRESSED,
						button_reload_pressed);
			} else {
				states.addState(
						STATE_PRESSED,
						sRes.getDrawable(ThemesLoader.RES_BUTTON_RELOAD_PRESSED));
			}

			if (button_reload_enabled != null) {
				states.addState(STATE_ENABLED,
						button_reload_enabled);
			} else {
				states.addState(
						STATE_ENABLED,
						sRes.getDrawable(ThemesLoader.RES_BUTTON_RELOAD_ENABLED));
			}

			drawable = states;

		}

		return drawable;

	}
	
	/**
	 * A themed drawable is copied through its constant state so each row gets its own instance;
	 * rows drawn at different sizes would otherwise resize one another.
	 */
	public static Drawable get_bg_conversation_row_date_left() {
		
		Drawable drawable = null;
		
		if (bg_conversation_row_date_left == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_ROW_DATE_LEFT);			
		} else {
			drawable = bg_conversation_row_date_left.getConstantState().newDrawable();
		}
		
		return drawable;		
	}
	
	/**
	 * Per-call copy of the themed drawable, as in get_bg_conversation_row_date_left.
	 */
	public static Drawable get_bg_conversation_row_date_right() {
		
		Drawable drawable = null;
		
		if (bg_conversation_row_date_right == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_ROW_DATE_RIGHT);			
		} else {
			drawable = bg_conversation_row_date_right.getConstantState().newDrawable();
		}
		
		return drawable;		
	}
	
	/**
	 * Row backgrounds are handed out as separate instances sharing one constant state, since many
	 * rows show at once with different bounds.
	 */
	public static Drawable get_bg_conversation_row() {
		
		Drawable drawable = null;
		
		if (bg_conversation_row == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_ROW);			
		} else {
			drawable = bg_conversation_row.getConstantState().newDrawable();
		}
		
		return drawable;		
	}
	
	public static Drawable get_bg_photo_conv() {
		
		Drawable drawable = null;
		
		if (bg_photo_conv == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_PHOTO_CONV);			
		} else {
			drawable = bg_photo_conv;
		}
		
		return drawable;		
	}

	public static Drawable get_ic_clip_left() {
		
		Drawable drawable = null;
		
		if (ic_clip_left == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CLIP_LEFT);			
		} else {
			drawable = ic_clip_left;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_clip_right() {
		
		Drawable drawable = null;
		
		if (ic_clip_right == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CLIP_RIGHT);			
		} else {
			drawable = ic_clip_right;
		}
		
		return drawable;		
	}
	
	/**
	 * One of six numbered not-found variants; each resolves independently, so a theme may set any
	 * subset.
	 */
	public static Drawable get_ic_conversation_image_not_found_gowing01() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_not_found_gowing01 == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING01);			
		} else {
			drawable = ic_conversation_image_not_found_gowing01;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_image_not_found_gowing02() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_not_found_gowing02 == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING02);			
		} else {
			drawable = ic_conversation_image_not_found_gowing02;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_image_not_found_gowing03() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_not_found_gowing03 == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING03);			
		} else {
			drawable = ic_conversation_image_not_found_gowing03;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_image_not_found_gowing04() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_not_found_gowing04 == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING04);			
		} else {
			drawable = ic_conversation_image_not_found_gowing04;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_image_not_found_gowing05() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_not_found_gowing05 == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING05);			
		} else {
			drawable = ic_conversation_image_not_found_gowing05;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_image_not_found_gowing06() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_not_found_gowing06 == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING06);			
		} else {
			drawable = ic_conversation_image_not_found_gowing06;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_location_error_gowing() {
		
		Drawable drawable = null;
		
		if (ic_conversation_location_error_gowing == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_LOCATION_ERROR_GOWING);			
		} else {
			drawable = ic_conversation_location_error_gowing;
		}
		
		return drawable;		
	}
	
	/**
	 * The hq and land variants are separate fields, so a theme can set one without the others and
	 * the rest fall back to resources.
	 */
	public static Drawable get_ic_conversation_image_loading_hq() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_loading_hq == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_LOADING_HQ);			
		} else {
			drawable = ic_conversation_image_loading_hq;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_image_loading_land_hq() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_loading_land_hq == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_LOADING_LAND_HQ);			
		} else {
			drawable = ic_conversation_image_loading_land_hq;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_image_loading_land() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_loading_land == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_LOADING_LAND);			
		} else {
			drawable = ic_conversation_image_loading_land;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_image_loading() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_loading == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_LOADING);			
		} else {
			drawable = ic_conversation_image_loading;
		}
		
		return drawable;		
	}

	public static Drawable get_ic_conversation_image_not_found_land() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_not_found_land == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_NOT_FOUND_LAND);			
		} else {
			drawable = ic_conversation_image_not_found_land;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_conversation_image_not_found() {
		
		Drawable drawable = null;
		
		if (ic_conversation_image_not_found == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_IMAGE_NOT_FOUND);			
		} else {
			drawable = ic_conversation_image_not_found;
		}
		
		return drawable;		
	}
	
	/**
	 * Same state-list rules as get_ic_smileys for the audio cassette icon.
	 */
	public static Drawable get_ic_conversation_audio_cassette() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (ic_conversation_audio_cassette_enabled == null
				&& ic_conversation_audio_cassette_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_AUDIO_CASSETTE);

		} else {

			states = new StateListDrawable();

			// Pressed before enabled, since the first matching entry wins.
			if (ic_conversation_audio_cassette_pressed != null) {
				states.addState(STATE_PRESSED,
						ic_conversation_audio_cassette_pressed);
			} else {
				states.addState(
						STATE_PRESSED,
						sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_AUDIO_CASSETTE_PRESSED));
			}

			if (ic_conversation_audio_cassette_enabled != null) {
				states.addState(STATE_ENABLED,
						ic_conversation_audio_cassette_enabled);
			} else {
				states.addState(
						STATE_ENABLED,
						sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_AUDIO_CASSETTE_ENABLED));
			}

			drawable = states;

		}

		return drawable;

	}
	
	public static Drawable get_ic_conversation_audio_cassette_not_found() {
		
		Drawable drawable = null;
		
		if (ic_conversation_audio_cassette_not_found == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_AUDIO_CASSETTE_NOT_FOUND);			
		} else {
			drawable = ic_conversation_audio_cassette_not_found;
		}
		
		return drawable;		
	}
	
	/**
	 * Same state-list rules as get_ic_smileys for the map icon.
	 */
	public static Drawable get_ic_conversation_map() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (ic_conversation_map_enabled == null
				&& ic_conversation_map_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MAP);

		} else {

			states = new StateListDrawable();

			// Pressed before enabled, since the first matching entry wins.
			if (ic_conversation_map_pressed != null) {
				states.addState(STATE_PRESSED,
						ic_conversation_map_pressed);
			} else {
				states.addState(
						STATE_PRESSED,
						sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MAP_PRESSED));
			}

			if (ic_conversation_map_enabled != null) {
				states.addState(STATE_ENABLED,
						ic_conversation_map_enabled);
			} else {
				states.addState(
						STATE_ENABLED,
						sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MAP_ENABLED));
			}

			drawable = states;

		}

		return drawable;

	}
	
	/**
	 * Same state-list rules as get_ic_smileys for the video icon.
	 */
	public static Drawable get_ic_conversation_video() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (ic_conversation_video_enabled == null
				&& ic_conversation_video_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_VIDEO);

		} else {

			states = new StateListDrawable();

			// Pressed before enabled, since the first matching entry wins.
			if (ic_conversation_video_pressed != null) {
				states.addState(STATE_PRESSED,
						ic_conversation_video_pressed);
			} else {
				states.addState(
						STATE_PRESSED,
						sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_VIDEO_PRESSED));
			}

			if (ic_conversation_video_enabled != null) {
				states.addState(STATE_ENABLED,
						ic_conversation_video_enabled);
			} else {
				states.addState(
						STATE_ENABLED,
						sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_VIDEO_ENABLED));
			}

			drawable = states;

		}

		return drawable;

	}
	
	public static Drawable get_ic_conversation_video_not_found() {
		
		Drawable drawable = null;
		
		if (ic_conversation_video_not_found == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_VIDEO_NOT_FOUND);			
		} else {
			drawable = ic_conversation_video_not_found;
		}
		
		return drawable;		
	}
	
	public static Drawable get_bg_conversation_open_chats_land() {
		
		Drawable drawable = null;
		
		if (bg_conversation_open_chats_land == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_OPEN_CHATS_LAND);			
		} else {
			drawable = bg_conversation_open_chats_land;
		}
		
		return drawable;		
	}
	
	/**
	 * Themed value is copied per call through its constant state, so each user can set its own
	 * bounds without affecting the others.
	 */
	public static Drawable get_bg_sound_recorder_and_player() {
		
		Drawable drawable = null;
		
		if (bg_sound_recorder_and_player == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_SOUND_RECORDER_AND_PLAYER);			
		} else {
			drawable = bg_sound_recorder_and_player.getConstantState().newDrawable();
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_sound_rec_background() {
		
		Drawable drawable = null;
		
		if (ic_sound_rec_background == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_SOUND_REC_BACKGROUND);			
		} else {
			drawable = ic_sound_rec_background;
		}
		
		return drawable;		
	}
	
	public static Drawable get_ic_sound_rec_light() {
		
		Drawable drawable = null;
		
		if (ic_sound_rec_light == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_SOUND_REC_LIGHT);			
		} else {
			drawable = ic_sound_rec_light;
		}
		
		return drawable;		
	}

	public static Drawable get_bg_sound_counter_num_fliper() {
		
		Drawable drawable = null;
		
		if (bg_sound_counter_num_fliper == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_SOUND_COUNTER_NUM_FLIPER);			
		} else {
			drawable = bg_sound_counter_num_fliper;
		}
		
		return drawable;		
	}
	
	public static Drawable get_bg_sound_counter_border() {
		
		Drawable drawable = null;
		
		if (bg_sound_counter_border == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_SOUND_COUNTER_BORDER);			
		} else {
			drawable = bg_sound_counter_border;
		}
		
		return drawable;		
	}
	
	public static Drawable get_bg_sound_menu_verticalbar() {
		
		Drawable drawable = null;
		
		if (bg_sound_menu_verticalbar == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_SOUND_MENU_VERTICALBAR);			
		} else {
			drawable = bg_sound_menu_verticalbar;
		}
		
		return drawable;		
	}
	
	/**
	 * Shared themed instance or resource fallback; callers that resize or tint it affect every
	 * other user of the themed drawable.
	 */
	public static Drawable get_bg_sound_menu() {
		
		Drawable drawable = null;
		
		if (bg_sound_menu == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_SOUND_MENU);			
		} else {
			drawable = bg_sound_menu;
		}
		
		return drawable;		
	}

}
