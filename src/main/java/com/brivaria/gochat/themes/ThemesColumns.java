/*
 * Defines the column names, content URIs, MIME types and URI matcher for a themes table named
 * "temazos", with each themable screen element stored under its own column. BG_, BUTTON_ and
 * INPUT_ elements take three columns: a base name plus _TYPE and _CHUNK companions. IC_, ST_, CB_,
 * ANIM_, IMG_ and smiley entries take a single column. Class loading fills URI_MATCHER in the
 * static block and then builds CONTENT_URI from the authority, the table name and the running
 * application's id. PROJECTION_ALL_FIELDS gathers the column names into one array that callers can
 * hand to a query.
 */
package com.brivaria.gochat.themes;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.brivaria.gochat.GtokApplication;

/**
 * Only static members are declared, so the class works as a holder of names and is used without an
 * instance. Implementing BaseColumns also brings in _ID ("_id") and _COUNT ("_count") through the
 * interface. The annotation silences IDE warnings about the many non-externalized string literals
 * below.
 */
@SuppressWarnings("nls")
public class ThemesColumns implements BaseColumns
{
	/**
	 * Created first, in textual order, with NO_MATCH (-1) as the result for any URI that fits no
	 * pattern. It stays empty until the static block further down runs its two addURI calls. So
	 * match() only returns CODE_ALL_ITEMS or CODE_SINGLE_ITEM once class initialization has
	 * completed, which is guaranteed for any caller that reads this field.
	 */
	public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	// All columns ###############################################################################

	public static final String GOCHAT_VERSION = "gochat_version";
	/**
	 * The string value, not the Java name, is what a query or ContentValues key uses. This
	 * constant is "theme_version" and the one above is "gochat_version", so the two stay distinct
	 * columns even though both names mention a version.
	 */
	public static final String APP_THEME_VERSION = "theme_version";
	/**
	 * Stored under "must_update". Code that builds raw SQL or reads a cursor by name must use this
	 * string, because the Java identifier MUST_UPDATE_GOCHAT does not appear anywhere in the
	 * database.
	 */
	public static final String MUST_UPDATE_GOCHAT = "must_update";

	/**
	 * Column "protocol_id". The only protocol values this class defines are the integer
	 * identifiers 0 to 4 near the end (FACEBOOK_ID through OTHER_ID).
	 */
	public static final String PROTOCOL_ID = "protocol_id";
	/**
	 * THEME_NAME is the plain column "name", and THEME_ID is "theme_id". The latter is a separate
	 * name from BaseColumns._ID ("_id"), so a row can be addressed through either column and the
	 * two must not be confused when building selections.
	 */
	public static final String THEME_NAME = "name";
	public static final String THEME_ID = "theme_id";

	// Logging drawables ######################################
	public static final String IMG_RIBBON_TOP_EFFECT = "img_ribbon_top_effect";
	/**
	 * IMG_ entries such as this one and the ribbon top effect get no _TYPE or _CHUNK companion.
	 * Each is a single column.
	 */
	public static final String IMG_RIBBON = "img_ribbon";
	/**
	 * The first of eight numbered logging backgrounds. Each numbered background is a triplet whose
	 * value strings are formed by suffixing the base: "bg_logging_1", then "bg_logging_1_type" and
	 * "bg_logging_1_chunk". Eight such triplets give 24 columns. Adding a ninth means declaring
	 * all three constants and appending all three to PROJECTION_ALL_FIELDS.
	 */
	public static final String BG_LOGGING_1 = "bg_logging_1";
	public static final String BG_LOGGING_1_TYPE = "bg_logging_1_type";
	public static final String BG_LOGGING_1_CHUNK = "bg_logging_1_chunk";
	public static final String BG_LOGGING_2 = "bg_logging_2";
	public static final String BG_LOGGING_2_TYPE = "bg_logging_2_type";
	public static final String BG_LOGGING_2_CHUNK = "bg_logging_2_chunk";
	public static final String BG_LOGGING_3 = "bg_logging_3";
	public static final String BG_LOGGING_3_TYPE = "bg_logging_3_type";
	public static final String BG_LOGGING_3_CHUNK = "bg_logging_3_chunk";
	public static final String BG_LOGGING_4 = "bg_logging_4";
	public static final String BG_LOGGING_4_TYPE = "bg_logging_4_type";
	public static final String BG_LOGGING_4_CHUNK = "bg_logging_4_chunk";
	public static final String BG_LOGGING_5 = "bg_logging_5";
	public static final String BG_LOGGING_5_TYPE = "bg_logging_5_type";
	public static final String BG_LOGGING_5_CHUNK = "bg_logging_5_chunk";
	public static final String BG_LOGGING_6 = "bg_logging_6";
	public static final String BG_LOGGING_6_TYPE = "bg_logging_6_type";
	public static final String BG_LOGGING_6_CHUNK = "bg_logging_6_chunk";
	public static final String BG_LOGGING_7 = "bg_logging_7";
	public static final String BG_LOGGING_7_TYPE = "bg_logging_7_type";
	public static final String BG_LOGGING_7_CHUNK = "bg_logging_7_chunk";
	public static final String BG_LOGGING_8 = "bg_logging_8";
	public static final String BG_LOGGING_8_TYPE = "bg_logging_8_type";
	public static final String BG_LOGGING_8_CHUNK = "bg_logging_8_chunk";
	/**
	 * The logo follows the same triplet rule as the numbered backgrounds ("bg_logging_logo",
	 * "_type", "_chunk"). It brings the logging section to 29 columns before the protocol button
	 * states.
	 */
	public static final String BG_LOGGING_LOGO = "bg_logging_logo";
	public static final String BG_LOGGING_LOGO_TYPE = "bg_logging_logo_type";
	public static final String BG_LOGGING_LOGO_CHUNK = "bg_logging_logo_chunk";
	/**
	 * Enabled and pressed states are separate triplets rather than one column with a state flag. A
	 * pressed look therefore needs its own three columns, and this logging section totals 35
	 * columns including the two IMG_ entries.
	 */
	public static final String BUTTON_PROTOCOL_LOGGING_AND_HEADER_ENABLED = "button_protocol_logging_and_header_enabled";
	public static final String BUTTON_PROTOCOL_LOGGING_AND_HEADER_ENABLED_TYPE = "button_protocol_logging_and_header_enabled_type";
	public static final String BUTTON_PROTOCOL_LOGGING_AND_HEADER_ENABLED_CHUNK = "button_protocol_logging_and_header_enabled_chunk";
	public static final String BUTTON_PROTOCOL_LOGGING_AND_HEADER_PRESSED = "button_protocol_logging_and_header_pressed";
	public static final String BUTTON_PROTOCOL_LOGGING_AND_HEADER_PRESSED_TYPE = "button_protocol_logging_and_header_pressed_type";
	public static final String BUTTON_PROTOCOL_LOGGING_AND_HEADER_PRESSED_CHUNK = "button_protocol_logging_and_header_pressed_chunk";
	// ########################################################

	// Friendlist header ######################################
	public static final String BG_FRIENDLIST_HEADER_MIDDLE = "bg_friendlist_header_middle";
	/**
	 * The friendlist header background is split into middle, right and left pieces, each a full
	 * triplet, giving nine columns. Changing one piece leaves the other two untouched in the
	 * table.
	 */
	public static final String BG_FRIENDLIST_HEADER_MIDDLE_TYPE = "bg_friendlist_header_middle_type";
	public static final String BG_FRIENDLIST_HEADER_MIDDLE_CHUNK = "bg_friendlist_header_middle_chunk";
	public static final String BG_FRIENDLIST_HEADER_RIGHT = "bg_friendlist_header_right";
	public static final String BG_FRIENDLIST_HEADER_RIGHT_TYPE = "bg_friendlist_header_right_type";
	public static final String BG_FRIENDLIST_HEADER_RIGHT_CHUNK = "bg_friendlist_header_right_chunk";
	public static final String BG_FRIENDLIST_HEADER_LEFT = "bg_friendlist_header_left";
	public static final String BG_FRIENDLIST_HEADER_LEFT_TYPE = "bg_friendlist_header_left_type";
	public static final String BG_FRIENDLIST_HEADER_LEFT_CHUNK = "bg_friendlist_header_left_chunk";

	/**
	 * A second middle piece for the header layout whose name mentions a drawer. It is a separate
	 * triplet, so a theme can define it independently of BG_FRIENDLIST_HEADER_MIDDLE.
	 */
	public static final String BG_FRIENDLIST_HEADER_MIDDLE_WITH_DRAWER = "bg_friendlist_header_middle_with_drawer";
	public static final String BG_FRIENDLIST_HEADER_MIDDLE_WITH_DRAWER_TYPE = "bg_friendlist_header_middle_with_drawer_type";
	public static final String BG_FRIENDLIST_HEADER_MIDDLE_WITH_DRAWER_CHUNK = "bg_friendlist_header_middle_with_drawer_chunk";
	/**
	 * Header arrow and reconnect icons are single columns with no companions, in line with every
	 * other IC_ entry in this class.
	 */
	public static final String IC_FRIENDLIST_HEADER_ARROW_DOWN = "ic_friendlist_header_arrow_down";
	public static final String IC_FRIENDLIST_HEADER_ARROW_UP = "ic_friendlist_header_arrow_up";
	public static final String IC_FRIENDLIST_HEADER_RECONNECT = "ic_friendlist_header_reconnect";
	/**
	 * Three numbered ANIM_RECONNECTING entries, each a single column. A fourth would need a new
	 * constant and a matching entry in PROJECTION_ALL_FIELDS, because nothing here builds these
	 * names in a loop.
	 */
	public static final String ANIM_RECONNECTING_1 = "anim_reconnecting_1";
	public static final String ANIM_RECONNECTING_2 = "anim_reconnecting_2";
	public static final String ANIM_RECONNECTING_3 = "anim_reconnecting_3";
	/**
	 * One icon column per header state name: connected, idle and disconnected. Each is a single
	 * column.
	 */
	public static final String IC_HEADER_CONNECTED = "ic_header_connected";
	public static final String IC_HEADER_IDLE = "ic_header_idle";
	public static final String IC_HEADER_DISCONNECTED = "ic_header_disconnected";

	/**
	 * Two landscape header triplets close the friendlist header section: the ad separator and the
	 * ad background. Their value strings carry "land" in the middle rather than at the end, for
	 * example "bg_header_land_ad_separator", so they must be copied exactly and not rebuilt from a
	 * pattern.
	 */
	public static final String BG_HEADER_LAND_AD_SEPARATOR = "bg_header_land_ad_separator";
	public static final String BG_HEADER_LAND_AD_SEPARATOR_TYPE = "bg_header_land_ad_separator_type";
	public static final String BG_HEADER_LAND_AD_SEPARATOR_CHUNK = "bg_header_land_ad_separator_chunk";
	public static final String BG_HEADER_AD_LAND = "bg_header_ad_land";
	public static final String BG_HEADER_AD_LAND_TYPE = "bg_header_ad_land_type";
	public static final String BG_HEADER_AD_LAND_CHUNK = "bg_header_ad_land_chunk";
	// ########################################################

	// Friendlist draggable header ###############################
	public static final String BG_FRIENDLIST_DRAGBAR_ENABLED = "bg_friendlist_dragbar_enabled";
	/**
	 * The draggable header uses two background triplets, enabled and pressed. Together with the
	 * two notification icons below, the section holds eight columns.
	 */
	public static final String BG_FRIENDLIST_DRAGBAR_ENABLED_TYPE = "bg_friendlist_dragbar_enabled_type";
	public static final String BG_FRIENDLIST_DRAGBAR_ENABLED_CHUNK = "bg_friendlist_dragbar_enabled_chunk";
	public static final String BG_FRIENDLIST_DRAGBAR_PRESSED = "bg_friendlist_dragbar_pressed";
	public static final String BG_FRIENDLIST_DRAGBAR_PRESSED_TYPE = "bg_friendlist_dragbar_pressed_type";
	public static final String BG_FRIENDLIST_DRAGBAR_PRESSED_CHUNK = "bg_friendlist_dragbar_pressed_chunk";
	/**
	 * Both drawer notification icons are single columns, for the new-messages and no-messages
	 * cases.
	 */
	public static final String IC_DRAWER_NOTIFICATION_NEW_MESSAGES = "ic_drawer_notification_new_messages";
	public static final String IC_DRAWER_NOTIFICATION_NO_MESSAGES = "ic_drawer_notification_no_messages";
	// ########################################################

	// More options bars ######################################
	public static final String BG_MORE_OPTIONS_BAR = "bg_more_options_bar";
	/**
	 * The more-options bar background and its button's enabled and pressed states are three
	 * triplets, nine columns in all.
	 */
	public static final String BG_MORE_OPTIONS_BAR_TYPE = "bg_more_options_bar_type";
	public static final String BG_MORE_OPTIONS_BAR_CHUNK = "bg_more_options_bar_chunk";
	public static final String BUTTON_MORE_OPTIONS_ENABLED = "button_more_options_enabled";
	public static final String BUTTON_MORE_OPTIONS_ENABLED_TYPE = "button_more_options_enabled_type";
	public static final String BUTTON_MORE_OPTIONS_ENABLED_CHUNK = "button_more_options_enabled_chunk";
	public static final String BUTTON_MORE_OPTIONS_PRESSED = "button_more_options_pressed";
	public static final String BUTTON_MORE_OPTIONS_PRESSED_TYPE = "button_more_options_pressed_type";
	public static final String BUTTON_MORE_OPTIONS_PRESSED_CHUNK = "button_more_options_pressed_chunk";
	/**
	 * Five single-column icons for the more-options entries: edit, automessages, settings,
	 * disconnect and themes.
	 */
	public static final String IC_MORE_OPTIONS_EDIT = "ic_more_options_edit";
	public static final String IC_MORE_OPTIONS_AUTOMESSAGES = "ic_more_options_automessages";
	public static final String IC_MORE_OPTIONS_SETTINGS = "ic_more_options_settings";
	public static final String IC_MORE_OPTIONS_DISCONNECT = "ic_more_options_disconnect";
	public static final String IC_MORE_OPTIONS_THEMES = "ic_more_options_themes";

