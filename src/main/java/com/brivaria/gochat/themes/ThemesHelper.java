/*
 * Keeps one static Drawable per themed UI element, fills them from the first row of a theme
 * content provider, and hands them out through getters that fall back to the app's built-in
 * resources. initThemes first broadcasts a purchases check. checkThemeVersion then compares the
 * provider's theme_version with SUPPORTED_THEME_VERSION and either broadcasts a version check or
 * lets loadThemeDatabase run. loadThemeDatabase clears the fields with setAllNull, decodes each
 * image blob with loadDrawable or loadBackground, and sets wasLoaded so later calls skip the
 * provider. A null field means the theme supplied nothing usable, so its getter returns the
 * ThemesLoader resource instead; paired images such as enabled and pressed become
 * StateListDrawable objects whose entry order decides which image shows. changeThemeActivity maps
 * the loaded theme id to an activity style.
 */
package com.brivaria.gochat.themes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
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
import com.brivaria.gochat.R;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.tools.DebugLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * All theme state lives in static fields, so every activity and view in the process reads the same
 * drawables and ids. The instance from getInstance carries no data of its own; creating it only
 * primes the cached BitmapDrawable constructor.
 */
public class ThemesHelper 
{
    /** Theme intent constants **/
    public static final String ACTION_CHANGE_THEME = "com.brivaria.changetheme";
    /**
     * The values NO_CHANGES and DATA_CHANGES below are declared for CHANGES_EXTRA. THEME_EXTRA,
     * PROTOCOL_EXTRA and VERSION_EXTRA are the keys that both broadcast helpers fill with the
     * selected theme id, the application id and SUPPORTED_THEME_VERSION.
     */
    public static final String CHANGES_EXTRA = "changes";
    public static final String THEME_EXTRA = "themeId";
    public static final String PROTOCOL_EXTRA = "protocol";
    public static final String VERSION_EXTRA = "themeVersion";
    public static final int NO_CHANGES = 0;
    public static final int DATA_CHANGES = 1;

    /** Menu states **/
    public static final int MENU_STATE_FULL = 0;
    public static final int MENU_STATE_CUT = 1;

    /** Animation duration in milliseconds **/
    public static final int ANIMATION_DURATION = 200;
    
    /** Theme version to support **/
    public static final int SUPPORTED_THEME_VERSION = 21;     
    
    /** ->>uicomponents background states<<- **/
    public static final int[] STATE_ENABLED = new int[] {};
	/**
	 * A StateListDrawable shows the first entry whose spec matches the view's current states, and
	 * a negative attribute means that state must be absent. STATE_ENABLED just above is empty, so
	 * it matches any state at all, which is why the getters always add it as their last, catch-all
	 * entry.
	 */
	public static final int[] STATE_PRESSED = new int[] {android.R.attr.state_pressed};
	public static final int[] STATE_FOCUSED = new int[] {android.R.attr.state_focused};
	/**
	 * Matches only when the view is not enabled, not focused and not pressed. A disabled view that
	 * still holds focus fails this spec and falls to a later entry, usually the empty
	 * STATE_ENABLED one.
	 */
	public static final int[] STATE_DISABLED = new int[] {-android.R.attr.state_enabled,-android.R.attr.state_focused,-android.R.attr.state_pressed};
	public static final int[] STATE_SELECTED = new int[] {android.R.attr.state_selected};
	/**
	 * The negated specs match when the attribute is absent, so STATE_NO_SELECTED, STATE_UNCHECK
	 * and STATE_CONTRACTED act as the off side of their pairs; the getters in this class build
	 * their checked lists with inline arrays instead.
	 */
	public static final int[] STATE_NO_SELECTED = new int[] {-android.R.attr.state_selected};
	public static final int[] STATE_CHECK = new int[] {android.R.attr.state_checked};
	public static final int[] STATE_UNCHECK = new int[] {-android.R.attr.state_checked};
	public static final int[] STATE_EXPANDED = new int[] {android.R.attr.state_expanded};
	public static final int[] STATE_CONTRACTED = new int[] {-android.R.attr.state_expanded};
    
    /**
     * ->>sslidermenuview icons<<-
     */
    public static Drawable ic_slider_menu_edit;
    /**
     * Theme Drawable fields such as these start null, are filled by loadThemeDatabaseResources
     * from blob columns of the same name, and are cleared by setAllNull. A null value means the
     * theme gave no usable image, and the matching get_ method then serves a built-in resource
     * instead.
     */
    public static Drawable ic_slider_menu_favorite;
    public static Drawable ic_slider_menu_mute;
    public static Drawable ic_slider_menu_openchat;
    public static Drawable ic_slider_menu_mute_off;
    public static Drawable ic_slider_menu_favorite_off;
    public static Drawable bg_slider_menu;      

    /**
     * ->>dragbarview icons<<-
     */
    public static Drawable bg_friendlist_dragbar_pressed;
    /**
     * get_bg_friendlist_dragbar joins the enabled and pressed images into one StateListDrawable.
     * Either may be null, in which case only that side is filled from its own built-in resource.
     */
    public static Drawable bg_friendlist_dragbar_enabled;

    /**
     * ->>friendlist icons<<-
     */
    public static Drawable bg_friendlist_header_left;
    public static Drawable bg_friendlist_header_right;
    public static Drawable bg_friendlist_header_middle_with_drawer;
    /**
     * Loaded through loadBackground, so the theme decides through its _type column whether this is
     * a plain bitmap, a nine-patch or a tiled bitmap. Its getter shares this instance on API 10
     * and below and hands out a copy above that.
     */
    public static Drawable bg_friendlist_header_middle;      
    public static Drawable ic_friendlist_header_arrow_up;
    public static Drawable ic_friendlist_header_arrow_down; 
    public static Drawable bg_friendlist_openchats_shadow_land;
    public static Drawable ic_friendlist_openchats_land;
    public static Drawable ic_friendlist_header_reconnect; 
    public static Drawable ic_drawer_notification_new_messages;
    public static Drawable ic_drawer_notification_no_messages;
    /**
     * The three reconnecting frames have no public getters of their own; get_anim_reconnecting
     * strings them into a looping AnimationDrawable, filling any missing frame from the built-in
     * set.
     */
    public static Drawable anim_reconnecting_1;       
    public static Drawable anim_reconnecting_2;       
    public static Drawable anim_reconnecting_3;         
    public static Drawable ic_wheel_reconnecting;
    public static Drawable bg_group_row;       
    /**
     * get_ic_group_row cycles through these three icons by group position modulo 3, so consecutive
     * groups get icons 1, 2, 3, 1, 2 and so on.
     */
    public static Drawable ic_group_row_1;     
    public static Drawable ic_group_row_2;     
    public static Drawable ic_group_row_3;     
    public static Drawable ic_group_row_favorite;
    public static Drawable ic_group_row_offline;
    public static Drawable ic_group_add_friend;      
    /**
     * Like the header middle, the stripe is a loadBackground image whose getter treats API 10 and
     * below differently from newer levels.
     */
    public static Drawable bg_friendlist_stripe;        
    public static Drawable bg_contact_row_enabled;      
    public static Drawable bg_contact_row_slider;       
    public static Drawable bg_contact_row_avatar_frame_closedchat;
    public static Drawable bg_contact_row_favorite_band_offline;          
    public static Drawable bg_contact_row_favorite_band_online;           
    public static Drawable ic_contact_row_new_messages;            
    public static Drawable ic_contact_row_message_received;          
    public static Drawable ic_contact_row_message_sent;              
    public static Drawable ic_contact_row_message_sent_online;      
    public static Drawable ic_contact_row_send_audio;               
    public static Drawable ic_contact_row_send_map;                 
    public static Drawable ic_contact_row_send_picture;             
    public static Drawable ic_contact_row_send_video;               
    public static Drawable bg_contact_row_avatar_frame_openchat_offline;
    public static Drawable bg_contact_row_avatar_frame_openchat_online; 
    public static Drawable ic_contact_row_mute;                         
    /**
     * Status icons come in a plain set and an _openchat set; each of the eight has its own getter
     * and its own built-in fallback, and nothing here chooses between the two sets.
     */
    public static Drawable st_available_openchat;
    public static Drawable st_busy_openchat;
    public static Drawable st_offline_openchat;
    public static Drawable st_idle_openchat;      
    public static Drawable bg_friendlist_nofriends_chatlist;           
    public static Drawable bg_friendlist_nofriends_chatlist_landscape; 
    public static Drawable bg_friendlist_nofriends_openchats_landscape;

    /**
     * ->>sconversationactivity icons<<- 
     */
    public static Drawable input_conversation;
    /**
     * get_button_more_options copies these two with getConstantState().newDrawable() before
     * placing them in a state list, so each returned list has its own children.
     */
    public static Drawable button_more_options_enabled;
    public static Drawable button_more_options_pressed;

    /**
     * ->>soptionmenuconversationview icons<<-
     */
    public static Drawable ic_conversation_menu_contracted;
    public static Drawable ic_conversation_menu_expanded;
    public static Drawable ic_conversation_header_file;
    public static Drawable ic_conversation_header_gallery;
    public static Drawable ic_conversation_header_camera;
    public static Drawable ic_conversation_header_video;
    public static Drawable ic_conversation_header_audio;
    public static Drawable ic_conversation_header_attachments;              
    public static Drawable ic_conversation_header_geolocation;
    public static Drawable ic_conversation_header_openchats;
    /**
     * The top and bottom landscape header buttons carry enabled, pressed and selected images, the
     * middle one only enabled and pressed; their getters build state lists with exactly those
     * entries.
     */
    public static Drawable button_conversation_header_top_land_enabled;      
    public static Drawable button_conversation_header_top_land_pressed;       
    public static Drawable button_conversation_header_top_land_selected;      
    public static Drawable button_conversation_header_middle_land_enabled;       
    public static Drawable button_conversation_header_middle_land_pressed;        
    public static Drawable button_conversation_header_bottom_land_enabled;       
    public static Drawable button_conversation_header_bottom_land_pressed;
    public static Drawable button_conversation_header_bottom_land_selected;        
    public static Drawable button_conversation_header_left_enabled;      
    public static Drawable button_conversation_header_left_pressed;      
    public static Drawable button_conversation_header_left_selected;     
    public static Drawable button_conversation_header_middle_enabled;    
    public static Drawable button_conversation_header_middle_pressed;    
    public static Drawable button_conversation_header_right_enabled;     
    public static Drawable button_conversation_header_right_pressed;     
    public static Drawable button_conversation_header_right_selected;    
    public static Drawable bg_photo_conv;
    public static Drawable bg_conversation_header_pro_left_land;
    public static Drawable bg_conversation_header_pro_right_land;
    /**
     * Backs get_bg_conversation_header_pro_middle_land, which tiles the built-in image
     * horizontally on API 10 and below.
     */
    public static Drawable bg_conversation_header_pro_tile_land;

    /**
     * ->>shead icons<<-
     */
    public static Drawable img_ribbon;
    public static Drawable img_ribbon_top_effect;
    public static Drawable bg_header_ad_land;
    public static Drawable ic_default_avatar;
    public static Drawable ic_conversation_map_enabled;              
    public static Drawable ic_conversation_video_enabled;            
    public static Drawable ic_conversation_video_not_found;
    public static Drawable ic_conversation_audio_cassette_enabled;   
    public static Drawable ic_conversation_audio_cassette_pressed;   
    public static Drawable ic_conversation_audio_cassette_not_found; 
    public static Drawable ic_conversation_map_pressed;
    public static Drawable ic_conversation_video_pressed;  
    public static Drawable bg_header_land_ad_separator;    
    public static Drawable st_available;                   
    public static Drawable st_busy;                        
    public static Drawable st_offline;                     
    public static Drawable st_idle;                        
    public static Drawable ic_header_connected;
    public static Drawable ic_header_disconnected;
    public static Drawable ic_header_idle;                    
    public static Drawable ic_conversation_location_error_gowing;    
    public static Drawable ic_conversation_location_error_recharge;
    public static Drawable bg_conversation_connection_lost;
    public static Drawable ic_conversation_connection_lost;
	public static Drawable bg_conversation_reconnecting;

    /**
     * ->>sconversationlistview icons<<-
     */
    public static Drawable bg_conversation_row;      
    public static Drawable ic_conversation_image_not_found_gowing01;  
    public static Drawable ic_conversation_image_not_found_gowing02;  
    public static Drawable ic_conversation_image_not_found_gowing03;
    public static Drawable ic_conversation_image_not_found_gowing04;
    public static Drawable ic_conversation_image_not_found_gowing05;
    public static Drawable ic_conversation_image_not_found_gowing06;
    public static Drawable bg_conversation_open_chats_land;          
    public static Drawable bg_conversation_bubble_openchats;
    public static Drawable bg_conversation_bubble_openchats_land;
    public static Drawable ic_conversation_writing;
    public static Drawable ic_conversation_writing_land;
    public static Drawable ic_conversation_image_not_found;
    public static Drawable ic_conversation_image_not_found_land;
    public static Drawable ic_conversation_image_loading;
    public static Drawable ic_conversation_image_loading_hq;
    public static Drawable ic_conversation_image_loading_land;
    public static Drawable ic_conversation_image_loading_land_hq; 
    public static Drawable ic_conversation_loading_map;            
    public static Drawable ic_conversation_loading;
    public static Drawable ic_fullsize;
    public static Drawable ic_download;
    /**
     * The date backgrounds and bg_conversation_row are handed out as fresh copies built from their
     * constant state, so each message row receives its own drawable instance.
     */
    public static Drawable bg_conversation_row_date_left;  
    public static Drawable bg_conversation_row_date_right; 
    public static Drawable ic_play; 
    public static Drawable ic_replay; 
    public static Drawable ic_slider_menu_closechat;    
    public static Drawable ic_conversation_new_message_alert;
    public static Drawable bg_scroll_bar;

    /**
     * ->>soptionmenulistview icons<<-
     */
    public static Drawable ic_clear_text; 
    /**
     * get_bg_more_options_bar also returns a copy of this drawable rather than the shared
     * instance.
     */
    public static Drawable bg_more_options_bar;      
    public static Drawable bg_more_options_bar_land; 
    public static Drawable ic_more_options_automessages;
    public static Drawable ic_more_options_themes;      
    public static Drawable ic_more_options_disconnect;  
    public static Drawable ic_more_options_settings;    
    public static Drawable ic_more_options_edit;
    public static Drawable ic_conversation_more_options_share;
    public static Drawable ic_conversation_more_options_delete;

    /**
     * ->>sconversationfooterview icons<<-
     */
    public static Drawable bg_conversation_attachments;
    public static Drawable ic_smileys_pressed;    
    public static Drawable ic_smileys_enabled;    
    public static Drawable bg_conversation_footer_layout_left;
    public static Drawable bg_conversation_footer_layout_middle; 
    public static Drawable bg_conversation_footer_layout_right;  
    public static Drawable bg_conversation_footer_gowings_bg;
    public static Drawable ic_share;                  
    public static Drawable bg_conversation_ad; 
    public static Drawable bg_friendlist_ad;     
    /**
     * get_button_conversation_footer_send combines the pressed and enabled send images, with
     * pressed first in the list.
     */
    public static Drawable button_conversation_footer_send_pressed;
    public static Drawable button_conversation_footer_send_enabled;  

    /**
     * ->>scontactownerlistview icons<<-
     */
    public static Drawable input_searchbox;              
    public static Drawable ic_search;               
    public static Drawable bg_group_expanded;       
    public static Drawable bg_group_collapsed;      
    public static Drawable bg_group_cnt_contacts;   
    /**
     * The spinner has no theme image for the disabled look; its getter always takes that one from
     * a built-in drawable.
     */
    public static Drawable button_editable_spinner_pressed;
    public static Drawable button_editable_spinner_enabled; 

    /**
     * ->>sprogressdialogkit icons<<-
     */
    public static Drawable bg_logging_1;             
    /**
     * Eight logging images and a logo, each exposed through its own getter; no animation is
     * assembled from them in this class.
     */
    public static Drawable bg_logging_2;             
    public static Drawable bg_logging_3;             
    public static Drawable bg_logging_4;             
    public static Drawable bg_logging_5;             
    public static Drawable bg_logging_6;             
    public static Drawable bg_logging_7;             
    public static Drawable bg_logging_8;             
    public static Drawable bg_logging_logo;  
    /**
     * The pressed and enabled pair is combined by get_button_protocol_logging_and_header; when
     * both are null the getter returns one built-in drawable instead.
     */
    public static Drawable button_protocol_logging_and_header_pressed;
    public static Drawable button_protocol_logging_and_header_enabled;

	/**
	 * ->>framekit spiraldialog icons<<-
	 */
	public static Drawable bg_spiral_dialog_body;
	public static Drawable bg_spiral_dialog_left;
	public static Drawable bg_spiral_dialog_middle; 
	public static Drawable bg_spiral_dialog_right;
	/**
	 * Positive and negative dialog buttons each have an enabled and a pressed image, joined by
	 * their getters with pressed first.
	 */
	public static Drawable button_spiral_dialog_positive_pressed;
	public static Drawable button_spiral_dialog_positive_enabled;
	public static Drawable button_spiral_dialog_negative_pressed; 
	public static Drawable button_spiral_dialog_negative_enabled; 
	public static Drawable input_spiral_dialog_enabled;
	public static Drawable input_spiral_dialog_disabled;
	/**
	 * The six checkbox images cover checked and unchecked crossed with enabled, pressed and
	 * disabled; get_cb_dialog places them in one StateListDrawable whose matching order is traced
	 * there.
	 */
	public static Drawable cb_dialog_on_enabled;               
	public static Drawable cb_dialog_on_disabled;              
	public static Drawable cb_dialog_on_pressed;               
	public static Drawable cb_dialog_off_enabled;              
	public static Drawable cb_dialog_off_disabled;             
	public static Drawable cb_dialog_off_pressed;              
	public static Drawable button_dialog_edit_profile_state_pressed;
	public static Drawable button_dialog_edit_profile_state_enabled; 
	public static Drawable button_dialog_edit_profile_state_selected;
	public static Drawable ic_dialog_edit_profile_pencil_pressed;    
	public static Drawable ic_dialog_edit_profile_pencil_enabled;  

    /**
     * ->>suilabellistview icons<<-
     */
    public static Drawable cb_forward_uncheck;
    /**
     * The forward checkbox is exposed as two separate drawables rather than a state list, so the
     * caller chooses which one to show.
     */
    public static Drawable cb_forward_check;
    public static Drawable bg_forward_listview;
    public static Drawable ic_forward_clip;
    public static Drawable bg_forward_orb_disabled;  
    public static Drawable bg_forward_orb_enabled;   
    public static Drawable bg_forward_buttonclip_pressed; 
    public static Drawable bg_forward_buttonclip_disabled;
    public static Drawable bg_forward_buttonclip_enabled; 
    public static Drawable ic_clip_left;                 
    public static Drawable ic_clip_right;                

