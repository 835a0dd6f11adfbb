/*
 * Turns app events into FlurryAgent analytics calls through stateless static methods. Each
 * reporting method builds a fresh map of string parameters, usually with the current theme number
 * as decimal text, and logs it under a fixed event name. Upload and open events instead append an
 * attachment type to a prefix. Opening an attachment and showing the smiley box start timed events
 * that the matching end or close method stops, so those calls come in pairs. The session methods
 * wrap the agent's session start and end, and two private helpers bucket message lengths and name
 * screen orientations.
 */
package com.brivaria.gochat.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.brivaria.gochat.GtokApplication;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper
{
	/**
	 * Result values callers pass to the upload and open reports; only RESULT_OK and RESULT_CACHED
	 * leave an open-attachment timed event running.
	 */
	public final static String RESULT_OK = "ok";
	public final static String RESULT_ERROR = "error";
	public final static String RESULT_CACHED = "cached";
	public final static String RESULT_NOT_FOUND = "not_found";
	
	/**
	 * Attachment types appended to the event prefixes, so TYPE_IMG yields events named
	 * send_attach_img or open_img.
	 */
	public final static String TYPE_IMG = "img";
	public final static String TYPE_AUD = "aud";
	public final static String TYPE_VID = "vid";
	
	// Event names
	private final static String EVENT_UPLOAD = "send_attach_";
	/**
	 * Prefix of a timed event per attachment type; ending it rebuilds the same name, so the type
	 * must match the one used to start it.
	 */
	private final static String EVENT_OPEN = "open_";
	
	/**
	 * Event names are sent exactly as written; show_smileys is the only one here logged as a timed
	 * event.
	 */
	private final static String EVENT_SMILEYS = "show_smileys";
	private final static String EVENT_IMAGE_FULLSCREEN = "image_fullscreen";
	private final static String EVENT_SAVE_IMAGE = "save_image";
	private final static String EVENT_SEND_MESSAGE = "send_message";
	private final static String EVENT_SEND_IMAGE = "send_image";
	private final static String EVENT_UPLOAD_LOCATION = "send_location";
	private final static String EVENT_OPEN_RIBBON = "open_ribbon";
	private final static String EVENT_BRIVARIA_LOGO = "click_brivaria_logo";
	private final static String EVENT_OPENCHATS = "open_openchats";
	private final static String EVENT_SHARE_FB = "share_fb";
	private final static String EVENT_OPEN_SLIDER_MENU = "open_slider_menu";
	private final static String EVENT_CLOSE_SLIDER_MENU = "close_slider_menu";
	private final static String EVENT_OPEN_OPTIONS_MENU = "open_options_menu";
	private final static String EVENT_CLOSE_OPTIONS_MENU = "close_options_menu";
	private final static String EVENT_CHANGE_AUTOMESSAGES = "activate_automessages";
	private final static String EVENT_OPEN_THEMES = "open_themes";
	private final static String EVENT_APPLY_THEME = "apply_theme";
	private final static String EVENT_OPEN_SETTINGS = "open_settings";
	private final static String EVENT_LOGOUT = "logout";
	private final static String EVENT_CHANGE_SETTING = "change_setting";
	private final static String EVENT_CHANGE_FAVORITE = "change_favorite";
	private final static String EVENT_CLEAR_CHAT = "clear_chat";
	private final static String EVENT_SHARE_CHAT = "share_chat";
	
	/* Menus */
	private final static String EVENT_RENAME_CONTACT = "rename_contact";
	private final static String EVENT_CLOSE_CHAT = "close_chat";
	private final static String EVENT_MUTE_CONTACT = "mute_contact";
	
	// Param names
	private final static String PARAM_RESULT = "result";
	/**
	 * Parameter keys are sent with their casing as written, so editing one changes the parameter
	 * name in the reported data.
	 */
	private final static String PARAM_THEME = "theme";
	private final static String PARAM_DURATION = "duration";
	private final static String PARAM_RETRY = "retry";
	private final static String PARAM_LENGTH = "Length";
	private final static String PARAM_FAVORITE = "Favorite";
	private final static String PARAM_PENDING = "Pending";
	private final static String PARAM_ACTIVITY_NAME = "activity_name";
	private final static String PARAM_UNREAD = "Unread messages";
	private final static String PARAM_NUM_CONVS = "Num conversations";
	private final static String PARAM_TYPE = "Type";
	private final static String PARAM_ORIENTATION = "Orientation";
	private final static String PARAM_TRIGGER = "Trigger";
	private final static String PARAM_SOURCE = "Source";
	private final static String PARAM_ACTION = "action";
	private final static String PARAM_INSTALLED = "installed";
	private final static String PARAM_NAME = "name";
	
	// Values
	public final static String VALUE_SLIDER = "Slider";
	/**
	 * Values callers pass as source, action or trigger strings; the ribbon and openchats reports
	 * choose among some of them from their boolean arguments.
	 */
	public final static String VALUE_CONTEXT_MENU = "Context Menu";
	public final static String VALUE_OPTIONS_MENU = "Options Menu";
	public final static String VALUE_HW_BUTTON = "HW Button";
	public final static String VALUE_CAMERA_BUTTON = "Camera Button";
	public final static String VALUE_GALLERY_BUTTON = "Gallery Button";
	public final static String VALUE_TOUCH_OUT = "Touch Out";
	public final static String VALUE_CONVERSATION = "Conversation";
	public final static String VALUE_LOGIN = "Login";
	public final static String VALUE_FRIENDLIST = "Friendlist";
	public final static String VALUE_SHARE = "Share";
	public final static String VALUE_YES = "Yes";
	public final static String VALUE_NO = "No";
	public final static String VALUE_CLICK = "Click";
	public final static String VALUE_DRAG = "Drag";
	public final static String VALUE_SCROLL = "Scroll";
	public final static String VALUE_REVERT = "revert";
	public final static String VALUE_RENAME = "rename";
	
	/**
	 * Ways the openchats view is opened; onOpenchats sends the constant's name, such as
	 * DRAWER_TAP, as the Type parameter.
	 */
	public enum ValueOpenchats{BUBBLE, DRAWER_DRAG, DRAWER_TAP};
	
	// Constants
	private static int[] MESSAGE_LENGTHS = {0, 10, 20, 30, 40, 50, 60};
	/**
	 * Labels paired by index with the lower bounds in MESSAGE_LENGTHS; classify needs both arrays
	 * the same length and the bounds ascending.
	 */
	private static String[] MESSAGE_LENGTHS_STR = {"0-9", "10-19", "20-29", "30-39", "40-49", "50-59", "60+"};

	/**
	 * Does nothing when type or result is null. Images carry the retry flag and no duration, every
	 * other type carries the duration and no retry flag, and the theme is always sent.
	 */
	public static void sendUploadReport(String type, String result, boolean retry, int duration, int theme)
	{
		if(type!=null && result!=null)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(PARAM_RESULT, result);
			params.put(PARAM_THEME, ""+theme);
			
			if(!type.equals(TYPE_IMG))
			{
				params.put(PARAM_DURATION, ""+duration);
			}
			
			if(type.equals(TYPE_IMG))
			{
				// The retry flag is only reported for images
				params.put(PARAM_RETRY, ""+retry);
			}
			
			FlurryAgent.logEvent(EVENT_UPLOAD+type, params);
		}
	}
	
	/**
	 * Starts a timed open event for the type, and does nothing when type or result is null. Any
	 * result other than ok or cached ends the event at once; otherwise the caller later ends it
	 * through endOpenAttachmentReport with the same type.
	 */
	public static void openAttachmentReport(String type, String result, int theme)
	{
		if(type!=null && result!=null)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(PARAM_RESULT, result);	
			params.put(PARAM_THEME, ""+theme);
			
			FlurryAgent.logEvent(EVENT_OPEN+type, params, true);
			if(!result.equals(RESULT_OK) && !result.equals(RESULT_CACHED))
			{
				endOpenAttachmentReport(type);
			}
		}
	}
	
	public static void endOpenAttachmentReport(String type)
	{
		if(type!=null)
		{
			FlurryAgent.endTimedEvent(EVENT_OPEN+type);
		}
	}
	
	/**
	 * Starts the timed smiley-box event with the theme; closeSmileysBox ends it.
	 */
	public static void openSmileysBox(int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		
		FlurryAgent.logEvent(EVENT_SMILEYS, params, true);
	}
	
	public static void closeSmileysBox()
	{
		FlurryAgent.endTimedEvent(EVENT_SMILEYS);
	}
	
	public static void onImageFullscreen()
	{
		FlurryAgent.logEvent(EVENT_IMAGE_FULLSCREEN);
	}
	
	public static void onSaveImage()
	{
		FlurryAgent.logEvent(EVENT_SAVE_IMAGE);
	}
	
	/**
	 * Booleans are sent as true or false text; for example a 25-character message is reported with
	 * Length 20-29.
	 */
	public static void onMessageSent(int messageLength, boolean favorite, boolean pending, int newOrientation, int theme)
	{
		Map<String, String> params = new HashMap<String, String>();
		
		params.put(PARAM_LENGTH, classify(messageLength, MESSAGE_LENGTHS, MESSAGE_LENGTHS_STR));
		params.put(PARAM_FAVORITE, "" + favorite);
		params.put(PARAM_PENDING, "" + pending);
		params.put(PARAM_ORIENTATION, orientationToString(newOrientation));
		params.put(PARAM_THEME, ""+theme);
		
		FlurryAgent.logEvent(EVENT_SEND_MESSAGE, params);
	}
	
	/**
	 * Starts from the last label and walks the bounds from the second one, taking the label before
	 * the first bound the value is below; values under the first bound get the first label. With
	 * the message arrays, 25 stops at bound 30 and gives 20-29, 75 passes every bound and keeps
	 * 60+, and -3 gives 0-9. An empty valuesArray throws ArrayIndexOutOfBoundsException.
	 */
	private static String classify(int value, int[] valuesArray, String[] labelsArray){
		String label = "";
		
		if(value >= valuesArray[0]){
			label = labelsArray[valuesArray.length-1];
			for(int i=1; i<valuesArray.length; i++){
				if(value < valuesArray[i]){
					label = labelsArray[i-1];
					break;
				}
			}
		}
		else{
			label = labelsArray[0];
		}
		return label;
	}
	
	/**
	 * Any value other than the three listed constants, such as ORIENTATION_UNDEFINED, is reported
	 * as Undefined.
	 */
	private static String orientationToString(int newOrientation){
		String o = "Undefined";
		switch(newOrientation){
		case Configuration.ORIENTATION_LANDSCAPE:
			o = "Landscape";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			o = "Portrait";
			break;
		case Configuration.ORIENTATION_SQUARE:
			o = "Square";
			break;
		}
		return o;
	}
	
	/**
	 * Sets agent logging and coarse, medium-power location criteria before starting the session
	 * with the API key held by the GtokApplication instance; onEndSession ends the session for the
	 * same Context.
	 */
	public static void onStartSession(Context parent)
	{
		FlurryAgent.setLogLevel(Log.VERBOSE);
		FlurryAgent.setLogEnabled(false);
		
		// Extra configuration
		Criteria locationCriteria = new Criteria();
		locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		locationCriteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		FlurryAgent.setLocationCriteria(locationCriteria);
		
		FlurryAgent.onStartSession(parent, GtokApplication.getInstance().getFlurryAPIKey());
	}
	
	public static void onEndSession(Context parent)
	{
		FlurryAgent.onEndSession(parent);
	}
	
	/**
	 * Keys here are literals, and source is lower-case while other events use the key Source.
	 */
	public static void onSendLocation(String id_source, int theme)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("source", id_source);
		params.put("theme", ""+theme);
		FlurryAgent.logEvent(EVENT_UPLOAD_LOCATION, params);
	}
	
	public static void onOpenRibbon(boolean byClick, boolean fromLogin, int theme)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(PARAM_TRIGGER, byClick? VALUE_CLICK : VALUE_DRAG);
		params.put(PARAM_SOURCE, fromLogin? VALUE_LOGIN : VALUE_FRIENDLIST);
		params.put(PARAM_THEME, ""+theme);
		
		FlurryAgent.logEvent(EVENT_OPEN_RIBBON, params);
	}
	
	public static void onClickBrivariaLogo()
	{
		FlurryAgent.logEvent(EVENT_BRIVARIA_LOGO);
	}
	
	/**
	 * A null type throws NullPointerException at toString before anything is logged.
	 */
	public static void onOpenchats(int numConvs, boolean hasUnread, ValueOpenchats type, int orientation, int theme)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(PARAM_NUM_CONVS, ""+numConvs);
		params.put(PARAM_UNREAD, hasUnread? VALUE_YES : VALUE_NO);
		params.put(PARAM_TYPE, type.toString());
		params.put(PARAM_ORIENTATION, orientationToString(orientation));
		params.put(PARAM_THEME, ""+theme);
		
		FlurryAgent.logEvent(EVENT_OPENCHATS, params);
	}
	
	public static void onSendImage(String source, int theme) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		params.put(PARAM_SOURCE, source);
		
		FlurryAgent.logEvent(EVENT_SEND_IMAGE, params);
	}
	
	public static void onFBShare(int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		
		FlurryAgent.logEvent(EVENT_SHARE_FB, params);
	}
	
	public static void onSliderMenuOpen(int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		
		FlurryAgent.logEvent(EVENT_OPEN_SLIDER_MENU, params);
	}
	
	/**
	 * The action string is stored as given, along with the theme.
	 */
	public static void onSliderMenuClose(int theme, String action)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		params.put(PARAM_ACTION, action);
		
		FlurryAgent.logEvent(EVENT_CLOSE_SLIDER_MENU, params);
	}
	
	/**
	 * Open and close options-menu events send the same three parameters, with value stored under
	 * the Source key.
	 */
	public static void onOptionsMenuOpen(String activityName, String value, int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		params.put(PARAM_ACTIVITY_NAME, activityName);
		params.put(PARAM_SOURCE, value);
		
		FlurryAgent.logEvent(EVENT_OPEN_OPTIONS_MENU, params);
	}
	
	public static void onOptionsMenuClose(String activityName, String value, int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		params.put(PARAM_ACTIVITY_NAME, activityName);
		params.put(PARAM_SOURCE, value);
		
		FlurryAgent.logEvent(EVENT_CLOSE_OPTIONS_MENU, params);
	}
	
	public static void onAutomessagesChanged(String action)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_ACTION, action);
		
		FlurryAgent.logEvent(EVENT_CHANGE_AUTOMESSAGES, params);
	}
	
	public static void onThemesOptionClick(boolean hasPluginInstalled, int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		params.put(PARAM_INSTALLED, ""+hasPluginInstalled);
		
		FlurryAgent.logEvent(EVENT_OPEN_THEMES, params);
	}
	
	/**
	 * Sends only the theme number, under the same key the other events use for it.
	 */
	public static void onApplyTheme(int appliedTheme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+appliedTheme);
		
		FlurryAgent.logEvent(EVENT_APPLY_THEME, params);
	}
	
	public static void onSettingsOptionClick(int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		
		FlurryAgent.logEvent(EVENT_OPEN_SETTINGS, params);
	}
	
	public static void onLogoutOptionClick(int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		
		FlurryAgent.logEvent(EVENT_LOGOUT, params);
	}
	
	public static void onSettingChanged(String settingName, int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		params.put(PARAM_NAME, settingName);
		
		FlurryAgent.logEvent(EVENT_CHANGE_SETTING, params);
	}
	
	public static void onFavoriteChange(String source, int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		params.put(PARAM_SOURCE, source);
		
		FlurryAgent.logEvent(EVENT_CHANGE_FAVORITE, params);
	}
	
	/**
	 * Clearing and sharing a chat are logged without parameters.
	 */
	public static void onClearChat(){
		FlurryAgent.logEvent(EVENT_CLEAR_CHAT);
	}
	
	public static void onShareChat(){
		FlurryAgent.logEvent(EVENT_SHARE_CHAT);
	}
	
	/**
	 * Rename, close and mute events each log the theme plus one caller string, under the action
	 * key for renames and the Source key otherwise.
	 */
	public static void onContactRename(String action, int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		params.put(PARAM_ACTION, action);
		
		FlurryAgent.logEvent(EVENT_RENAME_CONTACT, params);
	}
	
	public static void onCloseChat(String source, int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		params.put(PARAM_SOURCE, source);
		
		FlurryAgent.logEvent(EVENT_CLOSE_CHAT, params);
	}
	
	public static void onContactMute(String source, int theme)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(PARAM_THEME, ""+theme);
		params.put(PARAM_SOURCE, source);
		
		FlurryAgent.logEvent(EVENT_MUTE_CONTACT, params);
	}
}