	/**
	 * The landscape bar background uses the "_land" suffix ("bg_more_options_bar_land"). It is its
	 * own triplet, separate from the portrait bar above.
	 */
	public static final String BG_MORE_OPTIONS_BAR_LAND = "bg_more_options_bar_land";
	public static final String BG_MORE_OPTIONS_BAR_LAND_TYPE = "bg_more_options_bar_land_type";
	public static final String BG_MORE_OPTIONS_BAR_LAND_CHUNK = "bg_more_options_bar_land_chunk";
	// ########################################################

	// no friends in friendlist screen ########################
	public static final String BG_FRIENDLIST_NOFRIENDS_CHATLIST_LANDSCAPE = "bg_friendlist_nofriends_chatlist_landscape";
	/**
	 * These two names use the long "_landscape" suffix
	 * ("bg_friendlist_nofriends_chatlist_landscape"), while most other landscape entries use
	 * "_land". The strings are not interchangeable, so a lookup built by appending "_land" would
	 * miss these columns.
	 */
	public static final String BG_FRIENDLIST_NOFRIENDS_CHATLIST_LANDSCAPE_TYPE = "bg_friendlist_nofriends_chatlist_landscape_type";
	public static final String BG_FRIENDLIST_NOFRIENDS_CHATLIST_LANDSCAPE_CHUNK = "bg_friendlist_nofriends_chatlist_landscape_chunk";

	public static final String BG_FRIENDLIST_NOFRIENDS_OPENCHATS_LANDSCAPE = "bg_friendlist_nofriends_openchats_landscape";
	public static final String BG_FRIENDLIST_NOFRIENDS_OPENCHATS_LANDSCAPE_TYPE = "bg_friendlist_nofriends_openchats_landscape_type";
	public static final String BG_FRIENDLIST_NOFRIENDS_OPENCHATS_LANDSCAPE_CHUNK = "bg_friendlist_nofriends_openchats_landscape_chunk";

	/**
	 * The portrait chat-list variant of the empty-friends background has no openchats counterpart
	 * in portrait. Only the landscape pair above covers both.
	 */
	public static final String BG_FRIENDLIST_NOFRIENDS_CHATLIST = "bg_friendlist_nofriends_chatlist";
	public static final String BG_FRIENDLIST_NOFRIENDS_CHATLIST_TYPE = "bg_friendlist_nofriends_chatlist_type";
	public static final String BG_FRIENDLIST_NOFRIENDS_CHATLIST_CHUNK = "bg_friendlist_nofriends_chatlist_chunk";

	/**
	 * The friendlist ad background is the fourth triplet in this section, bringing it to 12
	 * columns.
	 */
	public static final String BG_FRIENDLIST_AD = "bg_friendlist_ad";
	public static final String BG_FRIENDLIST_AD_TYPE = "bg_friendlist_ad_type";
	public static final String BG_FRIENDLIST_AD_CHUNK = "bg_friendlist_ad_chunk";
	// ########################################################

	// contact search box ########################################
	public static final String BG_FRIENDLIST_STRIPE = "bg_friendlist_stripe";
	/**
	 * Stripe, scroll bar and search box input are each triplets, nine columns in all. The two
	 * icons that follow add two single columns.
	 */
	public static final String BG_FRIENDLIST_STRIPE_TYPE = "bg_friendlist_stripe_type";
	public static final String BG_FRIENDLIST_STRIPE_CHUNK = "bg_friendlist_stripe_chunk";
	public static final String BG_SCROLL_BAR = "bg_scroll_bar";
	public static final String BG_SCROLL_BAR_TYPE = "bg_scroll_bar_type";
	public static final String BG_SCROLL_BAR_CHUNK = "bg_scroll_bar_chunk";
	public static final String INPUT_SEARCHBOX = "input_searchbox";
	public static final String INPUT_SEARCHBOX_TYPE = "input_searchbox_type";
	public static final String INPUT_SEARCHBOX_CHUNK = "input_searchbox_chunk";
	/**
	 * The search and clear-text icons are single columns, so the search-box section totals 11
	 * columns.
	 */
	public static final String IC_SEARCH = "ic_search";
	public static final String IC_CLEAR_TEXT = "ic_clear_text";
	// ########################################################

	// contact group row #########################################
	public static final String BG_GROUP_ROW = "bg_group_row";
	/**
	 * The group row background is a triplet. The five IC_GROUP_ROW entries after it (three
	 * numbered, favorite and offline) are single columns.
	 */
	public static final String BG_GROUP_ROW_TYPE = "bg_group_row_type";
	public static final String BG_GROUP_ROW_CHUNK = "bg_group_row_chunk";
	public static final String IC_GROUP_ROW_1 = "ic_group_row_1";
	public static final String IC_GROUP_ROW_2 = "ic_group_row_2";
	public static final String IC_GROUP_ROW_3 = "ic_group_row_3";
	public static final String IC_GROUP_ROW_FAVORITE = "ic_group_row_favorite";
	public static final String IC_GROUP_ROW_OFFLINE = "ic_group_row_offline";

	/**
	 * Expanded, collapsed and contact-count backgrounds are three more triplets. The add-friend
	 * icon that ends the group section is a single column, for 18 columns in the section.
	 */
	public static final String BG_GROUP_EXPANDED = "bg_group_expanded";
	public static final String BG_GROUP_EXPANDED_TYPE = "bg_group_expanded_type";
	public static final String BG_GROUP_EXPANDED_CHUNK = "bg_group_expanded_chunk";
	public static final String BG_GROUP_COLLAPSED = "bg_group_collapsed";
	public static final String BG_GROUP_COLLAPSED_TYPE = "bg_group_collapsed_type";
	public static final String BG_GROUP_COLLAPSED_CHUNK = "bg_group_collapsed_chunk";
	public static final String BG_GROUP_CNT_CONTACTS = "bg_group_cnt_contacts";
	public static final String BG_GROUP_CNT_CONTACTS_TYPE = "bg_group_cnt_contacts_type";
	public static final String BG_GROUP_CNT_CONTACTS_CHUNK = "bg_group_cnt_contacts_chunk";
	public static final String IC_GROUP_ADD_FRIEND = "ic_group_add_friend";
	// ########################################################

	// contact row ###############################################
	public static final String BG_CONTACT_ROW_ENABLED = "bg_contact_row_enabled";
	/**
	 * The enabled contact row background is a triplet. No pressed variant is declared for it,
	 * unlike the button entries elsewhere.
	 */
	public static final String BG_CONTACT_ROW_ENABLED_TYPE = "bg_contact_row_enabled_type";
	public static final String BG_CONTACT_ROW_ENABLED_CHUNK = "bg_contact_row_enabled_chunk";
	public static final String IC_DEFAULT_AVATAR = "ic_default_avatar";
	/**
	 * Three avatar frame triplets: one for a closed chat, and two for an open chat split by
	 * offline and online. That is nine columns.
	 */
	public static final String BG_CONTACT_ROW_AVATAR_FRAME_CLOSEDCHAT = "bg_contact_row_avatar_frame_closedchat";
	public static final String BG_CONTACT_ROW_AVATAR_FRAME_CLOSEDCHAT_TYPE = "bg_contact_row_avatar_frame_closedchat_type";
	public static final String BG_CONTACT_ROW_AVATAR_FRAME_CLOSEDCHAT_CHUNK = "bg_contact_row_avatar_frame_closedchat_chunk";
	public static final String BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_OFFLINE = "bg_contact_row_avatar_frame_openchat_offline";
	public static final String BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_OFFLINE_TYPE = "bg_contact_row_avatar_frame_openchat_offline_type";
	public static final String BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_OFFLINE_CHUNK = "bg_contact_row_avatar_frame_openchat_offline_chunk";
	public static final String BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_ONLINE = "bg_contact_row_avatar_frame_openchat_online";
	public static final String BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_ONLINE_TYPE = "bg_contact_row_avatar_frame_openchat_online_type";
	public static final String BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_ONLINE_CHUNK = "bg_contact_row_avatar_frame_openchat_online_chunk";
	/**
	 * The favorite band has offline and online triplets, six columns, mirroring the open-chat
	 * avatar frames above.
	 */
	public static final String BG_CONTACT_ROW_FAVORITE_BAND_OFFLINE = "bg_contact_row_favorite_band_offline";
	public static final String BG_CONTACT_ROW_FAVORITE_BAND_OFFLINE_TYPE = "bg_contact_row_favorite_band_offline_type";
	public static final String BG_CONTACT_ROW_FAVORITE_BAND_OFFLINE_CHUNK = "bg_contact_row_favorite_band_offline_chunk";
	public static final String BG_CONTACT_ROW_FAVORITE_BAND_ONLINE = "bg_contact_row_favorite_band_online";
	public static final String BG_CONTACT_ROW_FAVORITE_BAND_ONLINE_TYPE = "bg_contact_row_favorite_band_online_type";
	public static final String BG_CONTACT_ROW_FAVORITE_BAND_ONLINE_CHUNK = "bg_contact_row_favorite_band_online_chunk";
	/**
	 * Nine single-column row icons, from mute through the four send-media icons. A sent-message
	 * icon exists in both a plain and an "_online" form, and these are separate columns.
	 */
	public static final String IC_CONTACT_ROW_MUTE = "ic_contact_row_mute";
	public static final String IC_CONTACT_ROW_NEW_MESSAGES = "ic_contact_row_new_messages";
	public static final String IC_CONTACT_ROW_MESSAGE_SENT = "ic_contact_row_message_sent";
	public static final String IC_CONTACT_ROW_MESSAGE_SENT_ONLINE = "ic_contact_row_message_sent_online";
	public static final String IC_CONTACT_ROW_MESSAGE_RECEIVED = "ic_contact_row_message_received";
	public static final String IC_CONTACT_ROW_SEND_PICTURE = "ic_contact_row_send_picture";
	public static final String IC_CONTACT_ROW_SEND_AUDIO = "ic_contact_row_send_audio";
	public static final String IC_CONTACT_ROW_SEND_VIDEO = "ic_contact_row_send_video";
	public static final String IC_CONTACT_ROW_SEND_MAP = "ic_contact_row_send_map";
	/**
	 * The slider background under a contact row is a triplet, distinct from the slider menu
	 * triplets in the next section.
	 */
	public static final String BG_CONTACT_ROW_SLIDER = "bg_contact_row_slider";
	public static final String BG_CONTACT_ROW_SLIDER_TYPE = "bg_contact_row_slider_type";
	public static final String BG_CONTACT_ROW_SLIDER_CHUNK = "bg_contact_row_slider_chunk";
	/**
	 * Eight ST_ single columns: four status names, each paired with an "_openchat" variant, for
	 * example "st_busy" and "st_busy_openchat". The "_openchat" entry is a separate column, not a
	 * companion like _TYPE or _CHUNK.
	 */
	public static final String ST_AVAILABLE = "st_available";
	public static final String ST_AVAILABLE_OPENCHAT = "st_available_openchat";
	public static final String ST_BUSY = "st_busy";
	public static final String ST_BUSY_OPENCHAT = "st_busy_openchat";
	public static final String ST_IDLE = "st_idle";
	public static final String ST_IDLE_OPENCHAT = "st_idle_openchat";
	public static final String ST_OFFLINE = "st_offline";
	public static final String ST_OFFLINE_OPENCHAT = "st_offline_openchat";
	// ########################################################

	// Slider ###################################################
	public static final String BG_SLIDER_MENU = "bg_slider_menu";
	/**
	 * The slider menu background and its button are two triplets. Seven single-column icons
	 * follow.
	 */
	public static final String BG_SLIDER_MENU_TYPE = "bg_slider_menu_type";
	public static final String BG_SLIDER_MENU_CHUNK = "bg_slider_menu_chunk";
	public static final String BUTTON_SLIDER_MENU = "button_slider_menu";
	public static final String BUTTON_SLIDER_MENU_TYPE = "button_slider_menu_type";
	public static final String BUTTON_SLIDER_MENU_CHUNK = "button_slider_menu_chunk";
	/**
	 * The favorite and mute icons come in on and "_off" pairs, each pair as two columns, alongside
	 * close-chat, open-chat and edit icons.
	 */
	public static final String IC_SLIDER_MENU_CLOSECHAT = "ic_slider_menu_closechat";
	public static final String IC_SLIDER_MENU_OPENCHAT = "ic_slider_menu_openchat";
	public static final String IC_SLIDER_MENU_EDIT = "ic_slider_menu_edit";
	public static final String IC_SLIDER_MENU_FAVORITE = "ic_slider_menu_favorite";
	public static final String IC_SLIDER_MENU_FAVORITE_OFF = "ic_slider_menu_favorite_off";
	public static final String IC_SLIDER_MENU_MUTE = "ic_slider_menu_mute";
	public static final String IC_SLIDER_MENU_MUTE_OFF = "ic_slider_menu_mute_off";
	// ###########################################################