    /**
     * ->>scompressvideoview && sviewphotoview icons<<-     
     */
    public static Drawable ic_menu_pause;

    /**
     * ->>swhatsnewview icons<<-
     */
    public static Drawable ic_settings_gears;
    public static Drawable ic_settings_gochat_logo;  

    /**
     * ->>ssoundmenuview icons<<-
     */
    public static Drawable bg_sound_menu;
    /**
     * Sound menu backgrounds are loadBackground images, while the icons further down come from
     * loadDrawable and are plain bitmaps.
     */
    public static Drawable bg_sound_menu_verticalbar;
    public static Drawable button_sound_menu_red_enabled;
    public static Drawable button_sound_menu_blue_enabled; 
    public static Drawable button_sound_menu_red_pressed; 
    public static Drawable button_sound_menu_blue_pressed; 
    public static Drawable button_sound_menu_disabled;
    public static Drawable ic_sound_menu_delete;      
    public static Drawable ic_sound_menu_rewind;      
    public static Drawable ic_sound_menu_rec;         
    public static Drawable ic_sound_menu_play;        
    public static Drawable ic_sound_menu_pause;
    public static Drawable ic_sound_menu_stop;     
    public static Drawable img_sound_recorder_recorder;
    public static Drawable ic_sound_rec_light;      
    public static Drawable ic_sound_rec_background; 
    public static Drawable bg_sound_recorder_and_player;
    /**
     * Tape viewer layers are separate plain bitmaps, each with its own getter and built-in
     * fallback.
     */
    public static Drawable img_sound_viewer_tape_background;
    public static Drawable img_sound_viewer_tape_blacktape_right;
    public static Drawable img_sound_viewer_tape_blacktape_left; 
    public static Drawable img_sound_viewer_tape_whitewheels_right;
    public static Drawable img_sound_viewer_tape_whitewheels_left; 
    public static Drawable img_sound_viewer_tape_iris;            
    public static Drawable img_sound_viewer_tape_wheel;           
    public static Drawable img_sound_viewer_tape_mask_cassette;   
    public static Drawable img_sound_viewer_tape_mask_glass;      
    public static Drawable button_sound_menu_volume_control;
    public static Drawable button_sound_menu_volume_tooltip;
    public static Drawable button_sound_menu_volume_progressbar;
    public static Drawable bg_sound_counter_border;           
    public static Drawable bg_sound_counter_num_fliper;       


    /**
     * ->>sbuttons icons<<-
     */
    public static Drawable button_reload_enabled; 
    public static Drawable button_reload_pressed; 
    public static Drawable button_slider_menu;          
    public static Drawable button_conversation_location_error_pressed;
    public static Drawable button_conversation_location_error_enabled;
    public static Drawable button_conversation_nick_pressed;
    public static Drawable button_conversation_nick_enabled;        
    public static Drawable button_preview_enabled; 
    public static Drawable button_preview_pressed; 
      
    /**
     * ->>Smileys<<-
     */              
    public static Drawable fb_sm_alt6;
    /**
     * Smiley fields that loadThemeDatabaseResources assigns come from loadDrawable, so each is
     * either a plain BitmapDrawable decoded from the theme or null.
     */
    public static Drawable fb_sm_angel;      
    public static Drawable fb_sm_beer;
    public static Drawable fb_sm_blush;
    public static Drawable fb_sm_confused;  
    public static Drawable fb_sm_cry;
    public static Drawable fb_sm_curly_lips;
    public static Drawable fb_sm_devil;      
    public static Drawable fb_sm_dreamer;
    public static Drawable fb_sm_frown;
    public static Drawable fb_sm_gasp;      
    public static Drawable fb_sm_glasses;
    public static Drawable fb_sm_grin;      
    public static Drawable fb_sm_grumpy;
    public static Drawable fb_sm_heart;
    public static Drawable fb_sm_kiki;
    public static Drawable fb_sm_kiss;
    public static Drawable fb_sm_kiss_love;
    public static Drawable fb_sm_kk;
    public static Drawable fb_sm_love;
    public static Drawable fb_sm_penguin;  
    public static Drawable fb_sm_pacman;
    public static Drawable fb_sm_putnam;
    public static Drawable fb_sm_robot;
    public static Drawable fb_sm_shark;
    public static Drawable fb_sm_sleep;
    public static Drawable fb_sm_smile;
    public static Drawable fb_sm_squint;
    public static Drawable fb_sm_sunglasses;
    public static Drawable fb_sm_tongue;
    public static Drawable fb_sm_unsure;
    public static Drawable fb_sm_upset;
    public static Drawable fb_sm_wink;
    public static Drawable fb_sm_fortyfour;
    
    /**
     * ->>Current theme name<<-   
     */ 
    public static String themeName;
    
    /**
     *  ->>protocol id and theme id<<-
     */
    public static int themeId;
    /**
     * themeId, just above, is written by both broadcast helpers from the currentTheme preference,
     * by loadThemeDatabase from the theme_id column, and by its general error path from the
     * application id; changeThemeActivity reads it to pick a style. protocolId is taken from the
     * protocol_id column by both checkThemeVersion and loadThemeDatabase.
     */
    public static int protocolId;
    
    /** ->>This constant used to check which drawable resource type is<<- **/
    public static final int NO_RESOURCE               = 0x0;
    /**
     * These are the codes loadBackground reads from each _type column. NO_RESOURCE, ANIMATION_TYPE
     * and any value outside 1 to 5 reach the switch default there and give a null drawable, so the
     * getter shows the built-in image.
     */
    public static final int BITMAP_TYPE               = 0x1;      
    public static final int NINEPATCH_TYPE            = 0x2;     
    public static final int TEXTURE_TYPE              = 0x3;             
    public static final int TEXTURE_X_TYPE            = 0x4;           
    public static final int TEXTURE_Y_TYPE            = 0x5;           
    public static final int ANIMATION_TYPE            = 0x6;
    
    /**
	 * -> Private variables optimizations and checking status<
	 */
	//Application instance
	private static GtokApplication sApp = GtokApplication.getInstance();
	
	//Application resources
	private static Resources sRes = sApp.getResources();
	
	//Application preferences
	private static SharedPreferences sPreferences = sApp.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
	  
	//Loaded?
	public static boolean wasLoaded = false;
	
    /**
     * The static initialisers above run when this class is first loaded, so
     * GtokApplication.getInstance() must already return the application at that moment; if it
     * returned null, getResources would throw and the class would fail to initialise. sInstance is
     * created lazily by getInstance.
     */
    private static ThemesHelper sInstance;      
    
    //To optimize bitmapDrawable
    private static Constructor<BitmapDrawable> sBitmapDrawableResBitmapConstructor = null; 
    /**
     * Parameter types passed to getConstructor to find BitmapDrawable(Resources, Bitmap). The
     * constructor found is cached in the field above and reused by getBitmapDrawable for each
     * image it wraps.
     */
    private static Class<?>[] sBitmapDrawableResBitmapSignature = { Resources.class, Bitmap.class };
    
    private ThemesHelper() {}
    
	/**
	 * Returns the singleton instance, caching the BitmapDrawable(Resources, Bitmap)
	 * constructor on first use.
	 * 
	 * @return ThemesHelper instance
	 */
	public static ThemesHelper getInstance()
	{
		// Only the first call builds the instance and attempts the constructor lookup. Later calls
		// return the cached object even if that lookup failed, leaving getBitmapDrawable to try
		// again.
		if (sInstance == null)
		{
			sInstance = new ThemesHelper();
			
			try
			{
				// getConstructor finds only public constructors; this lookup runs without checking
				// SDK_INT, unlike the one in getBitmapDrawable.
				sBitmapDrawableResBitmapConstructor = BitmapDrawable.class.getConstructor(sBitmapDrawableResBitmapSignature);
				
			} catch (SecurityException e) {
				
				e.printStackTrace();
				
				// A failed lookup leaves the field null, which getBitmapDrawable reads as not yet
				// looked up and so repeats the lookup on its own.
				sBitmapDrawableResBitmapConstructor = null;
				
			} catch (NoSuchMethodException e) {
				
				e.printStackTrace();
				
				sBitmapDrawableResBitmapConstructor = null;
			}
		}
		
		return sInstance;
	}
    
	
	/**
	 * -->>Try to do this in background thread<<--
	 */
    public static void initThemes(Context c)
    {
    	//Send the intent to check if purchases was updated
    	sendIntentCheckPurchases();
    	
        //If the version check fails, a version check request has been sent instead
        if (checkThemeVersion())
        {
            // sendIntentCheckPurchases above runs on every call, even after the theme is loaded.
            // The database load runs only when checkThemeVersion returned true, which needs
            // wasLoaded to be false, a cursor with at least one row and a theme_version this app
            // accepts; otherwise the fields keep their values and getters serve whatever they held
            // or the built-in images.
            loadThemeDatabase(c);
        }
    }
       
    //Send intent checks
    public static void sendIntentCheckVersion()
    {
        // Built whenever checkThemeVersion finds the provider's theme missing or of an unsupported
        // version. Receivers get the application id, SUPPORTED_THEME_VERSION and the selected
        // theme id as extras.
        Intent themesCheckIntent = new Intent("com.brivaria.gochat.themes.CHECK_VERSION");

        themesCheckIntent.putExtra(ThemesHelper.PROTOCOL_EXTRA, sApp.getApplicationId());
        themesCheckIntent.putExtra(ThemesHelper.VERSION_EXTRA, ThemesHelper.SUPPORTED_THEME_VERSION); 
        // As a side effect the static themeId is overwritten with the stored currentTheme
        // preference, or with the application id if that preference was never written; a later
        // loadThemeDatabase may replace it again from the provider row.
        themeId = sPreferences.getInt("currentTheme", GtokApplication.getInstance().getApplicationId());
        themesCheckIntent.putExtra(ThemesHelper.THEME_EXTRA, themeId);
        // An ordered broadcast reaches matching receivers one at a time in priority order, and the
        // null permission means receivers need no permission to get it. No result is read back
        // here.
        sApp.sendOrderedBroadcast(themesCheckIntent, null); 
    }
    
    //Send intent purchases
    public static void sendIntentCheckPurchases()
    {
        // Carries the same three extras as the version check under a different action; initThemes
        // sends this one on every call, before it checks the version.
        Intent themesCheckIntent = new Intent("com.brivaria.gochat.themes.CHECK_PURCHASES");
        
        themesCheckIntent.putExtra(ThemesHelper.PROTOCOL_EXTRA, sApp.getApplicationId());
        themesCheckIntent.putExtra(ThemesHelper.VERSION_EXTRA, ThemesHelper.SUPPORTED_THEME_VERSION);     
        // Same side effect as in sendIntentCheckVersion: themeId takes the stored preference
        // value, with the application id as the default.
        themeId = sPreferences.getInt("currentTheme", GtokApplication.getInstance().getApplicationId());
        themesCheckIntent.putExtra(ThemesHelper.THEME_EXTRA, themeId);
        sApp.sendOrderedBroadcast(themesCheckIntent, null);
    }

    /**
     * Returns true only when the provider's first row carries a theme_version this app can load.
     * Each false result, except those from a null cursor or an exception, also broadcasts a
     * version check. Trace with SUPPORTED_THEME_VERSION = 21: version 21 gives true; 20 gives
     * false plus a broadcast; 22 with must_update 1 gives false plus a broadcast; 22 with
     * must_update 0 gives true.
     */
    public static boolean checkThemeVersion()
    {
        Cursor themesCursor = null;
        
        boolean ret = false;

        // Once loadThemeDatabase has set wasLoaded, this returns false without touching the
        // provider, so initThemes neither reloads nor broadcasts a version check on later calls.
        if (!wasLoaded)
        {
            try
            {
            
				// Only the three columns needed for the decision are queried here; the full
				// projection with every image blob is left to loadThemeDatabase.
				themesCursor = sApp.getContentResolver().query(ThemesColumns.CONTENT_URI,
						new String[] { 
										"protocol_id",
				                        "theme_version",
				                        "must_update"
				                       },
				                       null, null, null
				                      );
				
				// ContentResolver.query returns null when no provider answers for the URI; that
				// case counts as no theme, and no broadcast is sent for it.
				if (themesCursor == null)
				{
					// No theme data available
					ret = false;
				
				} else if (themesCursor.moveToFirst()) {
					
					DebugLog.addLog("\n\n\n\t\t\t  moveToFirst \n\n\n\t\t\t");
					// protocolId is recorded before the version decision, so it is updated even
					// when the theme is then refused.
					protocolId = themesCursor.getInt(themesCursor.getColumnIndex("protocol_id"));
					
					int version = themesCursor.getInt(themesCursor.getColumnIndex("theme_version"));
					int mustUpdate = themesCursor.getInt(themesCursor.getColumnIndex("must_update"));
					
					// A theme newer than the supported version is refused only when must_update is
					// non-zero. Without that flag it skips both refusal branches and is accepted
					// by the final else.
					if (mustUpdate != 0 && ThemesHelper.SUPPORTED_THEME_VERSION < version)
					{
						themesCursor.close();
						sendIntentCheckVersion();
						
						ret = false;
					
					} else if (ThemesHelper.SUPPORTED_THEME_VERSION > version) {
						
						// An older theme is refused whatever must_update holds, because this
						// branch tests only the version numbers.
						themesCursor.close();
						sendIntentCheckVersion();
						
						ret = false;
					
					} else {
						
						// Reached when the version equals SUPPORTED_THEME_VERSION, or when it is
						// newer and must_update is 0.
						themesCursor.close();						
						ret = true;
					}
								
				} else {
					
					// A cursor with no rows is treated as a missing theme and triggers the
					// version-check broadcast, unlike a null cursor.
					themesCursor.close();
					sendIntentCheckVersion();
					
					ret = false;
				}
        
            } catch (Exception e) {
            	// On any failure ret stays false and no broadcast is sent from this path; the
            	// cursor is closed if the query had produced one.
            	e.printStackTrace();
                if (themesCursor != null)
                	themesCursor.close();
                }
            
        }
        // Also false, without any provider access, when wasLoaded is already true.
        return ret;
    }

