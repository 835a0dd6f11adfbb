/*
 * Runs the sign-in screen that protocol-specific subclasses build on. On creation it reloads
 * themes on a background thread. If the application is already authenticated or logging in, it
 * forwards straight to the friend list and finishes. Otherwise it builds the login button, spinner
 * and ribbon. At click time the login button reads the remembered name, session key and uid from
 * shared preferences and chooses one of three routes: resume the stored session through login or
 * authorize, start a fresh authorization through startAuthorize, or fall through to
 * launchUserAndPasswordDialog. Subclasses supply the layout, protocol name and authorize step, and
 * performLogin then stores the session, marks the application as logging in and hands off to the
 * friend list.
 */
package com.brivaria.gochat.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.connection.NoAvatarException;
import com.brivaria.gochat.dialog.SpiralAlertDialog;
import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.themes.ThemesLoader;
import com.brivaria.gochat.tools.AvatarHelper;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.gochat.view.DragView;
import com.brivaria.gochat.view.ResizableRelativeLayout;
import com.brivaria.tools.ImageHelper;

import java.util.Observable;
import java.util.Observer;

import net.hockeyapp.android.CrashManager;

public abstract class LoginActivity extends Activity {
	
	/**
	 * Preference keys for the remembered session. PREFS_REMEMBER_LOGIN together with whether
	 * PREFS_LAST_NAME is present decides between the welcome face and the login-with face of the
	 * button.
	 */
	public static final String PREFS_REMEMBER_LOGIN = "remember_login";
	public static final String PREFS_LAST_SESSION_KEY = "last_session_key";
	public static final String PREFS_LAST_SESSION_UID = "last_session_uid";
	public static final String PREFS_PASSWORD_CACHE = "passwordCache";
	public static final String PREFS_USERNAME_CACHE = "usernameCache";
	public static final String PREFS_LAST_NAME = "last_name"; 
	
	public static final String ACTION_LOGIN =  
		GtokApplication.PACKAGE_NAME + ".ACTION_LOGIN";
	
	/**
	 * An intent with this action keeps the login screen open even when a session is already
	 * authenticated, because launchFriendlistOnStartIfNecessary skips the forward for it.
	 */
	public static final String ACTION_NEW_LOGIN =  
		GtokApplication.PACKAGE_NAME + ".ACTION_NEW_LOGIN";
	
	protected static String SAVE_INFO = "save_info";
    protected static String USERNAME = "username";
    protected static String PASSWORD = "password";
	
	private static final int ANIM_RIBBON_DURATION = 300;
	private static final float MOVING_FACTOR_RIBBON = 1f;
	
	/**
	 * Default for preference reads, compared with equals to tell an absent entry from a stored
	 * one.
	 */
	private static final String NO_VALUE = "@noValue";
	
	/**
	 * Action that the cancel receiver registered in onStart listens for to restore the login
	 * button.
	 */
	public static final String ACTION_FACEBOOK_CANCELED =  
		GtokApplication.PACKAGE_NAME + ".ACTION_FACEBOOK_CANCELED";
	
    protected GtokApplication mApplication;
    
	/**
	 * Set by startAuthorize and cleared by the cancel receiver; initSpinner shows the waiting text
	 * again when it is still true after the views are rebuilt.
	 */
	protected boolean mIsLoading;

	private AnimationDrawable mSpinnerBackgroundAnim;

    protected RelativeLayout mButtonLoginContainer;

    protected TextSwitcher mTextLoginLeft;
    protected TextSwitcher mTextLoginRight;
    protected ImageButton mButtonClearLogin;
	
	/**
	 * Guards unregisterReceiver in onStop so it runs only after onStart has registered the
	 * receiver.
	 */
	private boolean mIsCancelReceiverRegistered = false;
	private BroadcastReceiver mCancelReceiver;
	
	/**
	 * True between initViews and onDestroy; onResume rebuilds the login button only when it is
	 * set, so it stays false when onCreate forwarded to the friend list.
	 */
	protected boolean mAreViewsInit = false;

	/**
	 * Holds the intent used to forward on start; performLogin reuses it so a share or theme-change
	 * intent is carried through after logging in.
	 */
	private Intent mStartFriendListIntent = null;
	protected String mUsername;
	protected String mPass;
	
