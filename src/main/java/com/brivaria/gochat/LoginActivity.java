/*
 * Runs the login screen and, when the application is already authenticated or a login is in
 * progress, forwards straight to the friend list activity instead. Otherwise onCreate builds the
 * subclass layout and wires the buttons. It shows a busy spinner on the login button while a
 * worker thread checks theme purchases and the theme version, then posts back to the UI thread to
 * restore the button and avatar. A login click either reuses a stored session key and calls
 * login(), or goes through startAuthorize, which may log out on a worker thread before calling the
 * subclass's authorize() on the UI thread. login() saves or clears the remembered session
 * according to the checkbox, flags the login as in progress, starts the friend list and finishes.
 * The shared state is the preferences file and fields on the GtokApplication singleton.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.ImageHelper;

import java.util.Calendar;

/**
 * Base activity for the login screen.
 */
public abstract class LoginActivity extends Activity {
    public static final String ACTION_LOGIN = GtokApplication.PACKAGE_NAME + ".ACTION_LOGIN";

    /**
     * Preference keys
     */
    public static final String PREFS_USERNAME_CACHE = "usernameCache";
    public static final String PREFS_PASSWORD_CACHE = "passwordCache";
    protected static String SAVE_INFO = "save_info";
    protected static String USERNAME = "username";
    protected static String PASSWORD = "password";

    /**
     * Dimensions in DIPS
     */
    private static final int LOGIN_PADDING_DIP = 15;
    /**
     * Converted to pixels in setButtonLoginSize by multiplying by mScaleDensity and rounding: at
     * density 1.5, 15 dip becomes 23 px and 10 dip becomes 15 px.
     */
    private static final int LOGIN_PADDING_TOP_DIP = 10;
    private static final int LOGIN_BUTTON_WIDTH_DIP = 75;
    private static final int LOGIN_BUTTON_HEIGHT_DIP = 40;

    /**
     * Last session data
     */
    public static final String PREFS_REMEMBER_LOGIN = "remember_login";
    /**
     * Together with PREFS_LAST_SESSION_KEY and PREFS_LAST_SESSION_UID this holds the remembered
     * session. setButtons reads the name to choose the button text, login() writes the key and
     * uid, and the clear button or removeRememberedData deletes all three.
     */
    public static final String PREFS_LAST_NAME = "last_name";
    public static final String PREFS_LAST_SESSION_KEY = "last_session_key";
    public static final String PREFS_LAST_SESSION_UID = "last_session_uid";

    /**
     * Broadcast action that this activity listens for between onStart and onStop; receiving it
     * ends the loading state and re-enables the login button.
     */
    public static final String ACTION_FACEBOOK_CANCELED = GtokApplication.PACKAGE_NAME + ".ACTION_FACEBOOK_CANCELED";
    /**
     * Created anew in every onStart and registered with the ACTION_FACEBOOK_CANCELED filter.
     */
    private BroadcastReceiver mCancelReceiver;

    protected GtokApplication mApplication;
    private CheckBox mCheckBoxRemember;
    /**
     * Left compound drawable of the login button, captured in setButtons and started in
     * onWindowFocusChanged.
     */
    private AnimationDrawable mSpinnerBackgroundAnim;
    /**
     * Frame animation of the candle decoration, set only when setSpecialViews adds that view;
     * otherwise it stays null, which every caller checks before starting it.
     */
    private AnimationDrawable mCandleAnim;
    protected SharedPreferences mPrefs;
    /**
     * Stays null when onCreate forwards to the friend list before setButtons runs, and the worker
     * thread's posted runnable relies on that to skip updating the UI.
     */
    protected Button mButtonLogin = null;
    protected Resources mResources;
    private Button mButtonClearLogin;

    /** Start intent received for FriendListActivity */
    private Intent mStartFriendListIntent = null;

    /** Flag to check if a request is being processed */
    protected boolean mIsLoading;
    /**
     * Set to true only after registerReceiver in onStart, so onStop unregisters only a receiver
     * that was actually registered.
     */
    private boolean mIsCancelReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
    	DebugLog.addLog("\n\n\t\t El action del intent: " +getIntent().getAction());
    	// getExtras returns null when the intent carries no extras, so the null check comes before
    	// the key lookup.
    	Bundle extras = (Bundle) getIntent().getExtras();
        if(extras != null && extras.containsKey("themeId")) {
        	// Only extras carrying the key "themeId" trigger a theme reload, and that value
        	// becomes the current theme.
        	ThemesHelper.wasLoaded = false;
        	GtokApplication.currentDatabaseTheme = extras.getInt("themeId");
        	DebugLog.addLog("\n\n\t\t El themeExtra del intent: " +extras.getInt("themeId"));
        }
    	 // The title feature must be requested before any content is added, which is why this runs
    	 // ahead of super.onCreate and setContentView.
    	 requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Created on the UI thread, so runnables posted to it from auxThread run on the main
        // thread, where views may be touched.
        final Handler handler = new Handler();
        