	/**
	 * Does nothing once wasLoaded is true. After a successful run, the drawable fields, themeName,
	 * themeId, protocolId and GtokApplication.currentDatabaseTheme all describe the provider's
	 * first row.
	 */
	public static void loadThemeDatabase(Context context) 
	{
        Cursor themesCursor = null;
        
        if (!wasLoaded)
        {
	        try
	        {
	        	// PROJECTION_ALL_FIELDS has to include every column loadThemeDatabaseResources
	        	// reads, including the _type and _chunk columns of each background, because those
	        	// lookups go through getColumnIndex by name.
	        	themesCursor = sApp.getContentResolver().query(ThemesColumns.CONTENT_URI, ThemesColumns.PROJECTION_ALL_FIELDS, null, null, null);
	        	
	        	if (themesCursor == null)
	        	{
	        		// Returning here still runs the finally block, which finds no cursor to close;
	        		// wasLoaded stays false, so a later call queries again.
	        		return;
	        	}
	        	
	        	// Only the first row is read. With an empty cursor the fields keep their previous
	        	// values, yet wasLoaded is still set further down.
	        	if (themesCursor.moveToFirst())
	        	{        		        		            
	        		protocolId = themesCursor.getInt(themesCursor.getColumnIndex("protocol_id"));
	        		themeName = themesCursor.getString(themesCursor.getColumnIndex("name"));
	        		themeId = themesCursor.getInt(themesCursor.getColumnIndex("theme_id"));
	        		// currentDatabaseTheme is the value changeThemeActivity compares with
	        		// currentTheme to decide whether to reload and store the preference.
	        		GtokApplication.currentDatabaseTheme = themeId;
	        		
	        		//First set allNull
	        		setAllNull();
	        		
	        		// setAllNull has just run, so any column that is null in this row now yields a
	        		// null field and a built-in image, never an image left over from a previously
	        		// loaded theme.
	        		loadThemeDatabaseResources(themesCursor);
	        	}
	        	
	        	// Only an Activity context gets its window redrawn; for any other context this
	        	// step is skipped, but the load still counts as done.
	        	if (Activity.class.isInstance(context))
	        	  sApp.postRunnableAtFront(new Runnable() {
	                  // The runnable invalidates the window's decor view so the window draws again
	                  // after the load; it is handed to the application's postRunnableAtFront and
	                  // captures the unmodified context parameter.
	                  @Override
	                  public void run() {
	                      ((Activity) context).getWindow().getDecorView().invalidate();
	                  }
	              });
	        	
	        	// Reached only when nothing above threw, so after either catch clause below the
	        	// flag stays false and the next call queries the provider again.
	        	wasLoaded = true;

	        } catch (SQLException e) {
	        								
	        	// android.database.SQLException is unchecked and must be caught before the general
	        	// Exception clause. This path only logs; if the failure hit during decoding,
	        	// fields loaded before it stay set and the rest stay null from setAllNull.
	        	DebugLog.addLog("\t\t\t  SQL EXCEPTION \n\n\n\n");
	        	e.printStackTrace();
	        	
	        } catch (Exception e) {
	        	
	        	DebugLog.addLog("\t\t\t  EXCEPTION \n\n\n\n");
	        	
	        	// The general failure path points currentTheme, currentDatabaseTheme and themeId
	        	// at the application id and clears every drawable, so the interface falls back
	        	// entirely to built-in images.
	        	GtokApplication.currentTheme = GtokApplication.getInstance().getApplicationId();
	        	GtokApplication.currentDatabaseTheme = GtokApplication.getInstance().getApplicationId();
	        	themeId = GtokApplication.getInstance().getApplicationId();
	        	
	        	//First set allNull
	    		setAllNull();
	        	
	            e.printStackTrace();
	            
	        } finally {
                    
	        	// The cursor is closed here on every path that created one, including the early
	        	// return and both catch clauses.
	        	if (themesCursor != null)
	        		themesCursor.close();
	        	}
        }
	}
	
	
	/**
	 * Registra drawables de un tema a partir de su consulta a la base de datos
	 */
	private static void loadThemeDatabaseResources(Cursor cursor) {
		// Backgrounds go through loadBackground with the column triple X, X_type and X_chunk;
		// icons go through loadDrawable with the single column X. The order of these assignments
		// has no effect on the result, since each call only reads the current row.
		img_ribbon_top_effect=loadDrawable(cursor,"img_ribbon_top_effect");
			img_ribbon=loadDrawable(cursor,"img_ribbon");
			bg_logging_1=loadBackground(cursor,"bg_logging_1","bg_logging_1_type","bg_logging_1_chunk");
			bg_logging_2=loadBackground(cursor,"bg_logging_2","bg_logging_2_type","bg_logging_2_chunk");
			bg_logging_3=loadBackground(cursor,"bg_logging_3","bg_logging_3_type","bg_logging_3_chunk");
			bg_logging_4=loadBackground(cursor,"bg_logging_4","bg_logging_4_type","bg_logging_4_chunk");
			bg_logging_5=loadBackground(cursor,"bg_logging_5","bg_logging_5_type","bg_logging_5_chunk");
			bg_logging_6=loadBackground(cursor,"bg_logging_6","bg_logging_6_type","bg_logging_6_chunk");
			bg_logging_7=loadBackground(cursor,"bg_logging_7","bg_logging_7_type","bg_logging_7_chunk");
			bg_logging_8=loadBackground(cursor,"bg_logging_8","bg_logging_8_type","bg_logging_8_chunk");
			bg_logging_logo=loadBackground(cursor,"bg_logging_logo","bg_logging_logo_type","bg_logging_logo_chunk");
			// Enabled and pressed images are separate columns here; the getters, not this loader,
			// join them into state lists.
			button_protocol_logging_and_header_enabled=loadBackground(cursor,"button_protocol_logging_and_header_enabled","button_protocol_logging_and_header_enabled_type","button_protocol_logging_and_header_enabled_chunk");
			button_protocol_logging_and_header_pressed=loadBackground(cursor,"button_protocol_logging_and_header_pressed","button_protocol_logging_and_header_pressed_type","button_protocol_logging_and_header_pressed_chunk");
			bg_friendlist_header_middle=loadBackground(cursor,"bg_friendlist_header_middle","bg_friendlist_header_middle_type","bg_friendlist_header_middle_chunk");
			bg_friendlist_header_right=loadBackground(cursor,"bg_friendlist_header_right","bg_friendlist_header_right_type","bg_friendlist_header_right_chunk");
			bg_friendlist_header_left=loadBackground(cursor,"bg_friendlist_header_left","bg_friendlist_header_left_type","bg_friendlist_header_left_chunk");
			bg_friendlist_header_middle_with_drawer=loadBackground(cursor,"bg_friendlist_header_middle_with_drawer","bg_friendlist_header_middle_with_drawer_type","bg_friendlist_header_middle_with_drawer_chunk");
			ic_friendlist_header_arrow_down=loadDrawable(cursor,"ic_friendlist_header_arrow_down");
			ic_friendlist_header_arrow_up=loadDrawable(cursor,"ic_friendlist_header_arrow_up");
			ic_friendlist_header_reconnect=loadDrawable(cursor,"ic_friendlist_header_reconnect");
			// The three reconnecting frames are plain bitmaps from loadDrawable, so a theme cannot
			// make them tiled or nine-patch.
			anim_reconnecting_1=loadDrawable(cursor,"anim_reconnecting_1");
			anim_reconnecting_2=loadDrawable(cursor,"anim_reconnecting_2");
			anim_reconnecting_3=loadDrawable(cursor,"anim_reconnecting_3");
			ic_header_connected=loadDrawable(cursor,"ic_header_connected");
			ic_header_idle=loadDrawable(cursor,"ic_header_idle");
			ic_header_disconnected=loadDrawable(cursor,"ic_header_disconnected");
			bg_header_land_ad_separator=loadBackground(cursor,"bg_header_land_ad_separator","bg_header_land_ad_separator_type","bg_header_land_ad_separator_chunk");
			bg_header_ad_land = loadBackground(cursor, "bg_header_ad_land", "bg_header_ad_land_type","bg_header_ad_land_chunk");
			bg_friendlist_dragbar_enabled=loadBackground(cursor,"bg_friendlist_dragbar_enabled","bg_friendlist_dragbar_enabled_type","bg_friendlist_dragbar_enabled_chunk");
			bg_friendlist_dragbar_pressed=loadBackground(cursor,"bg_friendlist_dragbar_pressed","bg_friendlist_dragbar_pressed_type","bg_friendlist_dragbar_pressed_chunk");
			ic_drawer_notification_new_messages=loadDrawable(cursor,"ic_drawer_notification_new_messages");
			ic_drawer_notification_no_messages=loadDrawable(cursor,"ic_drawer_notification_no_messages");
			bg_more_options_bar=loadBackground(cursor, "bg_more_options_bar", "bg_more_options_bar_type", "bg_more_options_bar_chunk");
			button_more_options_enabled=loadBackground(cursor, "button_more_options_enabled", "button_more_options_enabled_type", "button_more_options_enabled_chunk");
			button_more_options_pressed=loadBackground(cursor, "button_more_options_pressed", "button_more_options_pressed_type", "button_more_options_pressed_chunk");
			ic_more_options_edit=loadDrawable(cursor, "ic_more_options_edit");
			ic_more_options_automessages=loadDrawable(cursor, "ic_more_options_automessages");
			ic_more_options_settings=loadDrawable(cursor, "ic_more_options_settings");
			ic_more_options_disconnect=loadDrawable(cursor, "ic_more_options_disconnect");
			ic_more_options_themes=loadDrawable(cursor, "ic_more_options_themes");

			// Landscape backgrounds follow the same triple-column pattern; a null blob in any of
			// them gives a null field and a built-in image.
			bg_more_options_bar_land=loadBackground(cursor, "bg_more_options_bar_land", "bg_more_options_bar_land_type","bg_more_options_bar_land_chunk");
			bg_friendlist_nofriends_chatlist_landscape=loadBackground(cursor, "bg_friendlist_nofriends_chatlist_landscape", "bg_friendlist_nofriends_chatlist_landscape_type","bg_friendlist_nofriends_chatlist_landscape_chunk");
			bg_friendlist_nofriends_openchats_landscape=loadBackground(cursor, "bg_friendlist_nofriends_openchats_landscape", "bg_friendlist_nofriends_openchats_landscape_type","bg_friendlist_nofriends_openchats_landscape_chunk");
			
			bg_friendlist_nofriends_chatlist=loadBackground(cursor,"bg_friendlist_nofriends_chatlist","bg_friendlist_nofriends_chatlist_type","bg_friendlist_nofriends_chatlist_chunk");
			bg_friendlist_ad=loadBackground(cursor,"bg_friendlist_ad","bg_friendlist_ad_type","bg_friendlist_ad_chunk");
			bg_friendlist_stripe=loadBackground(cursor,"bg_friendlist_stripe","bg_friendlist_stripe_type","bg_friendlist_stripe_chunk");
			bg_scroll_bar=loadBackground(cursor,"bg_scroll_bar","bg_scroll_bar_type","bg_scroll_bar_chunk");
			input_searchbox=loadBackground(cursor,"input_searchbox","input_searchbox_type","input_searchbox_chunk");
			ic_search=loadDrawable(cursor,"ic_search");
			ic_clear_text=loadDrawable(cursor,"ic_clear_text");
			bg_group_row=loadBackground(cursor,"bg_group_row","bg_group_row_type","bg_group_row_chunk");
			ic_group_row_1=loadDrawable(cursor,"ic_group_row_1");
			ic_group_row_2=loadDrawable(cursor,"ic_group_row_2");
			ic_group_row_3=loadDrawable(cursor,"ic_group_row_3");
			ic_group_row_favorite=loadDrawable(cursor,"ic_group_row_favorite");
			ic_group_row_offline=loadDrawable(cursor,"ic_group_row_offline");
			bg_group_expanded=loadBackground(cursor,"bg_group_expanded","bg_group_expanded_type","bg_group_expanded_chunk");
			bg_group_collapsed=loadBackground(cursor,"bg_group_collapsed","bg_group_collapsed_type","bg_group_collapsed_chunk");
			bg_group_cnt_contacts=loadBackground(cursor,"bg_group_cnt_contacts","bg_group_cnt_contacts_type","bg_group_cnt_contacts_chunk");
			ic_group_add_friend=loadDrawable(cursor,"ic_group_add_friend");
			bg_contact_row_enabled=loadBackground(cursor,"bg_contact_row_enabled","bg_contact_row_enabled_type","bg_contact_row_enabled_chunk");
			ic_default_avatar=loadDrawable(cursor,"ic_default_avatar");
			bg_contact_row_avatar_frame_closedchat=loadBackground(cursor,"bg_contact_row_avatar_frame_closedchat","bg_contact_row_avatar_frame_closedchat_type","bg_contact_row_avatar_frame_closedchat_chunk");
			bg_contact_row_avatar_frame_openchat_offline=loadBackground(cursor,"bg_contact_row_avatar_frame_openchat_offline","bg_contact_row_avatar_frame_openchat_offline_type","bg_contact_row_avatar_frame_openchat_offline_chunk");
			bg_contact_row_avatar_frame_openchat_online=loadBackground(cursor,"bg_contact_row_avatar_frame_openchat_online","bg_contact_row_avatar_frame_openchat_online_type","bg_contact_row_avatar_frame_openchat_online_chunk");
			bg_contact_row_favorite_band_offline=loadBackground(cursor,"bg_contact_row_favorite_band_offline","bg_contact_row_favorite_band_offline_type","bg_contact_row_favorite_band_offline_chunk");
			bg_contact_row_favorite_band_online=loadBackground(cursor,"bg_contact_row_favorite_band_online","bg_contact_row_favorite_band_online_type","bg_contact_row_favorite_band_online_chunk");
			ic_contact_row_mute=loadDrawable(cursor,"ic_contact_row_mute");
			ic_contact_row_new_messages=loadDrawable(cursor,"ic_contact_row_new_messages");
			ic_contact_row_message_sent=loadDrawable(cursor,"ic_contact_row_message_sent");
			ic_contact_row_message_sent_online=loadDrawable(cursor,"ic_contact_row_message_sent_online");
			ic_contact_row_message_received=loadDrawable(cursor,"ic_contact_row_message_received");
			ic_contact_row_send_picture=loadDrawable(cursor,"ic_contact_row_send_picture");
			ic_contact_row_send_audio=loadDrawable(cursor,"ic_contact_row_send_audio");
			ic_contact_row_send_video=loadDrawable(cursor,"ic_contact_row_send_video");
			ic_contact_row_send_map=loadDrawable(cursor,"ic_contact_row_send_map");
			bg_contact_row_slider=loadBackground(cursor,"bg_contact_row_slider","bg_contact_row_slider_type","bg_contact_row_slider_chunk");
			// Status icons are read one by one with loadDrawable; a theme may supply only some of
			// them, and the rest come from built-in resources.
			st_available=loadDrawable(cursor,"st_available");
			st_available_openchat=loadDrawable(cursor,"st_available_openchat");
			st_busy=loadDrawable(cursor,"st_busy");
			st_busy_openchat=loadDrawable(cursor,"st_busy_openchat");
			st_idle=loadDrawable(cursor,"st_idle");
			st_idle_openchat=loadDrawable(cursor,"st_idle_openchat");
			st_offline=loadDrawable(cursor,"st_offline");
			st_offline_openchat=loadDrawable(cursor,"st_offline_openchat");
			bg_slider_menu=loadBackground(cursor,"bg_slider_menu","bg_slider_menu_type","bg_slider_menu_chunk");
			button_slider_menu=loadBackground(cursor,"button_slider_menu","button_slider_menu_type","button_slider_menu_chunk");
			ic_slider_menu_closechat=loadDrawable(cursor,"ic_slider_menu_closechat");
			ic_slider_menu_openchat=loadDrawable(cursor,"ic_slider_menu_openchat");
			ic_slider_menu_edit=loadDrawable(cursor,"ic_slider_menu_edit");
			ic_slider_menu_favorite=loadDrawable(cursor,"ic_slider_menu_favorite");
			ic_slider_menu_favorite_off=loadDrawable(cursor,"ic_slider_menu_favorite_off");
			ic_slider_menu_mute=loadDrawable(cursor,"ic_slider_menu_mute");
			ic_slider_menu_mute_off=loadDrawable(cursor,"ic_slider_menu_mute_off");
			bg_spiral_dialog_middle=loadBackground(cursor,"bg_spiral_dialog_middle","bg_spiral_dialog_middle_type","bg_spiral_dialog_middle_chunk");
			bg_spiral_dialog_left=loadBackground(cursor,"bg_spiral_dialog_left","bg_spiral_dialog_left_type","bg_spiral_dialog_left_chunk");
			bg_spiral_dialog_right=loadBackground(cursor,"bg_spiral_dialog_right","bg_spiral_dialog_right_type","bg_spiral_dialog_right_chunk");
			bg_spiral_dialog_body=loadBackground(cursor,"bg_spiral_dialog_body","bg_spiral_dialog_body_type","bg_spiral_dialog_body_chunk");
			ic_dialog_edit_profile_pencil_enabled=loadDrawable(cursor,"ic_dialog_edit_profile_pencil_enabled");
			ic_dialog_edit_profile_pencil_pressed=loadDrawable(cursor,"ic_dialog_edit_profile_pencil_pressed");
			button_dialog_edit_profile_state_enabled=loadBackground(cursor,"button_dialog_edit_profile_state_enabled","button_dialog_edit_profile_state_enabled_type","button_dialog_edit_profile_state_enabled_chunk");
			button_dialog_edit_profile_state_pressed=loadBackground(cursor,"button_dialog_edit_profile_state_pressed","button_dialog_edit_profile_state_pressed_type","button_dialog_edit_profile_state_pressed_chunk");
			button_dialog_edit_profile_state_selected=loadBackground(cursor,"button_dialog_edit_profile_state_selected","button_dialog_edit_profile_state_selected_type","button_dialog_edit_profile_state_selected_chunk");
			// Checkbox images come from loadDrawable, so they are plain bitmaps; get_cb_dialog
			// supplies the state logic.
			cb_dialog_off_enabled=loadDrawable(cursor,"cb_dialog_off_enabled");
			cb_dialog_off_pressed=loadDrawable(cursor,"cb_dialog_off_pressed");
			cb_dialog_off_disabled=loadDrawable(cursor,"cb_dialog_off_disabled");
			cb_dialog_on_enabled=loadDrawable(cursor,"cb_dialog_on_enabled");
			cb_dialog_on_pressed=loadDrawable(cursor,"cb_dialog_on_pressed");
			cb_dialog_on_disabled=loadDrawable(cursor,"cb_dialog_on_disabled");
			button_editable_spinner_enabled=loadBackground(cursor,"button_editable_spinner_enabled","button_editable_spinner_enabled_type","button_editable_spinner_enabled_chunk");
			button_editable_spinner_pressed=loadBackground(cursor,"button_editable_spinner_pressed","button_editable_spinner_pressed_type","button_editable_spinner_pressed_chunk");
			input_spiral_dialog_enabled=loadBackground(cursor,"input_spiral_dialog_enabled","input_spiral_dialog_enabled_type","input_spiral_dialog_enabled_chunk");
			input_spiral_dialog_disabled=loadBackground(cursor,"input_spiral_dialog_disabled","input_spiral_dialog_disabled_type","input_spiral_dialog_disabled_chunk");
			button_spiral_dialog_positive_enabled=loadBackground(cursor,"button_spiral_dialog_positive_enabled","button_spiral_dialog_positive_enabled_type","button_spiral_dialog_positive_enabled_chunk");
			button_spiral_dialog_positive_pressed=loadBackground(cursor,"button_spiral_dialog_positive_pressed","button_spiral_dialog_positive_pressed_type","button_spiral_dialog_positive_pressed_chunk");
			button_spiral_dialog_negative_enabled=loadBackground(cursor,"button_spiral_dialog_negative_enabled","button_spiral_dialog_negative_enabled_type","button_spiral_dialog_negative_enabled_chunk");
			button_spiral_dialog_negative_pressed=loadBackground(cursor,"button_spiral_dialog_negative_pressed","button_spiral_dialog_negative_pressed_type","button_spiral_dialog_negative_pressed_chunk");
			bg_friendlist_openchats_shadow_land=loadBackground(cursor,"bg_friendlist_openchats_shadow_land","bg_friendlist_openchats_shadow_land_type","bg_friendlist_openchats_shadow_land_chunk");
			ic_friendlist_openchats_land=loadDrawable(cursor,"ic_friendlist_openchats_land");
			ic_conversation_writing=loadDrawable(cursor,"ic_conversation_writing");
			ic_conversation_writing_land=loadDrawable(cursor,"ic_conversation_writing_land");
			bg_conversation_ad=loadBackground(cursor,"bg_conversation_ad","bg_conversation_ad_type","bg_conversation_ad_chunk");
			button_conversation_nick_enabled=loadBackground(cursor,"button_conversation_nick_enabled","button_conversation_nick_enabled_type","button_conversation_nick_enabled_chunk");
			button_conversation_nick_pressed=loadBackground(cursor,"button_conversation_nick_pressed","button_conversation_nick_pressed_type","button_conversation_nick_pressed_chunk");
			ic_conversation_menu_expanded=loadDrawable(cursor,"ic_conversation_menu_expanded");
			ic_conversation_menu_contracted=loadDrawable(cursor,"ic_conversation_menu_contracted");
			button_conversation_header_left_enabled=loadBackground(cursor,"button_conversation_header_left_enabled","button_conversation_header_left_enabled_type","button_conversation_header_left_enabled_chunk");
			button_conversation_header_left_pressed=loadBackground(cursor,"button_conversation_header_left_pressed","button_conversation_header_left_pressed_type","button_conversation_header_left_pressed_chunk");
			button_conversation_header_left_selected=loadBackground(cursor,"button_conversation_header_left_selected","button_conversation_header_left_selected_type","button_conversation_header_left_selected_chunk");
			button_conversation_header_middle_enabled=loadBackground(cursor,"button_conversation_header_middle_enabled","button_conversation_header_middle_enabled_type","button_conversation_header_middle_enabled_chunk");
			button_conversation_header_middle_pressed=loadBackground(cursor,"button_conversation_header_middle_pressed","button_conversation_header_middle_pressed_type","button_conversation_header_middle_pressed_chunk");
			button_conversation_header_right_enabled=loadBackground(cursor,"button_conversation_header_right_enabled","button_conversation_header_right_enabled_type","button_conversation_header_right_enabled_chunk");
			button_conversation_header_right_pressed=loadBackground(cursor,"button_conversation_header_right_pressed","button_conversation_header_right_pressed_type","button_conversation_header_right_pressed_chunk");
			button_conversation_header_right_selected=loadBackground(cursor,"button_conversation_header_right_selected","button_conversation_header_right_selected_type","button_conversation_header_right_selected_chunk");
			ic_conversation_header_attachments=loadDrawable(cursor,"ic_conversation_header_attachments");
			ic_conversation_header_camera=loadDrawable(cursor,"ic_conversation_header_camera");
			ic_conversation_header_openchats=loadDrawable(cursor,"ic_conversation_header_openchats");
			ic_conversation_new_message_alert=loadDrawable(cursor,"ic_conversation_new_message_alert");
			button_conversation_header_top_land_enabled=loadBackground(cursor,"button_conversation_header_top_land_enabled","button_conversation_header_top_land_enabled_type","button_conversation_header_top_land_enabled_chunk");
			button_conversation_header_top_land_pressed=loadBackground(cursor,"button_conversation_header_top_land_pressed","button_conversation_header_top_land_pressed_type","button_conversation_header_top_land_pressed_chunk");
			button_conversation_header_top_land_selected=loadBackground(cursor,"button_conversation_header_top_land_selected","button_conversation_header_top_land_selected_type","button_conversation_header_top_land_selected_chunk");
			button_conversation_header_middle_land_enabled=loadBackground(cursor,"button_conversation_header_middle_land_enabled","button_conversation_header_middle_land_enabled_type","button_conversation_header_middle_land_enabled_chunk");
			button_conversation_header_middle_land_pressed=loadBackground(cursor,"button_conversation_header_middle_land_pressed","button_conversation_header_middle_land_pressed_type","button_conversation_header_middle_land_pressed_chunk");
			button_conversation_header_bottom_land_enabled=loadBackground(cursor,"button_conversation_header_bottom_land_enabled","button_conversation_header_bottom_land_enabled_type","button_conversation_header_bottom_land_enabled_chunk");
			button_conversation_header_bottom_land_pressed=loadBackground(cursor,"button_conversation_header_bottom_land_pressed","button_conversation_header_bottom_land_pressed_type","button_conversation_header_bottom_land_pressed_chunk");
			button_conversation_header_bottom_land_selected=loadBackground(cursor,"button_conversation_header_bottom_land_selected","button_conversation_header_bottom_land_selected_type","button_conversation_header_bottom_land_selected_chunk");
			bg_conversation_header_pro_tile_land=loadBackground(cursor,"bg_conversation_header_pro_tile_land","bg_conversation_header_pro_tile_land_type","bg_conversation_header_pro_tile_land_chunk");
			bg_conversation_header_pro_right_land=loadBackground(cursor,"bg_conversation_header_pro_right_land","bg_conversation_header_pro_right_land_type","bg_conversation_header_pro_right_land_chunk");
			bg_conversation_header_pro_left_land=loadBackground(cursor,"bg_conversation_header_pro_left_land","bg_conversation_header_pro_left_land_type","bg_conversation_header_pro_left_land_chunk");
			ic_conversation_more_options_delete=loadDrawable(cursor,"ic_conversation_more_options_delete");
			ic_conversation_more_options_share=loadDrawable(cursor,"ic_conversation_more_options_share");
			bg_conversation_attachments=loadBackground(cursor,"bg_conversation_attachments","bg_conversation_attachments_type","bg_conversation_attachments_chunk");
			ic_conversation_header_audio=loadDrawable(cursor,"ic_conversation_header_audio");
			ic_conversation_header_file=loadDrawable(cursor,"ic_conversation_header_file");
			ic_conversation_header_gallery=loadDrawable(cursor,"ic_conversation_header_gallery");
			ic_conversation_header_geolocation=loadDrawable(cursor,"ic_conversation_header_geolocation");
			ic_conversation_header_video=loadDrawable(cursor,"ic_conversation_header_video");
			
			bg_conversation_bubble_openchats=loadBackground(cursor,"bg_conversation_bubble_openchats","bg_conversation_bubble_openchats_type","bg_conversation_bubble_openchats_chunk");
			bg_conversation_bubble_openchats_land=loadBackground(cursor,"bg_conversation_bubble_openchats_land","bg_conversation_bubble_openchats_land_type","bg_conversation_bubble_openchats_land_chunk");
			bg_conversation_connection_lost=loadBackground(cursor,"bg_conversation_connection_lost","bg_conversation_connection_lost_type","bg_conversation_connection_lost_chunk");
			// Connection-lost and reconnecting backgrounds are loadBackground images, while the
			// matching icons on the next lines are plain bitmaps.
			bg_conversation_reconnecting=loadBackground(cursor,"bg_conversation_reconnecting","bg_conversation_reconnecting_type","bg_conversation_reconnecting_chunk");
			ic_conversation_connection_lost=loadDrawable(cursor,"ic_conversation_connection_lost");
			ic_wheel_reconnecting=loadDrawable(cursor,"ic_wheel_reconnecting");
			bg_conversation_footer_layout_left=loadBackground(cursor,"bg_conversation_footer_layout_left","bg_conversation_footer_layout_left_type","bg_conversation_footer_layout_left_chunk");
			bg_conversation_footer_layout_middle=loadBackground(cursor,"bg_conversation_footer_layout_middle","bg_conversation_footer_layout_middle_type","bg_conversation_footer_layout_middle_chunk");
			bg_conversation_footer_layout_right=loadBackground(cursor,"bg_conversation_footer_layout_right","bg_conversation_footer_layout_right_type","bg_conversation_footer_layout_right_chunk");
			ic_smileys_enabled=loadDrawable(cursor,"ic_smileys_enabled");
			ic_smileys_pressed=loadDrawable(cursor,"ic_smileys_pressed");
			input_conversation=loadBackground(cursor,"input_conversation","input_conversation_type","input_conversation_chunk");
			button_conversation_footer_send_enabled=loadBackground(cursor,"button_conversation_footer_send_enabled","button_conversation_footer_send_enabled_type","button_conversation_footer_send_enabled_chunk");
			button_conversation_footer_send_pressed=loadBackground(cursor,"button_conversation_footer_send_pressed","button_conversation_footer_send_pressed_type","button_conversation_footer_send_pressed_chunk");
			bg_conversation_footer_gowings_bg=loadBackground(cursor,"bg_conversation_footer_gowings_bg","bg_conversation_footer_gowings_bg_type","bg_conversation_footer_gowings_bg_chunk");
			ic_conversation_loading=loadDrawable(cursor,"ic_conversation_loading");
			ic_conversation_loading_map=loadDrawable(cursor,"ic_conversation_loading_map");
			button_conversation_location_error_enabled=loadBackground(cursor,"button_conversation_location_error_enabled","button_conversation_location_error_enabled_type","button_conversation_location_error_enabled_chunk");
			button_conversation_location_error_pressed=loadBackground(cursor,"button_conversation_location_error_pressed","button_conversation_location_error_pressed_type","button_conversation_location_error_pressed_chunk");
			ic_conversation_location_error_recharge=loadDrawable(cursor,"ic_conversation_location_error_recharge");
			button_reload_enabled=loadBackground(cursor,"button_reload_enabled","button_reload_enabled_type","button_reload_enabled_chunk");
			button_reload_pressed=loadBackground(cursor,"button_reload_pressed","button_reload_pressed_type","button_reload_pressed_chunk");
			bg_conversation_row_date_left=loadBackground(cursor,"bg_conversation_row_date_left","bg_conversation_row_date_left_type","bg_conversation_row_date_left_chunk");
			bg_conversation_row_date_right=loadBackground(cursor,"bg_conversation_row_date_right","bg_conversation_row_date_right_type","bg_conversation_row_date_right_chunk");
			bg_conversation_row=loadBackground(cursor,"bg_conversation_row","bg_conversation_row_type","bg_conversation_row_chunk");
			bg_photo_conv=loadBackground(cursor,"bg_photo_conv","bg_photo_conv_type","bg_photo_conv_chunk");
			ic_clip_left=loadDrawable(cursor,"ic_clip_left");
			ic_clip_right=loadDrawable(cursor,"ic_clip_right");
			ic_conversation_image_not_found_gowing01=loadDrawable(cursor,"ic_conversation_image_not_found_gowing01");
			ic_conversation_image_not_found_gowing02=loadDrawable(cursor,"ic_conversation_image_not_found_gowing02");
			ic_conversation_image_not_found_gowing03=loadDrawable(cursor,"ic_conversation_image_not_found_gowing03");
			ic_conversation_image_not_found_gowing04=loadDrawable(cursor,"ic_conversation_image_not_found_gowing04");
			ic_conversation_image_not_found_gowing05=loadDrawable(cursor,"ic_conversation_image_not_found_gowing05");
			ic_conversation_image_not_found_gowing06=loadDrawable(cursor,"ic_conversation_image_not_found_gowing06");
			ic_conversation_location_error_gowing=loadDrawable(cursor,"ic_conversation_location_error_gowing");
			ic_conversation_image_loading_hq=loadDrawable(cursor,"ic_conversation_image_loading_hq");
			ic_conversation_image_loading_land_hq=loadDrawable(cursor,"ic_conversation_image_loading_land_hq");
			ic_conversation_image_loading_land=loadDrawable(cursor,"ic_conversation_image_loading_land");
			ic_conversation_image_loading=loadDrawable(cursor,"ic_conversation_image_loading");
			ic_conversation_image_not_found_land=loadDrawable(cursor,"ic_conversation_image_not_found_land");
			ic_conversation_image_not_found=loadDrawable(cursor,"ic_conversation_image_not_found");
			ic_conversation_audio_cassette_enabled=loadDrawable(cursor,"ic_conversation_audio_cassette_enabled");
			ic_conversation_audio_cassette_pressed=loadDrawable(cursor,"ic_conversation_audio_cassette_pressed");
			ic_conversation_audio_cassette_not_found=loadDrawable(cursor,"ic_conversation_audio_cassette_not_found");
			ic_conversation_map_enabled=loadDrawable(cursor,"ic_conversation_map_enabled");
			ic_conversation_map_pressed=loadDrawable(cursor,"ic_conversation_map_pressed");
			ic_conversation_video_enabled=loadDrawable(cursor,"ic_conversation_video_enabled");
			ic_conversation_video_pressed=loadDrawable(cursor,"ic_conversation_video_pressed");
			ic_conversation_video_not_found=loadDrawable(cursor,"ic_conversation_video_not_found");
			
			// Same triple-column call as the others, written with spaces after the commas.
			bg_conversation_open_chats_land = loadBackground(cursor,"bg_conversation_open_chats_land", "bg_conversation_open_chats_land_type", "bg_conversation_open_chats_land_chunk");
			
			bg_sound_recorder_and_player=loadBackground(cursor,"bg_sound_recorder_and_player","bg_sound_recorder_and_player_type","bg_sound_recorder_and_player_chunk");
			ic_sound_rec_background=loadDrawable(cursor,"ic_sound_rec_background");
			ic_sound_rec_light=loadDrawable(cursor,"ic_sound_rec_light");
			bg_sound_counter_num_fliper=loadBackground(cursor,"bg_sound_counter_num_fliper","bg_sound_counter_num_fliper_type","bg_sound_counter_num_fliper_chunk");
			bg_sound_counter_border=loadBackground(cursor,"bg_sound_counter_border","bg_sound_counter_border_type","bg_sound_counter_border_chunk");
			bg_sound_menu_verticalbar=loadBackground(cursor,"bg_sound_menu_verticalbar","bg_sound_menu_verticalbar_type","bg_sound_menu_verticalbar_chunk");
			bg_sound_menu=loadBackground(cursor,"bg_sound_menu","bg_sound_menu_type","bg_sound_menu_chunk");
			button_sound_menu_blue_enabled=loadBackground(cursor,"button_sound_menu_blue_enabled","button_sound_menu_blue_enabled_type","button_sound_menu_blue_enabled_chunk");
			button_sound_menu_blue_pressed=loadBackground(cursor,"button_sound_menu_blue_pressed","button_sound_menu_blue_pressed_type","button_sound_menu_blue_pressed_chunk");
			button_sound_menu_disabled=loadBackground(cursor,"button_sound_menu_disabled","button_sound_menu_disabled_type","button_sound_menu_disabled_chunk");
			button_sound_menu_red_enabled=loadBackground(cursor,"button_sound_menu_red_enabled","button_sound_menu_red_enabled_type","button_sound_menu_red_enabled_chunk");
			button_sound_menu_red_pressed=loadBackground(cursor,"button_sound_menu_red_pressed","button_sound_menu_red_pressed_type","button_sound_menu_red_pressed_chunk");
			button_sound_menu_volume_control=loadBackground(cursor,"button_sound_menu_volume_control","button_sound_menu_volume_control_type","button_sound_menu_volume_control_chunk");
			button_sound_menu_volume_progressbar=loadBackground(cursor,"button_sound_menu_volume_progressbar","button_sound_menu_volume_progressbar_type","button_sound_menu_volume_progressbar_chunk");
			button_sound_menu_volume_tooltip=loadBackground(cursor,"button_sound_menu_volume_tooltip","button_sound_menu_volume_tooltip_type","button_sound_menu_volume_tooltip_chunk");
			ic_sound_menu_delete=loadDrawable(cursor,"ic_sound_menu_delete");
			ic_sound_menu_play=loadDrawable(cursor,"ic_sound_menu_play");
			ic_sound_menu_rec=loadDrawable(cursor,"ic_sound_menu_rec");
			ic_sound_menu_stop=loadDrawable(cursor,"ic_sound_menu_stop");
			img_sound_recorder_recorder=loadDrawable(cursor,"img_sound_recorder_recorder");
			ic_sound_menu_pause=loadDrawable(cursor,"ic_sound_menu_pause");
			ic_sound_menu_rewind=loadDrawable(cursor,"ic_sound_menu_rewind");
			img_sound_viewer_tape_iris=loadDrawable(cursor,"img_sound_viewer_tape_iris"); 
			img_sound_viewer_tape_wheel=loadDrawable(cursor,"img_sound_viewer_tape_wheel"); 
			img_sound_viewer_tape_mask_glass=loadDrawable(cursor,"img_sound_viewer_tape_mask_glass"); 
			img_sound_viewer_tape_mask_cassette=loadDrawable(cursor,"img_sound_viewer_tape_mask_cassette"); 
			img_sound_viewer_tape_whitewheels_left=loadDrawable(cursor,"img_sound_viewer_tape_whitewheels_left"); 
			img_sound_viewer_tape_whitewheels_right=loadDrawable(cursor,"img_sound_viewer_tape_whitewheels_right"); 
			img_sound_viewer_tape_blacktape_left=loadDrawable(cursor,"img_sound_viewer_tape_blacktape_left"); 
			img_sound_viewer_tape_blacktape_right=loadDrawable(cursor,"img_sound_viewer_tape_blacktape_right"); 
			img_sound_viewer_tape_background=loadDrawable(cursor,"img_sound_viewer_tape_background");
			button_preview_enabled=loadBackground(cursor,"button_preview_enabled","button_preview_enabled_type","button_preview_enabled_chunk");
			button_preview_pressed=loadBackground(cursor,"button_preview_pressed","button_preview_pressed_type","button_preview_pressed_chunk");
			ic_download=loadDrawable(cursor,"ic_download");
			ic_fullsize=loadDrawable(cursor,"ic_fullsize");
			ic_share=loadDrawable(cursor,"ic_share");
			// Smileys are decoded in this order but are independent of one another; a missing blob
			// affects only its own field.
			fb_sm_angel=loadDrawable(cursor,"fb_sm_angel");
			fb_sm_beer=loadDrawable(cursor,"fb_sm_beer");
			fb_sm_blush=loadDrawable(cursor,"fb_sm_blush");
			fb_sm_confused=loadDrawable(cursor,"fb_sm_confused");
			fb_sm_cry=loadDrawable(cursor,"fb_sm_cry");
			fb_sm_curly_lips=loadDrawable(cursor,"fb_sm_curly_lips");
			fb_sm_devil=loadDrawable(cursor,"fb_sm_devil");
			fb_sm_dreamer=loadDrawable(cursor,"fb_sm_dreamer");
			fb_sm_frown=loadDrawable(cursor,"fb_sm_frown");
			fb_sm_gasp=loadDrawable(cursor,"fb_sm_gasp");
			fb_sm_glasses=loadDrawable(cursor,"fb_sm_glasses");
			fb_sm_grin=loadDrawable(cursor,"fb_sm_grin");
			fb_sm_grumpy=loadDrawable(cursor,"fb_sm_grumpy");
			fb_sm_heart=loadDrawable(cursor,"fb_sm_heart");
			fb_sm_kiki=loadDrawable(cursor,"fb_sm_kiki");
			fb_sm_kiss_love=loadDrawable(cursor,"fb_sm_kiss_love");
			fb_sm_kiss=loadDrawable(cursor,"fb_sm_kiss");
			fb_sm_kk=loadDrawable(cursor,"fb_sm_kk");
			fb_sm_love=loadDrawable(cursor,"fb_sm_love");
			fb_sm_pacman=loadDrawable(cursor,"fb_sm_pacman");
			fb_sm_robot=loadDrawable(cursor,"fb_sm_robot");
			fb_sm_shark=loadDrawable(cursor,"fb_sm_shark");
			fb_sm_sleep=loadDrawable(cursor,"fb_sm_sleep");
			fb_sm_smile=loadDrawable(cursor,"fb_sm_smile");
			fb_sm_squint=loadDrawable(cursor,"fb_sm_squint");
			fb_sm_sunglasses=loadDrawable(cursor,"fb_sm_sunglasses");
			fb_sm_tongue=loadDrawable(cursor,"fb_sm_tongue");
			fb_sm_unsure=loadDrawable(cursor,"fb_sm_unsure");
			fb_sm_upset=loadDrawable(cursor,"fb_sm_upset");
			fb_sm_wink=loadDrawable(cursor,"fb_sm_wink");
			fb_sm_putnam=loadDrawable(cursor,"fb_sm_putnam");
			fb_sm_penguin=loadDrawable(cursor,"fb_sm_penguin");
			fb_sm_fortyfour=loadDrawable(cursor,"fb_sm_fortyfour");
			
			ic_menu_pause=loadDrawable(cursor,"ic_menu_pause");
			ic_play=loadDrawable(cursor,"ic_play");
			ic_replay=loadDrawable(cursor,"ic_replay");
			
			// forward...
			bg_forward_buttonclip_enabled=loadBackground(cursor, "bg_forward_buttonclip_enabled", "bg_forward_buttonclip_enabled_type", "bg_forward_buttonclip_enabled_chunk");
			bg_forward_buttonclip_pressed=loadBackground(cursor, "bg_forward_buttonclip_pressed", "bg_forward_buttonclip_pressed_type", "bg_forward_buttonclip_pressed_chunk");
			bg_forward_buttonclip_disabled=loadBackground(cursor, "bg_forward_buttonclip_disabled", "bg_forward_buttonclip_disabled_type", "bg_forward_buttonclip_disabled_chunk");
			ic_forward_clip=loadDrawable(cursor, "ic_forward_clip");
			bg_forward_orb_enabled=loadBackground(cursor, "bg_forward_orb_enabled", "bg_forward_orb_enabled_type", "bg_forward_orb_enabled_chunk");
			bg_forward_orb_disabled=loadBackground(cursor, "bg_forward_orb_disabled", "bg_forward_orb_disabled_type", "bg_forward_orb_disabled_chunk");
			cb_forward_check=loadDrawable(cursor, "cb_forward_check");
			cb_forward_uncheck=loadDrawable(cursor, "cb_forward_uncheck");
			bg_forward_listview=loadBackground(cursor, "bg_forward_listview", "bg_forward_listview_type", "bg_forward_listview_chunk");

			// The last two images read from the row; setAllNull clears them at its very end as
			// well.
			ic_settings_gochat_logo=loadDrawable(cursor, "ic_settings_gochat_logo");
			ic_settings_gears=loadDrawable(cursor, "ic_settings_gears");
		
	}

