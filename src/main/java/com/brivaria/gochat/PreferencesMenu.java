/*
 * Builds the settings screen from an XML resource chosen by a subclass and binds each entry to the
 * private SharedPreferences file named by PREFERENCES. onCreate looks up every entry by key, sets
 * what it shows from that file or from static flags on GtokApplication, and attaches a listener
 * that writes each change back with commit(). Some listeners also update the application object,
 * so the change takes effect at once. The delete entries ask for confirmation in an AlertDialog
 * and then call private helpers that act on the contact list held by GtokApplication. The licenses
 * and about entries only open dialogs.
 */
package com.brivaria.gochat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.brivaria.gochat.tools.ResourceUtils;

/**
 * Preferences Activity
 * 
 */
public abstract class PreferencesMenu extends PreferenceActivity {

    /**
     * Filled from getResources() in onCreate and used for every label and dialog string after
     * that; it stays null until onCreate has run.
     */
    protected Resources mResources;

    /**
     * Conversation text sizes offered by the size list. onCreate stores the chosen one as a float
     * under CONV_TEXT_SIZE and falls back to TEXT_DEFAULT when nothing is saved yet.
     */
    public static final float TEXT_VERY_SMALL = 13f;
    public static final float TEXT_SMALL = 14f;
    public static final float TEXT_DEFAULT = 16f;
    public static final float TEXT_BIG = 18f;
    public static final float TEXT_VERY_BIG = 20f;

    /**
     * Default values for the contact list flags. The checkboxes for these options take their
     * starting state from GtokApplication's static fields, not from these constants.
     */
    public static final boolean DEFAULT_SHOW_FAVORITES = true;
    public static final boolean DEFAULT_SHOW_OFFLINE = false;
    public static final boolean DEFAULT_SHOW_OPEN_CHATS = false;
    public static final boolean DEFAULT_SHOW_THUMBNAILS = true;

    public static final String ASKED_INSTALL_FACEBOOK_APP = 
            "asked_install_fb_app";

    /**
     * Preference keys. Each must match the key of an entry in the XML from
     * getPreferencesXmlResource(), and the same string is the key in the PREFERENCES file.
     */
    public static final String AUTO_CAPS = "auto_caps";
    public static final String CONV_TEXT_SIZE = "conv_size_chats";

    public static final String MULTILINE = "multiline";

    public static final String FAVORITES = "favorites";
    public static final String OPEN_CHATS = "open_chats";

    public static final String SHOW_OFFLINE = "show_offline";
    public static final String SHOW_THUMBNAILS = "show_thumbnails";

    public static final String BATTERY_SAVE = "battery_save";
    public static final String LOGIN_AT_BOOT = "login_at_boot";

    public static final String VIBRATE_NUDGE = "nudge";

    /**
     * Keys for the general notification switches. The three that onCreate binds default to true
     * when the file has no value yet.
     */
    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_ONLINE = "notification_online";
    public static final String NOTIFICATION_ALL_ONLINE = "notification_all_online";
    public static final String NOTIFICATION_OFFLINE = "notification_offline";
    public static final String NOTIFICATION_ALL_OFFLINE = "notification_all_offline";

    public static final String LIGHT = "light";
    public static final String LIGHT_COLOR = "light_color";
    public static final String SOUND = "sound";
    public static final String VIBRATE = "vibrate";

    /**
     * Keys for separate sound, vibration and light settings for favorite contacts, bound the same
     * way as the general ones, plus a flag for notifying the widget.
     */
    public static final String SOUND_FAVORITES = "sound_favorites";
    public static final String VIBRATE_FAVORITES = "vibrate_favorites";
    public static final String LIGHT_FAVORITES = "light_favorites";
    public static final String LIGHT_COLOR_FAVORITES = "light_color_favorites";
    public static final String WIDGET_NOTIFY_FAVORITES = "widget_notify_favorites";

    public static final String SAVE_LOGS = "save_logs";

    /**
     * Keys of entries that store nothing and only react to taps. They are CharSequence because
     * findPreference takes a CharSequence key.
     */
    public static final CharSequence DELETE_CACHE = "delete_cache";
    private static final CharSequence DELETE_FAVORITES = "delete_favorites";
    private static final CharSequence DELETE_LOGS = "delete_logs";
    private static final CharSequence DELETE_ALIASES = "delete_aliases";

