package com.brivaria.gochat.themes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.tools.DebugLog;

import java.lang.reflect.Constructor;

public class ThemesHelper 
{
    /** Theme intent constants **/
    public static final String ACTION_CHANGE_THEME = "com.brivaria.changetheme";
    public static final String CHANGES_EXTRA = "changes";
    public static final String THEME_EXTRA = "themeId";
    public static final String PROTOCOL_EXTRA = "protocol";
    public static final String VERSION_EXTRA = "themeVersion";
    /**
     * Values for CHANGES_EXTRA: either nothing changed or the theme data changed.
     */
    public static final int N0_CHANGES = 0;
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
	public static final int[] STATE_PRESSED = new int[] {android.R.attr.state_pressed};
	public static final int[] STATE_FOCUSED = new int[] {android.R.attr.state_focused};
	/**
	 * Negative attribute ids require that state to be absent. This set matches only a view that is
	 * not enabled, focused or pressed.
	 */
	public static final int[] STATE_DISABLED = new int[] {-android.R.attr.state_enabled,-android.R.attr.state_focused,-android.R.attr.state_pressed};
	public static final int[] STATE_SELECTED = new int[] {android.R.attr.state_selected};
	public static final int[] STATE_NO_SELECTED = new int[] {-android.R.attr.state_selected};
	public static final int[] STATE_CHECK = new int[] {android.R.attr.state_checked};
	public static final int[] STATE_UNCHECK = new int[] {-android.R.attr.state_checked};
	public static final int[] STATE_EXPANDED = new int[] {android.R.attr.state_expanded};
	public static final int[] STATE_CONTRACTED = new int[] {-android.R.attr.state_expanded};
    
    /**
     * ->>sslidermenuview icons<<-
     */
    public static Drawable ic_slider_menu_edit;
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
    public static Drawable bg_friendlist_dragbar_enabled;

    /**
     * ->>friendlist icons<<-
     */
    public static Drawable bg_friendlist_header_left;
    public static Drawable bg_friendlist_header_right;
    public static Drawable bg_friendlist_header_middle_with_drawer;
    public static Drawable bg_friendlist_header_middle;      
    public static Drawable ic_friendlist_header_arrow_up;
    public static Drawable ic_friendlist_header_arrow_down; 
    public static Drawable bg_friendlist_openchats_shadow_land;
    public static Drawable ic_friendlist_openchats_land;
    public static Drawable ic_friendlist_header_reconnect; 
    public static Drawable ic_drawer_notification_new_messages;
    public static Drawable ic_drawer_notification_no_messages;
    public static Drawable anim_reconnecting_1;       
    public static Drawable anim_reconnecting_2;       
    public static Drawable anim_reconnecting_3;         
    public static Drawable ic_wheel_reconnecting;
    public static Drawable bg_group_row;       
    public static Drawable ic_group_row_1;     
    public static Drawable ic_group_row_2;     
    public static Drawable ic_group_row_3;     
    public static Drawable ic_group_row_favorite;
    public static Drawable ic_group_row_offline;
    public static Drawable ic_group_add_friend;      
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
    public static Drawable button_editable_spinner_pressed;
    public static Drawable button_editable_spinner_enabled; 

    /**
     * ->>sprogressdialogkit icons<<-
     */
    public static Drawable bg_logging_1;             
    public static Drawable bg_logging_2;             
    public static Drawable bg_logging_3;             
    public static Drawable bg_logging_4;             
    public static Drawable bg_logging_5;             
    public static Drawable bg_logging_6;             
    public static Drawable bg_logging_7;             
    public static Drawable bg_logging_8;             
    public static Drawable bg_logging_logo;  
    public static Drawable button_protocol_logging_and_header_pressed;
    public static Drawable button_protocol_logging_and_header_enabled;

	/**
	 * ->>framekit spiraldialog icons<<-
	 */
	public static Drawable bg_spiral_dialog_body;
	public static Drawable bg_spiral_dialog_left;
	public static Drawable bg_spiral_dialog_middle; 
	public static Drawable bg_spiral_dialog_right;
	public static Drawable button_spiral_dialog_positive_pressed;
	public static Drawable button_spiral_dialog_positive_enabled;
	public static Drawable button_spiral_dialog_negative_pressed; 
	public static Drawable button_spiral_dialog_negative_enabled; 
	public static Drawable input_spiral_dialog_enabled;
	public static Drawable input_spiral_dialog_disabled;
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
    public static int protocolId;
    