	/**
	 * Reads one image blob from the current row. A SQL NULL blob gives null, and the getter for
	 * that field then uses the built-in resource.
	 */
	private static Drawable loadDrawable(Cursor cursor, String resColumn) {
		byte[] resBytes = cursor.getBlob(cursor.getColumnIndex(resColumn));
		Drawable res;
		if (resBytes == null) {
			res = null;
		}
		else {
			// Decoding uses default options here, unlike loadBackground. decodeByteArray returns
			// null when the bytes are not a decodable image, and that result is passed on to
			// getBitmapDrawable as it is.
			Bitmap bmp = BitmapFactory.decodeByteArray(resBytes, 0, resBytes.length);
			// Passing the application's Resources lets the drawable take its target density from
			// the app's display metrics on API levels that support it.
			res = getBitmapDrawable(sApp.getResources(), bmp);
		}
		return res;
	}

	/**
	 * Wraps a decoded bitmap in a BitmapDrawable, using the Resources-taking constructor above API
	 * level 3 and the bitmap-only constructor otherwise.
	 */
	private static Drawable getBitmapDrawable(Resources res, Bitmap bmp) {
		Drawable d = null;
		try {
			// SDK_INT above 3 means API level 4 or later; the Resources-taking constructor is
			// reached through reflection and is only used on those levels.
			if (GtokApplication.SDK_INT > 3) {
				// Repeats the lookup when getInstance was never called or its own lookup failed,
				// so the cache gets filled on first use either way.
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
				// newInstance wraps anything the constructor throws in InvocationTargetException;
				// that and the other reflective failures listed below are only printed, leaving d
				// null.
				d = sBitmapDrawableResBitmapConstructor.newInstance(res, bmp);
			}
			else {
				// This constructor takes no Resources, so the bitmap is not matched to the
				// device's screen density.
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
		// A null result here means a reflective failure; callers store it as it is, and the getter
		// then serves the built-in image.
		return d;
	}

	// type: 1 plain bitmap, 2 nine-patch, 3 tiled in both axes, 4 tiled in X, 5 tiled in Y
	private static Drawable loadBackground(Cursor cursor, String resColumn, String typeColumn, String chunkColumn) {
		// res stays null for a NULL image blob and for any type code outside 1 to 5.
		Drawable res = null;
		byte[] resBytes = cursor.getBlob(cursor.getColumnIndex(resColumn));
		if (resBytes == null) {
			res = null;
		}
		else {
			// The chunk column is read for every type, but only the nine-patch case uses it.
			byte[] chunk = cursor.getBlob(cursor.getColumnIndex(chunkColumn));
			// A NULL type column reads as 0, which matches NO_RESOURCE and so gives a null
			// drawable even though an image blob was present.
			int type = cursor.getInt(cursor.getColumnIndex(typeColumn));
			BitmapFactory.Options options = new BitmapFactory.Options();
			// ARGB_8888 keeps full alpha and colour depth for backgrounds. inDither only matters
			// when decoding into a lower-depth config, and newer platforms ignore it.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = true;
			Bitmap bmp = BitmapFactory.decodeByteArray(resBytes, 0, resBytes.length, options);
			// Example: a row whose type column holds 4 decodes the bitmap and returns a
			// BitmapDrawable that repeats across its width; with no Y mode set, the vertical axis
			// clamps to the edge pixels.
			switch (type) {
				case BITMAP_TYPE:
					res = getBitmapDrawable(sApp.getResources(), bmp);
					break;
				case NINEPATCH_TYPE:
					try {
						// NinePatchChunk.deserialize turns the stored chunk into an object whose
						// mPaddings rect becomes the drawable's padding; the raw chunk bytes go to
						// NinePatchDrawable unchanged.
						NinePatchChunk npc = NinePatchChunk.deserialize(chunk);
						res = new NinePatchDrawable(sApp.getResources(), bmp, chunk, npc.mPaddings, null);
						// A break in both the try and the catch keeps this case from falling
						// through into TEXTURE_TYPE.
						break;
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.d("GoChatLib",
								" IMPORTANT There is bad ninepatch in the theme in column : " + resColumn
								+ " . It is necesary to fix it !!!");
						// The fallback keeps the chunk but passes an empty Rect, so a view using
						// this background gets zero padding from it.
						res = new NinePatchDrawable(sApp.getResources(), bmp, chunk, new Rect(), null);
						break;
					}
				case TEXTURE_TYPE:
					// The three tiled cases use the Resources-less constructor directly, so unlike
					// BITMAP_TYPE they skip getBitmapDrawable and its density handling.
					res = new BitmapDrawable(bmp);
					((BitmapDrawable) res).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					break;
				case TEXTURE_X_TYPE:
					res = new BitmapDrawable(bmp);
					((BitmapDrawable) res).setTileModeX(Shader.TileMode.REPEAT);
					break;
				case TEXTURE_Y_TYPE:
					res = new BitmapDrawable(bmp);
					((BitmapDrawable) res).setTileModeY(Shader.TileMode.REPEAT);
					break;
				// Covers NO_RESOURCE, ANIMATION_TYPE and unknown codes; the decoded bitmap is
				// dropped and res stays null.
				default:
					break;
			}
		}
		// Null makes the getter for this field serve the built-in resource.
		return res;
	}
	
	/**
	 * The simple getters share one rule. A non-null theme field is returned as the same shared
	 * instance on every call, while a null field gives a new drawable from Resources.getDrawable
	 * with the ThemesLoader id. A caller that changes bounds, alpha or state on a returned theme
	 * drawable therefore changes it for every other holder of that object.
	 */
	public static Drawable get_img_ribbon_top_effect() {
		return (img_ribbon_top_effect == null)?
					sRes.getDrawable(ThemesLoader.RES_IMG_RIBBON_TOP_EFFECT) :
					img_ribbon_top_effect;
		
	}
	
	/**
	 * img_ribbon comes from loadDrawable, so a theme can only supply it as a plain bitmap.
	 */
	public static Drawable get_img_ribbon() {
		return (img_ribbon == null)?
					sRes.getDrawable(ThemesLoader.RES_IMG_RIBBON) :
					img_ribbon;
		
	}
	
	/**
	 * Logging backgrounds come from loadBackground, so a theme can make any of them tiled or
	 * nine-patch through its _type column.
	 */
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
	
	/**
	 * The logo follows the same shared-or-built-in rule as the eight logging frames above it.
	 */
	public static Drawable get_bg_logging_logo() {
		return (bg_logging_logo == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_LOGGING_LOGO) :
					bg_logging_logo;
	}
	
	/**
	 * Returns one built-in drawable only when both theme images are missing. If either exists a
	 * StateListDrawable is built, and the missing side is filled from its own built-in resource,
	 * not from the combined one.
	 */
	public static Drawable get_button_protocol_logging_and_header() {
		if ((button_protocol_logging_and_header_enabled == null) &&
			(button_protocol_logging_and_header_pressed == null))
		{
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER);
		}
		else {
			// A new list is built on every call, but the theme images inside it are the shared
			// field instances.
			StateListDrawable drawable = new StateListDrawable();
			
			if (button_protocol_logging_and_header_pressed == null) {
				drawable.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_PROTOCOL_LOGGING_AND_HEADER_PRESSED));
			}
			else {
				drawable.addState(STATE_PRESSED, button_protocol_logging_and_header_pressed);
			}
			
			// Enabled goes last because STATE_ENABLED is the empty spec; if it were added first it
			// would match every state and the pressed image would never show.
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
	 * Behaviour splits at API level 10. At or below it the built-in image is given horizontal
	 * repeat and a theme image is shared; above it the built-in image is used as its resource
	 * defines it, and a theme image is copied on each call.
	 */
	public static Drawable get_bg_friendlist_header_middle() {
		if (bg_friendlist_header_middle == null) {
			Drawable d;
			if (GtokApplication.SDK_INT <= 10) {
				BitmapDrawable bd = (BitmapDrawable) sRes.
						getDrawable(ThemesLoader.RES_BG_FRIENDLIST_HEADER_MIDDLE);
				if (bd != null) {
					// REPEAT on X tiles the bitmap across the width, while the vertical axis
					// clamps because no Y mode is set here.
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
			if (GtokApplication.SDK_INT <= 10) {
				return bg_friendlist_header_middle;
			}
			else {
				// newDrawable builds a separate drawable over the same loaded bitmap, so each
				// caller gets its own bounds and callback. Any drawable that loadBackground
				// produces is a BitmapDrawable or NinePatchDrawable, and both supply a constant
				// state.
				return bg_friendlist_header_middle.getConstantState().newDrawable();
			}
		}
	}
	
	
	/**
	 * Right and left header pieces are shared as they are on every API level; only the middle
	 * piece gets the API 10 split.
	 */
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
	
	/**
	 * The drawer variant of the header middle has no tiling or copying logic, unlike
	 * get_bg_friendlist_header_middle.
	 */
	public static Drawable get_bg_friendlist_header_middle_with_drawer() {
		return (bg_friendlist_header_middle_with_drawer == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_HEADER_MIDDLE_WITH_DRAWER) :
					bg_friendlist_header_middle_with_drawer;
	}
	
	/**
	 * Arrow icons are plain bitmaps from loadDrawable, shared between every view that asks for
	 * them.
	 */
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
	 * Falls back to the built-in animation only when the theme gave none of the three frames. With
	 * one or two frames present, the missing ones come from the built-in frame resources, so theme
	 * and built-in frames can alternate within one animation.
	 */
	public static Drawable get_anim_reconnecting() {
		if ((anim_reconnecting_1 == null) && (anim_reconnecting_2 == null) && (anim_reconnecting_3 == null)) {
			return sRes.getDrawable(ThemesLoader.RES_ANIM_RECONNECTING);
		}
		else {
			AnimationDrawable animation = new AnimationDrawable();
			// Each frame lasts 200 ms, so one three-frame cycle takes 600 ms. The literal here is
			// separate from ANIMATION_DURATION, which has the same value, so changing that
			// constant leaves these frames unchanged.
			animation.addFrame(get_anim_reconnecting_1(), 200);
			animation.addFrame(get_anim_reconnecting_2(), 200);
			animation.addFrame(get_anim_reconnecting_3(), 200);
			// setOneShot(false) makes the animation loop; it still has to be started by whichever
			// view displays it.
			animation.setOneShot(false);
			return animation;
		}
	}
	
	/**
	 * The three frame getters are private because get_anim_reconnecting is the only place that
	 * combines the frames.
	 */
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
	
	/**
	 * Header connection icons are three independent plain bitmaps; the caller picks which one
	 * matches the connection state.
	 */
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
	
	/**
	 * The landscape ad separator and ad background come from loadBackground and are shared as they
	 * are.
	 */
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
	
	/**
	 * Same two-entry pattern as get_button_protocol_logging_and_header: pressed first, the empty
	 * enabled spec last, and each missing side taken from its own built-in resource.
	 */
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
	
	/**
	 * The two drawer notification icons are plain bitmaps; nothing here decides which one applies.
	 */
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
	 * Unlike most single-image getters, this one copies the theme drawable through its constant
	 * state, so each view gets its own instance with its own bounds.
	 */
	public static Drawable get_bg_more_options_bar() {
		return (bg_more_options_bar == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_MORE_OPTIONS_BAR) :
					bg_more_options_bar.getConstantState().newDrawable();
	}
	
	/**
	 * Theme images are copied with newDrawable before they go into the list, so each returned list
	 * has its own children. The built-in ones are already new instances straight from Resources.
	 */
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
	
	/**
	 * The five more-options icons are independent plain bitmaps with separate getters and built-in
	 * fallbacks.
	 */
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
	
	/**
	 * The landscape bar is shared as it is, unlike get_bg_more_options_bar, which copies its
	 * drawable.
	 */
	public static Drawable get_bg_more_options_bar_land() {
		return (bg_more_options_bar_land == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_MORE_OPTIONS_BAR_LAND) :
					bg_more_options_bar_land;
	}
	
	/**
	 * No-friends backgrounds come in chat list and landscape forms, each a loadBackground image
	 * that can be tiled or nine-patch.
	 */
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
	
	/**
	 * The friend-list ad background follows the plain shared-or-built-in rule.
	 */
	public static Drawable get_bg_friendlist_ad() {
		return (bg_friendlist_ad == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_AD) :
					bg_friendlist_ad;
	}
	
	/**
	 * On API 10 and below the built-in stripe is cast to BitmapDrawable and tiled across. If the
	 * resource is some other drawable type, the ClassCastException path loads it again untouched.
	 */
	public static Drawable get_bg_friendlist_stripe() {
		if (bg_friendlist_stripe == null) {
			Drawable d;
			if (GtokApplication.SDK_INT <= 10) {
				try {
					BitmapDrawable bd = (BitmapDrawable) sRes.getDrawable(ThemesLoader.RES_BG_FRIENDLIST_STRIPE);
					d = bd;
					// d already points at bd, so the tile mode set here is carried by the drawable
					// this method returns.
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
				// Above API 10 each call gets a copy of the theme stripe, mirroring
				// get_bg_friendlist_header_middle.
				return bg_friendlist_stripe.getConstantState().newDrawable();
			}
		}
	}
	
	/**
	 * The scroll bar background is a loadBackground image, so a theme can make it a nine-patch
	 * that stretches along the bar.
	 */
	public static Drawable get_bg_scroll_bar() {
		return (bg_scroll_bar == null)?
					sRes.getDrawable(ThemesLoader.RES_BG_SCROLL_BAR) :
					bg_scroll_bar;
	}
	
	/**
	 * The search box background, search icon and clear icon are separate fields, each with its own
	 * built-in fallback.
	 */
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

    /**
     * Group rows use the plain shared-or-built-in rule; the numbered icons below are chosen by
     * position.
     */
    public static Drawable get_bg_group_row() {
        return bg_group_row == null ? sRes.getDrawable(ThemesLoader.RES_BG_GROUP_ROW) : bg_group_row;
    }

    /**
     * groupPosition % 3 picks the icon: position 4 gives 1 and so icon 2, position 6 gives 0 and
     * so icon 1. A negative position gives a negative remainder in Java, for example -1 % 3 is -1,
     * which hits the default and returns icon 1.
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

    /**
     * Favorite and offline group icons are separate from the cycling ones and are not chosen by
     * position.
     */
    public static Drawable get_ic_group_row_favorite() {
        return ic_group_row_favorite == null ? sRes.getDrawable(ThemesLoader.RES_IC_GROUP_ROW_FAVORITE) : ic_group_row_favorite;
    }

    public static Drawable get_ic_group_row_offline() {
        return ic_group_row_offline == null ? sRes.getDrawable(ThemesLoader.RES_IC_GROUP_ROW_OFFLINE) : ic_group_row_offline;
    }

    /**
     * Expanded and collapsed backgrounds are independent drawables; the caller switches between
     * them rather than using a state list.
     */
    public static Drawable get_bg_group_expanded() {
        return bg_group_expanded == null ? sRes.getDrawable(ThemesLoader.RES_BG_GROUP_EXPANDED) : bg_group_expanded;
    }

    public static Drawable get_bg_group_collapsed() {
        return bg_group_collapsed == null ? sRes.getDrawable(ThemesLoader.RES_BG_GROUP_COLLAPSED) : bg_group_collapsed;
    }

    /**
     * Background for the contact count, a loadBackground image and so possibly a nine-patch that
     * stretches with its text.
     */
    public static Drawable get_bg_group_cnt_contacts() {
        return bg_group_cnt_contacts == null ? 
            sRes.getDrawable(ThemesLoader.RES_BG_GROUP_CNT_CONTACTS) : bg_group_cnt_contacts;
    }

    public static Drawable get_ic_group_add_friend() {
        return ic_group_add_friend == null ? sRes.getDrawable(ThemesLoader.RES_IC_GROUP_ADD_FRIEND) : ic_group_add_friend;
    }
    
    // Contact
    public static Drawable get_bg_contact_row() {
        // Reads only bg_contact_row_enabled; the row has no pressed image in this class.
        return bg_contact_row_enabled == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_CONTACT_ROW_ENABLED) : bg_contact_row_enabled;
    }

    /**
     * The default avatar is shared, so any bounds set by one avatar view are seen by every other
     * view showing the same theme object.
     */
    public static Drawable get_ic_default_avatar() {
        return ic_default_avatar == null ?
            sRes.getDrawable(ThemesLoader.RES_IC_DEFAULT_AVATAR) : ic_default_avatar;
    }

    /**
     * The three avatar frames cover a closed chat and an open chat that is offline or online; the
     * caller picks which applies.
     */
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

    /**
     * The favorite bands come as offline and online variants, each a loadBackground image.
     */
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

    /**
     * Message status icons for the contact row are plain bitmaps, one field per status.
     */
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

    /**
     * The four send icons cover picture, audio, video and map, each with its own built-in
     * fallback.
     */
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

    /**
     * The slider background behind a contact row is a loadBackground image and can be a
     * nine-patch.
     */
    public static Drawable get_bg_contact_row_slider() {
        return bg_contact_row_slider == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_CONTACT_ROW_SLIDER) : bg_contact_row_slider;
    }

    // Status
    public static Drawable get_st_available() {
        // Each status getter reads only its own field; an _openchat variant never falls back to
        // the plain one or the other way round.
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
        // The slider menu background and button are loadBackground images, while the slider icons
        // below are plain bitmaps.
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

    /**
     * Favorite and mute come in on and off forms with separate fields; the caller chooses the
     * form, not a state list.
     */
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
        // Spiral dialog left and right pieces are shared as they are on every API level.
        return bg_spiral_dialog_left == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_SPIRAL_DIALOG_LEFT) : bg_spiral_dialog_left;
    }

    public static Drawable get_bg_spiral_dialog_right() {
        return bg_spiral_dialog_right == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_SPIRAL_DIALOG_RIGHT) : bg_spiral_dialog_right;
    }