        // Mode 0 is private mode; every preference key in this class lives in this one file.
        mPrefs = getSharedPreferences(PreferencesMenu.PREFERENCES, 0);
        // Moves the theme purchase check and theme database loading off the UI thread; when it
        // finishes, it replaces the spinner shown at the end of onCreate.
        Thread auxThread = new Thread() {
            public void run() {
                // The theme work runs only when the platform level is above 3; the UI restore
                // below runs in either case.
                if (GtokApplication.SDK_INT > 3) {
                    ThemesHelper.sendIntentCheckPurchases();
                    if(ThemesHelper.checkThemeVersion()) {
                    	ThemesHelper.loadThemeDatabase(LoginActivity.this);
                    }
                }
                // UI stuff, has to be executed on the UI main Thread,
                handler.post(new Runnable() {

                    public void run() {
                        // When the activity already forwarded and finished, setButtons never ran
                        // and there is no button to restore.
                        if(mButtonLogin != null) {
                            restoreLoginButton();
                            setAvatarLogin(mPrefs.getString(LoginActivity.PREFS_LAST_NAME, "@noVal"));
                        }
                    }
                });

            }
        };

        auxThread.start();
        
        // Runs before getResources() is stored in mResources, so later string and drawable lookups
        // go through that cached reference.
        GtokApplication.loadThemedResources(this);
        mResources = getResources();

