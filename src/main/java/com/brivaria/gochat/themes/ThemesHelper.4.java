package com.brivaria.gochat.themes;

import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;

/**
 * Getters that return theme drawables and state lists, falling back to resources when a drawable is unset.
 */
public class ThemesHelper {
    // Group row
    public static Drawable bg_group_row;
    public static Drawable ic_group_row_1;
    public static Drawable ic_group_row_2;
    public static Drawable ic_group_row_3;
    public static Drawable ic_group_row_favorite;
    public static Drawable ic_group_row_offline;
    public static Drawable bg_group_expanded;
    public static Drawable bg_group_collapsed;
    public static Drawable bg_group_cnt_contacts;
    public static Drawable ic_group_add_friend;

    // Contact row
    public static Drawable bg_contact_row_enabled;
    public static Drawable ic_default_avatar;
    public static Drawable bg_contact_row_avatar_frame_closedchat;
    public static Drawable bg_contact_row_avatar_frame_openchat_offline;
    public static Drawable bg_contact_row_avatar_frame_openchat_online;
    public static Drawable bg_contact_row_favorite_band_offline;
    public static Drawable bg_contact_row_favorite_band_online;
    public static Drawable ic_contact_row_mute;
    public static Drawable ic_contact_row_new_messages;
    public static Drawable ic_contact_row_message_sent;
    public static Drawable ic_contact_row_message_sent_online;
    public static Drawable ic_contact_row_message_received;
    public static Drawable ic_contact_row_send_picture;
    public static Drawable ic_contact_row_send_audio;
    public static Drawable ic_contact_row_send_video;
    public static Drawable ic_contact_row_send_map;
    public static Drawable bg_contact_row_slider;

    // Status
    public static Drawable st_available;
    public static Drawable st_available_openchat;
    public static Drawable st_busy;
    public static Drawable st_busy_openchat;
    public static Drawable st_idle;
    public static Drawable st_idle_openchat;
    public static Drawable st_offline;
    public static Drawable st_offline_openchat;

    // Slider Menu
    public static Drawable bg_slider_menu;
    public static Drawable button_slider_menu;
    public static Drawable ic_slider_menu_closechat;
    public static Drawable ic_slider_menu_openchat;
    public static Drawable ic_slider_menu_edit;
    public static Drawable ic_slider_menu_favorite;
    public static Drawable ic_slider_menu_favorite_off;
    public static Drawable ic_slider_menu_mute;
    public static Drawable ic_slider_menu_mute_off;

    // Spiral Dialog
    public static Drawable bg_spiral_dialog_left;
    public static Drawable bg_spiral_dialog_right;
    public static Drawable bg_spiral_dialog_middle;
    public static Drawable bg_spiral_dialog_body;
    public static Drawable ic_dialog_edit_profile_pencil_enabled;
    public static Drawable ic_dialog_edit_profile_pencil_pressed;
    public static Drawable button_dialog_edit_profile_state_enabled;
    public static Drawable button_dialog_edit_profile_state_pressed;
    public static Drawable button_dialog_edit_profile_state_selected;
    public static Drawable cb_dialog_on_enabled;
    public static Drawable cb_dialog_on_pressed;
    public static Drawable cb_dialog_on_disabled;
    public static Drawable cb_dialog_off_enabled;
    public static Drawable cb_dialog_off_pressed;
    public static Drawable cb_dialog_off_disabled;

    // Editable Spinner
    public static Drawable button_editable_spinner_enabled;
    public static Drawable button_editable_spinner_pressed;

    /**
     * An empty state set matches any view state, so it only works as the last item added to a
     * StateListDrawable; anything added after it can never be picked.
     */
    static public final int[] STATE_ENABLED = new int[] {};
    static public final int[] STATE_PRESSED = new int[] {android.R.attr.state_pressed};
    /**
     * Matches only when the view is not enabled, not focused and not pressed; a disabled view that
     * still has focus will not match this set.
     */
    static public final int[] STATE_DISABLED = new int[] {-android.R.attr.state_enabled,
        -android.R.attr.state_focused, -android.R.attr.state_pressed};
    static public final int[] STATE_SELECTED = new int[] {android.R.attr.state_selected};

	/**
	 * Resolved once when the class is first loaded; every getter below reads its fallbacks through
	 * this instance.
	 */
	private static Resources sRes = sApp.getResources();

