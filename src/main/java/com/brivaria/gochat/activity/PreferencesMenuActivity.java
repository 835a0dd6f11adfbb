/*
 * Builds the settings screen. onCreate inflates the preference layout and binds each preference to
 * a key in the private PREFERENCES SharedPreferences file. It seeds each shown state either from
 * that file or from static flags on GtokApplication, then registers one listener per preference.
 * Change listeners commit the new value straight back and pass the key and current theme to
 * FlurryHelper.onSettingChanged; some also push the value into GtokApplication so the running app
 * sees it at once. Click listeners open confirmation or information dialogs, and the three delete
 * helpers reach the contact list through GtokApplication.
 */
package com.brivaria.gochat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.R;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.dialog.SpiralAlertDialog;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.tools.ResourceUtils;

/**
 * Every preference field below is filled only in onCreate, and the anonymous listeners reach them
 * through this instance, so they are non-null by the time any listener fires.
 */
public class PreferencesMenuActivity extends PreferenceActivity {

	/**
	 * Set in onCreate before the colour and size labels are built from it.
	 */
	protected Resources mResources;
	// keys
	public static final String NOTIFICATION = "notification";
	public static final String SOUND = "sound";
	public static final String VIBRATE = "vibrate";
	public static final String LIGHT = "light";
	public static final String LIGHT_COLOR = "light_color";
	public static final String CONV_TEXT_SIZE = "conv_size_chats";
	public static final String VIBRATE_NUDGE = "nudge";
	public static final String SOUND_FAVORITES = "sound_favorites";
	public static final String VIBRATE_FAVORITES = "vibrate_favorites";
	public static final String LIGHT_FAVORITES = "light_favorites";
	public static final String LIGHT_COLOR_FAVORITES = "light_color_favorites";
	public static final String SHOW_GROUPS = "groupsmode";
	public static final String SHOW_OFFLINE = "show_offline";
	public static final String MULTILINE = "multiline";
	public static final String OPEN_CHATS = "open_chats";
	public static final String FAVORITES = "favorites";
	public static final String NOTIFICATION_OFFLINE = "notification_offline";
	public static final String NOTIFICATION_ALL_ONLINE = "notification_all_online";
	public static final String NOTIFICATION_ALL_OFFLINE = "notification_all_offline";
	public static final String NOTIFICATION_ONLINE = "notification_online";
	public static final String BATTERY_SAVE = "battery_save";
	public static final String WIDGET_NOTIFY_FAVORITES = "widget_notify_favorites";
	public static final String LOGIN_AT_BOOT = "login_at_boot";
	public static final String ANIMATE_LIST = "animate_list";
	public static final String AUTO_CAPS = "auto_caps";
	public static final String ASKED_INSTALL_FACEBOOK_APP = "asked_install_fb_app";
	public static final String SAVE_LOGS = "save_logs";
	/**
	 * The delete, licence and about keys are CharSequence because they only feed findPreference,
	 * which takes a CharSequence; onSettingChanged gets them through toString().
	 */
	public static final CharSequence DELETE_CACHE = "delete_cache";
	private static final CharSequence DELETE_FAVORITES = "delete_favorites";
	private static final CharSequence DELETE_LOGS = "delete_logs";
	private static final CharSequence DELETE_ALIASES = "delete_aliases";
	private static final CharSequence LICENSES = "licenses";
	private static final CharSequence ABOUT = "about";
	public static final String PRIVACY_POLICY = "privacy_policy";

	public static final boolean DEFAULT_SHOW_OFFLINE = false;
	public static final boolean DEFAULT_SHOW_OPEN_CHATS = false;
	public static final boolean DEFAULT_SHOW_GROUPS = true;
	public static final boolean DEFAULT_SHOW_FAVORITES = true;

