/*
 * Resolves resource IDs for colors, a text style, drawables and an animation from the calling
 * Activity's current theme and stores each in a public static int that other code reads directly.
 * loadTheme is the only public method. When the theme id it is given differs from the one last
 * loaded, it runs loadThemeStyles and then loadThemePackageResources. Each of those reads one
 * styleable array through obtainStyledAttributes and assigns fields from fixed array positions,
 * with a built-in resource as the fallback. The id is recorded only after both finish, and any
 * code reading these statics sees the values from the most recent load.
 */
package com.brivaria.gochat.themes;

import android.app.Activity;
import android.content.res.TypedArray;

import com.brivaria.gochat.R;
import com.brivaria.gochat.tools.AvatarHelper;

/**
 * All members are static, so the resolved IDs act as one process-wide table. Fields without an
 * initializer hold 0 until loadTheme runs. Android never hands out 0 as a resource ID, so a 0 here
 * means the field has not been filled.
 */
public class ThemesLoader {

    //==============================================
    // STYLES AND COLORS

    public static int RES_COLOR_ONLINE;
    /**
     * Assigned next to RES_COLOR_ONLINE in loadThemeStyles, from position 12 with
     * gochat_offline_gray as the fallback, so both colors come from the same theme load.
     */
    public static int RES_COLOR_OFFLINE;

    /**
     * A style resource ID rather than a drawable, read from position 17 of the same styleable as
     * the two colors. It falls back to R.style.NormalMessage when the theme leaves that attribute
     * undefined.
     */
    public static int RES_STYLE_NORMAL_MESSAGE_TEXT;


    // THEMEABLES
    //==============================================

    //anim
    public static int RES_ANIM_RECONNECTING;
    /**
     * RES_ANIM_RECONNECTING falls back to an R.anim resource, while these three frame fields fall
     * back to R.drawable resources at positions 22 to 24. Code using them has to treat the first
     * as an animation ID and these as plain drawable IDs.
     */
    public static int RES_ANIM_RECONNECTING_1;
    public static int RES_ANIM_RECONNECTING_2;
    public static int RES_ANIM_RECONNECTING_3;

    //bg
    public static int RES_BG_CONTACT_ROW_AVATAR_FRAME_CLOSEDCHAT;
    /**
     * Row and screen background IDs below are set only in loadThemePackageResources. Reading one
     * before the first loadTheme call gives 0, which inflates or draws nothing useful.
     */
    public static int RES_BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_OFFLINE;
    public static int RES_BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_ONLINE;
    public static int RES_BG_CONTACT_ROW_ENABLED;
    public static int RES_BG_CONTACT_ROW_FAVORITE_BAND_OFFLINE;
    public static int RES_BG_CONTACT_ROW_FAVORITE_BAND_ONLINE;
    public static int RES_BG_CONTACT_ROW_SLIDER;
    /**
     * The plain bubble and its _LAND variant have separate positions, 177 and 178, so a theme can
     * override one orientation and let the other keep its fallback.
     */
    public static int RES_BG_CONVERSATION_BUBBLE_OPENCHATS;
    public static int RES_BG_CONVERSATION_BUBBLE_OPENCHATS_LAND;
    public static int RES_BG_CONVERSATION_CONNECTION_LOST;
    public static int RES_BG_CONVERSATION_FOOTER_GOWINGS_BG;
    public static int RES_BG_CONVERSATION_FOOTER_LAYOUT_LEFT;
    public static int RES_BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE;
    public static int RES_BG_CONVERSATION_FOOTER_LAYOUT_RIGHT;
    /**
     * These three land header pieces are read from positions 168, 167 and 166, in reverse of their
     * declaration order here. Each read is independent, so the order of assignment has no effect.
     */
    public static int RES_BG_CONVERSATION_HEADER_PRO_LEFT_LAND;
    public static int RES_BG_CONVERSATION_HEADER_PRO_RIGHT_LAND;
    public static int RES_BG_CONVERSATION_HEADER_PRO_TILE_LAND;
    public static int RES_BG_CONVERSATION_ATTACHMENTS;
    public static int RES_BG_CONVERSATION_RECONNECTING;
    public static int RES_BG_CONVERSATION_ROW;
    public static int RES_BG_CONVERSATION_ROW_DATE_LEFT;
    public static int RES_BG_CONVERSATION_ROW_DATE_RIGHT;
    public static int RES_BG_CONVERSATION_OPEN_CHATS_LAND;
    /**
     * A base ID followed by ENABLED, PRESSED and DISABLED variants, read from consecutive
     * positions 310 to 313. Each variant can be themed on its own.
     */
    public static int RES_BG_FORWARD_BUTTONCLIP;
    public static int RES_BG_FORWARD_BUTTONCLIP_DISABLED;
    public static int RES_BG_FORWARD_BUTTONCLIP_ENABLED;
    public static int RES_BG_FORWARD_BUTTONCLIP_PRESSED;
    public static int RES_BG_FORWARD_LISTVIEW;
    public static int RES_BG_FORWARD_ORB;
    public static int RES_BG_FORWARD_ORB_DISABLED;
    public static int RES_BG_FORWARD_ORB_ENABLED;
    public static int RES_BG_FRIENDLIST_AD;
    public static int RES_BG_FRIENDLIST_DRAGBAR;
    public static int RES_BG_FRIENDLIST_DRAGBAR_ENABLED;
    public static int RES_BG_FRIENDLIST_DRAGBAR_PRESSED;
    public static int RES_BG_FRIENDLIST_HEADER_LEFT;
    public static int RES_BG_FRIENDLIST_HEADER_MIDDLE;
    public static int RES_BG_FRIENDLIST_HEADER_MIDDLE_WITH_DRAWER;
    public static int RES_BG_FRIENDLIST_HEADER_RIGHT;
    public static int RES_BG_FRIENDLIST_NOFRIENDS_CHATLIST;
    public static int RES_BG_FRIENDLIST_NOFRIENDS_CHATLIST_LANDSCAPE;
    public static int RES_BG_FRIENDLIST_NOFRIENDS_OPENCHATS_LANDSCAPE;
    public static int RES_BG_FRIENDLIST_OPENCHATS_SHADOW_LAND;
    public static int RES_BG_FRIENDLIST_STRIPE;
    public static int RES_BG_GROUP_CNT_CONTACTS;
    public static int RES_BG_GROUP_COLLAPSED;
    public static int RES_BG_GROUP_EXPANDED;
    public static int RES_BG_GROUP_ROW;
    public static int RES_BG_HEADER_AD_LAND;
    public static int RES_BG_HEADER_LAND_AD_SEPARATOR;
    /**
     * The eight logging backgrounds map to positions 2 through 9, so frame n comes from position
     * n+1. For example, RES_BG_LOGGING_5 is read from position 6 and RES_BG_LOGGING_8 from
     * position 9.
     */
    public static int RES_BG_LOGGING_1;
    public static int RES_BG_LOGGING_2;
    public static int RES_BG_LOGGING_3;
    public static int RES_BG_LOGGING_4;
    public static int RES_BG_LOGGING_5;
    public static int RES_BG_LOGGING_6;
    public static int RES_BG_LOGGING_7;
    public static int RES_BG_LOGGING_8;
    public static int RES_BG_LOGGING_LOGO;
    public static int RES_BG_MORE_OPTIONS_BAR;
    public static int RES_BG_MORE_OPTIONS_BAR_LAND;
    public static int RES_BG_PHOTO_CONV;
    public static int RES_BG_SCROLL_BAR;
    public static int RES_BG_SLIDER_MENU;
    public static int RES_BG_SOUND_MENU;
    public static int RES_BG_SOUND_MENU_VERTICALBAR;
    public static int RES_BG_SOUND_COUNTER_BORDER;
    public static int RES_BG_SOUND_COUNTER_NUM_FLIPER;
    public static int RES_BG_SOUND_RECORDER_AND_PLAYER;
    /**
     * RES_BG_SPIRAL_DIALOG_BODY, read from position 102, falls back to
     * gochat_bg_dialog_edit_profile rather than a drawable named after the field. Look up its
     * default by the call, not by the field name.
     */
    public static int RES_BG_SPIRAL_DIALOG_BODY;
    public static int RES_BG_SPIRAL_DIALOG_LEFT;
    public static int RES_BG_SPIRAL_DIALOG_MIDDLE;
    public static int RES_BG_SPIRAL_DIALOG_RIGHT;
    public static int RES_BG_CONVERSATION_AD;