	// Common dialog ###################################################
	public static final String BG_SPIRAL_DIALOG_MIDDLE = "bg_spiral_dialog_middle";
	/**
	 * The shared dialog frame is built from middle, left, right and body triplets, twelve columns.
	 */
	public static final String BG_SPIRAL_DIALOG_MIDDLE_TYPE = "bg_spiral_dialog_middle_type";
	public static final String BG_SPIRAL_DIALOG_MIDDLE_CHUNK = "bg_spiral_dialog_middle_chunk";
	public static final String BG_SPIRAL_DIALOG_LEFT = "bg_spiral_dialog_left";
	public static final String BG_SPIRAL_DIALOG_LEFT_TYPE = "bg_spiral_dialog_left_type";
	public static final String BG_SPIRAL_DIALOG_LEFT_CHUNK = "bg_spiral_dialog_left_chunk";
	public static final String BG_SPIRAL_DIALOG_RIGHT = "bg_spiral_dialog_right";
	public static final String BG_SPIRAL_DIALOG_RIGHT_TYPE = "bg_spiral_dialog_right_type";
	public static final String BG_SPIRAL_DIALOG_RIGHT_CHUNK = "bg_spiral_dialog_right_chunk";
	public static final String BG_SPIRAL_DIALOG_BODY = "bg_spiral_dialog_body";
	public static final String BG_SPIRAL_DIALOG_BODY_TYPE = "bg_spiral_dialog_body_type";
	public static final String BG_SPIRAL_DIALOG_BODY_CHUNK = "bg_spiral_dialog_body_chunk";

	/**
	 * The two pencil icons are single columns for enabled and pressed. The edit-profile state
	 * button after them takes three triplets (enabled, pressed, selected), nine columns.
	 */
	public static final String IC_DIALOG_EDIT_PROFILE_PENCIL_ENABLED = "ic_dialog_edit_profile_pencil_enabled";
	public static final String IC_DIALOG_EDIT_PROFILE_PENCIL_PRESSED = "ic_dialog_edit_profile_pencil_pressed";
	public static final String BUTTON_DIALOG_EDIT_PROFILE_STATE_ENABLED = "button_dialog_edit_profile_state_enabled";
	public static final String BUTTON_DIALOG_EDIT_PROFILE_STATE_ENABLED_TYPE = "button_dialog_edit_profile_state_enabled_type";
	public static final String BUTTON_DIALOG_EDIT_PROFILE_STATE_ENABLED_CHUNK = "button_dialog_edit_profile_state_enabled_chunk";
	public static final String BUTTON_DIALOG_EDIT_PROFILE_STATE_PRESSED = "button_dialog_edit_profile_state_pressed";
	public static final String BUTTON_DIALOG_EDIT_PROFILE_STATE_PRESSED_TYPE = "button_dialog_edit_profile_state_pressed_type";
	public static final String BUTTON_DIALOG_EDIT_PROFILE_STATE_PRESSED_CHUNK = "button_dialog_edit_profile_state_pressed_chunk";
	public static final String BUTTON_DIALOG_EDIT_PROFILE_STATE_SELECTED = "button_dialog_edit_profile_state_selected";
	public static final String BUTTON_DIALOG_EDIT_PROFILE_STATE_SELECTED_TYPE = "button_dialog_edit_profile_state_selected_type";
	public static final String BUTTON_DIALOG_EDIT_PROFILE_STATE_SELECTED_CHUNK = "button_dialog_edit_profile_state_selected_chunk";

	/**
	 * Six checkbox images, OFF and ON each in enabled, pressed and disabled states. CB_ entries
	 * are single columns with no companions.
	 */
	public static final String CB_DIALOG_OFF_ENABLED = "cb_dialog_off_enabled";
	public static final String CB_DIALOG_OFF_PRESSED = "cb_dialog_off_pressed";
	public static final String CB_DIALOG_OFF_DISABLED = "cb_dialog_off_disabled";
	public static final String CB_DIALOG_ON_ENABLED = "cb_dialog_on_enabled";
	public static final String CB_DIALOG_ON_PRESSED = "cb_dialog_on_pressed";
	public static final String CB_DIALOG_ON_DISABLED = "cb_dialog_on_disabled";

	/**
	 * The editable spinner button has enabled and pressed triplets, six columns.
	 */
	public static final String BUTTON_EDITABLE_SPINNER_ENABLED = "button_editable_spinner_enabled";
	public static final String BUTTON_EDITABLE_SPINNER_ENABLED_TYPE = "button_editable_spinner_enabled_type";
	public static final String BUTTON_EDITABLE_SPINNER_ENABLED_CHUNK = "button_editable_spinner_enabled_chunk";
	public static final String BUTTON_EDITABLE_SPINNER_PRESSED = "button_editable_spinner_pressed";
	public static final String BUTTON_EDITABLE_SPINNER_PRESSED_TYPE = "button_editable_spinner_pressed_type";
	public static final String BUTTON_EDITABLE_SPINNER_PRESSED_CHUNK = "button_editable_spinner_pressed_chunk";

	/**
	 * The dialog input field has enabled and disabled triplets. It has no pressed state, unlike
	 * the buttons around it.
	 */
	public static final String INPUT_SPIRAL_DIALOG_ENABLED = "input_spiral_dialog_enabled";
	public static final String INPUT_SPIRAL_DIALOG_ENABLED_TYPE = "input_spiral_dialog_enabled_type";
	public static final String INPUT_SPIRAL_DIALOG_ENABLED_CHUNK = "input_spiral_dialog_enabled_chunk";
	public static final String INPUT_SPIRAL_DIALOG_DISABLED = "input_spiral_dialog_disabled";
	public static final String INPUT_SPIRAL_DIALOG_DISABLED_TYPE = "input_spiral_dialog_disabled_type";
	public static final String INPUT_SPIRAL_DIALOG_DISABLED_CHUNK = "input_spiral_dialog_disabled_chunk";

	/**
	 * Positive and negative dialog buttons each have enabled and pressed triplets, twelve columns
	 * together. This brings the common dialog section to 53 columns.
	 */
	public static final String BUTTON_SPIRAL_DIALOG_POSITIVE_ENABLED = "button_spiral_dialog_positive_enabled";
	public static final String BUTTON_SPIRAL_DIALOG_POSITIVE_ENABLED_TYPE = "button_spiral_dialog_positive_enabled_type";
	public static final String BUTTON_SPIRAL_DIALOG_POSITIVE_ENABLED_CHUNK = "button_spiral_dialog_positive_enabled_chunk";
	public static final String BUTTON_SPIRAL_DIALOG_POSITIVE_PRESSED = "button_spiral_dialog_positive_pressed";
	public static final String BUTTON_SPIRAL_DIALOG_POSITIVE_PRESSED_TYPE = "button_spiral_dialog_positive_pressed_type";
	public static final String BUTTON_SPIRAL_DIALOG_POSITIVE_PRESSED_CHUNK = "button_spiral_dialog_positive_pressed_chunk";

	public static final String BUTTON_SPIRAL_DIALOG_NEGATIVE_ENABLED = "button_spiral_dialog_negative_enabled";
	public static final String BUTTON_SPIRAL_DIALOG_NEGATIVE_ENABLED_TYPE = "button_spiral_dialog_negative_enabled_type";
	public static final String BUTTON_SPIRAL_DIALOG_NEGATIVE_ENABLED_CHUNK = "button_spiral_dialog_negative_enabled_chunk";
	public static final String BUTTON_SPIRAL_DIALOG_NEGATIVE_PRESSED = "button_spiral_dialog_negative_pressed";
	public static final String BUTTON_SPIRAL_DIALOG_NEGATIVE_PRESSED_TYPE = "button_spiral_dialog_negative_pressed_type";
	public static final String BUTTON_SPIRAL_DIALOG_NEGATIVE_PRESSED_CHUNK = "button_spiral_dialog_negative_pressed_chunk";
	// ###########################################################

