package com.brivaria.gochat.themes;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

/**
 * Holds one static Drawable per themed image, so every screen reads the active theme from these
 * shared fields rather than from its own copy. Loading a theme overwrites them in place, so they
 * always reflect the most recently loaded theme.
 */
public class ThemesHelper {

	/*
	 * 
	 * MAIN
	 * 
	 */
	// themes properties
	public static Drawable bg_friendlist_header_middle;
	/**
	 * The header is split into left, middle and right pieces. All three must come from the same
	 * theme, or the header's edges will not match its middle.
	 */
	public static Drawable bg_friendlist_header_left;
	public static Drawable bg_friendlist_header_right;
	public static Drawable bg_friendlist_header_middle_with_drawer;
	/**
	 * These three frames are loaded one by one, like any other image. Their numbering here is
	 * their only link as a sequence.
	 */
	public static Drawable anim_reconnecting_1;
	public static Drawable anim_reconnecting_2;
	public static Drawable anim_reconnecting_3;
	public static Drawable bg_header_land_ad_separator;
	public static Drawable bg_header_ad_land;
	public static Drawable bg_friendlist_dragbar_enabled;
	public static Drawable bg_friendlist_dragbar_pressed;
	public static Drawable bg_more_options_bar;
	
	// landscape
	public static Drawable bg_more_options_bar_land;
	public static Drawable bg_friendlist_nofriends_chatlist_landscape;
	public static Drawable bg_friendlist_nofriends_openchats_landscape;
	
	/*
	 * 
	 * LOGGING
	 * 
	 */
	// themes properties
	public static Drawable bg_logging_1;
	public static Drawable bg_logging_2;
	public static Drawable bg_logging_3;
	public static Drawable bg_logging_4;
	public static Drawable bg_logging_5;
	public static Drawable bg_logging_6;
	public static Drawable bg_logging_7;
	public static Drawable bg_logging_8;
	public static Drawable bg_logging_logo;
	
	/*
	 * 
	 * FRIENDLIST
	 * 
	 */
	// themes properties
	public static Drawable bg_friendlist_nofriends_chatlist;
	public static Drawable bg_friendlist_ad;
	public static Drawable bg_friendlist_stripe;
	public static Drawable bg_scroll_bar;
	public static Drawable bg_group_row;
	public static Drawable bg_group_expanded;
	public static Drawable bg_group_collapsed;
	public static Drawable bg_group_cnt_contacts;
	public static Drawable bg_contact_row_enabled;
	public static Drawable bg_contact_row_avatar_frame_closedchat;
	public static Drawable bg_contact_row_avatar_frame_openchat_offline;
	public static Drawable bg_contact_row_avatar_frame_openchat_online;
	public static Drawable bg_contact_row_favorite_band_offline;
	public static Drawable bg_contact_row_favorite_band_online;
	public static Drawable bg_contact_row_slider;
	public static Drawable bg_slider_menu;
	
	// landscape openchats
	public static Drawable bg_friendlist_openchats_shadow_land;

	/*
	 * 
	 * SPIRAL DIALOG
	 * 
	 */
	// themes properties
	public static Drawable bg_spiral_dialog_middle;
	public static Drawable bg_spiral_dialog_left;
	public static Drawable bg_spiral_dialog_right;
	public static Drawable bg_spiral_dialog_body;

	/*
	 * 
	 * CONVERSATION
	 * 
	 */
	public static Drawable bg_conversation_row_date_left;
	public static Drawable bg_conversation_row_date_right;
	public static Drawable bg_conversation_row;
	public static Drawable bg_photo_conv;
	
	public static Drawable bg_conversation_ad;
	public static Drawable button_conversation_header_left_enabled;
	public static Drawable button_conversation_header_middle_enabled;
	public static Drawable button_conversation_header_right_enabled;
	public static Drawable button_conversation_header_left_pressed;
	public static Drawable button_conversation_header_middle_pressed;
	public static Drawable button_conversation_header_right_pressed;
	public static Drawable button_conversation_header_left_selected;
	public static Drawable button_conversation_header_right_selected;
	public static Drawable button_conversation_header_top_land_enabled;
	public static Drawable button_conversation_header_middle_land_enabled;
	public static Drawable button_conversation_header_bottom_land_enabled;
	
	public static Drawable button_conversation_header_top_land_pressed;
	public static Drawable button_conversation_header_middle_land_pressed;
	public static Drawable button_conversation_header_bottom_land_pressed;
	