	protected SharedPreferences mPrefs;
    
    protected int mInitialState;
	
	private DragView mRibbon;
	private Observer mRibbonObserver;
	/**
	 * Starts at -1 and is updated on every measure pass; it is handed back to the listener
	 * registration so a re-registration after a configuration change gets the last known height.
	 */
	private int mLastHeight = -1;

	/**
	 * Inflated lazily and cached; it is placed under the ribbon only while the ribbon is dragged
	 * open.
	 */
	private View mUnderlyingView;

	protected Resources mResources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		if(b != null && b.containsKey(ThemesHelper.THEME_EXTRA)){
			// Only an intent carrying "themeId" forces the themes to be reloaded, with that value
			// as the current theme.
			ThemesHelper.wasLoaded = false;
			GtokApplication.currentDatabaseTheme = b.getInt(ThemesHelper.THEME_EXTRA);
		}
		     
		// Must run before loadThemes and the friend list check, since the background thread and
		// the synchronized block both use mApplication.
		initClassFields();
    	loadThemes();
    	
    	// When the friend list was started the activity is already finishing, so window, views,
    	// measure observer and reporting are never set up and mAreViewsInit stays false.
    	boolean needToContinue = !launchFriendlistOnStartIfNecessary();  
    	if(needToContinue){
    		initScaleDensity();
    		
    		Report.init(this, mApplication.getApplicationId());
            
            // With authenticated cleared, a later launch forwards to the friend list only if
            // loginInProgress is set, as performLogin does.
            mApplication.authenticated = false;
    		
    	    initWindow();
    		initViews();   	
    		setMeasureObserver();
    		
    		mIsCancelReceiverRegistered = false;
        
        	checkForUpdates();
    	}    	
    }
	
	/**
	 * requestWindowFeature has to come before setContentView, because Android rejects window
	 * features once content is set.
	 */
	private void initWindow() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutResource());
	}

	private void initClassFields() {
		mApplication = GtokApplication.getInstance();
		mPrefs = getSharedPreferences(PreferencesMenuActivity.PREFERENCES,
				Context.MODE_PRIVATE);
		mResources = getResources();
	}
	
    /**
     * Reads the display density once per process; -1 marks the shared static value as unset, and
     * later activities reuse it.
     */
    private void initScaleDensity(){
    	if( GtokApplication.scaleDensity == -1){
    		DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		GtokApplication.scaleDensity = metrics.density;
    	}
    }

	/**
	 * Returns true, after calling finish, when the friend list was started. An ACTION_NEW_LOGIN
	 * intent never forwards, so a signed-in user launching with it still sees the login screen.
	 */
	private boolean launchFriendlistOnStartIfNecessary() {
		Intent intent = getIntent();
		
		String action = null;
		if(intent != null){
			action = getIntent().getAction();
		}
		
		boolean needToStopActivity = !(action != null && action.equals(ACTION_NEW_LOGIN)) && launchFriendlistOnStart();	
		if(needToStopActivity){
			finish();
		}
		
		return needToStopActivity;
	}
	
	/**
	 * Inside a block synchronized on the application's loginInProgress value, forwards when a
	 * session is authenticated or being started. A theme-change action keeps the current theme id,
	 * ACTION_SEND is routed to the share activity, and every other action opens the plain friend
	 * list.
	 */
	private boolean launchFriendlistOnStart() {
		Intent intent = getIntent();
		boolean hasStartedFriendList = false;
		
		//Exclusión mutua para esta comprobación.
        synchronized (mApplication.loginInProgress) {
			if(mApplication.authenticated || mApplication.loginInProgress){
				hasStartedFriendList = true;

				if(intent == null){
					mStartFriendListIntent = new Intent(this, mApplication.getFriendListActivityClass());
				} else {
					String action = intent.getAction();
					
					if( action != null && action.equals(ThemesHelper.ACTION_CHANGE_THEME)){
						mStartFriendListIntent = new Intent(this, mApplication.getFriendListActivityClass());
						mStartFriendListIntent.setAction(ThemesHelper.ACTION_CHANGE_THEME);
						mStartFriendListIntent.putExtra(ThemesHelper.THEME_EXTRA, GtokApplication.currentDatabaseTheme);
					} else if(action != null && action.equals(Intent.ACTION_SEND)){
						mStartFriendListIntent = getActionSendIntent(intent);
					} else {
						mStartFriendListIntent = new Intent(this, mApplication.getFriendListActivityClass());
					}
				}

				startActivity(mStartFriendListIntent);
			}
        }
		
		//Si se ha cargado con el intent de la friendlist, esta activity no tiene por qué perdurar
		return hasStartedFriendList;
	}
	
	/**
	 * Theme loading, theme init and the smiley map run off the UI thread, and nothing waits for
	 * that thread, so the views may be built before it ends.
	 */
	private void loadThemes() {
		// Cargamos el tema en otro hilo
    	Thread t = new Thread() {
    		@Override
    		public void run(){	
    			ThemesLoader.loadTheme(LoginActivity.this, GtokApplication.currentTheme);
    	    	ThemesHelper.initThemes(LoginActivity.this);
    			mApplication.getSmileyMap();
    		}
    	};
    	t.start();
	}

	private void initViews() {
		initButtons();
		initSpinner();
		mAreViewsInit = true;
	}
	
	/**
	 * The animation is taken from the left compound drawable, index 0, of the left switcher's
	 * current TextView; the cast throws if the layout supplies another drawable type there.
	 */
	private void initSpinner() {
		mSpinnerBackgroundAnim = (AnimationDrawable)((TextView)mTextLoginLeft.getCurrentView())
		.getCompoundDrawables()[0];
		if(mIsLoading){
			showLoginSpinner();
		}
		
	}
	
    private void initButtons() {
    	initLoginButton();
    	initClearLoginButton();
    	initDevelopByBrivariaButton();
	}
	
	/**
	 * Picks the button face from preferences. When remembering is off or no name is stored, it
	 * shows the protocol image and text and marks that a logout is needed; otherwise it shows the
	 * stored avatar and a welcome. onResume calls it again so the face follows the preferences.
	 */
	private void initLoginButton() {
		mTextLoginLeft = (TextSwitcher)findViewById(R.id.login_text_left);
		mTextLoginRight = (TextSwitcher)findViewById(R.id.login_text_right);
		
		initTextSwitcher(mTextLoginLeft);
		initTextSwitcher(mTextLoginRight);
		
		mPrefs = getSharedPreferences(PreferencesMenuActivity.PREFERENCES,
				Context.MODE_PRIVATE);
		
		boolean hasToLogout = true;
		
		String rememberAuth = mPrefs.getString(PREFS_LAST_NAME, NO_VALUE);
		
		// The default is true, so only an explicit false turns off the remembered session.
		boolean rememberedLogin = mPrefs.getBoolean(PREFS_REMEMBER_LOGIN,true);
		
		if( !rememberedLogin || rememberAuth.equals(NO_VALUE) ){
			hasToLogout = true;
			setProtocolImage();
			setLoginWithProtocolText();
		} else {
			hasToLogout = false;
			setAvatarAndTextToButtonLogin(rememberAuth);
		}
		
		setClickListenerToButtonLogin(hasToLogout);
	}
	
    private void initClearLoginButton() {
    	mButtonClearLogin = (ImageButton)findViewById(R.id.button_clear_login);
    	
    	mPrefs = getSharedPreferences(PreferencesMenuActivity.PREFERENCES,
				Context.MODE_PRIVATE);
    	String rememberAuth = mPrefs.getString(PREFS_LAST_NAME, NO_VALUE);
    	boolean rememberedLogin = mPrefs.getBoolean(PREFS_REMEMBER_LOGIN,true);
    	// The button appears only for a remembered session with a stored name, and only if the
    	// layout has it; otherwise its visibility is left as the layout declares it.
    	if ( rememberedLogin && !rememberAuth.equals(NO_VALUE) && mButtonClearLogin != null){
    		mButtonClearLogin.setVisibility(View.VISIBLE);
    		
    		mButtonClearLogin.setOnClickListener(new View.OnClickListener() {	
    			@Override
    			public void onClick(View v) {
    				DebugLog.addLog("\n\n\n\t\t\tClickando Clear Login");
    				
    				//Eliminar datos de último inicio de sesión
    				mPrefs.edit().remove(PREFS_LAST_NAME).commit();
    				mPrefs.edit().remove(PREFS_LAST_SESSION_KEY).commit();
    				mPrefs.edit().remove(PREFS_LAST_SESSION_UID).commit();
    				
    	    		mUsername = "";
    	    		mPass = "";
    	    		mInitialState = 0;
    	    		
    	    		restoreLoginButton();
    	    		mButtonClearLogin.setVisibility(View.GONE);
    	    		
    	        	// Logout runs on its own thread, so onClearLoginFinished is called without
    	        	// waiting for it to end.
    	        	Thread logout = new Thread() {
    	        		@Override
    	        		public void run() {
    	        			mApplication.logout();
    	        		}
    	           		
    	        	};	 
    	        	logout.start();
    				
    				onClearLoginFinished();
    			}
    		});	
    	}
	}
    
    /**
     * A failure to open the external page is only logged, and the analytics event is still sent.
     */
    private void initDevelopByBrivariaButton() {
		findViewById(R.id.button_brivaria).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.developer.example/app/info.php"));
				try{
					startActivity(i);
				}catch(Exception e){
					e.printStackTrace();
				}
				FlurryHelper.onClickBrivariaLogo();
			}
		});
	}
	
    /**
     * Each setText fades for 200 ms as set in initTextSwitcher. The right part gets a leading
     * space so it reads on after the left part, and its redraw is posted 250 ms later, after that
     * fade has ended.
     */
    private void setLoginWithProtocolText() {
		mTextLoginLeft.setText(getResources().getText(R.string.login_with));
		mTextLoginRight.setText(" " + getProtocolName());
		mTextLoginRight.postInvalidateDelayed(250);
	}
    
    private void setWelcomeUserText(String name) {
		mTextLoginLeft.setText(getResources().getText(R.string.login_welcome));
		mTextLoginRight.setText(" " + name);
		mTextLoginRight.postInvalidateDelayed(250);
	}
	
    private void setPleaseWaitText() {
		mTextLoginLeft.setText(mResources.getString(R.string.please_wait));
		mTextLoginRight.setText("");
		mTextLoginRight.postInvalidateDelayed(250);
	}
	
	/**
	 * Preferences are read again at click time, so a clear-login done after setup changes the
	 * result. Without password login, or with a remembered session, the spinner shows. A stored
	 * session key then sets the uid and key on the application and calls login or authorize.
	 * Otherwise the flow goes to startAuthorize, and for password subclasses without a remembered
	 * session it goes to launchUserAndPasswordDialog.
	 */
	private void setClickListenerToButtonLogin(final boolean hasToLogout) {
		mButtonLoginContainer = (RelativeLayout)findViewById(R.id.button_login_container);
    	mButtonLoginContainer.setEnabled(true);
        mButtonLoginContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
            	boolean rememberedLogin = mPrefs.getBoolean(PREFS_REMEMBER_LOGIN,true);
            	String rememberAuth = mPrefs.getString(PREFS_LAST_NAME, NO_VALUE);
            	if(!hasPasswordLogin() || (rememberedLogin && !rememberAuth.equals(NO_VALUE))){
            		showLoginSpinner();
            		
            		if(rememberedLogin && !rememberAuth.equals(NO_VALUE)){
            			String lastSessionKey = mPrefs.getString(PREFS_LAST_SESSION_KEY, NO_VALUE);
						if(!lastSessionKey.equals(NO_VALUE)){
							// The uid defaults to "unknown_uid" when only the key was stored.
							mApplication.setAuthValues(
									mPrefs.getString(PREFS_LAST_SESSION_UID, "unknown_uid"),
									lastSessionKey);
							
							if(!hasPasswordLogin()){
		    					login();
		    					return;
		    				} else {
		    					mUsername = rememberAuth;
		    					try{
		    						// For subclasses that use a password, the stored name and
		    						// session key serve as the credentials that authorize works
		    						// from.
		    						mPass = mPrefs.getString(PREFS_LAST_SESSION_KEY,"");
		    					}catch(Exception e){
		    						e.printStackTrace();
		    						launchUserAndPasswordDialog(hasToLogout);
		    					}
		    					
		    					authorize();
		    					return;
		    				}
						}
            		}
            		
            		// This is reached whenever no stored session key exists.
            		startAuthorize(hasToLogout);
				} else {
					launchUserAndPasswordDialog(hasToLogout);
				}
            }});
	}
	
	/**
	 * setAvatarImage throws NoAvatarException when no rounded avatar is produced. The catch path
	 * still shows the welcome text but leaves the avatar view unchanged. A name equal to NO_VALUE
	 * falls back to the stored uid, or to the login-with text when there is no avatar.
	 */
	private void setAvatarAndTextToButtonLogin(String name){
		try{
			setAvatarImage(mPrefs.getString(PREFS_LAST_SESSION_UID, NO_VALUE));
			
			if(name.equals(NO_VALUE)){
				name = mPrefs.getString(PREFS_LAST_SESSION_UID, NO_VALUE);
			}
			
			setWelcomeUserText(name);
		}catch(Exception e){
			// Não possuímos avatar
			if(name.equals(NO_VALUE)){
				setLoginWithProtocolText();
			}else{
				setWelcomeUserText(name);
			}
		}
	}
	
	/**
	 * Both switchers use the platform fade in and fade out, shortened to 200 ms.
	 */
	private void initTextSwitcher(TextSwitcher switcher) {
		Animation animIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);	
		Animation animOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		animIn.setDuration(200);
		animOut.setDuration(200);
		switcher.setInAnimation(animIn);
		switcher.setOutAnimation(animOut);
	}

	/**
	 * A fresh receiver is registered on every start and unregistered in onStop. The terms dialog
	 * shows while the stored acceptance value is below 8; a new install reads the default 0 and
	 * sees it, and accepting stores 8.
	 */
	@Override
	protected void onStart() {
		checkForUpdates();
		
		mCancelReceiver= new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				mIsLoading = false;	
				restoreLoginButton();
			}
		};
		
		registerReceiver(mCancelReceiver, new IntentFilter(ACTION_FACEBOOK_CANCELED));
		mIsCancelReceiverRegistered = true;
		
		if(mPrefs.getInt("LAST_CONDITIONS_ACCEPTED", 0) < 8){
			showTermsAndConditionsDialog();
		}
		
		super.onStart();
		FlurryHelper.onStartSession(this);
	}
	
	/**
	 * Rebuilds only the login button, so returning from another screen refreshes the remembered
	 * name and avatar without rebuilding the spinner or the ribbon.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		
		if(mAreViewsInit){
			initLoginButton();
		}
		
		checkForCrashes();
	}
	
	@Override
	protected void onStop() {
		if(mIsCancelReceiverRegistered){
			unregisterReceiver(mCancelReceiver);
		}
		
		stopCheckingUpdates();
		
		super.onStop();
		FlurryHelper.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAreViewsInit = false;
	}
	
	/**
	 * Targets the share activity. With extras it sets ACTION_SEND and copies EXTRA_STREAM with the
	 * type when a stream Uri exists, or else EXTRA_TEXT with the type when text exists. Without
	 * extras the share activity opens with no action.
	 */
	private Intent getActionSendIntent(Intent intent){
		Intent friendsList = new Intent(this, mApplication.getGoChatShareActivityClass());
		Bundle b = intent.getExtras();
		if(b != null){
			friendsList.setAction(GoChatShareActivity.ACTION_SEND);
			Uri videoUri = (Uri) b.get(Intent.EXTRA_STREAM);
			if(videoUri != null){
				friendsList.putExtra(Intent.EXTRA_STREAM, videoUri);
				friendsList.setType(intent.getType());
			}else{
				String text = intent.getStringExtra(Intent.EXTRA_TEXT);
				if(text != null){
					friendsList.putExtra(Intent.EXTRA_TEXT, text);
					friendsList.setType(intent.getType());
				}
			}
		}
		return friendsList;
	}
	
	/**
	 * Each key is removed in its own committed edit.
	 */
	private void removeRememberedData(){
		mPrefs.edit().remove(PREFS_LAST_SESSION_KEY).commit();
		mPrefs.edit().remove(PREFS_LAST_SESSION_UID).commit();
		mPrefs.edit().remove(PREFS_LAST_NAME).commit();
	}
	
	public abstract void authorize();
	
	/**
	 * On a worker thread it logs out when required or when remembering is off, then clears the
	 * application password and uid. It then posts authorize through a Handler built on the calling
	 * thread, which here is the UI thread of the click listener. mIsLoading is set before the
	 * thread starts.
	 */
	private void startAuthorize(final boolean hasToLogout) {
		final Handler handler = new Handler();
    	final Thread authorize = new Thread() {
    		@Override
    		public void run() {
        		if(hasToLogout || !mPrefs.getBoolean(PREFS_REMEMBER_LOGIN, true)) {
        			try {
        				mApplication.logout();
        			} catch(Exception e){
        				e.printStackTrace();
        			}
        		}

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
    	authorize.start();
	}

	/**
	 * The layout is reloaded and the views are rebuilt. Dropping the observer lets setRibbon
	 * register again on the new DragView, while mLastHeight carries over.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		super.onConfigurationChanged(newConfig);
		setContentView(getLayoutResource());
		initViews();	
		
		mRibbonObserver = null;	
		setMeasureObserver();
	}
	
	/**
	 * Every measure pass rebuilds the ribbon for the new height h and records it.
	 */
	private void setMeasureObserver() {
		ResizableRelativeLayout layoutLogin = (ResizableRelativeLayout)findViewById(R.id.layout_login);	
		layoutLogin.setOnMeasureChangedListener(new ResizableRelativeLayout.OnMeasureChangedListener() {		
			@Override
			public void onMeasure(int w, int h) {
				setRibbon(h);
				mLastHeight = h;
			}
    	}, mLastHeight);
	}

	/**
	 * Also re-enables the container that showLoginSpinner disabled.
	 */
	protected void restoreLoginButton() {
		setLoginWithProtocolText();
		setProtocolImage();	
		mButtonLoginContainer.setEnabled(true);
	}
	
	/**
	 * The spinner animation is started here because an AnimationDrawable cannot run before its
	 * window is attached; it is started on every focus change.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(mSpinnerBackgroundAnim != null){
			mSpinnerBackgroundAnim.start();	
		}

		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Disabling the container blocks repeat clicks until restoreLoginButton or
	 * setClickListenerToButtonLogin enables it again.
	 */
	protected void showLoginSpinner(){
		setPleaseWaitText();		
		mButtonLoginContainer.setEnabled(false);
	}
	protected abstract String getCrypto();
	protected abstract int getLayoutResource();
	protected abstract Integer[] getInitialStatesInt();
	protected abstract String[] getInitialStatesString();
    protected abstract String getProtocolName();
    protected abstract void onClearLoginFinished();
    protected abstract boolean canChangeInitialState();
	protected abstract boolean hasPasswordLogin();

	
	/**
	 * When the layout has a ribbon, performLogin waits for the 300 ms hide animation to end;
	 * otherwise it runs at once.
	 */
	protected void login(){
		if(findViewById(R.id.layout_ribbon) != null){
			hideRibbon(new Runnable() {		
				@Override
				public void run() {
					performLogin();
				}
			});
		} else{
			performLogin();
		}
	}

	/**
	 * A non-null application password is stored as the session key, together with the uid, where a
	 * null or empty uid becomes "unknown_uid"; a null password erases the remembered data.
	 * loginInProgress is then set so the next onCreate forwards to the friend list, and
	 * remembering is turned back on before finishing.
	 */
	private void performLogin() {
	    if (mApplication.password != null) {
	    	mPrefs.edit().putString(PREFS_LAST_SESSION_KEY, mApplication.password).commit();
	    	
	    	if(mApplication.uid == null || mApplication.uid.length() == 0){
	    		mApplication.uid = "unknown_uid";
	    	}
	    	
	    	mPrefs.edit().putString(PREFS_LAST_SESSION_UID, mApplication.uid).commit();	
        } else{
	    	removeRememberedData();
        }
	    
	    mApplication.loginInProgress = true;
	    mApplication.authenticated = false;
	    
	    if(mStartFriendListIntent != null){
	    	startActivity(mStartFriendListIntent);
	    } else {
	    	startActivity(new Intent(this, mApplication.getFriendListActivityClass()));
		}
	    
	    mPrefs.edit().putBoolean(PREFS_REMEMBER_LOGIN,true).commit();
	    
		finish();
	}
	
	/**
	 * When the layout has no avatar view, nothing happens and no exception is thrown. A null
	 * rounded bitmap throws NoAvatarException. Touches on the avatar are passed to the button
	 * container, so tapping the picture acts as the login button.
	 */
	protected void setAvatarImage(String uid) throws NoAvatarException {
		ImageView avatar = (ImageView)findViewById(R.id.avatar);
		if(avatar != null){
			Bitmap bitmap = AvatarHelper.getAvatarFromDB(uid);
			bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 
					getResources().getDimensionPixelOffset(R.dimen.login_avatar_corner_radius));	
			if(bitmap == null){
				throw new NoAvatarException();
			}else{
				avatar.setImageBitmap(bitmap);
				avatar.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return mButtonLoginContainer.onTouchEvent(event);
					}
				});
			}
		}
	}
	
	/**
	 * Shows the protocol drawable with the same corner radius as avatars.
	 */
	private void setProtocolImage(){
		ImageView avatar = (ImageView)findViewById(R.id.avatar);
		if(avatar != null){
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gochat_ic_protocol_big);
			bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 
					getResources().getDimensionPixelOffset(R.dimen.login_avatar_corner_radius));	
			avatar.setImageBitmap(bitmap);
		}
	}
	
	private void launchUserAndPasswordDialog(boolean hasToLogout) {
	}


	/**
	 * Pads the ribbon bottom by h minus the visible strip; for example, h = 800 with a 40 px strip
	 * gives 760. setDragView gets the handle, the ribbon and login layout moved together, vertical
	 * orientation, and two bounds: ribbon height minus strip, and h minus ribbon height. An
	 * IllegalStateException there is logged and observation still follows.
	 */
	private void setRibbon(int h){
		mRibbon = (DragView)findViewById(R.id.drag_view);
        if(mRibbon != null){
        	View ribbon = findViewById(R.id.layout_ribbon);
        	ribbon.setPadding(0, 0, 0, h - 
        			(int)getResources().getDimension(R.dimen.ribbon_visible_px));
        	
        	View layoutLogin = findViewById(R.id.layout_login);
        	try{
	            mRibbon.setDragView(findViewById(R.id.button_drag),
	            	new View[]{ribbon, layoutLogin}, 
	            	null, DragView.DRAG_ORIENTATION_VERTICAL, LoginActivity.this, 0, 
	            	(int)getResources().getDimension(R.dimen.ribbon_height) -
	            		(int)getResources().getDimension(R.dimen.ribbon_visible_px),
	            	h -
            			(int)getResources().getDimension(R.dimen.ribbon_height), 
	            	DragView.DRAG_MOVE_FROM_TOP,
	            	MOVING_FACTOR_RIBBON, true, true, -1, -1, 0);
	        	
	        	// Se registra el evento de apertura del Ribbon
	        	mRibbon.setOnOpenListener(new DragView.OnOpenListener() {	
					@Override
					public void onOpen(boolean click) {
						FlurryHelper.onOpenRibbon(click, true, GtokApplication.currentTheme);
					}
				});
        	}catch(IllegalStateException e){
        		e.printStackTrace();
        	}
	        	
	        observeRibbon();
        }
	}
	
	/**
	 * Registers at most once per DragView, since the observer is kept until a configuration change
	 * resets it. Boolean data true adds the underlying view and false removes it; any other data
	 * is ignored.
	 */
	private void observeRibbon() {
    	if(mRibbonObserver == null){
			mRibbonObserver = new Observer() {		
				@Override
				public void update(Observable observable, Object data) {
					if(data instanceof Boolean){
						boolean isDragged = (Boolean)data;
						if(isDragged){
							addUnderlyingRibbonView();
						}else{
							removeUnderlyingRibbonView();
						}
					}
				}
			};
			mRibbon.addObserver(mRibbonObserver, DragView.PROPERTY_IS_VISIBLE);
    	}
		
	}
	
	/**
	 * The view is first detached from any old parent, because Android allows a view only one
	 * parent. It is inserted at index 0 so it sits beneath the other children, with a height equal
	 * to the ribbon's maximum travel.
	 */
	private void addUnderlyingRibbonView() {
		View underlyingView = getUnderlyingView();
		if(underlyingView.getParent() != null){
			((ViewGroup)underlyingView.getParent()).removeView(underlyingView);
		}
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.parent_layout);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
				mRibbon.getMaxPxMoving());	
        layout.addView(getUnderlyingView(), 0, params);

	}
	
	/**
	 * The removal is posted to the parent's queue, so it runs after the observer callback returns
	 * rather than inside it.
	 */
	protected void removeUnderlyingRibbonView() {
		final ViewGroup parent = (ViewGroup)getUnderlyingView().getParent();
		
		if(parent != null){
			parent.post(new Runnable() {
				@Override
				public void run() {
					parent.removeView(getUnderlyingView());
				}
			});
		}
	}
	
	/**
	 * The layout choice is fixed on the first call: the new-user content when no uid is stored,
	 * the welcome content otherwise. Later uid changes keep the cached view.
	 */
	private View getUnderlyingView() {
		if(mUnderlyingView == null){		
			String lastUid = mPrefs.getString(PREFS_LAST_SESSION_UID, NO_VALUE);
			if(lastUid.equals(NO_VALUE)){
				mUnderlyingView = ((LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ribbon_content_welcome_new, null);
			} else {
				mUnderlyingView = ((LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ribbon_content_welcome, null);
			}
		}
		
		return mUnderlyingView;
	}

	/**
	 * Slides the ribbon up by the visible strip over 300 ms, then hides it and runs the callback.
	 * If the ribbon view is missing, the callback never runs, which is why login checks for it
	 * first.
	 */
	private void hideRibbon(final Runnable onAnimationFinishedCallback) {
		Animation anim = new TranslateAnimation(0, 0, 0,
						-getResources().getDimension(R.dimen.ribbon_visible_px));
		anim.setDuration(ANIM_RIBBON_DURATION);
		
		final View ribbon = findViewById(R.id.layout_ribbon);
		if(ribbon != null){
			Animation.AnimationListener listener = new Animation.AnimationListener() {	
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
	        		ribbon.setVisibility(View.GONE);
	        		
	        		if(onAnimationFinishedCallback != null){
	        			onAnimationFinishedCallback.run();
	        		}
				}
			};
			anim.setAnimationListener(listener);
			ribbon.startAnimation(anim);	
			
			Animation animTopEffect = new TranslateAnimation(0, 0, 0,
					-getResources().getDimension(R.dimen.ribbon_visible_px));
			animTopEffect.setDuration(ANIM_RIBBON_DURATION);
		}
	}
	
	/**
	 * Accepting stores 8 as the accepted value. Either the cancel button or cancelling the dialog
	 * finishes the activity.
	 */
	private void showTermsAndConditionsDialog() {
		LayoutInflater inflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View dialogContent = inflater.inflate(R.layout.dialog_terms_of_use, null);
		
		SpiralAlertDialog dialog = new SpiralAlertDialog(this, 
				R.string.welcome, dialogContent, 
				R.string.accept, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPrefs.edit().putInt("LAST_CONDITIONS_ACCEPTED", 
								8).commit();
					}
				},
				R.string.cancel,
				new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Any Throwable from crash-report registration is caught and logged, so onResume continues.
	 */
	private void checkForCrashes() {
		try{
			CrashManager.register(getApplicationContext(), mApplication.getHockeyAppId());
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
    
	private void checkForUpdates() {
	}

	private void stopCheckingUpdates() {
	}
	
	private void showUpdateButton(boolean apply) {
		View b = findViewById(R.id.button_update);
		if(apply){
			b.setVisibility(View.VISIBLE);
		} else {
			b.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The message/rfc822 type narrows the chooser to email clients, with the address supplied by
	 * the application.
	 */
	public void onClickSendSupportEmail(View v){
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{
				mApplication.getSupportEmail()});
		i.putExtra(Intent.EXTRA_SUBJECT, "Go!Chat for Facebook suggestion");
		i.setType("message/rfc822");
		
		startActivity(Intent.createChooser(i, getString(R.string.choose_email_client)));
	}
	
	public void onClickOpenWebsite(View v){
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
				mResources.getString(R.string.fb_share_link)));
		startActivity(intent);
	}
	
}