    private static final CharSequence LICENSES = "licenses";
    private static final CharSequence ABOUT = "about";

    /**
     * Handles to the entries found in onCreate. The listeners use them to update summaries or to
     * read a checkbox's state from before the change.
     */
    private CheckBoxPreference mAutoCaps;
    private CheckBoxPreference mFavorites;
    private CheckBoxPreference mOpenChats;
    private CheckBoxPreference mShowOffline;
    private CheckBoxPreference mShowThumbnails;
    private CheckBoxPreference mLoginAtBoot;

    private CheckBoxPreference mNotification;
    private CheckBoxPreference mNotificationOnline;
    private CheckBoxPreference mNotificationOffline;
    private CheckBoxPreference mLight;
    private ListPreference mLightColor;
    private RingtonePreference mSound;
    private CheckBoxPreference mVibrate;

    private RingtonePreference mSoundFavorites;
    private CheckBoxPreference mVibrateFavorites;
    private CheckBoxPreference mLightFavorites;
    private ListPreference mLightColorFavorites;
    private CheckBoxPreference mWidgetNotifyFavorites;

    private CheckBoxPreference mSaveLogs;

    private Preference mLicenses;
    private Preference mAbout;
    private Preference mDeleteCache;
    private Preference mDeleteFavorites;
    private Preference mDeleteLogs;
    private Preference mDeleteAliases;
    private ListPreference mConvTextSize;
    private ListPreference mMultiline;

    /**
     * The private settings file opened in onCreate. Every listener writes through it with
     * commit(), which writes to storage at once on the UI thread.
     */
    protected SharedPreferences mSharedPrefs;

    /**
     * Public name of the settings file, so code that opens getSharedPreferences with this name
     * sees the values written here.
     */
    public static final String PREFERENCES = GtokApplication.PACKAGE_NAME +
            ".PREFERENCES";

    /**
     * Application singleton, fetched first in onCreate because several listeners and all three
     * delete helpers call into it.
     */
    private GtokApplication mApp;