	/**
	 * Point sizes offered for conversation text. Their float-to-string forms become the list's
	 * entry values and must match what setValue builds from the stored float, so any size changed
	 * here must still convert to the same string both ways.
	 */
	public static final float TEXT_VERY_SMALL = 12f;
	public static final float TEXT_SMALL = 13f;
	public static final float TEXT_DEFAULT = 15f;
	public static final float TEXT_BIG = 17f;
	public static final float TEXT_VERY_BIG = 20f;

	public static final boolean DEFAULT_ANIMATE_LIST = false;

	private CheckBoxPreference mNotification;
	private RingtonePreference mSound;
	private RingtonePreference mSoundFavorites;
	private CheckBoxPreference mVibrate;
	private CheckBoxPreference mVibrateFavorites;
	private CheckBoxPreference mLight;
	private CheckBoxPreference mLightFavorites;
	private ListPreference mLightColor;
	private ListPreference mLightColorFavorites;
	private ListPreference mConvTextSize;
	private CheckBoxPreference mShowGroups;
	private CheckBoxPreference mFavorites;
	private CheckBoxPreference mShowOffline;
	private CheckBoxPreference mNotificationOffline;
	private CheckBoxPreference mNotificationOnline;
	private CheckBoxPreference mWidgetNotifyFavorites;
	private CheckBoxPreference mLoginAtBoot;
	private CheckBoxPreference mAnimateList;
	private CheckBoxPreference mSaveLogs;
	private Preference mDeleteCache;
	private Preference mDeleteFavorites;
	private Preference mDeleteLogs;
	private Preference mDeleteAliases;
	private Preference mLicenses;
	private Preference mAbout;
	private Preference mPrivacyPolicy;
	/**
	 * Named file opened with MODE_PRIVATE in onCreate. Every change listener commits to it, and
	 * most checkbox and list seeds are read from it.
	 */
	protected SharedPreferences mSharedPrefs;
	private GtokApplication mApp;
	/**
	 * File name made from the package name plus ".PREFERENCES"; pointing this at another name
	 * would leave every setting on this screen at its default.
	 */
	public static final String PREFERENCES = GtokApplication.PACKAGE_NAME
			+ ".PREFERENCES";

	/**
	 * The preference ListView, styled at the end of onCreate.
	 */
	private ListView mList;

