package com.brivaria.gochat.themes;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import com.brivaria.gochat.GtokApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Holds the static theme drawables and the getters that return each drawable, falling back to
 * the default resource when no theme drawable has been loaded.
 */
public class ThemesHelper {
	
	public static Drawable img_ribbon_top_effect;
	public static Drawable bg_logging_1;
	public static Drawable bg_logging_2;
	public static Drawable bg_logging_3;
	public static Drawable bg_logging_4;
	public static Drawable bg_logging_5;
	public static Drawable bg_logging_6;
	public static Drawable bg_logging_7;
	public static Drawable bg_logging_8;
	public static Drawable bg_logging_logo;
	public static Drawable button_protocol_logging_and_header_enabled;
	public static Drawable img_ribbon;
	public static Drawable button_protocol_logging_and_header_pressed;
	public static Drawable bg_friendlist_header_right;
	public static Drawable bg_friendlist_header_left;
	public static Drawable bg_friendlist_header_middle;
	public static Drawable bg_friendlist_header_middle_with_drawer;
	public static Drawable ic_friendlist_header_arrow_up;
	public static Drawable ic_friendlist_header_arrow_down;
	public static Drawable ic_friendlist_header_reconnect;
	public static Drawable ic_header_connected;
	public static Drawable ic_header_idle;
	public static Drawable ic_header_disconnected;
	public static Drawable anim_reconnecting_1;
	public static Drawable anim_reconnecting_2;
	public static Drawable anim_reconnecting_3;
	public static Drawable bg_header_land_ad_separator;
	public static Drawable bg_header_ad_land;
	public static Drawable bg_friendlist_dragbar_enabled;
	public static Drawable bg_friendlist_dragbar_pressed;
	public static Drawable ic_drawer_notification_no_messages;
	public static Drawable ic_drawer_notification_new_messages;
	public static Drawable bg_more_options_bar;
	public static Drawable button_more_options_enabled;
	public static Drawable button_more_options_pressed;
	public static Drawable ic_more_options_automessages;
	public static Drawable ic_more_options_edit;
	public static Drawable ic_more_options_settings;
	public static Drawable ic_more_options_themes;
	public static Drawable ic_more_options_disconnect;
	public static Drawable bg_more_options_bar_land;
	public static Drawable bg_friendlist_nofriends_chatlist_landscape;
	public static Drawable bg_friendlist_nofriends_openchats_landscape;
	public static Drawable bg_friendlist_nofriends_chatlist;
	public static Drawable bg_friendlist_ad;
	public static Drawable bg_friendlist_stripe;
	public static Drawable bg_scroll_bar;
	public static Drawable input_searchbox;
	public static Drawable ic_clear_text;
	public static Drawable ic_search;

	public static final int[] STATE_ENABLED = new int[0];
	public static final int[] STATE_PRESSED = {android.R.attr.state_pressed};

	private static GtokApplication sApp = GtokApplication.getInstance();
	private static Resources sRes = sApp.getResources();

	// BitmapDrawable(Resources, Bitmap) is looked up by reflection, cached after the first use
	private static Constructor<BitmapDrawable> sBitmapDrawableResBitmapConstructor = null;
	private static Class<?>[] sBitmapDrawableResBitmapSignature = {Resources.class, Bitmap.class};

	/**
	 * Reads a plain bitmap from the BLOB in resColumn. A NULL cell gives null, so the getter for
	 * that slot falls back to the built-in resource. A column name missing from the cursor makes
	 * getColumnIndex return -1 and getBlob fail.
	 */
	private static Drawable loadDrawable(Cursor cursor, String resColumn) {
		byte[] resBytes = cursor.getBlob(cursor.getColumnIndex(resColumn));
		Drawable res;
		if (resBytes == null) {
			res = null;
		}
		else {
			// If the bytes cannot be decoded, bmp is null and that null is passed on to
			// getBitmapDrawable.
			Bitmap bmp = BitmapFactory.decodeByteArray(resBytes, 0, resBytes.length);
			res = getBitmapDrawable(sApp.getResources(), bmp);
		}
		return res;
	}