	// Open chats ###################################################
	public static final String BG_FRIENDLIST_OPENCHATS_SHADOW_LAND = "bg_friendlist_openchats_shadow_land";
	/**
	 * The open-chats section opens with a landscape shadow triplet and three single-column icons,
	 * then the conversation ad triplet.
	 */
	public static final String BG_FRIENDLIST_OPENCHATS_SHADOW_LAND_TYPE = "bg_friendlist_openchats_shadow_land_type";
	public static final String BG_FRIENDLIST_OPENCHATS_SHADOW_LAND_CHUNK = "bg_friendlist_openchats_shadow_land_chunk";
	public static final String IC_FRIENDLIST_OPENCHATS_LAND = "ic_friendlist_openchats_land";
	public static final String IC_CONVERSATION_WRITING = "ic_conversation_writing";
	public static final String IC_CONVERSATION_WRITING_LAND = "ic_conversation_writing_land";
	public static final String BG_CONVERSATION_AD = "bg_conversation_ad";
	public static final String BG_CONVERSATION_AD_TYPE = "bg_conversation_ad_type";
	public static final String BG_CONVERSATION_AD_CHUNK = "bg_conversation_ad_chunk";
	/**
	 * The conversation nick button uses enabled and pressed triplets.
	 */
	public static final String BUTTON_CONVERSATION_NICK_ENABLED = "button_conversation_nick_enabled";
	public static final String BUTTON_CONVERSATION_NICK_ENABLED_TYPE = "button_conversation_nick_enabled_type";
	public static final String BUTTON_CONVERSATION_NICK_ENABLED_CHUNK = "button_conversation_nick_enabled_chunk";
	public static final String BUTTON_CONVERSATION_NICK_PRESSED = "button_conversation_nick_pressed";
	public static final String BUTTON_CONVERSATION_NICK_PRESSED_TYPE = "button_conversation_nick_pressed_type";
	public static final String BUTTON_CONVERSATION_NICK_PRESSED_CHUNK = "button_conversation_nick_pressed_chunk";
	public static final String IC_CONVERSATION_MENU_EXPANDED = "ic_conversation_menu_expanded";
	public static final String IC_CONVERSATION_MENU_CONTRACTED = "ic_conversation_menu_contracted";
	/**
	 * In the portrait conversation header, the left and right buttons each have enabled, pressed
	 * and selected triplets, while the middle button has only enabled and pressed. Code that picks
	 * a state column by name has no "_selected" middle column to find.
	 */
	public static final String BUTTON_CONVERSATION_HEADER_LEFT_ENABLED = "button_conversation_header_left_enabled";
	public static final String BUTTON_CONVERSATION_HEADER_LEFT_ENABLED_TYPE = "button_conversation_header_left_enabled_type";
	public static final String BUTTON_CONVERSATION_HEADER_LEFT_ENABLED_CHUNK = "button_conversation_header_left_enabled_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_LEFT_PRESSED = "button_conversation_header_left_pressed";
	public static final String BUTTON_CONVERSATION_HEADER_LEFT_PRESSED_TYPE = "button_conversation_header_left_pressed_type";
	public static final String BUTTON_CONVERSATION_HEADER_LEFT_PRESSED_CHUNK = "button_conversation_header_left_pressed_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_LEFT_SELECTED = "button_conversation_header_left_selected";
	public static final String BUTTON_CONVERSATION_HEADER_LEFT_SELECTED_TYPE = "button_conversation_header_left_selected_type";
	public static final String BUTTON_CONVERSATION_HEADER_LEFT_SELECTED_CHUNK = "button_conversation_header_left_selected_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_ENABLED = "button_conversation_header_middle_enabled";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_ENABLED_TYPE = "button_conversation_header_middle_enabled_type";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_ENABLED_CHUNK = "button_conversation_header_middle_enabled_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_PRESSED = "button_conversation_header_middle_pressed";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_PRESSED_TYPE = "button_conversation_header_middle_pressed_type";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_PRESSED_CHUNK = "button_conversation_header_middle_pressed_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_RIGHT_ENABLED = "button_conversation_header_right_enabled";
	public static final String BUTTON_CONVERSATION_HEADER_RIGHT_ENABLED_TYPE = "button_conversation_header_right_enabled_type";
	public static final String BUTTON_CONVERSATION_HEADER_RIGHT_ENABLED_CHUNK = "button_conversation_header_right_enabled_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_RIGHT_PRESSED = "button_conversation_header_right_pressed";
	public static final String BUTTON_CONVERSATION_HEADER_RIGHT_PRESSED_TYPE = "button_conversation_header_right_pressed_type";
	public static final String BUTTON_CONVERSATION_HEADER_RIGHT_PRESSED_CHUNK = "button_conversation_header_right_pressed_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_RIGHT_SELECTED = "button_conversation_header_right_selected";
	public static final String BUTTON_CONVERSATION_HEADER_RIGHT_SELECTED_TYPE = "button_conversation_header_right_selected_type";
	public static final String BUTTON_CONVERSATION_HEADER_RIGHT_SELECTED_CHUNK = "button_conversation_header_right_selected_chunk";
	/**
	 * The four header icons are single columns: attachments, camera, open chats and the
	 * new-message alert.
	 */
	public static final String IC_CONVERSATION_HEADER_ATTACHMENTS = "ic_conversation_header_attachments";
	public static final String IC_CONVERSATION_HEADER_CAMERA = "ic_conversation_header_camera";
	public static final String IC_CONVERSATION_HEADER_OPENCHATS = "ic_conversation_header_openchats";
	public static final String IC_CONVERSATION_NEW_MESSAGE_ALERT = "ic_conversation_new_message_alert";
	/**
	 * The landscape header stacks top, middle and bottom buttons. As in portrait, top and bottom
	 * have a selected triplet and middle does not, for 24 columns across the three buttons.
	 */
	public static final String BUTTON_CONVERSATION_HEADER_TOP_LAND_ENABLED = "button_conversation_header_top_land_enabled";
	public static final String BUTTON_CONVERSATION_HEADER_TOP_LAND_ENABLED_TYPE = "button_conversation_header_top_land_enabled_type";
	public static final String BUTTON_CONVERSATION_HEADER_TOP_LAND_ENABLED_CHUNK = "button_conversation_header_top_land_enabled_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_TOP_LAND_PRESSED = "button_conversation_header_top_land_pressed";
	public static final String BUTTON_CONVERSATION_HEADER_TOP_LAND_PRESSED_TYPE = "button_conversation_header_top_land_pressed_type";
	public static final String BUTTON_CONVERSATION_HEADER_TOP_LAND_PRESSED_CHUNK = "button_conversation_header_top_land_pressed_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_TOP_LAND_SELECTED = "button_conversation_header_top_land_selected";
	public static final String BUTTON_CONVERSATION_HEADER_TOP_LAND_SELECTED_TYPE = "button_conversation_header_top_land_selected_type";
	public static final String BUTTON_CONVERSATION_HEADER_TOP_LAND_SELECTED_CHUNK = "button_conversation_header_top_land_selected_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_ENABLED = "button_conversation_header_middle_land_enabled";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_ENABLED_TYPE = "button_conversation_header_middle_land_enabled_type";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_ENABLED_CHUNK = "button_conversation_header_middle_land_enabled_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_PRESSED = "button_conversation_header_middle_land_pressed";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_PRESSED_TYPE = "button_conversation_header_middle_land_pressed_type";
	public static final String BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_PRESSED_CHUNK = "button_conversation_header_middle_land_pressed_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_ENABLED = "button_conversation_header_bottom_land_enabled";
	public static final String BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_ENABLED_TYPE = "button_conversation_header_bottom_land_enabled_type";
	public static final String BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_ENABLED_CHUNK = "button_conversation_header_bottom_land_enabled_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_PRESSED = "button_conversation_header_bottom_land_pressed";
	public static final String BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_PRESSED_TYPE = "button_conversation_header_bottom_land_pressed_type";
	public static final String BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_PRESSED_CHUNK = "button_conversation_header_bottom_land_pressed_chunk";
	public static final String BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_SELECTED = "button_conversation_header_bottom_land_selected";
	public static final String BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_SELECTED_TYPE = "button_conversation_header_bottom_land_selected_type";
	public static final String BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_SELECTED_CHUNK = "button_conversation_header_bottom_land_selected_chunk";
	/**
	 * The three landscape header background pieces are tile, right and left triplets, nine
	 * columns.
	 */
	public static final String BG_CONVERSATION_HEADER_PRO_TILE_LAND = "bg_conversation_header_pro_tile_land";
	public static final String BG_CONVERSATION_HEADER_PRO_TILE_LAND_TYPE = "bg_conversation_header_pro_tile_land_type";
	public static final String BG_CONVERSATION_HEADER_PRO_TILE_LAND_CHUNK = "bg_conversation_header_pro_tile_land_chunk";
	public static final String BG_CONVERSATION_HEADER_PRO_RIGHT_LAND = "bg_conversation_header_pro_right_land";
	public static final String BG_CONVERSATION_HEADER_PRO_RIGHT_LAND_TYPE = "bg_conversation_header_pro_right_land_type";
	public static final String BG_CONVERSATION_HEADER_PRO_RIGHT_LAND_CHUNK = "bg_conversation_header_pro_right_land_chunk";
	public static final String BG_CONVERSATION_HEADER_PRO_LEFT_LAND = "bg_conversation_header_pro_left_land";
	public static final String BG_CONVERSATION_HEADER_PRO_LEFT_LAND_TYPE = "bg_conversation_header_pro_left_land_type";
	public static final String BG_CONVERSATION_HEADER_PRO_LEFT_LAND_CHUNK = "bg_conversation_header_pro_left_land_chunk";
	/**
	 * Two more-options icons, delete and share, are single columns. They are followed by five
	 * single-column header icons for audio, file, gallery, geolocation and video.
	 */
	public static final String IC_CONVERSATION_MORE_OPTIONS_DELETE = "ic_conversation_more_options_delete";
	public static final String IC_CONVERSATION_MORE_OPTIONS_SHARE = "ic_conversation_more_options_share";
	public static final String IC_CONVERSATION_HEADER_AUDIO = "ic_conversation_header_audio";
	public static final String IC_CONVERSATION_HEADER_FILE = "ic_conversation_header_file";
	public static final String IC_CONVERSATION_HEADER_GALLERY = "ic_conversation_header_gallery";
	public static final String IC_CONVERSATION_HEADER_GEOLOCATION = "ic_conversation_header_geolocation";
	public static final String IC_CONVERSATION_HEADER_VIDEO = "ic_conversation_header_video";
	/**
	 * In PROJECTION_ALL_FIELDS the attachments triplet is listed before the five header icons
	 * above it, so the projection's column order does not follow declaration order. Callers that
	 * read columns by position must follow the array, not this file's layout.
	 */
	public static final String BG_CONVERSATION_ATTACHMENTS = "bg_conversation_attachments";
	public static final String BG_CONVERSATION_ATTACHMENTS_TYPE = "bg_conversation_attachments_type";
	public static final String BG_CONVERSATION_ATTACHMENTS_CHUNK = "bg_conversation_attachments_chunk";
	/**
	 * The open-chats bubble background has a portrait triplet and a separate "_land" triplet.
	 */
	public static final String BG_CONVERSATION_BUBBLE_OPENCHATS = "bg_conversation_bubble_openchats";
	public static final String BG_CONVERSATION_BUBBLE_OPENCHATS_TYPE = "bg_conversation_bubble_openchats_type";
	public static final String BG_CONVERSATION_BUBBLE_OPENCHATS_CHUNK = "bg_conversation_bubble_openchats_chunk";
	public static final String BG_CONVERSATION_BUBBLE_OPENCHATS_LAND = "bg_conversation_bubble_openchats_land";
	public static final String BG_CONVERSATION_BUBBLE_OPENCHATS_LAND_TYPE = "bg_conversation_bubble_openchats_land_type";
	public static final String BG_CONVERSATION_BUBBLE_OPENCHATS_LAND_CHUNK = "bg_conversation_bubble_openchats_land_chunk";
	/**
	 * Connection-lost and reconnecting backgrounds are triplets. The matching connection-lost icon
	 * and reconnecting wheel below are single columns.
	 */
	public static final String BG_CONVERSATION_CONNECTION_LOST = "bg_conversation_connection_lost";
	public static final String BG_CONVERSATION_CONNECTION_LOST_TYPE = "bg_conversation_connection_lost_type";
	public static final String BG_CONVERSATION_CONNECTION_LOST_CHUNK = "bg_conversation_connection_lost_chunk";
	public static final String BG_CONVERSATION_RECONNECTING = "bg_conversation_reconnecting";
	public static final String BG_CONVERSATION_RECONNECTING_TYPE = "bg_conversation_reconnecting_type";
	public static final String BG_CONVERSATION_RECONNECTING_CHUNK = "bg_conversation_reconnecting_chunk";
	public static final String IC_CONVERSATION_CONNECTION_LOST = "ic_conversation_connection_lost";
	public static final String IC_WHEEL_RECONNECTING = "ic_wheel_reconnecting";
	/**
	 * The conversation footer is split into left, middle and right triplets, like the friendlist
	 * header.
	 */
	public static final String BG_CONVERSATION_FOOTER_LAYOUT_LEFT = "bg_conversation_footer_layout_left";
	public static final String BG_CONVERSATION_FOOTER_LAYOUT_LEFT_TYPE = "bg_conversation_footer_layout_left_type";
	public static final String BG_CONVERSATION_FOOTER_LAYOUT_LEFT_CHUNK = "bg_conversation_footer_layout_left_chunk";
	public static final String BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE = "bg_conversation_footer_layout_middle";
	public static final String BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE_TYPE = "bg_conversation_footer_layout_middle_type";
	public static final String BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE_CHUNK = "bg_conversation_footer_layout_middle_chunk";
	public static final String BG_CONVERSATION_FOOTER_LAYOUT_RIGHT = "bg_conversation_footer_layout_right";
	public static final String BG_CONVERSATION_FOOTER_LAYOUT_RIGHT_TYPE = "bg_conversation_footer_layout_right_type";
	public static final String BG_CONVERSATION_FOOTER_LAYOUT_RIGHT_CHUNK = "bg_conversation_footer_layout_right_chunk";
	/**
	 * The smileys icon has enabled and pressed forms, both single columns. The conversation input
	 * after them is a triplet.
	 */
	public static final String IC_SMILEYS_ENABLED = "ic_smileys_enabled";
	public static final String IC_SMILEYS_PRESSED = "ic_smileys_pressed";
	public static final String INPUT_CONVERSATION = "input_conversation";
	public static final String INPUT_CONVERSATION_TYPE = "input_conversation_type";
	public static final String INPUT_CONVERSATION_CHUNK = "input_conversation_chunk";
	/**
	 * The footer send button uses enabled and pressed triplets. The gowings background that
	 * follows is one more triplet.
	 */
	public static final String BUTTON_CONVERSATION_FOOTER_SEND_ENABLED = "button_conversation_footer_send_enabled";
	public static final String BUTTON_CONVERSATION_FOOTER_SEND_ENABLED_TYPE = "button_conversation_footer_send_enabled_type";
	public static final String BUTTON_CONVERSATION_FOOTER_SEND_ENABLED_CHUNK = "button_conversation_footer_send_enabled_chunk";
	public static final String BUTTON_CONVERSATION_FOOTER_SEND_PRESSED = "button_conversation_footer_send_pressed";
	public static final String BUTTON_CONVERSATION_FOOTER_SEND_PRESSED_TYPE = "button_conversation_footer_send_pressed_type";
	public static final String BUTTON_CONVERSATION_FOOTER_SEND_PRESSED_CHUNK = "button_conversation_footer_send_pressed_chunk";
	public static final String BG_CONVERSATION_FOOTER_GOWINGS_BG = "bg_conversation_footer_gowings_bg";
	public static final String BG_CONVERSATION_FOOTER_GOWINGS_BG_TYPE = "bg_conversation_footer_gowings_bg_type";
	public static final String BG_CONVERSATION_FOOTER_GOWINGS_BG_CHUNK = "bg_conversation_footer_gowings_bg_chunk";
	/**
	 * The two loading icons, plain and map, are single columns. The location-error button after
	 * them has enabled and pressed triplets and a single recharge icon.
	 */
	public static final String IC_CONVERSATION_LOADING = "ic_conversation_loading";
	public static final String IC_CONVERSATION_LOADING_MAP = "ic_conversation_loading_map";
	public static final String BUTTON_CONVERSATION_LOCATION_ERROR_ENABLED = "button_conversation_location_error_enabled";
	public static final String BUTTON_CONVERSATION_LOCATION_ERROR_ENABLED_TYPE = "button_conversation_location_error_enabled_type";
	public static final String BUTTON_CONVERSATION_LOCATION_ERROR_ENABLED_CHUNK = "button_conversation_location_error_enabled_chunk";
	public static final String BUTTON_CONVERSATION_LOCATION_ERROR_PRESSED = "button_conversation_location_error_pressed";
	public static final String BUTTON_CONVERSATION_LOCATION_ERROR_PRESSED_TYPE = "button_conversation_location_error_pressed_type";
	public static final String BUTTON_CONVERSATION_LOCATION_ERROR_PRESSED_CHUNK = "button_conversation_location_error_pressed_chunk";
	public static final String IC_CONVERSATION_LOCATION_ERROR_RECHARGE = "ic_conversation_location_error_recharge";

	/**
	 * The reload button uses enabled and pressed triplets, six columns.
	 */
	public static final String BUTTON_RELOAD_ENABLED = "button_reload_enabled";
	public static final String BUTTON_RELOAD_ENABLED_TYPE = "button_reload_enabled_type";
	public static final String BUTTON_RELOAD_ENABLED_CHUNK = "button_reload_enabled_chunk";
	public static final String BUTTON_RELOAD_PRESSED = "button_reload_pressed";
	public static final String BUTTON_RELOAD_PRESSED_TYPE = "button_reload_pressed_type";
	public static final String BUTTON_RELOAD_PRESSED_CHUNK = "button_reload_pressed_chunk";

	/**
	 * Date backgrounds for left and right rows and the row background itself are three triplets.
	 */
	public static final String BG_CONVERSATION_ROW_DATE_LEFT = "bg_conversation_row_date_left";
	public static final String BG_CONVERSATION_ROW_DATE_LEFT_TYPE = "bg_conversation_row_date_left_type";
	public static final String BG_CONVERSATION_ROW_DATE_LEFT_CHUNK = "bg_conversation_row_date_left_chunk";
	public static final String BG_CONVERSATION_ROW_DATE_RIGHT = "bg_conversation_row_date_right";
	public static final String BG_CONVERSATION_ROW_DATE_RIGHT_TYPE = "bg_conversation_row_date_right_type";
	public static final String BG_CONVERSATION_ROW_DATE_RIGHT_CHUNK = "bg_conversation_row_date_right_chunk";
	public static final String BG_CONVERSATION_ROW = "bg_conversation_row";
	public static final String BG_CONVERSATION_ROW_TYPE = "bg_conversation_row_type";
	public static final String BG_CONVERSATION_ROW_CHUNK = "bg_conversation_row_chunk";

	/**
	 * The photo conversation background is a triplet, followed by left and right clip icons as
	 * single columns.
	 */
	public static final String BG_PHOTO_CONV = "bg_photo_conv";
	public static final String BG_PHOTO_CONV_TYPE = "bg_photo_conv_type";
	public static final String BG_PHOTO_CONV_CHUNK = "bg_photo_conv_chunk";