    /** ->>This constant used to check which drawable resource type is<<- **/
    public static final int NO_RESOURCE               = 0x0;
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
	
    private static ThemesHelper sInstance;      
    
    //To optimize bitmapDrawable
    private static Constructor<BitmapDrawable> sBitmapDrawableResBitmapConstructor = null; 
    /**
     * This signature is what the cached BitmapDrawable constructor is looked up with.
     */
    private static Class<?>[] sBitmapDrawableResBitmapSignature = { Resources.class, Bitmap.class };
    
    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private ThemesHelper() {}
    
	/**
	 * Returns the singleton instance, caching the BitmapDrawable(Resources, Bitmap)
	 * constructor on first use.
	 * 
	 * @return ThemesHelper instance
	 */
	public static ThemesHelper getInstance()
	{
		// This is lazy initialisation with no synchronisation. Concurrent first calls can each
		// create an instance and repeat the constructor lookup.
		if (sInstance == null)
		{
			sInstance = new ThemesHelper();
			
			try
			{
				// The constructor is looked up once and kept in a static field. If it cannot be
				// found, the field stays null, so code that uses it must handle null.
				sBitmapDrawableResBitmapConstructor = BitmapDrawable.class.getConstructor(sBitmapDrawableResBitmapSignature);
				
			} catch (SecurityException e) {
				
				e.printStackTrace();
				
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
            loadThemeDatabase(c);
        }
    }
       
    //Send intent checks
    public static void sendIntentCheckVersion()
    {
        Intent themesCheckIntent = new Intent("com.brivaria.gochat.themes.CHECK_VERSION");

        themesCheckIntent.putExtra(ThemesHelper.PROTOCOL_EXTRA, sApp.getApplicationId());
        themesCheckIntent.putExtra(ThemesHelper.VERSION_EXTRA, ThemesHelper.SUPPORTED_THEME_VERSION); 
        // This also overwrites the static themeId with the stored preference, as a side effect of
        // sending.
        themeId = sPreferences.getInt("currentTheme", GtokApplication.getInstance().getApplicationId());
        themesCheckIntent.putExtra(ThemesHelper.THEME_EXTRA, themeId);
        sApp.sendOrderedBroadcast(themesCheckIntent, null); 
    }
    
    //Send intent purchases
    public static void sendIntentCheckPurchases()
    {
        Intent themesCheckIntent = new Intent("com.brivaria.gochat.themes.CHECK_PURCHASES");
        
        themesCheckIntent.putExtra(ThemesHelper.PROTOCOL_EXTRA, sApp.getApplicationId());
        themesCheckIntent.putExtra(ThemesHelper.VERSION_EXTRA, ThemesHelper.SUPPORTED_THEME_VERSION);     
        themeId = sPreferences.getInt("currentTheme", GtokApplication.getInstance().getApplicationId());
        themesCheckIntent.putExtra(ThemesHelper.THEME_EXTRA, themeId);
        sApp.sendOrderedBroadcast(themesCheckIntent, null);
    }

    /**
     * Returns true only when the provider's first row has a version this build accepts, and only
     * while nothing has been loaded yet. Every false result from a readable row also sends a
     * version-check broadcast.
     */
    public static boolean checkThemeVersion()
    {
        Cursor themesCursor = null;
        
        boolean ret = false;

        // Once the theme is loaded this returns false without querying, so initThemes will not
        // reload. Callers must clear wasLoaded before a reload can happen.
        if (!wasLoaded)
        {
            try
            {
            
				themesCursor = sApp.getContentResolver().query(ThemesColumns.CONTENT_URI,
						new String[] { 
										"protocol_id",
				                        "theme_version",
				                        "must_update"
				                       },
				                       null, null, null
				                      );
				
				// A null cursor returns false without sending a version-check broadcast. An empty
				// cursor, by contrast, does send one.
				if (themesCursor == null)
				{
					// No theme data available
					ret = false;
				
				} else if (themesCursor.moveToFirst()) {
					
					DebugLog.addLog("\n\n\n\t\t\t  moveToFirst \n\n\n\t\t\t");
					// protocolId is set from the first row before the version is judged, so it
					// changes even when the check fails.
					protocolId = themesCursor.getInt(themesCursor.getColumnIndex("protocol_id"));
					
					int version = themesCursor.getInt(themesCursor.getColumnIndex("theme_version"));
					int mustUpdate = themesCursor.getInt(themesCursor.getColumnIndex("must_update"));
					
					// The version check has three outcomes. A newer provider version with
					// must_update set is rejected. An older provider version is always rejected.
					// Otherwise the check passes, which includes a newer version without
					// must_update. For example, with supported version 21, a provider version 22
					// with must_update 0 passes, 22 with must_update 1 is rejected, and 20 is
					// rejected.
					if (mustUpdate != 0 && ThemesHelper.SUPPORTED_THEME_VERSION < version)
					{
						themesCursor.close();
						sendIntentCheckVersion();
						
						ret = false;
					
					} else if (ThemesHelper.SUPPORTED_THEME_VERSION > version) {
						
						themesCursor.close();
						sendIntentCheckVersion();
						
						ret = false;
					
					} else {
						
						themesCursor.close();						
						ret = true;
					}
								
				} else {
					
					themesCursor.close();
					sendIntentCheckVersion();
					
					ret = false;
				}
        
            } catch (Exception e) {
            	e.printStackTrace();
                if (themesCursor != null)
                	themesCursor.close();
                }
            
        }
        return ret;
    }

	/**
	 * Reads the first row of the themes provider into the static theme fields and drawables. Only
	 * the first row is ever used, and the method does nothing once wasLoaded is set.
	 */
	public static void loadThemeDatabase(Context context) 
	{
        Cursor themesCursor = null;
        
        if (!wasLoaded)
        {
	        try
	        {
	        	themesCursor = sApp.getContentResolver().query(ThemesColumns.CONTENT_URI, ThemesColumns.PROJECTION_ALL_FIELDS, null, null, null);
	        	
	        	// The finally block does not need to close anything here, and wasLoaded stays
	        	// false so a later call can retry.
	        	if (themesCursor == null)
	        	{
	        		return;
	        	}
	        	
	        	// With no rows, themeName, themeId and the drawables are left untouched, yet
	        	// wasLoaded still becomes true below.
	        	if (themesCursor.moveToFirst())
	        	{        		        		            
	        		protocolId = themesCursor.getInt(themesCursor.getColumnIndex("protocol_id"));
	        		themeName = themesCursor.getString(themesCursor.getColumnIndex("name"));
	        		themeId = themesCursor.getInt(themesCursor.getColumnIndex("theme_id"));
	        		// The application's database theme is kept in step with the loaded theme id
	        		// before any resources are read.
	        		GtokApplication.currentDatabaseTheme = themeId;
	        		
	        		//First set allNull
	        		setAllNull();
	        		
	        		loadThemeDatabaseResources(themesCursor);
	        	}
	        	
	        	// Posts an invalidate of the window's decor view to the front of the application's
	        	// queue so the running activity redraws with the new drawables. It only happens
	        	// when the context is an Activity; any other context gets no redraw.
	        	if (Activity.class.isInstance(context))
	        	  sApp.postRunnableAtFront(new Runnable() {
	                  @Override
	                  public void run() {
	                      ((Activity) context).getWindow().getDecorView().invalidate();
	                  }
	              });
	        	
	        	// Set only after a successful query, including a non-null cursor with no rows. A
	        	// null cursor returns early and an exception skips this line, so in those cases
	        	// the next call queries again.
	        	wasLoaded = true;

	        } catch (SQLException e) {
	        								
	        	DebugLog.addLog("\t\t\t  SQL EXCEPTION \n\n\n\n");
	        	e.printStackTrace();
	        	
	        } catch (Exception e) {
	        	
	        	DebugLog.addLog("\t\t\t  EXCEPTION \n\n\n\n");
	        	
	        	// On any exception other than SQLException, the current theme, database theme and
	        	// themeId all fall back to the application id, and the drawables are cleared. A
	        	// SQLException leaves these fields and drawables as they were.
	        	GtokApplication.currentTheme = GtokApplication.getInstance().getApplicationId();
	        	GtokApplication.currentDatabaseTheme = GtokApplication.getInstance().getApplicationId();
	        	themeId = GtokApplication.getInstance().getApplicationId();
	        	
	        	//First set allNull
	    		setAllNull();
	        	
	            e.printStackTrace();
	            
	        } finally {
                    
	        	// The cursor is closed on every path, including the early return for a null cursor
	        	// and both exception handlers.
	        	if (themesCursor != null)
	        		themesCursor.close();
	        	}
        }
	}
	
}
