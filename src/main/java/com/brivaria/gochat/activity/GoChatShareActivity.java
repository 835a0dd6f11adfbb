/*
 * Share screen that lists contacts, lets the user pick some and sends the shared content to each
 * of them through the chat service. It handles the platform send action and the app's own. If
 * already authenticated it builds the list at once; otherwise it starts a login from saved
 * preferences and builds the list when the service's init broadcast arrives. Text, voice, image
 * and video links are sent as messages and the screen closes. A stream Uri is uploaded instead,
 * and the screen waits for the upload-completed or error broadcast. The receiver and the
 * checked-contacts observer are added in onResume and removed in onPause, with flags keeping each
 * from being added twice.
 */
package com.brivaria.gochat.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.R;
import com.brivaria.gochat.adapter.GoChatShareAdapter;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.gochat.themes.ThemesLoader;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.tools.ObservableArrayList;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class GoChatShareActivity extends Activity{
	public static final String EXTRA_DURATION			="DURATION";
	public static final String EXTRA_SPECIAL_DATA		="EXTRA_SPECIAL_DATA";
	private static final String NO_VALUE 			= "@noValue";
	public static final String TAG = "GoChatShareActivity";
	public static final String ACTION_SEND = GtokApplication.PACKAGE_NAME+".ACTION_SEND";
	protected GtokApplication mApp;
	private RelativeLayout alphaView;
	
	private ListView mListView;
	private ShareBroadcastReceiver mBroadcastReceiver;
	private GtokContactList mContactList;
	private Button mSendButton;
	private GoChatShareAdapter mAdapter;
	private ObserverContactsChecked mObserver;
	private RelativeLayout holeWindow;
	private TextView progressText;
	/**
	 * True from the start of a Uri upload until the completed or error broadcast arrives. onResume
	 * uses it to choose which progress overlay to restore.
	 */
	private volatile boolean isUploading = false;
	private IntentFilter mReceiverFilter = null;
	/**
	 * These flags let pause and resume run in any number of cycles without unregistering twice or
	 * stacking observers.
	 */
	private boolean mReceiverRegistered = false;
	private boolean mObserverRegistered = false;
	
	//Views
	private View mViewPortrait;
	private View mViewLandscape;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before initViews looks up its children.
		initActivityWindow(getResources().getConfiguration().orientation);
		ThemesLoader.loadTheme(this, GtokApplication.currentTheme);
		initViews();
		mApp = GtokApplication.getInstance();
		mApp.notifyActivityCreated();
		registerBroadcastReceiver();
	    // Already authenticated: build the list now. Login already running: start nothing, because
	    // the init broadcast will build the list. Otherwise show progress and log in from the
	    // saved values.
	    synchronized (mApp.authenticated){
		    if (mApp.authenticated){
		    	 initActivityIfActionSend();
	        }
		    else if (!mApp.loginInProgress){
		    	showLoginProgress();
		    	login();
		    }
	    }
	}
	
	protected void onDestroy() {
		mApp.notifyActivityDestroyed();
		super.onDestroy();
	}
	
	private void registerBroadcastReceiver() {
		// Registers only when no receiver is held, so the calls in onCreate and the first onResume
		// add just one receiver.
		if (mBroadcastReceiver == null || mReceiverFilter == null){
			mReceiverFilter = new IntentFilter();
			mReceiverFilter.addAction(GtokService.ACTION_GTOK_INIT);
			mReceiverFilter.addAction(GtokService.ACTION_UPLOAD_COMPLETED);
			mReceiverFilter.addAction(GtokService.ACTION_ERROR_UPLOAD);
			mBroadcastReceiver = new ShareBroadcastReceiver();
			registerReceiver(mBroadcastReceiver, mReceiverFilter);
			mReceiverRegistered = true;
		}
	}
	
	private void unregisterBroadcastReceiver() {
		// Clearing the receiver and filter lets the next registerBroadcastReceiver build and
		// register fresh ones.
		if (mBroadcastReceiver != null && mReceiverRegistered){
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
			mReceiverFilter = null;
			mReceiverRegistered = false;
		}
	}
	
	private void initActivityIfActionSend(){
        if (isActionSend()){
        	initList();
        }
	}
	
	/**
	 * Any other or missing action leaves the contact list unbuilt.
	 */
	private boolean isActionSend(){
		boolean isSend = false;
        String action = getIntent().getAction();
        if (action != null){
        	if (action.equals(Intent.ACTION_SEND)){
        		isSend = true;
        	} else if(action.equals(ACTION_SEND)){
        		isSend = true;
        	}
        }
        return isSend;
	}
	
	/**
	 * Initialize the controls and the listener associated to the buttons
	 */
	private void initViews(){	
		initHeader();
		initFooterButtons();
		initCounter();
		initAlphaView();
	}
	
	private void initActivityWindow(int orientation){
		setContentView(R.layout.activity_share);
		cacheView(orientation);
	}
	
	private void cacheView(int orientation){
		//Get and cache view from main layout
		holeWindow = (RelativeLayout)findViewById(R.id.hole_window_share);		
		// Orientations other than portrait and landscape still set holeWindow but cache nothing.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
				mViewLandscape = holeWindow;
		}else if (orientation == Configuration.ORIENTATION_PORTRAIT){
				mViewPortrait = holeWindow;
		}
	}
	
	/**
	 * Initialize the header of the interface
	 */
	private void initHeader(){
			
	}
		
	/**
	 * Initialize the footer buttons
	 */
	private void initFooterButtons(){
		mSendButton = (Button)findViewById(R.id.button_send);
		View.OnClickListener shareClickListener = new ShareButtonsOnClickListener();
		mSendButton.setOnClickListener(shareClickListener);
		//We disable the button because the first contact is checked when list is loaded and the
		//observer is initialized. Automatically this will be enabled.
		mSendButton.setEnabled(false);
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Initialize the counter of the subtitle
	 */
	private void initCounter(){
		mSendButton.setText(R.string.send);
	}
	
	private void initAlphaView(){
		alphaView = (RelativeLayout) findViewById(R.id.alpha_view);
		progressText = (TextView) findViewById(R.id.progress_bar_text);
		alphaView.setVisibility(View.GONE);
	}
	
	/**
	 * Runs on the init broadcast and after each orientation change. The adapter is created once
	 * and attached to whichever ListView is current.
	 */
	private void initList(){
		mContactList = mApp.getContactListInstance();
		initListView();
		initObserver();
	}
	
	private void initListView(){
		mListView = (ListView) findViewById(R.id.contact_list);
		if (mAdapter == null){
			mAdapter = new GoChatShareAdapter(this, mContactList);
		}
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
	
	private void initObserver(){
		// Detaches a registered observer before a new one replaces it, so the adapter never holds
		// two observers from this screen.
		if (mObserver != null && mObserverRegistered){
			mAdapter.stopObserveCheckedContacts(mObserver);
		}
		mObserver = new ObserverContactsChecked();
		mAdapter.startObserveCheckedContacts(mObserver);
		mObserverRegistered = true;
	
	}
	
	/**
	 * The login service starts only when remember login is on, a last name was saved and a session
	 * key exists. Every other case opens the login activity. After setAuthValues, the
	 * application's password and uid are saved back, with a null or empty uid stored as
	 * unknown_uid.
	 */
	private void login(){
		SharedPreferences prefs = mApp.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, MODE_PRIVATE);
    	boolean isRemember = prefs.getBoolean("remember_login",true);
    	String lastLoggedName = prefs.getString("last_name",NO_VALUE);
    	if (isRemember && !lastLoggedName.equals(NO_VALUE)){
	    	String sessionKey = prefs.getString("last_session_key",NO_VALUE);
	    	if (!sessionKey.equals(NO_VALUE))
	    	{
	    		mApp.setAuthValues(prefs.getString("last_session_uid","unknown_uid"), sessionKey); 
    			if (mApp.password != null){
    				prefs.edit().putString("last_session_key", mApp.password).commit();
    				if (mApp.uid == null || mApp.uid.length() == 0){
    					mApp.uid = "unknown_uid";
    				}
    				prefs.edit().putString("last_session_uid", mApp.uid).commit();
    				// Marking login as running and not authenticated makes onResume show login
    				// progress until the init broadcast closes it.
    				mApp.loginInProgress = true;
    				mApp.authenticated = false;
    				sendIntentLoginService();
    			} else {
					sendIntentStartLoginActivity();
				}
	    	} else {
	    		sendIntentStartLoginActivity();
	    	}
    	} else {
    		sendIntentStartLoginActivity();
    	}
	}
	
	private void sendIntentLoginService(){
		Intent loginIntent = new Intent(GtokService.ACTION_LOGIN);
		loginIntent.setClass(this, mApp.getGtokServiceClass());
		startService(loginIntent);
	}

	private void sendIntentStartLoginActivity(){
		Intent startLoginActivityIntent = new Intent(this, mApp.getLoginActivityClass());
		startActivity(startLoginActivityIntent);
	}
	
  /** (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Undone in onResume. Broadcasts sent while paused are not received by this screen.
		unregisterBroadcastReceiver();
		stopObservers();
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.onStartSession(GtokApplication.getInstance());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.onEndSession(GtokApplication.getInstance());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Re-adds the observer and receiver removed in onPause, then restores the overlay. Login
		// progress takes precedence over upload progress.
		startObservers();
		registerBroadcastReceiver();
		showOrCloseProgress();
		super.onResume();
	}
	
	private void startObservers(){
		if (mAdapter != null && mObserver != null && !mObserverRegistered){
			mAdapter.startObserveCheckedContacts(mObserver);
			mAdapter.onResume();
			mObserverRegistered = true;
		}
	}
	
	private void stopObservers(){
		if (mAdapter != null && mObserver != null && mObserverRegistered){
			mAdapter.stopObserveCheckedContacts(mObserver);
			mAdapter.onPause();
			mObserverRegistered = false;
		}
	}
	
	private void showOrCloseProgress(){
		if (mApp.loginInProgress){
			showLoginProgress();
		} else if (isUploading){
			showUploadProgress();
		} else {
			closeProgress();
		}
	}
	
	private void showLoginProgress(){
		String message = getResources().getString(R.string.login) + ". " +
				getResources().getString(R.string.please_wait);
		showProgress(message);
	}
	
	private void showUploadProgress(){
		String message = getResources().getString(R.string.uploading);
		showProgress(message);
	}
	
	/**
	 * The overlay covers the screen and the root layout stays disabled until closeProgress.
	 */
	private void showProgress(String message){
		alphaView.setVisibility(View.VISIBLE);
		progressText.setText(message);
		
		holeWindow.setEnabled(false);
	}
	
	private void closeProgress(){
		alphaView.setVisibility(View.GONE);
		holeWindow.setEnabled(true);
	}


	/**
	 * Close the Progress and show the menu
	 */
	private void closeLoginProgress(){
		closeProgress();
	}
	
	private void closeUploadProgress(){
		closeProgress();
	}
	
	/**
	 * Collects the ids of the selected contacts in list order. With none selected, only a toast is
	 * shown.
	 */
	private void performClickButtonSend(){
		//Get the checked items
		ArrayList<Person> checkList = mAdapter.getSelectedContacts();
		if (checkList.size() != 0){
			ArrayList<String> ids = new ArrayList<String>();
			for (int i = 0;i<checkList.size();i++){
				ids.add(checkList.get(i).id);
			}
			//Send data to people
			sendDataToIds(ids);
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.one_contact), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A stream Uri takes precedence and is uploaded. Otherwise EXTRA_TEXT holds plain text or,
	 * depending on EXTRA_SPECIAL_DATA, an id that is turned into a file URL. Any other
	 * special-data value sends nothing.
	 */
	private void sendDataToIds(ArrayList<String> ids){
		Intent intent = getIntent();
		
		Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri != null){
			sendImageToIds(uri, ids);
		}else{
			String extraText = intent.getStringExtra(Intent.EXTRA_TEXT); 
			// Kind of shared data: 1 text, 3 image, 4 voice, 5 video
			byte specialData = intent.getByteExtra(GoChatShareActivity.EXTRA_SPECIAL_DATA, MessageGroup.NO_SPECIAL_DATA);
			if (specialData == MessageGroup.NO_SPECIAL_DATA){
				sendTextToIds(extraText, ids);
			}
			else if (specialData == MessageGroup.IMAGE_DATA){
				sendImageToIds(extraText, ids);
			}
			else if (specialData == MessageGroup.VOICE_DATA){
				sendVoiceToIds(extraText, ids);
			}
			else if (specialData == MessageGroup.VIDEO_DATA){
				sendVideoToIds(extraText,ids);
			}
		}
		
	}
	
	/**
	 * Send imageUri to each id
	 * @param imageUri
	 * @param ids
	 */
	private void sendImageToIds(Uri imageUri, ArrayList<String> ids){
		//Upload the image
		if (imageUri != null){
			// The screen stays open after this. The upload broadcasts then close it on success or
			// report the failure.
			isUploading = true;
			FlurryHelper.onSendImage("Share",GtokApplication.currentTheme);
			GoChatShareTools.uploadImage(ids, imageUri, null, false, this);
			showUploadProgress();
		} else {
			Toast.makeText(this, getResources().getString(R.string.error_upload_image), Toast.LENGTH_LONG).show();
		}
	}
	
	private void sendTextToIds(String text, ArrayList<String> ids){
		// Each id is looked up in the contact list, and the screen closes once every message has
		// been handed to the service.
		for (String id : ids){
			GtokApplication.getInstance().mService.sendMessageAsync(mContactList.getContact(id), text);
		}
		Toast.makeText(this, getResources().getString(R.string.share_complete), Toast.LENGTH_LONG).show();
		finish();
	}
	
	
	private void sendVoiceToIds(String audioId, ArrayList<String> ids){
		String fileUrl = GoChatShareTools.getVoiceFileURL(audioId);
		// Nothing is sent unless both the id and its resolved URL exist. The URL itself becomes
		// the message body.
		if (audioId != null && fileUrl != null){
			for (String id : ids){
				GtokApplication.getInstance().mService.sendMessageAsync(mContactList.getContact(id), fileUrl);
				showUploadProgress();
			}	
			Toast.makeText(this, getResources().getString(R.string.share_audio_complete), Toast.LENGTH_LONG).show();
			finish();
		} else {
			showErrorVoice();
		}
	}
	
	private void showErrorVoice(){
		Toast.makeText(this, getResources().getString(R.string.error_audio_send), Toast.LENGTH_LONG).show();
	}
	
	private void sendVideoToIds(String videoUri, ArrayList<String> ids){
		String fileUrl = GoChatShareTools.getVideoFileURL(videoUri);
		if (videoUri != null && fileUrl != null){
			for (String id : ids){
				GtokApplication.getInstance().mService.sendMessageAsync(mContactList.getContact(id), fileUrl);
			}	
			Toast.makeText(this, getResources().getString(R.string.share_video_complete), Toast.LENGTH_LONG).show();
			finish();
		} else {
			showErrorVideo();
		}
	}
	
	private void showErrorVideo(){
		Toast.makeText(this, getResources().getString(R.string.video_not_uploaded), Toast.LENGTH_LONG).show();
	}

	private void sendImageToIds(String imageId, ArrayList<String> ids){
		String fileUrl = GoChatShareTools.getImageFileURL(imageId);
		if (imageId != null && fileUrl != null){
			for (String id : ids){
				GtokApplication.getInstance().mService.sendMessageAsync(mContactList.getContact(id), fileUrl);
				showUploadProgress();
			}	
			Toast.makeText(this, getResources().getString(R.string.share_image_complete), Toast.LENGTH_LONG).show();
			finish();
		} else {
			showErrorImage();
		}
	}
	
	private void showErrorImage(){
		Toast.makeText(this, getResources().getString(R.string.error_image_not_found), Toast.LENGTH_LONG).show();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Swaps in the cached root for the new orientation, or inflates one. Any other orientation
		// leaves the screen as it is.
		switch (newConfig.orientation) {
		  case Configuration.ORIENTATION_PORTRAIT:
		        changeOrientation(mViewPortrait, Configuration.ORIENTATION_PORTRAIT);
		    break;
		  case Configuration.ORIENTATION_LANDSCAPE:
			  	changeOrientation(mViewLandscape, Configuration.ORIENTATION_LANDSCAPE);
		    break;
		  default:
		    break;
		}
	}
	
	/**
	 *  Change the Activity orientation when it is needed.
	 * @param viewToChange -> View to change.
	 * @param orientation -> The orientation to see.
	 */
	private void changeOrientation(View viewToChange, int orientation){
		// After a new content view the old child references are stale, so the views, the list with
		// its observer, and the overlay are all rebuilt.
		if (viewToChange == null){
			initActivityWindow(orientation);
		} else {
			setContentView(viewToChange);
			holeWindow = (RelativeLayout) viewToChange;
		}
		initViews();
		initList();
		showOrCloseProgress();
	}
	
	/**
	 * Observer class<br><br>
	 * Use this class to check the number of the contacts selected.<br>
	 * If exist contacts selected, enable the button<br>
	 * If not exist contacts, change the send text.<br>
	 * 
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private class ObserverContactsChecked implements Observer{
		@SuppressWarnings("rawtypes")
		@Override
		public void update(Observable observable, Object data) {
			if (data!= null && data instanceof ObservableArrayList){
				ObservableArrayList checkedContacts = (ObservableArrayList) data;
				
				boolean isEnabled = false;
				int countToShow = checkedContacts.size();
				
				// Counts above 99 are capped, so 150 checked contacts read "Send (99)". Zero
				// disables the button and shows plain "Send".
				if (countToShow > 99){
					countToShow = 99;
				}
				
				if (countToShow == 0){
					isEnabled = false;
				} else {
					isEnabled = true;
				}
				
				mSendButton.setEnabled(isEnabled);
				
				if (countToShow > 0){
					mSendButton.setText(getResources().getString(R.string.send) + " ("+countToShow+")");
				} else {
					mSendButton.setText(R.string.send);
				}
			}
		}
		
	}
	
	private class ShareButtonsOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			// Only the send button uses this listener, and other ids do nothing.
			switch (viewId) {
			case R.id.button_send:
				performClickButtonSend();
				break;

			default:
				break;
			}
		}
		
	}
		
	private class ShareBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null){
				// The init broadcast means login has finished, so the overlay closes and the list
				// is built.
				if (action.equals(GtokService.ACTION_GTOK_INIT)){
					closeLoginProgress();
	            	initList();
				}
				else if (action.equals(GtokService.ACTION_UPLOAD_COMPLETED)){
					// The flag is cleared first so a later onResume does not show upload progress
					// again. Success closes the screen, while an error keeps it open for another
					// try.
					isUploading = false;
					closeUploadProgress();
					Toast.makeText(GoChatShareActivity.this, getResources().getString(R.string.share_image_complete), Toast.LENGTH_LONG).show();
					finish();
				}
				else if (action.equals(GtokService.ACTION_ERROR_UPLOAD)){
					isUploading = false;
					closeUploadProgress();
					Toast.makeText(GoChatShareActivity.this, getResources().getString(R.string.error_upload_image), Toast.LENGTH_LONG).show();
				}
			}
		}
		
	}
}