	public static final String IC_CLIP_LEFT = "ic_clip_left";
	public static final String IC_CLIP_RIGHT = "ic_clip_right";
	/**
	 * Map, audio cassette and video icons come in enabled, pressed and, for cassette and video,
	 * not-found forms. All of them are single columns.
	 */
	public static final String IC_CONVERSATION_MAP_ENABLED = "ic_conversation_map_enabled";
	public static final String IC_CONVERSATION_MAP_PRESSED = "ic_conversation_map_pressed";
	public static final String IC_CONVERSATION_AUDIO_CASSETTE_ENABLED = "ic_conversation_audio_cassette_enabled";
	public static final String IC_CONVERSATION_AUDIO_CASSETTE_PRESSED = "ic_conversation_audio_cassette_pressed";
	public static final String IC_CONVERSATION_AUDIO_CASSETTE_NOT_FOUND = "ic_conversation_audio_cassette_not_found";
	/**
	 * Image loading and not-found icons vary by "_land" and "_hq" suffixes. In
	 * PROJECTION_ALL_FIELDS they are listed in a different order from here: the six GOWING entries
	 * and the location-error gowing come first, then the loading icons from HQ down to plain.
	 */
	public static final String IC_CONVERSATION_IMAGE_LOADING = "ic_conversation_image_loading";
	public static final String IC_CONVERSATION_IMAGE_LOADING_HQ = "ic_conversation_image_loading_hq";
	public static final String IC_CONVERSATION_IMAGE_LOADING_LAND = "ic_conversation_image_loading_land";
	public static final String IC_CONVERSATION_IMAGE_LOADING_LAND_HQ = "ic_conversation_image_loading_land_hq";
	public static final String IC_CONVERSATION_IMAGE_NOT_FOUND = "ic_conversation_image_not_found";
	public static final String IC_CONVERSATION_IMAGE_NOT_FOUND_LAND = "ic_conversation_image_not_found_land";
	/**
	 * Six numbered not-found variants, from GOWING01 to GOWING06, each a single column. Adding a
	 * seventh needs a new constant and a projection entry.
	 */
	public static final String IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING01 = "ic_conversation_image_not_found_gowing01";
	public static final String IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING02 = "ic_conversation_image_not_found_gowing02";
	public static final String IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING03 = "ic_conversation_image_not_found_gowing03";
	public static final String IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING04 = "ic_conversation_image_not_found_gowing04";
	public static final String IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING05 = "ic_conversation_image_not_found_gowing05";
	public static final String IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING06 = "ic_conversation_image_not_found_gowing06";
	public static final String IC_CONVERSATION_LOCATION_ERROR_GOWING = "ic_conversation_location_error_gowing";
	public static final String IC_CONVERSATION_VIDEO_ENABLED = "ic_conversation_video_enabled";
	public static final String IC_CONVERSATION_VIDEO_PRESSED = "ic_conversation_video_pressed";
	public static final String IC_CONVERSATION_VIDEO_NOT_FOUND = "ic_conversation_video_not_found";
	/**
	 * The landscape open-chats background triplet closes the conversation section.
	 */
	public static final String BG_CONVERSATION_OPEN_CHATS_LAND = "bg_conversation_open_chats_land";
	public static final String BG_CONVERSATION_OPEN_CHATS_LAND_TYPE = "bg_conversation_open_chats_land_type";
	public static final String BG_CONVERSATION_OPEN_CHATS_LAND_CHUNK = "bg_conversation_open_chats_land_chunk";
	// ###########################################################

	// Sound recorder and player ###################################################
	public static final String BG_SOUND_RECORDER_AND_PLAYER = "bg_sound_recorder_and_player";
	/**
	 * The sound recorder and player background is a triplet. The two IC_SOUND_REC icons after it
	 * are single columns.
	 */
	public static final String BG_SOUND_RECORDER_AND_PLAYER_TYPE = "bg_sound_recorder_and_player_type";
	public static final String BG_SOUND_RECORDER_AND_PLAYER_CHUNK = "bg_sound_recorder_and_player_chunk";

	public static final String IC_SOUND_REC_BACKGROUND = "ic_sound_rec_background";
	public static final String IC_SOUND_REC_LIGHT = "ic_sound_rec_light";
	/**
	 * The counter number flipper, counter border, menu vertical bar and menu background are four
	 * triplets, twelve columns.
	 */
	public static final String BG_SOUND_COUNTER_NUM_FLIPER = "bg_sound_counter_num_fliper";
	public static final String BG_SOUND_COUNTER_NUM_FLIPER_TYPE = "bg_sound_counter_num_fliper_type";
	public static final String BG_SOUND_COUNTER_NUM_FLIPER_CHUNK = "bg_sound_counter_num_fliper_chunk";
	public static final String BG_SOUND_COUNTER_BORDER = "bg_sound_counter_border";
	public static final String BG_SOUND_COUNTER_BORDER_TYPE = "bg_sound_counter_border_type";
	public static final String BG_SOUND_COUNTER_BORDER_CHUNK = "bg_sound_counter_border_chunk";
	public static final String BG_SOUND_MENU_VERTICALBAR = "bg_sound_menu_verticalbar";
	public static final String BG_SOUND_MENU_VERTICALBAR_TYPE = "bg_sound_menu_verticalbar_type";
	public static final String BG_SOUND_MENU_VERTICALBAR_CHUNK = "bg_sound_menu_verticalbar_chunk";
	public static final String BG_SOUND_MENU = "bg_sound_menu";
	public static final String BG_SOUND_MENU_TYPE = "bg_sound_menu_type";
	public static final String BG_SOUND_MENU_CHUNK = "bg_sound_menu_chunk";
	/**
	 * Sound menu buttons have blue and red colours, each with enabled and pressed, plus one shared
	 * disabled state. That is five triplets, fifteen columns.
	 */
	public static final String BUTTON_SOUND_MENU_BLUE_ENABLED = "button_sound_menu_blue_enabled";
	public static final String BUTTON_SOUND_MENU_BLUE_ENABLED_TYPE = "button_sound_menu_blue_enabled_type";
	public static final String BUTTON_SOUND_MENU_BLUE_ENABLED_CHUNK = "button_sound_menu_blue_enabled_chunk";
	public static final String BUTTON_SOUND_MENU_BLUE_PRESSED = "button_sound_menu_blue_pressed";
	public static final String BUTTON_SOUND_MENU_BLUE_PRESSED_TYPE = "button_sound_menu_blue_pressed_type";
	public static final String BUTTON_SOUND_MENU_BLUE_PRESSED_CHUNK = "button_sound_menu_blue_pressed_chunk";
	public static final String BUTTON_SOUND_MENU_DISABLED = "button_sound_menu_disabled";
	public static final String BUTTON_SOUND_MENU_DISABLED_TYPE = "button_sound_menu_disabled_type";
	public static final String BUTTON_SOUND_MENU_DISABLED_CHUNK = "button_sound_menu_disabled_chunk";
	public static final String BUTTON_SOUND_MENU_RED_ENABLED = "button_sound_menu_red_enabled";
	public static final String BUTTON_SOUND_MENU_RED_ENABLED_TYPE = "button_sound_menu_red_enabled_type";
	public static final String BUTTON_SOUND_MENU_RED_ENABLED_CHUNK = "button_sound_menu_red_enabled_chunk";
	public static final String BUTTON_SOUND_MENU_RED_PRESSED = "button_sound_menu_red_pressed";
	public static final String BUTTON_SOUND_MENU_RED_PRESSED_TYPE = "button_sound_menu_red_pressed_type";
	public static final String BUTTON_SOUND_MENU_RED_PRESSED_CHUNK = "button_sound_menu_red_pressed_chunk";
	/**
	 * Volume control, progress bar and tooltip are triplets even though the three names start with
	 * BUTTON_.
	 */
	public static final String BUTTON_SOUND_MENU_VOLUME_CONTROL = "button_sound_menu_volume_control";
	public static final String BUTTON_SOUND_MENU_VOLUME_CONTROL_TYPE = "button_sound_menu_volume_control_type";
	public static final String BUTTON_SOUND_MENU_VOLUME_CONTROL_CHUNK = "button_sound_menu_volume_control_chunk";
	public static final String BUTTON_SOUND_MENU_VOLUME_PROGRESSBAR = "button_sound_menu_volume_progressbar";
	public static final String BUTTON_SOUND_MENU_VOLUME_PROGRESSBAR_TYPE = "button_sound_menu_volume_progressbar_type";
	public static final String BUTTON_SOUND_MENU_VOLUME_PROGRESSBAR_CHUNK = "button_sound_menu_volume_progressbar_chunk";
	public static final String BUTTON_SOUND_MENU_VOLUME_TOOLTIP = "button_sound_menu_volume_tooltip";
	public static final String BUTTON_SOUND_MENU_VOLUME_TOOLTIP_TYPE = "button_sound_menu_volume_tooltip_type";
	public static final String BUTTON_SOUND_MENU_VOLUME_TOOLTIP_CHUNK = "button_sound_menu_volume_tooltip_chunk";
	/**
	 * Four menu icons and the recorder image are single columns. The pause and rewind icons below
	 * are also single columns.
	 */
	public static final String IC_SOUND_MENU_DELETE = "ic_sound_menu_delete";
	public static final String IC_SOUND_MENU_PLAY = "ic_sound_menu_play";
	public static final String IC_SOUND_MENU_REC = "ic_sound_menu_rec";
	public static final String IC_SOUND_MENU_STOP = "ic_sound_menu_stop";
	public static final String IMG_SOUND_RECORDER_RECORDER = "img_sound_recorder_recorder";

	public static final String IC_SOUND_MENU_PAUSE = "ic_sound_menu_pause";
	public static final String IC_SOUND_MENU_REWIND = "ic_sound_menu_rewind";
	/**
	 * Nine IMG_SOUND_VIEWER_TAPE entries, each a single column: iris, wheel, two masks, left and
	 * right white wheels, left and right black tape, and background.
	 */
	public static final String IMG_SOUND_VIEWER_TAPE_IRIS = "img_sound_viewer_tape_iris";
	public static final String IMG_SOUND_VIEWER_TAPE_WHEEL = "img_sound_viewer_tape_wheel";
	public static final String IMG_SOUND_VIEWER_TAPE_MASK_GLASS = "img_sound_viewer_tape_mask_glass";
	public static final String IMG_SOUND_VIEWER_TAPE_MASK_CASSETTE = "img_sound_viewer_tape_mask_cassette";
	public static final String IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_LEFT = "img_sound_viewer_tape_whitewheels_left";
	public static final String IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_RIGHT = "img_sound_viewer_tape_whitewheels_right";
	public static final String IMG_SOUND_VIEWER_TAPE_BLACKTAPE_LEFT = "img_sound_viewer_tape_blacktape_left";
	public static final String IMG_SOUND_VIEWER_TAPE_BLACKTAPE_RIGHT = "img_sound_viewer_tape_blacktape_right";
	public static final String IMG_SOUND_VIEWER_TAPE_BACKGROUND = "img_sound_viewer_tape_background";
	// ###########################################################

	// Preview screen ###################################################
	public static final String BUTTON_PREVIEW_ENABLED = "button_preview_enabled";
	/**
	 * The preview button has enabled and pressed triplets. The download, full-size and share icons
	 * are single columns.
	 */
	public static final String BUTTON_PREVIEW_ENABLED_TYPE = "button_preview_enabled_type";
	public static final String BUTTON_PREVIEW_ENABLED_CHUNK = "button_preview_enabled_chunk";
	public static final String BUTTON_PREVIEW_PRESSED = "button_preview_pressed";
	public static final String BUTTON_PREVIEW_PRESSED_TYPE = "button_preview_pressed_type";
	public static final String BUTTON_PREVIEW_PRESSED_CHUNK = "button_preview_pressed_chunk";
	public static final String IC_DOWNLOAD = "ic_download";
	public static final String IC_FULLSIZE = "ic_fullsize";
	public static final String IC_SHARE = "ic_share";
	// ###########################################################

	// Smileys ###################################################
	// TODO Refactor los fb_sm
	public static final String FB_SM_ANGEL = "fb_sm_angel";
	/**
	 * 33 smiley entries, each a single column named "fb_sm_" plus the smiley name, for example
	 * "fb_sm_wink". They appear in PROJECTION_ALL_FIELDS in this same order.
	 */
	public static final String FB_SM_BEER = "fb_sm_beer";
	public static final String FB_SM_BLUSH = "fb_sm_blush";
	public static final String FB_SM_CONFUSED = "fb_sm_confused";
	public static final String FB_SM_CRY = "fb_sm_cry";
	public static final String FB_SM_CURLY_LIPS = "fb_sm_curly_lips";
	public static final String FB_SM_DEVIL = "fb_sm_devil";
	public static final String FB_SM_DREAMER = "fb_sm_dreamer";
	public static final String FB_SM_FROWN = "fb_sm_frown";
	public static final String FB_SM_GASP = "fb_sm_gasp";
	public static final String FB_SM_GLASSES = "fb_sm_glasses";
	public static final String FB_SM_GRIN = "fb_sm_grin";
	public static final String FB_SM_GRUMPY = "fb_sm_grumpy";
	public static final String FB_SM_HEART = "fb_sm_heart";
	public static final String FB_SM_KIKI = "fb_sm_kiki";
	public static final String FB_SM_KISS_LOVE = "fb_sm_kiss_love";
	public static final String FB_SM_KISS = "fb_sm_kiss";
	public static final String FB_SM_KK = "fb_sm_kk";
	public static final String FB_SM_LOVE = "fb_sm_love";
	public static final String FB_SM_PACMAN = "fb_sm_pacman";
	public static final String FB_SM_ROBOT = "fb_sm_robot";
	public static final String FB_SM_SHARK = "fb_sm_shark";
	public static final String FB_SM_SLEEP = "fb_sm_sleep";
	public static final String FB_SM_SMILE = "fb_sm_smile";
	public static final String FB_SM_SQUINT = "fb_sm_squint";
	public static final String FB_SM_SUNGLASSES = "fb_sm_sunglasses";
	public static final String FB_SM_TONGUE = "fb_sm_tongue";
	public static final String FB_SM_UNSURE = "fb_sm_unsure";
	public static final String FB_SM_UPSET = "fb_sm_upset";
	public static final String FB_SM_WINK = "fb_sm_wink";
	public static final String FB_SM_PUTNAM = "fb_sm_putnam";
	public static final String FB_SM_PENGUIN = "fb_sm_penguin";
	public static final String FB_SM_FORTYFOUR = "fb_sm_fortyfour";