    /**
     * Each getter below returns the themed drawable when one is set and otherwise loads the
     * fallback resource on every call, so callers get a fresh fallback drawable each time but
     * share the same themed one.
     */
    public static Drawable get_bg_group_row() {
        return bg_group_row == null ? sRes.getDrawable(ThemesLoader.RES_BG_GROUP_ROW) : bg_group_row;
    }

    /**
     * Rotates through three icons by position, e.g. positions 0, 3, 6 get icon 1 and 4 gets icon
     * 2. A negative position gives a negative remainder and lands on the default branch, so it
     * gets icon 1.
     */
    public static Drawable get_ic_group_row(int groupPosition) {
        switch(groupPosition % 3) {
            case 0:
                return get_ic_group_row_1();
            case 1:
                return get_ic_group_row_2();
            case 2:
                return get_ic_group_row_3();
            default:
                return get_ic_group_row_1();
        }
    }

    public static Drawable get_ic_group_row_1() {
        return ic_group_row_1 == null ? sRes.getDrawable(ThemesLoader.RES_IC_GROUP_ROW_1) : ic_group_row_1;
    }

    public static Drawable get_ic_group_row_2() {
        return ic_group_row_2 == null ? sRes.getDrawable(ThemesLoader.RES_IC_GROUP_ROW_2) : ic_group_row_2;
    }

    public static Drawable get_ic_group_row_3() {
        return ic_group_row_3 == null ? sRes.getDrawable(ThemesLoader.RES_IC_GROUP_ROW_3) : ic_group_row_3;
    }

    public static Drawable get_ic_group_row_favorite() {
        return ic_group_row_favorite == null ? sRes.getDrawable(ThemesLoader.RES_IC_GROUP_ROW_FAVORITE) : ic_group_row_favorite;
    }

    public static Drawable get_ic_group_row_offline() {
        return ic_group_row_offline == null ? sRes.getDrawable(ThemesLoader.RES_IC_GROUP_ROW_OFFLINE) : ic_group_row_offline;
    }

    public static Drawable get_bg_group_expanded() {
        return bg_group_expanded == null ? sRes.getDrawable(ThemesLoader.RES_BG_GROUP_EXPANDED) : bg_group_expanded;
    }

    public static Drawable get_bg_group_collapsed() {
        return bg_group_collapsed == null ? sRes.getDrawable(ThemesLoader.RES_BG_GROUP_COLLAPSED) : bg_group_collapsed;
    }

    public static Drawable get_bg_group_cnt_contacts() {
        return bg_group_cnt_contacts == null ? 
            sRes.getDrawable(ThemesLoader.RES_BG_GROUP_CNT_CONTACTS) : bg_group_cnt_contacts;
    }

    public static Drawable get_ic_group_add_friend() {
        return ic_group_add_friend == null ? sRes.getDrawable(ThemesLoader.RES_IC_GROUP_ADD_FRIEND) : ic_group_add_friend;
    }
    