	public static Drawable button_conversation_header_top_land_selected;
	public static Drawable button_conversation_header_bottom_land_selected;
	
	public static Drawable bg_conversation_header_pro_tile_land;
	public static Drawable bg_conversation_header_pro_right_land;
	public static Drawable bg_conversation_header_pro_left_land;
	public static Drawable bg_conversation_attachments;
	public static Drawable bg_conversation_bubble_openchats;
	public static Drawable bg_conversation_bubble_openchats_land;
	public static Drawable bg_conversation_connection_lost;
	public static Drawable bg_conversation_reconnecting;
	public static Drawable bg_conversation_footer_layout_left;
	public static Drawable bg_conversation_footer_layout_middle;
	public static Drawable bg_conversation_footer_layout_right;
	public static Drawable button_conversation_footer_send_enabled;
	public static Drawable button_conversation_footer_send_pressed;
	public static Drawable bg_conversation_footer_gowings_bg;
	public static Drawable bg_conversation_open_chats_land;
	
	
	/*
	 * 
	 * SOUND VIEWER
	 * 
	 */
	public static Drawable bg_sound_recorder_and_player;
	public static Drawable bg_sound_counter_num_fliper;
	public static Drawable bg_sound_counter_border;
	public static Drawable bg_sound_menu_verticalbar;
	public static Drawable bg_sound_menu;
	
	// themes properties
	public static Drawable bg_forward_buttonclip_enabled;
	public static Drawable bg_forward_buttonclip_pressed;
	public static Drawable bg_forward_buttonclip_disabled;
	public static Drawable bg_forward_orb_enabled;
	public static Drawable bg_forward_orb_disabled;
	public static Drawable bg_forward_listview;
	