	// ###########################################################

	// Media Player
	public static final String IC_MENU_PAUSE = "ic_menu_pause";
	/**
	 * The media player icons are distinct columns from the sound menu ones: "ic_menu_pause"
	 * differs from "ic_sound_menu_pause", so the two cannot be swapped.
	 */
	public static final String IC_PLAY = "ic_play";
	public static final String IC_REPLAY = "ic_replay";
	// ###########################################################

	// Forward screen
	public static final String BG_FORWARD_BUTTONCLIP_ENABLED = "bg_forward_buttonclip_enabled";
	/**
	 * The forward clip button has enabled, pressed and disabled triplets, nine columns, followed
	 * by a single clip icon.
	 */
	public static final String BG_FORWARD_BUTTONCLIP_ENABLED_TYPE = "bg_forward_buttonclip_enabled_type";
	public static final String BG_FORWARD_BUTTONCLIP_ENABLED_CHUNK = "bg_forward_buttonclip_enabled_chunk";

	public static final String BG_FORWARD_BUTTONCLIP_PRESSED = "bg_forward_buttonclip_pressed";
	public static final String BG_FORWARD_BUTTONCLIP_PRESSED_TYPE = "bg_forward_buttonclip_pressed_type";
	public static final String BG_FORWARD_BUTTONCLIP_PRESSED_CHUNK = "bg_forward_buttonclip_pressed_chunk";

	public static final String BG_FORWARD_BUTTONCLIP_DISABLED = "bg_forward_buttonclip_disabled";
	public static final String BG_FORWARD_BUTTONCLIP_DISABLED_TYPE = "bg_forward_buttonclip_disabled_type";
	public static final String BG_FORWARD_BUTTONCLIP_DISABLED_CHUNK = "bg_forward_buttonclip_disabled_chunk";

	public static final String IC_FORWARD_CLIP = "ic_forward_clip";

	/**
	 * The forward orb has enabled and disabled triplets but no pressed state.
	 */
	public static final String BG_FORWARD_ORB_ENABLED = "bg_forward_orb_enabled";
	public static final String BG_FORWARD_ORB_ENABLED_TYPE = "bg_forward_orb_enabled_type";
	public static final String BG_FORWARD_ORB_ENABLED_CHUNK = "bg_forward_orb_enabled_chunk";

	public static final String BG_FORWARD_ORB_DISABLED = "bg_forward_orb_disabled";
	public static final String BG_FORWARD_ORB_DISABLED_TYPE = "bg_forward_orb_disabled_type";
	public static final String BG_FORWARD_ORB_DISABLED_CHUNK = "bg_forward_orb_disabled_chunk";

	/**
	 * The check and uncheck images are single columns. The list view background after them is a
	 * triplet.
	 */
	public static final String CB_FORWARD_CHECK = "cb_forward_check";
	public static final String CB_FORWARD_UNCHECK = "cb_forward_uncheck";

	public static final String BG_FORWARD_LISTVIEW = "bg_forward_listview";
	public static final String BG_FORWARD_LISTVIEW_TYPE = "bg_forward_listview_type";
	public static final String BG_FORWARD_LISTVIEW_CHUNK = "bg_forward_listview_chunk";
	// ###########################################################

	// Settings screen
	public static final String IC_SETTINGS_GOCHAT_LOGO = "ic_settings_gochat_logo";
	/**
	 * The settings logo and gears icons are the last two names listed in PROJECTION_ALL_FIELDS.
	 */
	public static final String IC_SETTINGS_GEARS = "ic_settings_gears";
	// ###########################################################

	public static final String PACKAGE = "package";

	// Protocol identifiers
	public static final int FACEBOOK_ID = 0;
	/**
	 * Protocol identifiers run consecutively from FACEBOOK_ID = 0 to OTHER_ID = 4. Being int
	 * constants, they are inlined into callers at compile time, so changing a value requires
	 * recompiling every class that uses it.
	 */
	public static final int YAHOO_ID = 1;
	public static final int MSN_ID = 2;
	public static final int GTALK_ID = 3;
	public static final int OTHER_ID = 4;

	/**
	 * Static fields and blocks run in textual order. This block runs after URI_MATCHER exists but
	 * before CONTENT_URI and PROJECTION_ALL_FIELDS are assigned. It still sees correct values for
	 * AUTHORITY_PART, TABLE_NAME and the two codes, although they are declared below it, because
	 * they are compile-time constants inlined by the compiler. Replacing any of them with a
	 * computed expression would make this block read null or 0 instead.
	 */
	static
	{
		URI_MATCHER.addURI(ThemesColumns.AUTHORITY_PART, ThemesColumns.TABLE_NAME, ThemesColumns.CODE_ALL_ITEMS);
		// The "#" wildcard accepts one path segment made only of digits. So ".../temazos/42"
		// returns CODE_SINGLE_ITEM (2), while ".../temazos/abc" and ".../temazos/42/x" return
		// NO_MATCH (-1). CONTENT_URI below carries the application id as that extra segment, so it
		// matches this pattern only when the id is all digits.
		URI_MATCHER.addURI(ThemesColumns.AUTHORITY_PART, ThemesColumns.TABLE_NAME + "/#", ThemesColumns.CODE_SINGLE_ITEM);

	}

	/**
	 * These codes are what URI_MATCHER.match() returns for the two patterns. They must stay
	 * distinct from each other and from NO_MATCH (-1) so that a caller switching on the result can
	 * tell every case apart.
	 */
	public static final int CODE_ALL_ITEMS = 1;
	public static final int CODE_SINGLE_ITEM = 2;
	/**
	 * A ContentResolver routes a URI to a provider by its authority. This string therefore has to
	 * equal the authority the provider registers, and both URI_MATCHER and CONTENT_URI build on
	 * it.
	 */
	public static final String AUTHORITY_PART = "com.brivaria.gochat.themes";
	public static final String CONTENT_PREFIX = "content://";