        mApplication = GtokApplication.getInstance();
        // A value of -1 means the density has not been measured yet, so it is read once per
        // process and reused for every dip-to-pixel conversion. For example, at density 2.0, 75
        // dip becomes 150 px.
        if (mApplication.mScaleDensity == -1) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mApplication.mScaleDensity = metrics.density;
        }

        Report.init(this, mApplication.getApplicationId());
        Intent startIntent = getIntent();
        // Both flags are checked inside this block. If either is set, the login UI is never built
        // and the user goes straight to the friend list.
        synchronized (mApplication.mLoginInProgress) {
            if (mApplication.mAuthenticated || mApplication.mLoginInProgress) {
                
            	// A theme change request is passed on to the friend list with the same action and
            	// the current theme id instead of the original intent.
            	if( getIntent().getAction() != null && getIntent().getAction().equals("com.brivaria.changetheme")) {
            		mStartFriendListIntent = new Intent(this, mApplication.getFriendListActivityClass());
                    mStartFriendListIntent.setAction("com.brivaria.changetheme");
                    mStartFriendListIntent.putExtra("themeId", GtokApplication.currentDatabaseTheme);
            	} else {
	            	if (startIntent != null) {
	                    // Carries share content (ACTION_SEND) from the launching intent over to
	                    // the friend list.
	                    mStartFriendListIntent = createStartFriendListIntent(startIntent);
	                } else {
	                    mStartFriendListIntent = new Intent(this, mApplication.getFriendListActivityClass());
	                }
            	}
                // Finishing and returning here means the layout is never inflated and mButtonLogin
                // stays null.
                startActivity(mStartFriendListIntent);
                finish();
                return;
            }
        }

        // Cleared before the login UI appears; it is set again only by code outside this class.
        mApplication.mAuthenticated = false;

        // setButtons looks up views in this layout, so the layout must be set first.
        setContentView(getLayoutResource());
        setButtons();
        Animation bounce_down = AnimationUtils.loadAnimation(this, R.anim.bounce_down);
        // The candle and anniversary decorations are added only after the logo's bounce-in
        // finishes, and the candle's frame animation starts at that point.
        bounce_down.setAnimationListener(new AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                setSpecialViews();
                if (mCandleAnim != null) {
                    mCandleAnim.start();
                }
            }
        });
        findViewById(R.id.logo_right).startAnimation(bounce_down);
        mIsCancelReceiverRegistered = false;

        // Leaves the login button disabled with a spinner until auxThread posts restoreLoginButton
        // and setAvatarLogin.
        showLoginSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showNotCompatibleDialog() {
        CustomDialog.Builder b = new CustomDialog.Builder(this);

        b.setTitle("No compatible OS")
                .setMessage(
                        "Sorry, Go!Chat Beta 4.0 is not compatible with Android 1.5 yet. We are working to bring full Android compatibility to this update. So stay tuned.")
                .setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LoginActivity.this.finish();
                        dialog.cancel();
                    }
                });
        CustomDialog customDialog = b.create();
        customDialog.show();
    }

    private void setAvatarLogin(String lastLoggedName) {
        try {
            setAvatarBackground(mPrefs.getString(LoginActivity.PREFS_LAST_SESSION_UID, "@noVal"));
            mButtonLogin.setText("Login ");
        } catch (Exception e) {
            // Wrap-content sizing lets the longer "log in as" text fit instead of the fixed 75x40
            // dip size.
            setButtonLoginSize(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (lastLoggedName.equals("@noVal")) {
                mButtonLogin.setText("Login");
            } else {
                mButtonLogin.setText(mResources.getString(R.string.log_in_as) + " " + lastLoggedName);
            }
        }
        mButtonLogin.setEnabled(true);
    }

    private void setButtons() {
        mButtonLogin = (Button) findViewById(R.id.button_login);
        mButtonClearLogin = (Button) findViewById(R.id.button_clear_login);

        final boolean logoutFirst;

        String lastLoggedName = mPrefs.getString(PREFS_LAST_NAME, "@noVal");
        if (mPrefs.getBoolean(PREFS_REMEMBER_LOGIN, true) && !lastLoggedName.equals("@noVal")) {
            logoutFirst = false;
            setAvatarLogin(lastLoggedName);
            // The clear button is optional in subclass layouts, so the remembered-login UI is
            // wired only when it exists.
            if (mButtonClearLogin != null) {
                mButtonClearLogin.setVisibility(View.VISIBLE);
                mButtonClearLogin.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Forgets the remembered session but leaves PREFS_REMEMBER_LOGIN
                        // unchanged, so the checkbox keeps its state.
                        mPrefs.edit().remove(PREFS_LAST_NAME).commit();
                        mPrefs.edit().remove(PREFS_LAST_SESSION_KEY).commit();
                        mPrefs.edit().remove(PREFS_LAST_SESSION_UID).commit();

                        mButtonLogin.setText("Login");
                        mButtonClearLogin.setVisibility(View.GONE);
                        // Converts 75x40 dip to pixels; at density 1.5 that is 113x60 px after
                        // rounding.
                        int dp75 = Math.round(75.0f * GtokApplication.getInstance().mScaleDensity);
                        int dp40 = Math.round(40.0f * GtokApplication.getInstance().mScaleDensity);
                        setButtonLoginSize(dp75, dp40);
                        mButtonLogin.setBackgroundResource(R.drawable.gochat_button);

                        ImageView am = (ImageView) findViewById(R.id.avatar);
                        if (am != null) {
                            am.setVisibility(View.GONE);
                        }

                        // The logout runs on a worker thread, and onClearLoginFinished is called
                        // right away without waiting for it to finish.
                        Thread logoutThread = new Thread() {
                            public void run() {
                                mApplication.logout();
                            }
                        };
                        logoutThread.start();
                        onClearLoginFinished();
                    }
                });

            }
        } else {
            mButtonLogin.setText("Login");
            logoutFirst = true;
        }

        // The logoutFirst value seen here is the one fixed when setButtons ran, even if the
        // preferences change afterwards.
        mButtonLogin.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showLoginSpinner();
                // Only subclasses without password login may reuse a stored key. A stored key is
                // passed to the application with its uid and login() runs without authorize.
                if (!hasPasswordLogin()) {
                    boolean rememberSession = mPrefs.getBoolean(LoginActivity.PREFS_REMEMBER_LOGIN, true);
                    String lastLoggedName = mPrefs.getString(LoginActivity.PREFS_LAST_NAME, "@noVal");
                    if (rememberSession && !lastLoggedName.equals("@noVal")) {
                        String lastKey = mPrefs.getString(LoginActivity.PREFS_LAST_SESSION_KEY, "@noValue");
                        if (!lastKey.equals("@noValue")) {
                            mApplication.setAuthValues(mPrefs.getString(LoginActivity.PREFS_LAST_SESSION_UID,
                                    "unknown_uid"), lastKey);
                            login();
                            return;
                        }
                    }
                }
                // Every other case, including a missing key or a password-login subclass, goes
                // through the full authorization path.
                startAuthorize(logoutFirst);
            }
        });

        // remember me -----------------------------------------------

        mCheckBoxRemember = (CheckBox) findViewById(R.id.check_save);
        // Shows the stored remember preference, checked by default; login() later writes the box's
        // state back.
        mCheckBoxRemember.setChecked(mPrefs.getBoolean(LoginActivity.PREFS_REMEMBER_LOGIN, true));

        // Index 0 is the left compound drawable, so the layout must give the login button an
        // AnimationDrawable there or this cast fails.
        mSpinnerBackgroundAnim = (AnimationDrawable) mButtonLogin.getCompoundDrawables()[0];
        // mIsLoading survives the layout rebuild in onConfigurationChanged, so an authorization in
        // progress keeps its spinner.
        if (mIsLoading) {
            showLoginSpinner();
        }

        // Layouts without this view make findViewById return null, and the resulting exception is
        // caught so setup still finishes.
        try {
            findViewById(R.id.button_brivaria).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Opens a web page in whatever app handles ACTION_VIEW; if no handler is
                    // found, the exception is ignored.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.studio-site.example/app/about.php"));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });

        } catch (Exception e) {

        }
    }

    @Override
    protected void onStart() {
        // When the cancel broadcast arrives, loading ends and the login button becomes usable
        // again.
        mCancelReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                mIsLoading = false;
                restoreLoginButton();
            }
        };
        registerReceiver(mCancelReceiver, new IntentFilter(ACTION_FACEBOOK_CANCELED));
        mIsCancelReceiverRegistered = true;
        // Shows the terms dialog while the stored value is below 7. OK writes 7, so later starts
        // skip it; a fresh install reads 0 and sees the dialog.
        int lastConditions = mPrefs.getInt("LAST_CONDITIONS_ACCEPTED", 0);
        if (lastConditions < 7) {
            final Dialog dialog = new Dialog(this);
            // Backing out of the dialog finishes the activity, so login cannot go ahead without
            // accepting.
            dialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    LoginActivity.this.finish();
                }
            });
            dialog.setTitle(mResources.getString(R.string.welcome));
            dialog.setContentView(R.layout.dialog_terms_of_use);

            Button ok_button = (Button) dialog.findViewById(R.id.ok_button);
            ok_button.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v) {
                    mPrefs.edit().putInt("LAST_CONDITIONS_ACCEPTED", 7).commit();
                    dialog.dismiss();
                }
            });

            Button cancel_button = (Button) dialog.findViewById(R.id.cancel_button);
            cancel_button.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    LoginActivity.this.finish();
                }
            });
            dialog.show();
        }

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Only a receiver registered in onStart is unregistered.
        if (mIsCancelReceiverRegistered) {
            unregisterReceiver(mCancelReceiver);
        }
        super.onStop();
    }

    /**
     * Only ACTION_SEND with extras is translated. A stream URI wins over text, and the MIME type
     * is copied only along with a copied payload. Any other action gives a plain friend list
     * intent.
     */
    private Intent createStartFriendListIntent(Intent startIntent) {
        String action = startIntent.getAction();
        Intent intent = new Intent(this, mApplication.getFriendListActivityClass());
        if (action != null) {
            if (action.equals(Intent.ACTION_SEND)) {
                Bundle extras = startIntent.getExtras();
                if (extras != null) {
                    intent.setAction(FriendListActivity.ACTION_SEND);
                    Uri uriExtra = (Uri) extras.get(Intent.EXTRA_STREAM);
                    if (uriExtra != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, uriExtra);
                        intent.setType(startIntent.getType());
                    } else {
                        String extraText = startIntent.getStringExtra(Intent.EXTRA_TEXT);
                        if (extraText != null) {
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);
                            intent.setType(startIntent.getType());
                        }
                    }
                }
            }

        }

        return intent;
    }

    /**
     * Three separate commits remove the session key, uid and name, leaving the remember flag in
     * place.
     */
    private void removeRememberedData() {
        mPrefs.edit().remove(LoginActivity.PREFS_LAST_SESSION_KEY).commit();
        mPrefs.edit().remove(LoginActivity.PREFS_LAST_SESSION_UID).commit();
        mPrefs.edit().remove(LoginActivity.PREFS_LAST_NAME).commit();
    }

    /**
     * mIsLoading is set before the worker starts. The worker logs out if logoutFirst is set or
     * remembering is off, then clears password and uid, then posts authorize() to the UI thread.
     */
    private void startAuthorize(final boolean logoutFirst) {
        // Let the thread decide whether to logout
        final Handler handler = new Handler();
        Thread t = new Thread() {
            public void run() {
                if (logoutFirst || !mPrefs.getBoolean(LoginActivity.PREFS_REMEMBER_LOGIN, true)) {
                    try {
                        // A failed logout is only printed, so authorize() still runs afterwards.
                        mApplication.logout();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // With the password cleared, login() stores a session key only if authorization
                // sets a new one.
                mApplication.password = null;
                mApplication.uid = "";
                handler.post(new Runnable() {
                    public void run() {
                        authorize();
                    }
                });

            }
        };
        mIsLoading = true;
        t.start();

    }

    /**
     * Runs on the UI thread once startAuthorize's worker finishes, with the application's password
     * null and uid empty.
     */
    public abstract void authorize();

    /**
     * Rebuilds the layout and the bindings from scratch. setSpecialViews is called directly here
     * because the bounce animation that normally triggers it does not replay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setContentView(getLayoutResource());
        setButtons();
        setSpecialViews();
        if (mCandleAnim != null) {
            mCandleAnim.start();
        }
        super.onConfigurationChanged(newConfig);
    }

    protected abstract int getLayoutResource();

    /**
     * A true result sends every login click through startAuthorize and never reuses a stored
     * session key.
     */
    protected abstract boolean hasPasswordLogin();

    /**
     * Called just after the clear-login logout thread starts, not after it finishes.
     */
    protected abstract void onClearLoginFinished();

    /**
     * Returns the button to a fixed 75x40 dip size with "Login " text, enabled. Clearing all
     * compound drawables removes the spinner.
     */
    protected void restoreLoginButton() {
        setButtonLoginSize((int) Math.round(75 * GtokApplication.getInstance().mScaleDensity),
                (int) Math.round(40 * GtokApplication.getInstance().mScaleDensity));
        mButtonLogin.setText("Login ");
        mButtonLogin.setEnabled(true);
        mButtonLogin.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Frame animations are started here because the window is attached once it gains focus.
        if (mSpinnerBackgroundAnim != null) {
            mSpinnerBackgroundAnim.start();
        }
        if (mCandleAnim != null) {
            mCandleAnim.start();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Turns the button into a disabled, wrap-content "please wait" label with an animated progress
     * drawable on the left, and hides the avatar.
     */
    protected void showLoginSpinner() {
        setButtonLoginSize(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ImageView am = (ImageView) findViewById(R.id.avatar);
        if (am != null) {
            am.setVisibility(View.GONE);
        }
        mButtonLogin.setText(mResources.getString(R.string.please_wait));
        mButtonLogin.setEnabled(false);
        mButtonLogin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gochat_progress_small, 0, 0, 0);
        ((AnimationDrawable) mButtonLogin.getCompoundDrawables()[0]).start();
    }

    protected void login() {
        // The session key is saved only when the box is checked and a password exists. An empty or
        // null uid is stored as "unknown_uid"; otherwise the remembered data is wiped.
        if (mCheckBoxRemember.isChecked() && mApplication.password != null) {
            mPrefs.edit().putString(LoginActivity.PREFS_LAST_SESSION_KEY, mApplication.password).commit();
            if (mApplication.uid == null || mApplication.uid.length() == 0) {
                mApplication.uid = "unknown_uid";
            }
            mPrefs.edit().putString(LoginActivity.PREFS_LAST_SESSION_UID, mApplication.uid).commit();
        } else {
            removeRememberedData();
        }

        // With this flag set, the next onCreate of any login activity forwards straight to the
        // friend list.
        mApplication.mLoginInProgress = true;
        mApplication.mAuthenticated = false;
        // Uses the share or theme intent prepared in onCreate when there is one.
        if (mStartFriendListIntent != null) {

            startActivity(mStartFriendListIntent);

        } else {
            startActivity(new Intent(this, mApplication.getFriendListActivityClass()));
        }
        // The checkbox state becomes the new remember preference, which setButtons and
        // startAuthorize read next time.
        mPrefs.edit().putBoolean(PREFS_REMEMBER_LOGIN, mCheckBoxRemember.isChecked()).commit();
        finish();
    }

    /**
     * Adds the anniversary decoration only while the current date is before a fixed cutoff; on or
     * after it, this method does nothing.
     */
    private void setSpecialViews() {

        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH)+1;
        int year = cal.get(Calendar.YEAR);

        // Anniversary decoration, shown only before August 5, 2011
        if (!((day >= 5 && month == 8 && year == 2011) || (month > 8 && year == 2011) || (year > 2011))) {

            // The candle is placed at the bottom-right of logo_right. At density 2.0 the bottom
            // margin is 260 px and the right margin 12 px; the right margin applies only above
            // density 1.
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout_logo);
            if (rl != null) {
                final ImageView candle = new ImageView(this);
                candle.setImageResource(R.drawable.gochat_ic_candle_anim);
                // Kept hidden until its fade-in actually starts, so it does not appear at full
                // opacity first.
                candle.setVisibility(View.GONE);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.logo_right);
                lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.logo_right);
                if (GtokApplication.getInstance().mScaleDensity > 1) {
                    lp.rightMargin = Math.round(6 * GtokApplication.getInstance().mScaleDensity);
                }
                lp.bottomMargin = Math.round(130 * GtokApplication.getInstance().mScaleDensity);
                rl.addView(candle, lp);

                Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                anim.setAnimationListener(new AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                        // Nothing
                    }

                    public void onAnimationRepeat(Animation animation) {
                        // Nothing
                    }

                    public void onAnimationStart(Animation animation) {
                        candle.setVisibility(View.VISIBLE);
                    }
                });
                candle.startAnimation(anim);
                // Kept so onWindowFocusChanged, onConfigurationChanged and the bounce listener can
                // start the candle's frames.
                mCandleAnim = (AnimationDrawable) candle.getDrawable();

                // A layout with layout_logo must also contain the anniversary view, since it is
                // used without a null check.
                final ImageView anniversary = (ImageView) findViewById(R.id.anniversary);
                anniversary.setImageResource(R.drawable.gochat_ic_1st_anniversary);
                anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                anim.setAnimationListener(new AnimationListener() {

                    public void onAnimationEnd(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        anniversary.setVisibility(View.VISIBLE);
                    }
                });
                anniversary.startAnimation(anim);

            }
        }

    }

    /**
     * Loads the stored bitmap for the uid and rounds its corners, throwing NoAvatarException when
     * the result is null. Touches on the avatar are forwarded to the login button, so tapping it
     * acts as a button press. Without an avatar view it returns without throwing.
     */
    protected void setAvatarBackground(String userId) throws NoAvatarException {
        ImageView am = (ImageView) findViewById(R.id.avatar);
        if (am != null) {
            Bitmap bmp = AvatarHelper.getAvatarFromDB(userId);
            bmp = ImageHelper.getRoundedCornerBitmap(bmp, 10, (byte) 10);
            if (bmp == null) {
                throw new NoAvatarException();
            }
            am.setImageBitmap(bmp);

            am.setOnTouchListener(new OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    return mButtonLogin.onTouchEvent(event);
                }
            });
            // The alpha background lets the avatar show through behind the button.
            mButtonLogin.setBackgroundResource(R.drawable.gochat_button_alpha);
            am.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the size and the scaled 15/10 dip padding by removing the button and adding it back.
     * Because addView appends, the button becomes the container's last child. It does nothing when
     * the container is missing.
     */
    protected void setButtonLoginSize(int width, int height) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.button_login_container);
        if (ll != null) {

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mButtonLogin.getLayoutParams();
            lp.width = width;
            lp.height = height;
            ll.removeView(mButtonLogin);
            mButtonLogin
                    .setPadding(Math.round(LoginActivity.LOGIN_PADDING_DIP * GtokApplication.getInstance().mScaleDensity),
                            Math.round(LoginActivity.LOGIN_PADDING_TOP_DIP
                                    * GtokApplication.getInstance().mScaleDensity), Math
                                    .round(LoginActivity.LOGIN_PADDING_DIP
                                            * GtokApplication.getInstance().mScaleDensity), Math
                                    .round(LoginActivity.LOGIN_PADDING_TOP_DIP
                                            * GtokApplication.getInstance().mScaleDensity));
            mButtonLogin.setGravity(Gravity.CENTER);
            ll.addView(mButtonLogin);
        }
    }

}