	/**
	 * Wraps a bitmap in a BitmapDrawable. On SDK_INT above 3 it uses the (Resources, Bitmap)
	 * constructor through reflection; otherwise it uses the single-argument constructor.
	 * Reflection failures are printed and give a null result rather than throwing.
	 */
	private static Drawable getBitmapDrawable(Resources res, Bitmap bmp) {
		Drawable d = null;
		try {
			// SDK_INT 3 and below take the plain constructor, so the reflective lookup is never
			// tried there.
			if (GtokApplication.SDK_INT > 3) {
				// The constructor is looked up only once, and every later call reuses the cached
				// value. After a failed lookup the field stays null, so the next call looks it up
				// again.
				if (sBitmapDrawableResBitmapConstructor == null) {
					try {
						sBitmapDrawableResBitmapConstructor = BitmapDrawable.class
								.getConstructor(sBitmapDrawableResBitmapSignature);
					}
					catch (NoSuchMethodException e) {
						e.printStackTrace();
						sBitmapDrawableResBitmapConstructor = null;
					}
					catch (SecurityException e) {
						e.printStackTrace();
						sBitmapDrawableResBitmapConstructor = null;
					}
				}
				// If the lookup above failed, the field is still null here. This line then throws
				// NullPointerException, which none of the catches below handle.
				d = sBitmapDrawableResBitmapConstructor.newInstance(res, bmp);
			}
			else {
				d = new BitmapDrawable(bmp);
			}
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return d;
	}

	// type: 1 plain bitmap, 2 nine-patch, 3 tiled in both axes, 4 tiled in X, 5 tiled in Y
	private static Drawable loadBackground(Cursor cursor, String resColumn, String typeColumn, String chunkColumn) {
		Drawable res = null;
		byte[] resBytes = cursor.getBlob(cursor.getColumnIndex(resColumn));
		if (resBytes == null) {
			res = null;
		}
		else {
			byte[] chunk = cursor.getBlob(cursor.getColumnIndex(chunkColumn));
			// getInt returns the stored integer. A NULL type cell reads as 0, which matches no
			// case and gives null.
			int type = cursor.getInt(cursor.getColumnIndex(typeColumn));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = true;
			Bitmap bmp = BitmapFactory.decodeByteArray(resBytes, 0, resBytes.length, options);
			switch (type) {
				case 1:
					res = getBitmapDrawable(sApp.getResources(), bmp);
					break;
				case 2:
					try {
						// The padding Rect comes from the serialized chunk itself. The same chunk
						// bytes are also passed to NinePatchDrawable, so both must describe this
						// bitmap.
						NinePatchChunk npc = NinePatchChunk.deserialize(chunk);
						res = new NinePatchDrawable(sApp.getResources(), bmp, chunk, npc.mPaddings, null);
						break;
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.d("GoChatLib",
								" IMPORTANT There is bad ninepatch in the theme in column : " + resColumn
								+ " . It is necesary to fix it !!!");
						res = new NinePatchDrawable(sApp.getResources(), bmp, chunk, new Rect(), null);
						break;
					}
				case 3:
					// Tiled types use the single-argument constructor, so density from Resources
					// is not applied, unlike type 1.
					res = new BitmapDrawable(bmp);
					((BitmapDrawable) res).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					break;
				case 4:
					res = new BitmapDrawable(bmp);
					((BitmapDrawable) res).setTileModeX(Shader.TileMode.REPEAT);
					break;
				case 5:
					res = new BitmapDrawable(bmp);
					((BitmapDrawable) res).setTileModeY(Shader.TileMode.REPEAT);
					break;
				default:
					break;
			}
		}
		return res;
	}
	
	public static Drawable get_img_ribbon_top_effect() {
		return (img_ribbon_top_effect == null)?
					sRes.getDrawable(ThemesLoader.RES_IMG_RIBBON_TOP_EFFECT) :
					img_ribbon_top_effect;
		
	}
	
	public static Drawable get_img_ribbon() {
		return (img_ribbon == null)?
					sRes.getDrawable(ThemesLoader.RES_IMG_RIBBON) :
					img_ribbon;
		
	}
	
	public static Drawable get_bg_logging_1() {
		return (bg_logging_1 == null)? 
					sRes.getDrawable(ThemesLoader.RES_BG_LOGGING_1) :
					bg_logging_1;
	}
	
	public static Drawable get_bg_logging_2() {
		return (bg_logging_2 == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_LOGGING_2) :
					bg_logging_2;
	}
	
	public static Drawable get_bg_logging_3() {
		return (bg_logging_3 == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_LOGGING_3) :
					bg_logging_3;
	}
	
	public static Drawable get_bg_logging_4() {
		return (bg_logging_4 == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_LOGGING_4) :
					bg_logging_4;
	}
	
	public static Drawable get_bg_logging_5() {
		return (bg_logging_5 == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_LOGGING_5) :
					bg_logging_5;
	}
	
	public static Drawable get_bg_logging_6() {
		return (bg_logging_6 == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_LOGGING_6) :
					bg_logging_6;
	}
	
	public static Drawable get_bg_logging_7() {
		return (bg_logging_7 == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_LOGGING_7) :
					bg_logging_7;
	}
	
	public static Drawable get_bg_logging_8() {
		return (bg_logging_8 == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_LOGGING_8) :
					bg_logging_8;
	}
	
	public static Drawable get_bg_logging_logo() {
		return (bg_logging_logo == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_LOGGING_LOGO) :
					bg_logging_logo;
	}
	
	/**
	 * With neither state themed, the built-in selector is returned unchanged. If only one state is
	 * themed, the other state is taken from its own built-in resource, so partial themes still
	 * work.
	 */
	public static Drawable get_button_protocol_logging_and_header() {
		if ((button_protocol_logging_and_header_enabled == null) &&
			(button_protocol_logging_and_header_pressed == null))
		{
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER);
		}
		else {
			StateListDrawable drawable = new StateListDrawable();
			
			if (button_protocol_logging_and_header_pressed == null) {
				// Pressed must be added before enabled. STATE_ENABLED is an empty set that matches
				// every state, and StateListDrawable uses the first match, so adding it first
				// would hide the pressed image.
				drawable.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER_PRESSED));
			}
			else {
				drawable.addState(STATE_PRESSED, button_protocol_logging_and_header_pressed);
			}
			