    /**
     * Unlike the header middle, a theme image is returned as the shared instance on every API
     * level; only the built-in image gets the API 10 tiling treatment.
     */
    public static Drawable get_bg_spiral_dialog_middle() {
    	if(null == bg_spiral_dialog_middle) {
    		if(GtokApplication.SDK_INT <= 10) {
    			try {
				    BitmapDrawable d = (BitmapDrawable) sRes.getDrawable(ThemesLoader.RES_BG_SPIRAL_DIALOG_MIDDLE);
				    d.setTileModeX(Shader.TileMode.REPEAT);
				    return d;
				}
				catch(ClassCastException e) {				    
				}
    		}
    		// Reached on API levels above 10 and when the cast failed; a fresh, untiled built-in
    		// drawable is returned.
    		return sRes.getDrawable(ThemesLoader.RES_BG_SPIRAL_DIALOG_MIDDLE);
    	}
    	return bg_spiral_dialog_middle;
    }

    /**
     * The dialog body background follows the plain shared-or-built-in rule.
     */
    public static Drawable get_bg_spiral_dialog_body() {
        return bg_spiral_dialog_body == null ?
            sRes.getDrawable(ThemesLoader.RES_BG_SPIRAL_DIALOG_BODY) : bg_spiral_dialog_body;
    }

