/*
 * Drives the chat screen for one contact or group. onCreate reads the contact id from the
 * launching intent and builds the layout for the current orientation in setConversationWindow;
 * gtokInit then binds the contact, its ConversationBuffer and the list adapter once the service
 * can supply them. A BroadcastReceiver is registered only between onResume and onPause and turns
 * service events into screen changes: the connection bar, the typing indicator, the buzz shake and
 * file-transfer progress. Camera, gallery, video, voice, file and location actions start
 * activities or dialogs, and their results end up sent as chat messages. Tapping a photo animates
 * it into an overlay, which the Observer update path fills in as the full image downloads.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.method.TextKeyListener;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.CacheHelper;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.tools.GoChatTools;
import com.brivaria.gochat.tools.JavaTools;
import com.brivaria.gochat.view.AdHelper;
import com.brivaria.gochat.view.AvatarView;
import com.brivaria.gochat.view.MultitouchZoomImageView;
import com.brivaria.gochat.view.OpenChatsView;
import com.brivaria.gochat.view.OpenChatsViewHelper;
import com.brivaria.gochat.view.OverlayView;
import com.brivaria.gochat.view.PopupMenuCompat;
import com.brivaria.gochat.view.TotalNumNewMessagesTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * GUI for the main conversation activity 
 *
 */

