package com.brivaria.gochat.themes;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import com.brivaria.gochat.R;

/**
 * Each themed image has a public static override field and a getter; the getter returns the
 * override when it is set and otherwise falls back to the packaged resource id held in
 * ThemesLoader. Plain getters hand back the same override instance on every call, so every caller
 * shares one Drawable and its state.
 */
public class ThemesHelper {
	/**
	 * Resolved once, during class initialisation, so sApp must already be available the first time
	 * any member of this class is touched.
	 */
	private static Resources sRes = sApp.getResources();
	
	/**
	 * An empty state set matches every state, so StateListDrawable treats it as the catch-all; it
	 * must be the last state added, or it would shadow every entry that follows it.
	 */
	public final static int[] STATE_ENABLED = new int[] {};
	public final static int[] STATE_PRESSED = new int[] {android.R.attr.state_pressed};
	/**
	 * Matches only when the view is not enabled, not focused and not pressed. A disabled view that
	 * still holds focus or is being pressed is not matched here, and it drops through to whichever
	 * state is added later.
	 */
	public final static int[] STATE_DISABLED = new int[] {-android.R.attr.state_enabled, -android.R.attr.state_focused, -android.R.attr.state_pressed};
	
/** Get RES_BUTTON_SOUND_MENU_BLUE **/
// blue button
	public static Drawable button_sound_menu_blue_enabled;
	public static Drawable button_sound_menu_blue_pressed;
	
	/**
	 * Builds a StateListDrawable as soon as either override is set; the one that is missing falls
	 * back to its own packaged resource. When neither is set, it returns the single packaged
	 * resource instead.
	 */
	public static Drawable get_button_sound_menu_blue(){
		Drawable result = null;
		// If a theme overrides only one of the two states, it still gets a complete pressed/normal
		// pair.
		if (button_sound_menu_blue_enabled != null || button_sound_menu_blue_pressed != null){
			final StateListDrawable stateList = new StateListDrawable();

			result = stateList;

			// Pressed is added before the catch-all enabled entry, since StateListDrawable uses
			// the first entry that matches.
			if (button_sound_menu_blue_pressed == null){
				stateList.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_BLUE_PRESSED));
			} else {
				// newDrawable() on the constant state gives this list its own instance, so
				// repeated calls do not share bounds or state with the stored override. This
				// assumes the override has a constant state.
				stateList.addState(STATE_PRESSED, button_sound_menu_blue_pressed.getConstantState().newDrawable());
			}
			
			if (button_sound_menu_blue_enabled == null){
				stateList.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_BLUE_ENABLED));
			} else {
				stateList.addState(STATE_ENABLED, button_sound_menu_blue_enabled.getConstantState().newDrawable());
			}
		} else {
			result = sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_BLUE);
		}
		return result;
	}