			if (button_protocol_logging_and_header_enabled == null) {
				drawable.addState(STATE_ENABLED,  sRes.getDrawable(ThemesLoader.RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER_ENABLED));
			}
			else {
				drawable.addState(STATE_ENABLED, button_protocol_logging_and_header_enabled);
			}
			return drawable;
		}
		
	}
	
	
	/**
	 * For the built-in image on SDK 10 and below, horizontal repeat is set here in code. On later
	 * versions the resource is used as it is.
	 */
	public static Drawable get_bg_friendlist_header_middle() {
		if (bg_friendlist_header_middle == null) {
			Drawable d;
			// getDrawable on a non-bitmap resource makes this cast throw ClassCastException. The
			// null check below does not cover that case, unlike the try and catch in
			// get_bg_friendlist_stripe.
			if (GtokApplication.SDK_INT <= 10) {
				BitmapDrawable bd = (BitmapDrawable) sRes.
						getDrawable(ThemesLoader.RES_BG_FRIENDLIST_HEADER_MIDDLE);
				if (bd != null) {
					bd.setTileModeX(Shader.TileMode.REPEAT);
					d = bd;
				}
				else {
					d = sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_HEADER_MIDDLE);
				}
			}
			else {
				d = sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_HEADER_MIDDLE);
			}
			
			return d;
		}
		else {
			// On SDK 10 and below, the shared themed instance is returned directly, so every
			// caller gets the same object. On later versions each caller gets its own copy from
			// the constant state.
			if (GtokApplication.SDK_INT <= 10) {
				return bg_friendlist_header_middle;
			}
			else {
				return bg_friendlist_header_middle.getConstantState().newDrawable();
			}
		}
	}
	
	
	public static Drawable get_bg_friendlist_header_right() {
		return (bg_friendlist_header_right == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_HEADER_RIGHT) :
					bg_friendlist_header_right;
					
	}
	
	
	public static Drawable get_bg_friendlist_header_left() {
		return (bg_friendlist_header_left == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_HEADER_LEFT) :
					bg_friendlist_header_left;
	}
	
	public static Drawable get_bg_friendlist_header_middle_with_drawer() {
		return (bg_friendlist_header_middle_with_drawer == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_HEADER_MIDDLE_WITH_DRAWER) :
					bg_friendlist_header_middle_with_drawer;
	}
	
	public static Drawable get_ic_friendlist_header_arrow_down() {
		return (ic_friendlist_header_arrow_down == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_FRIENDLIST_HEADER_ARROW_DOWN) :
					ic_friendlist_header_arrow_down;
	}
	
	public static Drawable get_ic_friendlist_header_arrow_up() {
		return (ic_friendlist_header_arrow_up == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_FRIENDLIST_HEADER_ARROW_UP) :
					ic_friendlist_header_arrow_up;
	}
	
	public static Drawable get_ic_friendlist_header_reconnect() {
		return (ic_friendlist_header_reconnect == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_FRIENDLIST_HEADER_RECONNECT) :
					ic_friendlist_header_reconnect;
	}
	
	/**
	 * The built-in animation is used only when none of the three frames is themed. Otherwise a
	 * looping animation is built, mixing themed frames with built-in ones.
	 */
	public static Drawable get_anim_reconnecting() {
		if ((anim_reconnecting_1 == null) && (anim_reconnecting_2 == null) && (anim_reconnecting_3 == null)) {
			return sRes.getDrawable(ThemesLoader.RES_ANIM_RECONNECTING);
		}
		else {
			AnimationDrawable animation = new AnimationDrawable();
			// Each frame is shown for 200 ms, so one full loop of the three frames takes 600 ms.
			animation.addFrame(get_anim_reconnecting_1(), 200);
			animation.addFrame(get_anim_reconnecting_2(), 200);
			animation.addFrame(get_anim_reconnecting_3(), 200);
			animation.setOneShot(false);
			return animation;
		}
	}
	
	private static Drawable get_anim_reconnecting_1() {
		return anim_reconnecting_1 == null ?
				sRes.getDrawable(ThemesLoader.RES_ANIM_RECONNECTING_1) :
				anim_reconnecting_1;
	}
	
	private static Drawable get_anim_reconnecting_2() {
		return anim_reconnecting_2 == null ?
				sRes.getDrawable(ThemesLoader.RES_ANIM_RECONNECTING_2) :
				anim_reconnecting_2;
	}
	
	private static Drawable get_anim_reconnecting_3() {
		return anim_reconnecting_3 == null ?
				sRes.getDrawable(ThemesLoader.RES_ANIM_RECONNECTING_3) :
				anim_reconnecting_3;
	}
	
	public static Drawable get_ic_header_connected() {
		return (ic_header_connected == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_HEADER_CONNECTED) :
					ic_header_connected;
	}
	
	public static Drawable get_ic_header_idle() {
		return (ic_header_idle == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_HEADER_IDLE) :
					ic_header_idle;
	}
	
	public static Drawable get_ic_header_disconnected() {
		return (ic_header_disconnected == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_HEADER_DISCONNECTED) :
					ic_header_disconnected;
	}
	
	public static Drawable get_bg_header_land_ad_separator() {
		return (bg_header_land_ad_separator == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_HEADER_LAND_AD_SEPARATOR) :
					bg_header_land_ad_separator;
	}
	
	public static Drawable get_bg_header_ad_land() {
		return (bg_header_ad_land == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_HEADER_AD_LAND) :
					bg_header_ad_land;
	}
	
	public static Drawable get_bg_friendlist_dragbar() {
		if ((bg_friendlist_dragbar_enabled == null) && (bg_friendlist_dragbar_pressed == null)) {
			return sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_DRAGBAR);
		}
		else {
			StateListDrawable drawable = new StateListDrawable();
			
			if (bg_friendlist_dragbar_pressed == null) {
				drawable.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_DRAGBAR_PRESSED));
			}
			else {
				drawable.addState(STATE_PRESSED, bg_friendlist_dragbar_pressed);
			}
			
			if (bg_friendlist_dragbar_enabled == null) {
				drawable.addState(STATE_ENABLED,  sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_DRAGBAR_ENABLED));
			}
			else {
				drawable.addState(STATE_ENABLED, bg_friendlist_dragbar_enabled);
			}
			
			return drawable;
		}
	}
	
	public static Drawable get_ic_drawer_notification_new_messages() {
		return (ic_drawer_notification_new_messages == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_DRAWER_NOTIFICATION_NEW_MESSAGES) :
					ic_drawer_notification_new_messages;
	}
	
	public static Drawable get_ic_drawer_notification_no_messages() {
		return (ic_drawer_notification_no_messages == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_DRAWER_NOTIFICATION_NO_MESSAGES) :
					ic_drawer_notification_no_messages;
	}
	
	/**
	 * The themed bar is copied on every call, so callers never share a single instance.
	 */
	public static Drawable get_bg_more_options_bar() {
		return (bg_more_options_bar == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_MORE_OPTIONS_BAR) :
					bg_more_options_bar.getConstantState().newDrawable();
	}
	
	public static Drawable get_button_more_options() {
		if ((button_more_options_enabled == null) && (button_more_options_pressed == null)) {
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_MORE_OPTIONS);
		}
		else {
			StateListDrawable drawable = new StateListDrawable();
			
			if (button_more_options_pressed == null) {
				drawable.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_MORE_OPTIONS_PRESSED));
			}
			else {
				// Themed states are copied with newDrawable. This stops the selector's state
				// changes from reaching the shared static drawable used elsewhere.
				drawable.addState(STATE_PRESSED, 
						button_more_options_pressed.getConstantState().newDrawable());
			}
			
			if (button_more_options_enabled == null) {
				drawable.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_MORE_OPTIONS_ENABLED));
			}
			else {
				drawable.addState(STATE_ENABLED, 
						button_more_options_enabled.getConstantState().newDrawable());
			}
			
			return drawable;
		}
	}
	
	public static Drawable get_ic_more_options_edit() {
		return (ic_more_options_edit == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_MORE_OPTIONS_EDIT) :
					ic_more_options_edit;
	}
	
	public static Drawable get_ic_more_options_automessages() {
		return (ic_more_options_automessages == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_MORE_OPTIONS_AUTOMESSAGES) :
					ic_more_options_automessages;
	}
	
	public static Drawable get_ic_more_options_settings() {
		return (ic_more_options_settings == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_MORE_OPTIONS_SETTINGS) :
					ic_more_options_settings;
	}
	
	public static Drawable get_ic_more_options_disconnect() {
		return (ic_more_options_disconnect == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_MORE_OPTIONS_DISCONNECT) :
					ic_more_options_disconnect;
	}
	
	public static Drawable get_ic_more_options_themes() {
		return (ic_more_options_themes == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_MORE_OPTIONS_THEMES) :
					ic_more_options_themes;
	}
	
	public static Drawable get_bg_more_options_bar_land() {
		return (bg_more_options_bar_land == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_MORE_OPTIONS_BAR_LAND) :
					bg_more_options_bar_land;
	}
	
	public static Drawable get_bg_friendlist_nofriends_chatlist_landscape() {
		return (bg_friendlist_nofriends_chatlist_landscape == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_NOFRIENDS_CHATLIST_LANDSCAPE) :
					bg_friendlist_nofriends_chatlist_landscape;
	}
	
	public static Drawable get_bg_friendlist_nofriends_openchats_landscape() {
		return (bg_friendlist_nofriends_openchats_landscape == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_NOFRIENDS_OPENCHATS_LANDSCAPE) :
					bg_friendlist_nofriends_openchats_landscape;
	}
	
	public static Drawable get_bg_friendlist_nofriends_chatlist() {
		return (bg_friendlist_nofriends_chatlist == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_NOFRIENDS_CHATLIST) :
					bg_friendlist_nofriends_chatlist;
	}
	
	public static Drawable get_bg_friendlist_ad() {
		return (bg_friendlist_ad == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_AD) :
					bg_friendlist_ad;
	}
	
	/**
	 * This follows the same rules as get_bg_friendlist_header_middle. If the built-in stripe is
	 * not a BitmapDrawable, it is fetched again and used without tiling.
	 */
	public static Drawable get_bg_friendlist_stripe() {
		if (bg_friendlist_stripe == null) {
			Drawable d;
			if (GtokApplication.SDK_INT <= 10) {
				try {
					BitmapDrawable bd = (BitmapDrawable) sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_STRIPE);
					d = bd;
					// d and bd are the same object, so setting the tile mode after the assignment
					// still affects the returned drawable.
					bd.setTileModeX(Shader.TileMode.REPEAT);
				}
				catch (ClassCastException e) {
					d = sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_STRIPE);
				}
				
			}
			else {
				d = sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_STRIPE);
			}
			
			return d;
		}
		else {
			if (GtokApplication.SDK_INT <= 10) {
				return bg_friendlist_stripe;
			}
			else {
				return bg_friendlist_stripe.getConstantState().newDrawable();
			}
		}
	}
	
	public static Drawable get_bg_scroll_bar() {
		return (bg_scroll_bar == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_SCROLL_BAR) :
					bg_scroll_bar;
	}
	
	public static Drawable get_input_searchbox() {
		return (input_searchbox == null)?
					sRes.getDrawable(ThemesLoader.RES_INPUT_SEARCHBOX) :
					input_searchbox;
	}
	
	public static Drawable get_ic_search() {
		return (ic_search == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_SEARCH) :
					ic_search;
	}
	
	public static Drawable get_ic_clear_text() {
		return (ic_clear_text == null)?
					sRes.getDrawable(ThemesLoader.RES_IC_CLEAR_TEXT) :
					ic_clear_text;
	}
	

}
