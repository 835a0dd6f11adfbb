package com.brivaria.gochat.themes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.tools.DebugLog;

public class ThemesHelper
{
	public static int themeId=0;

	//---ESTADOS USADOS PARA LOS ESTADOS DE LOS DRAWABLES
	public static final int[] STATE_ENABLED = 
		{
	};

	/**
	 * Negative attribute ids mean "this state must be absent". This set matches only when the view
	 * is not enabled, not focused and not pressed.
	 */
	public static final int[] STATE_DISABLED = 
		{ -android.R.attr.state_enabled,
		-android.R.attr.state_focused,
		-android.R.attr.state_pressed
	};
	
	/**
	 * These are set when the class is first loaded. GtokApplication.getInstance() must already
	 * return the running application by then, or every getter below has no Resources to fall back
	 * on.
	 */
	private static GtokApplication sApp = GtokApplication.getInstance();
	private static Resources sRes = sApp.getResources();
	private static SharedPreferences sPreferences  = sApp.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);

	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	//DRAWABLES LOGGING Y HEADER DE PROTOCOLOS----------------------------------------------------

	public static Drawable bg_logging_1=null;
	public static Drawable bg_logging_2=null;
	public static Drawable bg_logging_3=null;
	public static Drawable bg_logging_4=null;
	public static Drawable bg_logging_5=null;
	public static Drawable bg_logging_6=null;
	public static Drawable bg_logging_7=null;
	public static Drawable bg_logging_8=null;
	public static Drawable bg_logging_logo=null;
	public static Drawable bg_friendlist_header_middle=null;
	public static Drawable bg_friendlist_header_right=null;
	public static Drawable bg_friendlist_header_left=null;
	public static Drawable bg_friendlist_header_middle_with_drawer=null;
	public static Drawable anim_reconnecting_1=null;
	public static Drawable anim_reconnecting_2=null;
	public static Drawable anim_reconnecting_3=null;

	public static Drawable bg_header_ad_land=null;
	public static Drawable bg_header_land_ad_separator=null;

	//header drawerbar
	public static Drawable bg_friendlist_dragbar_enabled=null;
	public static Drawable bg_friendlist_dragbar_pressed=null;

	//footer moreoptions
	public static Drawable bg_more_options_bar=null;

	//Landscape
	public static Drawable bg_more_options_bar_land=null;
	public static Drawable bg_friendlist_nofriends_chatlist_landscape=null;
	public static Drawable bg_friendlist_nofriends_openchats_landscape=null;
	public static Drawable bg_friendlist_nofriends_chatlist=null;
	public static Drawable bg_friendlist_ad=null;
	public static Drawable bg_friendlist_stripe=null;
	public static Drawable bg_scroll_bar=null;

	//Group row
	public static Drawable bg_group_row=null;
	public static Drawable bg_group_expanded=null;
	public static Drawable bg_group_collapsed=null;
	public static Drawable bg_group_cnt_contacts=null;

	//contact row 
	public static Drawable bg_contact_row_enabled=null;
	public static Drawable bg_contact_row_avatar_frame_closedchat=null;
	public static Drawable bg_contact_row_avatar_frame_openchat_offline=null;
	public static Drawable bg_contact_row_avatar_frame_openchat_online=null;
	public static Drawable bg_contact_row_favorite_band_offline=null;
	public static Drawable bg_contact_row_favorite_band_online=null;
	public static Drawable bg_contact_row_slider=null;

	//slider menu flotante
	public static Drawable bg_slider_menu=null;

	//dialogs spiral
	public static Drawable bg_spiral_dialog_middle=null;
	public static Drawable bg_spiral_dialog_left=null;
	public static Drawable bg_spiral_dialog_right=null;
	public static Drawable bg_spiral_dialog_body=null;

	//Openchats list in landscape
	public static Drawable bg_friendlist_openchats_shadow_land=null;

	// ad de la ConversationActivity
	public static Drawable bg_conversation_ad=null;

	//Parte superior de la conversacion
	public static Drawable button_conversation_header_left_enabled=null;

	//ConversationActivity en landscape
	public static Drawable button_conversation_header_bottom_land_enabled=null;
	public static Drawable button_conversation_header_bottom_land_pressed=null;
	public static Drawable button_conversation_header_bottom_land_selected=null;

	public static Drawable bg_conversation_header_pro_tile_land=null;
	public static Drawable bg_conversation_header_pro_right_land=null;
	public static Drawable bg_conversation_header_pro_left_land=null;

	//Menu de adjuntos
	public static Drawable bg_conversation_attachments=null;

	// Bocata ChatActivity Bloqueada
	public static Drawable bg_conversation_bubble_openchats=null;
	public static Drawable bg_conversation_bubble_openchats_land=null;

	//Modo reconexion
	public static Drawable bg_conversation_connection_lost=null;
	public static Drawable bg_conversation_reconnecting=null;

	//footer
	public static Drawable bg_conversation_footer_layout_left=null;
	public static Drawable bg_conversation_footer_layout_middle=null;
	public static Drawable bg_conversation_footer_layout_right=null;
	public static Drawable button_conversation_footer_send_enabled=null;
	public static Drawable button_conversation_footer_send_pressed=null;
	public static Drawable bg_conversation_footer_gowings_bg=null;

	//mensajes pantalla CONVERSACION
	public static Drawable bg_conversation_row_date_left=null;
	public static Drawable bg_conversation_row_date_right=null;
	public static Drawable bg_conversation_row=null;
	public static Drawable bg_photo_conv=null;

	//openchats landscape
	public static Drawable bg_conversation_open_chats_land=null;

	//SOUND
	public static Drawable bg_sound_recorder_and_player=null; 
	public static Drawable bg_sound_counter_num_fliper=null;
	public static Drawable bg_sound_counter_border=null;
	public static Drawable bg_sound_menu_verticalbar=null;
	public static Drawable bg_sound_menu=null;

	//Para reenvio de mensajes
	public static Drawable bg_forward_buttonclip_enabled=null;
	public static Drawable bg_forward_buttonclip_pressed=null;
	public static Drawable bg_forward_buttonclip_disabled=null;

	public static Drawable bg_forward_orb_enabled=null;
	public static Drawable bg_forward_orb_disabled=null;

	public static Drawable cb_forward_check=null;
	public static Drawable cb_forward_uncheck=null;

	public static Drawable bg_forward_listview=null;

	public static Drawable ic_settings_gochat_logo=null;
	public static Drawable ic_settings_gears=null;
	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------



 
	public static Drawable get_bg_forward_orb()
	{	
		
		Drawable drawable = null;
		
		
		// If the theme overrides neither orb drawable, the single built-in resource is used with
		// no state list. If the theme overrides at least one, a state list is built and the
		// missing half is filled from the built-in resources.
		if(bg_forward_orb_enabled==null && bg_forward_orb_disabled==null)
		{
			drawable=sRes.getDrawable(ThemesLoader.RES_BG_FORWARD_ORB);
		}
		else
		{
			// The order of addState calls matters because a StateListDrawable uses the first entry
			// whose state set matches. The disabled entry is added first. STATE_ENABLED is empty
			// and matches every state, so adding it first would hide the disabled entry.
			StateListDrawable sd = new StateListDrawable();
			drawable = sd;
			// Only one of the two overrides may be set. Each half falls back to its own built-in
			// resource independently.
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
	 * Each getter here returns the theme override when one is loaded, otherwise the built-in
	 * resource. A null field therefore always means "use the default", never "no image".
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
	 * Call this before the activity inflates its views. A theme set with setTheme only affects
	 * views created afterwards.
	 */
	public static  void changeThemeActivity(Activity activity)
	{
		//Esto sirve para que en las activity se cambie el theme
		if(GtokApplication.currentTheme!=GtokApplication.currentDatabaseTheme)
		{
			// A database theme of -1 leaves currentTheme as it is. The theme database is still
			// reloaded and the existing value is saved again.
			if(GtokApplication.currentDatabaseTheme!=-1)
				GtokApplication.currentTheme=GtokApplication.currentDatabaseTheme;
			ThemesHelper.loadThemeDatabase(activity);
			SharedPreferences.Editor editor = sPreferences.edit();
			// commit() writes synchronously, so the value is on disk before the activity goes on.
			editor.putInt("currentTheme", GtokApplication.currentTheme).commit();
		}

  
		// A themeId of 0 leaves both the application and the activity on whatever theme they
		// already have.
		if(themeId!=0)
		{
			// The style is applied to the application and to the activity. Views inflated from
			// either context then get the same attributes.
			switch (themeId) 
			{
			case 1:
				sApp.setTheme(R.style.GoChatTheme);
				activity.setTheme(R.style.GoChatTheme);
				break;
			case 501:
				sApp.setTheme(R.style.GoChatTheme_Classic);
				activity.setTheme(R.style.GoChatTheme_Classic);
				break;
			case 502:
				sApp.setTheme(R.style.GoChatTheme_Holo);
				activity.setTheme(R.style.GoChatTheme_Holo);
				break;
			case 401:
				sApp.setTheme(R.style.GoChatTheme_Devil);
				activity.setTheme(R.style.GoChatTheme_Devil);
				break;
			case 403:
				sApp.setTheme(R.style.GoChatTheme_Xmas);
				activity.setTheme(R.style.GoChatTheme_Xmas);
				break;
			// Any id not listed above falls back to the base GoChatTheme, the same style as id 1.
			default:
				DebugLog.addLog("\t\t\t CARGO EL THEME DE FACEBOOK  \n\n\n\n");
				sApp.setTheme(R.style.GoChatTheme);
				activity.setTheme(R.style.GoChatTheme);
				break; 	
			}
		}
	}

	/**
	 * This clears every theme override so that the getters fall back to the built-in resources. It
	 * must cover every override field. A field left set would keep a previous theme's image alive
	 * after a theme change.
	 */
	private static void setAllNull() 
	{
		
		// The ribbon images are cleared before the grouped sections, but they belong to the same
		// reset.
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

		// These two fields decide whether get_bg_forward_orb builds a state list. Clearing both
		// returns it to the single built-in resource.
		bg_forward_orb_enabled=null;
		bg_forward_orb_disabled=null;

		cb_forward_check=null;
		cb_forward_uncheck=null;

		bg_forward_listview=null;

		ic_settings_gochat_logo=null;
		ic_settings_gears=null;

		// This asks for a collection so that the bitmaps behind the dropped drawables can be
		// reclaimed before the next theme loads its own. The call is only a hint to the VM.
		System.gc();
	}
}