	/**
	 * Registra drawables de un tema a partir de su consulta a la base de datos
	 */
	private static void loadThemeDatabaseResources(Cursor cursor) {
		// Each assignment replaces the previous theme's value. If either helper throws partway
		// through, the fields assigned before that point already hold the new theme. The fields
		// after it still hold the old one.
		img_ribbon_top_effect=loadDrawable(cursor,"img_ribbon_top_effect");
			img_ribbon=loadDrawable(cursor,"img_ribbon");
			// Every entry from here on uses loadBackground. Its column names are the field name,
			// then that name followed by "_type", then that name followed by "_chunk".
			bg_logging_1=loadBackground(cursor,"bg_logging_1","bg_logging_1_type","bg_logging_1_chunk");
			bg_logging_2=loadBackground(cursor,"bg_logging_2","bg_logging_2_type","bg_logging_2_chunk");
			bg_logging_3=loadBackground(cursor,"bg_logging_3","bg_logging_3_type","bg_logging_3_chunk");
			bg_logging_4=loadBackground(cursor,"bg_logging_4","bg_logging_4_type","bg_logging_4_chunk");
			bg_logging_5=loadBackground(cursor,"bg_logging_5","bg_logging_5_type","bg_logging_5_chunk");
			bg_logging_6=loadBackground(cursor,"bg_logging_6","bg_logging_6_type","bg_logging_6_chunk");
			bg_logging_7=loadBackground(cursor,"bg_logging_7","bg_logging_7_type","bg_logging_7_chunk");
			bg_logging_8=loadBackground(cursor,"bg_logging_8","bg_logging_8_type","bg_logging_8_chunk");
			bg_logging_logo=loadBackground(cursor,"bg_logging_logo","bg_logging_logo_type","bg_logging_logo_chunk");
			// The name says one button image serves both the logging screen and the header.
			// Replacing it in a theme changes both places at once.
			button_protocol_logging_and_header_enabled=loadBackground(cursor,"button_protocol_logging_and_header_enabled","button_protocol_logging_and_header_enabled_type","button_protocol_logging_and_header_enabled_chunk");
			button_protocol_logging_and_header_pressed=loadBackground(cursor,"button_protocol_logging_and_header_pressed","button_protocol_logging_and_header_pressed_type","button_protocol_logging_and_header_pressed_chunk");
			bg_friendlist_header_middle=loadBackground(cursor,"bg_friendlist_header_middle","bg_friendlist_header_middle_type","bg_friendlist_header_middle_chunk");
			bg_friendlist_header_right=loadBackground(cursor,"bg_friendlist_header_right","bg_friendlist_header_right_type","bg_friendlist_header_right_chunk");
			bg_friendlist_header_left=loadBackground(cursor,"bg_friendlist_header_left","bg_friendlist_header_left_type","bg_friendlist_header_left_chunk");
			bg_friendlist_header_middle_with_drawer=loadBackground(cursor,"bg_friendlist_header_middle_with_drawer","bg_friendlist_header_middle_with_drawer_type","bg_friendlist_header_middle_with_drawer_chunk");
			// The arrows and the reconnect icon are plain images. They take one column each,
			// unlike the header backgrounds around them.
			ic_friendlist_header_arrow_down=loadDrawable(cursor,"ic_friendlist_header_arrow_down");
			ic_friendlist_header_arrow_up=loadDrawable(cursor,"ic_friendlist_header_arrow_up");
			ic_friendlist_header_reconnect=loadDrawable(cursor,"ic_friendlist_header_reconnect");
			// The same field names are loaded again as plain images. So a theme supplies these
			// frames in a single column, not as backgrounds.
			anim_reconnecting_1=loadDrawable(cursor,"anim_reconnecting_1");
			anim_reconnecting_2=loadDrawable(cursor,"anim_reconnecting_2");
			anim_reconnecting_3=loadDrawable(cursor,"anim_reconnecting_3");
			ic_header_connected=loadDrawable(cursor,"ic_header_connected");
			ic_header_idle=loadDrawable(cursor,"ic_header_idle");
			ic_header_disconnected=loadDrawable(cursor,"ic_header_disconnected");
			bg_header_land_ad_separator=loadBackground(cursor,"bg_header_land_ad_separator","bg_header_land_ad_separator_type","bg_header_land_ad_separator_chunk");
			// In this call the column names are written with spaces, but they still follow the
			// same name, "_type", "_chunk" pattern.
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

			// Landscape variants are read from their own columns. A theme has to provide them
			// separately from the portrait images.
			bg_more_options_bar_land=loadBackground(cursor, "bg_more_options_bar_land", "bg_more_options_bar_land_type","bg_more_options_bar_land_chunk");
			bg_friendlist_nofriends_chatlist_landscape=loadBackground(cursor, "bg_friendlist_nofriends_chatlist_landscape", "bg_friendlist_nofriends_chatlist_landscape_type","bg_friendlist_nofriends_chatlist_landscape_chunk");
			bg_friendlist_nofriends_openchats_landscape=loadBackground(cursor, "bg_friendlist_nofriends_openchats_landscape", "bg_friendlist_nofriends_openchats_landscape_type","bg_friendlist_nofriends_openchats_landscape_chunk");
			
			bg_friendlist_nofriends_chatlist=loadBackground(cursor,"bg_friendlist_nofriends_chatlist","bg_friendlist_nofriends_chatlist_type","bg_friendlist_nofriends_chatlist_chunk");
			bg_friendlist_ad=loadBackground(cursor,"bg_friendlist_ad","bg_friendlist_ad_type","bg_friendlist_ad_chunk");
			bg_friendlist_stripe=loadBackground(cursor,"bg_friendlist_stripe","bg_friendlist_stripe_type","bg_friendlist_stripe_chunk");
			bg_scroll_bar=loadBackground(cursor,"bg_scroll_bar","bg_scroll_bar_type","bg_scroll_bar_chunk");
			// A search input and its icons sit among the friend-list entries. The input is read as
			// a background and the icons as plain images.
			input_searchbox=loadBackground(cursor,"input_searchbox","input_searchbox_type","input_searchbox_chunk");
			ic_search=loadDrawable(cursor,"ic_search");
			ic_clear_text=loadDrawable(cursor,"ic_clear_text");
			bg_group_row=loadBackground(cursor,"bg_group_row","bg_group_row_type","bg_group_row_chunk");
			// The three numbered group-row icons are independent columns. They are not derived
			// from one another.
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
			// Each status has a normal icon and an "_openchat" icon. Both must be present for each
			// of the four statuses.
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
			// The pencil icon has an enabled and a pressed image, loaded as plain images. The
			// state button beside it also has a selected state and is read as a background.
			ic_dialog_edit_profile_pencil_enabled=loadDrawable(cursor,"ic_dialog_edit_profile_pencil_enabled");
			ic_dialog_edit_profile_pencil_pressed=loadDrawable(cursor,"ic_dialog_edit_profile_pencil_pressed");
			button_dialog_edit_profile_state_enabled=loadBackground(cursor,"button_dialog_edit_profile_state_enabled","button_dialog_edit_profile_state_enabled_type","button_dialog_edit_profile_state_enabled_chunk");
			button_dialog_edit_profile_state_pressed=loadBackground(cursor,"button_dialog_edit_profile_state_pressed","button_dialog_edit_profile_state_pressed_type","button_dialog_edit_profile_state_pressed_chunk");
			button_dialog_edit_profile_state_selected=loadBackground(cursor,"button_dialog_edit_profile_state_selected","button_dialog_edit_profile_state_selected_type","button_dialog_edit_profile_state_selected_chunk");
			// Checkbox images cover both on and off, each in enabled, pressed and disabled states.
			// That makes six columns in all.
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
			// The header buttons are loaded in left, middle, right order, each with its states
			// grouped together. The middle button has no selected image.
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
			// The landscape header buttons are loaded top, middle, bottom. As in portrait, the
			// middle one has no selected state.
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
			
			// Open-chat bubbles have separate portrait and landscape backgrounds.
			bg_conversation_bubble_openchats=loadBackground(cursor,"bg_conversation_bubble_openchats","bg_conversation_bubble_openchats_type","bg_conversation_bubble_openchats_chunk");
			bg_conversation_bubble_openchats_land=loadBackground(cursor,"bg_conversation_bubble_openchats_land","bg_conversation_bubble_openchats_land_type","bg_conversation_bubble_openchats_land_chunk");
			bg_conversation_connection_lost=loadBackground(cursor,"bg_conversation_connection_lost","bg_conversation_connection_lost_type","bg_conversation_connection_lost_chunk");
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
			// Six numbered "not found" images, each read from its own column.
			ic_conversation_image_not_found_gowing01=loadDrawable(cursor,"ic_conversation_image_not_found_gowing01");
			ic_conversation_image_not_found_gowing02=loadDrawable(cursor,"ic_conversation_image_not_found_gowing02");
			ic_conversation_image_not_found_gowing03=loadDrawable(cursor,"ic_conversation_image_not_found_gowing03");
			ic_conversation_image_not_found_gowing04=loadDrawable(cursor,"ic_conversation_image_not_found_gowing04");
			ic_conversation_image_not_found_gowing05=loadDrawable(cursor,"ic_conversation_image_not_found_gowing05");
			ic_conversation_image_not_found_gowing06=loadDrawable(cursor,"ic_conversation_image_not_found_gowing06");
			ic_conversation_location_error_gowing=loadDrawable(cursor,"ic_conversation_location_error_gowing");
			// The loading and "not found" images come in plain, land and high-quality ("hq")
			// variants. Each variant is read from its own column.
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
			
			// This landscape open-chats background is loaded separately from the bubble images
			// above it.
			bg_conversation_open_chats_land = loadBackground(cursor,"bg_conversation_open_chats_land", "bg_conversation_open_chats_land_type", "bg_conversation_open_chats_land_chunk");
			
			bg_sound_recorder_and_player=loadBackground(cursor,"bg_sound_recorder_and_player","bg_sound_recorder_and_player_type","bg_sound_recorder_and_player_chunk");
			ic_sound_rec_background=loadDrawable(cursor,"ic_sound_rec_background");
			ic_sound_rec_light=loadDrawable(cursor,"ic_sound_rec_light");
			bg_sound_counter_num_fliper=loadBackground(cursor,"bg_sound_counter_num_fliper","bg_sound_counter_num_fliper_type","bg_sound_counter_num_fliper_chunk");
			bg_sound_counter_border=loadBackground(cursor,"bg_sound_counter_border","bg_sound_counter_border_type","bg_sound_counter_border_chunk");
			bg_sound_menu_verticalbar=loadBackground(cursor,"bg_sound_menu_verticalbar","bg_sound_menu_verticalbar_type","bg_sound_menu_verticalbar_chunk");
			bg_sound_menu=loadBackground(cursor,"bg_sound_menu","bg_sound_menu_type","bg_sound_menu_chunk");
			// The sound menu buttons come in blue and red, each with enabled and pressed images,
			// plus one shared disabled image.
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
			// The cassette viewer is made of layered images: masks, wheels and left and right
			// tape. Each layer is read from its own column.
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
			// Each smiley is read from its own column. Adding a smiley means adding both a field
			// and a column with the same name.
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
			
			// The pause, play and replay icons are kept apart from the sound-menu icons. They are
			// read from their own columns.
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

			// The settings images are the last fields assigned. If either helper fails, these are
			// the first fields left holding the previous theme.
			ic_settings_gochat_logo=loadDrawable(cursor, "ic_settings_gochat_logo");
			ic_settings_gears=loadDrawable(cursor, "ic_settings_gears");
		
	}
}