    //drawable
    public static int RES_BUTTON_CONVERSATION_FOOTER_SEND;
    /**
     * The send button family is read out of numeric order: ENABLED from 191, PRESSED from 192,
     * then the base from 190. The result does not depend on the order of the reads.
     */
    public static int RES_BUTTON_CONVERSATION_FOOTER_SEND_ENABLED;
    public static int RES_BUTTON_CONVERSATION_FOOTER_SEND_PRESSED;
    public static int RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND;
    public static int RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_ENABLED;
    public static int RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_PRESSED;
    public static int RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_SELECTED;
    public static int RES_BUTTON_CONVERSATION_HEADER_LEFT;
    public static int RES_BUTTON_CONVERSATION_HEADER_LEFT_ENABLED;
    public static int RES_BUTTON_CONVERSATION_HEADER_LEFT_PRESSED;
    public static int RES_BUTTON_CONVERSATION_HEADER_LEFT_SELECTED;
    public static int RES_BUTTON_CONVERSATION_HEADER_MIDDLE;
    public static int RES_BUTTON_CONVERSATION_HEADER_MIDDLE_ENABLED;
    public static int RES_BUTTON_CONVERSATION_HEADER_MIDDLE_LAND;
    public static int RES_BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_ENABLED;
    public static int RES_BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_PRESSED;
    public static int RES_BUTTON_CONVERSATION_HEADER_MIDDLE_PRESSED;
    public static int RES_BUTTON_CONVERSATION_HEADER_RIGHT;
    public static int RES_BUTTON_CONVERSATION_HEADER_RIGHT_ENABLED;
    public static int RES_BUTTON_CONVERSATION_HEADER_RIGHT_PRESSED;
    public static int RES_BUTTON_CONVERSATION_HEADER_RIGHT_SELECTED;
    public static int RES_BUTTON_CONVERSATION_HEADER_TOP_LAND;
    public static int RES_BUTTON_CONVERSATION_HEADER_TOP_LAND_ENABLED;
    public static int RES_BUTTON_CONVERSATION_HEADER_TOP_LAND_PRESSED;
    public static int RES_BUTTON_CONVERSATION_HEADER_TOP_LAND_SELECTED;
    public static int RES_BUTTON_CONVERSATION_LOCATION_ERROR;
    public static int RES_BUTTON_CONVERSATION_LOCATION_ERROR_ENABLED;
    public static int RES_BUTTON_CONVERSATION_LOCATION_ERROR_PRESSED;
    public static int RES_BUTTON_CONVERSATION_NICK;
    public static int RES_BUTTON_CONVERSATION_NICK_ENABLED;
    public static int RES_BUTTON_CONVERSATION_NICK_PRESSED;
    /**
     * Four IDs for the profile state button (base, ENABLED, PRESSED, SELECTED) come from positions
     * 106 to 109, one more state than most button families here.
     */
    public static int RES_BUTTON_DIALOG_EDIT_PROFILE_STATE;
    public static int RES_BUTTON_DIALOG_EDIT_PROFILE_STATE_ENABLED;
    public static int RES_BUTTON_DIALOG_EDIT_PROFILE_STATE_PRESSED;
    public static int RES_BUTTON_DIALOG_EDIT_PROFILE_STATE_SELECTED;
    public static int RES_BUTTON_EDITABLE_SPINNER;
    public static int RES_BUTTON_EDITABLE_SPINNER_ENABLED;
    public static int RES_BUTTON_EDITABLE_SPINNER_PRESSED;
    public static int RES_BUTTON_MORE_OPTIONS;
    public static int RES_BUTTON_MORE_OPTIONS_ENABLED;
    public static int RES_BUTTON_MORE_OPTIONS_PRESSED;
    public static int RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER;
    public static int RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER_ENABLED;
    public static int RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER_PRESSED;
    public static int RES_BUTTON_RELOAD;
    public static int RES_BUTTON_RELOAD_ENABLED;
    public static int RES_BUTTON_RELOAD_PRESSED;
    public static int RES_BUTTON_SLIDER_MENU;
    /**
     * The blue and red sound menu button families each take three consecutive positions: blue 241
     * to 243 and red 245 to 247. The shared disabled look sits between them at 244.
     */
    public static int RES_BUTTON_SOUND_MENU_BLUE;
    public static int RES_BUTTON_SOUND_MENU_BLUE_ENABLED;
    public static int RES_BUTTON_SOUND_MENU_BLUE_PRESSED;
    public static int RES_BUTTON_SOUND_MENU_DISABLED;
    public static int RES_BUTTON_SOUND_MENU_RED;
    public static int RES_BUTTON_SOUND_MENU_RED_ENABLED;
    public static int RES_BUTTON_SOUND_MENU_RED_PRESSED;
    public static int RES_BUTTON_SOUND_MENU_VOLUME_CONTROL;
    public static int RES_BUTTON_SOUND_MENU_VOLUME_PROGRESSBAR;
    public static int RES_BUTTON_SOUND_MENU_VOLUME_TOOLTIP;
    public static int RES_BUTTON_SPIRAL_DIALOG_NEGATIVE;
    public static int RES_BUTTON_SPIRAL_DIALOG_NEGATIVE_ENABLED;
    public static int RES_BUTTON_SPIRAL_DIALOG_NEGATIVE_PRESSED;
    public static int RES_BUTTON_SPIRAL_DIALOG_POSITIVE;
    public static int RES_BUTTON_SPIRAL_DIALOG_POSITIVE_ENABLED;
    public static int RES_BUTTON_SPIRAL_DIALOG_POSITIVE_PRESSED;
    public static int RES_BUTTON_PREVIEW;
    public static int RES_BUTTON_PREVIEW_ENABLED;
    public static int RES_BUTTON_PREVIEW_PRESSED;
    /**
     * RES_CB_DIALOG falls back to gochat_cb_dialog_edit_profile. Its OFF states come from 111 to
     * 113 and its ON states from 115 to 117, each listed as ENABLED, PRESSED, DISABLED in the
     * reads.
     */
    public static int RES_CB_DIALOG;
    public static int RES_CB_DIALOG_OFF_DISABLED;
    public static int RES_CB_DIALOG_OFF_ENABLED;
    public static int RES_CB_DIALOG_OFF_PRESSED;
    public static int RES_CB_DIALOG_ON_DISABLED;
    public static int RES_CB_DIALOG_ON_ENABLED;
    public static int RES_CB_DIALOG_ON_PRESSED;
    public static int RES_CB_FORWARD_CHECK;
    public static int RES_CB_FORWARD_UNCHECK;

    //drawable g/a
    public static int RES_IC_CLEAR_TEXT;
    /**
     * The left and right clip icons come from positions 207 and 208, directly after the photo
     * background at 206.
     */
    public static int RES_IC_CLIP_LEFT;
    public static int RES_IC_CLIP_RIGHT;
    public static int RES_IC_CONTACT_ROW_MESSAGE_RECEIVED;
    public static int RES_IC_CONTACT_ROW_MESSAGE_SENT;
    public static int RES_IC_CONTACT_ROW_MESSAGE_SENT_ONLINE;
    public static int RES_IC_CONTACT_ROW_MUTE;
    public static int RES_IC_CONTACT_ROW_NEW_MESSAGES;
    public static int RES_IC_CONTACT_ROW_SEND_AUDIO;
    public static int RES_IC_CONTACT_ROW_SEND_MAP;
    public static int RES_IC_CONTACT_ROW_SEND_PICTURE;
    public static int RES_IC_CONTACT_ROW_SEND_VIDEO;
    public static int RES_IC_CONVERSATION_AUDIO_CASSETTE;
    public static int RES_IC_CONVERSATION_AUDIO_CASSETTE_ENABLED;
    public static int RES_IC_CONVERSATION_AUDIO_CASSETTE_NOT_FOUND;
    public static int RES_IC_CONVERSATION_AUDIO_CASSETTE_PRESSED;
    public static int RES_IC_CONVERSATION_CONNECTION_LOST;
    public static int RES_IC_CONVERSATION_HEADER_ATTACHMENTS;
    public static int RES_IC_CONVERSATION_HEADER_AUDIO;
    public static int RES_IC_CONVERSATION_HEADER_CAMERA;
    public static int RES_IC_CONVERSATION_HEADER_FILE;
    public static int RES_IC_CONVERSATION_HEADER_GALLERY;
    public static int RES_IC_CONVERSATION_HEADER_GEOLOCATION;
    public static int RES_IC_CONVERSATION_HEADER_OPENCHATS;
    public static int RES_IC_CONVERSATION_HEADER_VIDEO;
    /**
     * This field has an initializer, so it holds a usable drawable ID even before loadTheme runs.
     * Loading later overwrites it from position 219, using the same drawable as the fallback.
     */
    public static int RES_IC_CONVERSATION_IMAGE_LOADING = R.drawable.gochat_ic_conversation_image_loading;
    public static int RES_IC_CONVERSATION_IMAGE_LOADING_HQ;
    public static int RES_IC_CONVERSATION_IMAGE_LOADING_LAND_HQ;
    public static int RES_IC_CONVERSATION_IMAGE_LOADING_LAND;
    /**
     * The six not-found images are pre-initialized like the loading image, so they are non-zero
     * before any theme load. loadThemePackageResources replaces them from positions 209 to 214,
     * with 01 at 209 and 06 at 214.
     */
    public static int RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING01 = R.drawable.gochat_ic_conversation_image_not_found_gowing01;
    public static int RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING02 = R.drawable.gochat_ic_conversation_image_not_found_gowing02;
    public static int RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING03 = R.drawable.gochat_ic_conversation_image_not_found_gowing03;
    public static int RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING04 = R.drawable.gochat_ic_conversation_image_not_found_gowing04;
    public static int RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING05 = R.drawable.gochat_ic_conversation_image_not_found_gowing05;
    public static int RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING06 = R.drawable.gochat_ic_conversation_image_not_found_gowing06;
    /**
     * Unlike the pre-initialized images above, the LAND not-found image and the plain one stay 0
     * until a load sets them from positions 220 and 221.
     */
    public static int RES_IC_CONVERSATION_IMAGE_NOT_FOUND_LAND;
    public static int RES_IC_CONVERSATION_IMAGE_NOT_FOUND;
    public static int RES_IC_CONVERSATION_LOADING;
    public static int RES_IC_CONVERSATION_LOADING_MAP;
    public static int RES_IC_CONVERSATION_LOCATION_ERROR_GOWING;
    public static int RES_IC_CONVERSATION_LOCATION_ERROR_RECHARGE;
    public static int RES_IC_CONVERSATION_MAP;
    public static int RES_IC_CONVERSATION_MAP_ENABLED;
    public static int RES_IC_CONVERSATION_MAP_PRESSED;
    public static int RES_IC_CONVERSATION_MENU_CONTRACTED;
    /**
     * Records the theme id whose resources are currently in the statics; only loadTheme reads or
     * writes it. It starts at -2, so any first call with another id triggers a load. A first call
     * that passes -2 matches it and loads nothing, leaving fields at 0 or their initializers.
     */
    private static int sCurrentLoadedTheme = -2;
    public static int RES_IC_CONVERSATION_MENU_EXPANDED;
    public static int RES_IC_CONVERSATION_MORE_OPTIONS_DELETE;
    public static int RES_IC_CONVERSATION_MORE_OPTIONS_SHARE;
    public static int RES_IC_CONVERSATION_NEW_MESSAGE_ALERT;
    public static int RES_IC_CONVERSATION_VIDEO;
    public static int RES_IC_CONVERSATION_VIDEO_ENABLED;
    public static int RES_IC_CONVERSATION_VIDEO_NOT_FOUND;
    public static int RES_IC_CONVERSATION_VIDEO_PRESSED;
    public static int RES_IC_CONVERSATION_WRITING;
    public static int RES_IC_CONVERSATION_WRITING_LAND;
    /**
     * Pre-initialized to the built-in avatar so it is valid before loading.
     * loadThemePackageResources reassigns it from position 66 before calling
     * AvatarHelper.setDefaultBitmaps.
     */
    public static int RES_IC_DEFAULT_AVATAR = R.drawable.gochat_ic_default_avatar;
    public static int RES_IC_DIALOG_EDIT_PROFILE_PENCIL;
    public static int RES_IC_DIALOG_EDIT_PROFILE_PENCIL_ENABLED;
    public static int RES_IC_DIALOG_EDIT_PROFILE_PENCIL_PRESSED;
    public static int RES_IC_DOWNLOAD;
    public static int RES_IC_DRAWER_NOTIFICATION_NEW_MESSAGES;
    public static int RES_IC_DRAWER_NOTIFICATION_NO_MESSAGES;
    public static int RES_IC_FORWARD_CLIP;
    public static int RES_IC_FRIENDLIST_HEADER_ARROW_DOWN;