	// The URI used within the server as well as by clients:
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_PREFIX + AUTHORITY_PART + "/" + ThemesColumns.TABLE_NAME + "/"
			+ GtokApplication.getInstance().getApplicationId());

	// The default sort order for queries containing NAME fields.
	public static final String DEFAULT_SORT_ORDER = "modified DESC";

	// The MIME type of a CONTENT_URI subdirectory of a single theme.
	public static final String MIME_TYPE_SINGLE_ITEM = "vnd.android.cursor.item/vnd.com.brivaria.gochat.themes.provider";
	// The MIME type of CONTENT_URI providing a directory of themes.
	public static final String MIME_TYPE_ALL_ITEMS = "vnd.android.cursor.dir/vnd.com.brivaria.gochat.themes.provider";

	/**
	 * The table name appears in both matcher patterns and in CONTENT_URI. Renaming it changes all
	 * three at once but leaves any stored URI strings built from the old name unmatched.
	 */
	public static final String TABLE_NAME = "temazos";

	/**
	 * Lists the column names a caller can pass as a query projection, starting with PROTOCOL_ID,
	 * APP_THEME_VERSION, MUST_UPDATE_GOCHAT, THEME_NAME and THEME_ID, then the drawable columns
	 * section by section. Position-based cursor reads depend on this order, and getColumnIndex by
	 * name does not. A duplicated name here would make name lookups ambiguous, so each value
	 * string must be unique. When a new element is added, its base, _TYPE and _CHUNK constants all
	 * need entries here, or queries with this projection will not return them.
	 */
	public static final String[] PROJECTION_ALL_FIELDS = { PROTOCOL_ID, APP_THEME_VERSION, MUST_UPDATE_GOCHAT, THEME_NAME, THEME_ID, IMG_RIBBON_TOP_EFFECT,
			IMG_RIBBON, BG_LOGGING_1, BG_LOGGING_1_TYPE, BG_LOGGING_1_CHUNK, BG_LOGGING_2, BG_LOGGING_2_TYPE, BG_LOGGING_2_CHUNK, BG_LOGGING_3,
			BG_LOGGING_3_TYPE, BG_LOGGING_3_CHUNK, BG_LOGGING_4, BG_LOGGING_4_TYPE, BG_LOGGING_4_CHUNK, BG_LOGGING_5, BG_LOGGING_5_TYPE, BG_LOGGING_5_CHUNK,
			BG_LOGGING_6, BG_LOGGING_6_TYPE, BG_LOGGING_6_CHUNK, BG_LOGGING_7, BG_LOGGING_7_TYPE, BG_LOGGING_7_CHUNK, BG_LOGGING_8, BG_LOGGING_8_TYPE,
			BG_LOGGING_8_CHUNK, BG_LOGGING_LOGO, BG_LOGGING_LOGO_TYPE, BG_LOGGING_LOGO_CHUNK, BUTTON_PROTOCOL_LOGGING_AND_HEADER_ENABLED,
			BUTTON_PROTOCOL_LOGGING_AND_HEADER_ENABLED_TYPE, BUTTON_PROTOCOL_LOGGING_AND_HEADER_ENABLED_CHUNK, BUTTON_PROTOCOL_LOGGING_AND_HEADER_PRESSED,
			BUTTON_PROTOCOL_LOGGING_AND_HEADER_PRESSED_TYPE, BUTTON_PROTOCOL_LOGGING_AND_HEADER_PRESSED_CHUNK, BG_FRIENDLIST_HEADER_MIDDLE,
			BG_FRIENDLIST_HEADER_MIDDLE_TYPE, BG_FRIENDLIST_HEADER_MIDDLE_CHUNK, BG_FRIENDLIST_HEADER_RIGHT, BG_FRIENDLIST_HEADER_RIGHT_TYPE,
			BG_FRIENDLIST_HEADER_RIGHT_CHUNK, BG_FRIENDLIST_HEADER_LEFT, BG_FRIENDLIST_HEADER_LEFT_TYPE, BG_FRIENDLIST_HEADER_LEFT_CHUNK,
			BG_FRIENDLIST_HEADER_MIDDLE_WITH_DRAWER, BG_FRIENDLIST_HEADER_MIDDLE_WITH_DRAWER_TYPE, BG_FRIENDLIST_HEADER_MIDDLE_WITH_DRAWER_CHUNK,
			IC_FRIENDLIST_HEADER_ARROW_DOWN, IC_FRIENDLIST_HEADER_ARROW_UP, IC_FRIENDLIST_HEADER_RECONNECT, ANIM_RECONNECTING_1, ANIM_RECONNECTING_2,
			ANIM_RECONNECTING_3, IC_HEADER_CONNECTED, IC_HEADER_IDLE, IC_HEADER_DISCONNECTED, BG_HEADER_LAND_AD_SEPARATOR, BG_HEADER_LAND_AD_SEPARATOR_TYPE,
			BG_HEADER_LAND_AD_SEPARATOR_CHUNK, BG_HEADER_AD_LAND, BG_HEADER_AD_LAND_TYPE, BG_HEADER_AD_LAND_CHUNK, BG_FRIENDLIST_DRAGBAR_ENABLED,
			BG_FRIENDLIST_DRAGBAR_ENABLED_TYPE, BG_FRIENDLIST_DRAGBAR_ENABLED_CHUNK, BG_FRIENDLIST_DRAGBAR_PRESSED, BG_FRIENDLIST_DRAGBAR_PRESSED_TYPE,
			BG_FRIENDLIST_DRAGBAR_PRESSED_CHUNK, IC_DRAWER_NOTIFICATION_NEW_MESSAGES, IC_DRAWER_NOTIFICATION_NO_MESSAGES, BG_MORE_OPTIONS_BAR,
			BG_MORE_OPTIONS_BAR_TYPE, BG_MORE_OPTIONS_BAR_CHUNK, BUTTON_MORE_OPTIONS_ENABLED, BUTTON_MORE_OPTIONS_ENABLED_TYPE,
			BUTTON_MORE_OPTIONS_ENABLED_CHUNK, BUTTON_MORE_OPTIONS_PRESSED, BUTTON_MORE_OPTIONS_PRESSED_TYPE, BUTTON_MORE_OPTIONS_PRESSED_CHUNK,
			IC_MORE_OPTIONS_EDIT, IC_MORE_OPTIONS_AUTOMESSAGES, IC_MORE_OPTIONS_SETTINGS, IC_MORE_OPTIONS_DISCONNECT, IC_MORE_OPTIONS_THEMES,
			BG_MORE_OPTIONS_BAR_LAND, BG_MORE_OPTIONS_BAR_LAND_TYPE, BG_MORE_OPTIONS_BAR_LAND_CHUNK, BG_FRIENDLIST_NOFRIENDS_CHATLIST_LANDSCAPE,
			BG_FRIENDLIST_NOFRIENDS_CHATLIST_LANDSCAPE_TYPE, BG_FRIENDLIST_NOFRIENDS_CHATLIST_LANDSCAPE_CHUNK, BG_FRIENDLIST_NOFRIENDS_OPENCHATS_LANDSCAPE,
			BG_FRIENDLIST_NOFRIENDS_OPENCHATS_LANDSCAPE_TYPE, BG_FRIENDLIST_NOFRIENDS_OPENCHATS_LANDSCAPE_CHUNK, BG_FRIENDLIST_NOFRIENDS_CHATLIST,
			BG_FRIENDLIST_NOFRIENDS_CHATLIST_TYPE, BG_FRIENDLIST_NOFRIENDS_CHATLIST_CHUNK, BG_FRIENDLIST_AD, BG_FRIENDLIST_AD_TYPE, BG_FRIENDLIST_AD_CHUNK,
			BG_FRIENDLIST_STRIPE, BG_FRIENDLIST_STRIPE_TYPE, BG_FRIENDLIST_STRIPE_CHUNK, BG_SCROLL_BAR, BG_SCROLL_BAR_TYPE, BG_SCROLL_BAR_CHUNK,
			INPUT_SEARCHBOX, INPUT_SEARCHBOX_TYPE, INPUT_SEARCHBOX_CHUNK, IC_SEARCH, IC_CLEAR_TEXT, BG_GROUP_ROW, BG_GROUP_ROW_TYPE, BG_GROUP_ROW_CHUNK,
			IC_GROUP_ROW_1, IC_GROUP_ROW_2, IC_GROUP_ROW_3, IC_GROUP_ROW_FAVORITE, IC_GROUP_ROW_OFFLINE, BG_GROUP_EXPANDED, BG_GROUP_EXPANDED_TYPE,
			BG_GROUP_EXPANDED_CHUNK, BG_GROUP_COLLAPSED, BG_GROUP_COLLAPSED_TYPE, BG_GROUP_COLLAPSED_CHUNK, BG_GROUP_CNT_CONTACTS, BG_GROUP_CNT_CONTACTS_TYPE,
			BG_GROUP_CNT_CONTACTS_CHUNK, IC_GROUP_ADD_FRIEND, BG_CONTACT_ROW_ENABLED, BG_CONTACT_ROW_ENABLED_TYPE, BG_CONTACT_ROW_ENABLED_CHUNK,
			IC_DEFAULT_AVATAR, BG_CONTACT_ROW_AVATAR_FRAME_CLOSEDCHAT, BG_CONTACT_ROW_AVATAR_FRAME_CLOSEDCHAT_TYPE, BG_CONTACT_ROW_AVATAR_FRAME_CLOSEDCHAT_CHUNK,
			BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_OFFLINE, BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_OFFLINE_TYPE,
			BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_OFFLINE_CHUNK, BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_ONLINE,
			BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_ONLINE_TYPE, BG_CONTACT_ROW_AVATAR_FRAME_OPENCHAT_ONLINE_CHUNK, BG_CONTACT_ROW_FAVORITE_BAND_OFFLINE,
			BG_CONTACT_ROW_FAVORITE_BAND_OFFLINE_TYPE, BG_CONTACT_ROW_FAVORITE_BAND_OFFLINE_CHUNK, BG_CONTACT_ROW_FAVORITE_BAND_ONLINE,
			BG_CONTACT_ROW_FAVORITE_BAND_ONLINE_TYPE, BG_CONTACT_ROW_FAVORITE_BAND_ONLINE_CHUNK, IC_CONTACT_ROW_MUTE, IC_CONTACT_ROW_NEW_MESSAGES,
			IC_CONTACT_ROW_MESSAGE_SENT, IC_CONTACT_ROW_MESSAGE_SENT_ONLINE, IC_CONTACT_ROW_MESSAGE_RECEIVED, IC_CONTACT_ROW_SEND_PICTURE,
			IC_CONTACT_ROW_SEND_AUDIO, IC_CONTACT_ROW_SEND_VIDEO, IC_CONTACT_ROW_SEND_MAP, BG_CONTACT_ROW_SLIDER, BG_CONTACT_ROW_SLIDER_TYPE,
			BG_CONTACT_ROW_SLIDER_CHUNK, ST_AVAILABLE, ST_AVAILABLE_OPENCHAT, ST_BUSY, ST_BUSY_OPENCHAT, ST_IDLE, ST_IDLE_OPENCHAT, ST_OFFLINE,
			ST_OFFLINE_OPENCHAT, BG_SLIDER_MENU, BG_SLIDER_MENU_TYPE, BG_SLIDER_MENU_CHUNK, BUTTON_SLIDER_MENU, BUTTON_SLIDER_MENU_TYPE,
			BUTTON_SLIDER_MENU_CHUNK, IC_SLIDER_MENU_CLOSECHAT, IC_SLIDER_MENU_OPENCHAT, IC_SLIDER_MENU_EDIT, IC_SLIDER_MENU_FAVORITE,
			IC_SLIDER_MENU_FAVORITE_OFF, IC_SLIDER_MENU_MUTE, IC_SLIDER_MENU_MUTE_OFF, BG_SPIRAL_DIALOG_MIDDLE, BG_SPIRAL_DIALOG_MIDDLE_TYPE,
			BG_SPIRAL_DIALOG_MIDDLE_CHUNK, BG_SPIRAL_DIALOG_LEFT, BG_SPIRAL_DIALOG_LEFT_TYPE, BG_SPIRAL_DIALOG_LEFT_CHUNK, BG_SPIRAL_DIALOG_RIGHT,
			BG_SPIRAL_DIALOG_RIGHT_TYPE, BG_SPIRAL_DIALOG_RIGHT_CHUNK, BG_SPIRAL_DIALOG_BODY, BG_SPIRAL_DIALOG_BODY_TYPE, BG_SPIRAL_DIALOG_BODY_CHUNK,
			IC_DIALOG_EDIT_PROFILE_PENCIL_ENABLED, IC_DIALOG_EDIT_PROFILE_PENCIL_PRESSED, BUTTON_DIALOG_EDIT_PROFILE_STATE_ENABLED,
			BUTTON_DIALOG_EDIT_PROFILE_STATE_ENABLED_TYPE, BUTTON_DIALOG_EDIT_PROFILE_STATE_ENABLED_CHUNK, BUTTON_DIALOG_EDIT_PROFILE_STATE_PRESSED,
			BUTTON_DIALOG_EDIT_PROFILE_STATE_PRESSED_TYPE, BUTTON_DIALOG_EDIT_PROFILE_STATE_PRESSED_CHUNK, BUTTON_DIALOG_EDIT_PROFILE_STATE_SELECTED,
			BUTTON_DIALOG_EDIT_PROFILE_STATE_SELECTED_TYPE, BUTTON_DIALOG_EDIT_PROFILE_STATE_SELECTED_CHUNK, CB_DIALOG_OFF_ENABLED, CB_DIALOG_OFF_PRESSED,
			CB_DIALOG_OFF_DISABLED, CB_DIALOG_ON_ENABLED, CB_DIALOG_ON_PRESSED, CB_DIALOG_ON_DISABLED, BUTTON_EDITABLE_SPINNER_ENABLED,
			BUTTON_EDITABLE_SPINNER_ENABLED_TYPE, BUTTON_EDITABLE_SPINNER_ENABLED_CHUNK, BUTTON_EDITABLE_SPINNER_PRESSED, BUTTON_EDITABLE_SPINNER_PRESSED_TYPE,
			BUTTON_EDITABLE_SPINNER_PRESSED_CHUNK, INPUT_SPIRAL_DIALOG_ENABLED, INPUT_SPIRAL_DIALOG_ENABLED_TYPE, INPUT_SPIRAL_DIALOG_ENABLED_CHUNK,
			INPUT_SPIRAL_DIALOG_DISABLED, INPUT_SPIRAL_DIALOG_DISABLED_TYPE, INPUT_SPIRAL_DIALOG_DISABLED_CHUNK, BUTTON_SPIRAL_DIALOG_POSITIVE_ENABLED,
			BUTTON_SPIRAL_DIALOG_POSITIVE_ENABLED_TYPE, BUTTON_SPIRAL_DIALOG_POSITIVE_ENABLED_CHUNK, BUTTON_SPIRAL_DIALOG_POSITIVE_PRESSED,
			BUTTON_SPIRAL_DIALOG_POSITIVE_PRESSED_TYPE, BUTTON_SPIRAL_DIALOG_POSITIVE_PRESSED_CHUNK, BUTTON_SPIRAL_DIALOG_NEGATIVE_ENABLED,
			BUTTON_SPIRAL_DIALOG_NEGATIVE_ENABLED_TYPE, BUTTON_SPIRAL_DIALOG_NEGATIVE_ENABLED_CHUNK, BUTTON_SPIRAL_DIALOG_NEGATIVE_PRESSED,
			BUTTON_SPIRAL_DIALOG_NEGATIVE_PRESSED_TYPE, BUTTON_SPIRAL_DIALOG_NEGATIVE_PRESSED_CHUNK, BG_FRIENDLIST_OPENCHATS_SHADOW_LAND,
			BG_FRIENDLIST_OPENCHATS_SHADOW_LAND_TYPE, BG_FRIENDLIST_OPENCHATS_SHADOW_LAND_CHUNK, IC_FRIENDLIST_OPENCHATS_LAND, IC_CONVERSATION_WRITING,
			IC_CONVERSATION_WRITING_LAND, BG_CONVERSATION_AD, BG_CONVERSATION_AD_TYPE, BG_CONVERSATION_AD_CHUNK, BUTTON_CONVERSATION_NICK_ENABLED,
			BUTTON_CONVERSATION_NICK_ENABLED_TYPE, BUTTON_CONVERSATION_NICK_ENABLED_CHUNK, BUTTON_CONVERSATION_NICK_PRESSED, BUTTON_CONVERSATION_NICK_PRESSED_TYPE,
			BUTTON_CONVERSATION_NICK_PRESSED_CHUNK, IC_CONVERSATION_MENU_EXPANDED, IC_CONVERSATION_MENU_CONTRACTED, BUTTON_CONVERSATION_HEADER_LEFT_ENABLED,
			BUTTON_CONVERSATION_HEADER_LEFT_ENABLED_TYPE, BUTTON_CONVERSATION_HEADER_LEFT_ENABLED_CHUNK, BUTTON_CONVERSATION_HEADER_LEFT_PRESSED,
			BUTTON_CONVERSATION_HEADER_LEFT_PRESSED_TYPE, BUTTON_CONVERSATION_HEADER_LEFT_PRESSED_CHUNK, BUTTON_CONVERSATION_HEADER_LEFT_SELECTED,
			BUTTON_CONVERSATION_HEADER_LEFT_SELECTED_TYPE, BUTTON_CONVERSATION_HEADER_LEFT_SELECTED_CHUNK, BUTTON_CONVERSATION_HEADER_MIDDLE_ENABLED,
			BUTTON_CONVERSATION_HEADER_MIDDLE_ENABLED_TYPE, BUTTON_CONVERSATION_HEADER_MIDDLE_ENABLED_CHUNK, BUTTON_CONVERSATION_HEADER_MIDDLE_PRESSED,
			BUTTON_CONVERSATION_HEADER_MIDDLE_PRESSED_TYPE, BUTTON_CONVERSATION_HEADER_MIDDLE_PRESSED_CHUNK, BUTTON_CONVERSATION_HEADER_RIGHT_ENABLED,
			BUTTON_CONVERSATION_HEADER_RIGHT_ENABLED_TYPE, BUTTON_CONVERSATION_HEADER_RIGHT_ENABLED_CHUNK, BUTTON_CONVERSATION_HEADER_RIGHT_PRESSED,
			BUTTON_CONVERSATION_HEADER_RIGHT_PRESSED_TYPE, BUTTON_CONVERSATION_HEADER_RIGHT_PRESSED_CHUNK, BUTTON_CONVERSATION_HEADER_RIGHT_SELECTED,
			BUTTON_CONVERSATION_HEADER_RIGHT_SELECTED_TYPE, BUTTON_CONVERSATION_HEADER_RIGHT_SELECTED_CHUNK, IC_CONVERSATION_HEADER_ATTACHMENTS,
			IC_CONVERSATION_HEADER_CAMERA, IC_CONVERSATION_HEADER_OPENCHATS, IC_CONVERSATION_NEW_MESSAGE_ALERT, BUTTON_CONVERSATION_HEADER_TOP_LAND_ENABLED,
			BUTTON_CONVERSATION_HEADER_TOP_LAND_ENABLED_TYPE, BUTTON_CONVERSATION_HEADER_TOP_LAND_ENABLED_CHUNK, BUTTON_CONVERSATION_HEADER_TOP_LAND_PRESSED,
			BUTTON_CONVERSATION_HEADER_TOP_LAND_PRESSED_TYPE, BUTTON_CONVERSATION_HEADER_TOP_LAND_PRESSED_CHUNK, BUTTON_CONVERSATION_HEADER_TOP_LAND_SELECTED,
			BUTTON_CONVERSATION_HEADER_TOP_LAND_SELECTED_TYPE, BUTTON_CONVERSATION_HEADER_TOP_LAND_SELECTED_CHUNK, BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_ENABLED,
			BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_ENABLED_TYPE, BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_ENABLED_CHUNK,
			BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_PRESSED, BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_PRESSED_TYPE,
			BUTTON_CONVERSATION_HEADER_MIDDLE_LAND_PRESSED_CHUNK, BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_ENABLED,
			BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_ENABLED_TYPE, BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_ENABLED_CHUNK,
			BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_PRESSED, BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_PRESSED_TYPE,
			BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_PRESSED_CHUNK, BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_SELECTED,
			BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_SELECTED_TYPE, BUTTON_CONVERSATION_HEADER_BOTTOM_LAND_SELECTED_CHUNK, BG_CONVERSATION_HEADER_PRO_TILE_LAND,
			BG_CONVERSATION_HEADER_PRO_TILE_LAND_TYPE, BG_CONVERSATION_HEADER_PRO_TILE_LAND_CHUNK, BG_CONVERSATION_HEADER_PRO_RIGHT_LAND,
			BG_CONVERSATION_HEADER_PRO_RIGHT_LAND_TYPE, BG_CONVERSATION_HEADER_PRO_RIGHT_LAND_CHUNK, BG_CONVERSATION_HEADER_PRO_LEFT_LAND,
			BG_CONVERSATION_HEADER_PRO_LEFT_LAND_TYPE, BG_CONVERSATION_HEADER_PRO_LEFT_LAND_CHUNK, IC_CONVERSATION_MORE_OPTIONS_DELETE,
			IC_CONVERSATION_MORE_OPTIONS_SHARE, BG_CONVERSATION_ATTACHMENTS, BG_CONVERSATION_ATTACHMENTS_TYPE, BG_CONVERSATION_ATTACHMENTS_CHUNK,
			IC_CONVERSATION_HEADER_AUDIO, IC_CONVERSATION_HEADER_FILE, IC_CONVERSATION_HEADER_GALLERY, IC_CONVERSATION_HEADER_GEOLOCATION,
			IC_CONVERSATION_HEADER_VIDEO, BG_CONVERSATION_BUBBLE_OPENCHATS, BG_CONVERSATION_BUBBLE_OPENCHATS_TYPE, BG_CONVERSATION_BUBBLE_OPENCHATS_CHUNK,
			BG_CONVERSATION_BUBBLE_OPENCHATS_LAND, BG_CONVERSATION_BUBBLE_OPENCHATS_LAND_TYPE, BG_CONVERSATION_BUBBLE_OPENCHATS_LAND_CHUNK,
			BG_CONVERSATION_CONNECTION_LOST, BG_CONVERSATION_CONNECTION_LOST_TYPE, BG_CONVERSATION_CONNECTION_LOST_CHUNK, BG_CONVERSATION_RECONNECTING,
			BG_CONVERSATION_RECONNECTING_TYPE, BG_CONVERSATION_RECONNECTING_CHUNK, IC_CONVERSATION_CONNECTION_LOST, IC_WHEEL_RECONNECTING,
			BG_CONVERSATION_FOOTER_LAYOUT_LEFT, BG_CONVERSATION_FOOTER_LAYOUT_LEFT_TYPE, BG_CONVERSATION_FOOTER_LAYOUT_LEFT_CHUNK,
			BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE, BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE_TYPE, BG_CONVERSATION_FOOTER_LAYOUT_MIDDLE_CHUNK,
			BG_CONVERSATION_FOOTER_LAYOUT_RIGHT, BG_CONVERSATION_FOOTER_LAYOUT_RIGHT_TYPE, BG_CONVERSATION_FOOTER_LAYOUT_RIGHT_CHUNK, IC_SMILEYS_ENABLED,
			IC_SMILEYS_PRESSED, INPUT_CONVERSATION, INPUT_CONVERSATION_TYPE, INPUT_CONVERSATION_CHUNK, BUTTON_CONVERSATION_FOOTER_SEND_ENABLED,
			BUTTON_CONVERSATION_FOOTER_SEND_ENABLED_TYPE, BUTTON_CONVERSATION_FOOTER_SEND_ENABLED_CHUNK, BUTTON_CONVERSATION_FOOTER_SEND_PRESSED,
			BUTTON_CONVERSATION_FOOTER_SEND_PRESSED_TYPE, BUTTON_CONVERSATION_FOOTER_SEND_PRESSED_CHUNK, BG_CONVERSATION_FOOTER_GOWINGS_BG,
			BG_CONVERSATION_FOOTER_GOWINGS_BG_TYPE, BG_CONVERSATION_FOOTER_GOWINGS_BG_CHUNK, IC_CONVERSATION_LOADING, IC_CONVERSATION_LOADING_MAP,
			BUTTON_CONVERSATION_LOCATION_ERROR_ENABLED, BUTTON_CONVERSATION_LOCATION_ERROR_ENABLED_TYPE, BUTTON_CONVERSATION_LOCATION_ERROR_ENABLED_CHUNK,
			BUTTON_CONVERSATION_LOCATION_ERROR_PRESSED, BUTTON_CONVERSATION_LOCATION_ERROR_PRESSED_TYPE, BUTTON_CONVERSATION_LOCATION_ERROR_PRESSED_CHUNK,
			IC_CONVERSATION_LOCATION_ERROR_RECHARGE, BUTTON_RELOAD_ENABLED, BUTTON_RELOAD_ENABLED_TYPE, BUTTON_RELOAD_ENABLED_CHUNK, BUTTON_RELOAD_PRESSED,
			BUTTON_RELOAD_PRESSED_TYPE, BUTTON_RELOAD_PRESSED_CHUNK, BG_CONVERSATION_ROW_DATE_LEFT, BG_CONVERSATION_ROW_DATE_LEFT_TYPE,
			BG_CONVERSATION_ROW_DATE_LEFT_CHUNK, BG_CONVERSATION_ROW_DATE_RIGHT, BG_CONVERSATION_ROW_DATE_RIGHT_TYPE, BG_CONVERSATION_ROW_DATE_RIGHT_CHUNK,
			BG_CONVERSATION_ROW, BG_CONVERSATION_ROW_TYPE, BG_CONVERSATION_ROW_CHUNK, BG_PHOTO_CONV, BG_PHOTO_CONV_TYPE, BG_PHOTO_CONV_CHUNK, IC_CLIP_LEFT,
			IC_CLIP_RIGHT, IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING01, IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING02, IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING03,
			IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING04, IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING05, IC_CONVERSATION_IMAGE_NOT_FOUND_GOWING06, IC_CONVERSATION_LOCATION_ERROR_GOWING,
			IC_CONVERSATION_IMAGE_LOADING_HQ, IC_CONVERSATION_IMAGE_LOADING_LAND_HQ, IC_CONVERSATION_IMAGE_LOADING_LAND, IC_CONVERSATION_IMAGE_LOADING,
			IC_CONVERSATION_IMAGE_NOT_FOUND_LAND, IC_CONVERSATION_IMAGE_NOT_FOUND, IC_CONVERSATION_AUDIO_CASSETTE_ENABLED, IC_CONVERSATION_AUDIO_CASSETTE_PRESSED,
			IC_CONVERSATION_AUDIO_CASSETTE_NOT_FOUND, IC_CONVERSATION_MAP_ENABLED, IC_CONVERSATION_MAP_PRESSED, IC_CONVERSATION_VIDEO_ENABLED,
			IC_CONVERSATION_VIDEO_PRESSED, IC_CONVERSATION_VIDEO_NOT_FOUND, BG_CONVERSATION_OPEN_CHATS_LAND, BG_CONVERSATION_OPEN_CHATS_LAND_TYPE,
			BG_CONVERSATION_OPEN_CHATS_LAND_CHUNK, BG_SOUND_RECORDER_AND_PLAYER, BG_SOUND_RECORDER_AND_PLAYER_TYPE, BG_SOUND_RECORDER_AND_PLAYER_CHUNK,
			IC_SOUND_REC_BACKGROUND, IC_SOUND_REC_LIGHT, BG_SOUND_COUNTER_NUM_FLIPER, BG_SOUND_COUNTER_NUM_FLIPER_TYPE,
			BG_SOUND_COUNTER_NUM_FLIPER_CHUNK, BG_SOUND_COUNTER_BORDER, BG_SOUND_COUNTER_BORDER_TYPE, BG_SOUND_COUNTER_BORDER_CHUNK,
			BG_SOUND_MENU_VERTICALBAR, BG_SOUND_MENU_VERTICALBAR_TYPE, BG_SOUND_MENU_VERTICALBAR_CHUNK, BG_SOUND_MENU, BG_SOUND_MENU_TYPE,
			BG_SOUND_MENU_CHUNK, BUTTON_SOUND_MENU_BLUE_ENABLED, BUTTON_SOUND_MENU_BLUE_ENABLED_TYPE, BUTTON_SOUND_MENU_BLUE_ENABLED_CHUNK,
			BUTTON_SOUND_MENU_BLUE_PRESSED, BUTTON_SOUND_MENU_BLUE_PRESSED_TYPE, BUTTON_SOUND_MENU_BLUE_PRESSED_CHUNK, BUTTON_SOUND_MENU_DISABLED,
			BUTTON_SOUND_MENU_DISABLED_TYPE, BUTTON_SOUND_MENU_DISABLED_CHUNK, BUTTON_SOUND_MENU_RED_ENABLED, BUTTON_SOUND_MENU_RED_ENABLED_TYPE,
			BUTTON_SOUND_MENU_RED_ENABLED_CHUNK, BUTTON_SOUND_MENU_RED_PRESSED, BUTTON_SOUND_MENU_RED_PRESSED_TYPE, BUTTON_SOUND_MENU_RED_PRESSED_CHUNK,
			BUTTON_SOUND_MENU_VOLUME_CONTROL, BUTTON_SOUND_MENU_VOLUME_CONTROL_TYPE, BUTTON_SOUND_MENU_VOLUME_CONTROL_CHUNK,
			BUTTON_SOUND_MENU_VOLUME_PROGRESSBAR, BUTTON_SOUND_MENU_VOLUME_PROGRESSBAR_TYPE, BUTTON_SOUND_MENU_VOLUME_PROGRESSBAR_CHUNK,
			BUTTON_SOUND_MENU_VOLUME_TOOLTIP, BUTTON_SOUND_MENU_VOLUME_TOOLTIP_TYPE, BUTTON_SOUND_MENU_VOLUME_TOOLTIP_CHUNK, IC_SOUND_MENU_DELETE,
			IC_SOUND_MENU_PLAY, IC_SOUND_MENU_REC, IC_SOUND_MENU_STOP, IMG_SOUND_RECORDER_RECORDER, IC_SOUND_MENU_PAUSE, IC_SOUND_MENU_REWIND,
			IMG_SOUND_VIEWER_TAPE_IRIS, IMG_SOUND_VIEWER_TAPE_WHEEL, IMG_SOUND_VIEWER_TAPE_MASK_GLASS, IMG_SOUND_VIEWER_TAPE_MASK_CASSETTE,
			IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_LEFT, IMG_SOUND_VIEWER_TAPE_WHITEWHEELS_RIGHT, IMG_SOUND_VIEWER_TAPE_BLACKTAPE_LEFT,
			IMG_SOUND_VIEWER_TAPE_BLACKTAPE_RIGHT, IMG_SOUND_VIEWER_TAPE_BACKGROUND, BUTTON_PREVIEW_ENABLED, BUTTON_PREVIEW_ENABLED_TYPE,
			BUTTON_PREVIEW_ENABLED_CHUNK, BUTTON_PREVIEW_PRESSED, BUTTON_PREVIEW_PRESSED_TYPE, BUTTON_PREVIEW_PRESSED_CHUNK, IC_DOWNLOAD, IC_FULLSIZE, IC_SHARE,
			FB_SM_ANGEL, FB_SM_BEER, FB_SM_BLUSH, FB_SM_CONFUSED, FB_SM_CRY, FB_SM_CURLY_LIPS, FB_SM_DEVIL, FB_SM_DREAMER, FB_SM_FROWN,
			FB_SM_GASP, FB_SM_GLASSES, FB_SM_GRIN, FB_SM_GRUMPY, FB_SM_HEART, FB_SM_KIKI, FB_SM_KISS_LOVE, FB_SM_KISS, FB_SM_KK, FB_SM_LOVE,
			FB_SM_PACMAN, FB_SM_ROBOT, FB_SM_SHARK, FB_SM_SLEEP, FB_SM_SMILE, FB_SM_SQUINT, FB_SM_SUNGLASSES, FB_SM_TONGUE, FB_SM_UNSURE, FB_SM_UPSET, FB_SM_WINK, FB_SM_PUTNAM, FB_SM_PENGUIN,
			FB_SM_FORTYFOUR, IC_MENU_PAUSE, IC_PLAY, IC_REPLAY, BG_FORWARD_BUTTONCLIP_ENABLED, BG_FORWARD_BUTTONCLIP_ENABLED_TYPE,
			BG_FORWARD_BUTTONCLIP_ENABLED_CHUNK, BG_FORWARD_BUTTONCLIP_PRESSED, BG_FORWARD_BUTTONCLIP_PRESSED_TYPE, BG_FORWARD_BUTTONCLIP_PRESSED_CHUNK,
			BG_FORWARD_BUTTONCLIP_DISABLED, BG_FORWARD_BUTTONCLIP_DISABLED_TYPE, BG_FORWARD_BUTTONCLIP_DISABLED_CHUNK, IC_FORWARD_CLIP,
			BG_FORWARD_ORB_ENABLED, BG_FORWARD_ORB_ENABLED_TYPE, BG_FORWARD_ORB_ENABLED_CHUNK, BG_FORWARD_ORB_DISABLED, BG_FORWARD_ORB_DISABLED_TYPE,
			BG_FORWARD_ORB_DISABLED_CHUNK, CB_FORWARD_CHECK, CB_FORWARD_UNCHECK, BG_FORWARD_LISTVIEW, BG_FORWARD_LISTVIEW_TYPE, BG_FORWARD_LISTVIEW_CHUNK,
			IC_SETTINGS_GOCHAT_LOGO, IC_SETTINGS_GEARS };
}