    /**
     * The indentation below does not nest anything: each if and else takes a single statement, so
     * the following if runs unconditionally after the pressed entry is added.
     */
    public static Drawable get_ic_dialog_edit_profile_pencil() {
        if(ic_dialog_edit_profile_pencil_enabled == null && ic_dialog_edit_profile_pencil_pressed == null) {
            return sRes.getDrawable(ThemesLoader.RES_IC_DIALOG_EDIT_PROFILE_PENCIL);
        }
        StateListDrawable drawable = new StateListDrawable();
        if(ic_dialog_edit_profile_pencil_pressed == null)
            drawable.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_IC_DIALOG_EDIT_PROFILE_PENCIL_PRESSED));
            else
                drawable.addState(STATE_PRESSED, ic_dialog_edit_profile_pencil_pressed);
                // This if sits outside the else above and always runs; enabled is added last as
                // the catch-all.
                if(ic_dialog_edit_profile_pencil_enabled == null)
                    drawable.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_IC_DIALOG_EDIT_PROFILE_PENCIL_ENABLED));
                    else
                        drawable.addState(STATE_ENABLED, ic_dialog_edit_profile_pencil_enabled);

        return drawable;
    }

    /**
     * Order is pressed, selected, enabled, so a view that is both pressed and selected shows the
     * pressed image because that entry matches first.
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
                // As with the pencil above, this if is not nested; every entry is added in
                // sequence.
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
     * Returns the built-in checkbox only when all six theme images are missing; if any exists, all
     * six entries are added, each missing image from its own built-in resource.
     */
    public static Drawable get_cb_dialog() {
        if(cb_dialog_off_enabled == null && cb_dialog_off_pressed == null && cb_dialog_off_disabled == null && cb_dialog_on_enabled == null && cb_dialog_on_pressed == null && cb_dialog_on_disabled == null) {
            return sRes.getDrawable(ThemesLoader.RES_CB_DIALOG);
        }
        StateListDrawable drawable = new StateListDrawable();
        // Pressed together with checked must precede plain STATE_PRESSED, which also matches a
        // checked box and would otherwise hide the checked pressed image.
        if(cb_dialog_on_pressed == null)
            drawable.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_checked}, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_ON_PRESSED));
            else
                drawable.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_checked}, cb_dialog_on_pressed);
                if(cb_dialog_off_pressed == null)
                    drawable.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_OFF_PRESSED));
                    else
                        drawable.addState(STATE_PRESSED, cb_dialog_off_pressed);
                        // The spec of not enabled plus checked matches a disabled checked box
                        // whether or not it is focused or pressed.
                        if(cb_dialog_on_disabled == null)
                            drawable.addState(new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked}, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_ON_DISABLED));
                            else
                                drawable.addState(new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked}, cb_dialog_on_disabled);
                                // STATE_DISABLED also needs the view unfocused and unpressed. An
                                // unchecked disabled box that has focus fails it, fails the
                                // checked entry below as well, and ends on the last, unchecked
                                // enabled entry.
                                if(cb_dialog_off_disabled == null)
                                    drawable.addState(STATE_DISABLED, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_OFF_DISABLED));
                                    else
                                        drawable.addState(STATE_DISABLED, cb_dialog_off_disabled);
                                        // Example: an enabled, checked, unpressed box fails the
                                        // four specs above, two needing pressed and two needing
                                        // not enabled, and matches here.
                                        if(cb_dialog_on_enabled == null)
                                            drawable.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_ON_ENABLED));
                                            else
                                                drawable.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, cb_dialog_on_enabled);
                                                // The empty spec is last and catches every remaining
                                                // case, the plain unchecked enabled box among them.
                                                if(cb_dialog_off_enabled == null)
                                                    drawable.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_CB_DIALOG_OFF_ENABLED));
                                                    else
                                                        drawable.addState(STATE_ENABLED, cb_dialog_off_enabled);

                                                        return drawable;
    }

    /**
     * Built as a list when either theme image exists; the disabled entry sits between pressed and
     * enabled.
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
                // Enabled is added after disabled so that a disabled, unfocused spinner matches
                // the disabled image first.
                if(button_editable_spinner_enabled == null)
                    drawable.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_EDITABLE_SPINNER_ENABLED));
                    else
                        drawable.addState(STATE_ENABLED, button_editable_spinner_enabled);

                        return drawable;
    }
	
	// drawables
@SuppressWarnings("deprecation")
	public static Drawable get_input_spiral_dialog() {

		// Falls back to the single built-in input only when both theme images are missing.
		if (
				input_spiral_dialog_enabled == null
				&&
				input_spiral_dialog_disabled == null
				)
			return sRes.getDrawable(ThemesLoader.RES_INPUT_SPIRAL_DIALOG);
		else {
			StateListDrawable res = new StateListDrawable();

			// Disabled goes before the empty enabled spec. A disabled field that is focused does
			// not match STATE_DISABLED and shows the enabled image.
			if ( input_spiral_dialog_disabled == null )
				res.addState(STATE_DISABLED, sRes.getDrawable(ThemesLoader.RES_INPUT_SPIRAL_DIALOG_DISABLED));
			else
				res.addState(STATE_DISABLED, input_spiral_dialog_disabled);

			if ( input_spiral_dialog_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_INPUT_SPIRAL_DIALOG_ENABLED));
			else
				res.addState(STATE_ENABLED, input_spiral_dialog_enabled);

			return res;
		}
	}
@SuppressWarnings("deprecation")
	public static Drawable get_button_spiral_dialog_positive() {

		// Same pressed-then-enabled list as the other two-image buttons; each missing side comes
		// from its own built-in resource.
		if (
				button_spiral_dialog_positive_enabled == null
				&&
				button_spiral_dialog_positive_pressed == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_SPIRAL_DIALOG_POSITIVE);
		else {
			StateListDrawable res = new StateListDrawable();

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
@SuppressWarnings("deprecation")
	public static Drawable get_button_spiral_dialog_negative() {

		// Mirror of the positive button with the negative images and ids.
		if (
				button_spiral_dialog_negative_enabled == null
				&&
				button_spiral_dialog_negative_pressed == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_SPIRAL_DIALOG_NEGATIVE);
		else {
			StateListDrawable res = new StateListDrawable();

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
	/**
	 * The open-chats shadow is a loadBackground image, shared as it is.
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
	public static Drawable get_ic_friendlist_openchats_land() {

		if (
				ic_friendlist_openchats_land == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_FRIENDLIST_OPENCHATS_LAND);
		else {

			return ic_friendlist_openchats_land;
		}
	}
	/**
	 * The writing indicator comes in portrait and landscape variants with separate fields and
	 * fallbacks.
	 */
	public static Drawable get_ic_conversation_writing() {

		if (
				ic_conversation_writing == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_WRITING);
		else {

			return ic_conversation_writing;
		}
	}
	public static Drawable get_ic_conversation_writing_land() {

		if (
				ic_conversation_writing_land == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_WRITING_LAND);
		else {

			return ic_conversation_writing_land;
		}
	}
	/**
	 * The conversation ad background follows the plain shared-or-built-in rule.
	 */
	public static Drawable get_bg_conversation_ad() {

		if (
				bg_conversation_ad == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_AD);
		else {

			return bg_conversation_ad;
		}
	}
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_nick() {

		// The nick button is a two-image list, pressed first and enabled last.
		if (
				button_conversation_nick_enabled == null
				&&
				button_conversation_nick_pressed == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_NICK);
		else {
			StateListDrawable res = new StateListDrawable();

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
	/**
	 * Expanded and contracted menu icons are separate drawables the caller swaps, not entries of
	 * one state list.
	 */
	public static Drawable get_ic_conversation_menu_expanded() {

		if (
				ic_conversation_menu_expanded == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MENU_EXPANDED);
		else {

			return ic_conversation_menu_expanded;
		}
	}
	public static Drawable get_ic_conversation_menu_contracted() {

		if (
				ic_conversation_menu_contracted == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MENU_CONTRACTED);
		else {

			return ic_conversation_menu_contracted;
		}
	}
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_left() {

		// Returns the single built-in drawable only when all three theme images are missing.
		if (
				button_conversation_header_left_enabled == null
				&&
				button_conversation_header_left_pressed == null
				&&
				button_conversation_header_left_selected == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_LEFT);
		else {
			StateListDrawable res = new StateListDrawable();

			if ( button_conversation_header_left_pressed == null )
				res.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_LEFT_PRESSED));
			else
				res.addState(STATE_PRESSED, button_conversation_header_left_pressed);

			// Selected comes after pressed, so touching an already selected button shows the
			// pressed image.
			if ( button_conversation_header_left_selected == null )
				res.addState(STATE_SELECTED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_LEFT_SELECTED));
			else
				res.addState(STATE_SELECTED, button_conversation_header_left_selected);

			if ( button_conversation_header_left_enabled == null )
				res.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_LEFT_ENABLED));
			else
				res.addState(STATE_ENABLED, button_conversation_header_left_enabled);

			return res;
		}
	}
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_middle() {

		// The middle header button has no selected image, so a selected middle button shows its
		// enabled image.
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
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_right() {

		// Same three-entry order as the left header button, using the right-hand fields and ids.
		if (
				button_conversation_header_right_enabled == null
				&&
				button_conversation_header_right_pressed == null
				&&
				button_conversation_header_right_selected == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_RIGHT);
		else {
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
	/**
	 * The header attachment, camera and open-chats icons are plain bitmaps shared between views.
	 */
	public static Drawable get_ic_conversation_header_attachments() {

		if (
				ic_conversation_header_attachments == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_ATTACHMENTS);
		else {

			return ic_conversation_header_attachments;
		}
	}
	public static Drawable get_ic_conversation_header_camera() {

		if (
				ic_conversation_header_camera == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_CAMERA);
		else {

			return ic_conversation_header_camera;
		}
	}
	public static Drawable get_ic_conversation_header_openchats() {

		if (
				ic_conversation_header_openchats == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_OPENCHATS);
		else {

			return ic_conversation_header_openchats;
		}
	}
	/**
	 * The new-message alert icon follows the plain shared-or-built-in rule.
	 */
	public static Drawable get_ic_conversation_new_message_alert() {

		if (
				ic_conversation_new_message_alert == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_NEW_MESSAGE_ALERT);
		else {

			return ic_conversation_new_message_alert;
		}
	}
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_top_land() {

		// The landscape top button uses the same pressed, selected, enabled order as the portrait
		// side buttons.
		if (
				button_conversation_header_top_land_enabled == null
				&&
				button_conversation_header_top_land_pressed == null
				&&
				button_conversation_header_top_land_selected == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_TOP_LAND);
		else {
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
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_middle_land() {

		// Like the portrait middle button, the landscape middle button has no selected entry.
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
@SuppressWarnings("deprecation")
	public static Drawable get_button_conversation_header_bottom_land() {

		// The landscape bottom button mirrors the top one, with three entries in the same order.
		if (
				button_conversation_header_bottom_land_enabled == null
				&&
				button_conversation_header_bottom_land_pressed == null
				&&
				button_conversation_header_bottom_land_selected == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_HEADER_BOTTOM_LAND);
		else {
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
	/**
	 * Reads bg_conversation_header_pro_tile_land. On API 10 and below the built-in image is cast
	 * straight to BitmapDrawable, with no ClassCastException handling, and tiled across.
	 */
	public static Drawable get_bg_conversation_header_pro_middle_land() {

		Drawable res;
		if (
				bg_conversation_header_pro_tile_land == null
				) {
			
			if (GtokApplication.SDK_INT <= 10) {
				res = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_HEADER_PRO_TILE_LAND);
				((BitmapDrawable)res).setTileModeX(Shader.TileMode.REPEAT);
			} else {
				res = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_HEADER_PRO_TILE_LAND);
			}
		} else {

			if (GtokApplication.SDK_INT <= 10) {
				res = bg_conversation_header_pro_tile_land;
			} else {
				// Above API 10 a theme tile is copied through its constant state on every call, as
				// in get_bg_friendlist_header_middle.
				res = bg_conversation_header_pro_tile_land.getConstantState().newDrawable();
			}
		}
		return res;
	}
	/**
	 * The right and left landscape header pieces are shared as they are on every API level.
	 */
	public static Drawable get_bg_conversation_header_pro_right_land() {

		if (
				bg_conversation_header_pro_right_land == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_HEADER_PRO_RIGHT_LAND);
		else {

			return bg_conversation_header_pro_right_land;
		}
	}
	public static Drawable get_bg_conversation_header_pro_left_land() {

		if (
				bg_conversation_header_pro_left_land == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_HEADER_PRO_LEFT_LAND);
		else {

			return bg_conversation_header_pro_left_land;
		}
	}
	/**
	 * Delete and share icons for the conversation's more-options menu are plain bitmaps.
	 */
	public static Drawable get_ic_conversation_more_options_delete() {

		if (
				ic_conversation_more_options_delete == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MORE_OPTIONS_DELETE);
		else {

			return ic_conversation_more_options_delete;
		}
	}
	public static Drawable get_ic_conversation_more_options_share() {

		if (
				ic_conversation_more_options_share == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MORE_OPTIONS_SHARE);
		else {

			return ic_conversation_more_options_share;
		}
	}
	/**
	 * The attachments background is a loadBackground image and can be tiled or a nine-patch.
	 */
	public static Drawable get_bg_conversation_attachments() {

		if (
				bg_conversation_attachments == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_ATTACHMENTS);
		else {

			return bg_conversation_attachments;
		}
	}
	/**
	 * The five attachment icons for audio, file, gallery, geolocation and video each have their
	 * own built-in fallback.
	 */
	public static Drawable get_ic_conversation_header_audio() {

		if (
				ic_conversation_header_audio == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_AUDIO);
		else {

			return ic_conversation_header_audio;
		}
	}
	public static Drawable get_ic_conversation_header_file() {

		if (
				ic_conversation_header_file == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_FILE);
		else {

			return ic_conversation_header_file;
		}
	}
	public static Drawable get_ic_conversation_header_gallery() {

		if (
				ic_conversation_header_gallery == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_GALLERY);
		else {

			return ic_conversation_header_gallery;
		}
	}
	public static Drawable get_ic_conversation_header_geolocation() {

		if (
				ic_conversation_header_geolocation == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_GEOLOCATION);
		else {

			return ic_conversation_header_geolocation;
		}
	}
	public static Drawable get_ic_conversation_header_video() {

		if (
				ic_conversation_header_video == null
				)
			return sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_HEADER_VIDEO);
		else {

			return ic_conversation_header_video;
		}
	}
	/**
	 * The open-chats bubble comes in portrait and landscape variants, each a loadBackground image.
	 */
	public static Drawable get_bg_conversation_bubble_openchats() {

		if (
				bg_conversation_bubble_openchats == null
				)
			return sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_BUBBLE_OPENCHATS);
		else {

			return bg_conversation_bubble_openchats;
		}
	}


	public static Drawable get_bg_conversation_bubble_openchats_land() {
		
		Drawable drawable = null;
		
		if (bg_conversation_bubble_openchats_land == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_BUBBLE_OPENCHATS_LAND);			
		} else {
			drawable = bg_conversation_bubble_openchats_land;
		}
		
		return drawable;		
	}

	/**
	 * Connection-lost and reconnecting backgrounds are separate fields, so a theme can supply one
	 * without the other.
	 */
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
	
	/**
	 * The connection-lost icon and the reconnecting wheel are plain bitmaps; the wheel is a single
	 * image, not an animation.
	 */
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
	
	/**
	 * The footer has left, middle and right pieces; only the middle one gets the API 10 tiling and
	 * per-call copy.
	 */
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
	 * Same API 10 split as the friend-list header middle, wrapped in a try so that a failing
	 * built-in lookup or cast does not propagate.
	 */
	public static Drawable get_bg_conversation_footer_layout_middle() {

		Drawable drawable = null;

		try {

			BitmapDrawable bmDrawable = null;

			if (bg_conversation_footer_layout_middle == null) {

				if (GtokApplication.SDK_INT <= 10) {

					bmDrawable = (BitmapDrawable) sRes
							.getDrawable(ThemesLoader.RES_BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE);
					drawable = bmDrawable;
					bmDrawable.setTileModeX(Shader.TileMode.REPEAT);

				} else {

					drawable = sRes
							.getDrawable(ThemesLoader.RES_BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE);

				}

				return drawable;

			}

		} catch (Exception e) {
			// a failed resource lookup falls through to the theme drawable below
		}

		// Reached when the theme field is set, and also after an exception in the block above.
		if (GtokApplication.SDK_INT <= 10) {

			drawable = bg_conversation_footer_layout_middle;

		} else {

			// Above API 10 each caller gets its own copy of the theme middle piece through its
			// constant state.
			drawable = bg_conversation_footer_layout_middle
					.getConstantState().newDrawable();

		}

		return drawable;
				
	}
	
	/**
	 * The right footer piece is shared as it is.
	 */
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
	 * Written with != tests, but builds the same list as the other two-image buttons: pressed
	 * first, enabled as the catch-all.
	 */
	public static Drawable get_ic_smileys() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (ic_smileys_enabled == null && ic_smileys_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_IC_SMILEYS);

		} else {

			states = new StateListDrawable();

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
	 * The input field background is a loadBackground image, typically a nine-patch so it can
	 * stretch with its text.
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
	 * Falls back to the single built-in send button only when both theme images are missing.
	 */
	public static Drawable get_button_conversation_footer_send() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (button_conversation_footer_send_enabled == null
				&& button_conversation_footer_send_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_FOOTER_SEND);

		} else {

			states = new StateListDrawable();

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
	
	/**
	 * The footer background behind the gowings area follows the plain shared-or-built-in rule.
	 */
	public static Drawable get_bg_conversation_footer_gowings_bg() {
		
		Drawable drawable = null;
		
		if (bg_conversation_footer_gowings_bg == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_CONVERSATION_FOOTER_GOWINGS_BG);			
		} else {
			drawable = bg_conversation_footer_gowings_bg;
		}
		
		return drawable;		
	}
		
	/**
	 * Loading placeholders for general content and for maps are separate plain bitmaps.
	 */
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
	 * Location error button: pressed first, enabled last, each missing side taken from its own
	 * built-in resource.
	 */
	public static Drawable get_button_conversation_location_error() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (button_conversation_location_error_enabled == null
				&& button_conversation_location_error_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_BUTTON_CONVERSATION_LOCATION_ERROR);

		} else {

			states = new StateListDrawable();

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
	
	/**
	 * The recharge icon shown with a location error follows the plain shared-or-built-in rule.
	 */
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
	 * Reload button list with the same two-entry order and per-side fallback.
	 */
	public static Drawable get_button_reload() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (button_reload_enabled == null
				&& button_reload_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_BUTTON_RELOAD);

		} else {

			states = new StateListDrawable();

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
	 * A copy is made on each call, so every row that shows a date gets its own drawable instance.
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
	 * Each message row gets its own copy of the theme background, so per-row bounds and state do
	 * not interfere.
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
	
	/**
	 * The photo frame background is shared as it is, unlike the row backgrounds above.
	 */
	public static Drawable get_bg_photo_conv() {
		
		Drawable drawable = null;
		
		if (bg_photo_conv == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_PHOTO_CONV);			
		} else {
			drawable = bg_photo_conv;
		}
		
		return drawable;		
	}

	/**
	 * Left and right clip icons are separate plain bitmaps.
	 */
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
	 * The six gowing image-not-found variants each have a getter; nothing in this class chooses
	 * among them.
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
	
	/**
	 * The gowing variant for a location error follows the same shared-or-built-in rule.
	 */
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
	 * Loading placeholders come in normal and high-quality forms, each in portrait and landscape,
	 * with a separate field for each.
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

	/**
	 * Image-not-found icons for portrait and landscape are independent plain bitmaps.
	 */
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
	 * The audio cassette icon is a two-image list, pressed first and enabled as catch-all.
	 */
	public static Drawable get_ic_conversation_audio_cassette() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (ic_conversation_audio_cassette_enabled == null
				&& ic_conversation_audio_cassette_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_AUDIO_CASSETTE);

		} else {

			states = new StateListDrawable();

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
	
	/**
	 * The not-found cassette icon is a separate plain bitmap, not part of the cassette state list.
	 */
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
	 * The map icon uses the same two-entry list pattern as the cassette.
	 */
	public static Drawable get_ic_conversation_map() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (ic_conversation_map_enabled == null
				&& ic_conversation_map_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_MAP);

		} else {

			states = new StateListDrawable();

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
	 * The video icon mirrors the map icon, with its own built-in fallbacks.
	 */
	public static Drawable get_ic_conversation_video() {

		StateListDrawable states = null;
		Drawable drawable = null;

		if (ic_conversation_video_enabled == null
				&& ic_conversation_video_pressed == null) {

			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_VIDEO);

		} else {

			states = new StateListDrawable();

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
	
	/**
	 * The video-not-found icon is separate from the video state list.
	 */
	public static Drawable get_ic_conversation_video_not_found() {
		
		Drawable drawable = null;
		
		if (ic_conversation_video_not_found == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_IC_CONVERSATION_VIDEO_NOT_FOUND);			
		} else {
			drawable = ic_conversation_video_not_found;
		}
		
		return drawable;		
	}
	
	/**
	 * The landscape open-chats background follows the plain shared-or-built-in rule.
	 */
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
	 * A copy is made from the constant state, so each recorder or player view gets its own
	 * instance.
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
	
	/**
	 * The recording background and light are plain bitmaps the caller layers itself.
	 */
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

	/**
	 * The counter flipper and border are loadBackground images shared as they are.
	 */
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
	
	/**
	 * The sound menu's vertical bar and background are shared loadBackground images.
	 */
	public static Drawable get_bg_sound_menu_verticalbar() {
		
		Drawable drawable = null;
		
		if (bg_sound_menu_verticalbar == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_SOUND_MENU_VERTICALBAR);			
		} else {
			drawable = bg_sound_menu_verticalbar;
		}
		
		return drawable;		
	}
	
	public static Drawable get_bg_sound_menu() {
		
		Drawable drawable = null;
		
		if (bg_sound_menu == null) {		
			drawable = sRes.getDrawable(ThemesLoader.RES_BG_SOUND_MENU);			
		} else {
			drawable = bg_sound_menu;
		}
		
		return drawable;		
	}