	@Override
	protected void onCreate(Bundle icicle) {
		// requestWindowFeature has to run before any content is set, so it comes before
		// super.onCreate and addPreferencesFromResource; setFeatureInt then installs the custom
		// title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(icicle);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.preferences_title_bar);
		mApp = GtokApplication.getInstance();
		addPreferencesFromResource(R.layout.activity_preferences);
		// Runs after the custom title is installed, so the title container it looks up is already
		// in the window.
		removeTitleBarPaddings();
		mResources = getResources();
		mSharedPrefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// Each block follows one pattern: find the preference by key, seed its checked state or
		// value from mSharedPrefs with a default (true for most switches), then register a
		// listener that commits the new value and returns true so the widget accepts the change.
		mNotification = (CheckBoxPreference) findPreference(NOTIFICATION);
		mNotification.setChecked(mSharedPrefs.getBoolean(NOTIFICATION, true));
		// The summary is set from the stored state here and again in the listener, because
		// toggling the checkbox does not update this text by itself.
		if (mNotification.isChecked()) {
			mNotification.setSummary(getResources().getString(R.string.active));
		} else {
			mNotification.setSummary(getResources()
					.getString(R.string.inactive));
		}
		mNotification
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {
						// commit() writes the file synchronously on the UI thread before the
						// summary text is switched.
						mSharedPrefs.edit()
								.putBoolean(NOTIFICATION, (Boolean) newValue)
								.commit();
						Boolean on = (Boolean) newValue;
						if (on)
							mNotification.setSummary(getResources().getString(
									R.string.active));
						else
							mNotification.setSummary(getResources().getString(
									R.string.inactive));
						FlurryHelper.onSettingChanged(NOTIFICATION,
								GtokApplication.currentTheme);
						return true;
					}
				});
		mNotificationOnline = (CheckBoxPreference) findPreference(NOTIFICATION_ONLINE);
		mNotificationOnline.setChecked(mSharedPrefs.getBoolean(
				NOTIFICATION_ONLINE, true));
		mNotificationOnline
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {
						mSharedPrefs
								.edit()
								.putBoolean(NOTIFICATION_ONLINE, (Boolean) newValue)
								.commit();
						FlurryHelper.onSettingChanged(NOTIFICATION_ONLINE,
								GtokApplication.currentTheme);
						return true;
					}
				});
		mNotificationOffline = (CheckBoxPreference) findPreference(NOTIFICATION_OFFLINE);
		mNotificationOffline.setChecked(mSharedPrefs.getBoolean(
				NOTIFICATION_OFFLINE, true));
		mNotificationOffline
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {
						mSharedPrefs
								.edit()
								.putBoolean(NOTIFICATION_OFFLINE,
										(Boolean) newValue).commit();
						FlurryHelper.onSettingChanged(NOTIFICATION_OFFLINE,
								GtokApplication.currentTheme);
						return true;
					}
				});
		mVibrate = (CheckBoxPreference) findPreference(VIBRATE);
		mVibrate.setChecked(mSharedPrefs.getBoolean(VIBRATE, true));
		mVibrate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				mSharedPrefs.edit().putBoolean(VIBRATE, (Boolean) newValue)
						.commit();
				FlurryHelper.onSettingChanged(VIBRATE,
						GtokApplication.currentTheme);
				return true;
			}
		});
		mLight = (CheckBoxPreference) findPreference(LIGHT);
		mLight.setChecked(mSharedPrefs.getBoolean(LIGHT, true));
		mLight.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				mSharedPrefs.edit().putBoolean(LIGHT, (Boolean) newValue).commit();
				FlurryHelper.onSettingChanged(LIGHT,
						GtokApplication.currentTheme);
				return true;
			}
		});
		// Colour entry values are the decimal strings of ARGB ints, so they sort by index, not by
		// number. The listener parses them back with Integer.parseInt and stores an int. The two
		// arrays stay parallel: index i of colorValues and colorLabels describe the same colour.
		mLightColor = (ListPreference) findPreference(LIGHT_COLOR);
		CharSequence[] colorValues = new CharSequence[7];
		colorValues[0] = Color.WHITE + "";
		colorValues[1] = Color.BLUE + "";
		colorValues[2] = Color.CYAN + "";
		colorValues[3] = Color.RED + "";
		colorValues[4] = Color.GREEN + "";
		colorValues[5] = Color.MAGENTA + "";
		colorValues[6] = Color.YELLOW + "";
		// Display names line up with colorValues by index. MAGENTA is shown under the "pink"
		// label.
		CharSequence[] colorLabels = new CharSequence[7];
		colorLabels[0] = mResources.getString(R.string.white);
		colorLabels[1] = mResources.getString(R.string.blue);
		colorLabels[2] = mResources.getString(R.string.cyan);
		colorLabels[3] = mResources.getString(R.string.red);
		colorLabels[4] = mResources.getString(R.string.green);
		colorLabels[5] = mResources.getString(R.string.pink);
		colorLabels[6] = mResources.getString(R.string.yellow);
		mLightColor.setEntries(colorLabels);
		mLightColor.setEntryValues(colorValues);
		// Worked example: with nothing stored, getInt returns Color.GREEN, whose string
		// "-16711936" equals colorValues[4], so green shows as selected. A stored int that is not
		// in colorValues leaves no entry selected.
		mLightColor.setValue("" + mSharedPrefs.getInt(LIGHT_COLOR,
				Color.GREEN));
		mLightColor
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// newValue is the chosen entry value string, e.g. "-1" for white. It is
						// parsed back to an int so LIGHT_COLOR holds the same ARGB int as
						// Color.WHITE.
						mSharedPrefs
								.edit()
								.putInt(LIGHT_COLOR,
										Integer.parseInt(((CharSequence) newValue)
												.toString())).commit();
						FlurryHelper.onSettingChanged(LIGHT_COLOR,
								GtokApplication.currentTheme);
						return true;
					}
				});
		// The size list pairs five labels with five values by index; both arrays must keep the
		// same length and order.
		mConvTextSize = (ListPreference) findPreference(CONV_TEXT_SIZE);
		String[] sizeValues = new String[5];
		// Float-to-string gives "12.0", "13.0", "15.0", "17.0" and "20.0". The seed below builds
		// its string the same way, so a stored 15.0f becomes "15.0" and selects the default entry.
		sizeValues[0] = TEXT_VERY_SMALL + "";
		sizeValues[1] = TEXT_SMALL + "";
		sizeValues[2] = TEXT_DEFAULT + "";
		sizeValues[3] = TEXT_BIG + "";
		sizeValues[4] = TEXT_VERY_BIG + "";
		CharSequence[] sizeEntries = new CharSequence[5];
		sizeEntries[0] = mResources.getString(R.string.very_small);
		sizeEntries[1] = mResources.getString(R.string.small);
		sizeEntries[2] = mResources.getString(R.string.default_str);
		sizeEntries[3] = mResources.getString(R.string.big);
		sizeEntries[4] = mResources.getString(R.string.very_big);
		mConvTextSize.setEntries(sizeEntries);
		mConvTextSize.setEntryValues(sizeValues);
		mConvTextSize.setValue(""
				+ mSharedPrefs.getFloat(CONV_TEXT_SIZE, TEXT_DEFAULT));
		mConvTextSize
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The value is parsed twice: once for the stored float and once for
						// mApp.mConversationTextSize. setConversationDateSize is called afterwards
						// so it sees the new size.
						mSharedPrefs
								.edit()
								.putFloat(CONV_TEXT_SIZE,
										Float.parseFloat(((CharSequence) newValue)
												.toString())).commit();
						mApp.mConversationTextSize = Float.parseFloat(((CharSequence) newValue)
								.toString());
						mApp.setConversationDateSize();
						FlurryHelper.onSettingChanged(CONV_TEXT_SIZE,
								GtokApplication.currentTheme);
						return true;
					}
				});
		// Ringtone preferences get no seed from mSharedPrefs. newValue is the chosen ringtone's
		// URI as a string and is saved as-is.
		mSound = (RingtonePreference) findPreference(SOUND);
		mSound.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				mSharedPrefs.edit().putString(SOUND, (String) newValue).commit();
				FlurryHelper.onSettingChanged(SOUND,
						GtokApplication.currentTheme);
				return true;
			}
		});
		mSoundFavorites = (RingtonePreference) findPreference(SOUND_FAVORITES);
		mSoundFavorites
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {
						mSharedPrefs.edit()
								.putString(SOUND_FAVORITES, (String) newValue)
								.commit();
						FlurryHelper.onSettingChanged(SOUND_FAVORITES,
								GtokApplication.currentTheme);
						return true;
					}
				});
		mVibrateFavorites = (CheckBoxPreference) findPreference(VIBRATE_FAVORITES);
		mVibrateFavorites.setChecked(mSharedPrefs.getBoolean(
				VIBRATE_FAVORITES, true));
		mVibrateFavorites
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {
						mSharedPrefs
								.edit()
								.putBoolean(VIBRATE_FAVORITES, (Boolean) newValue)
								.commit();
						FlurryHelper.onSettingChanged(VIBRATE_FAVORITES,
								GtokApplication.currentTheme);
						return true;
					}
				});
		mLightFavorites = (CheckBoxPreference) findPreference(LIGHT_FAVORITES);
		mLightFavorites.setChecked(mSharedPrefs.getBoolean(LIGHT_FAVORITES,
				true));
		mLightFavorites
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {
						mSharedPrefs
								.edit()
								.putBoolean(LIGHT_FAVORITES, (Boolean) newValue)
								.commit();
						FlurryHelper.onSettingChanged(LIGHT_FAVORITES,
								GtokApplication.currentTheme);
						return true;
					}
				});
		// Reuses the same colorLabels and colorValues as LIGHT_COLOR, so both lists offer
		// identical choices and store ints in the same form.
		mLightColorFavorites = (ListPreference) findPreference(LIGHT_COLOR_FAVORITES);
		mLightColorFavorites.setEntries(colorLabels);
		mLightColorFavorites.setEntryValues(colorValues);
		mLightColorFavorites.setValue("" + mSharedPrefs.getInt(
				LIGHT_COLOR_FAVORITES, Color.GREEN));
		mLightColorFavorites
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						mSharedPrefs
								.edit()
								.putInt(LIGHT_COLOR_FAVORITES,
										Integer.parseInt(((CharSequence) newValue)
												.toString())).commit();
						FlurryHelper.onSettingChanged(LIGHT_COLOR_FAVORITES,
								GtokApplication.currentTheme);
						return true;
					}
				});
		// SAVE_LOGS defaults to true when nothing is stored yet.
		mSaveLogs = (CheckBoxPreference) findPreference(SAVE_LOGS);
		mSaveLogs.setChecked(mSharedPrefs.getBoolean(SAVE_LOGS, true));
		mSaveLogs.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				mSharedPrefs.edit().putBoolean(SAVE_LOGS, (Boolean) newValue)
						.commit();
				FlurryHelper.onSettingChanged(SAVE_LOGS,
						GtokApplication.currentTheme);
				return true;
			}
		});
		// All four delete entries show a yes/no AlertDialog, and only the yes button acts.
		// Returning false from onPreferenceClick leaves the click unconsumed, so the preference's
		// default click handling still runs.
		mDeleteCache = findPreference(DELETE_CACHE);
		mDeleteCache
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PreferencesMenuActivity.this);
						builder.setTitle(mResources
								.getString(R.string.are_you_sure))
								.setMessage(
										mResources
												.getString(R.string.delete_cache))
								.setCancelable(true)
								.setPositiveButton(
										mResources.getString(R.string.yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Runs all three helpers in turn. Aliases and
												// favorites are cleared at once, while deleteLogs
												// hands its database work to a background thread, so
												// log removal may finish after this handler returns.
												// The event is reported only after yes, never when
												// the dialog is cancelled.
												PreferencesMenuActivity.this
														.deleteAliases();
												PreferencesMenuActivity.this
														.deleteLogs();
												PreferencesMenuActivity.this
														.deleteFavorites();
												FlurryHelper
														.onSettingChanged(
																DELETE_CACHE
																		.toString(),
																GtokApplication.currentTheme);
											}
										})
								.setNegativeButton(
										mResources.getString(R.string.no),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Cancelling only closes the dialog;
												// setCancelable(true) lets the back key do the same.
												dialog.cancel();
											}
										});
						builder.create().show();
						return false;
					}
				});
		mDeleteFavorites = findPreference(DELETE_FAVORITES);
		mDeleteFavorites
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PreferencesMenuActivity.this);
						builder.setTitle(
								mResources
										.getString(R.string.are_you_sure))
								.setMessage(
										mResources
												.getString(R.string.delete_favorites))
								.setCancelable(true)
								.setPositiveButton(
										mResources.getString(R.string.yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												PreferencesMenuActivity.this
														.deleteFavorites();
												FlurryHelper
														.onSettingChanged(
																DELETE_FAVORITES
																		.toString(),
																GtokApplication.currentTheme);
											}
										})
								.setNegativeButton(
										mResources.getString(R.string.no),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						builder.create().show();
						return false;
					}
				});
		mDeleteLogs = findPreference(DELETE_LOGS);
		mDeleteLogs
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PreferencesMenuActivity.this);
						builder.setTitle(mResources
								.getString(R.string.are_you_sure))
								.setMessage(
										mResources
												.getString(R.string.delete_logs))
								.setCancelable(true)
								.setPositiveButton(
										mResources.getString(R.string.yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												PreferencesMenuActivity.this
														.deleteLogs();
												FlurryHelper
														.onSettingChanged(
																DELETE_LOGS
																		.toString(),
																GtokApplication.currentTheme);
											}
										})
								.setNegativeButton(
										mResources.getString(R.string.no),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						builder.create().show();
						return false;
					}
				});
		mDeleteAliases = findPreference(DELETE_ALIASES);
		mDeleteAliases
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PreferencesMenuActivity.this);
						builder.setTitle(mResources
								.getString(R.string.are_you_sure))
								.setMessage(
										mResources
												.getString(R.string.delete_aliases))
								.setCancelable(true)
								.setPositiveButton(
										mResources.getString(R.string.yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												PreferencesMenuActivity.this
														.deleteAliases();
												FlurryHelper
														.onSettingChanged(
																DELETE_ALIASES
																		.toString(),
																GtokApplication.currentTheme);
											}
										})
								.setNegativeButton(
										mResources.getString(R.string.no),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						builder.create().show();
						return false;
					}
				});
		mLicenses = findPreference(LICENSES);
		mLicenses
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Text-only dialog built from string resources with an empty OK listener.
						// It passes -1 and null where the About dialog passes a second button
						// label and listener.
						SpiralAlertDialog dialog = new SpiralAlertDialog(
								PreferencesMenuActivity.this,
								R.string.licenses_title,
								R.string.licencias,
								R.string.ok, 
								new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                }
			            }, -1, null);
						dialog.show();
						FlurryHelper.onSettingChanged(LICENSES.toString(),
								GtokApplication.currentTheme);
						return false;
					}
				});
		mAbout = findPreference(ABOUT);
		mAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				View view;
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.dialog_about, null);
				WebView text = (WebView) view.findViewById(R.id.text);
				// The raw HTML resource is read into a string and loaded as UTF-8 text/html
				// through loadDataWithBaseURL, which gives relative references in it a base to
				// resolve against.
				String htmldata = ResourceUtils.loadResToString(
						R.raw.thanks, PreferencesMenuActivity.this);
				text.loadDataWithBaseURL("http://www.vendor.example",
						htmldata, "text/html", "UTF-8", null);
				// The transparent background lets the dialog's backdrop show through. setLayerType
				// exists only from API 11, hence the SDK_INT check before the WebView is switched
				// to software rendering.
				text.setBackgroundColor(Color.TRANSPARENT);
				if (GtokApplication.SDK_INT >= 11)
					text.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				ImageButton boton = (ImageButton) view.findViewById(R.id.brivaria);
				
			    // The logo button sends an ACTION_VIEW intent for a fixed address to whatever
			    // activity handles it.
			    boton.setOnClickListener(new View.OnClickListener() {

			        @Override
			        public void onClick(View v) {
			            Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.vendor.example"));
				        startActivity(intent);
			        }
			    });
			    SpiralAlertDialog dialog = new SpiralAlertDialog(
						PreferencesMenuActivity.this, R.string.about_title,
						view,
						R.string.ok, 
						new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                }
	            }, R.string.cool, new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                }
	            });
				dialog.show();
				FlurryHelper.onSettingChanged(ABOUT.toString(),
						GtokApplication.currentTheme);
				return false;
			}
		});
		mShowGroups = (CheckBoxPreference) findPreference(SHOW_GROUPS);
		// The groups, favorites and offline checkboxes are seeded from static flags on
		// GtokApplication instead of mSharedPrefs. Their listeners update both the flag and the
		// file.
		mShowGroups.setChecked(GtokApplication.showGroups);
		mShowGroups
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						GtokApplication.showGroups = (Boolean) newValue;
						mSharedPrefs.edit()
								.putBoolean(SHOW_GROUPS, GtokApplication.showGroups)
								.commit();
						// Turning groups off disables and unchecks favorites. Calling setChecked
						// does not fire mFavorites' change listener, so
						// GtokApplication.showFavorites keeps its value. For example, with
						// showFavorites true, groups off shows favorites unchecked, and groups on
						// again re-checks it.
						if (!GtokApplication.showGroups) {
							mFavorites.setEnabled(false);
							mFavorites.setChecked(false);
						} else {
							mFavorites.setEnabled(true);
							mFavorites.setChecked(GtokApplication.showFavorites);
						}
						FlurryHelper.onSettingChanged(SHOW_GROUPS,
								GtokApplication.currentTheme);
						return true;
					}
				});
		mFavorites = (CheckBoxPreference) findPreference(FAVORITES);
		mFavorites.setChecked(GtokApplication.showFavorites);
		mFavorites
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Keeps the user's own favorites choice in the static flag, which the
						// groups listener reads when it re-enables this checkbox.
						GtokApplication.showFavorites = (Boolean) newValue;
						mSharedPrefs
								.edit()
								.putBoolean(FAVORITES,
										GtokApplication.showFavorites)
								.commit();
						FlurryHelper.onSettingChanged(FAVORITES,
								GtokApplication.currentTheme);
						return true;
					}
				});
		mShowOffline = (CheckBoxPreference) findPreference(SHOW_OFFLINE);
		mShowOffline.setChecked(GtokApplication.showOffline);
		mShowOffline
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The key is committed and reported before the contact-list change below,
						// so the report goes out even when that change fails and the value is
						// rolled back.
						mSharedPrefs.edit()
								.putBoolean(SHOW_OFFLINE, (Boolean) newValue)
								.commit();
						FlurryHelper.onSettingChanged(SHOW_OFFLINE,
								GtokApplication.currentTheme);
						// The flag and the stored value are written first, before the contact list
						// is changed. If the change throws, false rejects the checkbox toggle and
						// SHOW_OFFLINE and GtokApplication.showOffline are set back to the old value.
						GtokApplication.showOffline = (Boolean) newValue;
						try {
							if (GtokApplication.showOffline) {
								// When on, restoreOfflineContacts puts offline contacts back; when
								// off, removeAllOffline drops them from the contact list instance.
								// Any exception from either path, including one from a null list
								// instance, lands in the catch.
								mApp.restoreOfflineContacts();
							} else {
								mApp.getContactListInstance()
										.removeAllOffline();
							}
						} catch (Exception e) {
							e.printStackTrace();
							GtokApplication.showOffline = !(Boolean) newValue;
							mSharedPrefs.edit()
									.putBoolean(SHOW_OFFLINE, GtokApplication.showOffline)
									.commit();
							return false;
						}
						return true;
					}
				});
		mWidgetNotifyFavorites = (CheckBoxPreference) findPreference(WIDGET_NOTIFY_FAVORITES);
		// Widget notifications and login at boot default to false, unlike the notification
		// switches, which default to true.
		mWidgetNotifyFavorites.setChecked(mSharedPrefs.getBoolean(
				WIDGET_NOTIFY_FAVORITES, false));
		mWidgetNotifyFavorites
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {
						mSharedPrefs
								.edit()
								.putBoolean(WIDGET_NOTIFY_FAVORITES,
										(Boolean) newValue).commit();
						FlurryHelper.onSettingChanged(WIDGET_NOTIFY_FAVORITES,
								GtokApplication.currentTheme);
						return true;
					}
				});
		mLoginAtBoot = (CheckBoxPreference) findPreference(LOGIN_AT_BOOT);
		mLoginAtBoot.setChecked(mSharedPrefs.getBoolean(LOGIN_AT_BOOT, false));
		mLoginAtBoot
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {
						mSharedPrefs
								.edit()
								.putBoolean(LOGIN_AT_BOOT, (Boolean) newValue)
								.commit();
						FlurryHelper.onSettingChanged(LOGIN_AT_BOOT,
								GtokApplication.currentTheme);
						return true;
					}
				});
		// Same form as the licences dialog, with the privacy text and a single "cool" button.
		mPrivacyPolicy = findPreference(PRIVACY_POLICY);
		mPrivacyPolicy
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SpiralAlertDialog dialog = new SpiralAlertDialog(
								PreferencesMenuActivity.this,
								R.string.privacy_policy_title,
								R.string.privacy_policy,
								R.string.cool, 
								new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                }
			            }, -1, null);
						dialog.show();
						FlurryHelper.onSettingChanged(PRIVACY_POLICY,
								GtokApplication.currentTheme);
						return false;
					}
				});
		// Styles the list once the preferences are in place: a one-pixel divider drawable, a
		// selector, and a background colour that is also used as the cache colour hint, so the
		// list keeps the same colour while scrolling.
		mList = getListView();
		mList.setDivider(mResources
				.getDrawable(R.drawable.gochat_separator_preferences));
		mList.setDividerHeight(1);
		mList.setSelector(R.drawable.gochat_selector_basic);
		mList.setBackgroundColor(mResources.getColor(R.color.bg_list_preferences));
		mList.setCacheColorHint(mResources.getColor(R.color.bg_list_preferences));
	}

	/**
	 * Clears every alias on the current contact list. When there is no list instance, it returns
	 * without doing anything.
	 */
	private void deleteAliases() {
		GtokContactList gtokContactList = mApp
				.getContactListInstance();
		if (gtokContactList != null) {
			gtokContactList.removeAllAlias();
		}
	}

	/**
	 * Same guard as deleteAliases; favorites are cleared on the calling thread.
	 */
	private void deleteFavorites() {
		GtokContactList gtokContactList = mApp
				.getContactListInstance();
		if (gtokContactList != null) {
			gtokContactList.deleteFavorites();
		}
	}

	/**
	 * Returns at once when there is no contact list. Otherwise it reads the host id on the calling
	 * thread and removes that host's log entries on a new Thread, which keeps the database work
	 * off the UI thread. A NoExternalStorageException ends that thread and leaves the entries in
	 * place.
	 */
	private void deleteLogs() {
		GtokContactList gtokContactList = mApp
				.getContactListInstance();
		if (gtokContactList == null) {
			return;
		}
		Person host = gtokContactList.getHost();
		// hostId is final so the anonymous Thread can capture it; only the id string is used off
		// the calling thread.
		final String hostId = host.getId();
		Thread t = new Thread() {
			public void run() {
				DBContacts db;
				try {
					db = mApp.getDBContacts();
					db.removeAllLogEntries(hostId);
				} catch (NoExternalStorageException e) {
				}
			}
		};
		t.start();
	}

	// Looks up the platform's internal title container by reflection and
	// clears its padding so the custom title bar fills the whole width.
	private void removeTitleBarPaddings() {
		// -1 marks a failed lookup. Any reflection error is printed and leaves it at -1, so the
		// padding step is skipped.
		int titleContainerId = -1;
		try {
			// The internal resource class is loaded by name and its static title_container field
			// read with a null receiver, because that id is not in the public R class.
			Class<?> rId = Class.forName("com.android.internal.R$id");
			titleContainerId = (Integer) rId.getField("title_container").get(
					null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The null check also covers a window that has no view with that id.
		if (titleContainerId != -1) {
			ViewGroup v = (ViewGroup) getWindow().findViewById(
					titleContainerId);
			if (v != null)
				v.setPadding(0, 0, 0, 0);
		}
	}
}