    /**
     * Loads the preferences from XML and binds each one to the shared preferences.
     */
    @Override
    protected void onCreate(final Bundle icicle) {
        // super.onCreate must come before addPreferencesFromResource, because PreferenceActivity
        // sets up its preference manager there.
        super.onCreate(icicle);

        mApp = GtokApplication.getInstance();

        // Inflates the subclass's XML. Every findPreference below depends on it: if a key were
        // missing, findPreference would return null and the next call on it would throw a
        // NullPointerException.
        addPreferencesFromResource(getPreferencesXmlResource());

        mResources = getResources();
        // Mode 0 is the private mode, so only this application reads and writes this file.
        mSharedPrefs = getSharedPreferences(PREFERENCES, 0);

        // Master notification switch. It is on when nothing is saved, and its summary reads active
        // or inactive to match.
        mNotification = (CheckBoxPreference) findPreference(NOTIFICATION);
        mNotification.setChecked(mSharedPrefs.getBoolean(
                NOTIFICATION, true));

        // The summary is set once here for the loaded state and again in the listener, so it also
        // follows later changes.
        if (mNotification.isChecked()) {
            mNotification.setSummary(getResources().getString(R.string.active));
        } else {
            mNotification.setSummary(getResources().getString(
                    R.string.inactive));
        }

        // The listener runs before the checkbox changes, so newValue carries the state the user
        // just picked, boxed as a Boolean.
        mNotification.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        // The new value is saved before the summary is updated. Returning true
                        // lets the checkbox take the new value.
                        mSharedPrefs.edit().putBoolean(
                                NOTIFICATION,
                                (Boolean) newValue).commit();

                        Boolean on = (Boolean) newValue;
                        if (on) {
                            mNotification.setSummary(getResources().
                                    getString(R.string.active));
                        } else {
                            mNotification.setSummary(getResources().
                                    getString(R.string.inactive));
                        }

                        return true;
                    }
                });

        // Alerts for contacts going online or offline are plain on/off switches with no summary,
        // and both default to true.
        mNotificationOnline = (CheckBoxPreference) findPreference(
                NOTIFICATION_ONLINE);
        mNotificationOnline.setChecked(mSharedPrefs.getBoolean(
                NOTIFICATION_ONLINE, true));

        // Each listener below saves the value and returns true; none of them changes anything else
        // in the application.
        mNotificationOnline.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putBoolean(
                                NOTIFICATION_ONLINE,
                                (Boolean) newValue).commit();
                        return true;
                    }
                });

        mNotificationOffline = (CheckBoxPreference) findPreference(
                NOTIFICATION_OFFLINE);
        mNotificationOffline.setChecked(mSharedPrefs.getBoolean(
                NOTIFICATION_OFFLINE, true));

        mNotificationOffline.setOnPreferenceChangeListener(new
                Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putBoolean(
                                NOTIFICATION_OFFLINE,
                                (Boolean) newValue).commit();
                        return true;
                    }
                });

        // Vibration and light for general notifications, each on when nothing is saved.
        mVibrate = (CheckBoxPreference) findPreference(VIBRATE);
        mVibrate.setChecked(mSharedPrefs.getBoolean(VIBRATE, true));

        mVibrate.setOnPreferenceChangeListener(new
                Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putBoolean(
                                VIBRATE, (Boolean) newValue).commit();
                        return true;
                    }
                });

        mLight = (CheckBoxPreference) findPreference(LIGHT);
        mLight.setChecked(mSharedPrefs.getBoolean(LIGHT, true));

        mLight.setOnPreferenceChangeListener(new
                Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putBoolean(
                                LIGHT, (Boolean) newValue).commit();
                        return true;
                    }
                });

        // Color choice for the notification light. entriesColor holds the stored values and
        // entryColors the labels, matched by index, so both arrays must keep the same order and
        // length.
        mLightColor = (ListPreference) findPreference(LIGHT_COLOR);
        CharSequence entriesColor[] = new CharSequence[] {
              "-1", "-16776961", "-16711681", "-65536","-16711936","-65281","-256"
        };
        CharSequence entryColors[] = new CharSequence[] {
                mResources.getString(R.string.white),
                mResources.getString(R.string.blue),
                mResources.getString(R.string.cyan),
                mResources.getString(R.string.red),
                mResources.getString(R.string.green),
                mResources.getString(R.string.pink),
                mResources.getString(R.string.yellow)
        };
        // setEntries gives the shown labels and setEntryValues the strings handed to the listener.
        // Entry i of one pairs with entry i of the other.
        mLightColor.setEntries(entryColors);
        mLightColor.setEntryValues(entriesColor);
        // The color is stored as an int and turned back into its decimal string here, so a saved
        // number selects an entry only when it is written exactly as one of the entriesColor
        // strings. With no saved value, Color.GREEN is used.
        mLightColor.setValue("" + mSharedPrefs.getInt(LIGHT_COLOR, Color.GREEN));
        mLightColor.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the chosen entry string, and parseInt turns it into the int stored
                // under LIGHT_COLOR. Every string in entriesColor parses as an int.
                mSharedPrefs.edit()
                    .putInt(LIGHT_COLOR, Integer.parseInt(newValue.toString())).commit();
                return true;
            }
        });

        mConvTextSize = (ListPreference) findPreference(CONV_TEXT_SIZE);

        // sizeValues holds the stored values and sizeEntries the labels. Each value must match
        // TEXT_* as Float prints it, for example 16f gives "16.0".
        CharSequence sizeValues[] = new CharSequence[] {"13.0", "14.0", "16.0", "18.0", "20.0"};
        // Labels in the same order as sizeValues, so index 2 pairs the default label with "16.0".
        CharSequence sizeEntries[] = new CharSequence[] {
                mResources.getString(R.string.very_small),
                mResources.getString(R.string.small),
                mResources.getString(R.string.default_str),
                mResources.getString(R.string.big),
                mResources.getString(R.string.very_big)
        };

        // The stored size depends on sizeValues. Changing the order of one array without the other
        // would attach the wrong label to each size.
        mConvTextSize.setEntries(sizeEntries);
        mConvTextSize.setEntryValues(sizeValues);
        // The saved float is read back and printed. A saved 18f becomes "18.0" and selects the big
        // label, and with nothing saved TEXT_DEFAULT selects the default label.
        mConvTextSize.setValue("" +
                mSharedPrefs.getFloat(CONV_TEXT_SIZE, TEXT_DEFAULT));
        mConvTextSize.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference,
                            final Object newValue) {
                        // The chosen string is parsed twice: once for the file and once for the
                        // application field, so both get the same float.
                        mSharedPrefs.edit().putFloat(CONV_TEXT_SIZE,
                                Float.parseFloat(newValue.toString())).commit();
                        // mConversationTextSize is assigned before setConversationDateSize is
                        // called, and the running application gets the new size without rereading
                        // the file.
                        mApp.mConversationTextSize =
                                Float.parseFloat(newValue.toString());
                        mApp.setConversationDateSize();
                        return true;
                    }
                });

        // Ringtone choices arrive as a string and are copied into the PREFERENCES file under
        // SOUND. Unlike the checkboxes, nothing here sets their starting value from that file.
        mSound = (RingtonePreference) findPreference(SOUND);
        mSound.setOnPreferenceChangeListener(new
                Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putString(
                                SOUND, (String) newValue).commit();
                        return true;
                    }
                });

        // Favorite Contacts Sound
        mSoundFavorites = (RingtonePreference) findPreference(SOUND_FAVORITES);
        // Same handling as SOUND, with the string stored under SOUND_FAVORITES.
        mSoundFavorites.setOnPreferenceChangeListener(new
                Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putString(
                                SOUND_FAVORITES, (String) newValue).commit();
                        return true;
                    }
                });

        // Favorites Contacts vibrate
        mVibrateFavorites = (CheckBoxPreference) findPreference(VIBRATE_FAVORITES);
        // Favorite contacts vibrate by default when nothing is saved, like the general setting.
        mVibrateFavorites.setChecked(mSharedPrefs.getBoolean(VIBRATE_FAVORITES, true));

        mVibrateFavorites.setOnPreferenceChangeListener(new
                Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putBoolean(
                                VIBRATE_FAVORITES, (Boolean) newValue).commit();
                        return true;
                    }
                });

        // Favorites Contacts Light
        mLightFavorites = (CheckBoxPreference) findPreference(LIGHT_FAVORITES);
        // Favorite light also defaults to on.
        mLightFavorites.setChecked(mSharedPrefs.getBoolean(LIGHT_FAVORITES, true));

        mLightFavorites.setOnPreferenceChangeListener(new
                Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putBoolean(
                                LIGHT_FAVORITES, (Boolean) newValue).commit();
                        return true;
                    }
                });

        // Favorites Contacts Light color
        mLightColorFavorites = (ListPreference) findPreference(LIGHT_COLOR_FAVORITES);
        // Reuses the value and label arrays of the general light color, so both lists offer the
        // same colors and both fall back to Color.GREEN.
        mLightColorFavorites.setEntries(entryColors);
        mLightColorFavorites.setEntryValues(entriesColor);
        mLightColorFavorites.setValue("" + mSharedPrefs.getInt(LIGHT_COLOR_FAVORITES, Color.GREEN));
        // Same parsing as the general color, stored as an int under LIGHT_COLOR_FAVORITES.
        mLightColorFavorites.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mSharedPrefs.edit()
                    .putInt(LIGHT_COLOR_FAVORITES, Integer.parseInt(newValue.toString())).commit();
                return true;
            }
        });

        // Log History
        mSaveLogs = (CheckBoxPreference) findPreference(SAVE_LOGS);
        // Log saving defaults to on. Turning it off only saves the flag; in this class deleteLogs
        // runs only from the delete entries below.
        mSaveLogs.setChecked(mSharedPrefs.getBoolean(SAVE_LOGS, true));

        mSaveLogs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(
                    final Preference pref, final Object newValue) {
                mSharedPrefs.edit().putBoolean(
                        SAVE_LOGS, (Boolean) newValue).commit();
                return true;
            }
        });

        // Clearing the cache runs the three delete helpers in order: aliases, logs, then
        // favorites. Each checks for a missing contact list by itself, so with no contact list all
        // three do nothing.
        mDeleteCache = findPreference(DELETE_CACHE);
        mDeleteCache.setOnPreferenceClickListener(new
                Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                PreferencesMenu.this);
                        // The confirmation uses the delete_cache string as its message under an
                        // are-you-sure title.
                        builder.setTitle(mResources.getString(R.string.are_you_sure))
                                .setMessage(mResources.getString(R.string.delete_cache))
                                .setCancelable(true)
                                .setPositiveButton(mResources.getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // deleteLogs only starts a background thread, so log
                                                // removal may still be running after deleteFavorites
                                                // has returned.
                                                deleteAliases();
                                                deleteLogs();
                                                deleteFavorites();
                                            }
                                        })
                                .setNegativeButton(mResources.getString(R.string.no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Cancel closes the dialog and deletes nothing.
                                                // setCancelable(true) also lets the back key dismiss
                                                // it the same way.
                                                dialog.cancel();
                                            }
                                        });
                        // The dialog is built and shown on each tap, so every tap asks again.
                        final AlertDialog alert = builder.create();
                        alert.show();
                        // Returning false tells the preference the click was not consumed, so its
                        // default handling still runs after the dialog is shown.
                        return false;
                    }
                });

        // The next three delete entries follow the same confirm pattern as the cache entry, but
        // each calls only one helper.
        mDeleteFavorites = findPreference(DELETE_FAVORITES);
        mDeleteFavorites.setOnPreferenceClickListener(new
                Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                PreferencesMenu.this);
                        builder.setTitle(mResources.getString(R.string.are_you_sure))
                                .setMessage(mResources.getString(R.string.delete_favorites))
                                .setCancelable(true)
                                .setPositiveButton(mResources.getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    final DialogInterface dialog,
                                                    final int id) {
                                                // Only the favorites are removed; aliases and logs
                                                // are left as they are.
                                                deleteFavorites();
                                            }
                                        })
                                .setNegativeButton(mResources.getString(R.string.no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    final DialogInterface dialog,
                                                    final int id) {
                                                dialog.cancel();
                                            }
                                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                        return false;
                    }
                });

        mDeleteLogs = findPreference(DELETE_LOGS);
        mDeleteLogs.setOnPreferenceClickListener(new
                Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(final Preference preference) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                PreferencesMenu.this);
                        builder.setTitle(mResources.getString(R.string.are_you_sure))
                                .setMessage(mResources.getString(R.string.delete_logs))
                                .setCancelable(true)
                                .setPositiveButton(mResources.getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    final DialogInterface dialog,
                                                    final int id) {
                                                // Starts the background removal of the host's log
                                                // entries and returns at once.
                                                deleteLogs();
                                            }
                                        })
                                .setNegativeButton(mResources.getString(R.string.no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    final DialogInterface dialog,
                                                    final int id) {
                                                dialog.cancel();
                                            }
                                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                        return false;
                    }
                });

        mDeleteAliases = findPreference(DELETE_ALIASES);
        mDeleteAliases.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        PreferencesMenu.this);
                builder.setTitle(mResources.getString(R.string.are_you_sure))
                        .setMessage(mResources.getString(R.string.delete_aliases))
                        .setCancelable(true)
                        .setPositiveButton(mResources.getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        // Clears every alias through the contact list, if there is
                                        // one.
                                        deleteAliases();
                                    }
                                })
                        .setNegativeButton(mResources.getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                final AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        });

        // Shows a plain Dialog built from dialog_licenses. The layout must contain ok_button,
        // because findViewById would otherwise return null and setting the listener would fail.
        mLicenses = findPreference(LICENSES);
        mLicenses.setOnPreferenceClickListener(new
                Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(final Preference preference) {
                        final Dialog dialog = new Dialog(PreferencesMenu.this);
                        dialog.setTitle(mResources.getString(R.string.licenses_title));
                        dialog.setContentView(R.layout.dialog_licenses);

                        final Button okButton = (Button) dialog.
                                findViewById(R.id.ok_button);

                        // The button only closes the dialog; nothing is saved.
                        okButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                dialog.cancel();
                            }
                        });

                        dialog.show();
                        return false;
                    }
                });

        // The about entry builds its dialog with CustomDialog.Builder and a view inflated here,
        // rather than an AlertDialog.
        mAbout = findPreference(ABOUT);
        mAbout.setOnPreferenceClickListener(new
                Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(final Preference preference) {
                        // The about content is inflated without a parent view and passed to the
                        // builder through setContentView.
                        LayoutInflater inflater = (LayoutInflater) getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);

                        CustomDialog.Builder dialog =
                                new CustomDialog.Builder(PreferencesMenu.this);

                        dialog.setTitle(
                                PreferencesMenu.this.mResources.getString(R.string.about_title));
                        View content = inflater.inflate(R.layout.dialog_about, null);

                        WebView web = (WebView) content.findViewById(R.id.text);
                        // The HTML comes from the raw resource thanks, read into a string by
                        // ResourceUtils. It is loaded with a fixed base URL, so relative links in
                        // the HTML resolve against that site.
                        String htmldata = ResourceUtils.
                                loadResToString(R.raw.thanks, PreferencesMenu.this);
                        web.loadDataWithBaseURL("http://www.studio.example", htmldata,
                                "text/html", "UTF-8", null);

                        // The button with id brivaria in the about layout opens the same site as
                        // the base URL.
                        ImageButton boton =
                                (ImageButton) content.findViewById(R.id.brivaria);
                        boton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                // Uses ACTION_VIEW, so whichever installed app handles web links
                                // opens the page.
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://www.studio.example"));
                                    startActivity(intent);
                            }
                        });

                        dialog.setContentView(content);
                        // The OK button only cancels the dialog.
                        dialog.setPositiveButton(
                                R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                            final int which) {
                                        dialog.cancel();
                                    }
                                });

                        // create() builds the dialog from the title, view and button set above,
                        // and show() displays it.
                        dialog.create().show();

                        return false;
                    }
                });

        // Auto capitalization defaults to on. Like the notification switch, its summary shows
        // active or inactive, both at load and after each change.
        mAutoCaps = (CheckBoxPreference) findPreference(AUTO_CAPS);
        mAutoCaps.setChecked(mSharedPrefs.getBoolean(AUTO_CAPS, true));

        if (mAutoCaps.isChecked()) {
            mAutoCaps.setSummary(getResources().getString(R.string.active));
        } else {
            mAutoCaps.setSummary(getResources().getString(R.string.inactive));
        }

        mAutoCaps.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        // Saves first and then updates the summary from the same boxed value.
                        mSharedPrefs.edit().
                            putBoolean(AUTO_CAPS, (Boolean) newValue).commit();
                        Boolean on = (Boolean) newValue;
                        if (on) {
                            mAutoCaps.setSummary(getResources().getString(R.string.active));
                        } else {
                            mAutoCaps.setSummary(
                                    getResources().getString(R.string.inactive));
                        }
                        return true;
                    }
                });

        mMultiline = (ListPreference) findPreference(MULTILINE);

        // Values 1 to 3 are stored as ints. The labels pair 1 with the singular word and 2 and 3
        // with the plural, for example "2 " followed by the lines string.
        CharSequence entriesLine[] = new CharSequence[] { "1", "2", "3" };
        String line = mResources.getString(R.string.line);
        String lines = mResources.getString(R.string.lines);
        CharSequence entryLines[] = new CharSequence[] {
                "1 " + line, "2 " + lines, "3 " + lines };

        mMultiline.setEntries(entryLines);
        mMultiline.setEntryValues(entriesLine);
        // With nothing saved the value is 1, which selects the first label.
        mMultiline.setValue("" + mSharedPrefs.getInt(MULTILINE, 1));
        mMultiline.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Parses the chosen string back to an int; all three values parse cleanly.
                mSharedPrefs.edit()
                    .putInt(MULTILINE, Integer.parseInt(newValue.toString())).commit();
                return true;
            }
        });

        // Open chats, favorites, offline contacts and thumbnails take their checked state from
        // static GtokApplication flags rather than the file. Each listener updates both the flag
        // and the file.
        mOpenChats = (CheckBoxPreference) findPreference(OPEN_CHATS);
        mOpenChats.setChecked(GtokApplication.showOpenChats);

        mOpenChats.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference preference, final Object newValue) {
                        // The flag is set first and the file is written from it, so both hold the
                        // same value.
                        GtokApplication.showOpenChats = (Boolean) newValue;
                        mSharedPrefs.edit().
                            putBoolean(OPEN_CHATS,
                                GtokApplication.showOpenChats).commit();
                        return true;
                    }
                });

        mFavorites = (CheckBoxPreference) findPreference(FAVORITES);
        mFavorites.setChecked(GtokApplication.showFavorites);

        mFavorites.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference preference, final Object newValue) {
                        // Same order as open chats: the static flag first, then the file.
                        GtokApplication.showFavorites = (Boolean) newValue;
                        mSharedPrefs.edit().putBoolean(FAVORITES,
                                GtokApplication.showFavorites).commit();
                        return true;
                    }
                });

        mShowOffline = (CheckBoxPreference) findPreference(SHOW_OFFLINE);

        mShowOffline.setChecked(GtokApplication.showOffline);

        mShowOffline.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference preference, final Object newValue) {
                        // The file and the flag take the new value before the contact list is
                        // touched, which is why the catch block has to write both back.
                        mSharedPrefs.edit().putBoolean(
                                SHOW_OFFLINE, (Boolean) newValue).commit();
                        GtokApplication.showOffline = (Boolean) newValue;
                        try {
                            // Turning the option on asks the application to restore offline
                            // contacts; turning it off removes them from the current contact list
                            // instance.
                            if (GtokApplication.showOffline) {
                                mApp.restoreOfflineContacts();
                            } else {
                                mApp.getContactListInstance().removeAllOffline();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Returning false leaves the checkbox in its previous state, so the
                            // flag and the saved value are put back to match it.
                            GtokApplication.showOffline = mShowOffline.isChecked();
                            mSharedPrefs.edit().putBoolean(
                                    SHOW_OFFLINE, GtokApplication.showOffline).commit();
                            return false;
                        }
                        return true;
                    }
                });

        // The widget notice for favorites defaults to off when nothing is saved.
        mWidgetNotifyFavorites = (CheckBoxPreference) findPreference(WIDGET_NOTIFY_FAVORITES);
        mWidgetNotifyFavorites.setChecked(mSharedPrefs.getBoolean(WIDGET_NOTIFY_FAVORITES, false));

        mWidgetNotifyFavorites.setOnPreferenceChangeListener(new
                Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putBoolean(
                                WIDGET_NOTIFY_FAVORITES, (Boolean) newValue).commit();
                        return true;
                    }
                });

        mShowThumbnails = (CheckBoxPreference) findPreference(SHOW_THUMBNAILS);

        // Thumbnails are saved first and then the static flag is set; nothing else is told of the
        // change here.
        mShowThumbnails.setChecked(GtokApplication.showThumbnails);

        mShowThumbnails.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putBoolean(SHOW_THUMBNAILS, (Boolean) newValue).commit();
                        GtokApplication.showThumbnails = (Boolean) newValue;
                        return true;
                    }
                });

        // Login at boot defaults to off, and the listener only saves the choice.
        mLoginAtBoot = (CheckBoxPreference) findPreference(LOGIN_AT_BOOT);
        mLoginAtBoot.setChecked(mSharedPrefs.getBoolean(LOGIN_AT_BOOT, false));
        mLoginAtBoot.setOnPreferenceChangeListener(new
                Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(
                            final Preference pref, final Object newValue) {
                        mSharedPrefs.edit().putBoolean(
                                LOGIN_AT_BOOT, (Boolean) newValue).commit();
                        return true;
                    }
                });
    }

    /**
     * Deletes all contact aliases.
     */
    private void deleteAliases() {
        // Returns without doing anything when the application has no contact list, so a confirmed
        // delete can quietly do nothing.
        GtokContactList contactList = mApp.getContactListInstance();
        if (contactList != null) {
            contactList.removeAllAlias();
        }
    }

    /**
     * Deletes the favorite contacts.
     */
    private void deleteFavorites() {
        // Same null guard as deleteAliases before the favorites are cleared.
        GtokContactList contactList = mApp.getContactListInstance();
        if (contactList != null) {
            contactList.deleteFavorites();
        }
    }

    /**
     * Delete the chat logs.
     */
    private void deleteLogs() {
        // Same null guard as the other helpers; without a contact list there is no host whose logs
        // could be removed.
        GtokContactList contactList = mApp.getContactListInstance();
        if (contactList == null) {
            return;
        }

        // The host's id is read here on the calling thread and held in a final local, so the
        // worker thread only needs the id string and does not touch the contact list.
        final Person host = contactList.getHost();
        final String hostId = host.getId();

        // Removes the log entries off the UI thread
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // The catch covers NoExternalStorageException from fetching the database or
                    // removing entries. In that case the logs are left in place and nothing is
                    // shown to the user.
                    DBContacts db = mApp.getDBContacts();
                    db.removeAllLogEntries(hostId);
                } catch (NoExternalStorageException ex) {
                    // ignored
                }
            }
        };

        // The thread is started and not joined, so deleteLogs returns before the log entries are
        // gone.
        t.start();
    }

    /**
     * @return a resource id for the preferences xml file
     */
    protected abstract int getPreferencesXmlResource();
}