/** Get RES_BUTTON_SOUND_MENU_RED **/
// red button
	public static Drawable button_sound_menu_red_enabled, button_sound_menu_red_pressed;
	
	/**
	 * Same pattern as the blue button, but the overrides are added as they are, without
	 * newDrawable(). Every list built here shares the one override instance, so a Drawable can end
	 * up attached to more than one view at a time.
	 */
	public static Drawable get_button_sound_menu_red(){
		Drawable result = null;
		if (button_sound_menu_red_enabled != null || button_sound_menu_red_pressed != null){
			final StateListDrawable stateList = new StateListDrawable();

			result = stateList;

			// Order matters: pressed first, then the catch-all.
			if (button_sound_menu_red_pressed == null){
				stateList.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_RED_PRESSED));
			} else {
				stateList.addState(STATE_PRESSED, button_sound_menu_red_pressed);
			}
			
			if (button_sound_menu_red_enabled == null){
				stateList.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_RED_ENABLED));
			} else {
				stateList.addState(STATE_ENABLED, button_sound_menu_red_enabled);
			}
		} else {
			result = sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_RED);
		}
		return result;
	}
	public static Drawable button_sound_menu_volume_control;
	
	/**
	 * Plain override-or-default getter. The override is returned as is, and each fallback call
	 * loads a fresh resource Drawable.
	 */
	public static Drawable get_button_sound_menu_volume_control(){
		return (button_sound_menu_volume_control == null) ? 
				sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_VOLUME_CONTROL) : 
					button_sound_menu_volume_control;
	}
	public static Drawable button_sound_menu_volume_progressbar;
	
	public static Drawable get_button_sound_menu_volume_progressbar(){
		return (button_sound_menu_volume_progressbar == null) ? 
			sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_VOLUME_PROGRESSBAR) : 
			button_sound_menu_volume_progressbar;
	}
	public static Drawable button_sound_menu_volume_tooltip;
	
	public static Drawable get_button_sound_menu_volume_tooltip(){
		return (button_sound_menu_volume_tooltip == null) ? 
			sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_VOLUME_TOOLTIP) : 
			button_sound_menu_volume_tooltip;
	}
	public static Drawable ic_sound_menu_delete;
	
	public static Drawable get_ic_sound_menu_delete(){
		return (ic_sound_menu_delete == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_DELETE) : 
			ic_sound_menu_delete;
	}
	public static Drawable ic_sound_menu_play;
	
	public static Drawable get_ic_sound_menu_play(){
		return (ic_sound_menu_play == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_PLAY) : 
			ic_sound_menu_play;
	}
	
	public static Drawable ic_sound_menu_rec;
	
	public static Drawable get_ic_sound_menu_rec(){
		return (ic_sound_menu_rec == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_REC) : 
			ic_sound_menu_rec;
	}
	
	public static Drawable ic_sound_menu_stop;
	
	public static Drawable get_ic_sound_menu_stop(){
		return (ic_sound_menu_stop == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_STOP) : 
			ic_sound_menu_stop;
	}
	public static Drawable img_sound_recorder_recorder;
	
	public static Drawable get_img_sound_recorder_recorder(){
		return (img_sound_recorder_recorder == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_RECORDER_RECORDER) : 
			img_sound_recorder_recorder;
	}
	public static Drawable ic_sound_menu_pause;
	
	public static Drawable get_ic_sound_menu_pause(){
		return (ic_sound_menu_pause == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_PAUSE) : 
			ic_sound_menu_pause;
	}
	public static Drawable ic_sound_menu_rewind;
	
	public static Drawable get_ic_sound_menu_rewind(){
		return (ic_sound_menu_rewind == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_REWIND) : 
			ic_sound_menu_rewind;
	}
	public static Drawable img_sound_viewer_tape_iris;
	
	public static Drawable get_img_sound_viewer_tape_iris(){
		return (img_sound_viewer_tape_iris == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_IRIS) : 
			img_sound_viewer_tape_iris;
	}
	public static Drawable img_sound_viewer_tape_wheel;
	
	public static Drawable get_img_sound_viewer_tape_wheel(){
		return (img_sound_viewer_tape_wheel == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_WHEEL) : 
			img_sound_viewer_tape_wheel;
	}
	public static Drawable img_sound_viewer_tape_mask_glass;
	
	public static Drawable get_img_sound_viewer_tape_mask_glass(){
		return (img_sound_viewer_tape_mask_glass == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_MASK_GLASS) : 
			img_sound_viewer_tape_mask_glass;
	}
	public static Drawable img_sound_viewer_tape_mask_cassette;
	
	public static Drawable get_img_sound_viewer_tape_mask_cassette(){
		return (img_sound_viewer_tape_mask_cassette == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_MASK_CASSETTE) : 
			img_sound_viewer_tape_mask_cassette;
	}
	public static Drawable img_sound_viewer_tape_whitewheels_left;
	
	public static Drawable get_img_sound_viewer_tape_whitewheels_left(){
		return (img_sound_viewer_tape_whitewheels_left == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_LEFT) : 
			img_sound_viewer_tape_whitewheels_left;
	}
	public static Drawable img_sound_viewer_tape_whitewheels_right;
	public static Drawable get_img_sound_viewer_tape_whitewheels_right(){
		return (img_sound_viewer_tape_whitewheels_right == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_RIGHT) : 
			img_sound_viewer_tape_whitewheels_right;
	}
	public static Drawable img_sound_viewer_tape_blacktape_left;
	
	public static Drawable get_img_sound_viewer_tape_blacktape_left(){
		return (img_sound_viewer_tape_blacktape_left == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_BLACKTAPE_LEFT) : 
			img_sound_viewer_tape_blacktape_left;
	}
	public static Drawable img_sound_viewer_tape_blacktape_right;
	
	public static Drawable get_img_sound_viewer_tape_blacktape_right(){
		return (img_sound_viewer_tape_blacktape_right == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_BLACKTAPE_RIGHT) : 
			img_sound_viewer_tape_blacktape_right;
	}
	public static Drawable img_sound_viewer_tape_background;
	
	public static Drawable get_img_sound_viewer_tape_background(){
		return (img_sound_viewer_tape_background == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_BACKGROUND) : 
			img_sound_viewer_tape_background;
	}
	public static Drawable button_preview_enabled, button_preview_pressed;
	
	/**
	 * Same two-state pattern as the red button. The overrides are shared and not copied.
	 */
	public static Drawable get_button_preview(){
		Drawable result = null;
		if (button_preview_enabled != null || button_preview_pressed != null){
			final StateListDrawable stateList = new StateListDrawable();

			result = stateList;

			if (button_preview_pressed == null){
				stateList.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_PREVIEW_PRESSED));
			} else {
				stateList.addState(STATE_PRESSED, button_preview_pressed);
			}
			
			// The catch-all enabled entry must remain the last one added.
			if (button_preview_enabled == null){
				stateList.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_PREVIEW_ENABLED));
			} else {
				stateList.addState(STATE_ENABLED, button_preview_enabled);
			}
		} else {
			result = sRes.getDrawable(ThemesLoader.RES_BUTTON_PREVIEW);
		}
		return result;
	}
	public static Drawable ic_download;
	
	public static Drawable get_ic_download(){
		return (ic_download == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_DOWNLOAD) : 
			ic_download;
	}
	public static Drawable ic_fullsize;
	
	public static Drawable get_ic_fullsize(){
		return (ic_fullsize == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_FULLSIZE) : 
			ic_fullsize;
	}
	public static Drawable ic_share;
	
	public static Drawable get_ic_share(){
		return (ic_share == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SHARE) : 
			ic_share;
	}
	
	public static Drawable fb_sm_angel;
	
	public static Drawable get_fb_sm_angel(){
		return (fb_sm_angel == null) ? 
			sRes.getDrawable(ThemesLoader.RES_FB_SM_ANGEL) : 
			fb_sm_angel;
	}
	public static Drawable fb_sm_beer;
	
	public static Drawable get_fb_sm_beer(){
		return (fb_sm_beer == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_BEER) : 
					fb_sm_beer;
	}
	public static Drawable fb_sm_blush;
	
	public static Drawable get_fb_sm_blush(){
		return (fb_sm_blush == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_BLUSH) : 
					fb_sm_blush;
	}
	public static Drawable fb_sm_confused;
	
	public static Drawable get_fb_sm_confused(){
		return (fb_sm_confused == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_CONFUSED) : 
					fb_sm_confused;
	}
	public static Drawable fb_sm_cry;
	
	public static Drawable get_fb_sm_cry(){
		return (fb_sm_cry == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_CRY) : 
					fb_sm_cry;
	}
	public static Drawable fb_sm_curly_lips;
	
	public static Drawable get_fb_sm_curly_lips(){
		return (fb_sm_curly_lips == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_CURLY_LIPS) : 
					fb_sm_curly_lips;
	}
	public static Drawable fb_sm_devil;
	
	public static Drawable get_fb_sm_devil(){
		return (fb_sm_devil == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_DEVIL) : 
					fb_sm_devil;
	}
	public static Drawable fb_sm_dreamer;
	
	public static Drawable get_fb_sm_dreamer(){
		return (fb_sm_dreamer == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_DREAMER) : 
					fb_sm_dreamer;
	}
	public static Drawable fb_sm_frown;
	
	public static Drawable get_fb_sm_frown(){
		return (fb_sm_frown == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_FROWN) : 
					fb_sm_frown;
	}
	public static Drawable fb_sm_gasp;
	
	public static Drawable get_fb_sm_gasp(){
		return (fb_sm_gasp == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_GASP) : 
					fb_sm_gasp;
	}
	public static Drawable fb_sm_glasses;
	
	public static Drawable get_fb_sm_glasses(){
		return (fb_sm_glasses == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_GLASSES) : 
					fb_sm_glasses;
	}
	public static Drawable fb_sm_grin;
	
	public static Drawable get_fb_sm_grin(){
		return (fb_sm_grin == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_GRIN) : 
					fb_sm_grin;
	}
	public static Drawable fb_sm_grumpy;
	
	public static Drawable get_fb_sm_grumpy(){
		return (fb_sm_grumpy == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_GRUMPY) : 
					fb_sm_grumpy;
	}
	public static Drawable fb_sm_heart;
	
	public static Drawable get_fb_sm_heart(){
		return (fb_sm_heart == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_HEART) : 
					fb_sm_heart;
	}
	public static Drawable fb_sm_kiki;
	
	public static Drawable get_fb_sm_kiki(){
		return (fb_sm_kiki == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_KIKI) : 
					fb_sm_kiki;
	}
	public static Drawable fb_sm_kiss_love;
	
	public static Drawable get_fb_sm_kiss_love(){
		return (fb_sm_kiss_love == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_KISS_LOVE) : 
					fb_sm_kiss_love;
	}
	public static Drawable fb_sm_kiss;
	
	public static Drawable get_fb_sm_kiss(){
		return (fb_sm_kiss == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_KISS) : 
					fb_sm_kiss;
	}
	public static Drawable fb_sm_kk;
	
	public static Drawable get_fb_sm_kk(){
		return (fb_sm_kk == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_KK) : 
					fb_sm_kk;
	}
	public static Drawable fb_sm_love;
	
	public static Drawable get_fb_sm_love(){
		return (fb_sm_love == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_LOVE) : 
					fb_sm_love;
	}
	public static Drawable fb_sm_pacman;
	
	public static Drawable get_fb_sm_pacman(){
		return (fb_sm_pacman == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_PACMAN) : 
					fb_sm_pacman;
	}
	public static Drawable fb_sm_robot;
	
	public static Drawable get_fb_sm_robot(){
		return (fb_sm_robot == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_ROBOT) : 
					fb_sm_robot;
	}
	public static Drawable fb_sm_shark;
	
	public static Drawable get_fb_sm_shark(){
		return (fb_sm_shark == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_SHARK) : 
					fb_sm_shark;
	}
	
	public static Drawable fb_sm_sleep;
	public static Drawable get_fb_sm_sleep(){
		return (fb_sm_sleep == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_SLEEP) : 
					fb_sm_sleep;
	}
	public static Drawable fb_sm_smile;
	public static Drawable get_fb_sm_smile(){
		return (fb_sm_smile == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_SMILE) : 
					fb_sm_smile;
	}
		
	public static Drawable fb_sm_squint;
	
	public static Drawable get_fb_sm_squint(){
		return (fb_sm_squint == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_SQUINT) : 
					fb_sm_squint;
	}
	public static Drawable fb_sm_sunglasses;
	
	public static Drawable get_fb_sm_sunglasses(){
		return (fb_sm_sunglasses == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_SUNGLASSES) : 
					fb_sm_sunglasses;
	}
	public static Drawable fb_sm_tongue;
	
	public static Drawable get_fb_sm_tongue(){
		return (fb_sm_tongue == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_TONGUE) : 
					fb_sm_tongue;
	}
	public static Drawable fb_sm_unsure;
	
	public static Drawable get_fb_sm_unsure(){
		return (fb_sm_unsure == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_UNSURE) : 
					fb_sm_unsure;
	}
	public static Drawable fb_sm_upset;
	
	public static Drawable get_fb_sm_upset(){
		return (fb_sm_upset == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_UPSET) : 
					fb_sm_upset;
	}
	public static Drawable fb_sm_wink;
	
	public static Drawable get_fb_sm_wink(){
		return (fb_sm_wink == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_WINK) : 
					fb_sm_wink;
	}
	
	public static Drawable fb_sm_putnam;
	
	
	public static Drawable get_fb_sm_putnam(){
		return (fb_sm_putnam == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_PUTNAM) : 
					fb_sm_putnam;
	}
	
	public static Drawable fb_sm_penguin;
	
	public static Drawable get_fb_sm_penguin(){
		return (fb_sm_penguin == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_PENGUIN) : 
					fb_sm_penguin;
	}
	
	public static Drawable fb_sm_alt6;
	
	public static Drawable get_fb_sm_alt6(){
		return (fb_sm_alt6 == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_ALT6) : 
					fb_sm_alt6;
	}
	
	public static Drawable fb_sm_fortyfour;
	
	public static Drawable get_fb_sm_fortyfour(){
		return (fb_sm_fortyfour == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_FORTYFOUR) : 
					fb_sm_fortyfour;
	}
	
	public static Drawable ic_menu_pause;
	
	public static Drawable get_ic_menu_pause(){
		return (ic_menu_pause == null) ? 
				sRes.getDrawable(ThemesLoader.RES_IC_MENU_PAUSE) : 
					ic_menu_pause;
	}
	public static Drawable ic_play;
	public static Drawable get_ic_play(){
		return (ic_play == null) ? 
				sRes.getDrawable(ThemesLoader.RES_IC_PLAY) : 
					ic_play;
	}
	public static Drawable ic_replay;
	public static Drawable get_ic_replay(){
		return (ic_replay == null) ? 
				sRes.getDrawable(ThemesLoader.RES_IC_REPLAY) : 
					ic_replay;
	}
	
	public static Drawable bg_forward_buttonclip_enabled;
	public static Drawable bg_forward_buttonclip_pressed;
	public static Drawable bg_forward_buttonclip_disabled;
	
	/**
	 * Three-state variant. Setting any one of the three overrides turns on the state list, and
	 * each missing state falls back to its own packaged resource.
	 */
	public static Drawable get_bg_forward_buttonclip(){
		Drawable result = null;
		if (bg_forward_buttonclip_enabled != null || bg_forward_buttonclip_pressed != null || bg_forward_buttonclip_disabled != null){
			final StateListDrawable stateList = new StateListDrawable();

			result = stateList;

			// Order is pressed, then disabled, then the catch-all. With this order, a disabled
			// view that is also pressed shows the pressed image.
			if (bg_forward_buttonclip_pressed == null){
				stateList.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_BUTTONCLIP_PRESSED));
			} else {
				stateList.addState(STATE_PRESSED, bg_forward_buttonclip_pressed);
			}
			
			// This entry must come before the catch-all STATE_ENABLED, because the empty set would
			// otherwise match first and hide it.
			if (bg_forward_buttonclip_disabled == null){
				stateList.addState(STATE_DISABLED, sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_BUTTONCLIP_DISABLED));
			} else {
				stateList.addState(STATE_DISABLED, bg_forward_buttonclip_disabled);
			} 	
			
			// Catch-all entry: it also covers disabled views that are focused, since
			// STATE_DISABLED requires focus to be absent.
			if (bg_forward_buttonclip_enabled == null){
				stateList.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_BUTTONCLIP_ENABLED));
			} else {
				stateList.addState(STATE_ENABLED, bg_forward_buttonclip_enabled);
			}
		} else {
			// Used only when all three overrides are null.
			result = sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_BUTTONCLIP);
		}
		return result;
	}
	public static Drawable ic_forward_clip;
	
	public static Drawable get_ic_forward_clip(){
		return (ic_forward_clip == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_FORWARD_CLIP) : 
			ic_forward_clip;
	}
	
	
}