    /**
     * The header arrows and reconnect icon occupy positions 18, 19 and 20, read right after the
     * four header background pieces.
     */
    public static int RES_IC_FRIENDLIST_HEADER_ARROW_UP;
    public static int RES_IC_FRIENDLIST_HEADER_RECONNECT;
    public static int RES_IC_FRIENDLIST_OPENCHATS_LAND;
    public static int RES_IC_FULLSIZE;
    public static int RES_IC_GROUP_ADD_FRIEND;
    public static int RES_IC_GROUP_ROW_1;
    public static int RES_IC_GROUP_ROW_2;
    public static int RES_IC_GROUP_ROW_3;
    public static int RES_IC_GROUP_ROW_FAVORITE;
    public static int RES_IC_GROUP_ROW_OFFLINE;
    /**
     * The three connection-state header icons come from 25 (connected), 26 (idle) and 27
     * (disconnected).
     */
    public static int RES_IC_HEADER_CONNECTED;
    public static int RES_IC_HEADER_DISCONNECTED;
    public static int RES_IC_HEADER_IDLE;
    public static int RES_IC_MENU_PAUSE;
    public static int RES_IC_MORE_OPTIONS_AUTOMESSAGES;
    public static int RES_IC_MORE_OPTIONS_DISCONNECT;
    public static int RES_IC_MORE_OPTIONS_EDIT;
    public static int RES_IC_MORE_OPTIONS_SETTINGS;
    public static int RES_IC_MORE_OPTIONS_THEMES;
    public static int RES_IC_PLAY;
    public static int RES_IC_REPLAY;
    public static int RES_IC_SEARCH;
    public static int RES_IC_SETTINGS_GEARS;
    public static int RES_IC_SETTINGS_GOCHAT_LOGO;
    public static int RES_IC_SHARE;
    public static int RES_IC_SLIDER_MENU_CLOSECHAT;
    public static int RES_IC_SLIDER_MENU_EDIT;
    public static int RES_IC_SLIDER_MENU_FAVORITE;
    public static int RES_IC_SLIDER_MENU_FAVORITE_OFF;
    public static int RES_IC_SLIDER_MENU_MUTE;
    public static int RES_IC_SLIDER_MENU_MUTE_OFF;
    public static int RES_IC_SLIDER_MENU_OPENCHAT;
    public static int RES_IC_SMILEYS;
    public static int RES_IC_SMILEYS_ENABLED;
    public static int RES_IC_SMILEYS_PRESSED;
    public static int RES_IC_SOUND_MENU_DELETE;
    public static int RES_IC_SOUND_MENU_PAUSE;
    public static int RES_IC_SOUND_MENU_PLAY;
    public static int RES_IC_SOUND_MENU_REC;
    public static int RES_IC_SOUND_MENU_REWIND;
    public static int RES_IC_SOUND_MENU_STOP;
    public static int RES_IC_SOUND_REC_BACKGROUND;
    public static int RES_IC_SOUND_REC_LIGHT;
    public static int RES_IC_WHEEL_RECONNECTING;

    //images
    public static int RES_IMG_RIBBON;
    /**
     * The ribbon top effect is read from position 0, the very first entry of ThemeablesResources,
     * and the ribbon itself from position 1.
     */
    public static int RES_IMG_RIBBON_TOP_EFFECT;
    public static int RES_IMG_SOUND_RECORDER_RECORDER;
    public static int RES_IMG_SOUND_VIEWER_TAPE_BACKGROUND;
    public static int RES_IMG_SOUND_VIEWER_TAPE_BLACKTAPE_LEFT;
    public static int RES_IMG_SOUND_VIEWER_TAPE_BLACKTAPE_RIGHT;
    public static int RES_IMG_SOUND_VIEWER_TAPE_IRIS;
    public static int RES_IMG_SOUND_VIEWER_TAPE_MASK_CASSETTE;
    public static int RES_IMG_SOUND_VIEWER_TAPE_MASK_GLASS;
    public static int RES_IMG_SOUND_VIEWER_TAPE_WHEEL;
    public static int RES_IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_LEFT;
    public static int RES_IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_RIGHT;
    /**
     * RES_INPUT_CONVERSATION is declared with the images but is read from position 189, among the
     * conversation footer resources.
     */
    public static int RES_INPUT_CONVERSATION;

    //Inputs
    public static int RES_INPUT_SEARCHBOX;
    /**
     * The spiral dialog input family is base at 121, ENABLED at 122 and DISABLED at 123. It has a
     * DISABLED variant where most button families have PRESSED.
     */
    public static int RES_INPUT_SPIRAL_DIALOG;
    public static int RES_INPUT_SPIRAL_DIALOG_DISABLED;
    public static int RES_INPUT_SPIRAL_DIALOG_ENABLED;
    /**
     * The status drawables alternate between plain and OPENCHAT across positions 82 to 89: the
     * plain form sits at the even position and the OPENCHAT form at the next odd one. For example,
     * IDLE comes from 86 and IDLE_OPENCHAT from 87.
     */
    public static int RES_ST_AVAILABLE;
    public static int RES_ST_AVAILABLE_OPENCHAT;
    public static int RES_ST_BUSY;
    public static int RES_ST_BUSY_OPENCHAT;
    public static int RES_ST_IDLE;
    public static int RES_ST_IDLE_OPENCHAT;
    public static int RES_ST_OFFLINE;
    public static int RES_ST_OFFLINE_OPENCHAT;

    //smileys
    public static int RES_FB_SM_ALT6;
    /**
     * The smiley fields are filled from positions 273 onward. They are not read in strict
     * sequence; PENGUIN, ALT6, PUTNAM and FORTYFOUR come from 306, 305, 303 and 304 in that order.
     */
    public static int RES_FB_SM_ANGEL;
    public static int RES_FB_SM_BEER;
    public static int RES_FB_SM_BLUSH;
    public static int RES_FB_SM_CONFUSED;
    public static int RES_FB_SM_CRY;
    public static int RES_FB_SM_CURLY_LIPS;
    public static int RES_FB_SM_DEVIL;
    public static int RES_FB_SM_DREAMER;
    public static int RES_FB_SM_FORTYFOUR;
    public static int RES_FB_SM_FROWN;
    public static int RES_FB_SM_GASP;
    public static int RES_FB_SM_GLASSES;
    public static int RES_FB_SM_GRIN;
    public static int RES_FB_SM_GRUMPY;
    public static int RES_FB_SM_HEART;
    public static int RES_FB_SM_KIKI;
    public static int RES_FB_SM_KISS;
    public static int RES_FB_SM_KISS_LOVE;
    public static int RES_FB_SM_KK;
    public static int RES_FB_SM_LOVE;
    public static int RES_FB_SM_PACMAN;
    public static int RES_FB_SM_PENGUIN;
    public static int RES_FB_SM_PUTNAM;
    public static int RES_FB_SM_ROBOT;
    public static int RES_FB_SM_SHARK;
    public static int RES_FB_SM_SLEEP;
    public static int RES_FB_SM_SMILE;
    public static int RES_FB_SM_SQUINT;
    public static int RES_FB_SM_SUNGLASSES;
    public static int RES_FB_SM_TONGUE;
    public static int RES_FB_SM_UNSURE;
    public static int RES_FB_SM_UPSET;
    public static int RES_FB_SM_WINK;


    //==============================================
    // FUNCTIONS

    public static void loadTheme(Activity activity, int themeId) {
        // themeId only serves as a cache key and is never used to pick resources. The values come
        // from whatever theme the passed Activity has. So loadTheme(a, 3) followed by loadTheme(b,
        // 3) skips the second load even if b carries a different theme, while loadTheme(b, 4)
        // reloads. Callers must keep the id in step with the Activity's applied theme.
        if (themeId != sCurrentLoadedTheme) {
            // Colors and the message style come from a different styleable than the drawables, so
            // the two loaders do not depend on each other's results.
            loadThemeStyles(activity);
            // Assigns the drawable, image and animation IDs, then ends by calling
            // AvatarHelper.setDefaultBitmaps, so that call sees the freshly loaded IDs.
            loadThemePackageResources(activity);
            // Stored only after both loaders return. If either throws, the previous id stays in
            // place and the next call with the new id tries the whole load again instead of
            // keeping half-updated fields.
            sCurrentLoadedTheme = themeId;
        }
    }

    /**
     * Reads the small GoChatColorsStylesAndWidget set: two color IDs and one style ID. Any
     * attribute the theme does not define falls back to the built-in resource given as the second
     * argument.
     */
    private static void loadThemeStyles(Activity activity) {
        // Context.obtainStyledAttributes with only an attribute array resolves against the
        // Activity's current theme. The values therefore reflect whatever theme is applied to the
        // Activity at the moment of this call.
        TypedArray ta = activity.obtainStyledAttributes(R.styleable.GoChatColorsStylesAndWidget);
        // The literal 11 is a position in the generated R.styleable array, the same position the
        // generated GoChatColorsStylesAndWidget_<attr> constant would name. Adding or removing
        // attributes in that styleable can shift positions, and these literals would then read a
        // different attribute without any error.
        RES_COLOR_ONLINE = ta.getResourceId(11,
                R.color.gochat_online_green);
        RES_COLOR_OFFLINE = ta.getResourceId(12,
                R.color.gochat_offline_gray);

        // Position 17 of the same array. getResourceId returns the final resolved resource ID, so
        // a theme that points this attribute at another style yields that style's ID here.
        RES_STYLE_NORMAL_MESSAGE_TEXT = ta.getResourceId(17,
                R.style.NormalMessage);
        // recycle hands the TypedArray back to the framework for reuse. The TypedArray must not be
        // touched afterwards, so it comes after the last getResourceId.
        ta.recycle();
    }