    // Contact
    public static Drawable get_bg_contact_row() {
        return bg_contact_row_enabled == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_CONTACT_ROW_ENABLED) : bg_contact_row_enabled;
    }

    public static Drawable get_ic_default_avatar() {
        return ic_default_avatar == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_DEFAULT_AVATAR) : ic_default_avatar;
    }

    public static Drawable get_bg_contact_row_avatar_frame_closedchat() {
        return bg_contact_row_avatar_frame_closedchat == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_CONTACT_ROW_AVATAR_FRAME_CLOSEDCHAT) : bg_contact_row_avatar_frame_closedchat;
    }

    public static Drawable get_bg_contact_row_avatar_frame_openchat_offline() {
        return bg_contact_row_avatar_frame_openchat_offline == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_OFFLINE) : bg_contact_row_avatar_frame_openchat_offline;
    }

    public static Drawable get_bg_contact_row_avatar_frame_openchat_online() {
        return bg_contact_row_avatar_frame_openchat_online == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_ONLINE) : bg_contact_row_avatar_frame_openchat_online;
    }

    public static Drawable get_bg_contact_row_favorite_band_offline() {
        return bg_contact_row_favorite_band_offline == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_CONTACT_ROW_FAVORITE_BAND_OFFLINE) : bg_contact_row_favorite_band_offline;
    }

    public static Drawable get_bg_contact_row_favorite_band_online() {
        return bg_contact_row_favorite_band_online == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_CONTACT_ROW_FAVORITE_BAND_ONLINE) : bg_contact_row_favorite_band_online;
    }

    public static Drawable get_ic_contact_row_mute() {
        return ic_contact_row_mute == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_CONTACT_ROW_MUTE) : ic_contact_row_mute;
    }

    public static Drawable get_ic_contact_row_new_messages() {
        return ic_contact_row_new_messages == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_CONTACT_ROW_NEW_MESSAGES) : ic_contact_row_new_messages;
    }

    public static Drawable get_ic_contact_row_message_sent() {
        return ic_contact_row_message_sent == null ? 
            sRes.getDrawable(ThemesLoader.RES_IC_CONTACT_ROW_MESSAGE_SENT) : ic_contact_row_message_sent;
    }

    public static Drawable get_ic_contact_row_message_sent_online() {
        return ic_contact_row_message_sent_online == null?
            sRes.getDrawable(ThemesLoader.RES_IC_CONTACT_ROW_MESSAGE_SENT_ONLINE) : ic_contact_row_message_sent_online;
    }

    public static Drawable get_ic_contact_row_message_received() {
        return ic_contact_row_message_received == null?
            sRes.getDrawable(ThemesLoader.RES_IC_CONTACT_ROW_MESSAGE_RECEIVED) : ic_contact_row_message_received;
    }

    public static Drawable get_ic_contact_row_send_picture() {
        return ic_contact_row_send_picture == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_CONTACT_ROW_SEND_PICTURE) : ic_contact_row_send_picture;
    }

    public static Drawable get_ic_contact_row_send_audio() {
        return ic_contact_row_send_audio == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_CONTACT_ROW_SEND_AUDIO) : ic_contact_row_send_audio;
    }

    public static Drawable get_ic_contact_row_send_video() {
        return ic_contact_row_send_video == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_CONTACT_ROW_SEND_VIDEO) : ic_contact_row_send_video;
    }

    public static Drawable get_ic_contact_row_send_map() {
        return ic_contact_row_send_map == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_CONTACT_ROW_SEND_MAP) : ic_contact_row_send_map;
    }

    public static Drawable get_bg_contact_row_slider() {
        return bg_contact_row_slider == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_CONTACT_ROW_SLIDER) : bg_contact_row_slider;
    }

    // Status
    public static Drawable get_st_available() {
        return st_available == null ? sRes.getDrawable(ThemesLoader.RES_ST_AVAILABLE) : st_available;
    }

    public static Drawable get_st_available_openchat() {
        return st_available_openchat == null ? sRes.getDrawable(ThemesLoader.RES_ST_AVAILABLE_OPENCHAT) : st_available_openchat;
    }

    public static Drawable get_st_busy() {
        return st_busy == null ? sRes.getDrawable(ThemesLoader.RES_ST_BUSY) : st_busy;
    }

    public static Drawable get_st_busy_openchat() {
        return st_busy_openchat == null ? sRes.getDrawable(ThemesLoader.RES_ST_BUSY_OPENCHAT) : st_busy_openchat;
    }

    public static Drawable get_st_idle() {
        return st_idle == null ? sRes.getDrawable(ThemesLoader.RES_ST_IDLE) : st_idle;
    }

    public static Drawable get_st_idle_openchat() {
        return st_idle_openchat == null ? sRes.getDrawable(ThemesLoader.RES_ST_IDLE_OPENCHAT) : st_idle_openchat;
    }

    public static Drawable get_st_offline() {
        return st_offline == null ? sRes.getDrawable(ThemesLoader.RES_ST_OFFLINE) : st_offline;
    }

    public static Drawable get_st_offline_openchat() {
        return st_offline_openchat == null ? sRes.getDrawable(ThemesLoader.RES_ST_OFFLINE_OPENCHAT) : st_offline_openchat;
    }

    // Slider Menu
    public static Drawable get_bg_slider_menu() {
        return bg_slider_menu == null ? sRes.getDrawable(ThemesLoader.RES_BG_SLIDER_MENU) : bg_slider_menu;
    }

    public static Drawable get_button_slider_menu() {
        return button_slider_menu == null ?
            sRes.getDrawable(ThemesLoader.RES_BUTTON_SLIDER_MENU) : button_slider_menu;
    }

    public static Drawable get_ic_slider_menu_closechat() {
        return ic_slider_menu_closechat == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_SLIDER_MENU_CLOSECHAT) : ic_slider_menu_closechat;
    }

    public static Drawable get_ic_slider_menu_openchat() {
        return ic_slider_menu_openchat == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_SLIDER_MENU_OPENCHAT) : ic_slider_menu_openchat;
    }

    public static Drawable get_ic_slider_menu_edit() {
        return ic_slider_menu_edit == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_SLIDER_MENU_EDIT) : ic_slider_menu_edit;
    }

    public static Drawable get_ic_slider_menu_favorite() {
        return ic_slider_menu_favorite == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_SLIDER_MENU_FAVORITE) : ic_slider_menu_favorite;
    }

    public static Drawable get_ic_slider_menu_favorite_off() {
        return ic_slider_menu_favorite_off == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_SLIDER_MENU_FAVORITE_OFF) : ic_slider_menu_favorite_off;
    }

    public static Drawable get_ic_slider_menu_mute() {
        return ic_slider_menu_mute == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_SLIDER_MENU_MUTE) : ic_slider_menu_mute;
    }

    public static Drawable get_ic_slider_menu_mute_off() {
        return ic_slider_menu_mute_off == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_SLIDER_MENU_MUTE_OFF) : ic_slider_menu_mute_off;
    }

    // Spiral Dialog
    public static Drawable get_bg_spiral_dialog_left() {
        return bg_spiral_dialog_left == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_SPIRAL_DIALOG_LEFT) : bg_spiral_dialog_left;
    }

    public static Drawable get_bg_spiral_dialog_right() {
        return bg_spiral_dialog_right == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_SPIRAL_DIALOG_RIGHT) : bg_spiral_dialog_right;
    }

    /**
     * Only the resource fallback gets tiled; a themed drawable is returned as it was set.
     */
    public static Drawable get_bg_spiral_dialog_middle() {
    	if(null == bg_spiral_dialog_middle) {
    		// On SDK 10 and lower the middle strip is loaded as a bitmap and tiled horizontally in
    		// code; if the resource is not a BitmapDrawable the cast fails and the plain resource
    		// is loaded again below.
    		if(GtokApplication.SDK_INT <= 10) {
    			try {
				    BitmapDrawable d = (BitmapDrawable) sRes.getDrawable(ThemesLoader.RES_BG_SPIRAL_DIALOG_MIDDLE);
				    d.setTileModeX(Shader.TileMode.REPEAT);
				    return d;
				}
				catch(ClassCastException e) {				    
				}
    		}
    		// Reached on newer SDKs, or when the cast above failed, so the drawable comes back
    		// untiled.
    		return sRes.getDrawable(ThemesLoader.RES_BG_SPIRAL_DIALOG_MIDDLE);
    	}
    	return bg_spiral_dialog_middle;
    }

    public static Drawable get_bg_spiral_dialog_body() {
        return bg_spiral_dialog_body == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_SPIRAL_DIALOG_BODY) : bg_spiral_dialog_body;
    }

    /**
     * When either themed pencil drawable is set, a state list is built and the missing one comes
     * from its own per-state resource; when both are unset the combined resource is used.
     */
    public static Drawable get_ic_dialog_edit_profile_pencil() {
        if(ic_dialog_edit_profile_pencil_enabled == null && ic_dialog_edit_profile_pencil_pressed == null) {
            return sRes.getDrawable(ThemesLoader.RES_IC_DIALOG_EDIT_PROFILE_PENCIL);
        }
        StateListDrawable drawable = new StateListDrawable();
        // Pressed goes first because STATE_ENABLED matches every state and would hide any later
        // item.
        if(ic_dialog_edit_profile_pencil_pressed == null)
            drawable.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_IC_DIALOG_EDIT_PROFILE_PENCIL_PRESSED));
            else
                drawable.addState(STATE_PRESSED, ic_dialog_edit_profile_pencil_pressed);
                if(ic_dialog_edit_profile_pencil_enabled == null)
                    drawable.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_IC_DIALOG_EDIT_PROFILE_PENCIL_ENABLED));
                    else
                        drawable.addState(STATE_ENABLED, ic_dialog_edit_profile_pencil_enabled);

        return drawable;
    }

    /**
     * Same pattern with three states: pressed, then selected, then the catch-all enabled set last.
     */
    public static Drawable get_button_dialog_edit_profile_state() {
        if(button_dialog_edit_profile_state_enabled == null && button_dialog_edit_profile_state_pressed == null && button_dialog_edit_profile_state_selected == null) {
            return sRes.getDrawable(ThemesLoader.RES_BUTTON_DIALOG_EDIT_PROFILE_STATE);
        }
        StateListDrawable drawable = new StateListDrawable();
        if(button_dialog_edit_profile_state_pressed == null)
            drawable.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_DIALOG_EDIT_PROFILE_STATE_PRESSED));
            else
                drawable.addState(STATE_PRESSED, button_dialog_edit_profile_state_pressed);
                // Selected has to stay ahead of STATE_ENABLED, or a selected button would draw as
                // enabled.
                if(button_dialog_edit_profile_state_selected == null)
                    drawable.addState(STATE_SELECTED, sRes.getDrawable(ThemesLoader.RES_BUTTON_DIALOG_EDIT_PROFILE_STATE_SELECTED));
                    else
                        drawable.addState(STATE_SELECTED, button_dialog_edit_profile_state_selected);
                        if(button_dialog_edit_profile_state_enabled == null)
                            drawable.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_DIALOG_EDIT_PROFILE_STATE_ENABLED));
                            else
                                drawable.addState(STATE_ENABLED, button_dialog_edit_profile_state_enabled);

                                return drawable;
    }

    /**
     * Builds the checkbox from six themed drawables; any one left unset falls back to its own
     * resource, and only when all six are unset is the single combined resource returned instead.
     */
    public static Drawable get_cb_dialog() {
        if(cb_dialog_off_enabled == null && cb_dialog_off_pressed == null && cb_dialog_off_disabled == null && cb_dialog_on_enabled == null && cb_dialog_on_pressed == null && cb_dialog_on_disabled == null) {
            return sRes.getDrawable(ThemesLoader.RES_CB_DIALOG);
        }
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable picks the first added state set that matches, so each checked entry
        // has to come before its unchecked twin; pressed+checked goes first, or a pressed checked
        // box would match the bare pressed set and draw as unchecked.
        if(cb_dialog_on_pressed == null)
            drawable.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_checked}, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_ON_PRESSED));
            else
                drawable.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_checked}, cb_dialog_on_pressed);
                if(cb_dialog_off_pressed == null)
                    drawable.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_OFF_PRESSED));
                    else
                        drawable.addState(STATE_PRESSED, cb_dialog_off_pressed);
                        // Checked-and-disabled goes before the plain disabled set, so a disabled
                        // checked box does not fall through to the unchecked disabled look.
                        if(cb_dialog_on_disabled == null)
                            drawable.addState(new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked}, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_ON_DISABLED));
                            else
                                drawable.addState(new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked}, cb_dialog_on_disabled);
                                if(cb_dialog_off_disabled == null)
                                    drawable.addState(STATE_DISABLED, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_OFF_DISABLED));
                                    else
                                        drawable.addState(STATE_DISABLED, cb_dialog_off_disabled);
                                        // Enabled-and-checked is added before the empty
                                        // STATE_ENABLED set, which matches every state and so has
                                        // to stay last.
                                        if(cb_dialog_on_enabled == null)
                                            drawable.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_ON_ENABLED));
                                            else
                                                drawable.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, cb_dialog_on_enabled);
                                                if(cb_dialog_off_enabled == null)
                                                    drawable.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_OFF_ENABLED));
                                                    else
                                                        drawable.addState(STATE_ENABLED, cb_dialog_off_enabled);

                                                        // The checkbox list is now complete; an off-state
                                                        // item only matches when no earlier checked item
                                                        // did.
                                                        return drawable;
    }

    /**
     * Only the pressed and enabled drawables can be themed; the disabled look always comes from
     * the built-in drawable.
     */
    public static Drawable get_button_editable_spinner() {
        if(button_editable_spinner_enabled == null && button_editable_spinner_pressed == null) {
            return sRes.getDrawable(ThemesLoader.RES_BUTTON_EDITABLE_SPINNER);
        }
        StateListDrawable drawable = new StateListDrawable();
        if(button_editable_spinner_pressed == null)
            drawable.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_EDITABLE_SPINNER_PRESSED));
            else
                drawable.addState(STATE_PRESSED, button_editable_spinner_pressed);
                // The disabled state always uses the built-in drawable
                drawable.addState(STATE_DISABLED, sRes.getDrawable(R.drawable.gochat_button_editable_spinner_disabled));
                // Added after the disabled set so that STATE_ENABLED, which matches anything,
                // stays last.
                if(button_editable_spinner_enabled == null)
                    drawable.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_EDITABLE_SPINNER_ENABLED));
                    else
                        drawable.addState(STATE_ENABLED, button_editable_spinner_enabled);

                        return drawable;
    }
}