/** Get RES_BUTTON_SOUND_MENU_BLUE **/
// blue button
	
	public static Drawable get_button_sound_menu_blue(){
		// Built when either theme image exists. Theme images are copied with newDrawable here,
		// while get_button_sound_menu_red below adds its theme images as shared instances.
		Drawable result = null;
		if (button_sound_menu_blue_enabled != null || button_sound_menu_blue_pressed != null){
			final StateListDrawable stateList = new StateListDrawable();

			result = stateList;

			if (button_sound_menu_blue_pressed == null){
				stateList.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_BLUE_PRESSED));
			} else {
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
	
	public static Drawable get_button_sound_menu_red(){
		// Same list shape as the blue button, but theme images go in uncopied, so every red button
		// list shares the same two theme objects.
		Drawable result = null;
		if (button_sound_menu_red_enabled != null || button_sound_menu_red_pressed != null){
			final StateListDrawable stateList = new StateListDrawable();

			result = stateList;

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
	
	/**
	 * The volume control, progress bar and tooltip are loadBackground images, each shared as it
	 * is.
	 */
	public static Drawable get_button_sound_menu_volume_control(){
		return (button_sound_menu_volume_control == null) ? 
				sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_VOLUME_CONTROL) : 
					button_sound_menu_volume_control;
	}
	
	public static Drawable get_button_sound_menu_volume_progressbar(){
		return (button_sound_menu_volume_progressbar == null) ? 
			sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_VOLUME_PROGRESSBAR) : 
			button_sound_menu_volume_progressbar;
	}
	
	public static Drawable get_button_sound_menu_volume_tooltip(){
		return (button_sound_menu_volume_tooltip == null) ? 
			sRes.getDrawable(ThemesLoader.RES_BUTTON_SOUND_MENU_VOLUME_TOOLTIP) : 
			button_sound_menu_volume_tooltip;
	}
	
	/**
	 * Sound menu action icons are plain bitmaps with one field and one built-in fallback each.
	 */
	public static Drawable get_ic_sound_menu_delete(){
		return (ic_sound_menu_delete == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_DELETE) : 
			ic_sound_menu_delete;
	}
	
	public static Drawable get_ic_sound_menu_play(){
		return (ic_sound_menu_play == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_PLAY) : 
			ic_sound_menu_play;
	}
	
	public static Drawable get_ic_sound_menu_rec(){
		return (ic_sound_menu_rec == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_REC) : 
			ic_sound_menu_rec;
	}
	
	public static Drawable get_ic_sound_menu_stop(){
		return (ic_sound_menu_stop == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_STOP) : 
			ic_sound_menu_stop;
	}
	
	/**
	 * The recorder image follows the plain shared-or-built-in rule.
	 */
	public static Drawable get_img_sound_recorder_recorder(){
		return (img_sound_recorder_recorder == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_RECORDER_RECORDER) : 
			img_sound_recorder_recorder;
	}
	
	public static Drawable get_ic_sound_menu_pause(){
		return (ic_sound_menu_pause == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_PAUSE) : 
			ic_sound_menu_pause;
	}
	
	public static Drawable get_ic_sound_menu_rewind(){
		return (ic_sound_menu_rewind == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SOUND_MENU_REWIND) : 
			ic_sound_menu_rewind;
	}
	
	/**
	 * The tape viewer layers are separate drawables; the caller stacks and animates them.
	 */
	public static Drawable get_img_sound_viewer_tape_iris(){
		return (img_sound_viewer_tape_iris == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_IRIS) : 
			img_sound_viewer_tape_iris;
	}
	
	public static Drawable get_img_sound_viewer_tape_wheel(){
		return (img_sound_viewer_tape_wheel == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_WHEEL) : 
			img_sound_viewer_tape_wheel;
	}
	
	public static Drawable get_img_sound_viewer_tape_mask_glass(){
		return (img_sound_viewer_tape_mask_glass == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_MASK_GLASS) : 
			img_sound_viewer_tape_mask_glass;
	}
	
	public static Drawable get_img_sound_viewer_tape_mask_cassette(){
		return (img_sound_viewer_tape_mask_cassette == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_MASK_CASSETTE) : 
			img_sound_viewer_tape_mask_cassette;
	}
	
	public static Drawable get_img_sound_viewer_tape_whitewheels_left(){
		return (img_sound_viewer_tape_whitewheels_left == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_LEFT) : 
			img_sound_viewer_tape_whitewheels_left;
	}
	public static Drawable get_img_sound_viewer_tape_whitewheels_right(){
		return (img_sound_viewer_tape_whitewheels_right == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_RIGHT) : 
			img_sound_viewer_tape_whitewheels_right;
	}
	
	public static Drawable get_img_sound_viewer_tape_blacktape_left(){
		return (img_sound_viewer_tape_blacktape_left == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_BLACKTAPE_LEFT) : 
			img_sound_viewer_tape_blacktape_left;
	}
	
	public static Drawable get_img_sound_viewer_tape_blacktape_right(){
		return (img_sound_viewer_tape_blacktape_right == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_BLACKTAPE_RIGHT) : 
			img_sound_viewer_tape_blacktape_right;
	}
	
	public static Drawable get_img_sound_viewer_tape_background(){
		return (img_sound_viewer_tape_background == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IMG_SOUND_VIEWER_TAPE_BACKGROUND) : 
			img_sound_viewer_tape_background;
	}
	
	/**
	 * The preview button is a two-image list; each missing side uses its own built-in resource.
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
	
	/**
	 * The download, full-size and share icons are plain shared bitmaps.
	 */
	public static Drawable get_ic_download(){
		return (ic_download == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_DOWNLOAD) : 
			ic_download;
	}
	
	public static Drawable get_ic_fullsize(){
		return (ic_fullsize == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_FULLSIZE) : 
			ic_fullsize;
	}
	
	public static Drawable get_ic_share(){
		return (ic_share == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_SHARE) : 
			ic_share;
	}
	
	/**
	 * Smiley getters follow the plain rule: a decoded theme bitmap when present, otherwise a new
	 * built-in drawable.
	 */
	public static Drawable get_fb_sm_angel(){
		return (fb_sm_angel == null) ? 
			sRes.getDrawable(ThemesLoader.RES_FB_SM_ANGEL) : 
			fb_sm_angel;
	}
	
	public static Drawable get_fb_sm_beer(){
		return (fb_sm_beer == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_BEER) : 
					fb_sm_beer;
	}
	
	public static Drawable get_fb_sm_blush(){
		return (fb_sm_blush == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_BLUSH) : 
					fb_sm_blush;
	}
	
	public static Drawable get_fb_sm_confused(){
		return (fb_sm_confused == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_CONFUSED) : 
					fb_sm_confused;
	}
	
	public static Drawable get_fb_sm_cry(){
		return (fb_sm_cry == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_CRY) : 
					fb_sm_cry;
	}
	
	public static Drawable get_fb_sm_curly_lips(){
		return (fb_sm_curly_lips == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_CURLY_LIPS) : 
					fb_sm_curly_lips;
	}
	
	public static Drawable get_fb_sm_devil(){
		return (fb_sm_devil == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_DEVIL) : 
					fb_sm_devil;
	}
	
	public static Drawable get_fb_sm_dreamer(){
		return (fb_sm_dreamer == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_DREAMER) : 
					fb_sm_dreamer;
	}
	
	public static Drawable get_fb_sm_frown(){
		return (fb_sm_frown == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_FROWN) : 
					fb_sm_frown;
	}
	
	public static Drawable get_fb_sm_gasp(){
		return (fb_sm_gasp == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_GASP) : 
					fb_sm_gasp;
	}
	
	public static Drawable get_fb_sm_glasses(){
		return (fb_sm_glasses == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_GLASSES) : 
					fb_sm_glasses;
	}
	
	public static Drawable get_fb_sm_grin(){
		return (fb_sm_grin == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_GRIN) : 
					fb_sm_grin;
	}
	
	public static Drawable get_fb_sm_grumpy(){
		return (fb_sm_grumpy == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_GRUMPY) : 
					fb_sm_grumpy;
	}
	
	public static Drawable get_fb_sm_heart(){
		return (fb_sm_heart == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_HEART) : 
					fb_sm_heart;
	}
	
	public static Drawable get_fb_sm_kiki(){
		return (fb_sm_kiki == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_KIKI) : 
					fb_sm_kiki;
	}
	
	public static Drawable get_fb_sm_kiss_love(){
		return (fb_sm_kiss_love == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_KISS_LOVE) : 
					fb_sm_kiss_love;
	}
	
	public static Drawable get_fb_sm_kiss(){
		return (fb_sm_kiss == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_KISS) : 
					fb_sm_kiss;
	}
	
	public static Drawable get_fb_sm_kk(){
		return (fb_sm_kk == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_KK) : 
					fb_sm_kk;
	}
	
	public static Drawable get_fb_sm_love(){
		return (fb_sm_love == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_LOVE) : 
					fb_sm_love;
	}
	
	public static Drawable get_fb_sm_pacman(){
		return (fb_sm_pacman == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_PACMAN) : 
					fb_sm_pacman;
	}
	
	public static Drawable get_fb_sm_robot(){
		return (fb_sm_robot == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_ROBOT) : 
					fb_sm_robot;
	}
	
	public static Drawable get_fb_sm_shark(){
		return (fb_sm_shark == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_SHARK) : 
					fb_sm_shark;
	}
	public static Drawable get_fb_sm_sleep(){
		return (fb_sm_sleep == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_SLEEP) : 
					fb_sm_sleep;
	}
	public static Drawable get_fb_sm_smile(){
		return (fb_sm_smile == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_SMILE) : 
					fb_sm_smile;
	}
	
	public static Drawable get_fb_sm_squint(){
		return (fb_sm_squint == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_SQUINT) : 
					fb_sm_squint;
	}
	
	public static Drawable get_fb_sm_sunglasses(){
		return (fb_sm_sunglasses == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_SUNGLASSES) : 
					fb_sm_sunglasses;
	}
	
	public static Drawable get_fb_sm_tongue(){
		return (fb_sm_tongue == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_TONGUE) : 
					fb_sm_tongue;
	}
	
	public static Drawable get_fb_sm_unsure(){
		return (fb_sm_unsure == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_UNSURE) : 
					fb_sm_unsure;
	}
	
	public static Drawable get_fb_sm_upset(){
		return (fb_sm_upset == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_UPSET) : 
					fb_sm_upset;
	}
	
	public static Drawable get_fb_sm_wink(){
		return (fb_sm_wink == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_WINK) : 
					fb_sm_wink;
	}
	
	
	public static Drawable get_fb_sm_putnam(){
		return (fb_sm_putnam == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_PUTNAM) : 
					fb_sm_putnam;
	}
	
	public static Drawable get_fb_sm_penguin(){
		return (fb_sm_penguin == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_PENGUIN) : 
					fb_sm_penguin;
	}
	
	public static Drawable get_fb_sm_alt6(){
		return (fb_sm_alt6 == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_ALT6) : 
					fb_sm_alt6;
	}
	
	public static Drawable get_fb_sm_fortyfour(){
		return (fb_sm_fortyfour == null) ? 
				sRes.getDrawable(ThemesLoader.RES_FB_SM_FORTYFOUR) : 
					fb_sm_fortyfour;
	}
	
	/**
	 * The pause, play and replay icons are plain bitmaps with separate built-in fallbacks.
	 */
	public static Drawable get_ic_menu_pause(){
		return (ic_menu_pause == null) ? 
				sRes.getDrawable(ThemesLoader.RES_IC_MENU_PAUSE) : 
					ic_menu_pause;
	}
	public static Drawable get_ic_play(){
		return (ic_play == null) ? 
				sRes.getDrawable(ThemesLoader.RES_IC_PLAY) : 
					ic_play;
	}
	public static Drawable get_ic_replay(){
		return (ic_replay == null) ? 
				sRes.getDrawable(ThemesLoader.RES_IC_REPLAY) : 
					ic_replay;
	}
	
	/**
	 * Entries go pressed, then disabled, then enabled; a pressed view shows the pressed image
	 * before the disabled spec is checked.
	 */
	public static Drawable get_bg_forward_buttonclip(){
		Drawable result = null;
		if (bg_forward_buttonclip_enabled != null || bg_forward_buttonclip_pressed != null || bg_forward_buttonclip_disabled != null){
			final StateListDrawable stateList = new StateListDrawable();

			result = stateList;

			if (bg_forward_buttonclip_pressed == null){
				stateList.addState(STATE_PRESSED, sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_BUTTONCLIP_PRESSED));
			} else {
				stateList.addState(STATE_PRESSED, bg_forward_buttonclip_pressed);
			}
			
			// The disabled entry sits ahead of the empty enabled spec so a disabled, unfocused,
			// unpressed clip button can match it.
			if (bg_forward_buttonclip_disabled == null){
				stateList.addState(STATE_DISABLED, sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_BUTTONCLIP_DISABLED));
			} else {
				stateList.addState(STATE_DISABLED, bg_forward_buttonclip_disabled);
			} 	
			
			if (bg_forward_buttonclip_enabled == null){
				stateList.addState(STATE_ENABLED, sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_BUTTONCLIP_ENABLED));
			} else {
				stateList.addState(STATE_ENABLED, bg_forward_buttonclip_enabled);
			}
		} else {
			result = sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_BUTTONCLIP);
		}
		return result;
	}
	
	public static Drawable get_ic_forward_clip(){
		return (ic_forward_clip == null) ? 
			sRes.getDrawable(ThemesLoader.RES_IC_FORWARD_CLIP) : 
			ic_forward_clip;
	}
	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------



 
	public static Drawable get_bg_forward_orb()
	{	
		
		// Only disabled and enabled entries exist, so a pressed orb shows the enabled image.
		Drawable drawable = null;
		
		
		if(bg_forward_orb_enabled==null && bg_forward_orb_disabled==null)
		{
			drawable=sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_ORB);
		}
		else
		{
			StateListDrawable sd = new StateListDrawable();
			drawable = sd;
			if(bg_forward_orb_disabled==null)
				sd.addState(STATE_DISABLED,sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_ORB_DISABLED));
			else
				sd.addState(STATE_DISABLED,bg_forward_orb_disabled);

			if(bg_forward_orb_enabled==null)
				sd.addState(STATE_ENABLED,sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_ORB_ENABLED));
			else
				sd.addState(STATE_ENABLED,bg_forward_orb_enabled);
		}

			return drawable;
	}

	/**
	 * The checked and unchecked forward images are handed out separately; the caller swaps them.
	 */
	public static Drawable get_cb_forward_check()
	{
		if(cb_forward_check==null)
		{
			return sRes.getDrawable(ThemesLoader.RES_CB_FORWARD_CHECK);
		}
		else
		{
			return cb_forward_check;
		}
	}

	public static Drawable get_cb_forward_uncheck()
	{
		if(cb_forward_uncheck==null)
		{
			return sRes.getDrawable(ThemesLoader.RES_CB_FORWARD_UNCHECK);
		}
		else
		{
			return cb_forward_uncheck;
		}
	}

	/**
	 * The forward list background is a shared loadBackground image.
	 */
	public static Drawable get_bg_forward_listview()
	{
		if(bg_forward_listview==null)
		{
			return sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_LISTVIEW);
		}
		else
		{
			return bg_forward_listview;
		}
	}

	/**
	 * The settings logo and gears are plain bitmaps with their own fallbacks.
	 */
	public static Drawable get_ic_settings_gochat_logo()
	{
		if(ic_settings_gochat_logo==null)
		{
			return sRes.getDrawable(ThemesLoader.RES_IC_SETTINGS_GOCHAT_LOGO);
		}
		else
		{
			return ic_settings_gochat_logo;
		}
	}

	public static Drawable get_ic_settings_gears()
	{
		if(ic_settings_gears==null)
		{
			return sRes.getDrawable(ThemesLoader.RES_IC_SETTINGS_GEARS);
		}
		else
		{
			return ic_settings_gears;
		}
	}

	/**
	 * Reloads and stores the theme when the current and database theme ids differ, then applies a
	 * style chosen by themeId to both the application and the given activity.
	 */
	public static  void changeThemeActivity(Activity activity)
	{
		//Esto sirve para que en las activity se cambie el theme
		if(GtokApplication.currentTheme!=GtokApplication.currentDatabaseTheme)
		{
			// -1 in currentDatabaseTheme is treated as no database theme, so currentTheme keeps
			// its value while the preference is still rewritten below.
			if(GtokApplication.currentDatabaseTheme!=-1)
				GtokApplication.currentTheme=GtokApplication.currentDatabaseTheme;
			// loadThemeDatabase returns at once when wasLoaded is already true, so this call
			// reloads only when no earlier load completed.
			ThemesHelper.loadThemeDatabase(activity);
			SharedPreferences.Editor editor = sPreferences.edit();
			// commit() writes synchronously and returns whether it succeeded, and the result is
			// ignored. Both broadcast helpers read this key back as the theme id.
			editor.putInt("currentTheme", GtokApplication.currentTheme).commit();
		}

  
		// A themeId of 0 leaves both themes untouched, and any id not matched below falls to the
		// default GoChatTheme style. Activity.setTheme only affects views inflated afterwards, so
		// this must run before the activity sets its content view.
		if(themeId!=0)
		{
			switch (themeId) 
			{
			// Each case sets the same style on the application and on the activity, so later
			// contexts created from either start from it.
			case ThemesConstants.YAHOO_THEME:
				sApp.setTheme(R.style.GoChatTheme);
				activity.setTheme(R.style.GoChatTheme);
				break;
			case ThemesConstants.CLASSIC_THEME:
				sApp.setTheme(R.style.GoChatTheme_Classic);
				activity.setTheme(R.style.GoChatTheme_Classic);
				break;
			case ThemesConstants.HOLO_THEME:
				sApp.setTheme(R.style.GoChatTheme_Holo);
				activity.setTheme(R.style.GoChatTheme_Holo);
				break;
			case ThemesConstants.ANDROID_DEVIL_THEME:
				sApp.setTheme(R.style.GoChatTheme_Devil);
				activity.setTheme(R.style.GoChatTheme_Devil);
				break;
			case ThemesConstants.XMAS_THEME:
				sApp.setTheme(R.style.GoChatTheme_Xmas);
				activity.setTheme(R.style.GoChatTheme_Xmas);
				break;
			default:
				// Reached for any non-zero themeId the cases above do not name, including the
				// application id that loadThemeDatabase stores after a failure.
				DebugLog.addLog("\t\t\t CARGO EL THEME DE FACEBOOK  \n\n\n\n");
				sApp.setTheme(R.style.GoChatTheme);
				activity.setTheme(R.style.GoChatTheme);
				break; 	
			}
		}
	}

	/**
	 * Clears the same fields loadThemeDatabaseResources fills, so a load or a failed load never
	 * mixes images from two themes. A field added to the loader has to be added here too, or its
	 * old image would survive a theme change.
	 */
	private static void setAllNull() 
	{
		
		img_ribbon_top_effect=null;
		img_ribbon=null;

		bg_logging_1=null;
		bg_logging_2=null;
		bg_logging_3=null;
		bg_logging_4=null;
		bg_logging_5=null;
		bg_logging_6=null;
		bg_logging_7=null;
		bg_logging_8=null;
		bg_logging_logo=null;
		button_protocol_logging_and_header_enabled=null;
		button_protocol_logging_and_header_pressed=null;
		bg_friendlist_header_middle=null;
		bg_friendlist_header_right=null;
		bg_friendlist_header_left=null;
		bg_friendlist_header_middle_with_drawer=null;
		ic_friendlist_header_arrow_down=null;
		ic_friendlist_header_arrow_up=null;
		ic_friendlist_header_reconnect=null;
		anim_reconnecting_1=null;
		anim_reconnecting_2=null;
		anim_reconnecting_3=null;

		ic_header_connected = null;
		ic_header_idle = null;
		ic_header_disconnected = null;

		bg_header_land_ad_separator=null;
		bg_header_ad_land=null;

		//header drawerbar
		bg_friendlist_dragbar_enabled=null;
		bg_friendlist_dragbar_pressed=null;
		ic_drawer_notification_new_messages=null;
		ic_drawer_notification_no_messages=null;

		//footer moreoptions
		bg_more_options_bar=null;
		button_more_options_enabled=null;
		button_more_options_pressed=null;
		ic_more_options_edit=null;
		ic_more_options_automessages=null;
		ic_more_options_settings=null;
		ic_more_options_disconnect=null;
		ic_more_options_themes=null;

		//Landscape
		bg_more_options_bar_land=null;
		bg_friendlist_nofriends_chatlist_landscape=null;
		bg_friendlist_nofriends_openchats_landscape=null;
		bg_friendlist_nofriends_chatlist=null;
		bg_friendlist_ad=null;
		bg_friendlist_stripe=null;
		bg_scroll_bar=null;

		//Searchbox
		input_searchbox=null;
		ic_search=null;
		ic_clear_text=null;
		//Group row
		bg_group_row=null;
		ic_group_row_1=null;
		ic_group_row_2=null;
		ic_group_row_3=null;
		ic_group_row_favorite=null;
		ic_group_row_offline=null;
		bg_group_expanded=null;
		bg_group_collapsed=null;
		bg_group_cnt_contacts=null;
		ic_group_add_friend=null;

		//contact row 
		bg_contact_row_enabled=null;
		ic_default_avatar=null;
		bg_contact_row_avatar_frame_closedchat=null;
		bg_contact_row_avatar_frame_openchat_offline=null;
		bg_contact_row_avatar_frame_openchat_online=null;
		bg_contact_row_favorite_band_offline=null;
		bg_contact_row_favorite_band_online=null;
		ic_contact_row_mute=null;
		ic_contact_row_new_messages=null;
		ic_contact_row_message_sent=null;
		ic_contact_row_message_sent_online=null;
		ic_contact_row_message_received=null;
		ic_contact_row_send_picture=null;
		ic_contact_row_send_audio=null;
		ic_contact_row_send_video=null;
		ic_contact_row_send_map=null;
		bg_contact_row_slider=null;
		st_available=null;
		st_available_openchat=null;
		st_busy=null;
		st_busy_openchat=null;
		st_idle=null;
		st_idle_openchat=null;
		st_offline=null;
		st_offline_openchat=null;

		//slider menu flotante
		bg_slider_menu=null;
		button_slider_menu=null;
		ic_slider_menu_closechat=null;
		ic_slider_menu_openchat=null;
		ic_slider_menu_edit=null;
		ic_slider_menu_favorite=null;
		ic_slider_menu_favorite_off=null;
		ic_slider_menu_mute=null;
		ic_slider_menu_mute_off=null;

		//dialogs spiral
		bg_spiral_dialog_middle=null;
		bg_spiral_dialog_left=null;
		bg_spiral_dialog_right=null;
		bg_spiral_dialog_body=null;
		ic_dialog_edit_profile_pencil_enabled=null;
		ic_dialog_edit_profile_pencil_pressed=null;
		button_dialog_edit_profile_state_enabled=null;
		button_dialog_edit_profile_state_pressed=null;
		button_dialog_edit_profile_state_selected=null;
		cb_dialog_off_enabled=null;
		cb_dialog_off_pressed=null;
		cb_dialog_off_disabled=null;
		cb_dialog_on_enabled=null;
		cb_dialog_on_pressed=null;
		cb_dialog_on_disabled=null;
		button_editable_spinner_enabled=null;
		button_editable_spinner_pressed=null;
		input_spiral_dialog_enabled=null;
		input_spiral_dialog_disabled=null;
		button_spiral_dialog_positive_enabled=null;
		button_spiral_dialog_positive_pressed=null;
		button_spiral_dialog_negative_enabled=null;
		button_spiral_dialog_negative_pressed=null;

		//Openchats list in landscape
		bg_friendlist_openchats_shadow_land=null;
		ic_friendlist_openchats_land=null;
		ic_conversation_writing=null;
		ic_conversation_writing_land=null;

		// ad de la ConversationActivity
		bg_conversation_ad=null;

		//Parte superior de la conversacion
		button_conversation_nick_enabled=null;
		button_conversation_nick_pressed=null;
		ic_conversation_menu_expanded=null;
		ic_conversation_menu_contracted=null;
		button_conversation_header_left_enabled=null;
		button_conversation_header_left_pressed=null;
		button_conversation_header_left_selected=null;
		button_conversation_header_middle_enabled=null;
		button_conversation_header_middle_pressed=null;
		button_conversation_header_right_enabled=null;
		button_conversation_header_right_pressed=null;
		button_conversation_header_right_selected=null;
		ic_conversation_header_attachments=null;
		ic_conversation_header_camera=null;
		ic_conversation_header_openchats=null;
		ic_conversation_new_message_alert=null;

		//ConversationActivity en landscape
		button_conversation_header_top_land_enabled=null;
		button_conversation_header_top_land_pressed=null;
		button_conversation_header_top_land_selected=null;
		button_conversation_header_middle_land_enabled=null;
		button_conversation_header_middle_land_pressed=null;
		button_conversation_header_bottom_land_enabled=null;
		button_conversation_header_bottom_land_pressed=null;
		button_conversation_header_bottom_land_selected=null;
		bg_conversation_header_pro_tile_land=null;
		bg_conversation_header_pro_right_land=null;
		bg_conversation_header_pro_left_land=null;

		ic_conversation_more_options_delete = null;
		ic_conversation_more_options_share = null;
		//Menu de adjuntos
		bg_conversation_attachments=null;
		ic_conversation_header_audio=null;
		ic_conversation_header_file=null;
		ic_conversation_header_gallery=null;
		ic_conversation_header_geolocation=null;
		ic_conversation_header_video=null;

		// Bocata ChatActivity Bloqueada
		bg_conversation_bubble_openchats=null;
		bg_conversation_bubble_openchats_land=null;

		//Modo reconexion
		bg_conversation_connection_lost=null;
		bg_conversation_reconnecting=null;
		ic_conversation_connection_lost=null;
		ic_wheel_reconnecting=null;

		//footer
		bg_conversation_footer_layout_left=null;
		bg_conversation_footer_layout_middle=null;
		bg_conversation_footer_layout_right=null;
		ic_smileys_enabled=null;
		ic_smileys_pressed=null;
		input_conversation=null;
		button_conversation_footer_send_enabled=null;
		button_conversation_footer_send_pressed=null;
		bg_conversation_footer_gowings_bg=null;

		ic_conversation_loading=null;
		ic_conversation_loading_map=null;
		button_conversation_location_error_enabled=null;
		button_conversation_location_error_pressed=null;
		ic_conversation_location_error_recharge=null;

		//reload
		button_reload_enabled=null;
		button_reload_pressed=null;

		//mensajes pantalla CONVERSACION
		bg_conversation_row_date_left=null;
		bg_conversation_row_date_right=null;
		bg_conversation_row=null;
		bg_photo_conv=null;

		ic_clip_left=null;
		ic_clip_right=null;

		// Archivos descargados error y otros
		ic_conversation_image_not_found_gowing01=null;
		ic_conversation_image_not_found_gowing02=null;
		ic_conversation_image_not_found_gowing03=null;
		ic_conversation_image_not_found_gowing04=null;
		ic_conversation_image_not_found_gowing05=null;
		ic_conversation_image_not_found_gowing06=null;
		ic_conversation_location_error_gowing=null;

		ic_conversation_image_loading_hq=null;
		ic_conversation_image_loading_land_hq=null;
		ic_conversation_image_loading_land=null;
		ic_conversation_image_loading=null;
		ic_conversation_image_not_found_land=null;
		ic_conversation_image_not_found=null;

		ic_conversation_audio_cassette_enabled=null;
		ic_conversation_audio_cassette_pressed=null;
		ic_conversation_audio_cassette_not_found=null;

		ic_conversation_map_enabled=null;
		ic_conversation_map_pressed=null;

		ic_conversation_video_enabled=null;
		ic_conversation_video_pressed=null;
		ic_conversation_video_not_found=null;

		//openchats landscape
		bg_conversation_open_chats_land=null;

		//SOUND MENU
		bg_sound_recorder_and_player=null; 
		ic_sound_rec_background=null;
		ic_sound_rec_light=null;
		bg_sound_counter_num_fliper=null;
		bg_sound_counter_border=null;
		bg_sound_menu_verticalbar=null;
		bg_sound_menu=null;
		button_sound_menu_blue_enabled=null;
		button_sound_menu_blue_pressed=null;
		button_sound_menu_disabled=null;
		button_sound_menu_red_enabled=null;
		button_sound_menu_red_pressed=null;
		button_sound_menu_volume_control=null;
		button_sound_menu_volume_progressbar=null;
		button_sound_menu_volume_tooltip=null;
		ic_sound_menu_delete=null;
		ic_sound_menu_play=null;
		ic_sound_menu_rec=null;
		ic_sound_menu_stop=null;
		img_sound_recorder_recorder=null; 


		ic_sound_menu_pause=null;
		ic_sound_menu_rewind=null;

		img_sound_viewer_tape_iris=null;
		img_sound_viewer_tape_wheel=null;
		img_sound_viewer_tape_mask_glass=null;
		img_sound_viewer_tape_mask_cassette=null;
		img_sound_viewer_tape_whitewheels_left=null;
		img_sound_viewer_tape_whitewheels_right=null;
		img_sound_viewer_tape_blacktape_left=null;
		img_sound_viewer_tape_blacktape_right=null;
		img_sound_viewer_tape_background=null;

		//PREVIEW
		button_preview_enabled=null;
		button_preview_pressed=null;
		ic_download=null;
		ic_fullsize=null;
		ic_share=null;

		//EMOTICONOS
		fb_sm_angel=null;
		fb_sm_beer=null;
		fb_sm_blush=null;
		fb_sm_confused=null;
		fb_sm_cry=null;
		fb_sm_curly_lips=null;
		fb_sm_devil=null;
		fb_sm_dreamer=null;
		fb_sm_frown=null;
		fb_sm_gasp=null;
		fb_sm_glasses=null;
		fb_sm_grin=null;
		fb_sm_grumpy=null;
		fb_sm_heart=null;
		fb_sm_kiki=null;
		fb_sm_kiss_love=null;
		fb_sm_kiss=null;
		fb_sm_kk=null;
		fb_sm_love=null;
		fb_sm_pacman=null;
		fb_sm_robot=null;
		fb_sm_shark=null;
		fb_sm_sleep=null;
		fb_sm_smile=null;
		fb_sm_squint=null;
		fb_sm_sunglasses=null;
		fb_sm_tongue=null;
		fb_sm_unsure=null;
		fb_sm_upset=null;
		fb_sm_wink=null;
		fb_sm_penguin=null;	
		fb_sm_putnam=null;	
		fb_sm_fortyfour=null;	
		
		ic_menu_pause=null;

		ic_play=null;
		ic_replay=null;

		//Para reenvio de mensajes
		bg_forward_buttonclip_enabled=null;
		bg_forward_buttonclip_pressed=null;
		bg_forward_buttonclip_disabled=null;

		ic_forward_clip=null;

		bg_forward_orb_enabled=null;
		bg_forward_orb_disabled=null;

		cb_forward_check=null;
		cb_forward_uncheck=null;

		bg_forward_listview=null;

		ic_settings_gochat_logo=null;
		ic_settings_gears=null;

		// System.gc() only requests a collection; it can let the dropped bitmaps be reclaimed
		// sooner but guarantees nothing.
		System.gc();
	}
}