    /**
     * Fills the bulk of the fields from a single ThemeablesResources TypedArray, reading positions
     * 0 to 322 in mostly ascending order. Each call pairs a position with a built-in fallback
     * drawable (or animation), so an incomplete theme still produces non-zero IDs.
     */
    private static void loadThemePackageResources(Activity activity) {
        // Uses the same Activity theme as loadThemeStyles, so both sets of fields come from one
        // theme when loadTheme runs them back to back.
        TypedArray ta = activity.obtainStyledAttributes(R.styleable.ThemeablesResources);

        RES_IMG_RIBBON_TOP_EFFECT = ta.getResourceId(0,
                R.drawable.gochat_img_ribbon_top_effect);
        RES_IMG_RIBBON = ta.getResourceId(1,
                R.drawable.gochat_img_ribbon);
        // The eight logging frames run straight through positions 2 to 9, each falling back to the
        // matching gochat_bg_logging_n drawable.
        RES_BG_LOGGING_1 = ta.getResourceId(2,
                R.drawable.gochat_bg_logging_1);
        RES_BG_LOGGING_2 = ta.getResourceId(3,
                R.drawable.gochat_bg_logging_2);
        RES_BG_LOGGING_3 = ta.getResourceId(4,
                R.drawable.gochat_bg_logging_3);
        RES_BG_LOGGING_4 = ta.getResourceId(5,
                R.drawable.gochat_bg_logging_4);
        RES_BG_LOGGING_5 = ta.getResourceId(6,
                R.drawable.gochat_bg_logging_5);
        RES_BG_LOGGING_6 = ta.getResourceId(7,
                R.drawable.gochat_bg_logging_6);
        RES_BG_LOGGING_7 = ta.getResourceId(8,
                R.drawable.gochat_bg_logging_7);
        RES_BG_LOGGING_8 = ta.getResourceId(9,
                R.drawable.gochat_bg_logging_8);
        // The logging logo ends this block at position 10, just before the protocol button family
        // starts at 11.
        RES_BG_LOGGING_LOGO = ta.getResourceId(10,
                R.drawable.gochat_bg_logging_logo);

        // This is the first instance of a pattern repeated throughout: a base ID, then ENABLED and
        // PRESSED variants at the next positions (11, 12, 13 here). A theme may replace any of the
        // three on its own.
        RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER = ta.getResourceId(11,
                R.drawable.gochat_button_protocol_logging_and_header);
        RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER_ENABLED = ta.getResourceId(12,
                R.drawable.gochat_button_protocol_logging_and_header_enabled);
        RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER_PRESSED = ta.getResourceId(13,
                R.drawable.gochat_button_protocol_logging_and_header_pressed);

        // The four header background pieces are read in the order middle (14), right (15), left
        // (16), then middle-with-drawer (17). The position is what matters, not where a read sits
        // in this method.
        RES_BG_FRIENDLIST_HEADER_MIDDLE = ta.getResourceId(14,
                R.drawable.gochat_bg_friendlist_header_middle);
        RES_BG_FRIENDLIST_HEADER_RIGHT = ta.getResourceId(15,
                R.drawable.gochat_bg_friendlist_header_right);
        RES_BG_FRIENDLIST_HEADER_LEFT = ta.getResourceId(16,
                R.drawable.gochat_bg_friendlist_header_left);
        RES_BG_FRIENDLIST_HEADER_MIDDLE_WITH_DRAWER = ta.getResourceId(17,
                R.drawable.gochat_bg_friendlist_header_middle_with_drawer);


        RES_IC_FRIENDLIST_HEADER_ARROW_DOWN = ta.getResourceId(18,
                R.drawable.gochat_ic_friendlist_header_arrow_down);
        RES_IC_FRIENDLIST_HEADER_ARROW_UP = ta.getResourceId(19,
                R.drawable.gochat_ic_friendlist_header_arrow_up);
        RES_IC_FRIENDLIST_HEADER_RECONNECT = ta.getResourceId(20,
                R.drawable.gochat_ic_friendlist_header_reconnect);


        // The fallback here is R.anim.logo_reconnecting rather than a drawable, so a theme
        // overriding position 21 should supply an animation resource.
        RES_ANIM_RECONNECTING = ta.getResourceId(21,
                R.anim.logo_reconnecting);
        RES_ANIM_RECONNECTING_1 = ta.getResourceId(22,
                R.drawable.gochat_anim_reconnecting_1);
        RES_ANIM_RECONNECTING_2 = ta.getResourceId(23,
                R.drawable.gochat_anim_reconnecting_2);
        RES_ANIM_RECONNECTING_3 = ta.getResourceId(24,
                R.drawable.gochat_anim_reconnecting_3);

        // The connection-state icons at 25 to 27 follow directly after the reconnecting animation
        // and its three frames.
        RES_IC_HEADER_CONNECTED = ta.getResourceId(25,
                R.drawable.gochat_ic_header_connected);
        RES_IC_HEADER_IDLE = ta.getResourceId(26,
                R.drawable.gochat_ic_header_idle);
        RES_IC_HEADER_DISCONNECTED = ta.getResourceId(27,
                R.drawable.gochat_ic_header_disconnected);

        // The land ad separator (28) and land ad header background (29) are read before the
        // dragbar family.
        RES_BG_HEADER_LAND_AD_SEPARATOR = ta.getResourceId(28,
                R.drawable.gochat_bg_header_land_ad_separator);
        RES_BG_HEADER_AD_LAND = ta.getResourceId(29,
                R.drawable.gochat_bg_header_ad_land);
        // The dragbar takes base, ENABLED and PRESSED from 30 to 32, following the same
        // three-state layout as the protocol button.
        RES_BG_FRIENDLIST_DRAGBAR = ta.getResourceId(30,
                R.drawable.gochat_bg_friendlist_dragbar);
        RES_BG_FRIENDLIST_DRAGBAR_ENABLED = ta.getResourceId(31,
                R.drawable.gochat_bg_friendlist_dragbar_enabled);
        RES_BG_FRIENDLIST_DRAGBAR_PRESSED = ta.getResourceId(32,
                R.drawable.gochat_bg_friendlist_dragbar_pressed);

        // Two drawer notification icons: new messages at 33 and no messages at 34.
        RES_IC_DRAWER_NOTIFICATION_NEW_MESSAGES = ta.getResourceId(33,
                R.drawable.gochat_ic_drawer_notification_new_messages);
        RES_IC_DRAWER_NOTIFICATION_NO_MESSAGES = ta.getResourceId(34,
                R.drawable.gochat_ic_drawer_notification_no_messages);
        // The more-options bar background (35) is followed by the more-options button and its two
        // states at 36 to 38.
        RES_BG_MORE_OPTIONS_BAR = ta.getResourceId(35,
                R.drawable.gochat_bg_more_options_bar);
        RES_BUTTON_MORE_OPTIONS = ta.getResourceId(36,
                R.drawable.gochat_button_more_options);
        RES_BUTTON_MORE_OPTIONS_ENABLED = ta.getResourceId(37,
                R.drawable.gochat_button_more_options_enabled);
        RES_BUTTON_MORE_OPTIONS_PRESSED = ta.getResourceId(38,
                R.drawable.gochat_button_more_options_pressed);
        // The five more-options icons use positions 39 to 43. AUTOMESSAGES falls back to
        // gochat_ic_more_options_automessage, whose drawable name is singular unlike the field.
        RES_IC_MORE_OPTIONS_EDIT = ta.getResourceId(39,
                R.drawable.gochat_ic_more_options_edit);
        RES_IC_MORE_OPTIONS_AUTOMESSAGES = ta.getResourceId(40,
                R.drawable.gochat_ic_more_options_automessage);
        RES_IC_MORE_OPTIONS_SETTINGS = ta.getResourceId(41,
                R.drawable.gochat_ic_more_options_settings);
        RES_IC_MORE_OPTIONS_DISCONNECT = ta.getResourceId(42,
                R.drawable.gochat_ic_more_options_disconnect);
        RES_IC_MORE_OPTIONS_THEMES = ta.getResourceId(43,
                R.drawable.gochat_ic_more_options_themes);
        // The land more-options bar (44) is followed by the three no-friends backgrounds: chatlist
        // landscape 45, openchats landscape 46 and chatlist portrait 47.
        RES_BG_MORE_OPTIONS_BAR_LAND = ta.getResourceId(44,
                R.drawable.gochat_bg_more_options_bar_land);
        RES_BG_FRIENDLIST_NOFRIENDS_CHATLIST_LANDSCAPE = ta.getResourceId(45,
                R.drawable.gochat_bg_friendlist_nofriends_chatlist_landscape);
        RES_BG_FRIENDLIST_NOFRIENDS_OPENCHATS_LANDSCAPE = ta.getResourceId(46,
                R.drawable.gochat_bg_friendlist_nofriends_openchats_landscape);
        RES_BG_FRIENDLIST_NOFRIENDS_CHATLIST = ta.getResourceId(47,
                R.drawable.gochat_bg_friendlist_nofriends_chatlist);
        // The friend-list ad background comes from 48. The stripe at 49 falls back to
        // gochat_bg_friendlist_stripe_pattern, whose name differs from the field.
        RES_BG_FRIENDLIST_AD = ta.getResourceId(48,
                R.drawable.gochat_bg_friendlist_ad);
        RES_BG_FRIENDLIST_STRIPE = ta.getResourceId(49,
                R.drawable.gochat_bg_friendlist_stripe_pattern);

        // The scroll bar, search box, search icon and clear-text icon occupy four consecutive
        // positions, 50 to 53.
        RES_BG_SCROLL_BAR = ta.getResourceId(50,
                R.drawable.gochat_bg_scroll_bar);

        RES_INPUT_SEARCHBOX = ta.getResourceId(51,
                R.drawable.gochat_input_searchbox);

        RES_IC_SEARCH = ta.getResourceId(52,
                R.drawable.gochat_ic_search);

        RES_IC_CLEAR_TEXT = ta.getResourceId(53,
                R.drawable.gochat_ic_clear_text);

        // The group row block spans 54 to 63: the row background, three numbered icons plus
        // favorite and offline icons, expanded and collapsed backgrounds, the contact-count badge
        // and the add-friend icon.
        RES_BG_GROUP_ROW = ta.getResourceId(54,
                R.drawable.gochat_bg_group_row);

        RES_IC_GROUP_ROW_1 = ta.getResourceId(55,
                R.drawable.gochat_ic_group_row_1);
        RES_IC_GROUP_ROW_2 = ta.getResourceId(56,
                R.drawable.gochat_ic_group_row_2);
        RES_IC_GROUP_ROW_3 = ta.getResourceId(57,
                R.drawable.gochat_ic_group_row_3);
        RES_IC_GROUP_ROW_FAVORITE = ta.getResourceId(58,
                R.drawable.gochat_ic_group_row_favorite);
        RES_IC_GROUP_ROW_OFFLINE = ta.getResourceId(59,
                R.drawable.gochat_ic_group_row_offline);
        RES_BG_GROUP_EXPANDED = ta.getResourceId(60,
                R.drawable.gochat_bg_group_expanded);
        RES_BG_GROUP_COLLAPSED = ta.getResourceId(61,
                R.drawable.gochat_bg_group_collapsed);
        RES_BG_GROUP_CNT_CONTACTS = ta.getResourceId(62,
                R.drawable.gochat_bg_group_cnt_contacts);
        RES_IC_GROUP_ADD_FRIEND = ta.getResourceId(63,
                R.drawable.gochat_ic_group_add_friend);

        // The enabled contact row background is read from position 65.
        RES_BG_CONTACT_ROW_ENABLED = ta.getResourceId(65,
                R.drawable.gochat_bg_contact_row_enabled);

        // This overwrites the initializer of RES_IC_DEFAULT_AVATAR. A theme defining position 66
        // changes the default avatar that AvatarHelper picks up at the end of this method.
        RES_IC_DEFAULT_AVATAR = ta.getResourceId(66,
                R.drawable.gochat_ic_default_avatar);

        // The three avatar frame variants (closed chat, open chat offline, open chat online) come
        // from positions 67, 68 and 69.
        RES_BG_CONTACT_ROW_AVATAR_FRAME_CLOSEDCHAT = ta.getResourceId(67,
                R.drawable.gochat_bg_contact_row_avatar_frame_closedchat);
        RES_BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_OFFLINE = ta.getResourceId(68,
                R.drawable.gochat_bg_contact_row_avatar_frame_openchat_offline);
        RES_BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_ONLINE = ta.getResourceId(69,
                R.drawable.gochat_bg_contact_row_avatar_frame_openchat_online);

        // The favorite band has an offline form at 70 and an online form at 71.
        RES_BG_CONTACT_ROW_FAVORITE_BAND_OFFLINE = ta.getResourceId(70,
                R.drawable.gochat_bg_contact_row_favorite_band_offline);
        RES_BG_CONTACT_ROW_FAVORITE_BAND_ONLINE = ta.getResourceId(71,
                R.drawable.gochat_bg_contact_row_favorite_band_online);

        // The mute icon (72) and new-messages icon (73) precede the message-state icons.
        RES_IC_CONTACT_ROW_MUTE = ta.getResourceId(72,
                R.drawable.gochat_ic_contact_row_mute);
        RES_IC_CONTACT_ROW_NEW_MESSAGES = ta.getResourceId(73,
                R.drawable.gochat_ic_contact_row_new_messages);

        // Message-state icons run from 74 to 76 (sent, sent online, received). The four media send
        // icons follow at 77 to 80, and the row slider background at 81.
        RES_IC_CONTACT_ROW_MESSAGE_SENT = ta.getResourceId(74,
                R.drawable.gochat_ic_contact_row_message_sent);
        RES_IC_CONTACT_ROW_MESSAGE_SENT_ONLINE = ta.getResourceId(75,
                R.drawable.gochat_ic_contact_row_message_sent_online);
        RES_IC_CONTACT_ROW_MESSAGE_RECEIVED = ta.getResourceId(76,
                R.drawable.gochat_ic_contact_row_message_received);
        RES_IC_CONTACT_ROW_SEND_PICTURE = ta.getResourceId(77,
                R.drawable.gochat_ic_contact_row_send_picture);
        RES_IC_CONTACT_ROW_SEND_AUDIO = ta.getResourceId(78,
                R.drawable.gochat_ic_contact_row_send_audio);
        RES_IC_CONTACT_ROW_SEND_VIDEO = ta.getResourceId(79,
                R.drawable.gochat_ic_contact_row_send_video);
        RES_IC_CONTACT_ROW_SEND_MAP = ta.getResourceId(80,
                R.drawable.gochat_ic_contact_row_send_map);
        RES_BG_CONTACT_ROW_SLIDER = ta.getResourceId(81,
                R.drawable.gochat_bg_contact_row_slider);

        // This starts the alternating plain/OPENCHAT status pairs: AVAILABLE at 82 and
        // AVAILABLE_OPENCHAT at 83.
        RES_ST_AVAILABLE = ta.getResourceId(82,
                R.drawable.gochat_st_available);
        RES_ST_AVAILABLE_OPENCHAT = ta.getResourceId(83,
                R.drawable.gochat_st_available_openchat);

        RES_ST_BUSY = ta.getResourceId(84,
                R.drawable.gochat_st_busy);
        RES_ST_BUSY_OPENCHAT = ta.getResourceId(85,
                R.drawable.gochat_st_busy_openchat);

        RES_ST_IDLE = ta.getResourceId(86,
                R.drawable.gochat_st_idle);
        RES_ST_IDLE_OPENCHAT = ta.getResourceId(87,
                R.drawable.gochat_st_idle_openchat);

        RES_ST_OFFLINE = ta.getResourceId(88,
                R.drawable.gochat_st_offline);
        RES_ST_OFFLINE_OPENCHAT = ta.getResourceId(89,
                R.drawable.gochat_st_offline_openchat);

        // The slider menu background (90) and button (91) are followed by seven slider icons at 92
        // to 98. Favorite, favorite-off, mute and mute-off sit at the end of that run.
        RES_BG_SLIDER_MENU = ta.getResourceId(90,
                R.drawable.gochat_bg_slider_menu);
        RES_BUTTON_SLIDER_MENU = ta.getResourceId(91,
                R.drawable.gochat_button_slider_menu);

        RES_IC_SLIDER_MENU_CLOSECHAT = ta.getResourceId(92,
                R.drawable.gochat_ic_slider_menu_closechat);
        RES_IC_SLIDER_MENU_OPENCHAT = ta.getResourceId(93,
                R.drawable.gochat_ic_slider_menu_openchat);
        RES_IC_SLIDER_MENU_EDIT = ta.getResourceId(94,
                R.drawable.gochat_ic_slider_menu_edit);
        RES_IC_SLIDER_MENU_FAVORITE = ta.getResourceId(95,
                R.drawable.gochat_ic_slider_menu_favorite);
        RES_IC_SLIDER_MENU_FAVORITE_OFF = ta.getResourceId(96,
                R.drawable.gochat_ic_slider_menu_favorite_off);
        RES_IC_SLIDER_MENU_MUTE = ta.getResourceId(97,
                R.drawable.gochat_ic_slider_menu_mute);
        RES_IC_SLIDER_MENU_MUTE_OFF = ta.getResourceId(98,
                R.drawable.gochat_ic_slider_menu_mute_off);

        // The spiral dialog frame is read as middle (99), left (100), right (101), then body
        // (102).
        RES_BG_SPIRAL_DIALOG_MIDDLE = ta.getResourceId(99,
                R.drawable.gochat_bg_spiral_dialog_middle);
        RES_BG_SPIRAL_DIALOG_LEFT = ta.getResourceId(100,
                R.drawable.gochat_bg_spiral_dialog_left);
        RES_BG_SPIRAL_DIALOG_RIGHT = ta.getResourceId(101,
                R.drawable.gochat_bg_spiral_dialog_right);
        RES_BG_SPIRAL_DIALOG_BODY = ta.getResourceId(102,
                R.drawable.gochat_bg_dialog_edit_profile);

        // The pencil icon family is base 103, ENABLED 104 and PRESSED 105.
        RES_IC_DIALOG_EDIT_PROFILE_PENCIL = ta.getResourceId(103,
                R.drawable.gochat_ic_dialog_edit_profile_pencil);
        RES_IC_DIALOG_EDIT_PROFILE_PENCIL_ENABLED = ta.getResourceId(104,
                R.drawable.gochat_ic_dialog_edit_profile_pencil_enabled);
        RES_IC_DIALOG_EDIT_PROFILE_PENCIL_PRESSED = ta.getResourceId(105,
                R.drawable.gochat_ic_dialog_edit_profile_pencil_pressed);

        // The four-state profile state button is read here, ending with SELECTED at 109.
        RES_BUTTON_DIALOG_EDIT_PROFILE_STATE = ta.getResourceId(106,
                R.drawable.gochat_button_dialog_edit_profile_state);
        RES_BUTTON_DIALOG_EDIT_PROFILE_STATE_ENABLED = ta.getResourceId(107,
                R.drawable.gochat_button_dialog_edit_profile_state_enabled);
        RES_BUTTON_DIALOG_EDIT_PROFILE_STATE_PRESSED = ta.getResourceId(108,
                R.drawable.gochat_button_dialog_edit_profile_state_pressed);
        RES_BUTTON_DIALOG_EDIT_PROFILE_STATE_SELECTED = ta.getResourceId(109,
                R.drawable.gochat_button_dialog_edit_profile_state_selected);

        // The checkbox base at 110 comes first, then its three OFF states at 111 to 113.
        RES_CB_DIALOG = ta.getResourceId(110,
                R.drawable.gochat_cb_dialog_edit_profile);
        RES_CB_DIALOG_OFF_ENABLED = ta.getResourceId(111,
                R.drawable.gochat_cb_dialog_off_enabled);
        RES_CB_DIALOG_OFF_PRESSED = ta.getResourceId(112,
                R.drawable.gochat_cb_dialog_off_pressed);
        RES_CB_DIALOG_OFF_DISABLED = ta.getResourceId(113,
                R.drawable.gochat_cb_dialog_off_disabled);
        // The ON states start at 115 and run to 117, in the same ENABLED, PRESSED, DISABLED order
        // as the OFF states.
        RES_CB_DIALOG_ON_ENABLED = ta.getResourceId(115,
                R.drawable.gochat_cb_dialog_on_enabled);
        RES_CB_DIALOG_ON_PRESSED = ta.getResourceId(116,
                R.drawable.gochat_cb_dialog_on_pressed);
        RES_CB_DIALOG_ON_DISABLED = ta.getResourceId(117,
                R.drawable.gochat_cb_dialog_on_disabled);

        // The editable spinner button family comes from positions 118 to 120.
        RES_BUTTON_EDITABLE_SPINNER = ta.getResourceId(118,
                R.drawable.gochat_button_editable_spinner);
        RES_BUTTON_EDITABLE_SPINNER_ENABLED = ta.getResourceId(119,
                R.drawable.gochat_button_editable_spinner_enabled);
        RES_BUTTON_EDITABLE_SPINNER_PRESSED = ta.getResourceId(120,
                R.drawable.gochat_button_editable_spinner_pressed);

        // The dialog input field families take three consecutive positions, 121 to 123.
        RES_INPUT_SPIRAL_DIALOG = ta.getResourceId(121,
                R.drawable.gochat_input_spiral_dialog);
        RES_INPUT_SPIRAL_DIALOG_ENABLED = ta.getResourceId(122,
                R.drawable.gochat_input_spiral_dialog_enabled);
        RES_INPUT_SPIRAL_DIALOG_DISABLED = ta.getResourceId(123,
                R.drawable.gochat_input_spiral_dialog_disabled);


        // The positive dialog button takes 124 to 126 and the negative one 127 to 129, each as
        // base, ENABLED, PRESSED.
        RES_BUTTON_SPIRAL_DIALOG_POSITIVE = ta.getResourceId(124,
                R.drawable.gochat_button_spiral_dialog_positive);
        RES_BUTTON_SPIRAL_DIALOG_POSITIVE_ENABLED = ta.getResourceId(125,
                R.drawable.gochat_button_spiral_dialog_positive_enabled);
        RES_BUTTON_SPIRAL_DIALOG_POSITIVE_PRESSED = ta.getResourceId(126,
                R.drawable.gochat_button_spiral_dialog_positive_pressed);
        RES_BUTTON_SPIRAL_DIALOG_NEGATIVE = ta.getResourceId(127,
                R.drawable.gochat_button_spiral_dialog_negative);
        RES_BUTTON_SPIRAL_DIALOG_NEGATIVE_ENABLED = ta.getResourceId(128,
                R.drawable.gochat_button_spiral_dialog_negative_enabled);
        RES_BUTTON_SPIRAL_DIALOG_NEGATIVE_PRESSED = ta.getResourceId(129,
                R.drawable.gochat_button_spiral_dialog_negative_pressed);

        // The land open-chats shadow (130) and icon (131) come first, then the writing indicator
        // in portrait (132) and land (133).
        RES_BG_FRIENDLIST_OPENCHATS_SHADOW_LAND = ta.getResourceId(130,
                R.drawable.gochat_bg_friendlist_openchats_shadow_land);
        RES_IC_FRIENDLIST_OPENCHATS_LAND = ta.getResourceId(131,
                R.drawable.gochat_ic_friendlist_openchats_land);
        RES_IC_CONVERSATION_WRITING = ta.getResourceId(132,
                R.drawable.gochat_ic_conversation_writing);
        RES_IC_CONVERSATION_WRITING_LAND = ta.getResourceId(133,
                R.drawable.gochat_ic_conversation_writing_land);
        // The conversation ad background is at 134, followed by the nick button family at 135 to
        // 137.
        RES_BG_CONVERSATION_AD = ta.getResourceId(134,
                R.drawable.gochat_bg_conversation_ad);
        RES_BUTTON_CONVERSATION_NICK = ta.getResourceId(135,
                R.drawable.gochat_button_conversation_nick);
        RES_BUTTON_CONVERSATION_NICK_ENABLED = ta.getResourceId(136,
                R.drawable.gochat_button_conversation_nick_enabled);
        RES_BUTTON_CONVERSATION_NICK_PRESSED = ta.getResourceId(137,
                R.drawable.gochat_button_conversation_nick_pressed);

        // The conversation menu toggle icons: expanded at 138 and contracted at 139.
        RES_IC_CONVERSATION_MENU_EXPANDED = ta.getResourceId(138,
                R.drawable.gochat_ic_conversation_menu_expanded);
        RES_IC_CONVERSATION_MENU_CONTRACTED = ta.getResourceId(139,
                R.drawable.gochat_ic_conversation_menu_contracted);
        // The left header button has four states (140 to 143) and the middle one three (144 to
        // 146, with no SELECTED). The right one has four again (147 to 150).
        RES_BUTTON_CONVERSATION_HEADER_LEFT = ta.getResourceId(140,
                R.drawable.gochat_button_conversation_header_left);
        RES_BUTTON_CONVERSATION_HEADER_LEFT_ENABLED = ta.getResourceId(141,
                R.drawable.gochat_button_conversation_header_left_enabled);
        RES_BUTTON_CONVERSATION_HEADER_LEFT_PRESSED = ta.getResourceId(142,
                R.drawable.gochat_button_conversation_header_left_pressed);
        RES_BUTTON_CONVERSATION_HEADER_LEFT_SELECTED = ta.getResourceId(143,
                R.drawable.gochat_button_conversation_header_left_selected);
        RES_BUTTON_CONVERSATION_HEADER_MIDDLE = ta.getResourceId(144,
                R.drawable.gochat_button_conversation_header_middle);
        RES_BUTTON_CONVERSATION_HEADER_MIDDLE_ENABLED = ta.getResourceId(145,
                R.drawable.gochat_button_conversation_header_middle_enabled);
        RES_BUTTON_CONVERSATION_HEADER_MIDDLE_PRESSED = ta.getResourceId(146,
                R.drawable.gochat_button_conversation_header_middle_pressed);
        RES_BUTTON_CONVERSATION_HEADER_RIGHT = ta.getResourceId(147,
                R.drawable.gochat_button_conversation_header_right);
        RES_BUTTON_CONVERSATION_HEADER_RIGHT_ENABLED = ta.getResourceId(148,
                R.drawable.gochat_button_conversation_header_right_enabled);
        RES_BUTTON_CONVERSATION_HEADER_RIGHT_PRESSED = ta.getResourceId(149,
                R.drawable.gochat_button_conversation_header_right_pressed);
        RES_BUTTON_CONVERSATION_HEADER_RIGHT_SELECTED = ta.getResourceId(150,
                R.drawable.gochat_button_conversation_header_right_selected);
        // Header icons for attachments, camera and open chats, plus the new-message alert, use
        // positions 151 to 154.
        RES_IC_CONVERSATION_HEADER_ATTACHMENTS = ta.getResourceId(151,
                R.drawable.gochat_ic_conversation_header_attachments);
        RES_IC_CONVERSATION_HEADER_CAMERA = ta.getResourceId(152,
                R.drawable.gochat_ic_conversation_header_camera);
        RES_IC_CONVERSATION_HEADER_OPENCHATS = ta.getResourceId(153,
                R.drawable.gochat_ic_conversation_header_openchats);
        RES_IC_CONVERSATION_NEW_MESSAGE_ALERT = ta.getResourceId(154,
                R.drawable.gochat_ic_conversation_new_message_alert);
        // The top land header button takes four states from 155 to 158.
        RES_BUTTON_CONVERSATION_HEADER_TOP_LAND = ta.getResourceId(155,
                R.drawable.gochat_button_conversation_header_top_land);
        RES_BUTTON_CONVERSATION_HEADER_TOP_LAND_ENABLED = ta.getResourceId(156,
                R.drawable.gochat_button_conversation_header_top_land_enabled);
        RES_BUTTON_CONVERSATION_HEADER_TOP_LAND_PRESSED = ta.getResourceId(157,
                R.drawable.gochat_button_conversation_header_top_land_pressed);
        RES_BUTTON_CONVERSATION_HEADER_TOP_LAND_SELECTED = ta.getResourceId(158,
                R.drawable.gochat_button_conversation_header_top_land_selected);
        // The middle land header button has only three states (159 to 161), mirroring the portrait
        // middle button, which also has no SELECTED.
        RES_BUTTON_CONVERSATION_HEADER_MIDDLE_LAND = ta.getResourceId(159,
                R.drawable.gochat_button_conversation_header_middle_land);
        RES_BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_ENABLED = ta.getResourceId(160,
                R.drawable.gochat_button_conversation_header_middle_land_enabled);
        RES_BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_PRESSED = ta.getResourceId(161,
                R.drawable.gochat_button_conversation_header_middle_land_pressed);

        // The bottom land header button restores the four-state layout at 162 to 165.
        RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND = ta.getResourceId(162,
                R.drawable.gochat_button_conversation_header_bottom_land);
        RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_ENABLED = ta.getResourceId(163,
                R.drawable.gochat_button_conversation_header_bottom_land_enabled);
        RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_PRESSED = ta.getResourceId(164,
                R.drawable.gochat_button_conversation_header_bottom_land_pressed);
        RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_SELECTED = ta.getResourceId(165,
                R.drawable.gochat_button_conversation_header_bottom_land_selected);


        // The land pro header pieces are read tile, right, left from 166 to 168, even though the
        // fields are declared left, right, tile.
        RES_BG_CONVERSATION_HEADER_PRO_TILE_LAND = ta.getResourceId(166,
                R.drawable.gochat_bg_conversation_header_pro_tile_land);
        RES_BG_CONVERSATION_HEADER_PRO_RIGHT_LAND = ta.getResourceId(167,
                R.drawable.gochat_bg_conversation_header_pro_right_land);
        RES_BG_CONVERSATION_HEADER_PRO_LEFT_LAND = ta.getResourceId(168,
                R.drawable.gochat_bg_conversation_header_pro_left_land);

        // The delete (169) and share (170) icons for the conversation more-options.
        RES_IC_CONVERSATION_MORE_OPTIONS_DELETE = ta.getResourceId(169,
                R.drawable.gochat_ic_conversation_more_options_delete);

        RES_IC_CONVERSATION_MORE_OPTIONS_SHARE = ta.getResourceId(170,
                R.drawable.gochat_ic_conversation_more_options_share);

        // The attachments panel background (171) is followed by five media header icons at 172 to
        // 176: audio, file, gallery, geolocation and video.
        RES_BG_CONVERSATION_ATTACHMENTS = ta.getResourceId(171,
                R.drawable.gochat_bg_conversation_attachments);

        RES_IC_CONVERSATION_HEADER_AUDIO = ta.getResourceId(172,
                R.drawable.gochat_ic_conversation_header_audio);

        RES_IC_CONVERSATION_HEADER_FILE = ta.getResourceId(173,
                R.drawable.gochat_ic_conversation_header_file);

        RES_IC_CONVERSATION_HEADER_GALLERY = ta.getResourceId(174,
                R.drawable.gochat_ic_conversation_header_gallery);

        RES_IC_CONVERSATION_HEADER_GEOLOCATION = ta.getResourceId(175,
                R.drawable.gochat_ic_conversation_header_geolocation);

        RES_IC_CONVERSATION_HEADER_VIDEO = ta.getResourceId(176,
                R.drawable.gochat_ic_conversation_header_video);

        // The open-chats bubble background in portrait comes from 177, and its land form follows
        // at 178.
        RES_BG_CONVERSATION_BUBBLE_OPENCHATS = ta.getResourceId(177,
                R.drawable.gochat_bg_conversation_bubble_openchats);

        RES_BG_CONVERSATION_BUBBLE_OPENCHATS_LAND = ta.getResourceId(178,
                R.drawable.gochat_bg_conversation_bubble_openchats_land);

        // The connection-lost and reconnecting backgrounds (179, 180) are followed by the
        // connection-lost icon (181) and the reconnecting wheel (182).
        RES_BG_CONVERSATION_CONNECTION_LOST = ta.getResourceId(179,
                R.drawable.gochat_bg_conversation_connection_lost);

        RES_BG_CONVERSATION_RECONNECTING = ta.getResourceId(180,
                R.drawable.gochat_bg_conversation_reconnecting);

        RES_IC_CONVERSATION_CONNECTION_LOST = ta.getResourceId(181,
                R.drawable.gochat_ic_conversation_connection_lost);

        RES_IC_WHEEL_RECONNECTING = ta.getResourceId(182,
                R.drawable.gochat_ic_wheel_reconnecting);

        // The footer is built from left, middle and right pieces at 183, 184 and 185.
        RES_BG_CONVERSATION_FOOTER_LAYOUT_LEFT = ta.getResourceId(183,
                R.drawable.gochat_bg_conversation_footer_layout_left);

        RES_BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE = ta.getResourceId(184,
                R.drawable.gochat_bg_conversation_footer_layout_middle);

        RES_BG_CONVERSATION_FOOTER_LAYOUT_RIGHT = ta.getResourceId(185,
                R.drawable.gochat_bg_conversation_footer_layout_right);

        // The smileys button icon family is base 186, ENABLED 187 and PRESSED 188.
        RES_IC_SMILEYS = ta.getResourceId(186,
                R.drawable.gochat_ic_smileys);

        RES_IC_SMILEYS_ENABLED = ta.getResourceId(187,
                R.drawable.gochat_ic_smileys_enabled);

        RES_IC_SMILEYS_PRESSED = ta.getResourceId(188,
                R.drawable.gochat_ic_smileys_pressed);

        // The conversation text input background comes from position 189, the slot just before the
        // send button family.
        RES_INPUT_CONVERSATION = ta.getResourceId(189,
                R.drawable.gochat_input_conversation);

        // ENABLED is read from 191 before the base at 190. Reordering these reads would not change
        // any value, since each reads a fixed position.
        RES_BUTTON_CONVERSATION_FOOTER_SEND_ENABLED = ta.getResourceId(191,
                R.drawable.gochat_button_conversation_footer_send_enabled);

        RES_BUTTON_CONVERSATION_FOOTER_SEND_PRESSED = ta.getResourceId(192,
                R.drawable.gochat_button_conversation_footer_send_pressed);

        // The base send button comes from position 190, completing the 190 to 192 family after its
        // two states were already assigned.
        RES_BUTTON_CONVERSATION_FOOTER_SEND = ta.getResourceId(190,
                R.drawable.gochat_button_conversation_footer_send);

        // The footer background behind the gowings area comes from 193.
        RES_BG_CONVERSATION_FOOTER_GOWINGS_BG = ta.getResourceId(193,
                R.drawable.gochat_bg_conversation_footer_gowings_bg);

        // The general loading icon (194) and the map loading icon (195).
        RES_IC_CONVERSATION_LOADING = ta.getResourceId(194,
                R.drawable.gochat_ic_conversation_loading);

        RES_IC_CONVERSATION_LOADING_MAP = ta.getResourceId(195,
                R.drawable.gochat_ic_conversation_loading_map);


        // The location error button family takes 196 to 198, and its recharge icon follows at 199.
        RES_BUTTON_CONVERSATION_LOCATION_ERROR = ta.getResourceId(196,
                R.drawable.gochat_button_conversation_location_error);

        RES_BUTTON_CONVERSATION_LOCATION_ERROR_ENABLED = ta.getResourceId(197,
                R.drawable.gochat_button_conversation_location_error_enabled);

        RES_BUTTON_CONVERSATION_LOCATION_ERROR_PRESSED = ta.getResourceId(198,
                R.drawable.gochat_button_conversation_location_error_pressed);

        RES_IC_CONVERSATION_LOCATION_ERROR_RECHARGE = ta.getResourceId(199,
                R.drawable.gochat_ic_conversation_location_error_recharge);

        // The reload button family is base 200, ENABLED 201 and PRESSED 202.
        RES_BUTTON_RELOAD = ta.getResourceId(200,
                R.drawable.gochat_button_reload);

        RES_BUTTON_RELOAD_ENABLED = ta.getResourceId(201,
                R.drawable.gochat_button_reload_enabled);

        RES_BUTTON_RELOAD_PRESSED = ta.getResourceId(202,
                R.drawable.gochat_button_reload_pressed);

        // The message row date backgrounds (left 203, right 204) and the row background (205).
        RES_BG_CONVERSATION_ROW_DATE_LEFT = ta.getResourceId(203,
                R.drawable.gochat_bg_conversation_row_date_left);

        RES_BG_CONVERSATION_ROW_DATE_RIGHT = ta.getResourceId(204,
                R.drawable.gochat_bg_conversation_row_date_right);

        RES_BG_CONVERSATION_ROW = ta.getResourceId(205,
                R.drawable.gochat_bg_conversation_row);

        // The photo background in a conversation comes from 206.
        RES_BG_PHOTO_CONV = ta.getResourceId(206,
                R.drawable.gochat_bg_photo_conv);

        RES_IC_CLIP_LEFT = ta.getResourceId(207,
                R.drawable.gochat_ic_clip_left);

        RES_IC_CLIP_RIGHT = ta.getResourceId(208,
                R.drawable.gochat_ic_clip_right);

        // These six reads replace the pre-initialized not-found images with themed ones, from
        // consecutive positions 209 to 214.
        RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING01 = ta.getResourceId(209,
                R.drawable.gochat_ic_conversation_image_not_found_gowing01);

        RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING02 = ta.getResourceId(210,
                R.drawable.gochat_ic_conversation_image_not_found_gowing02);

        RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING03 = ta.getResourceId(211,
                R.drawable.gochat_ic_conversation_image_not_found_gowing03);

        RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING04 = ta.getResourceId(212,
                R.drawable.gochat_ic_conversation_image_not_found_gowing04);

        RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING05 = ta.getResourceId(213,
                R.drawable.gochat_ic_conversation_image_not_found_gowing05);

        RES_IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING06 = ta.getResourceId(214,
                R.drawable.gochat_ic_conversation_image_not_found_gowing06);

        // The location error gowing image sits at 215, right after the image-not-found set.
        RES_IC_CONVERSATION_LOCATION_ERROR_GOWING = ta.getResourceId(215,
                R.drawable.gochat_ic_conversation_location_error_gowing);

        // The loading images are read as HQ (216), LAND_HQ (217), LAND (218) and plain (219).
        RES_IC_CONVERSATION_IMAGE_LOADING_HQ = ta.getResourceId(216,
                R.drawable.gochat_ic_conversation_image_loading_hq);

        RES_IC_CONVERSATION_IMAGE_LOADING_LAND_HQ = ta.getResourceId(217,
                R.drawable.gochat_ic_conversation_image_loading_land_hq);

        RES_IC_CONVERSATION_IMAGE_LOADING_LAND = ta.getResourceId(218,
                R.drawable.gochat_ic_conversation_image_loading_land);

        // This overwrites the initializer of RES_IC_CONVERSATION_IMAGE_LOADING. Its fallback is
        // the same drawable, so an unthemed load leaves the value unchanged.
        RES_IC_CONVERSATION_IMAGE_LOADING = ta.getResourceId(219,
                R.drawable.gochat_ic_conversation_image_loading);

        // The not-found images in land (220) and portrait (221) are read here; unlike the gowing
        // set, they start at 0.
        RES_IC_CONVERSATION_IMAGE_NOT_FOUND_LAND = ta.getResourceId(220,
                R.drawable.gochat_ic_conversation_image_not_found_land);

        RES_IC_CONVERSATION_IMAGE_NOT_FOUND = ta.getResourceId(221,
                R.drawable.gochat_ic_conversation_image_not_found);

        // The audio cassette icon takes four positions, 222 to 225: base, ENABLED, PRESSED and
        // NOT_FOUND.
        RES_IC_CONVERSATION_AUDIO_CASSETTE = ta.getResourceId(222,
                R.drawable.gochat_ic_conversation_audio_cassette);

        RES_IC_CONVERSATION_AUDIO_CASSETTE_ENABLED = ta.getResourceId(223,
                R.drawable.gochat_ic_conversation_audio_cassette_enabled);

        RES_IC_CONVERSATION_AUDIO_CASSETTE_PRESSED = ta.getResourceId(224,
                R.drawable.gochat_ic_conversation_audio_cassette_pressed);

        RES_IC_CONVERSATION_AUDIO_CASSETTE_NOT_FOUND = ta.getResourceId(225,
                R.drawable.gochat_ic_conversation_audio_cassette_not_found);

        // The map icon family is base 226, ENABLED 227 and PRESSED 228, with no not-found variant.
        RES_IC_CONVERSATION_MAP = ta.getResourceId(226,
                R.drawable.gochat_ic_conversation_map);

        RES_IC_CONVERSATION_MAP_ENABLED = ta.getResourceId(227,
                R.drawable.gochat_ic_conversation_map_enabled);

        RES_IC_CONVERSATION_MAP_PRESSED = ta.getResourceId(228,
                R.drawable.gochat_ic_conversation_map_pressed);

        // The video icon mirrors the cassette layout with four positions, 229 to 232, ending in
        // NOT_FOUND.
        RES_IC_CONVERSATION_VIDEO = ta.getResourceId(229,
                R.drawable.gochat_ic_conversation_video);

        RES_IC_CONVERSATION_VIDEO_ENABLED = ta.getResourceId(230,
                R.drawable.gochat_ic_conversation_video_enabled);

        RES_IC_CONVERSATION_VIDEO_PRESSED = ta.getResourceId(231,
                R.drawable.gochat_ic_conversation_video_pressed);

        RES_IC_CONVERSATION_VIDEO_NOT_FOUND = ta.getResourceId(232,
                R.drawable.gochat_ic_conversation_video_not_found);

        // The land open-chats conversation background comes from 233.
        RES_BG_CONVERSATION_OPEN_CHATS_LAND = ta.getResourceId(233,
                R.drawable.gochat_bg_conversation_open_chats_land);

        // Sound recorder resources run from 234 to 240: panel background, rec background and
        // light, counter flipper and border, menu vertical bar and menu background.
        RES_BG_SOUND_RECORDER_AND_PLAYER = ta.getResourceId(234,
                R.drawable.gochat_bg_sound_recorder_and_player);

        RES_IC_SOUND_REC_BACKGROUND = ta.getResourceId(235,
                R.drawable.gochat_ic_sound_rec_background);

        RES_IC_SOUND_REC_LIGHT = ta.getResourceId(236,
                R.drawable.gochat_ic_sound_rec_light);

        RES_BG_SOUND_COUNTER_NUM_FLIPER = ta.getResourceId(237,
                R.drawable.gochat_bg_sound_counter_num_fliper);

        RES_BG_SOUND_COUNTER_BORDER = ta.getResourceId(238,
                R.drawable.gochat_bg_sound_counter_border);

        RES_BG_SOUND_MENU_VERTICALBAR = ta.getResourceId(239,
                R.drawable.gochat_bg_sound_menu_verticalbar);

        RES_BG_SOUND_MENU = ta.getResourceId(240,
                R.drawable.gochat_bg_sound_menu);

        // The sound menu buttons span 241 to 247, with the shared disabled look between the blue
        // and red families.
        RES_BUTTON_SOUND_MENU_BLUE = ta.getResourceId(241,
                R.drawable.gochat_button_sound_menu_blue);

        RES_BUTTON_SOUND_MENU_BLUE_ENABLED = ta.getResourceId(242,
                R.drawable.gochat_button_sound_menu_blue_enabled);

        RES_BUTTON_SOUND_MENU_BLUE_PRESSED = ta.getResourceId(243,
                R.drawable.gochat_button_sound_menu_blue_pressed);

        RES_BUTTON_SOUND_MENU_DISABLED = ta.getResourceId(244,
                R.drawable.gochat_button_sound_menu_disabled);

        RES_BUTTON_SOUND_MENU_RED = ta.getResourceId(245,
                R.drawable.gochat_button_sound_menu_red);

        RES_BUTTON_SOUND_MENU_RED_ENABLED = ta.getResourceId(246,
                R.drawable.gochat_button_sound_menu_red_enabled);

        RES_BUTTON_SOUND_MENU_RED_PRESSED = ta.getResourceId(247,
                R.drawable.gochat_button_sound_menu_red_pressed);

        // The volume control, its progress bar and its tooltip use positions 248, 249 and 250.
        RES_BUTTON_SOUND_MENU_VOLUME_CONTROL = ta.getResourceId(248,
                R.drawable.gochat_button_sound_menu_volume_control);

        RES_BUTTON_SOUND_MENU_VOLUME_PROGRESSBAR = ta.getResourceId(249,
                R.drawable.gochat_button_sound_menu_volume_progressbar);

        RES_BUTTON_SOUND_MENU_VOLUME_TOOLTIP = ta.getResourceId(250,
                R.drawable.gochat_button_sound_menu_volume_tooltip);

        // Sound menu icons use 251 to 257. The recorder image at 255 sits between stop (254) and
        // pause (256).
        RES_IC_SOUND_MENU_DELETE = ta.getResourceId(251,
                R.drawable.gochat_ic_sound_menu_delete);

        RES_IC_SOUND_MENU_PLAY = ta.getResourceId(252,
                R.drawable.gochat_ic_sound_menu_play);

        RES_IC_SOUND_MENU_REC = ta.getResourceId(253,
                R.drawable.gochat_ic_sound_menu_rec);

        RES_IC_SOUND_MENU_STOP = ta.getResourceId(254,
                R.drawable.gochat_ic_sound_menu_stop);

        // This image field is read from 255, inside the run of sound menu icons rather than with
        // the tape images that follow.
        RES_IMG_SOUND_RECORDER_RECORDER = ta.getResourceId(255,
                R.drawable.gochat_img_sound_recorder_recorder);

        RES_IC_SOUND_MENU_PAUSE = ta.getResourceId(256,
                R.drawable.gochat_ic_sound_menu_pause);

        RES_IC_SOUND_MENU_REWIND = ta.getResourceId(257,
                R.drawable.gochat_ic_sound_menu_rewind);

        // The nine tape viewer images run from 258 (iris) to 266 (background). Each has its own
        // position, so themes can restyle individual layers of the tape.
        RES_IMG_SOUND_VIEWER_TAPE_IRIS = ta.getResourceId(258,
                R.drawable.gochat_img_sound_viewer_tape_iris);

        RES_IMG_SOUND_VIEWER_TAPE_WHEEL = ta.getResourceId(259,
                R.drawable.gochat_img_sound_viewer_tape_wheel);

        RES_IMG_SOUND_VIEWER_TAPE_MASK_GLASS = ta.getResourceId(260,
                R.drawable.gochat_img_sound_viewer_tape_mask_glass);

        RES_IMG_SOUND_VIEWER_TAPE_MASK_CASSETTE = ta.getResourceId(261,
                R.drawable.gochat_img_sound_viewer_tape_mask_cassette);

        RES_IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_LEFT = ta.getResourceId(262,
                R.drawable.gochat_img_sound_viewer_tape_whitewheels_left);

        RES_IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_RIGHT = ta.getResourceId(263,
                R.drawable.gochat_img_sound_viewer_tape_whitewheels_right);

        RES_IMG_SOUND_VIEWER_TAPE_BLACKTAPE_LEFT = ta.getResourceId(264,
                R.drawable.gochat_img_sound_viewer_tape_blacktape_left);

        RES_IMG_SOUND_VIEWER_TAPE_BLACKTAPE_RIGHT = ta.getResourceId(265,
                R.drawable.gochat_img_sound_viewer_tape_blacktape_right);

        RES_IMG_SOUND_VIEWER_TAPE_BACKGROUND = ta.getResourceId(266,
                R.drawable.gochat_img_sound_viewer_tape_background);

        // The preview button family is base 267, ENABLED 268 and PRESSED 269.
        RES_BUTTON_PREVIEW = ta.getResourceId(267,
                R.drawable.gochat_button_preview);

        RES_BUTTON_PREVIEW_ENABLED = ta.getResourceId(268,
                R.drawable.gochat_button_preview_enabled);

        RES_BUTTON_PREVIEW_PRESSED = ta.getResourceId(269,
                R.drawable.gochat_button_preview_pressed);

        // The download, fullsize and share icons take 270, 271 and 272.
        RES_IC_DOWNLOAD = ta.getResourceId(270,
                R.drawable.gochat_ic_download);

        RES_IC_FULLSIZE = ta.getResourceId(271,
                R.drawable.gochat_ic_fullsize);

        RES_IC_SHARE = ta.getResourceId(272,
                R.drawable.gochat_ic_share);

        // The smiley drawables start at 273. Each falls back to a gochat_sm_ drawable named after
        // the field's suffix.
        RES_FB_SM_ANGEL = ta.getResourceId(273,
                R.drawable.gochat_sm_angel);

        RES_FB_SM_BEER = ta.getResourceId(274,
                R.drawable.gochat_sm_beer);

        RES_FB_SM_CONFUSED = ta.getResourceId(276,
                R.drawable.gochat_sm_confused);

        RES_FB_SM_CRY = ta.getResourceId(277,
                R.drawable.gochat_sm_cry);

        RES_FB_SM_CURLY_LIPS = ta.getResourceId(278,
                R.drawable.gochat_sm_curly_lips);

        RES_FB_SM_DEVIL = ta.getResourceId(279,
                R.drawable.gochat_sm_devil);

        RES_FB_SM_FROWN = ta.getResourceId(281,
                R.drawable.gochat_sm_frown);

        RES_FB_SM_GASP = ta.getResourceId(282,
                R.drawable.gochat_sm_gasp);

        RES_FB_SM_GLASSES = ta.getResourceId(283,
                R.drawable.gochat_sm_glasses);

        RES_FB_SM_GRIN = ta.getResourceId(284,
                R.drawable.gochat_sm_grin);

        RES_FB_SM_GRUMPY = ta.getResourceId(285,
                R.drawable.gochat_sm_grumpy);

        RES_FB_SM_HEART = ta.getResourceId(286,
                R.drawable.gochat_sm_heart);

        RES_FB_SM_KISS_LOVE = ta.getResourceId(288,
                R.drawable.gochat_sm_kiss_love);

        RES_FB_SM_KK = ta.getResourceId(290,
                R.drawable.gochat_sm_kk);

        RES_FB_SM_PACMAN = ta.getResourceId(292,
                R.drawable.gochat_sm_pacman);

        RES_FB_SM_ROBOT = ta.getResourceId(293,
                R.drawable.gochat_sm_robot);

        RES_FB_SM_SHARK = ta.getResourceId(294,
                R.drawable.gochat_sm_shark);

        RES_FB_SM_SLEEP = ta.getResourceId(295,
                R.drawable.gochat_sm_sleep);

        RES_FB_SM_SMILE = ta.getResourceId(296,
                R.drawable.gochat_sm_smile);

        RES_FB_SM_SUNGLASSES = ta.getResourceId(298,
                R.drawable.gochat_sm_sunglasses);


        RES_FB_SM_TONGUE = ta.getResourceId(299,
                R.drawable.gochat_sm_tongue);

        RES_FB_SM_UNSURE = ta.getResourceId(300,
                R.drawable.gochat_sm_unsure);

        RES_FB_SM_UPSET = ta.getResourceId(301,
                R.drawable.gochat_sm_upset);

        RES_FB_SM_WINK = ta.getResourceId(302,
                R.drawable.gochat_sm_wink);

        // These four smileys are read from 306, 305, 303 and 304. As elsewhere, only the position
        // passed to getResourceId decides the value.
        RES_FB_SM_PENGUIN = ta.getResourceId(306,
                R.drawable.gochat_sm_penguin);

        RES_FB_SM_ALT6 = ta.getResourceId(305,
                R.drawable.gochat_sm_alt6);

        RES_FB_SM_PUTNAM = ta.getResourceId(303,
                R.drawable.gochat_sm_putnam);

        RES_FB_SM_FORTYFOUR = ta.getResourceId(304,
                R.drawable.gochat_sm_fortyfour);

        // Media control icons: menu pause at 307, play at 308 and replay at 309.
        RES_IC_MENU_PAUSE = ta.getResourceId(307,
                R.drawable.gochat_ic_menu_pause);

        RES_IC_PLAY = ta.getResourceId(308,
                R.drawable.gochat_ic_play);

        RES_IC_REPLAY = ta.getResourceId(309,
                R.drawable.gochat_ic_replay);

        // The forward screen resources span 310 to 320: clip button states, clip icon, orb states,
        // the check and uncheck boxes, and the list background.
        RES_BG_FORWARD_BUTTONCLIP = ta.getResourceId(310,
                R.drawable.gochat_bg_forward_buttonclip);

        RES_BG_FORWARD_BUTTONCLIP_ENABLED = ta.getResourceId(311,
                R.drawable.gochat_bg_forward_buttonclip_enabled);

        RES_BG_FORWARD_BUTTONCLIP_PRESSED = ta.getResourceId(312,
                R.drawable.gochat_bg_forward_buttonclip_pressed);

        RES_BG_FORWARD_BUTTONCLIP_DISABLED = ta.getResourceId(313,
                R.drawable.gochat_bg_forward_buttonclip_disabled);

        RES_IC_FORWARD_CLIP = ta.getResourceId(314,
                R.drawable.gochat_ic_forward_clip);

        RES_BG_FORWARD_ORB = ta.getResourceId(315,
                R.drawable.gochat_bg_forward_orb);

        RES_BG_FORWARD_ORB_ENABLED = ta.getResourceId(316,
                R.drawable.gochat_bg_forward_orb_enabled);

        RES_BG_FORWARD_ORB_DISABLED = ta.getResourceId(317,
                R.drawable.gochat_bg_forward_orb_disabled);

        // The forward checkbox drawables are plain checked (318) and unchecked (319) IDs rather
        // than a state family.
        RES_CB_FORWARD_CHECK = ta.getResourceId(318,
                R.drawable.gochat_cb_forward_check);

        RES_CB_FORWARD_UNCHECK = ta.getResourceId(319,
                R.drawable.gochat_cb_forward_uncheck);

        RES_BG_FORWARD_LISTVIEW = ta.getResourceId(320,
                R.drawable.gochat_bg_forward_listview);

        // The settings logo (321) and gears icon (322) are the highest positions this method reads
        // from ThemeablesResources.
        RES_IC_SETTINGS_GOCHAT_LOGO = ta.getResourceId(321,
                R.drawable.gochat_ic_settings_gochat_logo);

        RES_IC_SETTINGS_GEARS = ta.getResourceId(322,
                R.drawable.gochat_ic_settings_gears);

        // Recycling happens after the last read and before AvatarHelper.setDefaultBitmaps. By the
        // time that call runs, every assignment in this method, including RES_IC_DEFAULT_AVATAR,
        // holds the new theme's value.
        ta.recycle();

        //Call the bitmap setter
        AvatarHelper.setDefaultBitmaps();
    }
}