public abstract class ConversationActivity extends ListActivity implements 
	GestureDetector.OnGestureListener, OnCreateContextMenuListener, OnClickListener, OpenChatsViewHelper, Observer {
	
	/**
	 * Fallback ad unit id. setConversationWindow uses it when the resource string below is null or
	 * has length zero.
	 */
	private static final String AD_ID_DEFAULT = "YOUR_AD_UNIT_ID";
	/**
	 * Read once, when the class is loaded, through the application instance, so the application
	 * must exist before this class is first used. setConversationWindow may replace it with the
	 * fallback.
	 */
	private static String AD_ID = GtokApplication.getInstance().getResources().getString(R.string.ad_id_conversation);
	
	/**
	 * Five density-independent pixels turned into physical pixels at class load.
	 * displayImageAnimation subtracts it from the zoom pivot's y so the zoom centres slightly
	 * above the image middle.
	 */
	private static final int PHOTO_OFFSET_Y = Math.round(5*GtokApplication.getInstance().mScaleDensity);
	/**
	 * Action strings prefixed with the package name. GET_FILE is set on the file-manager intent in
	 * launchSendFileDialog.
	 */
	public static final String START_ACTION = GtokApplication.PACKAGE_NAME + ".START_CONVERSATION";
	public static final String GET_FILE = GtokApplication.PACKAGE_NAME + ".GET_FILE";
	
	/***********************************************************************************/
	
	private static final int LOCATION_TIMEOUT = 60000;
	
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult. Each
	 * must stay distinct or one result would be handled as another.
	 */
	private static final byte REQUEST_CAMERA_PHOTO = 0;
	private static final byte REQUEST_GALLERY_PHOTO = 1;
	private static final byte REQUEST_CAMERA_VIDEO = 2;
	private static final byte REQUEST_FILE = 3;
	
	/**
	 * Result codes that downloadVideo returns and DownloadVideo.onPostExecute turns into playback
	 * or an error message.
	 */
	private static final byte OK = 0;
	private static final byte ERROR_NOT_FOUND = 1;
	private static final byte ERROR = 2;
	
	/**
	 * Longest voice note in seconds. advanceCounter counts down from this value once a second and
	 * stops the recorder on the tick where the count is 1.
	 */
	private static final int MAX_SECS_VOICE_RECORDING = 35;
	/**
	 * A last known fix younger than five minutes (300000 ms) is sent at once instead of requesting
	 * a new one.
	 */
	private static final int VALID_LOCATION_THRESHOLD = 60000*5;
	
	/**
	 * Fling limits in pixels and pixels per second. onFling toggles the open-chats pop-up only for
	 * a horizontal move longer than 120 px, faster than 200 px/s, with no more than 250 px of
	 * vertical drift.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Each stage of the photo zoom animation takes 400 ms. Down, up and scale share one value, so
	 * the start offsets in displayImageAnimation are multiples of it.
	 */
	private static final int ANIM_DURATION_PHOTO_SCALE = 400;
	private static final int ANIM_DURATION_PHOTO_DOWN = ANIM_DURATION_PHOTO_SCALE;
	private static final int ANIM_DURATION_PHOTO_UP = ANIM_DURATION_PHOTO_SCALE;
	
	/** Buffer of the current conversation */
	protected ConversationBuffer mBuffer;
	/**
	 * Contact or group currently shown. It is set only through setReceiver, which also updates
	 * mIdReceiver and the avatar, so the three stay in step.
	 */
	protected Person mPersonReceiver;
	/**
	 * Id of the current receiver. It comes from the launching intent before any Person is looked
	 * up, so it can be set while mPersonReceiver is still null.
	 */
	protected String mIdReceiver;
	/** Text field of the conversation window */
	private EditText mEditMessage;
	/** Nick of the contact with whom we are chatting */
	private TextView mNick;

	/**
	 * Root main_layout view. onFling uses its height to ignore swipes that start or end over the
	 * message input.
	 */
	private View mParentView;
	/**
	 * Root views cached per orientation. setConversationWindow reattaches an already-inflated
	 * layout for the orientation instead of inflating the conversation layout again.
	 */
	private View mViewPortrait;
	private View mViewLandscape;
	/**
	 * Spinner shown in the connection bar while reconnecting; it is created together with
	 * mErrorLayout in initConnectionBarLayout.
	 */
	private ImageView mImageSpinReconnecting;
	private AvatarView mAvatar;
	/** Preferences */
	private SharedPreferences mPrefs;
	private GtokContactList mContactList;
	private ConversationCollection mConversations;
	/** Linear layout containing the error message when the connection is lost */
	private RelativeLayout mErrorLayout;
	/**
	 * Detached from the conversation container whenever the layout is rebuilt, and cleared in
	 * onDestroy.
	 */
	private LinearLayout mErrorBlockedLayout;
	/**
	 * Inflated video player; non-null while a video dialog is attached. onKeyDown closes it first
	 * on back, and onConfigurationChanged moves it into the new layout.
	 */
	private LinearLayout mVideoLayout;
	private TextView mTextErrorConnection;
	
	/**
	 * Badge with the unread count of other chats. The current receiver is left out through
	 * setConversationCollection or setNoCountPerson.
	 */
	private TotalNumNewMessagesTextView mNewMessagesIcon;
	/**
	 * Shows the upload spinner next to the input and, after an image upload succeeds, the
	 * picture's thumbnail.
	 */
	private ImageView mPhotoThumbnailImage;
	
	private ImageButton mButtonCamera;
	private RelativeLayout mButtonOpenChats;
	private ImageView mImageOpenChats;
	/** Resources object for obtain strings in the application's language */
	private Resources mResources;
	/**
	 * Display density from the resources, refreshed on each layout rebuild and used to turn dp
	 * paddings into pixels.
	 */
	private float mScale;
	private GestureDetector mGestureDetector;
	/** Handler for posting to the UI thread */
	private Handler mHandler;
	private AnimationDrawable mAnimationMiniSpinConnect;
	/** Button to send a chat message */
	private Button mButtonSend;
	/** Broadcast receiver of connection events */
	private UpdateReceiver mUpdateReceiver;
	/** Intent filter for connection events */
	private IntentFilter mReceiverFilter;
	/** Flag to determine whether the activity is initialized or not */
	private boolean mIsInit;
	
	/**
	 * Extra 35 dp added to the parent height in onFling when testing whether a touch lies over the
	 * input row.
	 */
	private int mPaddingFling;
	
	/**
	 * True while mUpdateReceiver is registered. onPause and onStop both check it, so the receiver
	 * is unregistered only once.
	 */
	private boolean updateRegistered = false;
	/**
	 * True when the media came from the camera, so deleteCachedImage removes the captured file
	 * afterwards; gallery picks clear it and keep the user's file.
	 */
	private boolean mCameraMode = false;
	/**
	 * Uri of the last captured or picked media. The upload-finished broadcast compares against it
	 * to stop the spinner for the right upload.
	 */
	private Uri mImageUri;
	
	private LayoutInflater mInflater;
	private ImageView mIsWritingImage;
	private View mAd;
	private AdHelper mAdHelper;
	private OpenChatsView mOpenChatsView;
	private RelativeLayout mOptionsParentLayout;
	/**
	 * Whether mMediaPlayer has a data source. The preview button prepares on the first press and
	 * only restarts afterwards; the completion listener resets it so the next press prepares
	 * again.
	 */
	private boolean mIsPlayerInit = false;
	private MediaPlayer mMediaPlayer;
	private MediaRecorder mRecorder;
	/**
	 * Set once the recorder has started and cleared by stopVoiceRecording. The countdown runnable
	 * stops rescheduling itself as soon as it is false.
	 */
	private boolean mIsRecording;
	/**
	 * Seconds left, shown in the chronometer. Reset to MAX_SECS_VOICE_RECORDING when recording
	 * starts and when the take is discarded.
	 */
	private int mRecordingSecondsLeft;
	/**
	 * Link returned by the last finished upload. sendCurrentMessage appends it to the typed text,
	 * then finalizePhotoUpload clears it.
	 */
	private String mUploadResult;
	private ConversationListAdapter mAdapterConv;
	
	/**
	 * Non-null while the friend-request dialog is open, so a new request only refreshes the
	 * existing list instead of stacking dialogs.
	 */
	private FriendListActivity.FriendRequestAdapter mAdapterFriendRequests;
	/**
	 * Thumbnail built by uploadImage on a background thread and shown in mPhotoThumbnailImage when
	 * the upload succeeds.
	 */
	private Drawable mPhotoThumbnailDrawable;
	/**
	 * mOptionsBarOut records whether the options bar is open. mOptionsBarMoving makes
	 * moveOptionsBar ignore calls while a slide is running.
	 */
	private boolean mOptionsBarOut = false;
	private boolean mOptionsBarMoving = false;
	private GtokApplication mApp = GtokApplication.getInstance();
	/**
	 * Shortest gap between two buzzes sent from this screen, in milliseconds, measured from
	 * mLastNudge.
	 */
	protected static final long NUDGE_THRESHOLD = 5000;
	private long mLastNudge;
	/**
	 * Menu item ids. The options-menu and context-menu handlers switch on them, so each must be
	 * unique within its menu.
	 */
	protected static final byte COPY_CONTENT = 1;
	protected static final byte SHARE_CONVERSATION = 2;
	protected static final byte BLOCK_CONTACT = 3;
	protected static final byte MENU_CLEAR_CHAT = 4;
	protected static final byte MENU_SMILEYS = 5;
	protected static final byte MENU_LOCATION = 6;
	protected static final byte MENU_SEND_FILE = 7;
	protected static final byte MENU_ADD_CONTACT_CHAT = 8;
	protected static final byte MENU_CHANGE_SUBJECT = 9;
	protected static final byte MENU_SEND_BUZZ = 10;
	protected static final byte MENU_CLOSE = 0;
	/**
	 * Checked in onDestroy; while it is false the adapter's player is released there.
	 */
	private boolean mSaveInstance = false;
	private GtokService mService;
	/**
	 * One runnable reused for the typing-indicator timeout, so removeCallbacks can cancel a
	 * pending hide by identity.
	 */
	private HideIsWriting mHideIsWritingRunnable = new HideIsWriting();
	/**
	 * Id of the photo the overlay is waiting for. update() accepts only downloads with this id,
	 * onResume requests it again while it is set, and a full-quality overlay image clears it.
	 */
	private String mLoadingPhotoId = null;
	/**
	 * Lets gtokInit tell onPause and onStop not to reset the service's notification target when
	 * the activity leaves without ever showing a chat.
	 */
	private boolean mRestoreNotificationSettings;
	/**
	 * True from the start of the photo zoom animation until it ends. Overlay updates that arrive
	 * meanwhile are stored in mOnAnimationOverlayFinished instead of being applied.
	 */
	private boolean mIsAnimatingImage = false;
	
	/**
	 * At most one deferred overlay action; the zoom animation's end listener runs it and clears
	 * it.
	 */
	private Runnable mOnAnimationOverlayFinished = null;

	/**
	 * The typing indicator hides itself 10 s after the last composing event.
	 */
	private static final int TIMEOUT_IS_WRITING = 10000;
	private static final int MIN_TIME_UPDATE_INTERVAL = 1500;
	/**
	 * Two fixes whose times are within two minutes (120000 ms) of each other are compared by
	 * accuracy; otherwise the newer one wins.
	 */
	private static final long MIN_TIME_THRESHOLD = 2 * 60 * 1000;
	
	/**
	 * Called when the activity is first created.
	 * Sets up the broadcast filter and the conversation window and
	 * starts the login in the service if needed
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Must run before any content view is set, which is why it comes before
    	// setConversationWindow and the super call.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
		// The theme is applied before any layout is inflated, so the themed drawables loaded next
		// match it.
		ThemesHelper.changeThemeActivity(this);
    	GtokApplication.loadThemedResources(this);
    	
    	mAdHelper = getAdHelper();
    	mApp = GtokApplication.getInstance();
    	// Density is cached on the application the first time any activity measures it; -1 marks
    	// it as not yet known.
    	if (mApp.mScaleDensity == -1) {
    		DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		mApp.mScaleDensity = metrics.density;
    	}
		
		// 35 dp in pixels; at density 1.5 this is 53 (52.5 rounded).
		mPaddingFling = Math.round(35 * mApp.mScaleDensity);
    	
		Intent intent = getIntent();
		// The contact id is the one required extra. Without it the activity finishes and none of
		// the setup below runs.
		mIdReceiver = intent.getStringExtra("contact");
		
		if(mIdReceiver == null) {
			super.onCreate(savedInstanceState);
			finish();
		}
		else {
			// Receiver and filter are built here but registered only in onResume, so broadcasts
			// are handled only while the screen is in the foreground.
			mUpdateReceiver = new UpdateReceiver();
			mReceiverFilter = new IntentFilter();
			
			mReceiverFilter.addAction(GtokService.ACTION_SEND_BUZZ);
			mReceiverFilter.addAction(GtokService.ACTION_UPDATE_LIST);
			mReceiverFilter.addAction(GtokService.ACTION_UPDATE_CHAT);
			mReceiverFilter.addAction(GtokService.ACTION_RECONNECTION_IN_PROGRESS);
	        mReceiverFilter.addAction(GtokService.ACTION_RECONNECTION_SUCCESSFUL);
	        mReceiverFilter.addAction(GtokService.ACTION_CONNECTION_LOST);
	        mReceiverFilter.addAction(GtokService.ACTION_CONNECTION_FAILED);
	        mReceiverFilter.addAction(GtokService.ACTION_GTOK_INIT);
	        mReceiverFilter.addAction(GtokService.ACTION_CONTACT_WRITING);
	        mReceiverFilter.addAction(GtokService.ACTION_FILE_TRANSFER_COMPLETED);
	        mReceiverFilter.addAction(GtokService.ACTION_FILE_TRANSFER_PROGRESS);
	        mReceiverFilter.addAction(GtokService.ACTION_DENY_FILE_TRANSFER);
	        mReceiverFilter.addAction(GtokService.ACTION_FILE_TRANSFER_INIT);
	        mReceiverFilter.addAction(GtokService.ACTION_UPLOAD_COMPLETED);
	        mReceiverFilter.addAction(GtokService.ACTION_ERROR_UPLOAD);
	        mReceiverFilter.addAction(GtokService.ACTION_QUEUED_MESSAGES_SENT);
	        mReceiverFilter.addAction(GtokService.ACTION_FRIEND_REQUEST);
			
			// gtokInit takes its full-setup branch while this is false and sets it at the end.
			mIsInit = false;
			mService = mApp.mService;
			
	    	if (mApp.mScaleDensity == -1) {
	    		DisplayMetrics metrics = new DisplayMetrics();
	    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    		mApp.mScaleDensity = metrics.density;
	    	}

	    	mHandler = new Handler();
	    	// The view fields must exist before gtokInit, which uses the avatar, the list, the
	    	// badge and the open-chats view.
	    	setConversationWindow();
	    	
			// The service state picks the path. A service whose state is not 2 sets up the chat at
			// once. Otherwise an authenticated service still sets it up now, and in that branch a
			// login request is always sent, so ACTION_GTOK_INIT can finish setup later.
			if(mService != null && mService.getConnectionState() != 2)
				gtokInit();
			else {
				if(mService != null && mService.isAuthenticated()) {
					gtokInit();
				}
				// Login is requested by starting the service with ACTION_LOGIN. The receiver calls
				// gtokInit when ACTION_GTOK_INIT arrives.
				Intent i = new Intent(GtokService.ACTION_LOGIN);
				startService(i);
			}
			
			// Does nothing until a receiver has been set.
			updateHeader();
			
			// This activity is the detector's listener, so swipes end up in onFling;
			// dispatchTouchEvent feeds it every touch.
			mGestureDetector = new GestureDetector(this);

	    	// Zero lets the first buzz through immediately.
	    	mLastNudge = 0;
			
			super.onCreate(savedInstanceState);
		}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// The activity is reused for a new contact: the chat switches to the id in the new intent
    	// instead of building a new screen. An intent without a contact, or a missing contact
    	// list, changes nothing.
    	String id = intent.getStringExtra("contact");
		if(id != null) {
			mContactList = GtokApplication.getInstance().getContactListInstance();
			if(mContactList != null) {
				changeChatTo(mContactList.getContact(id));
				// The chat for the notification is now on screen, so pending notifications are
				// cleared.
				sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
			}
		}
		
    	super.onNewIntent(intent);
    }

    /**
     * Moves up an error message bar from the bottom when the connection is lost
     */
    private void onConnectionLost() {
    	// Every exception, including GtokResourceException from building the bar, is swallowed so
    	// a bar that cannot be shown never closes the screen.
    	try {
    		initConnectionBarLayout();
    		mTextErrorConnection.setText(mApp.getConnectionLostStringRes());
    		mErrorLayout.findViewById(R.id.image_warning).setVisibility(View.VISIBLE);    		
    		// The bar slides in only when hidden. If it is already visible from the reconnecting
    		// state, only its text and icons change.
    		if(mErrorLayout.getVisibility() == View.GONE) {
    			// load the animation
    			Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
    			anim1.setAnimationListener(new AnimationListener() {
    				@Override
    				public void onAnimationStart(Animation animation) {
    					// Visibility is set at animation start so the view is drawn during the
    					// slide.
    					mErrorLayout.setVisibility(View.VISIBLE);
    				}

    				@Override
    				public void onAnimationEnd(Animation animation) {}

    				@Override
    				public void onAnimationRepeat(Animation animation) {
    				}
    			});
    	    	
    	    	mErrorLayout.startAnimation(anim1);
    		}
    		// The spinner belongs to the reconnecting state only.
    		mImageSpinReconnecting.setVisibility(View.GONE);
    		
    	}
    	catch (Exception e) {}
    }
    
    /**
     * Initialize the layout containing the connection error bar layout
     * @throws GtokResourceException
     */
    private void initConnectionBarLayout() throws GtokResourceException {
    	// Builds the bar once, and reattaches it when the content view has been replaced and the
    	// current main_layout no longer contains it.
    	try {
			ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);
			
			if (mErrorLayout == null) {
				// Inflated without a parent; the layout params are supplied when it is added
				// below.
				mErrorLayout = (RelativeLayout) mInflater.inflate(R.layout.error_connection, null);
				
				LinearLayout errorBar = (LinearLayout) mErrorLayout.findViewById(R.id.layout_error_no_connection);
				errorBar.setBackgroundDrawable(ThemesHelper.get_bg_connection_error_conversation());
				
				// 6 dp of padding on the left and top and half that on the right and bottom; at
				// density 2 this is 12 and 6 pixels.
				int padding = (int) (6 * mScale);
				errorBar.setPadding(padding, padding, padding/2, padding/2);
				((ImageView)ImageView.class.cast(mErrorLayout.findViewById(R.id.image_warning))).setImageDrawable(ThemesHelper.get_ic_warning_triangle());
				mTextErrorConnection = (TextView) mErrorLayout.findViewById(R.id.text_error_connection);
				mImageSpinReconnecting = (ImageView) mErrorLayout.findViewById(R.id.spin_wheel_error_connection);
				// The spinner's background must be an AnimationDrawable. It is started in
				// onWindowFocusChanged.
				mAnimationMiniSpinConnect = (AnimationDrawable) mImageSpinReconnecting.getBackground();
				
				// Placed above the message_send row, and in landscape also to the left of
				// layout_buttons.
				RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ABOVE, R.id.message_send);
				if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
					params.addRule(RelativeLayout.LEFT_OF, R.id.layout_buttons);
				
				// A view can have only one parent, so any old parent gives it up before it is
				// added again.
				if(mErrorLayout.getParent() != null)
					((ViewGroup) mErrorLayout.getParent()).removeView(mErrorLayout);
				
				// Index 1 places it just above the first child in drawing order.
				mainLayout.addView(mErrorLayout,1, params);
			}
			else if (mainLayout.findViewById(R.id.error_no_connection)==null) {
				// The bar exists but the current main_layout lacks it, as after
				// setConversationWindow swaps layouts; only the attachment is redone.
				RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ABOVE, R.id.message_send);
				if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
					params.addRule(RelativeLayout.LEFT_OF, R.id.layout_buttons);
				
				if(mErrorLayout.getParent() != null)
					((ViewGroup) mErrorLayout.getParent()).removeView(mErrorLayout);
				
				mainLayout.addView(mErrorLayout,1, params);
			}
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError while inflating becomes a checked exception that the callers
			// handle.
			throw new GtokResourceException();
		}
    }
    
    /**
     * Moves up an error message bar from the bottom when the connection is being
     * restored
     */
    private void onReconnectionInProgress() {
    	// If the bar cannot be built the state change is dropped.
    	try {
			initConnectionBarLayout();
		} catch (GtokResourceException e1) {
			return;
		}

    	// Same bar as the lost state, but the warning icon is hidden and the spinner shown.
    	mTextErrorConnection.setText(mResources.getString(R.string.reconnecting));
    	mErrorLayout.findViewById(R.id.image_warning).setVisibility(View.GONE);
    	if(mErrorLayout.getVisibility() == View.GONE) {
    		// load the animation
    		Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
    		anim1.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mErrorLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
    	    	
    		mErrorLayout.startAnimation(anim1);
    	}
    	
    	mImageSpinReconnecting.setVisibility(View.VISIBLE);
    }

    /**
     * Moves an error message bar down from the screen when the connection has
     * been established
     */
    private void onReconnectionSuccessful() {
    	
    	// Only a visible bar is animated out. It becomes GONE, and the spinner with it, when the
    	// slide ends.
    	if(mErrorLayout != null && mErrorLayout.getVisibility() == View.VISIBLE) {
    		//  Load the animation
    		Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_down_hide);
    		// set the animation listener
    		anim1.setAnimationListener(new AnimationListener() {
    			@Override
    			public void onAnimationStart(Animation animation) {
    			}
    			@Override
    			public void onAnimationRepeat(Animation animation) {
    			}
    			@Override
    			public void onAnimationEnd(Animation animation) {
    				mErrorLayout.setVisibility(View.GONE);
    				mImageSpinReconnecting.setVisibility(View.GONE);
    			}
    		});
    		mErrorLayout.startAnimation(anim1);
    	}
    }

    /**
     * Starts the animations when the window is fully created
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Starting the spinner here rather than during setup lets it run once the window is
    	// attached; it is started again on every focus change.
    	if (mAnimationMiniSpinConnect != null)
    		mAnimationMiniSpinConnect.start();
    	super.onWindowFocusChanged(hasFocus);
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    }

    @Override
    protected void onStart() {
    	// The shared conversation collection and contact list are fetched from the application
    	// each time the activity becomes visible.
    	mConversations = GtokApplication.getInstance().getConversationCollectionInstance(); 
        mContactList = GtokApplication.getInstance().getContactListInstance();
    	super.onStart();
    }
    /**
     * Restores the activity when is resumed from the background
     */
    @Override
    protected void onResume() {
    	
    	// Every resume clears notifications, marks the current chat read and tells the service
    	// which chat is on screen.
    	sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
    	
    	// Broadcasts sent while paused were not received, so the bar is brought in line with the
    	// service state directly.
    	setConnectionBar();
    	
    	if(mAdapterConv != null)
    		mAdapterConv.onResume();
    	
    	if(mBuffer != null)
    		mBuffer.markMessagesAsRead();
    	
        if(mConversations != null && mNewMessagesIcon != null)
			mNewMessagesIcon.setConversationCollection(mConversations, mPersonReceiver);
        
        // Registered only while resumed; updateRegistered keeps onPause and onStop from
        // unregistering twice.
        registerReceiver(mUpdateReceiver, mReceiverFilter);
        updateRegistered = true;
        if(mService != null) {
	        // The service is told which chat is visible and to stay silent. onPause undoes both
	        // when mRestoreNotificationSettings is set.
	        if(mPersonReceiver != null)
	        	mService.setNotifications(mPersonReceiver.getId());
	        mService.setNotificationSound(false);
	        mService.resetWidgetContent();
	        // Subscribes this activity as an Observer of image downloads; results arrive in
	        // update().
	        mService.startObserveImageDownloads(this);
        }
        mRestoreNotificationSettings = true;
        // A full-size photo still pending when the activity paused is requested again.
        if(mLoadingPhotoId != null)
			GoChatShareTools.downloadImageAsync(this, mLoadingPhotoId, false);
        
    	super.onResume();
    }
    
    /**
     * Maps the service's connection state onto the bar: 0 hides it, 1 shows reconnecting, any
     * other value, or no service at all, shows lost. When shouldDisplayError is false the bar is
     * hidden and no state is checked.
     */
    private void setConnectionBar() {
    	if(!GtokApplication.shouldDisplayError) {
			onReconnectionSuccessful();
			return;
    	}
		if(mService != null){
			int state = mService.getConnectionState();
			if(state == 0)
				onReconnectionSuccessful();
			else if(state == 1)
				onReconnectionInProgress();
			else
				onConnectionLost();
		}
		else
			onConnectionLost();
    }

    /**
     * Unregisters the broadcast receiver and restores the notification settings
     */
    @Override
    protected void onPause() {
    	// Mirrors onResume: unregisters the receiver, pauses the adapter, hands notifications back
    	// to the service and stops observing downloads.
    	if (updateRegistered) {
			unregisterReceiver(mUpdateReceiver);
			updateRegistered = false;
    	}
    	if(mAdapterConv != null)
    		mAdapterConv.onPause();
    	if(mService != null) {
    		if(mRestoreNotificationSettings) {
		        // A null target clears the visible chat, and sound is switched back on.
		        mService.setNotifications(null);
		        mService.setNotificationSound(true);
    		}
    		mService.stopObserveImageDownloads(this);
    	}
    	if(mNewMessagesIcon != null)
    		mNewMessagesIcon.reset(false);
    	super.onPause();
    }

    /**
     * Stops the adapter, resets the avatar and unregisters the broadcast receiver
     */
    @Override
    protected void onStop() {
    	if(mAdapterConv != null)
    		mAdapterConv.onStop();
    	if(mAvatar != null)
    		mAvatar.reset();
    	// After onPause this block does nothing; it runs only when the receiver is still
    	// registered at stop time.
    	if (updateRegistered) {
			unregisterReceiver(mUpdateReceiver);
			updateRegistered = false;
	        if(mService != null && mRestoreNotificationSettings) {
	        	mService.setNotifications(null);
	        	mService.setNotificationSound(true);
	        }
    	}
        
        super.onStop();
    }

    /**
     * Frees the adapter, player and ad resources
     */
    @Override
    protected void onDestroy() {
    	// References to the service, the shared collections and the views are dropped so the
    	// destroyed activity holds none of them.
    	if(mAdapterConv != null)
    		mAdapterConv.onDestroy();
    	if(mAvatar != null)
    		mAvatar.reset();
    	mContactList = null;
    	mConversations = null;
    	// The adapter's player is released unless mSaveInstance is set.
    	if(!mSaveInstance) {
    		if(mAdapterConv != null && mAdapterConv.mPlayer != null)
        		mAdapterConv.mPlayer.release();
    	}
    	
    	mViewLandscape = null;
    	mViewPortrait = null;
    	mErrorLayout = null;
    	mErrorBlockedLayout = null;
    	mVideoLayout = null;
    	
    	// The ad view is destroyed through the same helper that created it.
    	if(mAd != null) {
			Log.d("Go!Chat", "Destroying ad");
    		mAdHelper.destroyAd(mAd);
    	}
    	
    	if(mService != null) {
    		ThumbnailHelper tHelper = mService.getThumbnailHelper();
	    	if(tHelper != null)
	    		tHelper.cleanThumbnails();
    	}
    	mService = null;
    	
    	super.onDestroy();
    }

    /**
     * Creates the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Items depend on what the application supports: group chat adds invite; without file
    	// transfer a smiley item appears, otherwise groups get change-subject and contacts get
    	// send-file; buzz is added when supported. The block item is added later, in
    	// onPrepareOptionsMenu.
    	menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, R.string.close_chat)
    		.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	if (mApp.supportsGroupChat())
    		menu.add(Menu.NONE, MENU_ADD_CONTACT_CHAT, Menu.NONE, R.string.add_contact_chat)
    			.setIcon(R.drawable.gochat_ic_menu_add);
    	menu.add(Menu.NONE, SHARE_CONVERSATION, Menu.NONE, R.string.share_conversation)
    		.setIcon(android.R.drawable.ic_menu_share);
    	menu.add(Menu.NONE, MENU_CLEAR_CHAT, Menu.NONE, R.string.clear_chat)
			.setIcon(R.drawable.gochat_ic_menu_delete);
		if(!mApp.supportsFileTransfer())
			menu.add(Menu.NONE, MENU_SMILEYS, Menu.NONE, R.string.add_smileys)
				.setIcon(R.drawable.gochat_ic_menu_smiley);
		else {
			if(mPersonReceiver instanceof Group)
				menu.add(Menu.NONE, MENU_CHANGE_SUBJECT, Menu.NONE, R.string.change_subject)
					.setIcon(android.R.drawable.ic_menu_edit);
			else
				menu.add(Menu.NONE, MENU_SEND_FILE, Menu.NONE, R.string.send_file)
					.setIcon(R.drawable.gochat_ic_menu_sendfile);
		}
		menu.add(Menu.NONE, MENU_LOCATION, Menu.NONE, R.string.send_location)
			.setIcon(android.R.drawable.ic_menu_mylocation);
		if(mApp.supportsSendBuzz())
			menu.add(Menu.NONE, MENU_SEND_BUZZ, Menu.NONE, R.string.send_buzz)
				.setIcon(R.drawable.gochat_ic_menu_buzzer);

    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Prepares the options menu for displaying it when we touch the button to
     * show the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	// Removed and added again each time the menu opens, so its label and icon follow the
    	// current blocked state.
    	menu.removeItem(BLOCK_CONTACT);
    	String text;
    	if (mPersonReceiver != null && mPersonReceiver.isBlocked())
    		text = mResources.getString(R.string.remove_blocked);
    	else
    		text = mResources.getString(R.string.add_blocked);
    	
    	// When hasProVersion returns true the label gets the pro-only suffix, matching the
    	// BLOCK_CONTACT handler, which then shows the pro dialog instead of blocking.
    	if (mApp.hasProVersion()) {
    		text += " " + mResources.getString(R.string.pro_only);
    	}
    	// The block item appears only when the application supports neither group chat nor buzz.
    	if(!mApp.supportsGroupChat() && !mApp.supportsSendBuzz()) {
	    	MenuItem element = menu.add(Menu.NONE, BLOCK_CONTACT, Menu.NONE, text);
	    	if (mPersonReceiver != null && mPersonReceiver.isBlocked())
	    		element.setIcon(R.drawable.gochat_ic_menu_unblock);
	    	else
	    		element.setIcon(R.drawable.gochat_ic_menu_block);
    	}
    	
    	// Send-file and change-subject are rebuilt here because changeChatTo can switch between a
    	// contact and a group after the menu was first created.
    	if (mApp.supportsFileTransfer()) {
    		menu.removeItem(MENU_SEND_FILE);
    		menu.removeItem(MENU_CHANGE_SUBJECT);
    		
    		if(mPersonReceiver instanceof Group)
				menu.add(Menu.NONE, MENU_CHANGE_SUBJECT, Menu.NONE, R.string.change_subject)
					.setIcon(android.R.drawable.ic_menu_edit);
			else
				menu.add(Menu.NONE, MENU_SEND_FILE, Menu.NONE, R.string.send_file)
					.setIcon(R.drawable.gochat_ic_menu_sendfile);
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Manages the events produced by the options menu items
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	boolean iRet = false;
    	
        switch (item.getItemId()) {
        
        // Closing removes the current chat and moves to the first remaining conversation. With
        // none left, or a null first entry, the activity finishes.
        case MENU_CLOSE:
        	if(mBuffer != null && mConversations != null) {
	        	// Falls back to the buffer's receiver when no Person is set.
	        	if(mPersonReceiver == null)
	        		mApp.removeChat(mBuffer.getReceiver());
	        	else
	        		mApp.removeChat(mPersonReceiver);
	        	if(mConversations.size() > 0) {
	        		ConversationBuffer newChat = mConversations.get(0);
	            	if(newChat == null) {
	            		finish();
	            		return iRet;
	            	}
	            	String newReceiver = mConversations.get(0).getReceiverId();
	            	changeChatTo(mContactList.getContact(newReceiver));
	        	}
	        	else {
	        		finish();
	        		return iRet;
	        	}
        	}
        	break;
        case MENU_CLEAR_CHAT:
        	clearChat();
        	break;
        case SHARE_CONVERSATION:
        	// Shares the buffer's text form through a chooser; the subject names the receiver.
        	String receiverName = mContactList.getContact(mBuffer.getReceiverId()).getName();
        	Intent intent = new Intent(Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	intent.putExtra(Intent.EXTRA_SUBJECT,"Go!chat " + mResources.getString(R.string.conversation_with) + " " + receiverName);
        	intent.putExtra(Intent.EXTRA_TEXT, mBuffer.toString());
        	startActivity(Intent.createChooser(intent, mResources.getString(R.string.share_conversation)));
        	break;
        case MENU_LOCATION:
        	launchLocationDialog();
        	break;
        case MENU_SMILEYS:
        	launchSmileyDialog();
        	break;
        case MENU_ADD_CONTACT_CHAT:
        	launchChooseFriendsActivity();
        	break;
        case MENU_SEND_FILE:
        	launchSendFileDialog();
        	break;
        case BLOCK_CONTACT:
        	// When hasProVersion is false the block state toggles. The first time, a dialog
        	// explains blocking and the toggle happens only on Continue; first_block is then
        	// stored as false so later toggles are immediate.
        	if (!mApp.hasProVersion()) {
        		
        		if(mPrefs.getBoolean("first_block", true)) {
        			CustomDialog.Builder builder = new CustomDialog.Builder(this);
        			builder.setTitle(mResources.getString(R.string.block_info_title))
        			.setMessage(mResources.getString(R.string.block_info))
        			.setPositiveButton(mResources.getString(R.string.continuar), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					// The local flag, the blocked layout and the server state are all set
        					// from the same new value, in that order.
        					mPersonReceiver.setBlocked(!mPersonReceiver.isBlocked());
        	        		setBlockedLayout(mPersonReceiver.isBlocked());
        	        		mApp.blockFriend(mIdReceiver, mPersonReceiver.isBlocked());
        	        		// commit writes synchronously; the flag is stored only after the user
        	        		// has accepted the explanation once.
        	        		mPrefs.edit().putBoolean("first_block", false).commit();
        	        		dialog.cancel();
        	        	}
    	        	})
        	        .setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	        	public void onClick(DialogInterface dialog, int id) {
        	        		dialog.cancel();
        	        	}
        	        });
        			CustomDialog alert = builder.create();
        			alert.show();
        		}
        		else {
	        		mPersonReceiver.setBlocked(!mPersonReceiver.isBlocked());
	        		setBlockedLayout(mPersonReceiver.isBlocked());
	        		mApp.blockFriend(mIdReceiver, mPersonReceiver.isBlocked());
        		}
        	}
			else {
				showProOnlyDialog();
			}
        	break;
        case MENU_CHANGE_SUBJECT:
        	// The header is refreshed after the subject changes so the new name shows.
        	GoChatTools.launchChangeAliasDialog(mPersonReceiver, this, new Runnable() {
				@Override
				public void run() {
					updateHeader();
				}
			});
        	break;
        case MENU_SEND_BUZZ:
        	buzzAndSendBuzz();
        	break;
        }
        // The base handler still runs for every item, including those handled above.
        iRet = super.onMenuItemSelected(featureId, item);
        return iRet;
    }
    
    /**
     * Sends at most one buzz per NUDGE_THRESHOLD. With mLastNudge at 10000 ms, a press at 14000 ms
     * is refused because 4000 is not over 5000, and one at 15001 ms is sent. Nothing happens when
     * the buffer has no chat; errors are only printed.
     */
    private void buzzAndSendBuzz() {
		try {
			GtokChat chat = mBuffer.getChat();
			if(chat != null) {
				if(System.currentTimeMillis() - mLastNudge > NUDGE_THRESHOLD) {
					mLastNudge = System.currentTimeMillis();
					chat.sendBuzz(mIdReceiver, false);
				}
				else
					Toast.makeText(this, "You've sent one nudge in the last 5 seconds. Please wait", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void launchChooseFriendsActivity() {
		ChooseFriendsDialog.inviteToGroupChat(this, mPersonReceiver, false, null);
	}
	
	/**
	 * Builds the voice-note dialog. Record toggles recording; stopping, by the button or by the
	 * countdown, swaps the record layout for a preview layout with play and trash and enables
	 * Send. Send and Cancel both release the preview player and the recorder.
	 */
	private void launchRecordingDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		
		View view = mInflater.inflate(R.layout.dialog_voice_recording, null);
		builder.setContentView(view);
		builder.setTitle(mResources.getString(R.string.record_audio));
		
		final LinearLayout buttonRecord = (LinearLayout) view.findViewById(R.id.layout_record);
		buttonRecord.setBackgroundDrawable(ThemesHelper.get_button_dialog());
		final LinearLayout recordLayout = (LinearLayout) view.findViewById(R.id.layout_main_record);
		final LinearLayout previewLayout = (LinearLayout) view.findViewById(R.id.layout_preview);
		final ImageView imageRecord = (ImageView) view.findViewById(R.id.image_record);
		imageRecord.setImageDrawable(ThemesHelper.get_ic_audio_rec());
		final TextView chrono = (TextView) view.findViewById(R.id.text_chronometer);
		final TextView recText = (TextView) view.findViewById(R.id.text_rec);
		
		final ImageButton buttonPreview = (ImageButton) view.findViewById(R.id.button_preview);
		buttonPreview.setBackgroundDrawable(ThemesHelper.get_button_dialog());
		buttonPreview.setImageDrawable(ThemesHelper.get_ic_audio_play());
		final ImageButton buttonTrash = (ImageButton) view.findViewById(R.id.button_trash);
		buttonTrash.setBackgroundDrawable(ThemesHelper.get_button_dialog());
		buttonTrash.setImageDrawable(ThemesHelper.get_ic_audio_trash());
		
		// Shows the upload spinner next to the input and hands the recording to
		// GoChatShareTools.uploadAudio; the player and recorder are released afterwards.
		builder.setPositiveButton(R.string.send, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				initUploadSpin();
				GoChatShareTools.uploadAudio(mIdReceiver, null, ConversationActivity.this);
				finalizeMedia();
				releaseVoiceRecording();
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finalizeMedia();
				releaseVoiceRecording();
				dialog.cancel();
			}
		});
		
		final CustomDialog dialog = builder.create();
		// Send stays disabled until a recording has been stopped.
		dialog.getPositiveButton().setEnabled(false);
		// Cancelling the dialog, for example with back, stops a recording in progress and releases
		// the preview player and the recorder.
		dialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mIsRecording) {
					stopVoiceRecording();
				}
				finalizeMedia();
				releaseVoiceRecording();
			}
		});
		
		buttonRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A press while recording stops it and switches to the preview layout.
				if(mIsRecording) {
					imageRecord.setImageDrawable(ThemesHelper.get_ic_audio_rec());
					recText.setText(mResources.getString(R.string.rec));
					stopVoiceRecording();
					dialog.getPositiveButton().setEnabled(true);
					recordLayout.setVisibility(View.GONE);
					previewLayout.setVisibility(View.VISIBLE);
				}
				else {
					recText.setText(mResources.getString(R.string.stop));
					imageRecord.setImageDrawable(ThemesHelper.get_ic_audio_stop());
					dialog.getPositiveButton().setEnabled(false);
					// The record button stays disabled until startVoiceRecording reports that the
					// recorder runs, so it cannot be stopped before it has started.
					buttonRecord.setEnabled(false);
					// Recorder preparation runs off the UI thread; startVoiceRecording posts its
					// view changes back through mHandler.
					Thread startVoice = new Thread() {
						@Override
						public void run() {
							try {
								startVoiceRecording(buttonRecord, imageRecord, chrono, recText, dialog.getPositiveButton(), recordLayout, previewLayout);
							} catch (IllegalStateException e) {
								// Both failure types restore the idle record state on the UI
								// thread.
								onVoiceInitError(recText, imageRecord, buttonRecord);
							} catch (IOException e) {
								onVoiceInitError(recText, imageRecord, buttonRecord);
							}
						}
					};
					startVoice.start();
				}
			}
		});
		
		buttonPreview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Play and pause toggle on the preview player, which is created on first use.
				if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					buttonPreview.setImageDrawable(ThemesHelper.get_ic_audio_play());
				}
				else {
					buttonPreview.setImageDrawable(ThemesHelper.get_ic_audio_pause());
					if(mMediaPlayer == null)
						mMediaPlayer = new MediaPlayer();
					
					// The first play sets the data source and prepares asynchronously, and
					// playback starts in onPrepared. Later plays just call start until the
					// completion listener resets the player.
					if(!mIsPlayerInit) {
						try {
							mMediaPlayer.setDataSource(GtokApplication.getAudioCacheDir() + "voice");
							mMediaPlayer.prepareAsync();
						} catch (IllegalArgumentException e) {e.printStackTrace();
						} catch (IllegalStateException e) {e.printStackTrace();
						} catch (IOException e) {
						} catch (NoExternalStorageException e) {e.printStackTrace();}
						mIsPlayerInit = true;
					}
					else {
						mMediaPlayer.start();
					}
					
					// The listeners are set on every press. Completion resets the player so the
					// next press prepares it again.
					mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.reset();
							mIsPlayerInit = false;
							buttonPreview.setImageDrawable(ThemesHelper.get_ic_audio_play());
						}
					});
					
					mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
						
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
						}
					});
				}
			}
		});
		
		buttonTrash.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Discards the take: preview pauses, the countdown returns to 35 and the record
				// layout comes back.
				if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					buttonPreview.setImageDrawable(ThemesHelper.get_ic_audio_play());
				}
				mRecordingSecondsLeft = MAX_SECS_VOICE_RECORDING;
				chrono.setText((mRecordingSecondsLeft) + "");
				chrono.setVisibility(View.GONE);
				previewLayout.setVisibility(View.GONE);				
				recordLayout.setVisibility(View.VISIBLE);				
			}
		});
        
        dialog.show();
		
	}
	
	/**
	 * Called from the recording thread, so the recorder reset and the view changes are posted to
	 * the main thread.
	 */
	private void onVoiceInitError(final TextView recText, final ImageView imageRecord, final LinearLayout buttonRecord) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mRecorder.reset();
				recText.setText(mResources.getString(R.string.rec));
				imageRecord.setImageDrawable(ThemesHelper.get_ic_audio_rec());
				buttonRecord.setEnabled(true);
				Toast.makeText(ConversationActivity.this, mResources.getString(R.string.error_init_voice), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Releases and drops the preview player. Release errors are ignored so the field is always
	 * cleared.
	 */
	private void finalizeMedia() {
		if(mMediaPlayer != null) {
			try {
				mMediaPlayer.release();
			}
			catch (Exception e) { }
		    mMediaPlayer = null;
		}
	}
	
	/**
	 * Posts the recorded voice file as a multipart part named a, takes the response body as the
	 * stored name, moves the local file into the audio cache under that name and returns the media
	 * link. Returns null when storage is missing, the file cannot be read, the status is not 200,
	 * the request fails or the name would resolve outside the cache.
	 */
	private String uploadAudio() {
		HttpClient client = new HttpClient();
		// 5 s connection timeout.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
		File file;
		try {
			file = new File(GtokApplication.getAudioCacheDir() + "voice");
		} catch (NoExternalStorageException e1) {
			e1.printStackTrace();
			return null;
		}
		
		PostMethod post = new PostMethod("http://upload.example");
		
		byte[] data;
		try {
			data = getBytesFromFile(file);
		}
		catch (Exception e1) {
			return null;
		}

		
		Part[] parts = new Part[] {
				new FilePart("a", new ByteArrayPartSource("a", data))
		};
		
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
		
		int status;
		String result;
		try {
			status = client.executeMethod(post);
			// Any status other than 200 counts as failure.
			if (status != HttpStatus.SC_OK) {
				System.gc();
				post.releaseConnection();
				return null;
			}
			result = post.getResponseBodyAsString();
			post.releaseConnection();
			System.gc();
			
		} catch (IOException e) {
			post.releaseConnection();
			System.gc();
			return null;
			
		}
		
		try {
			// fileInDir returns null for names that resolve outside the cache directory, so the
			// name from the server cannot move the file elsewhere.
			File target = fileInDir(GtokApplication.getAudioCacheDir(), result);
			if (target == null)
				return null;
			file.renameTo(target);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		CacheHelper.deleteFirstAudio();
		
		return "http://media.example/a" + result;
	}
	
	/**
	 * Reads a whole file into memory. The loop keeps reading because a single read may return
	 * fewer bytes than asked; files over Integer.MAX_VALUE bytes, or a stream that ends early,
	 * throw IOException.
	 */
	byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // The array size must be an int, so the file cannot be larger
        // than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE) {
            throw new IOException();
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read returns -1 at end of stream, which ends the loop early and leads to the short-read
        // check below.
        try {
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        } catch (IOException e) {
            is.close();
            throw e;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            is.close();
            throw new IOException();
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }
	
	/**
	 * The recorder is configured in the order source, output format, encoder, output file, then
	 * prepare, as MediaRecorder requires. One instance is reused across takes after reset.
	 */
	private void prepareVoiceRecording() throws IllegalStateException, IOException {
		if(mRecorder == null)
			mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 3GPP container with AMR narrowband audio.
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mRecorder.setOutputFile(GtokApplication.getAudioCacheDir() + "voice");
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			// Missing storage is reported as IOException so callers handle a single error type.
			throw new IOException();
		}
		mRecorder.prepare();
	}
	
	/**
	 * Runs on a background thread: stops any preview playback, prepares and starts the recorder,
	 * then posts the view update and starts the one-second countdown. A failing start is rethrown
	 * as IOException so the calling thread can restore the view.
	 */
	private void startVoiceRecording(final View buttonRecord, final ImageView imageRecord, final TextView chrono, final TextView recText, final Button buttonSend, final LinearLayout recordLayout, final LinearLayout previewLayout) throws IllegalStateException, IOException {
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.reset();
			mIsPlayerInit = false;
		}
		
		prepareVoiceRecording();
		try {
			mRecorder.start();
		} catch (Exception e) {
			throw new IOException();
		}
			
		mIsRecording = true;
		mRecordingSecondsLeft = MAX_SECS_VOICE_RECORDING;
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				buttonRecord.setEnabled(true);
				chrono.setVisibility(View.VISIBLE);
				chrono.setText((mRecordingSecondsLeft) + "");
			}
		});
		
		advanceCounter(imageRecord, chrono, recText, buttonSend, recordLayout, previewLayout);
	}
	
	/**
	 * Reschedules itself every second while recording. Starting from 35 the chronometer shows 34,
	 * 33 and so on; on the tick where the count is 1 it stops recording, shows the preview and
	 * enables Send, so a note lasts about 35 s. A manual stop clears mIsRecording and ends the
	 * chain.
	 */
	private void advanceCounter(final ImageView buttonRecord, final TextView chrono, final TextView recText, final Button buttonSend, final LinearLayout recordLayout, final LinearLayout previewLayout) {
		// Posted on the main handler, so the view changes and the stop happen on the UI thread.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(mRecordingSecondsLeft == 1 && mIsRecording) {
					buttonRecord.setImageDrawable(ThemesHelper.get_ic_audio_rec());
					recText.setText(mResources.getString(R.string.rec));
					recordLayout.setVisibility(View.GONE);
					previewLayout.setVisibility(View.VISIBLE);
					stopVoiceRecording();
					buttonSend.setEnabled(true);
				}
				else if(mIsRecording) {
					mRecordingSecondsLeft--;
					chrono.setText((mRecordingSecondsLeft) + "");
					advanceCounter(buttonRecord, chrono, recText, buttonSend, recordLayout, previewLayout);
				}
				
			}
		}, 1000);
	}

	/**
	 * Does nothing unless recording. Errors from stop and reset are ignored, so mIsRecording is
	 * cleared and the recorder is left ready for another prepare.
	 */
	private void stopVoiceRecording() {
		if(mIsRecording && mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (IllegalStateException e) {}
			try {
				mRecorder.reset();
			} catch (IllegalStateException e) {}
			mIsRecording = false;
		}
	}
	
	/**
	 * Frees the recorder; prepareVoiceRecording creates a new one on the next take.
	 */
	private void releaseVoiceRecording() {
		if(mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Shows a dialog with information related to the benefits of buying the Pro version
	 * and a buy button for the Pro version
	 */
	protected void showProOnlyDialog() {
		// Buy opens the store page for the pro version. If no activity can handle the link, a
		// toast is shown instead of an error.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(mResources.getString(R.string.only_in_pro))
		.setMessage(mResources.getString(R.string.buy_pro_version))
		.setPositiveButton(mResources.getString(R.string.buy_pro), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Uri marketUri = Uri.parse(GtokApplication.DIR_MARKET_PRO);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
				try {
					startActivity(marketIntent);
				} catch (Exception e) {
					Toast.makeText(ConversationActivity.this, "Market app not found", Toast.LENGTH_SHORT).show();
				}
	        	}
	        })
        .setNegativeButton(mResources.getString(R.string.dont_buy), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
        });
		CustomDialog alert = builder.create();
		alert.show();
	}
    
	/**
	 * Subclasses supply the ad implementation. onCreate calls this before setConversationWindow
	 * creates the ad view.
	 */
	protected abstract AdHelper getAdHelper();

	/**
	 * Tells the conversations adapter to refresh because there were changes
	 */
    private void onNewMessage() {
    	mAdapterConv.notifyDataSetChanged();
    }

    /**
     * Updates the header associated with the chat so that it displays the
     * appropriate nick
     */
    public void updateHeader() {
    	
    	// Nothing is shown until a receiver exists. The name arrives asynchronously through the
    	// listener, and the status icon is hidden for groups.
    	if(mPersonReceiver != null){
	    	mPersonReceiver.getNameAsync(new OnGetNameListener() {
	    		@Override
	    		public void onGetName(String name) {
	    			mNick.setText(name);
	    		}
	    	});
	    	
	    	if(mPersonReceiver instanceof Group)
	    		((ImageView) findViewById(R.id.estado)).setVisibility(View.GONE);
	    	else
	    		((ImageView) findViewById(R.id.estado)).setVisibility(View.VISIBLE);
	    	
	    	// States 0, 1 and 3 use online header backgrounds with their own icons and 5 uses
	    	// offline ones; any other value leaves the header unchanged.
	    	int estado = mPersonReceiver.getState();
	    	if (estado == 0) {
	    		setHeaderButtonsBackground(true);
	    		((ImageView) findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_available());
	    	} else if (estado == 5) {
	    		setHeaderButtonsBackground(false);
	    		((ImageView) findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_offline());
	    	} else if (estado == 1) {
	    		setHeaderButtonsBackground(true);
	    		((ImageView) findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_away());
	    	} else if (estado == 3) {
	    		setHeaderButtonsBackground(true);
	    		((ImageView) findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_busy());
	    	}
    	}
    }
    
    /**
     * Applies the online or offline themed backgrounds for the current orientation to the nick
     * area, the ad area and the three header buttons.
     */
    private void setHeaderButtonsBackground(boolean isOnline) {
    	View layoutNick = findViewById(R.id.layout_nick_avatar);
    	int orientation = getResources().getConfiguration().orientation;
    	boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    	
    	// Padding is set after the background because setBackgroundDrawable can replace it with
    	// the drawable's own padding.
    	layoutNick.setBackgroundDrawable(ThemesHelper.get_bg_header_conversation_nick(isPortrait, isOnline));
    	findViewById(R.id.layout_nick).setBackgroundDrawable(ThemesHelper.get_bg_header_conversation_nick(isPortrait, isOnline));
    	
    	int paddingLN = Math.round(2*mScale);
    	layoutNick.setPadding(paddingLN, paddingLN, paddingLN, paddingLN);
    	
    	View ad_layout = findViewById(R.id.layout_ad);
    	if(ad_layout != null)
    		ad_layout.setBackgroundDrawable(ThemesHelper.get_bg_ad_conversation(isPortrait, isOnline));
    	
		mButtonOpenChats.setBackgroundDrawable(ThemesHelper.get_button_header_conversation(isOnline, orientation == Configuration.ORIENTATION_PORTRAIT));
		mButtonCamera.setBackgroundDrawable(ThemesHelper.get_button_header_conversation(isOnline, orientation == Configuration.ORIENTATION_PORTRAIT));
		findViewById(R.id.button_open_options).setBackgroundDrawable(ThemesHelper.get_button_header_conversation(isOnline, orientation == Configuration.ORIENTATION_PORTRAIT));
		
		int paddingLeft = layoutNick.getPaddingLeft();
		int paddingRight = layoutNick.getPaddingRight();
		int paddingBottom = layoutNick.getPaddingBottom();
		int paddingTop = layoutNick.getPaddingTop();
		layoutNick.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    /**
     * Changes the conversation window to the chat with another contact
     * @param newReceiver Contact of the new conversation
     */
    public void changeChatTo(Person newReceiver) {
    	// A pending upload thumbnail and link are discarded when switching to a different receiver
    	// or to null.
    	if(newReceiver == null || (mPersonReceiver != null && !newReceiver.equals(mPersonReceiver)))
    		finalizePhotoUpload();
    	
    	// A null receiver leaves the current chat on screen.
    	if(newReceiver != null) {
    		setReceiver(newReceiver);
			
			mConversations = GtokApplication.getInstance().getConversationCollectionInstance();
			// Without the shared collection, or without a buffer for the receiver, there is
			// nothing to show, so the friend list opens and this screen closes.
			if(mConversations == null) {
				startActivity(new Intent(this, mApp.getFriendListActivityClass()));
	    		finish();
			}
			else {
				
				mBuffer = newReceiver.conversation;
				if(mBuffer == null) {
					startActivity(new Intent(this, mApp.getFriendListActivityClass()));
					finish();
				}
				else {
					
					// Leaves the new receiver out of the unread badge.
					mNewMessagesIcon.setNoCountPerson(mPersonReceiver);
			
					// The adapter is created once; later switches rebind it with setBuffer.
					if(mAdapterConv == null) {
						mAdapterConv = new ConversationListAdapter(this, mBuffer, getListView());
						setList();
					}
					else
						mAdapterConv.setBuffer(mBuffer);
					
					getListView().setOnCreateContextMenuListener(this);
					hideIsWriting();
					updateHeader();
					mOpenChatsView.setNoCountPerson(mPersonReceiver);
					mAdapterConv.setBuffer(mBuffer);
				}
			}
    	}
    }
    
    /**
     * Recomputes the unread badge, leaving out the current receiver.
     */
    private void reloadNewMessages() {
    	mNewMessagesIcon.setConversationCollection(mConversations, mPersonReceiver);
    }
    
    /**
     * Shows or hides the conversation pop up window
     */
    public void toggleOpenChats(){
    	// toggle returns whether the pop-up is now shown, and the header icon switches to match.
    	if(mOpenChatsView.toggle())
    		mImageOpenChats.setImageResource(R.drawable.gochat_ic_group);
    	else
    		mImageOpenChats.setImageResource(R.drawable.gochat_ic_openchats);
    }
    
    /**
     * Keeps mPersonReceiver, mIdReceiver and the avatar in step; every receiver change goes
     * through here.
     */
    private void setReceiver(Person newReceiver) {
    	mPersonReceiver = newReceiver;
    	mIdReceiver = mPersonReceiver.getId();
    	mAvatar.setOwner(newReceiver);
    	mAvatar.load();
    }
    
    /**
     * The first call does the full setup: resolves or creates the Person, gets or creates its
     * conversation buffer, builds the adapter, list and buttons, then sets mIsInit. Later calls,
     * such as a repeated ACTION_GTOK_INIT, only refresh the receiver, the service, the collection
     * and the connection bar.
     */
    public void gtokInit() {
    	if(mIsInit){
    		mContactList = GtokApplication.getInstance().getContactListInstance();
    		setReceiver(mContactList.getContact(mIdReceiver));
			mService = mApp.mService;
			mConversations = GtokApplication.getInstance().getConversationCollectionInstance();
			
			if (!mApp.hasProVersion() && mPersonReceiver != null) {
				setBlockedLayout(mPersonReceiver.isBlocked());
			}
			setConnectionBar();
			
    	}
    	else{
    		mContactList = mApp.getContactListInstance();
    		
    		if(mContactList == null) {
    			launchLoginActivity();
    			sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
    			finish();
    			return;
    		}
    		Person receiver = mContactList.getContact(mIdReceiver);
    		
    		// An id not in the contact list gets a new Person named from the roster, with state 5,
    		// added to the list. Failure finishes the activity.
    		if(receiver == null) {
    			try{
	    			Person personReceiver = new Person(mIdReceiver, mContactList.getRoster().getName(mIdReceiver), 
							5, false, mService, true);
					mContactList.add(personReceiver);
    			}
    			catch (Exception e) {
    				finish();
    				return;
				}
    		}
    		setReceiver(mContactList.getContact(mIdReceiver));
			mService = mApp.mService;
			mConversations = mApp.getConversationCollectionInstance();
			setConnectionBar();
    		
    		if(mContactList == null) {
    			launchLoginActivity();
    			sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
        		finish();
    		}
    		else
        	{
    			if(mPersonReceiver == null)
    			{
    				startActivity(new Intent(this, mApp.getFriendListActivityClass()));
    				// The friend list takes over, so pause and stop must not reset the service's
    				// notification target.
    				mRestoreNotificationSettings = false;
    				sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
    				finish();
    			}
    			else
    			{
    				mService.setNotifications(mPersonReceiver.getId());
    				mService.setNotificationSound(false);
	    			mService.resetWidgetContent();
	    			
	    			mBuffer = mPersonReceiver.conversation;
	        	    // No buffer yet: the service is asked to create the chat room. If there is
	        	    // still none, the activity finishes.
	        	    if(mBuffer == null) {
	        	  	    mApp.mService.createChatRoom(mPersonReceiver);
	        	  	    mBuffer = mPersonReceiver.conversation;
	        	  	    if(mBuffer == null) {
	        	  	    	sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
	        	  	    	finish();
	        	  	    	return;
	        	  	    }
	        	  	    mBuffer.markMessagesAsRead();
	        	  	    reloadNewMessages();
	        	    }
	        	    else {
	        	    	mBuffer.markMessagesAsRead();
	        	    	reloadNewMessages();
	        	    }
	        	    
	        	    if(mAdapterConv == null)
	        	    	mAdapterConv = new ConversationListAdapter(this, mBuffer, getListView());
	        	    else
	        	    	mAdapterConv.setBuffer(mBuffer);
	        	    mOpenChatsView.setNoCountPerson(mPersonReceiver);
	        	    
	    			sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
	    			setList();
	    			setButtons();
	        	    // Set last; the click handlers check it, so taps before setup is complete are
	        	    // ignored.
	        	    mIsInit = true;
    		    }
    		}
    	}
    }

    /**
     * Touches that no view consumes reach the gesture detector here as well.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	return mGestureDetector.onTouchEvent(event);
    }

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Swipes that touch the input row at the bottom are consumed without action. Example: parent
	 * 800 px, padding 53 px, input row 100 px; a touch at y 760 gives 853 − 760 = 93 ≤ 100 and is
	 * ignored, while y 700 gives 153 and goes on. A long, fast horizontal swipe in either
	 * direction then toggles the open-chats pop-up.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			int editParentHeight = ((View)mEditMessage.getParent()).getHeight();
			int parentHeight = mParentView.getHeight() + mPaddingFling; 
			if ((parentHeight - e1.getY() <= editParentHeight) || ((parentHeight - e2.getY()) <= editParentHeight)) {
				return true;
			}
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				toggleOpenChats();
			}
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				toggleOpenChats();
			}
		} catch (Exception e) {
		}

		return false;
	}

	
	@Override
	public void onLongPress(MotionEvent e) {}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Every touch goes to the gesture detector first, unless the photo overlay is showing, so
	 * swipes over a photo never toggle chats. The event is then dispatched normally either way.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		if(getOverlayView() == null || getOverlayView().getVisibility() != View.VISIBLE)
			mGestureDetector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	/**
     * Main function for sending a new message
     */
    public void sendCurrentMessage() {
    	// A finished upload link is appended to the typed text, or sent alone when nothing was
    	// typed; finalizePhotoUpload then clears it and the thumbnail. Example: "look" with link L
    	// becomes "look L".
    	String message = mEditMessage.getText().toString();
    	if(mUploadResult != null) {
    		if(message.length() > 0)
    			message += " " + mUploadResult;
    		else
    			message = mUploadResult;
    		finalizePhotoUpload();
    	}
    	if (message.length() > 0) {
	    	// Without a service the user sees an error toast, but the message is still sent if the
	    	// application has a service now.
	    	if(mService == null) {
				Toast.makeText(this,mResources.getString(R.string.error_sending_message),Toast.LENGTH_LONG).show();
				mService = mApp.mService;
				if(mService != null) {
					mService.sendMessageAsync(mPersonReceiver, message);
					mEditMessage.setText("");
				}
			}
			else {
				mService.sendMessageAsync(mPersonReceiver, message);
				mEditMessage.setText("");
			}
    	}
    }

    /**
     * Shows the error, opens the login screen without auto-login and closes this screen.
     */
    public void notifyLoginError() {
    	Toast toast = Toast.makeText(this, mResources.getString(R.string.could_not_reconnect), Toast.LENGTH_LONG);
		toast.show();
		launchLoginActivity();			
		finish();
    }

    /**
     * Launches the login activity
     */
    private void launchLoginActivity() {
    	Intent intent = new Intent(this, mApp.getLoginActivityClass());
    	// autologin false keeps the login screen from signing in again by itself.
    	intent.putExtra("autologin", false);
    	startActivity(intent);
    }
    
    /**
     * Inserts an image row in the media store first so the camera writes the full-size photo to
     * that Uri. onActivityResult then uploads from mImageUri, because the result intent is not
     * used for camera photos.
     */
    private void requestCameraPhoto() {
    	String fileName = "temp-photo-name.jpg";
    	ContentValues values = new ContentValues();
    	values.put(MediaStore.Images.Media.TITLE, fileName);
    	values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
    	try {
    		mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    	}
    	catch (Exception e) {
    		Toast.makeText(this,mResources.getString(R.string.error_camera), Toast.LENGTH_LONG).show();
    		return;
    	}
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
    	intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
    	try{
    		startActivityForResult(intent, REQUEST_CAMERA_PHOTO);
    	}
    	catch (Exception e) {
    		Toast.makeText(this,mResources.getString(R.string.error_camera), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * The video row created here only sets mImageUri; the camera reports the recorded clip's Uri
     * in the result intent, which onActivityResult uses instead. Recording uses quality 0 and a 25
     * s limit.
     */
    private void requestCameraVideo() {
    	String fileName = "temp-video-name.3gp";
    	ContentValues values = new ContentValues();
    	values.put(MediaStore.Video.Media.TITLE, fileName);
    	values.put(MediaStore.Video.Media.DESCRIPTION,"Video capture by camera");
    	try {
    		mImageUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    	}
    	catch (Exception e) {
    		Toast.makeText(this,mResources.getString(R.string.error_camera), Toast.LENGTH_LONG).show();
    		return;
    	}
    	Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    	intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 25);
		try {
			startActivityForResult(intent, REQUEST_CAMERA_VIDEO);
		}
		catch (Exception e) {
    		Toast.makeText(this,mResources.getString(R.string.error_camera), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Lets the user pick any openable image; the choice comes back as the result intent's data.
     */
    private void requestGalleryPhoto() {
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    	intent.setType("image/*");
    	intent.addCategory(Intent.CATEGORY_OPENABLE);
    	startActivityForResult(intent, REQUEST_GALLERY_PHOTO);
    }
    
    /**
     * Gallery and video results carry their Uri in the intent; camera photos use the Uri prepared
     * in requestCameraPhoto. Each success shows the spinner and starts a background upload, and
     * the upload-finished broadcast stops the spinner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		case REQUEST_GALLERY_PHOTO:
    			if(resultCode == RESULT_OK) {
    				mImageUri = data.getData();
    				initUploadSpin();
    				GoChatShareTools.uploadImage(mIdReceiver, mImageUri, null, false, this);
    			}
    			break;
    		case REQUEST_CAMERA_PHOTO:
    			if(resultCode == RESULT_OK) {
    				initUploadSpin();
    				GoChatShareTools.uploadImage(mIdReceiver, mImageUri, null, true, this);
    			}
    			break;
    		case REQUEST_CAMERA_VIDEO:
    			// The options bar is toggled on return from video capture, since pressing the
    			// video button does not close it.
    			moveOptionsBar();
    			if(resultCode == RESULT_OK) {
    				mImageUri = data.getData();
    				initUploadSpin();
    				GoChatShareTools.uploadVideo(mIdReceiver, mImageUri, null, true, this);
    			}
    			break;
    		case REQUEST_FILE:
    			if(resultCode == RESULT_OK) {
					String uriPath = data.getData().getPath();
					Log.d("Go!Chat", uriPath);
					if(uriPath.startsWith("file")) {
						mApp.sendFileTransferRequest(mIdReceiver, uriPath.substring("file://".length()));
					}
					else {
						mApp.sendFileTransferRequest(mIdReceiver, uriPath);
					}
    			}
    			break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The progress drawable must be an AnimationDrawable; finalizeUploadSpin and the upload tasks
     * cast it back to stop it.
     */
    private void initUploadSpin() {
    	mPhotoThumbnailImage.setImageResource(R.drawable.gochat_progress_large);
		((AnimationDrawable)mPhotoThumbnailImage.getDrawable()).start();
		mPhotoThumbnailImage.setVisibility(View.VISIBLE);
    }
    
    private void finalizeUploadSpin() {
    	((AnimationDrawable)mPhotoThumbnailImage.getDrawable()).stop();
		mPhotoThumbnailImage.setVisibility(View.GONE);
    }
    
    /**
     * Deletes the file behind a camera capture; gallery picks are kept. Any error, such as a
     * failed path lookup, ends the method silently.
     */
    private void deleteCachedImage() {
    	try {
	    	if(mImageUri != null && mCameraMode) {
	    		File file = new File(getImageRealPathFromUri(mImageUri,this));
	    		file.delete();
	    	}
	    	mImageUri = null;
    	}
    	catch (Exception e) {}
    }
    
    public static String getImageRealPathFromUri(Uri contentUri,Activity activity) {
    	return getRealPathFromUri(contentUri, MediaStore.Images.ImageColumns.DATA,activity);
    }
    
    public static String getVideoRealPathFromUri(Uri contentUri,Activity activity) {
    	return getRealPathFromUri(contentUri, MediaStore.Video.VideoColumns.DATA,activity);
    }
    
    /**
     * Queries the media provider for one column of the Uri's row and returns the first row's
     * value. managedQuery ties the cursor to the activity's lifecycle.
     */
    public static String getRealPathFromUri(Uri contentUri, String typeName, Activity activity) {
        String[] proj = { typeName };
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(typeName);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    /**
     * Reads the recorded clip, refuses files over 1500000 bytes, posts it as part v, moves the
     * local file into the audio cache under the returned name and deletes the media-store row.
     * Returns the link, or null on any failure.
     */
    private String uploadVideo(Uri uri) {
    	HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
		
		File file = new File(getVideoRealPathFromUri(uri,this));
		
		PostMethod post = new PostMethod("http://upload.example");
		
		byte[] data;
		try {
			data = getBytesFromFile(file);
			Log.d("Go!Chat", "Video size = " + data.length);
			// Example: a 1600000-byte clip returns null before any network use.
			if(data.length > 1500000)
				return null;
		}
		catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}

		Part[] parts = new Part[] {
			new FilePart("v", new ByteArrayPartSource("v", data))
		};
		
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
		
		String result;
		try {
			int status = client.executeMethod(post);
			if (status != HttpStatus.SC_OK) {
				System.gc();
				Log.d("Go!Chat", "Response code=" + status);
				post.releaseConnection();
				return null;
			}
			result = post.getResponseBodyAsString();
			post.releaseConnection();
			System.gc();
			
		} catch (IOException e) {
			post.releaseConnection();
			System.gc();
			e.printStackTrace();
			return null;
			
		}
		
		try {
			File target = fileInDir(GtokApplication.getAudioCacheDir(), result);
			if (target == null)
				return null;
			file.renameTo(target);
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		CacheHelper.deleteFirstVideo();
		getContentResolver().delete(uri, null, null);
		
		return "media.example/v" + result;
    }
    
    /**
     * Decodes the picture, downsampling files over 400 KB, scales it to at most 800 px wide,
     * compresses it to JPEG quality 75 and posts it as part i. It also prepares the thumbnail for
     * the input area and, when the service is present, caches a thumbnail under the returned name.
     */
    private String uploadImage(Uri uri) {
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
		String imagePath = getImageRealPathFromUri(uri,this);
		
		long size = new File(imagePath).length();
		PostMethod post = new PostMethod("http://upload.example");
		final int MAX_SIZE = 400 * 1024;
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap;
		if(size > MAX_SIZE) {
			// inSampleSize is floor(size / 409600) + 1. A 1000000-byte file gives floor(2.44) + 1
			// = 3, so the bitmap decodes at about a third of each dimension.
			float resizeFactor = ((float)size) / ((float)MAX_SIZE);
			options.inSampleSize = new Double(Math.floor(resizeFactor)).intValue() + 1;
			bitmap = BitmapFactory.decodeFile(imagePath,options);
		}
		else {
			bitmap = BitmapFactory.decodeFile(imagePath);
		}
		// A file that cannot be decoded fails the upload.
		if(bitmap == null) return null;
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float aspectRatio = (float)height / (float)width;
		final int MAX_WIDTH = 800;
		
		Bitmap resizedBitmap = bitmap;
		if(width>MAX_WIDTH) {
			Matrix matrix = new Matrix();
			// Both axes scale by 800/width, because aspectRatio × 800 / height equals 800 / width.
			// A 1600×1200 image becomes 800×600.
			matrix.postScale(((float)MAX_WIDTH) / ((float)width) , (aspectRatio*MAX_WIDTH) / ((float)height));
			
			// "RECREATE" THE NEW BITMAP
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			// Before SDK 14 the source bitmap is recycled explicitly to free its pixel memory
			// sooner.
			if(GtokApplication.SDK_INT < 14)
				bitmap.recycle();
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
		
		ThumbnailHelper tHelper = null;
		Bitmap bThumb = null;
		
		// With the service the thumbnail comes from ThumbnailHelper; otherwise a 50 dp wide one
		// keeping the aspect ratio is built here.
		if(mService != null) {
			tHelper = mService.getThumbnailHelper();
			bThumb = ThumbnailHelper.getThumbnailBitmap(resizedBitmap);
			mPhotoThumbnailDrawable = new BitmapDrawable(bThumb);
		}
		else {
			Matrix matrix = new Matrix();
			width = resizedBitmap.getWidth();
			height = resizedBitmap.getHeight();
			matrix.postScale(50*mScale/((float)width), 50*aspectRatio*mScale/((float)height));
			
			// "RECREATE" THE NEW BITMAP
			mPhotoThumbnailDrawable = new BitmapDrawable(Bitmap.createBitmap(resizedBitmap, 0, 0, width, height, matrix, true));
		}
		if(GtokApplication.SDK_INT < 14)
			resizedBitmap.recycle();
		
		byte[] data = bos.toByteArray();
		try {
			bos.close();
		} catch (IOException e) {
			
		}
		
		Part[] parts = new Part[] {
			new FilePart("i", new ByteArrayPartSource("i", data)),
			new StringPart("boh", "blah")
		};
		
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
		
		int status;
		String result;
		try {
			status = client.executeMethod(post);
			if (status != HttpStatus.SC_OK) {
				post.releaseConnection();
				System.gc();
				return null;
			}
			result = post.getResponseBodyAsString();
			post.releaseConnection();
			System.gc();
			
		} catch (IOException e) {
			post.releaseConnection();
			System.gc();
			return null;
			
		}
		
		if(tHelper != null && bThumb != null) {
			try {
				// The thumbnail is cached only under a name that stays inside the thumbnails
				// directory. Failures here are ignored because the upload itself already
				// succeeded.
				File thumbFile = fileInDir(GtokApplication.getThumbnailsCacheDir(), result);
				if (thumbFile != null) {
					FileOutputStream fos = new FileOutputStream(thumbFile);
					bThumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
					CacheHelper.deleteFirstThumbnail();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (NoExternalStorageException e) {
			}
		}
		
		return "http://media.example/p" + result;
    }
    
    /**
     * Joins dir and name and returns the file only when its canonical path lies inside dir's
     * canonical path. A null name, or one such as ../x that resolves outside, gives null.
     */
    private static File fileInDir(String dir, String name) throws IOException {
    	if (name == null)
    		return null;
    	File file = new File(dir + name);
    	String base = new File(dir).getCanonicalPath();
    	String path = file.getCanonicalPath();
    	// The separator is added to the base so that a sibling directory whose name only starts
    	// with the same characters does not pass.
    	if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
    		return null;
    	return file;
    }
    
    /**
     * Resets the upload state: drops the pending link, hides the thumbnail, puts the Send button
     * back to 16 sp with its normal label and deletes a camera capture.
     */
    private void finalizePhotoUpload() {
    	mUploadResult = null;
    	mPhotoThumbnailImage.setVisibility(View.GONE);
    	mButtonSend.setEnabled(true);
    	mButtonSend.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
    	mButtonSend.setText(mResources.getString(R.string.send));
		deleteCachedImage();
    }

    /**
     * Handles the back key by closing the video, the overlay, the open chats
     * pop up or the options bar when one of them is shown
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the topmost layer first, in this order: video, photo overlay, open-chats
        // pop-up, options bar. Only when none is open does the activity handle back normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(mVideoLayout != null && mVideoLayout.getVisibility() == View.VISIBLE) {
    			ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);
    			mainLayout.removeView(mVideoLayout);
    			mVideoLayout = null;
    			return true;
        	}
        	else if(getOverlayView() != null && getOverlayView().isClickable()) {
        		// While the zoom animation runs, back is consumed but the overlay stays.
        		if(!mIsAnimatingImage)
        			animHideListViewOverlay();
        		return true;
        	}
        	else if(mOpenChatsView.getVisibility() == View.VISIBLE) {
        		hideOpenChats();
        		return true;
        	}
        	else if(mOptionsBarOut) {
        		moveOptionsBar();
        		return true;
        	}
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Fades the overlay out over 600 ms and clears it when the fade ends.
     */
    public void animHideListViewOverlay() {
    	final OverlayView overlay = getOverlayView();
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(600);
		fadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				hideListViewOverlay(overlay);
			}
		});
		overlay.startAnimation(fadeOut);
    }
    
    /**
     * Empties and hides the overlay, then removes it and adds it back at index 1 with the same
     * params on the next loop pass. This restores its place among main_layout's children, which
     * bringToFront changes.
     */
    private void hideListViewOverlay(final OverlayView overlay) {
    	overlay.setVisibility(View.GONE);
		overlay.removeAllViews();
		overlay.setClickable(false);
		final ViewGroup mainLayout = (ViewGroup) overlay.getParent();
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
		mainLayout.removeView(overlay);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mainLayout.addView(overlay,getOverlayIndex(mainLayout), params);
			}
		});
    }
    
    private int getOverlayIndex(ViewGroup mainLayout) {
    	return 1;
    }
    
    /**
     * Manages the events generated by the context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Copy puts the pressed row's text on the clipboard through the adapter.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    	switch (item.getItemId()) {
    	case COPY_CONTENT:
    		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    		if (clipboard != null)
    			clipboard.setText(mAdapterConv.getText(info.position));
    		getListView().setOnCreateContextMenuListener(this);
    		return super.onContextItemSelected(item);
    	}
    	
    	
    	return super.onContextItemSelected(item);
    }

    /**
     * Creates the context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // Only rows the adapter marks as having a context menu get the Copy item; for other rows
        // the menu stays empty.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (mAdapterConv.hasContextMenu(info.position)) {
        	menu.add(Menu.NONE, COPY_CONTENT, Menu.NONE, getResources().getString(R.string.copy));
        	registerForContextMenu(getListView());
        }
    }
    
    /**
     * Toggles the options bar under the header: the arrow rotates, the bar slides down to open and
     * up to close, and it is inflated when needed and removed after closing. mOptionsBarOut flips
     * only when the slide ends, and calls during a slide are ignored.
     */
    private void moveOptionsBar() {    	
    	if(!mOptionsBarMoving) {
	    	hideOpenChats();
	    	final ImageView openOptions = (ImageView) findViewById(R.id.image_open_options);
	    	rotate(openOptions);
	    	final Animation anim1;
	    	if(!mOptionsBarOut)
	    		anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_down);
	    	else
	    		anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_up);
	    	
	    	View optionsBar = mOptionsParentLayout.findViewById(R.id.options_bar_send);
	    	if(optionsBar == null) {
	    		// Inflating with the parent as root attaches the bar and returns the parent, so
	    		// the lookups and the animation below act on mOptionsParentLayout.
	    		optionsBar = mInflater.inflate(R.layout.option_bar_send, mOptionsParentLayout);
	    	
	    		try {
	    			// Only on SDK 3 are the four media buttons wired to this activity's onClick
	    			// here.
	    			if(GtokApplication.SDK_INT == 3)
	    			{
	    				optionsBar.findViewById(R.id.button_video).setOnClickListener(this);
	    				optionsBar.findViewById(R.id.button_smiley).setOnClickListener(this);
	    				optionsBar.findViewById(R.id.button_voice).setOnClickListener(this);
	    				optionsBar.findViewById(R.id.button_pic).setOnClickListener(this);
	    			}
	    			
	    			boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	    			optionsBar.findViewById(R.id.options_bar_send).setBackgroundDrawable(ThemesHelper.get_bg_options_bar_conversation(isPortrait));   		    		
	    			((ImageButton)optionsBar.findViewById(R.id.button_video)).setImageDrawable(ThemesHelper.get_ic_video_conversation());
	    			((ImageButton)optionsBar.findViewById(R.id.button_pic)).setImageDrawable(ThemesHelper.get_ic_gallery_conversation());
	    			((ImageButton)optionsBar.findViewById(R.id.button_voice)).setImageDrawable(ThemesHelper.get_ic_voice_conversation());
	    			((ImageButton)optionsBar.findViewById(R.id.button_smiley)).setImageDrawable(ThemesHelper.get_ic_smileys_conversation());
	    		} catch (Exception e) {
	    			
	    		}
	    	
	    		optionsBar.findViewById(R.id.button_favorite).setOnClickListener(this);
	    	}
	    	
	    	// On SDK 11 to 13 the favourite button shows a menu icon and opens the options menu,
	    	// groups show an invite icon, and other receivers show their favourite state.
	    	if(GtokApplication.SDK_INT >= 11 && GtokApplication.SDK_INT <= 13)
	    		((ImageButton) optionsBar.findViewById(R.id.button_favorite)).setImageResource(R.drawable.gochat_ic_menu_button);
	    	else if(!(mPersonReceiver instanceof Group))
	    		setFavoriteIcon(mPersonReceiver == null ? false : mPersonReceiver.isFavorite());
	    	else
	    		((ImageButton) mOptionsParentLayout.findViewById(R.id.options_bar_send).findViewById(R.id.button_favorite)).setImageResource(R.drawable.gochat_ic_add_group_chat);
	    	
	    	final View finalOptionsBar = optionsBar;
	    	anim1.setAnimationListener(new AnimationListener() {
				// Guards against onAnimationEnd running twice for the same slide.
				boolean cancelled = false;
					
				@Override
				public void onAnimationStart(Animation animation) {
					if(!mOptionsBarOut)
						mOptionsParentLayout.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if(!cancelled) {
						cancelled = true;
						// On close the parent is hidden and the bar removed; the state flag flips
						// only after the slide has finished.
						if(mOptionsBarOut) {
							mOptionsParentLayout.setVisibility(View.GONE);
							mOptionsParentLayout.removeView(finalOptionsBar);
						}
						mOptionsBarOut = !mOptionsBarOut;
						mOptionsBarMoving = false;
					}
				}
			});
	    	mOptionsBarMoving = true;
	    	optionsBar.startAnimation(anim1);
    	}
    }
    
    /**
     * Offers GPS or network location. Choosing one disables the other, shows a spinner and starts
     * getLocation. All listeners and the timer live in one LocationBundle, so dismissing the
     * dialog, on success, timeout or by the user, stops them all.
     */
    private void launchLocationDialog() {
    	final LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);   
    	if(lm == null) {
    		Toast.makeText(this, "Error lm", Toast.LENGTH_SHORT).show();
    	}
    	final LocationBundle listeners = new LocationBundle();
    	CustomDialog.Builder builder = new CustomDialog.Builder(this);
    	builder.setTitle(mResources.getString(R.string.send_location));
    	final LinearLayout view = (LinearLayout)mInflater.inflate(R.layout.dialog_location, null);

    	final ImageButton networkButton = (ImageButton) view.findViewById(R.id.network_button);
    	final ImageButton gpsButton = (ImageButton)view.findViewById(R.id.gps_button);
    	networkButton.setBackgroundDrawable(ThemesHelper.get_ic_network());
    	gpsButton.setBackgroundDrawable(ThemesHelper.get_ic_gps());
    	builder.setContentView(view);
    	final CustomDialog dialog = builder.create();
    	gpsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With GPS off, the security settings screen opens instead of a location request.
				if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Intent myIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
					startActivity(myIntent);
				}
				else {
					networkButton.setEnabled(false);
					networkButton.setFocusable(false);
					gpsButton.setVisibility(View.INVISIBLE);
					getLocation(lm, true, listeners, dialog);
					
					ImageView mImageLoading = (ImageView)view.findViewById(R.id.spin_wheel_gps);
					
					animateDialogSpin(mImageLoading);
					
				}
				
			}});
    	
    	networkButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			networkButton.setVisibility(View.INVISIBLE);
    			gpsButton.setEnabled(false);
    			gpsButton.setFocusable(false);
    			getLocation(lm, false, listeners, dialog);
    			
				ImageView mImageLoading = (ImageView)view.findViewById(R.id.spin_wheel_network);
				
				animateDialogSpin(mImageLoading);
    		}
    	});
    	dialog.setOnDismissListener(new OnDismissListener() {
			
    		@Override
			public void onDismiss(DialogInterface dialog) {
    			if(listeners.timer != null)
    				listeners.timer.cancel();
    			if(listeners.gpsListener != null) {
    				lm.removeUpdates(listeners.gpsListener);
    				listeners.gpsListener = null;
    			}
    			if(listeners.networkListener != null) {
    				lm.removeUpdates(listeners.networkListener);
    				listeners.networkListener = null;
    			}
			}
		});
    	dialog.show();
    }
    
    /**
     * Sets a progress AnimationDrawable as the view's background and starts it.
     */
    private void animateDialogSpin(ImageView view) {
    	view.setBackgroundResource(R.drawable.gochat_progress_large_dark);
		AnimationDrawable mSpin = (AnimationDrawable) view.getBackground();
		
	    mSpin.start();
    }
    
    private void animateSpin(ImageView view) {
    	view.setBackgroundResource(R.drawable.gochat_progress_large);
		AnimationDrawable mSpin = (AnimationDrawable) view.getBackground();
		
	    mSpin.start();
    }
    
    /**
     * Shows a centred player for a shared video id. A file already in the video cache plays at
     * once; otherwise a spinner shows while DownloadVideo fetches it. Play and replay stay
     * disabled until a source is set.
     */
    public void launchVideoDialog(String id) {
    	final ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
    	try {
    		mVideoLayout = (LinearLayout) mInflater.inflate(R.layout.video_dialog, null);
    	}
    	catch (OutOfMemoryError e) {
    		// Running out of memory while inflating ends the attempt with a toast after requesting
    		// garbage collection.
    		Toast.makeText(this, mResources.getString(R.string.error_video_obtain), Toast.LENGTH_SHORT).show();
    		System.gc();
    		System.runFinalization();
    		System.gc();
    		return;
    	}
    	RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	params.addRule(RelativeLayout.CENTER_IN_PARENT);
    	mVideoLayout.setLayoutParams(params);
    	
    	parent.addView(mVideoLayout);
    	final VideoView videoView = (VideoView) mVideoLayout.findViewById(R.id.video);
    	final ImageView loading = (ImageView) mVideoLayout.findViewById(R.id.loading);
    	final ImageButton buttonPlay = (ImageButton) mVideoLayout.findViewById(R.id.button_play);
    	final ImageButton buttonReplay = (ImageButton) mVideoLayout.findViewById(R.id.button_replay);
    	buttonPlay.setEnabled(false);
    	buttonReplay.setEnabled(false);
    	buttonReplay.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			videoView.seekTo(0);
    			videoView.start();
    		}
    	});
    	buttonPlay.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			if(videoView.isPlaying()) {
    				videoView.pause();
    				buttonPlay.setImageDrawable(ThemesHelper.get_ic_audio_play());
    			}
    			else {
    				videoView.start();
    				buttonPlay.setImageDrawable(ThemesHelper.get_ic_audio_pause());
    			}
    		}
    	});
    	
    	videoView.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				buttonPlay.setImageDrawable(ThemesHelper.get_ic_audio_play());
			}
		});
    	
    	String path = null;
		try {
			path = GtokApplication.getVideoCacheDir() + id;
		} catch (NoExternalStorageException e1) {
			e1.printStackTrace();
		}
    	// Missing storage leaves the path null, which falls through to the download branch.
    	File file = null;
		if(path != null)
			file = new File(path);
    	if(file != null && file.exists()) {
    		loading.setVisibility(View.GONE);
    		videoView.setVideoPath(path);
    		videoView.start();
    		videoView.setVisibility(View.VISIBLE);
    		buttonPlay.setEnabled(true);
    		buttonReplay.setEnabled(true);
    		buttonPlay.setImageDrawable(ThemesHelper.get_ic_audio_pause());
    	}
    	else {
    		DownloadVideo downloadVideo = new DownloadVideo(id, videoView, buttonPlay, buttonReplay, loading);
    		animateDialogSpin(loading);
    		downloadVideo.execute(new Void[0]);
    	}
    }
    
    /**
     * Shows the message and removes the player if it is still attached.
     */
    private void onVideoError(int resIdErrorMsg) {
    	Toast.makeText(this, mResources.getString(resIdErrorMsg), Toast.LENGTH_SHORT).show();
    	if(mVideoLayout != null) {
			ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);
			mainLayout.removeView(mVideoLayout);
			mVideoLayout = null;
		}
    }
    
    /**
     * Downloads a video off the UI thread; onPostExecute runs on the UI thread and either starts
     * playback or reports the error. The result is one of OK, ERROR_NOT_FOUND or ERROR.
     */
    private class DownloadVideo extends AsyncTask<Void, Void, Integer> {
    	
    	private String mId;
    	private VideoView mVideoView;
    	private ImageButton mButtonReplay;
    	private ImageButton mButtonPlay;
    	private ImageView mLoading;
    	
    	
		public DownloadVideo(String id, VideoView videoView, ImageButton buttonPlay, ImageButton buttonReplay, ImageView loading) {
			mId = id;
			mVideoView = videoView;
			mButtonReplay = buttonReplay;
			mButtonPlay = buttonPlay;
			mLoading = loading;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return downloadVideo(mId);
		}
    	
		@Override
    	protected void onPostExecute(Integer result) {
			// Playback is set up only on OK; not-found and other errors get different messages and
			// close the player.
			if(result.intValue() == OK) {
				mLoading.clearAnimation();
				mLoading.setVisibility(View.GONE);
				mVideoView.setVisibility(View.VISIBLE);
				try {
					mVideoView.setVideoPath(GtokApplication.getVideoCacheDir() + mId);
				} catch (NoExternalStorageException e) {
					e.printStackTrace();
					ConversationActivity.this.onVideoError(R.string.error_video_obtain);
					return;
				}
				mVideoView.start();
				mButtonPlay.setEnabled(true);
	    		mButtonReplay.setEnabled(true);
	    		mButtonPlay.setImageDrawable(ThemesHelper.get_ic_audio_pause());
			}
			else if(result.intValue() == ERROR_NOT_FOUND) {
				ConversationActivity.this.onVideoError(R.string.video_not_found);
			}
			else
				ConversationActivity.this.onVideoError(R.string.error_video_obtain);
	    	super.onPostExecute(result);
    	}
    }
    
    /**
     * Maps the adapter's download outcome to a result code: true is OK, FileNotFoundException is
     * ERROR_NOT_FOUND, and anything else, including running out of memory, is ERROR.
     */
    private int downloadVideo(String id) {
    	try {
    		if(mAdapterConv.downloadFile(id, GtokApplication.getVideoCacheDir(), "http://upload.example/f", 10))
    			return OK;
			return ERROR;
		} catch (FileNotFoundException e) {
			return ERROR_NOT_FOUND;
		} catch (Exception e) {
			return ERROR;
		} catch (OutOfMemoryError e) {
			return ERROR;
		}
    }
    
    /**
     * Gets the current location of the device
     */
    private void getLocation(LocationManager lm, boolean bestLocation, LocationBundle listeners, CustomDialog dialog) { 
		// Chooses the strategy. A network request with the network provider off fails at once; a
		// network request otherwise uses that provider; a GPS request with GPS on and network off
		// uses GPS alone; every other GPS request listens to both providers and picks the better
		// fix.
		boolean gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if(!bestLocation && !networkOn) {
			showErrorLocatingToast();
			dialog.dismiss();
		}
		else if(!bestLocation && networkOn) {
			findOneLocation(lm, LocationManager.NETWORK_PROVIDER, listeners, dialog);
		}
		else if(bestLocation && (gpsOn && !networkOn)) {
			findOneLocation(lm, LocationManager.GPS_PROVIDER, listeners, dialog);
		}
		else {
			findTwoLocations(lm, listeners, dialog);
		}
	}
    
    /**
     * A recent last known fix is sent right away; for the network source a recent GPS fix is
     * preferred over a network one. Otherwise one listener is registered and a SimpleLocationTimer
     * scheduled for 60 s; the first update cancels the timer, unregisters the listener and sends
     * the position.
     */
    private void findOneLocation(final LocationManager lm, String source, final LocationBundle listeners, final CustomDialog dialog) {
		final Location lastLocationGps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		final Location lastLocationNetwork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
		
		if(source.equals(LocationManager.GPS_PROVIDER)) {
			// Example: a GPS fix four minutes old (240000 ms < 300000) is used; one six minutes
			// old leads to a new request.
			if(lastLocationGps != null &&
					System.currentTimeMillis() - lastLocationGps.getTime() < VALID_LOCATION_THRESHOLD) {
				mHandler.post(new Runnable() {
					public void run() {
						manageLocation(lastLocationGps);
						dialog.dismiss();
					}
				});
			}
			else {
				listeners.gpsListener = new LocationListener() {
					public void onLocationChanged(final Location location) {
						listeners.timer.cancel();
						final LocationListener o = this;
						mHandler.post(new Runnable() {
							public void run() {
								lm.removeUpdates(o);
								manageLocation(location);
								dialog.dismiss();
							}
						});
					}
	
					public void onProviderDisabled(String provider) {
			    	}
	
					public void onProviderEnabled(String provider) {}
	
					public void onStatusChanged(String provider, int status, Bundle extras) {}
				};
				
				SimpleLocationTimer timer = new SimpleLocationTimer(lm, listeners.gpsListener, dialog);
				listeners.timer.schedule(timer, LOCATION_TIMEOUT);
				lm.requestLocationUpdates(source, 0,0,listeners.gpsListener);
			}
		}
		else if(source.equals(LocationManager.NETWORK_PROVIDER)) {
			if(lastLocationGps != null &&
					System.currentTimeMillis() - lastLocationGps.getTime() < VALID_LOCATION_THRESHOLD) {
				mHandler.post(new Runnable() {
					public void run() {
						manageLocation(lastLocationGps);
						dialog.dismiss();
					}
				});
			}
			else if(lastLocationNetwork != null &&
					System.currentTimeMillis() - lastLocationNetwork.getTime() < VALID_LOCATION_THRESHOLD) {
				mHandler.post(new Runnable() {
					public void run() {
						manageLocation(lastLocationNetwork);
						dialog.dismiss();
					}
				});
			}
			else {
				// The network request's listener is stored in gpsListener too, so the dismiss
				// handler finds and removes it the same way.
				listeners.gpsListener = new LocationListener() {
					public void onLocationChanged(final Location location) {
						listeners.timer.cancel();
						final LocationListener o = this;
						mHandler.post(new Runnable() {
							public void run() {
								lm.removeUpdates(o);
								manageLocation(location);
								dialog.dismiss();
							}
						});
					}
	
					public void onProviderDisabled(String provider) {
	    			}
	
					public void onProviderEnabled(String provider) {}
	
					public void onStatusChanged(String provider, int status, Bundle extras) {}
				};
				
				SimpleLocationTimer timer = new SimpleLocationTimer(lm, listeners.gpsListener, dialog);
				listeners.timer.schedule(timer, LOCATION_TIMEOUT);
				lm.requestLocationUpdates(source, 0,0,listeners.gpsListener);
			}
		}
    }
    
    /**
     * Uses a recent GPS fix if there is one. Otherwise both providers report into one
     * LocationResults; each listener unregisters after its first fix, and once both have reported
     * the timer is cancelled and the better fix sent. If the 60 s timer fires first, LocationTimer
     * sends whatever has arrived.
     */
    private void findTwoLocations(final LocationManager lm, final LocationBundle listeners, final CustomDialog dialog) {
    	final Location lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(lastLocation != null &&
				System.currentTimeMillis() - lastLocation.getTime() < VALID_LOCATION_THRESHOLD) {
			mHandler.post(new Runnable() {
				public void run() {
					manageLocation(lastLocation);
					dialog.dismiss();
				}
			});
		}
		else {
			final LocationResults results = new LocationResults();
			
			listeners.networkListener = new LocationListener() {
				public void onLocationChanged(final Location location) {
					final LocationListener o = this;
					mHandler.post(new Runnable() {
						public void run() {
							lm.removeUpdates(o);
							results.setLocation(LocationManager.NETWORK_PROVIDER, location);
							if(results.isComplete()) {
								listeners.timer.cancel();
								manageLocation(results);
								dialog.dismiss();
							}
						}
					});
				}

				public void onProviderDisabled(String provider) {
    			}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
			};

			listeners.gpsListener = new LocationListener() {
				public void onLocationChanged(final Location location) {
					final LocationListener o = this;
					mHandler.post(new Runnable() {
						public void run() {
							lm.removeUpdates(o);
							results.setLocation(LocationManager.GPS_PROVIDER, location);
							if(results.isComplete()) {
								listeners.timer.cancel();
								manageLocation(results);
								dialog.dismiss();
							}
						}
					});
				}

				public void onProviderDisabled(String provider) {
		    	}

				public void onProviderEnabled(String provider) {}

				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			
			LocationTimer timer = new LocationTimer(lm, listeners, results, dialog);
			listeners.timer.schedule(timer, LOCATION_TIMEOUT);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0,listeners.gpsListener);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,0,listeners.networkListener);
		}
	}
    
    /**
     * Builds a maps query link from latitude and longitude joined by a plus sign; manageLocation
     * sends it as a chat message.
     */
    private String getMapsURL(double lat, double lon) {
    	return new String("http://maps.google.com/?q=" + lat + "+" + lon);
    }
    
    /**
     * Sends the position as a chat message. Without a service only the error toast shows, and the
     * service is fetched again for the next attempt.
     */
    private void manageLocation(Location location) {
    	if(mService == null) {
			Toast.makeText(this,mResources.getString(R.string.error_sending_message),Toast.LENGTH_LONG).show();
			mService = mApp.mService;
		}
		else {
			mService.sendMessageAsync(mPersonReceiver, getMapsURL(location.getLatitude(), location.getLongitude()));
		}
    }
    
    /**
     * With only one provider's fix, that one is sent; with none, an error toast shows. With both,
     * fixes whose times differ by under two minutes are compared by accuracy radius, smaller
     * winning; otherwise the newer one wins. Example: GPS 30 m and network 500 m a minute apart
     * gives GPS; network three minutes newer gives network.
     */
    private void manageLocation(LocationResults locations) {
    	Location gpsResults = locations.getGpsLocation();
		Location networkResults = locations.getNetworkLocation();
		if(gpsResults == null) {
			if(networkResults == null)
				showErrorLocatingToast();
			else
				manageLocation(networkResults);
		}
		else if(networkResults == null)
			manageLocation(gpsResults);
		else {
			Location location;	
			long timeGps = gpsResults.getTime();
			long timeNetwork = networkResults.getTime();
			float accuracyGps = gpsResults.getAccuracy();
			float accuracyNetwork = networkResults.getAccuracy();
			if(Math.abs(timeGps - timeNetwork) < MIN_TIME_THRESHOLD) {
				if(accuracyGps < accuracyNetwork)
					location = gpsResults;
				else
					location = networkResults;
			}
			else {
				if(timeGps > timeNetwork)
					location = gpsResults;
				else
					location = networkResults;
			}
			
			if(mService == null) {
				Toast.makeText(this,mResources.getString(R.string.error_sending_message),Toast.LENGTH_LONG).show();
				mService = mApp.mService;
			}
			else {
				mService.sendMessageAsync(mPersonReceiver, getMapsURL(location.getLatitude(), location.getLongitude()));
			}
		}
    }
    
    private void showErrorLocatingToast() {
    	Toast.makeText(this,mResources.getString(R.string.error_locating), Toast.LENGTH_SHORT).show();
    }

	/**
	 * Shows a dialog that displays all available smileys
	 */
	private void launchSmileyDialog() {
		// The builder is given the input field, so the smiley dialog works directly on the text
		// being typed.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(mResources.getString(R.string.add_smileys));
		builder.setSmileysDialog(mEditMessage);
		CustomDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Camera mode is off so the picked file is kept after upload; the options bar closes as the
	 * picker opens.
	 */
	public void onGalleryClick(View v) {
		mCameraMode = false;
		requestGalleryPhoto();
		moveOptionsBar();
	}
	
	public void onVoiceClick(View v) {
		launchRecordingDialog();
		moveOptionsBar();
	}
	
	public void onSmileyClick(View v) {
		launchSmileyDialog();
		moveOptionsBar();
	}
	
	/**
	 * Records video in camera mode, so the capture is treated as a file to delete after upload.
	 */
	public void onProfileClick(View v) {
		mCameraMode = true;
		requestCameraVideo();
	}
	
	/**
	 * Toggles the favourite flag through the service and updates the icon to the new value.
	 */
	public void onFavoriteClick(View v) {
		if(mPersonReceiver != null) {
			boolean isFavorite = mPersonReceiver.isFavorite();
			mPersonReceiver.setFavorite(!isFavorite, true, false, mService);
			setFavoriteIcon(!isFavorite);
		}
	}
	
	private void setFavoriteIcon(boolean isFavorite) {
		ImageButton button = (ImageButton) mOptionsParentLayout.findViewById(R.id.button_favorite);
		button.setImageDrawable(ThemesHelper.get_ic_favorite_conversation(isFavorite));
	}
	
	public void onExpandOptionsBar(View v) {
		moveOptionsBar();
	}
	
	/**
	 * The arrow turns 180 degrees over 200 ms toward the bar's next state and keeps its final
	 * angle through fillAfter; onConfigurationChanged clears it when the bar is closed.
	 */
	private void rotate(ImageView view) {
		RotateAnimation animation;
		if(!mOptionsBarOut) {
			animation = new RotateAnimation(0, 180, view.getWidth()/2, view.getHeight()/2);
		}
		else {
			animation = new RotateAnimation(180, 0, view.getWidth()/2, view.getHeight()/2);
		}
		animation.setFillAfter(true);
		animation.setDuration(200);
		view.startAnimation(animation);
	}
    
    /**
     * Slides the indicator in when hidden, then posts the 10 s hide. onIsWriting removes any
     * earlier hide first, so each composing event extends the time shown.
     */
    private void showIsWriting() {
		if(mIsWritingImage.getVisibility() == View.GONE) {
	    	Animation anim = AnimationUtils.makeInAnimation(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	    	anim.setFillAfter(true);
	    	anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mIsWritingImage.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {}
			});
	    	mIsWritingImage.startAnimation(anim);
		}
		mHandler.postDelayed(mHideIsWritingRunnable, TIMEOUT_IS_WRITING);
	}
    
    /**
     * Slides the indicator out at most once at a time: isAnimInProgress blocks a second start
     * until the first ends, and the view becomes GONE at the end.
     */
    private void hideIsWriting() {
    	if(mIsWritingImage.getVisibility() == View.VISIBLE && !mHideIsWritingRunnable.isAnimInProgress) {
    		// The direction argument is the opposite of the one the show animation uses, so the
    		// indicator leaves toward the side it came from.
    		Animation anim = AnimationUtils.makeOutAnimation(this, getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    		anim.setFillAfter(true);
			anim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mIsWritingImage.setVisibility(View.GONE);
					mHideIsWritingRunnable.isAnimInProgress = false;
				}
			});
			mHideIsWritingRunnable.isAnimInProgress = true;
			mIsWritingImage.startAnimation(anim);
		}
    }
	
	/**
	 * The pending hide is cancelled before either branch so an old timeout cannot hide a fresh
	 * indicator.
	 */
	private void onIsWriting(boolean composing) {
		mHandler.removeCallbacks(mHideIsWritingRunnable);
		if(composing) {
			showIsWriting();
		}
		else {
			hideIsWriting();
		}
	}
    
    /**
     * Sets the conversation layout for the current orientation and
     * initializes its views
     */
    private void setConversationWindow() {
    	// Builds or reattaches the layout for the current orientation and rebinds every view
    	// field, so it must run after any content-view change and before code that uses those
    	// fields. The ad view is created once and moved between layouts, and the connection and
    	// blocked bars are detached from the old container.
    	if (mAd == null) {
    		Log.d("Go!Chat", "Creating new ad...");
    		// Falls back to AD_ID_DEFAULT when the resource string is null or has length zero.
    		if (AD_ID == null || AD_ID.length() == 0) {
        		AD_ID = AD_ID_DEFAULT;
        	}
    		mAd = mAdHelper.getNewAd(ConversationActivity.this, AD_ID);
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
    		mAd.setLayoutParams(params);
    	}
    	else {
    		// Detached from the previous layout so it can be added to the new one.
    		ViewGroup parent = (ViewGroup) mAd.getParent();
    		if (parent != null) {
    			parent.removeView(mAd);
    		}
    	}
    	
    	int orientation = getResources().getConfiguration().orientation;
    	ViewGroup errorContainer = (ViewGroup) findViewById(R.id.layout_conversation);
    	
    	if(errorContainer != null)
    	{
	    	if (errorContainer.findViewById(R.id.error_no_connection) != null)
	    	{
	    		errorContainer.removeView(mErrorLayout);
	    	}
	    	
	    	if (errorContainer.findViewById(R.id.error_blocked) != null)
	    	{
	    		errorContainer.removeView(mErrorBlockedLayout);
	    	}
    	}
    	
    	// Reuses a cached root for the orientation, or inflates one and caches it.
    	if (orientation == Configuration.ORIENTATION_LANDSCAPE && mViewLandscape != null) {
    		setContentView(mViewLandscape);
    	}
    	else if (orientation != Configuration.ORIENTATION_LANDSCAPE && mViewPortrait != null) {
    		setContentView(mViewPortrait);
    	}
    	else {
    		setViewFromResource(orientation);
    	}
    	
    	TypedArray styledAttributes = obtainStyledAttributes(R.styleable.GoChatViews);
		styledAttributes.recycle();

		ViewGroup adLayout = (ViewGroup) findViewById(R.id.layout_ad);
		adLayout.addView(mAd);
		
        mEditMessage = (EditText) findViewById(R.id.edit_message);
        mButtonSend = (Button) findViewById(R.id.button_send);
        // The old avatar, open-chats view and badge are reset or paused before the fields point at
        // the new layout's views.
        if(mAvatar != null)
        	mAvatar.reset();
        mAvatar = (AvatarView) findViewById(R.id.avatar);
        mNick = (TextView)findViewById(R.id.nick);
        mButtonOpenChats = (RelativeLayout)findViewById(R.id.button_chat_list);
        if(mOpenChatsView != null)
        	mOpenChatsView.onPause();
		mOpenChatsView = (OpenChatsView) findViewById(R.id.popup);
		mOpenChatsView.setOpenChatsViewHelper(this);
        mPhotoThumbnailImage = (ImageView) findViewById(R.id.photo_upload);
		mButtonCamera = (ImageButton) findViewById(R.id.button_camera);
        mResources = getResources();
        mScale = mResources.getDisplayMetrics().density;
        if(mNewMessagesIcon != null)
        	mNewMessagesIcon.reset();
        mNewMessagesIcon = (TotalNumNewMessagesTextView) findViewById(R.id.notif_new_messages);
        mPrefs = getSharedPreferences(PreferencesMenu.PREFERENCES, Activity.MODE_PRIVATE);
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOptionsParentLayout = (RelativeLayout) findViewById(R.id.options_bar);
        mIsWritingImage = (ImageView)findViewById(R.id.is_writing);
        
        boolean isPortait = orientation == Configuration.ORIENTATION_PORTRAIT;
        
        int isWritingPadding = Math.round(3 * mApp.mScaleDensity);
        mIsWritingImage.setBackgroundDrawable(ThemesHelper.get_bg_is_writing(isPortait));
        if(isPortait) {
            RelativeLayout.LayoutParams optionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            optionParams.addRule(RelativeLayout.BELOW, R.id.layout_nick);
    		mOptionsParentLayout.setLayoutParams(optionParams);
	        
	        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			imageParams.addRule(RelativeLayout.BELOW, R.id.layout_nick);
			// ~0 is -1, the value RelativeLayout uses as TRUE for a rule.
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, ~0);
			mIsWritingImage.setLayoutParams(imageParams);
			
			// Paddings are multiples of 3 dp. At density 2 that is 6 px, so portrait gets 12, 6,
			// 6, 12 and landscape 6, 6, 12, 12 (left, top, right, bottom).
			mIsWritingImage.setPadding(2*isWritingPadding, isWritingPadding, isWritingPadding, 2*isWritingPadding);
        }
        else
        {
        	mIsWritingImage.setPadding(isWritingPadding, isWritingPadding, 2*isWritingPadding, 2*isWritingPadding);
        }
        
        findViewById(R.id.button_open_options).setOnClickListener(this);
        findViewById(R.id.layout_nick_avatar).setOnClickListener(this);
        
        // Enter or D-pad centre sends through the Send button. The key is consumed even when Send
        // is disabled, so no line break is typed.
        mEditMessage.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean iRet = false;
				if((event.getAction() == KeyEvent.ACTION_DOWN) &&
		        		((keyCode == KeyEvent.KEYCODE_ENTER) ||
		        	    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)))
		        {
					if (mButtonSend.isEnabled())
						mButtonSend.performClick();
					iRet = true;
		        }
				return iRet;
			}
		});
        
        mEditMessage.requestFocus();
        // The multiline preference sets the input height: 1 keeps a single line, a larger value
        // allows that many lines.
        int numLines = mPrefs.getInt("multiline", 1);
    	if(numLines == 1)
    		mEditMessage.setSingleLine(true);
    	else {
    		mEditMessage.setSingleLine(false);
    		mEditMessage.setMaxLines(numLines);
    	}
        // Sentence capitalisation is on unless auto_caps is false.
        if(mPrefs.getBoolean("auto_caps", true)) {
        	mEditMessage.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.SENTENCES));
        }
        else
        	mEditMessage.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE));
        
        // Input type flags are added to the existing ones rather than replacing them.
        mEditMessage.setInputType(mEditMessage.getInputType()|EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT|EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        
        mEditMessage.setImeOptions(mEditMessage.getImeOptions()|EditorInfo.IME_FLAG_NO_ENTER_ACTION|EditorInfo.IME_ACTION_SEND);
        
        mImageOpenChats = (ImageView)findViewById(R.id.image_open_chats);
		
		BitmapDrawable background = ThemesHelper.get_bg_conversation_activity();
		mParentView = findViewById(R.id.main_layout);
		mParentView.setBackgroundDrawable(background);
		
		// Themed resources are reloaded before applyTheme sets this orientation's drawables.
		GtokApplication.loadThemedResources(this);
		applyTheme(orientation);
    }

	private void showOpenChats() {
		mOpenChatsView.show();
    }
    
    /**
     * Hiding always puts the header icon back to the closed state.
     */
    private void hideOpenChats() {
    	mOpenChatsView.hide();
		mImageOpenChats.setImageResource(R.drawable.gochat_ic_openchats);
    }
    
    private void setInvisibleOpenChats() {
    	mOpenChatsView.setInvisible();
		mImageOpenChats.setImageResource(R.drawable.gochat_ic_openchats);
    }
    
    private void setVisibleOpenChats() {
    	mOpenChatsView.setVisible();
		mImageOpenChats.setImageResource(R.drawable.gochat_ic_group);
    }
    
    /**
     * Binds the Send, open-chats and camera clicks and the pop-up's item clicks. gtokInit and
     * onConfigurationChanged call it after the views exist.
     */
    private void setButtons() {
    	mButtonSend.setOnClickListener(this);
		mButtonOpenChats.setOnClickListener(this);
		mButtonCamera.setOnClickListener(this);

		mOpenChatsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Item taps switch chats only after setup. A missing contact becomes null, which
				// changeChatTo treats as no switch apart from clearing a pending upload.
				if(mIsInit){
					Person contact = null;
					try {
						String contactId = mOpenChatsView.getItem(position).getReceiverId();
						contact = mContactList.getContact(contactId);
					}
					catch (NullPointerException e) {
						// contact stays null and is handled by changeChatTo
					}
					changeChatTo(contact);
					hideOpenChats();
				}
			}
		});
		
		if (!mApp.hasProVersion() && mPersonReceiver != null) {
			setBlockedLayout(mPersonReceiver.isBlocked());
		}
    }
	
    /**
     * Attaches the adapter to the list, stacked from the bottom so the newest message sits above
     * the input.
     */
    private void setList() {
    	ListView list = getListView();
    	list.setOnCreateContextMenuListener(this);
    	// Before SDK 8 the list always scrolls to new items; later versions disable transcript
    	// mode.
    	if(GtokApplication.SDK_INT < 8)
			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		else
			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    	
    	list.setStackFromBottom(true);

    	mAdapterConv.setList(list);
    	list.setAdapter(mAdapterConv);
    	
    	list.setOnItemClickListener(new OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
    				long arg3) {
    			// A row tap chooses in order: a visible photo, a video link, a visible voice note,
    			// else the URLs in the text. One URL opens directly, several open a chooser, none
    			// does nothing.
    			if(mIsInit)
    			{
	    			ConversationListAdapter.ViewHolder tag = (ConversationListAdapter.ViewHolder) arg1.getTag();
	    			if(tag != null) {
	    				if(tag.image != null && tag.image.getVisibility() == View.VISIBLE)
	    					tag.image.performClick();
	    				else if(tag.idLink != null)
	    					launchVideoDialog(tag.idLink);
	    				else if(tag.voice != null && tag.voice.getVisibility() == View.VISIBLE)
	    					tag.voice.performClick();
	    				else {
		    				TextView text = (TextView) mAdapterConv.getItem(arg2);
		    				URLSpan[] urls = text.getUrls();
		    				
		    				if(urls.length == 0) return;
		    				
		    				if(urls.length == 1) {
		    					Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(urls[0].getURL()));
		    					startActivity(myIntent);
		    				}
		    				else {
		    					final String[] items = new String[urls.length];
		    					for(int i = 0; i < urls.length; ++i) {
		    						items[i] = urls[i].getURL();
		    					}
		    					CustomDialog.Builder builder = new CustomDialog.Builder(ConversationActivity.this);
		    			    	builder.setTitle(mResources.getString(R.string.choose_link));
		    			    	
		    			    	builder.setItems(items, new DialogInterface.OnClickListener() {
		    			            public void onClick(DialogInterface dialog, int item) {
		    			            	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(items[item]));
		    							startActivity(myIntent);
		    			                dialog.cancel();
		    			            }
		    			    	});
		    			    	CustomDialog alert = builder.create();
		    			    	alert.show();
		    				}
	    				}
	    			}
    			}
    		}
    	});
    }
    
    /**
     * Handles service broadcasts while the activity is resumed. Most branches compare the event's
     * id with the current receiver so events for other chats do not change this screen. Any
     * exception, such as a missing extra, is swallowed so one bad broadcast cannot close the
     * screen.
     */
    private class UpdateReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		try
	    	{
	    		String action = intent.getAction();
	    		if (action.equals(GtokService.ACTION_SEND_BUZZ)) {
	    			Bundle extras = intent.getExtras();
		    		// The shake plays only when notifications and nudges are enabled and the buzz
		    		// came from the receiver or from this user.
		    		if(extras != null && mPrefs.getBoolean("notification", true) && mPrefs.getBoolean("nudge", true)) {
		    			String sender = extras.getString("sender");
		    			if(sender.equals(mPersonReceiver.mId) || sender.equals(mApp.uid)) {
		    				Animation shakeanim = AnimationUtils.loadAnimation(mApp,  R.anim.shake);
		    				shakeanim.setStartOffset(100);
		    				shakeanim.setDuration(400);
		    				getListView().startAnimation(shakeanim);
		    			}
		    		}
	    		}
	    		else if(action.equals(GtokService.ACTION_UPDATE_CHAT)){
	    			// A message from the contact hides the typing indicator; while the window has
	    			// focus, notifications are cleared.
	    			if(mPersonReceiver != null && intent.getStringExtra("id").equals(mPersonReceiver.getId()) &&
	    					!intent.getBooleanExtra("sender", false)) {
	    				hideIsWriting();
	    			}
	    			if(hasWindowFocus())
	    				sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
	    		}
	    		else if(action.equals(GtokService.ACTION_UPDATE_LIST)) {
	    			Bundle extras = intent.getExtras();
	    			if(extras != null)
	    			{
		    			// When the changed id is the chat's own id, the receiver, its buffer and
		    			// the badge exclusion are refreshed; the header is refreshed for the
		    			// current receiver.
		    			String id = extras.getString("id");
		    			String chatId = mBuffer.getChat().getId();
		    			if(id.equals(chatId)) {
			    			setReceiver(mContactList.getContact(chatId));
			    			mIdReceiver = chatId;
			    			mBuffer = mPersonReceiver.conversation;
			    			mNewMessagesIcon.setNoCountPerson(mPersonReceiver);
			    		}
			    		if(id != null && id.equals(mIdReceiver))
			    			updateHeader();
	    			}
	    		}
	        	else if(action.equals(GtokService.ACTION_GTOK_INIT)) {
	        		gtokInit();
	        	}
	        	else if (action.equals(GtokService.ACTION_CONNECTION_LOST)) {
	        		onConnectionLost();
	        	}
	        	else if (action.equals(GtokService.ACTION_RECONNECTION_IN_PROGRESS)) {
	        		onReconnectionInProgress();
	        	}
	        	else if (action.equals(GtokService.ACTION_RECONNECTION_SUCCESSFUL)) {
	        		// After a reconnect the collection and contact list are fetched again before
	        		// the bar is hidden.
	        		mConversations = GtokApplication.getInstance().getConversationCollectionInstance(); 
	    	        mContactList = GtokApplication.getInstance().getContactListInstance();
	        		onReconnectionSuccessful();
	        	}
	        	else if (action.equals(GtokService.ACTION_CONNECTION_FAILED)) {
	        		onConnectionLost();
	        	}
	        	else if (action.equals(GtokService.ACTION_CONTACT_WRITING)) {
	        		String id = intent.getStringExtra("id");
	        		if(id.equals(mPersonReceiver.getId()))
	        			onIsWriting(intent.getBooleanExtra("composing", false));
	        	}
	        	else if (action.equals(GtokService.ACTION_QUEUED_MESSAGES_SENT)) {
	        		if(mPersonReceiver != null && intent.getStringExtra("id").equals(mPersonReceiver.getId())) {
	        			mAdapterConv.notifyDataSetChanged();
	        		}
	        	}
	        	else if (action.equals(GtokService.ACTION_FRIEND_REQUEST)) {
	        		launchFriendRequestDialog();
	        	}
	        	else if(action.equals(GtokService.ACTION_FILE_TRANSFER_PROGRESS)) {
	        		// File-transfer progress and state changes are passed to the adapter only for
	        		// the open chat, keyed by file_id.
	        		Bundle extras = intent.getExtras();
	        		if(extras.getString("id").equals(mIdReceiver))
	        			mAdapterConv.updateFileTransferProgress(extras.getLong("file_id"));
	        	}
	        	else if(action.equals(GtokService.ACTION_FILE_TRANSFER_COMPLETED)
	        			|| action.equals(GtokService.ACTION_DENY_FILE_TRANSFER)
	        			|| action.equals(GtokService.ACTION_FILE_TRANSFER_INIT)) {
	        		Bundle extras = intent.getExtras();
	        		if(extras.getString("id").equals(mIdReceiver))
	        			mAdapterConv.updateFileTransferState(extras.getLong("file_id"));
	        	}
	        	else if (action.equals(GtokService.ACTION_UPLOAD_COMPLETED) || action.equals(GtokService.ACTION_ERROR_UPLOAD)) {
	        		Bundle extras = intent.getExtras();
	        		// An upload end stops the spinner when no Uri is given or when it matches the
	        		// last picked media; uploads of other media leave it running.
	        		if (extras == null) {
	        			finalizeUploadSpin();
	        		}
	        		else {
		        		String uriStr = extras.getString(GtokService.EXTRA_URI_STRING);
		        		if ((uriStr == null) || (mImageUri != null && uriStr != null && uriStr.equals(mImageUri.toString()))) {
		        			finalizeUploadSpin();
		        		}
	        		}
	        	}
    		}
    		catch(Exception e)
    		{
    		}
    	}
    }
    
    /**
     * One click handler for the header, input and options-bar buttons, dispatched by view id.
     * Send, open-chats and camera do nothing until gtokInit has finished.
     */
    @Override
    public void onClick(View v) {
    	if(v.getId() == R.id.button_send) {
    		if(mIsInit)
    			sendCurrentMessage();
    	}
    	else if(v.getId() == R.id.button_chat_list) {
			if(mIsInit)
				toggleOpenChats();
    	}
		else if(v.getId() == R.id.button_video) {
			mCameraMode = true;
			requestCameraVideo();
		}
		else if(v.getId() == R.id.button_voice) {
			onVoiceClick(v);
		}
		else if(v.getId() == R.id.button_smiley) {
			onSmileyClick(v);
		}
		else if(v.getId() == R.id.button_favorite) {
			// On SDK 11 to 13 the favourite button opens the options menu, matching the icon
			// chosen in moveOptionsBar.
			if(GtokApplication.SDK_INT >= 11 && GtokApplication.SDK_INT <= 13) {
				openOptionsMenu();
			}
			else if(!(mPersonReceiver instanceof Group))
				onFavoriteClick(v);
			else
				onAddContactsGroupChatClick();
		}
		else if(v.getId() == R.id.button_pic) {
			onGalleryClick(v);
		}
		else if(v.getId() == R.id.button_open_options) {
			moveOptionsBar();
		}
		else if(v.getId() == R.id.layout_nick_avatar) {
			onAvatarNickClick();
		}
    	else if(v.getId() == R.id.button_camera) {
    		if(mIsInit){
	    		mCameraMode = true;
	    		requestCameraPhoto();
    		}
    	}
    }
    
    @Override
    public void openOptionsMenu() {
    	// From SDK 11 the menu shows as a popup anchored to the options bar.
    	if(GtokApplication.SDK_INT >= 11) {
    		PopupMenuCompat.showOptionsMenuPopup(this, mOptionsParentLayout);
		}
    	else
    		super.openOptionsMenu();
    }
    
    /**
     * Opens the group invite dialog and closes the options bar.
     */
    private void onAddContactsGroupChatClick() {
    	ChooseFriendsDialog.inviteToGroupChat(this, mPersonReceiver, false, null);
    	moveOptionsBar();
    }
    
    /**
     * Re-creates an open options bar in the new layout after rotation, without animation and
     * without changing mOptionsBarOut.
     */
    private void showOptionsBar() {
    	View optionsBar = mInflater.inflate(R.layout.option_bar_send, mOptionsParentLayout);
		
		try {
			// Build.VERSION.SDK is the SDK level as a string.
			if(Build.VERSION.SDK.equals("3")) {
				optionsBar.findViewById(R.id.button_video).setOnClickListener(this);
				optionsBar.findViewById(R.id.button_favorite).setOnClickListener(this);
				optionsBar.findViewById(R.id.button_smiley).setOnClickListener(this);
				optionsBar.findViewById(R.id.button_voice).setOnClickListener(this);
				optionsBar.findViewById(R.id.button_pic).setOnClickListener(this);
			}
			boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			optionsBar.findViewById(R.id.options_bar_send).setBackgroundDrawable(ThemesHelper.get_bg_options_bar_conversation(isPortrait));
			((ImageButton) optionsBar.findViewById(R.id.button_video)).setImageDrawable(ThemesHelper.get_ic_video_conversation());
			((ImageButton) optionsBar.findViewById(R.id.button_pic)).setImageDrawable(ThemesHelper.get_ic_gallery_conversation());
			((ImageButton) optionsBar.findViewById(R.id.button_voice)).setImageDrawable(ThemesHelper.get_ic_voice_conversation());
			((ImageButton) optionsBar.findViewById(R.id.button_smiley)).setImageDrawable(ThemesHelper.get_ic_smileys_conversation());
		} catch (Exception e) {
			
		}
		
		if(!(mPersonReceiver instanceof Group))
			setFavoriteIcon(mPersonReceiver == null ? false : mPersonReceiver.isFavorite());
		else
			((ImageButton)mOptionsParentLayout.findViewById(R.id.options_bar_send).findViewById(R.id.button_favorite)).setImageResource(R.drawable.gochat_ic_add_group_chat);
		
		mOptionsParentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the conversation window for the new orientation, keeping the
     * written text, the thumbnail, the pop up, the video and the overlay
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Rotation is handled in place: state held only in views (typed text, thumbnail, pop-up
    	// visibility, badge, video, photo overlay) is captured, setConversationWindow swaps in the
    	// other orientation's layout, and the state is applied to the new views.
    	super.onConfigurationChanged(newConfig);
    	
    	// The video layout is detached first and added to the new main_layout further down.
    	if (mVideoLayout != null) {
    		ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
			parent.removeView(mVideoLayout);
    	}
    	
    	String textWritten = mEditMessage.getText().toString();
    	
    	Drawable thumbnailPic = null;
		if(mPhotoThumbnailImage.getVisibility() == View.VISIBLE)
			thumbnailPic = mPhotoThumbnailImage.getDrawable();
		
		boolean popUpVisible = false;
		if(mOpenChatsView.getVisibility() == View.VISIBLE)
			popUpVisible = true;
		mOpenChatsView.setInvisible();
		
		CharSequence textNewMessages = mNewMessagesIcon.getText();
		int visibilityNewMessages = mNewMessagesIcon.getVisibility();
		
		// Keeps the old overlay so setOverlayVisibility can copy its content into the new layout's
		// overlay.
		OverlayView overlay = getOverlayView();
		
		setConversationWindow();
		
		mAvatar.setOwner(mPersonReceiver);
		mAvatar.load();
		
		if(mAdapterConv == null)
			mAdapterConv = new ConversationListAdapter(this, mBuffer, getListView());
		// Pause and resume around setList rebind the adapter to the new list.
		mAdapterConv.onPause();
		
		setList();
		mAdapterConv.onResume();
		setButtons();
    	updateHeader();
    	
    	mEditMessage.setText(textWritten);
    	mEditMessage.clearFocus();
    	mEditMessage.requestFocus();
    	
    	View optionsBar = findViewById(R.id.options_bar_send);
    	// The options bar follows mOptionsBarOut: rebuilt when the flag says open, removed with
    	// its arrow reset when closed.
    	if(mOptionsBarOut && optionsBar == null)
    		showOptionsBar();
    	else if(!mOptionsBarOut && optionsBar != null) {
    		mOptionsParentLayout.removeView(optionsBar);
    		findViewById(R.id.image_open_options).clearAnimation();
    	}
    	
    	if(thumbnailPic != null) {
    		mPhotoThumbnailImage.setImageDrawable(thumbnailPic);
    		mPhotoThumbnailImage.setVisibility(View.VISIBLE);
    	}
    	
    	mOpenChatsView.setNoCountPerson(mPersonReceiver);
		mImageOpenChats = (ImageView)findViewById(R.id.image_open_chats);
		
		if(popUpVisible)
			setVisibleOpenChats();
		else
			setInvisibleOpenChats();
			
		if (mVideoLayout != null) {
    		ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
    		RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		params.addRule(RelativeLayout.CENTER_IN_PARENT);
    		mVideoLayout.setLayoutParams(params);
    		parent.addView(mVideoLayout);

        	VideoView videoView = (VideoView) mVideoLayout.findViewById(R.id.video);
        	videoView.start();
    	}
		
		setOverlayVisibility(overlay);
		
		setConnectionBar();
		
		// The badge text and visibility captured before the swap go onto the new layout's badge.
		mNewMessagesIcon = (TotalNumNewMessagesTextView) findViewById(R.id.notif_new_messages);
        mNewMessagesIcon.setText(textNewMessages);
        mNewMessagesIcon.setVisibility(visibilityNewMessages);
        mNewMessagesIcon.setConversationCollection(mConversations, mPersonReceiver);
        
        int orientation = getResources().getConfiguration().orientation;
        applyTheme(orientation);
    }
    
    /**
     * Inflates the conversation layout up to three times, forcing garbage collection between
     * attempts; a failure on the last attempt propagates. The new main_layout is cached for the
     * orientation.
     */
    private void setViewFromResource(int orientation) {
    	try {
    		setContentView(R.layout.conversation);
		}
		catch (Exception e) {
			System.gc();
			System.runFinalization();
			System.gc();
			try {
				Log.d("Go!Chat", "Out of memory, trying again...");
				setContentView(R.layout.conversation);
			}
			catch (Exception ex) {
				System.gc();
				System.runFinalization();
				System.gc();
				Log.d("Go!Chat", "Out of memory, last try...");
				setContentView(R.layout.conversation);
				
			}
		}
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
    		mViewLandscape = findViewById(R.id.main_layout);
    	else
    		mViewPortrait = findViewById(R.id.main_layout);
    }
    
    /**
     * Applies themed backgrounds, icons and 5 dp paddings for the given orientation; paddings
     * follow the backgrounds because setting a background can reset them.
     */
    private void applyTheme(int orientation) {
    	boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
		findViewById(R.id.message_send).setBackgroundDrawable(isPortrait ? ThemesHelper.get_bg_send_conversation() : ThemesHelper.get_bg_send_conversation_land());
		
		// At density 1.5, 5 dp is 8 px (7.5 rounded), so the input and Send button get 16, 8, 16,
		// 8.
		int paddingMS = Math.round(5 * mApp.mScaleDensity);
		findViewById(R.id.message_send).setPadding(paddingMS, paddingMS, paddingMS, paddingMS);
		
		mEditMessage.setBackgroundDrawable(ThemesHelper.get_input_send_conversation(isPortrait));
		int padding = Math.round(5 * mApp.mScaleDensity);
		mEditMessage.setPadding(padding*2, padding, padding*2, padding);
        mButtonSend.setBackgroundDrawable(ThemesHelper.get_button_send_conversation());
        mButtonSend.setPadding(padding*2, padding, padding*2, padding);
        mIsWritingImage.setImageDrawable(ThemesHelper.get_ic_is_writing());
        mAvatar.setBackgroundDrawable(ThemesHelper.get_ic_frame_avatar_conversation_header());
		((ImageView) findViewById(R.id.image_open_options)).setImageDrawable(ThemesHelper.get_ic_more_options_conversation());
		((ImageButton) findViewById(R.id.button_camera)).setImageDrawable(ThemesHelper.get_ic_camera_conversation());
		mImageOpenChats.setImageDrawable(ThemesHelper.get_ic_openchats_conversation());
		mNewMessagesIcon.setBackgroundDrawable(ThemesHelper.get_ic_notification_new_messages());
		if(orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			View ad_layout = findViewById(R.id.layout_ad);
			if(ad_layout != null)
				ad_layout.setBackgroundDrawable(ThemesHelper.get_bg_ad_conversation(orientation == Configuration.ORIENTATION_LANDSCAPE, true));
		}
    }

	private void setBlockedLayout(boolean blocked) {
	}
	
	/**
	 * Clears the conversation and removes its log entry from the database
	 */
	private void clearChat() {
		// Removes entries from the end so the remaining indexes stay valid, skipping any that
		// fail, then empties the adapter and queues deletion of the stored log for this host and
		// receiver on the database queue.
		if(mAdapterConv != null) {
			if(mBuffer != null) {
				for(int i = mBuffer.size() - 1; i >= 0; --i)
					try {
						mBuffer.remove(i);
					} catch (Exception e) {
						
					}
			}
			
			mAdapterConv.clear();
			Runnable eraseChat = new Runnable() {
				public void run() {
					try {
						mApp.getDBContacts().removeLogEntry(mApp.getContactListInstance().getHost().getId(),
								mIdReceiver);
					} catch (Exception e) {}
				}
			};
			GtokApplication.getDBRequestsQueueInstance().put(eraseChat);
		}
	}
	
	/**
	 * One dialog at a time: while it is open, new requests only refresh its list. Cancel resets
	 * the application's requests; cancelling by any route clears the adapter field so the next
	 * request opens a new dialog.
	 */
	public void launchFriendRequestDialog() {
		if(mAdapterFriendRequests != null) { 
			mAdapterFriendRequests.notifyDataSetChanged();
    	}
		else {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
            mAdapterFriendRequests = new FriendListActivity.FriendRequestAdapter(this);
            builder.setTitle("Friend request(s) received")
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					GtokApplication.getInstance().resetFriendRequests();
					dialog.cancel();
					mAdapterFriendRequests = null;
				}
			});
			
			ListView list = new ListView(this);
			list.setCacheColorHint(Color.parseColor("#5c6f99"));
			list.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			list.setAdapter(mAdapterFriendRequests);
			builder.setContentView(list);
			
			final CustomDialog alert = builder.create();
			mAdapterFriendRequests.setDialog(alert);
			alert.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					mAdapterFriendRequests = null;
				}
			});
			alert.show();
		}
	}
	
	/**
	 * Opens the file manager for any type; the chosen path comes back under REQUEST_FILE.
	 */
	private void launchSendFileDialog() {
		Intent intent = new Intent(this,mApp.getFileManagerActivityClass());
        intent.setAction(GET_FILE);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
        startActivityForResult(intent,REQUEST_FILE);
	}
	
	public void onAvatarNickClick() {
		if (mPersonReceiver != null) {
			GoChatTools.launchProfileDialog(this, mIdReceiver);
		}
	}
	
	@Override
	public boolean hideOpenChatsWhenEmpty() {
		return true;
	}
	
	/**
	 * Looked up each time, since the overlay view changes when the layout is swapped.
	 */
	public OverlayView getOverlayView() {
		return (OverlayView) findViewById(R.id.overlay);
	}
	
	/**
	 * Carries a visible photo overlay across a layout swap. A full-screen viewer is rebuilt as a
	 * zoomable image; a framed image is rebuilt through updateOverlay and setControlButtons at the
	 * new window size; anything else closes both overlays. The old overlay is hidden afterwards.
	 */
	private void setOverlayVisibility(OverlayView overlay) {
		OverlayView currentOverlay = getOverlayView();
		if(overlay.getVisibility() == View.VISIBLE) {
			currentOverlay.removeAllViews();
			ImageView photoViewer = (ImageView) overlay.findViewById(R.id.photo_viewer);
			if(photoViewer != null) {
				ImageView pinchImage = getMultitouchZoomImage();
				pinchImage.setImageDrawable(photoViewer.getDrawable());
				pinchImage.setBackgroundColor(Color.BLACK);
				pinchImage.setId(R.id.photo_viewer);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT , LayoutParams.FILL_PARENT);
				currentOverlay.addView(pinchImage, params);
				currentOverlay.setVisibility(View.VISIBLE);
				currentOverlay.setClickable(true);
				currentOverlay.bringToFront();
				hideListViewOverlay(overlay);
			}
			else {
				ImageView image = (ImageView) overlay.findViewById(R.id.image);
				
				if(image == null) {
					hideListViewOverlay(currentOverlay);
					hideListViewOverlay(overlay);
				}
				else {
					final String id = (String) image.getTag();
					Drawable d = image.getDrawable();
					
			    	int height = image.getHeight();
			    	int width = image.getWidth();
			    	
			    	int screenHeight = getWindowHeight();
					int screenWidth = getWindowWidth();
			    	
			    	updateOverlay(d, id, 0);
			    	
					setControlButtons(currentOverlay, screenWidth, screenHeight, -1, -1, false, id);
					
					currentOverlay.setVisibility(View.VISIBLE);
					currentOverlay.setClickable(true);
					
					hideListViewOverlay(overlay);
				}
			}
		}
	}
	
	/**
	 * Uses main_layout's height; before layout this is 0, so the display height minus 25 dp is
	 * used instead, for example 1280 − 50 = 1230 at density 2.
	 */
	public int getWindowHeight() {
		int height = findViewById(R.id.main_layout).getHeight();
		if(height == 0) {
			height = getWindowManager().getDefaultDisplay().getHeight();
			height = height - Math.round(25*mApp.mScaleDensity);
		}
		return height;
	}
	
	/**
	 * Same fallback as getWindowHeight, with no subtraction.
	 */
	public int getWindowWidth() {
		int width = findViewById(R.id.main_layout).getWidth();
		if(width == 0)
			width = getWindowManager().getDefaultDisplay().getWidth();
		return width;
	}
	
	/**
	 * Applies a download update now, or stores it until the zoom animation ends; a newer update
	 * replaces an older stored one.
	 */
	private void postUpdateOverlay(final GtokService.DownloadImageUpdate update) {
		if(!mIsAnimatingImage) {
			updateOverlay(update);
			mOnAnimationOverlayFinished = null;
		}
		else {
			mOnAnimationOverlayFinished = new Runnable() {
				
				@Override
				public void run() {
					updateOverlay(update);
				}
			};
		}
	}
	
	/**
	 * A null bitmap closes the overlay, after the animation if one runs. The first image replaces
	 * the loading clip layout at index 1 with a framed image; later updates swap the bitmap in
	 * place. Quality 1 reveals the control buttons.
	 */
	private void updateOverlay(final GtokService.DownloadImageUpdate update) {
		Bitmap image = update.bitmap;
		if(image == null) {
			if(!mIsAnimatingImage)
				animHideListViewOverlay();
			else {
				mOnAnimationOverlayFinished = new Runnable() {
					
					@Override
					public void run() {
						animHideListViewOverlay();
						mOnAnimationOverlayFinished = null;
					}
				};
			}
		}
		else {
			OverlayView overlay = getOverlayView();
			if(overlay != null) {
				ImageView imageView = (ImageView) overlay.findViewById(R.id.image);
				if(imageView == null) {
					updateOverlay(new BitmapDrawable(image), update.id, update.quality);
					try {
						overlay.removeViewAt(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(update.quality == 1)
						showButtons((RelativeLayout) overlay.findViewById(R.id.photo_display_options));
				}
				else {
					imageView.setImageBitmap(image);
					if(update.quality == 1)
						showButtons((RelativeLayout) overlay.findViewById(R.id.photo_display_options));
				}
			}
		}
	}
	
	/**
	 * Builds a framed, centred image sized to the window. The frame padding is
	 * 10/THUMBNAIL_SIZE_DIP of the longer side, and getScaleFactor fits image plus padding on both
	 * sides. Quality 1 ends the wait for this photo.
	 */
	public void updateOverlay(Drawable image, String id, int quality) {		
		int maxWidth = getWindowWidth();
		int maxHeight = getWindowHeight();
    	
    	int width = Math.round(image.getIntrinsicWidth());
    	int height = Math.round(image.getIntrinsicHeight());
    	
    	int padding;
    	float paddingPercent = (float) (10.0 / (1.0 * ThumbnailHelper.THUMBNAIL_SIZE_DIP));
    	if (width < height) {
    		padding = Math.round(height * paddingPercent);
    	}
    	else {
    		padding = Math.round(width * paddingPercent);
    	}
		
		final float scale = getScaleFactor(height + 2 * padding, width + 2 * padding, maxHeight, maxWidth);

		int scaledHeight = Math.round(height * scale);
		int scaledWidth = Math.round(width * scale);
		int scaledPadding = Math.round(padding * scale);
		
		RelativeLayout container = new RelativeLayout(this);
		ImageView imageView = new ImageView(this);
		imageView.setId(R.id.image);
		imageView.setTag(id);
		imageView.setImageDrawable(image);
		// Touching the image while the controls show triggers the full-screen button.
		imageView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		         boolean retValue = false;
		         switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            	try {
		            		View fullScreenButton = findViewById(R.id.button_full_screen);
		            		if(findViewById(R.id.control_buttons).getVisibility() == View.VISIBLE)
		            			fullScreenButton.performClick();
		            	}
		            	catch (Exception e) {
							e.printStackTrace();
						}
		            	retValue = true;
		               break;
		         }
		         return retValue;
			} 
        });
		
		RelativeLayout imageFrame = new RelativeLayout(this);
		imageFrame.setId(R.id.frame);
		imageFrame.setBackgroundResource(R.drawable.gochat_bg_photo_conv);
		imageFrame.setGravity(Gravity.CENTER);
		// The frame is 4 px larger than the scaled image in each dimension.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledWidth + 4 , scaledHeight + 4);
		imageFrame.addView(imageView, params);
		
		int fixPadding = 0;
		// From SDK 14 the container shrinks by 12 px, except for a portrait image in a landscape
		// window.
		if(!(maxWidth > maxHeight && height > width) && GtokApplication.SDK_INT >= 14)
			fixPadding = -12;
		
		params = new RelativeLayout.LayoutParams(scaledPadding*2 + scaledWidth + fixPadding , scaledPadding*2 + scaledHeight + fixPadding);
		container.addView(imageFrame, params);
		
		container.setGravity(Gravity.CENTER);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	try {
    		getOverlayView().addView(container, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	if(quality == 1)
    		mLoadingPhotoId = null;
	}
	
    /**
     * If the keyboard was open it is hidden and the animation waits 300 ms; otherwise it starts on
     * the next posted run.
     */
    public void displayImage(final ConversationListAdapter.ViewHolder tag, final int position) {
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	int delay = 0;
    	if(imm.hideSoftInputFromWindow(tag.image.getWindowToken(), 0))
    		delay = 300;
    	
    	GtokApplication.getInstance().postRunnable(new Runnable() {
			
			@Override
			public void run() {
				displayImageAnimation(tag, position);
			}
		}, delay);
    	
    }
    
    /**
     * Animates a tapped thumbnail from its row to the window centre inside the overlay. A copy of
     * the thumbnail and its clip is placed in clip_image at the same position; the copy
     * straightens and moves down, moves to the centre when needed, then zooms. Control buttons
     * appear when the moves end, and the full-size download starts at once.
     */
    private void displayImageAnimation(final ConversationListAdapter.ViewHolder tag, final int position) {
    	mIsAnimatingImage = true;
    	int width = tag.image.getWidth();
    	int height = tag.image.getHeight();
    	int middlePointX = width/2;
    	int middlePointY = height/2;
    	final int screenWidth = getWindowWidth();
    	final int screenHeight = getWindowHeight();
    	
    	int[] position0 = new int[2];
    	tag.image.getLocationInWindow(position0);
    	
    	int[] positionClip = new int[2];
    	tag.clip.getLocationInWindow(positionClip);
    	
    	final OverlayView overlay = getOverlayView();
    	overlay.removeAllViews();
    	overlay.setVisibility(View.VISIBLE);
    	
    	final ThumbnailHelper.ThumbnailTag thumbnailTag = (ThumbnailHelper.ThumbnailTag) tag.image.getTag();
    	// When the overlay later goes away the real thumbnail fades back in, but only if its row
    	// still shows the same photo.
    	overlay.addOnVisibilityGoneCallback(new Runnable() {
			public void run() {
				if(tag.image.getTag().equals(thumbnailTag)) {
					Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(500);
					anim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							tag.image.clearAnimation();
						}
					});
					tag.image.setVisibility(View.VISIBLE);
					tag.image.startAnimation(anim);
				}
			}
		});
    	
    	overlay.setVisibility(View.VISIBLE);
    	
    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	final RelativeLayout clipLayout = (RelativeLayout) inflater.inflate(R.layout.clip_image, null);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT , LayoutParams.FILL_PARENT);
    	overlay.addView(clipLayout, params);
    	overlay.setClickable(true);
    	
    	int translateDown = tag.clip.getHeight();
    	boolean hasToMoveUp = true;
    	
    	// The list's own thumbnail and clip are hidden so only the animated copy is seen.
    	tag.image.setVisibility(View.INVISIBLE);
    	tag.clip.setVisibility(View.INVISIBLE);
    	
    	int[] positionImage = new int[2];
    	ImageView imageCheckPosition = (ImageView) clipLayout.findViewById(R.id.image_clip);
    	imageCheckPosition.getLocationInWindow(positionImage);
    	// Window positions are shifted by clip_image's own window offset so the copy lines up
    	// inside the overlay.
    	int yCorrection = positionImage[1];
    	
    	position0[1] = position0[1] - yCorrection;
    	positionClip[1] = positionClip[1] - yCorrection;
    	
    	final ImageView clip = (ImageView) clipLayout.findViewById(R.id.image_clip);
    	clip.setImageDrawable(tag.clip.getDrawable());
    	clip.setPadding(positionClip[0] + tag.clip.getPaddingLeft(), positionClip[1], 0, 0);
    	
    	ImageView image = (ImageView) clipLayout.findViewById(R.id.button_image);
    	image.setImageDrawable(tag.image.getDrawable());
    	image.setPadding(tag.image.getPaddingLeft(), 0, tag.image.getPaddingRight(), tag.image.getPaddingBottom());
    	image.setTag(tag.idLink);
    	
    	AnimationSet anim = new AnimationSet(true);
    	
    	Animation rotateToStraight = new RotateAnimation 
		( 
				0,
				ThumbnailHelper.getRotationAngle(position) * -1,
				middlePointX, 
				middlePointY 
		);
    	rotateToStraight.setDuration(ANIM_DURATION_PHOTO_DOWN);
    	anim.addAnimation(rotateToStraight);
    	
    	// Example: window 1000 px high, image 200, clip 40, image at y 100: 140 < 400, so it moves
    	// down 500 − 100 − 100 = 300 to centre height in the first stage and skips the upward
    	// move.
    	if(position0[1] + tag.clip.getHeight() < screenHeight/2 - height/2) {
    			translateDown = screenHeight/2 - position0[1] - height/2;
    			hasToMoveUp = false;
    	}
    	
    	// Horizontal move that centres the image: window 720 wide, image at x 100 and 200 wide
    	// gives 360 − 200 − 1 = 159.
    	int distanceMoveLeft = screenWidth/2 - (position0[0] + width/2) - 1;
    	
    	int position0y = position0[1];
    	Animation moveDown = new TranslateAnimation
    	(
    			position0[0], position0[0] + (hasToMoveUp ? 0 : distanceMoveLeft),
    			position0[1], position0[1] + translateDown
    	);
    	moveDown.setDuration(ANIM_DURATION_PHOTO_DOWN);
    	moveDown.setFillAfter(true);
    	anim.addAnimation(moveDown);
    	position0[1] += translateDown;
    	
    	int peakSize = 20;
    	
    	float scale;

    	ThumbnailHelper tHelper = GtokApplication.getInstance().mService.getThumbnailHelper();
    	ThumbnailHelper.ThumbnailInfo thumbInfo = tHelper.getThumbnail(thumbnailTag.id, thumbnailTag.rotationAngle);
    	int w2 = 0;
    	int h2 = 0;
    	// The target scale comes from the cached thumbnail's size plus 20 px or, without one, from
    	// THUMBNAIL_SIZE_DIP + 20 at a 3:4 shape, swapped for landscape thumbnails.
    	if(thumbInfo != null) {
    		h2 = thumbInfo.height + peakSize;
    		w2 = thumbInfo.width + peakSize;
    		scale = getScaleFactor(h2, w2, screenHeight, screenWidth);
    	}
    	else {
    		h2 = ThumbnailHelper.THUMBNAIL_SIZE_DIP + peakSize;
    		w2 = (int)Math.round(h2 * 3/4.0);
    		if(width > height) {
    			int j = h2;
    			h2 = w2;
    			w2 = j;
    		}
    		scale = getScaleFactor(h2, w2, screenHeight, screenWidth);
    	}
    	
    	// Remaining vertical distance from the moved-down position to centre height.
    	int position1y = screenHeight/2 - (height/2 + position0y + translateDown);
    	if(hasToMoveUp) {
        	Animation moveUp = new TranslateAnimation(0, distanceMoveLeft, 0, position1y);
	    	moveUp.setDuration(ANIM_DURATION_PHOTO_UP);
	    	moveUp.setFillBefore(false);
	    	// The move up starts after the move down, and the zoom after both: at 800 ms when
	    	// moving up, otherwise at 400 ms.
	    	moveUp.setStartOffset(ANIM_DURATION_PHOTO_DOWN);
	    	anim.addAnimation(moveUp);
	    	
	    	position0[1] += position1y;
    	}
    	
    	// Vertical offset applied to the zoom pivot
    	int yOffset = -PHOTO_OFFSET_Y;
    	
    	ScaleAnimation zoomIn;
    	// The pivot is the window's horizontal centre and the image's final vertical middle,
    	// raised by PHOTO_OFFSET_Y.
    	zoomIn = new ScaleAnimation 
		(
				1.0f, scale, 
				1.0f, scale, 
				Animation.ABSOLUTE, screenWidth/2, 
				Animation.ABSOLUTE, position0[1] + yOffset + middlePointY
		);
    	zoomIn.setDuration(ANIM_DURATION_PHOTO_SCALE);
    	zoomIn.setFillBefore(false);
    	
    	int zoomOffset = (hasToMoveUp ? ANIM_DURATION_PHOTO_UP : 0) + ANIM_DURATION_PHOTO_DOWN;
    	
    	zoomIn.setStartOffset(zoomOffset);
    	anim.addAnimation(zoomIn);
    	
    	anim.setFillAfter(true);
    	
    	anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			// Reopens overlay updates and runs a stored one, if any.
			@Override
			public void onAnimationEnd(Animation animation) {
				mIsAnimatingImage = false;
				if(mOnAnimationOverlayFinished != null) {
					mOnAnimationOverlayFinished.run();
					mOnAnimationOverlayFinished = null;
				}
			}
		});
    	
    	image.startAnimation(anim);
    	
    	// The clip copy is swapped back for the real clip when the first stage ends.
    	GtokApplication.getInstance().postRunnable(new Runnable() {
			@Override
			public void run() {
				tag.clip.setVisibility(View.VISIBLE);
				clip.setVisibility(View.GONE);
			}
		}, ANIM_DURATION_PHOTO_DOWN);
    	
    	// Estimated bottom-right corner of the zoomed image, passed to setControlButtons.
    	final int bottomCorner = Math.round(screenHeight/2 + height*scale/2);
    	final int rightCorner = Math.round(screenWidth/2 + width*scale/2);
    	
    	GtokApplication.getInstance().postRunnable(new Runnable() {
			@Override
			public void run() {
				if(overlay.getVisibility() != View.GONE)
					setControlButtons(overlay, screenWidth, screenHeight, rightCorner, bottomCorner, true, thumbnailTag.id);
			}
		}, (hasToMoveUp ? ANIM_DURATION_PHOTO_UP : 0) + ANIM_DURATION_PHOTO_DOWN);
    	
    	// Marks which download update() should accept before starting it.
    	mLoadingPhotoId = thumbnailTag.id;
    	GoChatShareTools.downloadImageAsync(this, thumbnailTag.id, false);
	}
    
	/**
	 * Fits a box into the window. Portrait windows fill the width, capped so the height leaves 150
	 * dp; landscape windows use 90 percent of the height, capped so the width leaves 200 dp.
	 * Example at density 1, window 480×800, box 300 wide by 400 high: 480/300 = 1.6, and 640 ≤
	 * 650, so 1.6.
	 */
	public float getScaleFactor(int scaledHeight, int scaledWidth, int screenHeight, int screenWidth) {
		float scale;
    	if (screenWidth <= screenHeight) {
    		scale = (screenWidth * 1.0f) / (scaledWidth);
    		if(scaledHeight * scale > screenHeight - Math.round(GtokApplication.getInstance().mScaleDensity * 150)) {
    			scale = (screenHeight - Math.round(GtokApplication.getInstance().mScaleDensity * 150)) / ((1.0f) * scaledHeight);
    		}
    	}
    	else {
    		scale = (screenHeight * 0.9f) / (scaledHeight );
    		if(scaledWidth * scale > screenWidth - Math.round(GtokApplication.getInstance().mScaleDensity * 200)) {
    			scale = (screenWidth - Math.round(GtokApplication.getInstance().mScaleDensity * 200)) / ((1.0f) * scaledWidth);
    		}
    	}
    	return scale;
	}
	
    /**
     * Adds the photo controls at index 0 of the overlay, with a spinner until a framed image
     * exists and the buttons afterwards. Full screen scales the framed image to fit, then fades in
     * a zoomable copy and removes the control layer; Save moves the cached image into the images
     * directory as .jpg and registers it with the media scanner.
     */
    public void setControlButtons(final OverlayView overlay, final int screenWidth, 
    		final int screenHeight, final int rightCorner, final int bottomCorner, 
    		boolean animate, final String idImage) {
    	LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	final RelativeLayout buttonsLayout = (RelativeLayout) inflator.inflate(R.layout.photo_display_options, null);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT , LayoutParams.FILL_PARENT);
    	overlay.addView(buttonsLayout, 0, params);
    	
    	if(overlay.findViewById(R.id.image) == null) {
    		showLoading(buttonsLayout);
    	}
    	else {
    		showButtons(buttonsLayout);
    	}
    	
    	final ImageButton fullScreenButton = (ImageButton) overlay.findViewById(R.id.button_full_screen);
    	fullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ImageView bigImage = (ImageView) overlay.findViewById(R.id.image);
				ViewGroup imageFrame = (ViewGroup) overlay.findViewById(R.id.frame);
				if(bigImage != null) {
					
					// Width-based fit unless that makes the image taller than the window, then
					// height-based.
					float scaleFactorW = (screenWidth * 1.0f * 1)/(bigImage.getWidth());
					float scaleFactor;
					if(bigImage.getHeight() * scaleFactorW <= screenHeight)
						scaleFactor = scaleFactorW;
					else 
						scaleFactor = (screenHeight/(bigImage.getHeight() * 1.0f) * 1);
				
					Animation anim = new ScaleAnimation 
					(
							1.0f, scaleFactor, 
							1.0f, scaleFactor, 
							(screenWidth) * .5f, 
							(screenHeight) * .5f
					);
					anim.setDuration(300);
					anim.setFillBefore(true);
					anim.setFillAfter(true);
					anim.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							Animation anim = new AlphaAnimation(0.0f, 1.0f);
							anim.setDuration(200);
							anim.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {}
								
								@Override
								public void onAnimationRepeat(Animation animation) {}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									// Index 0 is the control layer added above.
									overlay.removeViewAt(0);
								}
							});
							ImageView pinchImage = getMultitouchZoomImage();
							pinchImage.setId(R.id.photo_viewer);
							pinchImage.setImageDrawable(bigImage.getDrawable());
							pinchImage.setBackgroundColor(Color.BLACK);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT , LayoutParams.FILL_PARENT);
							overlay.addView(pinchImage, params);
							pinchImage.startAnimation(anim);
						}
					});
					((View)imageFrame.getParent()).startAnimation(anim);
					View controlButtons = buttonsLayout.findViewById(R.id.control_buttons);
					controlButtons.setVisibility(View.GONE);
				}
			}
		});
    	
    	ImageButton saveButton = (ImageButton) buttonsLayout.findViewById(R.id.button_save);
    	saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					String newFilePath = GtokApplication.getImagesDataDir() + idImage + ".jpg";
					JavaTools.moveFile(GtokApplication.getImagesCacheDir() + idImage, newFilePath);
					GtokApplication.scanFile(new File(newFilePath), "image/jpeg");
				} catch (NoExternalStorageException e) {
					e.printStackTrace();
					Toast.makeText(ConversationActivity.this, R.string.could_not_save_image_no_storage, Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(ConversationActivity.this, R.string.image_saved_successfully, Toast.LENGTH_SHORT).show();
			}
		});
    	
    	// Draws the overlay above all other children of main_layout.
    	overlay.bringToFront();
    	
    	if(animate) {
	    	Animation anim = new AlphaAnimation(0.0f, 1.0f);
	    	anim.setDuration(400);
	    	buttonsLayout.startAnimation(anim);
    	}
    }
	
	/**
	 * SDK 8 and later get a pinch-zoom view; older versions a plain ImageView.
	 */
	private ImageView getMultitouchZoomImage() {
    	if(GtokApplication.SDK_INT >= 8)
			return new MultitouchZoomImageView(this);
		return new ImageView(this);
	}
	
	/**
	 * Replaces the spinner with the control buttons using a 300 ms fade; a null layout is ignored.
	 */
	private void showButtons(RelativeLayout buttonsLayout) {
		if(buttonsLayout != null) {
			View loading = buttonsLayout.findViewById(R.id.loading);
			
			loading.setVisibility(View.GONE);
			buttonsLayout.findViewById(R.id.control_buttons).setVisibility(View.VISIBLE);
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(300);
			buttonsLayout.findViewById(R.id.control_buttons).startAnimation(fadeIn);
		}
	}
	
	/**
	 * Starts the spinner drawable and hides the controls.
	 */
	private void showLoading(RelativeLayout buttonsLayout) {
		if(buttonsLayout != null) {
			ImageView loading = (ImageView) buttonsLayout.findViewById(R.id.loading);
			((AnimationDrawable)loading.getDrawable()).start();
			buttonsLayout.findViewById(R.id.control_buttons).setVisibility(View.GONE);
		}
	}
	
	public boolean isAnimating() {
		return mIsAnimatingImage;
	}
	
	/**
	 * Runs uploadImage off the UI thread; any exception or running out of memory gives null.
	 * onPostExecute restores Send, then either shows the error and hides the spinner, or shows the
	 * prepared thumbnail and keeps the link for the next send.
	 */
	private class UploadImageAsync extends AsyncTask<Void, Void, String> {
		
		Uri mUri;

		public UploadImageAsync(Uri uri) {
			mUri = uri;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String url = null;
			try {
				url = uploadImage(mUri);
			} catch(Exception e) {
				
			} catch(OutOfMemoryError e) {
				System.gc();
				System.runFinalization();
				System.gc();
			}
			return url;
		}
		
		@Override
		protected void onPostExecute(String result) {
			mButtonSend.setEnabled(true);
			mButtonSend.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			mButtonSend.setText(mResources.getString(R.string.send));
			if(result == null) {
				Toast.makeText(ConversationActivity.this,mResources.getString(R.string.image_not_uploaded),Toast.LENGTH_LONG).show();
				mPhotoThumbnailImage.setVisibility(View.GONE);
				((AnimationDrawable)mPhotoThumbnailImage.getDrawable()).stop();
				mUploadResult = null;
				deleteCachedImage();
			}
			else {
				((AnimationDrawable)mPhotoThumbnailImage.getDrawable()).stop();
				mPhotoThumbnailImage.setImageDrawable(mPhotoThumbnailDrawable);
				mUploadResult = result;
				deleteCachedImage();
			}
		}
	}
	
	/**
	 * Uploads a video and, on success, sends its link at once as a message instead of waiting for
	 * Send. Without a service the link is dropped and the service fetched again, which reports
	 * failure.
	 */
	private class UploadVideoAsync extends AsyncTask<Void, Void, String> {
		
		Uri mUri;

		public UploadVideoAsync(Uri uri) {
			mUri = uri;
		}
		
		@Override
		protected void onPreExecute() {
			mPhotoThumbnailImage.setImageResource(R.drawable.gochat_progress_large);
			((AnimationDrawable)mPhotoThumbnailImage.getDrawable()).start();
			mPhotoThumbnailImage.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String url = null;
			try {
				url = uploadVideo(mUri);
				if(url == null) return null;
				else if(mService != null) {
					mService.sendMessageAsync(mPersonReceiver, url);
				}
				else {
					mService = mApp.mService;
					url = null;
				}
			} catch(Exception e) {
				url = null;
				
			} catch(OutOfMemoryError e) {
				System.gc();
				System.runFinalization();
				System.gc();
				url = null;
			}
			return url;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result == null) {
				Toast.makeText(ConversationActivity.this,mResources.getString(R.string.video_not_uploaded),Toast.LENGTH_LONG).show();
				mPhotoThumbnailImage.setVisibility(View.GONE);
				((AnimationDrawable)mPhotoThumbnailImage.getDrawable()).stop();
				mUploadResult = null;
				deleteCachedImage();
			}
			else {
				mPhotoThumbnailImage.setVisibility(View.GONE);
				((AnimationDrawable)mPhotoThumbnailImage.getDrawable()).stop();
				mUploadResult = null;
				mImageUri = null;
			}
		}
	}
    
	/**
	 * Observer callback for the service's image downloads; only updates for the photo the overlay
	 * is waiting on are passed on.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof GtokService.DownloadImageUpdate) {
			GtokService.DownloadImageUpdate downloadUpdate = (GtokService.DownloadImageUpdate) data;
			if (mLoadingPhotoId != null && downloadUpdate.id != null && downloadUpdate.id.equals(mLoadingPhotoId))
				postUpdateOverlay((GtokService.DownloadImageUpdate) data);
		}
	}
	
	/**
	 * Runnable posted for the typing timeout. Its flag is shared with hideIsWriting so two hide
	 * animations never start together.
	 */
	private class HideIsWriting implements Runnable {
		
		public boolean isAnimInProgress = false;
		
		@Override
		public void run() {
			hideIsWriting();
		}
	}
	
	/**
	 * Collects one fix per provider; complete once both have arrived.
	 */
	class LocationResults {
		
		private Location gpsLocation;
		private Location networkLocation;
		
		public LocationResults() {
			
		}
		
		/**
		 * Providers other than GPS and network are ignored.
		 */
		public void setLocation(String source, Location location) {
			if(source.equals(LocationManager.GPS_PROVIDER)) {
				gpsLocation = location;
			}
			else if(source.equals(LocationManager.NETWORK_PROVIDER)) {
				networkLocation = location;
			}
		}
		
		public boolean isComplete() {
			return gpsLocation != null && networkLocation != null;
		}

		public Location getGpsLocation() {
			return gpsLocation;
		}

		public Location getNetworkLocation() {
			return networkLocation;
		}
		
	}
	
	/**
	 * Timeout for the two-provider request. It runs on the Timer thread, so the work is posted to
	 * mHandler: both listeners are unregistered, whatever LocationResults holds is sent, and the
	 * dialog is dismissed.
	 */
	private class LocationTimer extends TimerTask {
		
		LocationManager mLm;
		LocationListener mLocListener1;
		LocationListener mLocListener2;
		LocationResults mResults;
		CustomDialog mDialog;

		public LocationTimer(LocationManager lm, LocationBundle listeners, LocationResults results,
				CustomDialog dialog) {
			mLm = lm;
			mLocListener1 = listeners.gpsListener;
			mLocListener2 = listeners.networkListener;
			mResults = results;
			mDialog = dialog;
		}

		@Override
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					mLm.removeUpdates(mLocListener1);
					mLm.removeUpdates(mLocListener2);
					manageLocation(mResults);
					mDialog.dismiss();
				}
			});
		}
		
		@Override
		public boolean cancel() {
			return super.cancel();
		}
	}
	
	/**
	 * Timeout for a single-provider request: unregisters the listener, shows the error toast and
	 * dismisses the dialog, again through mHandler.
	 */
	private class SimpleLocationTimer extends TimerTask {
		
		LocationManager mLm;
		LocationListener mLocListener;
		CustomDialog mDialog;

		public SimpleLocationTimer(LocationManager lm, LocationListener listener, CustomDialog dialog) {
			mLm = lm;
			mLocListener = listener;
			mDialog = dialog;
		}

		@Override
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					mLm.removeUpdates(mLocListener);
					showErrorLocatingToast();
					mDialog.dismiss();
				}
			});
		}
		
		/**
		 * Cancelling the task also unregisters its listener.
		 */
		@Override
		public boolean cancel() {
			mLm.removeUpdates(mLocListener);
			return super.cancel();
		}
	}
	
	/**
	 * Shared by one location dialog: the listeners currently registered and the Timer that runs
	 * their timeout, so the dismiss handler can stop them all.
	 */
	class LocationBundle {
		
		public LocationListener gpsListener;
		public LocationListener networkListener;
		public Timer timer;

		public LocationBundle() {
			// Each dialog gets its own Timer; a cancelled Timer accepts no further tasks.
			timer = new Timer();
		}
	}

}
