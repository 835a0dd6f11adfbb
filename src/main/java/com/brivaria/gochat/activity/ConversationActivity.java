/*
 * An abstract chat screen that shows one conversation, with a single contact or a group, and lets
 * the user send text, photos, video, voice, files, location and buzzes. onCreate reads the
 * receiver id from the "contact" extra and builds or reuses the layout for the current
 * orientation. When the service is ready it calls gtokInit; otherwise it starts a login and
 * gtokInit runs later from the ACTION_GTOK_INIT broadcast. gtokInit binds the receiver's Person
 * and ConversationBuffer to a ConversationListAdapter and sets mIsInit, which the click handlers
 * check before acting. Service events reach the inner UpdateReceiver, which is registered in
 * onResume and unregistered in onPause or onStop. Transient panels (attachments bar, options bar,
 * smiley box, open chats bubble, image overlay, video and audio popups, location spinner) are
 * tracked by flags, closed in priority order by Back, and rebuilt in onConfigurationChanged,
 * because the activity keeps running across rotation.
 */
package com.brivaria.gochat.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokResourceException;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.R;
import com.brivaria.gochat.adapter.ConversationListAdapter;
import com.brivaria.gochat.connection.GtokChat;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.OnGetNameListener;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.dialog.ChooseFriendsDialog;
import com.brivaria.gochat.dialog.SpiralAlertDialog;
import com.brivaria.gochat.dialog.SpiralListDialog;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.ConversationCollection;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.gochat.themes.ThemesConstants;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.themes.ThemesLoader;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.tools.GoChatTools;
import com.brivaria.gochat.tools.ThumbnailHelper;
import com.brivaria.gochat.view.AudioPlayerLayout;
import com.brivaria.gochat.view.AudioRecorderLayout;
import com.brivaria.gochat.view.OpenChatsBubbleView;
import com.brivaria.gochat.view.OpenChatsViewHelper;
import com.brivaria.gochat.view.OptionsBarLayout;
import com.brivaria.gochat.view.OverlayView;
import com.brivaria.gochat.view.ResizableRelativeLayout;
import com.brivaria.gochat.view.SmileyBoxView;
import com.brivaria.gochat.view.ads.AdHelper;
import com.brivaria.gochat.view.imageview.AvatarView;
import com.brivaria.gochat.view.imageview.LoadingView;
import com.brivaria.gochat.view.imageview.MultitouchZoomImageView;
import com.brivaria.gochat.view.imageview.NewEventAlert;
import com.brivaria.gochat.view.imageview.StateView;
import com.brivaria.gochat.view.textview.TotalNumNewMessagesTextView;
import com.brivaria.gochat.tools.AndroidTools;
import com.brivaria.tools.JavaTools;
import com.brivaria.tools.LocationHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Observable;
import java.util.Observer;

/**
 * The class is a gesture listener so that horizontal flings toggle the open chats bubble. It is an
 * Observer so the service can push image download updates after startObserveImageDownloads(this),
 * and an OpenChatsViewHelper so the bubble view can call back into it. Subclasses only need to
 * supply getAdHelper.
 */
public abstract class ConversationActivity extends ListActivity implements GestureDetector.OnGestureListener,
		View.OnCreateContextMenuListener, View.OnClickListener, OpenChatsViewHelper,
		Observer {
	/**
	 * These ids serve as options menu item ids in onMenuItemSelected and as context menu ids in
	 * onContextItemSelected, where COPY_CONTENT and SEND_MESSAGE_RETRY are used. Values must stay
	 * distinct within each menu so the switch statements pick the right branch.
	 */
	protected static final byte MENU_CLOSE = 0;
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
	protected static final byte SEND_MESSAGE_RETRY = 11;

	/**
	 * downloadVideo returns these result codes and DownloadVideo.onPostExecute compares against
	 * them. ERROR is also the starting value, so a swallowed exception or a false download result
	 * both end up as ERROR.
	 */
	private static final byte OK = 0;
	private static final byte ERROR = 2;

	private static final byte ERROR_NOT_FOUND = 1;

	/**
	 * Logging tag built by the application from this class.
	 */
	private static final String TAG = GtokApplication
			.getDebugTag(ConversationActivity.class);

	/**
	 * Fling thresholds in raw pixels, checked in onFling. The horizontal travel must exceed 120 px
	 * and the horizontal speed must exceed 200 px/s, and a vertical drift over 250 px cancels the
	 * gesture.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// default ad mediation id
	private static final String MEDIATION_ID_DEFAULT = "YOUR_MEDIATION_ID";
	/**
	 * Read from resources when the class is loaded, so GtokApplication.getInstance() must already
	 * exist at that point. setAd swaps in MEDIATION_ID_DEFAULT when the resource is null or empty.
	 */
	private static String AD_ID = GtokApplication.getInstance().getResources()
			.getString(R.string.mediation_id_conversation);

	/**
	 * Action and key strings are prefixed with the package name. FIRST_TIME_LOCATION is the
	 * SharedPreferences key that sendLocation reads and clears.
	 */
	public static final String START_ACTION = GtokApplication.PACKAGE_NAME
			+ ".START_CONVERSATION";
	public static final String GET_FILE = GtokApplication.PACKAGE_NAME
			+ ".GET_FILE";
	public static final String FIRST_TIME_LOCATION = GtokApplication.PACKAGE_NAME
			+ ".FIRST_TIME_LOCATION";

	/**
	 * The current chat partner. setReceiver, changeChatTo, gtokInit and the ACTION_UPDATE_LIST
	 * branch of UpdateReceiver replace it together with mBuffer, which is always taken from the
	 * person's conversation field.
	 */
	protected Person mPersonReceiver;
	protected ConversationBuffer mBuffer;

	/**
	 * The receiver id first comes from the "contact" intent extra. After that, setReceiver keeps
	 * it in step with mPersonReceiver.getId().
	 */
	protected String mIdReceiver;
	/**
	 * A vertical nudge of 5 density-scaled pixels, subtracted from diffY in displayImageAnimation
	 * so the zoomed photo sits slightly above the exact centre. It is computed once, when the
	 * class is loaded.
	 */
	private static final int PHOTO_OFFSET_Y = Math.round(5.0F
			* GtokApplication.scaleDensity);

	private View mAd;
	private AdHelper mAdHelper;
	/**
	 * Root views cached per orientation by setViewFromResource. setConversationWindow hands them
	 * back to setContentView instead of inflating activity_conversation again on every rotation.
	 */
	private View mViewLandscape;
	private View mViewPortrait;
	private RelativeLayout mButtonOpenChats;
	private View mButtonOpenChatsHidden;
	private ImageButton mButtonCamera;
	private ImageView mButtonSmileys;
	private EditText mEditMessage;
	private Button mButtonSend;
	private ConversationListAdapter mAdapterConv;
	private GtokContactList mContactList;
	private TextView mNick;
	private AvatarView mAvatarView = null;
	private OpenChatsBubbleView mOpenChatsView;
	private ConversationCollection mConversations;
	private TotalNumNewMessagesTextView mNewMessagesIcon;
	private NewEventAlert mNewMessagesAlert = null;
	private GtokService mService;
	private ImageView mMultiTouchZoomView = null;
	private AudioPlayerLayout mAudioDisplayLayout = null;
	private AudioRecorderLayout mAudioRecorderLayout = null;
	/**
	 * Registered only in onResume. updateRegistered records this so that onPause and onStop
	 * unregister at most once, since unregistering twice throws.
	 */
	private UpdateReceiver mUpdateReceiver;
	private IntentFilter mReceiverFilter;
	private View mParentView;
	private SharedPreferences mPrefs;
	/**
	 * An extra 35 dp added to the parent height in onFling when deciding whether a fling started
	 * over the input bar.
	 */
	private int mPaddingFling;
	private LayoutInflater mInflater;
	private Resources mResources;
	private GestureDetector mGestureDetector;
	private Handler mHandler;
	/**
	 * Becomes true only at the end of the first complete gtokInit pass. Send, open chats, camera
	 * and list item clicks do nothing until then, because the adapter and buffer may not exist
	 * yet.
	 */
	private boolean mIsInit;
	private boolean updateRegistered = false;

	/**
	 * mAttachmentsBarMoving blocks toggleAttachmentsBar while a slide runs. mAttachmentsBarOut is
	 * flipped only in the animation end handler, so it describes the bar's settled state.
	 */
	private boolean mAttachmentsBarMoving = false;
	private boolean mSaveInstance = false;
	private boolean mAttachmentsBarOut = false;
	private OptionsBarLayout mOptionsMenuBar;
	private RelativeLayout mOptionsParentLayout;
	/**
	 * The options bar flags work like the attachments bar flags. While mIsAnimatingOptionsMenu is
	 * true, both showOptionsMenu and hideOptionsMenu do nothing.
	 */
	private boolean mIsAnimatingOptionsMenu = false;
	private boolean mIsOptionsMenuOut = false;
	/**
	 * Together with mIsAnimatingImage, these flags make displayImage ignore taps while any overlay
	 * animation is still running. onConfigurationChanged resets all three, because animations on
	 * the old views never finish.
	 */
	private boolean mIsAnimatingHideOverlay = false;
	private boolean mIsAnimatingThumbnailFadeIn = false;
	/**
	 * Id of the full-size photo being fetched for the overlay. update() accepts only download
	 * results whose id matches it. onResume re-requests the download while it is set, and
	 * updateOverlay clears it once a quality 1 image is shown with loadingUpdate false.
	 */
	private String mLoadingPhotoId = null;
	/**
	 * Time of the last buzz sent, in System.currentTimeMillis() units. It starts at 0, so the
	 * first buzz always passes the NUDGE_THRESHOLD check.
	 */
	private long mLastNudge;
	/**
	 * One shared URI for all media flows. For the camera photo it is the MediaStore row created
	 * before launch, and for gallery and video results it is overwritten with data.getData().
	 */
	private Uri mImageUri;
	private SmileyBoxView mSmileyBox = null;
	/**
	 * True from the moment the smiley box is asked to show until hideSmileysBox runs.
	 * onSmileyClick and onConfigurationChanged use it as "box is open".
	 */
	private boolean mIsSmileyBoxOpen;
	/**
	 * When true, onPause and onStop give notifications back to the service
	 * (setNotifications(null), sound on). gtokInit clears it before redirecting to the friend
	 * list, so leaving that way does not reset them.
	 */
	private boolean mRestoreNotificationSettings;
	private View mBlackShadowOverlay = null;
	private ImageView mIsWritingImage;
	private GtokApplication mApp = GtokApplication.getInstance();
	private boolean mIsLoadingLocation;
	private boolean mIsRetryLocation;
	/**
	 * A single reusable instance, so onIsWriting can cancel the pending 10 s auto-hide with
	 * removeCallbacks before posting a new one. Its isAnimInProgress flag also stops two hide
	 * animations from overlapping.
	 */
	private HideIsWriting mHideIsWritingRunnable = new HideIsWriting();
	/**
	 * When non-null, sendCurrentMessage appends this text to the typed message, or sends it alone
	 * if the field is empty.
	 */
	private String mUploadResult;
	private boolean mIsAnimatingImage = false;
	/**
	 * Work postponed while the photo zoom animation runs. The animation end handler in
	 * displayImageAnimation runs it once and then clears it.
	 */
	private Runnable mOnAnimationOverlayFinished = null;
	private ViewGroup mErrorLocatingView;
	private ViewGroup mErrorLayout;
	private TextView mTextErrorConnection;
	private LoadingView mLoadingReconnecting;
	private LoadingView mLoadingMapView;
	private LinearLayout mVideoLayout;

	/**
	 * Photo preview phases in milliseconds. The move-down and move-up phases are chained with
	 * start offsets, and the zoom starts after both (800 ms) or after one phase (400 ms) when no
	 * upward move is needed.
	 */
	private static final int ANIM_DURATION_PHOTO_DOWN = 400;
	private static final int ANIM_DURATION_PHOTO_SCALE = 400;
	private static final int ANIM_DURATION_PHOTO_UP = 400;
	private static final int ANIM_DURATION_PHOTO_FADEIN = 400;
	private static final int ANIM_DURATION_MOVE_OPTIONS = 300;
	private static final int ANIM_DURATION_OVERLAY_FADEOUT = 400;

	/**
	 * The "is writing" indicator hides itself after 10 seconds unless another composing event
	 * restarts the timer.
	 */
	private static final int TIMEOUT_IS_WRITING = 10 * 1000;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final byte REQUEST_CAMERA_PHOTO = 0;
	private static final byte REQUEST_GALLERY_PHOTO = 1;
	private static final byte REQUEST_CAMERA_VIDEO = 2;
	private static final byte REQUEST_FILE = 3;

	/**
	 * Tag used by prepareOptionsMenuBar to find, through findViewWithTag, an options bar that is
	 * already attached.
	 */
	private static final String TAG_OPTIONS_BAR = "options_bar";

	/**
	 * Minimum gap between two buzzes, in milliseconds.
	 */
	protected static final long NUDGE_THRESHOLD = 5000;

	/**
	 * The order matters here. The window feature must be requested before setConversationWindow
	 * calls setContentView, the theme must be loaded before views are inflated, and the ad helper
	 * must exist before setAd runs. The activity finishes straight away when no "contact" extra is
	 * present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any setContentView call; Android rejects requestWindowFeature once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Supplied by the subclass. setConversationWindow → setAd needs it a few lines below.
		mAdHelper = getAdHelper();

		mApp = GtokApplication.getInstance();
		mApp.notifyActivityCreated();

		// -1 is the marker for "density not measured yet". It is filled from the display metrics
		// here because every dp-to-pixel conversion in this class multiplies by it.
		if (GtokApplication.scaleDensity == -1.0F) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			GtokApplication.scaleDensity = dm.density;
		}

		/* Changes theme to an specific activity when needed */
		ThemesHelper.changeThemeActivity(this);
		// The theme resources must be in place before setConversationWindow inflates views and
		// applyTheme pulls drawables from ThemesHelper.
		ThemesLoader.loadTheme(this, GtokApplication.currentTheme);

		// 35 dp converted to pixels. For example, with density 1.5 this gives Math.round(52.5) =
		// 53 px.
		mPaddingFling = Math.round(35.0F * GtokApplication.scaleDensity);

		// Without this id there is no conversation to show, so the activity closes before any
		// receiver or view setup.
		mIdReceiver = getIntent().getStringExtra("contact");

		if (mIdReceiver == null) {
			finish();
			return;
		}

		// The receiver and filter are built once here, but the receiver is registered only between
		// onResume and onPause/onStop.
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

		mReceiverFilter
				.addAction(GtokService.ACTION_FILE_TRANSFER_COMPLETED);
		mReceiverFilter
				.addAction(GtokService.ACTION_FILE_TRANSFER_PROGRESS);
		mReceiverFilter.addAction(GtokService.ACTION_DENY_FILE_TRANSFER);
		mReceiverFilter.addAction(GtokService.ACTION_FILE_TRANSFER_INIT);
		mReceiverFilter.addAction(GtokService.ACTION_UPLOAD_COMPLETED);
		mReceiverFilter.addAction(GtokService.ACTION_ERROR_UPLOAD);
		mReceiverFilter.addAction(GtokService.ACTION_QUEUED_MESSAGES_SENT);

		// gtokInit checks this flag to choose between its full first-time setup and a light
		// refresh.
		mIsInit = false;
		mService = mApp.mService;

		if (GtokApplication.scaleDensity == -1.0F) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			GtokApplication.scaleDensity = dm.density;
		}

		mHandler = new Handler();

		// Inflates or reuses the layout and binds every view field. gtokInit, called just below,
		// relies on mOpenChatsView, mEditMessage and the list view already existing.
		setConversationWindow();

		// Connection state is only compared with 2 here. With a service in any other state, the
		// chat is bound right away and a keep-alive is sent. A missing service or state 2 leads to
		// a login request, and binding then waits for the ACTION_GTOK_INIT broadcast unless the
		// service already reports being authenticated.
		if (mService != null && mService.getConnectionState() != 2) {
			gtokInit();
			sendKeepAlive();
		} else {
			if (mService != null && mService.isAuthenticated()) {
				gtokInit();
			}
			performLogin();
		}

		// This does nothing when gtokInit did not yet set mPersonReceiver.
		updateHeader();
		mGestureDetector = new GestureDetector(this);

		mLastNudge = 0;
	}

	/**
	 * Switches the open screen to another conversation when a new intent names a different
	 * contact. If the contact list is not available, or changeChatTo receives null for an unknown
	 * id, the current chat stays.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		String newId = intent.getStringExtra("contact");
		if (newId != null) {
			mContactList = GtokApplication.getInstance()
					.getContactListInstance();
			if (mContactList != null) {
				changeChatTo(mContactList.getContact(newId));
				sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
			}

		}

		super.onNewIntent(intent);
	}

	/**
	 * Starts the service explicitly with ACTION_LOGIN. The service class is looked up from the
	 * application at run time.
	 */
	private void performLogin() {
		Intent login = new Intent(GtokService.ACTION_LOGIN);
		login.setClass(this, GtokApplication.getInstance()
				.getGtokServiceClass());
		startService(login);
	}

	private void sendKeepAlive() {
		Intent intent = new Intent(GtokService.ACTION_SEND_KEEP_ALIVE);
		intent.setClass(this, GtokApplication.getInstance()
				.getGtokServiceClass());
		startService(intent);
	}

	/**
	 * Asks the service to fail over only when the device reports an active network that is
	 * connected or connecting. With no network nothing is sent, and the bar keeps showing the lost
	 * state until a later broadcast.
	 */
	private void reconnect() {

		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if ((netInfo != null) && netInfo.isConnectedOrConnecting()) {

			Intent launchService = new Intent(this, GtokApplication.getInstance()
					.getGtokServiceClass());
			launchService.setAction(GtokService.ACTION_RECONNECT_FAILOVER);
			startService(launchService);
		}
	}

	/**
	 * Shows the bottom bar in its "connection lost" look (warning icon, lost background, spinner
	 * hidden). It fades in only when the bar was GONE, so repeated loss events do not restart the
	 * animation. Any exception, including a failure to build the bar, is swallowed and the screen
	 * stays as it was.
	 */
	private void onConnectionLost() {
		reconnect();

		try {
			initConnectionBarLayout();
			mTextErrorConnection.setText(mApp.getConnectionLostStringRes());

			mErrorLayout.findViewById(R.id.image_warning).setVisibility(
					View.VISIBLE);
			mErrorLayout.setBackgroundDrawable(
					ThemesHelper.get_bg_conversation_connection_lost());

			if (mErrorLayout.getVisibility() == View.GONE) {
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						mErrorLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});
				anim.setDuration(300);
				mErrorLayout.startAnimation(anim);
			}
			mLoadingReconnecting.setVisibility(View.GONE);
			mLoadingReconnecting.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the connection bar once and attaches it to layout_move, at the bottom and centred.
	 * When the bar already exists, it is re-added only if layout_move no longer contains the
	 * error_no_connection view, which happens after the content view was swapped on rotation. An
	 * OutOfMemoryError while inflating becomes a GtokResourceException for the callers.
	 */
	private void initConnectionBarLayout() throws GtokResourceException {
		try {
			ViewGroup mainLayout = (ViewGroup) findViewById(R.id.layout_move);
			if (mErrorLayout == null) {
				mErrorLayout = (ViewGroup) mInflater.inflate(
						R.layout.error_connection, null);
				mTextErrorConnection = (TextView) mErrorLayout
						.findViewById(R.id.text_error_connection);
				mLoadingReconnecting = (LoadingView) mErrorLayout
						.findViewById(R.id.spin_wheel_error_connection);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// In landscape the bar is kept left of the side button column so the two do not
				// overlap.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					params.addRule(RelativeLayout.LEFT_OF, R.id.layout_buttons);
				}

				// A View can have only one parent, and addView throws if it is still attached
				// elsewhere, so it is detached first.
				if (mErrorLayout.getParent() != null) {
					((ViewGroup) mErrorLayout.getParent())
							.removeView(mErrorLayout);
				}
				mainLayout.addView(mErrorLayout, params);

			} else {
				if (mainLayout.findViewById(R.id.error_no_connection) == null) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					// The re-attach path tests "not portrait" while the first-build path tests
					// "landscape". The two differ only for orientation values other than these
					// two.
					if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
						params.addRule(RelativeLayout.LEFT_OF,
								R.id.layout_buttons);
					}

					if (mErrorLayout.getParent() != null) {
						((ViewGroup) mErrorLayout.getParent())
								.removeView(mErrorLayout);
					}
					mainLayout.addView(mErrorLayout, params);

				}
			}

		} catch (OutOfMemoryError e) {
			// Callers treat this as "the bar could not be built": onReconnectionInProgress
			// returns, and onConnectionLost swallows it.
			throw new GtokResourceException();
		}
	}

	/**
	 * Shows the bar in its "reconnecting" look: text from R.string.reconnecting, no warning icon,
	 * reconnecting background and a running spinner. If the bar cannot be built, nothing is shown.
	 */
	private void onReconnectionInProgress() {
		try {
			initConnectionBarLayout();
		} catch (GtokResourceException e) {
			return;
		}
		mTextErrorConnection.setText(mResources
				.getString(R.string.reconnecting));
		mErrorLayout.findViewById(R.id.image_warning).setVisibility(View.GONE);
		mErrorLayout.setBackgroundDrawable(
				ThemesHelper.get_bg_conversation_reconnecting());

		// The fade-in sets VISIBLE in onAnimationStart, so the bar never pops up at full opacity
		// before the animation begins.
		if (mErrorLayout.getVisibility() == View.GONE) {
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(300);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mErrorLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
			mErrorLayout.startAnimation(anim);
		}
		mLoadingReconnecting.setVisibility(View.VISIBLE);
		mLoadingReconnecting.start();
	}

	/**
	 * Fades the bar out only when it exists and is visible. GONE and the spinner stop are applied
	 * in onAnimationEnd, so the fade can be seen before the bar disappears.
	 */
	private void onReconnectionSuccessful() {
		if (mErrorLayout != null
				&& mErrorLayout.getVisibility() == View.VISIBLE) {
			final Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mErrorLayout.setVisibility(View.GONE);
					mLoadingReconnecting.setVisibility(View.GONE);
					mLoadingReconnecting.stop();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			anim.setDuration(300);
			mErrorLayout.startAnimation(anim);
		}
	}

	/**
	 * While the service reports connection state 1, the same state setConnectionBar treats as
	 * reconnecting, the spinner is restarted each time window focus changes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (mLoadingReconnecting != null && mService != null
				&& mService.getConnectionState() == 1) {
			mLoadingReconnecting.start();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Sends a keep-alive whenever the activity comes back from being stopped.
	 */
	@Override
	protected void onRestart() {
		sendKeepAlive();
		super.onRestart();
	}

	/**
	 * The shared contact list and conversation collection are fetched again on every start; either
	 * may be null, and later code checks for that.
	 */
	@Override
	protected void onStart() {

		mConversations = GtokApplication.getInstance()
				.getConversationCollectionInstance();
		mContactList = GtokApplication.getInstance().getContactListInstance();

		super.onStart();
		FlurryHelper.onStartSession(this);
	}

	/**
	 * The order matters. Notifications are cleared, the bar is synced with the service state, the
	 * receiver is registered, and this contact becomes the one the service does not notify about,
	 * with sound turned off. A photo download still pending from before the pause is requested
	 * again, because the image observer was removed in onPause.
	 */
	@Override
	protected void onResume() {
		sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));

		// The bar may be out of date, since broadcasts were not received while paused.
		setConnectionBar();
		if (mAdapterConv != null) {
			mAdapterConv.onResume();
		}
		if (mAvatarView != null && mPersonReceiver != null) {
			mAvatarView.setOwner(mPersonReceiver, true);
		}

		// Messages that arrived while paused are marked as read when the chat becomes visible
		// again.
		if (mBuffer != null) {
			mBuffer.markMessagesAsRead();
		}

		if (mConversations != null && mNewMessagesIcon != null) {
			mNewMessagesIcon.setConversationCollection(mConversations,
					mPersonReceiver);
		}
		// From here until onPause/onStop, service broadcasts matching mReceiverFilter are
		// delivered to UpdateReceiver.
		registerReceiver(mUpdateReceiver, mReceiverFilter);
		updateRegistered = true;
		initNewMessagesAlert();
		if (mService != null) {
			if (mPersonReceiver != null) {
				// Passing this receiver's id tells the service which chat is on screen. onPause
				// passes null to reset it.
				mService.setNotifications(mPersonReceiver.getId());
			}
			mService.setNotificationSound(false);
			mService.resetWidgetContent();
			mService.startObserveImageDownloads(this);
		}
		mRestoreNotificationSettings = true;

		// update() only accepts results for mLoadingPhotoId, so requesting the download again lets
		// the overlay finish.
		if (mLoadingPhotoId != null) {
			GoChatShareTools.downloadImageAsync(this, mLoadingPhotoId, false,
					false);
		}
		// Loads any draft saved for this receiver into the input field.
		restoreInput();
		super.onResume();
	}

	/**
	 * Maps the service connection state onto the bar: 0 hides it, 1 shows reconnecting, and any
	 * other value, or a missing service, shows connection lost. When shouldDisplayError is false
	 * the bar is hidden and no state is mapped.
	 */
	private void setConnectionBar() {

		if (!GtokApplication.shouldDisplayError) {
			onReconnectionSuccessful();
			return;
		}
		if (mService != null) {
			int state = mService.getConnectionState();
			if (state == 0) {
				onReconnectionSuccessful();
			} else if (state == 1) {
				onReconnectionInProgress();
			} else {
				onConnectionLost();
			}
		} else {
			onConnectionLost();
		}

	}

	/**
	 * Reverses onResume. It unregisters the receiver, releases the avatar and adapter resources,
	 * stops observing image downloads and saves the current draft. Notification settings go back
	 * to the service only when mRestoreNotificationSettings is set.
	 */
	@Override
	protected void onPause() {
		// Guarded because onStop may already have unregistered the receiver, and
		// unregisterReceiver throws for a receiver that is not registered.
		if (updateRegistered) {
			unregisterReceiver(mUpdateReceiver);
			updateRegistered = false;
		}
		if (mAvatarView != null) {
			mAvatarView.reset();
		}
		if (mAdapterConv != null) {
			mAdapterConv.onPause();
		}

		if (mService != null) {
			if (mRestoreNotificationSettings) {

				mService.setNotifications(null);
				mService.setNotificationSound(true);
			}
			mService.stopObserveImageDownloads(this);
		}

		if (mNewMessagesIcon != null) {
			mNewMessagesIcon.reset(false);
			mNewMessagesAlert.onPause();
		}
		// Saves the draft before the activity leaves the foreground, so restoreInput can bring it
		// back in onResume or after changeChatTo.
		saveInput();
		super.onPause();
	}

	/**
	 * Stops adapter work and pauses the new-message alert. The receiver and notification hand-back
	 * only happen here if onPause did not already do them.
	 */
	@Override
	protected void onStop() {
		if (mAdapterConv != null) {
			mAdapterConv.onStop();
		}
		if (mNewMessagesAlert != null) {
			mNewMessagesAlert.onPause();
		}
		if (updateRegistered) {
			unregisterReceiver(mUpdateReceiver);
			updateRegistered = false;
			if (mService != null) {
				if (mRestoreNotificationSettings) {

					mService.setNotifications(null);
					mService.setNotificationSound(true);
				}
			}
		}
		super.onStop();
		FlurryHelper.onEndSession(this);
	}

	/**
	 * Releases resources tied to this screen: the adapter, audio player, ad view, service
	 * thumbnails and spinner. It then drops references to shared objects and cached views so they
	 * are not kept alive through this activity.
	 */
	@Override
	protected void onDestroy() {

		mApp.notifyActivityDestroyed();
		if (mAdapterConv != null) {
			mAdapterConv.onDestroy();
		}

		if (mNewMessagesAlert != null) {
			mNewMessagesAlert.onPause();
		}

		// mSaveInstance is only read here. While it is false and an adapter exists, the audio
		// player's media is released and its reference dropped.
		if (!mSaveInstance) {
			if (mAdapterConv != null) {
				if (mAudioDisplayLayout != null) {
					mAudioDisplayLayout.releaseMedia();
					mAudioDisplayLayout = null;
				}
			}
		}

		// The ad view is handed back to the helper that created it.
		if (mAd != null) {
			Log.d(TAG, "Destroying ad");
			mAdHelper.destroyAd(mAd);
		}

		// Cached thumbnails held by the service's ThumbnailHelper are cleared when the screen goes
		// away.
		if (mService != null) {
			ThumbnailHelper tHelper = mService.getThumbnailHelper();
			if (tHelper != null) {
				tHelper.cleanThumbnails();
			}
		}

		if (mLoadingReconnecting != null) {
			mLoadingReconnecting.stop();
		}

		printObserversDebugLog();
		/*
		 * Drop references to views and shared state.
		 */
		mContactList = null;
		mConversations = null;
		mService = null;
		mViewLandscape = null;
		mViewPortrait = null;
		mErrorLayout = null;

		mVideoLayout = null;

		super.onDestroy();
	}

	/**
	 * Removes the current chat from the application, using the buffer's receiver when no Person is
	 * set. The screen then moves to the first remaining conversation, or closes if none remain or
	 * the first entry is null.
	 */
	private void closeChat() {
		if (mBuffer == null || mConversations == null) {
			return;
		}

		if (mPersonReceiver == null) {
			mApp.removeChat(mBuffer.getReceiver());
		} else {
			mApp.removeChat(mPersonReceiver);
		}

		// Index 0 of the collection is the next chat to show; which one that is depends on how the
		// collection orders its entries.
		if (mConversations.size() > 0) {
			ConversationBuffer newChat = mConversations.get(0);
			if (newChat == null) {
				finish();
			} else {
				String newReceiver = mConversations.get(0).getReceiverId();
				changeChatTo(mContactList.getContact(newReceiver));
			}
		} else {
			finish();
		}
	}

	/**
	 * Shares the whole conversation as plain text through the system chooser. The body is
	 * mBuffer.toString() and the subject includes the contact's display name. A missing buffer or
	 * contact list shows an error toast instead.
	 */
	private void shareChat() {
		if (mBuffer == null || mContactList == null) {
			Toast.makeText(this, R.string.error_share_chat, Toast.LENGTH_LONG)
					.show();
			return;
		}

		String receiverId = mBuffer.getReceiverId();
		Person receiver = mContactList.getContact(receiverId);
		String receiverName = receiver.getName();

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(
				android.content.Intent.EXTRA_SUBJECT,
				"Go!chat " + mResources.getString(R.string.conversation_with)
						+ " " + receiverName);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				mBuffer.toString());
		startActivity(Intent.createChooser(sendIntent,
				mResources.getString(R.string.share_conversation)));
	}

	/**
	 * Routes menu ids to their actions. Every item, handled or not, is also passed on to super.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {

		case MENU_CLOSE:
			closeChat();
			break;
		case MENU_CLEAR_CHAT:
			clearChat();
			break;
		case MENU_ADD_CONTACT_CHAT:
			launchChooseFriendsActivity();
			break;
		case MENU_CHANGE_SUBJECT:
			GoChatTools.launchChangeAliasDialog(mPersonReceiver, this,
					new Runnable() {
						@Override
						public void run() {
							updateHeader();
						}
					});
			break;
		case MENU_SMILEYS:
			showSmileysBox();
			break;

		case MENU_LOCATION:
			sendLocation();
			break;
		case MENU_SEND_BUZZ:
			buzzAndSendBuzz();
			break;
		case MENU_SEND_FILE:
			launchSendFileDialog();

			break;

		case SHARE_CONVERSATION:
			shareChat();
			break;
		}
		// super is always called, so the platform also sees every selection, even ones already
		// handled above.
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Opens the friend chooser to invite people into a group chat with the current receiver.
	 */
	private void launchChooseFriendsActivity() {
		ChooseFriendsDialog.inviteToGroupChat(this, mPersonReceiver, false, null);
	}

	/**
	 * Closes the voice recorder popup. Setting the field to null also stops onKeyDown from
	 * treating the recorder as open.
	 */
	private void removeRecordingDialog() {

		ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
		parent.removeView(mAudioRecorderLayout);
		if (mAudioRecorderLayout != null) {
			mAudioRecorderLayout.releaseAllMedia();
		}
		mAudioRecorderLayout = null;
	}

	/**
	 * Creates a new recorder bound to the current receiver and adds it over main_layout. The
	 * callback lets the recorder remove itself and release its media when it is done, which also
	 * clears the field.
	 */
	private void launchRecordingDialog() {
		ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
		mAudioRecorderLayout = new AudioRecorderLayout(this);
		mAudioRecorderLayout.setIdReceiver(mIdReceiver);
		mAudioRecorderLayout.setCallback(new Runnable() {

			public void run() {
				if (mAudioRecorderLayout.getParent() != null) {
					((ViewGroup) mAudioRecorderLayout.getParent())
							.removeView(mAudioRecorderLayout);
				}

				mAudioRecorderLayout.releaseAllMedia();

				mAudioRecorderLayout = null;
			}
		});

		// The view was just created, so it normally has no parent; the check keeps addView from
		// throwing if it does.
		if (mAudioRecorderLayout.getParent() != null) {
			((ViewGroup) mAudioRecorderLayout.getParent())
					.removeView(mAudioRecorderLayout);
		}
		parent.addView(mAudioRecorderLayout);

	}

	/**
	 * Offers the paid version. The positive button opens GtokApplication.DIR_MARKET_PRO with
	 * ACTION_VIEW and shows a toast if no activity can handle it. The negative button does
	 * nothing.
	 */
	protected void showProOnlyDialog() {
		SpiralAlertDialog alert = new SpiralAlertDialog(this,
				R.string.only_in_pro, R.string.buy_pro_version,
				R.string.buy_pro, new View.OnClickListener() {

					public void onClick(View v) {
						Uri marketUri = Uri.parse(GtokApplication.DIR_MARKET_PRO);
						Intent myIntent = new Intent(Intent.ACTION_VIEW)
								.setData(marketUri);
						try {
							startActivity(myIntent);
						} catch (Exception e) {
							Toast.makeText(ConversationActivity.this,
									"Market app not found", Toast.LENGTH_SHORT)
									.show();
						}
					}

				}, R.string.dont_buy, new View.OnClickListener() {
					public void onClick(View v) {
					}

				});

		alert.show();
	}

	/**
	 * Refreshes the title bar for the current receiver: the name (loaded asynchronously), the
	 * state icon, which is hidden for groups, and the name colour chosen from the receiver's
	 * state. It returns at once when no receiver is set.
	 */
	public void updateHeader() {

		if (mPersonReceiver == null) {
			return;
		}

		// updates the nick title
		mPersonReceiver.getNameAsync(new OnGetNameListener() {

			public void onGetName(String name) {
				mNick.setText(name);
			}
		});
		// A group has no single presence, so the state view is hidden for Group receivers.
		StateView state = (StateView) findViewById(R.id.estado);
		if (mPersonReceiver instanceof com.brivaria.gochat.contact.Group) {
			state.setVisibility(View.GONE);
		} else {
			state.setVisibility(View.VISIBLE);
		}

		// State 0 uses the online colour, with its own colour in theme 502. State 5 uses the
		// offline colour, and states 1 and 3 use the online colour. Any other value leaves the
		// previous colour unchanged.
		final int estado = mPersonReceiver.getState();
		if (estado == 0) {
			/*
			 * Theme 502 uses its own online header color.
			 */
			if (GtokApplication.currentTheme == ThemesConstants.HOLO_THEME) {
				mNick.setTextColor(getResources().getColor(R.color.holo_online_header));
			} else {
				mNick.setTextColor(getResources().getColor(
						ThemesLoader.RES_COLOR_ONLINE));
			}
		} else if (estado == 5) {
			mNick.setTextColor(getResources().getColor(
					ThemesLoader.RES_COLOR_OFFLINE));
		} else if (estado == 1) {
			mNick.setTextColor(getResources().getColor(
					ThemesLoader.RES_COLOR_ONLINE));
		} else if (estado == 3) {
			mNick.setTextColor(getResources().getColor(
					ThemesLoader.RES_COLOR_ONLINE));
		}

		// The state view reads the icon to show from the Person itself.
		state.loadState(mPersonReceiver);
	}

	/**
	 * Switches the screen to another receiver without recreating the activity. The draft is saved
	 * under the old receiver's id before setReceiver and restored under the new id after it. If
	 * the conversation collection or the person's buffer is missing, the friend list opens and
	 * this activity finishes.
	 */
	public void changeChatTo(Person newReceiver) {

		if (newReceiver == null) {
			return;
		}
		// Must run before setReceiver, because saveInput stores the draft under
		// mPersonReceiver.id.
		saveInput();
		setReceiver(newReceiver);
		restoreInput();
		mConversations = GtokApplication.getInstance()
				.getConversationCollectionInstance();
		// The collection is fetched again because it may have been replaced since it was last
		// read.
		if (mConversations == null) {
			startActivity(new Intent(this, mApp
					.getFriendListActivityClass()));
			finish();
			return;
		}
		mBuffer = newReceiver.conversation;
		if (mBuffer == null) {
			startActivity(new Intent(this, mApp
					.getFriendListActivityClass()));
			finish();
			return;
		}
		// The adapter is created once and then only given the new buffer, which keeps the list's
		// scroll handling and listeners in place.
		if (mAdapterConv == null) {
			mAdapterConv = new ConversationListAdapter(this, mBuffer,
					this.getListView());
			setList();
		} else {
			mAdapterConv.setBuffer(mBuffer);
		}

		// The chat is on screen, so its messages count as read. The new-message badge and alert
		// then ignore this person.
		mBuffer.markMessagesAsRead();
		mNewMessagesIcon.setNoCountPerson(mPersonReceiver);
		mNewMessagesAlert.setIgnoredContact(mPersonReceiver, true);

		((ListView) findViewById(android.R.id.list))
				.setOnCreateContextMenuListener(this);
		hideIsWriting();
		updateHeader();
		mOpenChatsView.setNoCountPerson(mPersonReceiver);
		mAdapterConv.setBuffer(mBuffer);
		if (mAvatarView != null) {
			mAvatarView.setOwner(mPersonReceiver, true);
		}
		// Groups have no favourite state, so the favourite icon is only updated for single
		// contacts.
		if (!(mPersonReceiver instanceof Group)) {
			setFavoriteIcon(mPersonReceiver == null ? false : mPersonReceiver.isFavorite());
		}
	}

	/**
	 * Recounts the unread badge across all conversations, leaving out the current receiver.
	 */
	private void reloadNewMessages() {
		mNewMessagesIcon.setConversationCollection(mConversations,
				mPersonReceiver);
	}

	/**
	 * toggle() returns whether the bubble is now visible, and that value drives the shadow, button
	 * state and alert.
	 */
	public void toggleOpenChats() {
		boolean openChatsVisible = mOpenChatsView.toggle();
		setOpenChatsAuxViewsVisibility(openChatsVisible);
	}

	/**
	 * While the open chats bubble is shown, the conversation is dimmed, the button looks selected
	 * and the new-message alert stands by. Hiding the bubble reverses all three.
	 */
	private void setOpenChatsAuxViewsVisibility(boolean openChatsVisible) {
		if (openChatsVisible) {
			showBlackShadow();
			mButtonOpenChats.setSelected(true);
			mNewMessagesAlert.onStandBy();
		} else {
			hideBlackShadow();
			mButtonOpenChats.setSelected(false);
			mNewMessagesAlert.onResume();
		}
	}

	/**
	 * Keeps mIdReceiver equal to the Person's id. The argument must not be null, because getId()
	 * is called on it.
	 */
	private void setReceiver(Person newReceiver) {
		mPersonReceiver = newReceiver;
		mIdReceiver = mPersonReceiver.getId();
	}

	public Person getPersonReceiver() {
		return mPersonReceiver;
	}

	/**
	 * Binds the activity to the connected service, in one of two modes. Once already initialised,
	 * it only re-reads the shared objects and the receiver, which may have been rebuilt after a
	 * reconnection, and refreshes the bar. The first time, it resolves or creates the contact,
	 * creates the chat buffer if needed, builds the adapter, list and buttons, and sets mIsInit
	 * last so clicks are accepted only once everything is bound.
	 */
	public void gtokInit() {
		// This light path runs on repeated ACTION_GTOK_INIT broadcasts and on onCreate calls after
		// the first initialisation.
		if (mIsInit) {
			mContactList = GtokApplication.getInstance()
					.getContactListInstance();
			setReceiver(mContactList.getContact(mIdReceiver));
			mService = mApp.mService;
			mConversations = GtokApplication.getInstance()
					.getConversationCollectionInstance();
			if (mPersonReceiver != null) {
				setBlockedLayout(mPersonReceiver.isBlocked());
			}
			setConnectionBar();
		} else {

			mContactList = mApp.getContactListInstance();

			if (mContactList == null) {
				launchLoginActivity();
				sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
				finish();
				return;
			}
			Person receiver = mContactList.getContact(mIdReceiver);
			// A contact that is not in the list yet, for example a chat opened from a
			// notification, is created from the roster name with state 5 and added. Any failure
			// closes the screen.
			if (receiver == null) {
				try {
					Person newContact = new Person(mIdReceiver,
							mContactList.getRoster().getName(mIdReceiver),
							5, false, mService, true);
					mContactList.add(newContact);
				} catch (Exception e) {
					finish();
					return;
				}
			}

			setReceiver(mContactList.getContact(mIdReceiver));
			mService = mApp.mService;
			mConversations = mApp.getConversationCollectionInstance();
			setConnectionBar();

			if (mContactList == null) {
				launchLoginActivity();
				sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
				finish();
				return;
			} else {
				// The receiver still could not be resolved, so the friend list opens instead.
				// Notification settings are left alone, because mRestoreNotificationSettings is
				// cleared.
				if (mPersonReceiver == null) {
					startActivity(new Intent(this, mApp
							.getFriendListActivityClass()));
					mRestoreNotificationSettings = false;
					sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
					finish();
					return;
				}
			}

			// The same setup onResume performs: notifications for this contact are suppressed and
			// sound is turned off.
			mService.setNotifications(mPersonReceiver.getId());
			mService.setNotificationSound(false);

			mService.resetWidgetContent();

			// A person without a buffer gets a chat room created through the service. If that
			// still leaves no buffer, the activity finishes.
			mBuffer = mPersonReceiver.conversation;
			if (mBuffer == null) {
				mApp.mService.createChatRoom(mPersonReceiver);
				mBuffer = mPersonReceiver.conversation;
				if (mBuffer == null) {
					sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
					finish();
					return;
				}
			}

			mBuffer.markMessagesAsRead();
			reloadNewMessages();

			// The adapter is reused when changeChatTo or onConfigurationChanged already created
			// one.
			if (mAdapterConv == null) {
				mAdapterConv = new ConversationListAdapter(this, mBuffer,
						this.getListView());
			} else {
				mAdapterConv.setBuffer(mBuffer);
			}
			if (mAvatarView != null) {
				mAvatarView.setOwner(mPersonReceiver, true);
			}
			mOpenChatsView.setNoCountPerson(mPersonReceiver);
			sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
			setList();
			setButtons();
			restoreInput();
			// Set only after the list, buttons and draft are in place; click handlers check it
			// before acting.
			mIsInit = true;
		}

	}

	/**
	 * Touches that reach the activity itself, after no child consumed them, also go to the fling
	 * detector.
	 */
	public boolean onTouchEvent(MotionEvent me) {
		return mGestureDetector.onTouchEvent(me);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Toggles the open chats bubble on a clear horizontal fling in either direction. A fling that
	 * starts or ends over the input area is consumed and ignored. For example, with a parent
	 * height of 800 + 53 padding = 853 and an input bar 100 px tall, a fling at y 760 gives 853 −
	 * 760 = 93 ≤ 100, so it is ignored. Exceptions, such as views not yet laid out, are swallowed.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			// The input area's height is taken from the EditText's parent, so the whole footer
			// counts, not just the text field.
			int editParentHeight = ((View) mEditMessage.getParent())
					.getHeight();
			int parentHeight = mParentView.getHeight() + mPaddingFling;
			if (((parentHeight - e1.getY()) <= editParentHeight)
					|| ((parentHeight - e2.getY()) <= editParentHeight)) {
				return true;
			}
			// A fling drifting more than 250 px vertically counts as a scroll, not a swipe.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}
			// right to left swipe
			if (((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE)
					&& (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
				// Both swipe directions do the same thing: they toggle the bubble.
				toggleOpenChats();
			} else if (((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE)
					&& (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
				toggleOpenChats();
			}
		} catch (Exception e) {
		}
		// Returning false lets the touch keep flowing, so a fling never blocks list scrolling.
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {

		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Every touch is copied to the gesture detector before the children get it, so flings are
	 * noticed even over the list. While the photo overlay is visible the detector is skipped, so
	 * panning or zooming an image does not open the chats bubble. The detector's result is ignored
	 * and the event is always dispatched as normal.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		if (getOverlayView() == null
				|| getOverlayView().getVisibility() != View.VISIBLE) {
			mGestureDetector.onTouchEvent(me);
		}
		return super.dispatchTouchEvent(me);
	}

	/**
	 * Sends the typed text, with any upload result appended, through the service. For example,
	 * typed "look" plus upload result "X" gives "look X". Nothing is sent when the result is
	 * empty.
	 */
	public void sendCurrentMessage() {
		String message = mEditMessage.getText().toString();
		// The upload result is joined with a single space, or sent alone when nothing was typed.
		if (mUploadResult != null) {
			if (message.length() > 0) {
				message += " " + mUploadResult;
			} else {
				message = mUploadResult;
			}
		}
		if (message.length() > 0) {
			// With no service reference an error toast is shown. The service is still fetched
			// again, and the message is sent if it now exists.
			if (mService == null) {
				Toast.makeText(this,
						mResources.getString(R.string.error_sending_message),
						Toast.LENGTH_LONG).show();
				mService = mApp.mService;

				if (mService != null) {
					mService.sendMessageAsync(mPersonReceiver, message);
					mEditMessage.setText("");
				}
			} else {
				mService.sendMessageAsync(mPersonReceiver, message);
				mEditMessage.setText("");
				// The saved draft is dropped only in this branch, so restoreInput will not bring
				// back text that was sent.
				GtokApplication.getSavedInputs().remove(
						mPersonReceiver.id);
			}
		}
	}

	/**
	 * Called when logging in again failed. It shows a toast, opens the login screen and closes
	 * this one.
	 */
	public void notifyLoginError() {
		Toast.makeText(this,
				mResources.getString(R.string.could_not_reconnect),
				Toast.LENGTH_LONG).show();
		launchLoginActivity();
		finish();
	}

	/**
	 * Opens the login activity with "autologin" false.
	 */
	private void launchLoginActivity() {
		Intent intent = new Intent(this, mApp
				.getLoginActivityClass());

		intent.putExtra("autologin", false);

		startActivity(intent);

	}

	/**
	 * Inserts a new MediaStore image row to get a content URI and asks the camera app to write the
	 * photo there through EXTRA_OUTPUT. mImageUri keeps that URI for onActivityResult, which
	 * uploads from it. Failing to insert the row or to start the camera shows an error toast.
	 */
	private void requestCameraPhoto() {
		String fileName = "temp-photo-name.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION,
				"Image capture by camera");

		try {
			// The insert can fail, for example when external storage is not available, so it is
			// wrapped and reported with a toast.
			mImageUri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Toast.makeText(this,
					mResources.getString(R.string.error_camera),
					Toast.LENGTH_LONG).show();
			return;
		}

		// startActivityForResult throws ActivityNotFoundException when no camera app is installed;
		// the catch below handles that.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		try {
			startActivityForResult(intent, REQUEST_CAMERA_PHOTO);
		} catch (Exception e) {
			Toast.makeText(this,
					mResources.getString(R.string.error_camera),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts video capture with EXTRA_VIDEO_QUALITY 0 and a 25 second limit. A MediaStore video
	 * row is inserted into mImageUri, but no EXTRA_OUTPUT is passed, so onActivityResult reads the
	 * video URI from the result data instead.
	 */
	private void requestCameraVideo() {
		String fileName = "temp-video-name.3gp";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, fileName);
		values.put(MediaStore.Video.Media.DESCRIPTION,
				"Video capture by camera");

		try {
			mImageUri = getContentResolver().insert(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Toast.makeText(this,
					mResources.getString(R.string.error_camera),
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// EXTRA_VIDEO_QUALITY 0 asks for the low-quality setting, and EXTRA_DURATION_LIMIT is in
		// seconds.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 25);
		try {
			startActivityForResult(intent, REQUEST_CAMERA_VIDEO);
		} catch (Exception e) {
			Toast.makeText(this,
					mResources.getString(R.string.error_camera),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens any openable image picker. The chosen image arrives in onActivityResult under
	 * REQUEST_GALLERY_PHOTO.
	 */
	private void requestGalleryPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// Start the Intent
		startActivityForResult(intent, REQUEST_GALLERY_PHOTO);
	}

	/**
	 * Turns returned media into uploads or transfers for the current receiver. Each branch acts
	 * only on RESULT_OK, except that the video branch always closes the attachments bar first.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// The camera photo was written to mImageUri before launch, so that stored URI is uploaded
		// rather than anything in the result data.
		case (REQUEST_CAMERA_PHOTO):
			if (resultCode == Activity.RESULT_OK) {
				FlurryHelper.onSendImage("Camera Button",
						GtokApplication.currentTheme);
				GoChatShareTools.uploadImage(this.mIdReceiver,	mImageUri, null , true, this);
			}
			break;
		// The gallery returns the chosen image's URI in the result data, and it replaces
		// mImageUri.
		case (REQUEST_GALLERY_PHOTO):
			if (resultCode == Activity.RESULT_OK) {
				FlurryHelper.onSendImage("Gallery Button", GtokApplication.currentTheme);

				mImageUri = data.getData();

				GoChatShareTools.uploadImage(this.mIdReceiver,	mImageUri, null , false, this);

			}
			break;
		case (REQUEST_CAMERA_VIDEO):
			// Starting a video capture does not close the bar, unlike the gallery, voice and
			// location clicks, so it is closed here whatever the result.
			this.toggleAttachmentsBar();
			if (resultCode == Activity.RESULT_OK) {

				mImageUri = data.getData();

				GoChatShareTools.uploadVideo(this.mIdReceiver,	mImageUri, null , true, this, 
						getVideoDuration(data));

			}
			break;
		// File picks go to the application's file-transfer request as a plain path.
		case (REQUEST_FILE):
			if (resultCode == Activity.RESULT_OK) {
				String uriPath = data.getData().getPath();
			    Log.d("Go!Chat", uriPath);
			    if (uriPath.startsWith("file")) {
			        mApp.sendFileTransferRequest(this.mIdReceiver, uriPath.substring("file://".length()));
			    } else {
			        mApp.sendFileTransferRequest(this.mIdReceiver, uriPath);
			    }
			}
			break;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the video's DURATION column in milliseconds and converts it to whole seconds using
	 * integer division. For example, "12500" gives 12. The result is -1 when the query returns no
	 * cursor, the column is missing or the value is null.
	 */
	private int getVideoDuration(Intent data) {
		int seconds = -1;
		Cursor cursor = MediaStore.Video.query(this.getContentResolver(),
				data.getData(), new String[] { MediaStore.Video.Media.DURATION });
		
		if (cursor != null) {
			cursor.moveToFirst();
			int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
			if (durationIndex >= 0) {
				String duration = cursor.getString(durationIndex);
				if (duration != null) {
					// Integer.parseInt throws NumberFormatException for a non-numeric duration
					// string; nothing here catches it.
					seconds = Integer.parseInt(duration)/1000;
				}
			}
		}
		return seconds;
	}
	
	/**
	 * Looks up the file path stored in MediaStore's DATA column for a content URI.
	 */
	public static String getImageRealPathFromUri(Uri contentUri, Activity activity) {
		return getRealPathFromUri(contentUri, MediaStore.Images.Media.DATA,
				activity);
	}

	public static String getVideoRealPathFromUri(Uri contentUri, Activity activity) {
		return getRealPathFromUri(contentUri, MediaStore.Images.Media.DATA,
				activity);
	}

	/**
	 * Returns the first row's value of the given column. managedQuery ties the cursor to this
	 * activity's lifecycle. getColumnIndexOrThrow throws IllegalArgumentException when the column
	 * is not in the result.
	 */
	public static String getRealPathFromUri(Uri contentUri, String typeName,
			Activity activity) {
		String[] proj = { typeName };
		Cursor cursor = activity.managedQuery(contentUri, proj, null, null,
				null);
		int column_index = cursor.getColumnIndexOrThrow(typeName);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Back closes the topmost open panel, checked in a fixed order: video popup, voice recorder,
	 * audio player, photo overlay, open chats bubble, attachments bar, options bar, location
	 * search and smiley box. Only when none is open does Back reach super and leave the screen.
	 * The Menu key always toggles the options bar and is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mVideoLayout != null && mVideoLayout.getVisibility() == View.VISIBLE) {
				ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
				parent.removeView(mVideoLayout);
				mVideoLayout = null;
				FlurryHelper.endOpenAttachmentReport("vid");
				return true;
			} else 	if (mAudioRecorderLayout != null
					&& mAudioRecorderLayout.getVisibility() == View.VISIBLE) {
				removeRecordingDialog();
				return true;
			} else if (mAudioDisplayLayout != null
					&& mAudioDisplayLayout.getVisibility() == View.VISIBLE) {
				removeSoundPlayerDialog();
				return true;
			} else if (getOverlayView() != null
					&& getOverlayView().isClickable()) {
				// During the zoom-in animation the fade-out is skipped, but the overlay's destroy
				// callbacks still run.
				if (!mIsAnimatingImage) {
					animHideListViewOverlay();
				}
				// Runs the callbacks registered through addOnDestroyCallback, such as the
				// attachment report added in displayImageAnimation.
				getOverlayView().runOnDestroyCallbacks();
				return true;
			} else if (mOpenChatsView.getVisibility() == View.VISIBLE) {
				hideOpenChats();
				return true;
			} else if (hideAttachmentsBar()) {
				return true;
			} else if (mIsOptionsMenuOut) {
				hideOptionsMenu();
				return true;
			} else if (mIsLoadingLocation) {
				stopSendLocation();
				return true;
			} else if (mSmileyBox != null && mSmileyBox.getParent() != null) {
				hideSmileysBox();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The analytics call records the direction of the toggle before it happens, based on
			// mIsOptionsMenuOut.
			if (mIsOptionsMenuOut) {
				FlurryHelper.onOptionsMenuClose("Conversation", "HW Button", GtokApplication.currentTheme);
			} else {
				FlurryHelper.onOptionsMenuOpen("Conversation", "HW Button", GtokApplication.currentTheme);
			}
			toggleOptionsMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fades the photo overlay out over 400 ms and then clears it and restores the z-order. The
	 * flag stops a second fade from starting while one runs; the flag is cleared when the fade
	 * ends.
	 */
	public void animHideListViewOverlay() {

		if (!mIsAnimatingHideOverlay) {
			mIsAnimatingHideOverlay = true;

			final OverlayView overlay = getOverlayView();

			Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(ANIM_DURATION_OVERLAY_FADEOUT);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The removal is posted to the parent so it runs after the current drawing
					// pass, in which onAnimationEnd is delivered, rather than changing the view
					// tree in the middle of it.
					ViewGroup parent = (ViewGroup) overlay.getParent();
					if (parent != null) {
						parent.post(new Runnable() {

							@Override
							public void run() {
								removeListViewOverlay(overlay);
								resetListViewOverlayIndex(overlay);
							}
						});

					}
					mIsAnimatingHideOverlay = false;
				}
			});

			overlay.startAnimation(fadeOut);
		}
	}

	/**
	 * Restores the drawing order after an overlay or added view changed it. bringToFront moves a
	 * child to the top of its parent, so the last call ends up on top. The resulting order is
	 * smiley box, input bar, shadow, header, bubble, ad, and finally the location spinner, all
	 * drawn above the overlay.
	 */
	private void resetListViewOverlayIndex(OverlayView overlay) {
		if (overlay != null) {
			overlay.clearAnimation();
		}
		if (mSmileyBox != null) {
			mSmileyBox.bringToFront();
		}
		// The input bar, header and bubble are found by id on every call, so this works on
		// whichever layout is current.
		findViewById(R.id.message_send).bringToFront();
		if (mBlackShadowOverlay != null) {
			mBlackShadowOverlay.bringToFront();
		}
		findViewById(R.id.layout_nick).bringToFront();
		findViewById(R.id.popup).bringToFront();
		View layoutAd = findViewById(R.id.layout_ad);
		if (layoutAd != null) {
			layoutAd.bringToFront();
		}
		if (mLoadingMapView != null) {
			mLoadingMapView.bringToFront();
		}

    }

	/**
	 * Empties the overlay and takes it out of view. Making it non-clickable matters, because
	 * onKeyDown uses isClickable() to decide whether the overlay is open. The zoom view reference
	 * is dropped with it.
	 */
	private void removeListViewOverlay(OverlayView overlay) {

		mMultiTouchZoomView = null;

		overlay.setBackgroundColor(0x00000000);

		overlay.removeAllViews();

		overlay.setClickable(false);

		overlay.setVisibility(View.GONE);

    }

	/**
	 * Clears the overlay straight away, without animation, and restores the z-order.
	 */
	private void hideListViewOverlay(OverlayView overlay) {
		removeListViewOverlay(overlay);
		resetListViewOverlayIndex(overlay);

	}

	/**
	 * Handles the long-press actions on a message row, found by position. Retry asks the buffer to
	 * resend that MessageGroup and refreshes the list on success, or shows a toast on failure.
	 * Copy places the row's text on the clipboard; a row without text is consumed with nothing
	 * copied.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		// mAdapterConv.getItem must return a MessageGroup at this position; the cast assumes it.
		case SEND_MESSAGE_RETRY:
			if (mBuffer != null) {
				boolean sent = mBuffer
						.retrySendMessage((MessageGroup) mAdapterConv
								.getItem(info.position));
				if (sent) {
					mAdapterConv.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_sending_message,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// android.text.ClipboardManager is the older text-only clipboard API; setText replaces
		// whatever the clipboard held.
		case COPY_CONTENT:
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				String text = mAdapterConv.getText(info.position);
				if (text == null) {
					return true;
				}
				clipboard.setText(text);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		((ListView) findViewById(android.R.id.list))
				.setOnCreateContextMenuListener(this);
		// The list's context-menu listener is attached again after each handled action, and the
		// selection is also passed on to super.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only rows the adapter marks as having a menu get one. Those rows always offer Copy, and
		// Retry is added when the message's deliveryStatus is -1.
		if (mAdapterConv.hasContextMenu(((AdapterView.AdapterContextMenuInfo) menuInfo).position)) {
			MessageGroup msg = (MessageGroup) mAdapterConv
					.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

			menu.add(0, COPY_CONTENT, 0, getResources().getString(R.string.copy));

			if (msg != null) {
				// -1 marks a message that was not delivered
				if (msg.deliveryStatus == -1) {
					menu.add(0, SEND_MESSAGE_RETRY, 0, getResources()
							.getString(R.string.retry_send));
				}
			}
			// Registers the list for context menus again each time a menu is built.
			registerForContextMenu(this.getListView());
		}
	}

	/**
	 * Slides the attachments bar in or out under the header. Open chats, options bar and smiley
	 * box are closed first, so only one panel is open at a time. The state flag flips only when
	 * the animation ends, and mAttachmentsBarMoving blocks further toggles until then.
	 */
	private void toggleAttachmentsBar() {
		if (!mAttachmentsBarMoving) {
			hideOpenChats();
			hideOptionsMenu();
			hideSmileysBox();
			Animation slideAnim;

			// slide_down is used to show the bar and slide_up to hide it. The attachments button's
			// selected state is changed straight away, before the animation runs.
			if (!mAttachmentsBarOut) {
				slideAnim = AnimationUtils.loadAnimation(this,
						R.anim.slide_down);
				findViewById(R.id.button_attachments).setSelected(true);
			} else {
				slideAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up);
				findViewById(R.id.button_attachments).setSelected(false);
			}

			// The bar is inflated on demand. Hiding removes it from mOptionsParentLayout, so each
			// new showing inflates it again.
			View attachmentsBar = mOptionsParentLayout
					.findViewById(R.id.options_bar_send);

			if (attachmentsBar == null) {
				attachmentsBar = createAttachmentsBar();
			}

			final View finalAttachmentsBar = attachmentsBar;

			slideAnim.setAnimationListener(new Animation.AnimationListener() {

				// Keeps the end handling to a single run, even if onAnimationEnd is delivered more
				// than once for this animation.
				boolean cancelled = false;

				@Override
				public void onAnimationEnd(Animation animation) {

					if (!cancelled) {
						cancelled = true;
						// On hide, the parent container is hidden too, so it takes no space once
						// the bar is gone.
						if (mAttachmentsBarOut) {
							mOptionsParentLayout.setVisibility(View.GONE);
							mOptionsParentLayout
									.removeView(finalAttachmentsBar);
						}
						mAttachmentsBarOut = !mAttachmentsBarOut;
						mAttachmentsBarMoving = false;
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// On show, the container is made visible as the slide begins, so the animation can
				// be seen.
				@Override
				public void onAnimationStart(Animation animation) {
					if (!mAttachmentsBarOut) {
						mOptionsParentLayout.setVisibility(View.VISIBLE);
					}
				}
			});
			// Set before the animation starts, so any taps during the slide are ignored.
			mAttachmentsBarMoving = true;
			attachmentsBar.startAnimation(slideAnim);
		}
	}

	/**
	 * Uses the view's background as a frame animation and starts it. The drawable resource must be
	 * an AnimationDrawable, otherwise the cast throws.
	 */
	private void animateDialogSpin(ImageView view) {
		view.setBackgroundResource(R.drawable.gochat_progress_large_dark);
		AnimationDrawable spin = (AnimationDrawable) view.getBackground();
		spin.start();
	}

	/**
	 * Passes the media ids to an open audio player and prepares it. Without an open player,
	 * nothing happens.
	 */
	public void initSoundPlayerDialog(String id, String contactId) {
		if (mAudioDisplayLayout != null) {
			mAudioDisplayLayout.setId(id, contactId);
			mAudioDisplayLayout.prepare();
		}
	}

	public void playSoundPlayerDialog() {
		if (mAudioDisplayLayout != null) {
			mAudioDisplayLayout.playOrPause();
		}

	}

	/**
	 * Removes and releases the audio player and drops the reference, so Back and rotation no
	 * longer treat it as open.
	 */
	public void removeSoundPlayerDialog() {
		ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
		parent.removeView(mAudioDisplayLayout);
		if (mAudioDisplayLayout != null) {
			mAudioDisplayLayout.releaseMedia();
		}
		mAudioDisplayLayout = null;

	}

	/**
	 * Shows the audio player over main_layout, reusing the existing one if there is one. Its
	 * callback releases media, clears the field and closes the attachment report when the player
	 * is dismissed.
	 */
	public void launchSoundPlayerDialog(String authorId) {
		ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
		if (mAudioDisplayLayout == null) {
			mAudioDisplayLayout = new AudioPlayerLayout(this);
		}

		mAudioDisplayLayout.setAuthorId(authorId);
		mAudioDisplayLayout.prepare();

		// A reused player may still be attached to the layout from before a rotation; addView
		// would throw if it were not detached first.
		if (mAudioDisplayLayout.getParent() != null) {
			((ViewGroup) mAudioDisplayLayout.getParent())
					.removeView(mAudioDisplayLayout);
		}

		mAudioDisplayLayout.setCallback(new Runnable() {

			public void run() {
				if (mAudioDisplayLayout != null) {
					mAudioDisplayLayout.releaseMedia();
				}
				mAudioDisplayLayout = null;
				FlurryHelper.endOpenAttachmentReport("aud");

			}
		});

		parent.addView(mAudioDisplayLayout);

	}

	/**
	 * Shows a full-screen video popup for a shared video id. A cached file under the video cache
	 * dir is played immediately; otherwise DownloadVideo fetches it while a spinner runs. If
	 * inflating runs out of memory, the popup is not shown: an error is reported, a toast appears
	 * and garbage collection is requested.
	 */
	public void launchVideoDialog(final String id) {

		ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
		try {
			mVideoLayout = (LinearLayout) mInflater.inflate(R.layout.popup_video, null);
		} catch (OutOfMemoryError e) {
			FlurryHelper.openAttachmentReport("vid", "error", GtokApplication.currentTheme);
			Toast.makeText(this, mResources.getString(R.string.error_video_obtain), Toast.LENGTH_SHORT).show();
			// gc, runFinalization, gc: this asks the runtime to reclaim memory twice, with pending
			// finalizers run in between.
			System.gc();
			System.runFinalization();
			System.gc();
			return;
		}

		// onConfigurationChanged reads this tag to open the same video again in the new layout.
		mVideoLayout.setTag(id);

		// Consuming every touch keeps taps from reaching the conversation underneath the popup.
		mVideoLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideoLayout.setLayoutParams(params);

		parent.addView(mVideoLayout);

		final VideoView videoView = (VideoView) mVideoLayout.findViewById(R.id.video);
		final ImageView loading = (ImageView) mVideoLayout.findViewById(R.id.loading);
		final ImageButton buttonPlay = (ImageButton) mVideoLayout.findViewById(R.id.button_play);
		final ImageButton buttonReplay = (ImageButton) mVideoLayout.findViewById(R.id.button_replay);
		ImageButton buttonForward = (ImageButton) mVideoLayout.findViewById(R.id.button_forward);

		buttonReplay.setImageDrawable(ThemesHelper.get_ic_replay());
		buttonForward.setImageDrawable(ThemesHelper.get_ic_share());

		// Play and replay stay disabled until a video source has been set, either here for a
		// cached file or in DownloadVideo.onPostExecute.
		buttonPlay.setEnabled(false);
		buttonReplay.setEnabled(false);

		buttonReplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				videoView.seekTo(0);
				videoView.start();
			}

		});

		// Switches between pause and play and updates the icon to match. The completion listener
		// resets the icon to play.
		buttonPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (videoView.isPlaying()) {
					videoView.pause();
					buttonPlay.setImageDrawable(ThemesHelper.get_ic_play());
				} else {
					videoView.start();
					buttonPlay.setImageDrawable(ThemesHelper.get_ic_menu_pause());
				}

			}

		});
		
		// Forwards the video id to the share activity. The byte passed as "EXTRA_SPECIAL_DATA" is
		// 5 here, while the image forward button uses 3.
		buttonForward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent shareIntent = new Intent(mApp
						.getApplicationContext(), GtokApplication
						.getInstance()
						.getGoChatShareActivityClass());

				shareIntent.setAction(GoChatShareActivity.ACTION_SEND);

				shareIntent.putExtra(Intent.EXTRA_TEXT, GoChatShareTools
						.extractID(id));

				shareIntent.putExtra(GoChatShareActivity.EXTRA_SPECIAL_DATA, MessageGroup.VIDEO_DATA);
				startActivity(shareIntent);
			}

		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				buttonPlay.setImageDrawable(ThemesHelper.get_ic_play());
			}
		});

		// The cache path is the cache dir followed by the id from GoChatShareTools.extractID.
		// Without external storage the path stays null, and the download branch is used.
		String path = null;
		try {
			path = GtokApplication.getVideoCacheDir()
					+ GoChatShareTools.extractID(id);
		} catch (NoExternalStorageException e1) {
			e1.printStackTrace();
		}
		
		File file = null;
		if (path != null) {
			file = new File(path);
		}

		// A cached file plays straight away with the controls enabled and the pause icon shown.
		if (file != null && file.exists()) {
			loading.setVisibility(View.GONE);

			videoView.setVideoPath(path);
			videoView.start();
			videoView.setVisibility(View.VISIBLE);
			buttonPlay.setEnabled(true);
			buttonReplay.setEnabled(true);

			buttonPlay.setImageDrawable(ThemesHelper.get_ic_menu_pause());
			FlurryHelper.openAttachmentReport("vid", "cached", GtokApplication.currentTheme);
		} else {
			// launch dialog to download video
			DownloadVideo downloadVideo = new DownloadVideo(id, videoView,
					buttonPlay, buttonReplay, loading);
			// The spinner starts before the background download begins, and onPostExecute stops
			// it.
			animateDialogSpin(loading);
			downloadVideo.execute();
		}
	}

	/**
	 * Shows the given error message and closes the video popup, if one is open.
	 */
	private void onVideoError(int resIdErrorMsg) {
		Toast.makeText(this, mResources.getString(resIdErrorMsg),
				Toast.LENGTH_SHORT).show();
		if (mVideoLayout != null) {
			ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
			parent.removeView(mVideoLayout);
			mVideoLayout = null;
		}
	}

	/**
	 * Runs on the AsyncTask worker thread. A true download result gives OK and a
	 * FileNotFoundException gives ERROR_NOT_FOUND. A false result, any other exception and
	 * OutOfMemoryError all leave ERROR.
	 */
	private int downloadVideo(String id) {
		int result = ERROR;

		try {
			if (GoChatShareTools.downloadVideo(id)) {
				result = OK;
			}
		} catch (FileNotFoundException e) {
			result = ERROR_NOT_FOUND;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}

		return result;
	}

	/**
	 * Opens the smiley box with a 300 ms slide up from one box height below its final position.
	 * The flag is set at once, so a second tap hides the box. The attachments bar and options bar
	 * are closed first.
	 */
	public void showSmileysBox() {
		FlurryHelper.openSmileysBox(GtokApplication.currentTheme);
		// The analytics event above fires even when the box is already open and this call does
		// nothing.
		if (!mIsSmileyBoxOpen) {
			hideAttachmentsBar();
			hideOptionsMenu();
			mIsSmileyBoxOpen = true;
			final int boxHeight = getResources().getDimensionPixelOffset(
					R.dimen.smileys_box_height);

			// With ABSOLUTE values, the Y delta goes from boxHeight down to 0, so the box rises
			// into place.
			final TranslateAnimation translateAnim = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, boxHeight, Animation.ABSOLUTE, 0);

			// The smileys button is not clickable while the slide runs, so it cannot trigger an
			// overlapping hide.
			translateAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mButtonSmileys.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mButtonSmileys.setClickable(true);
				}
			});
			translateAnim.setDuration(300);
			// The animation does not start here. The runnable goes to addSmileyBox, which hands it
			// to the SmileyBoxView.
			Runnable callback = new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "START SMILEYBOX ANIMATION");
					mSmileyBox.clearAnimation();
					mSmileyBox.setVisibility(View.VISIBLE);
					mSmileyBox.startAnimation(translateAnim);
				}
			};
			addSmileyBox(callback);
		}

	}

	/**
	 * Slides the box down by its own height over 300 ms and removes it when the slide ends. It
	 * does nothing unless the box was opened and exists.
	 */
	public void hideSmileysBox() {
		FlurryHelper.closeSmileysBox();
		if (mIsSmileyBoxOpen && mSmileyBox != null) {
			mIsSmileyBoxOpen = false;
			mSmileyBox.clearAnimation();

			TranslateAnimation translateAnim = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
					mSmileyBox.getHeight());
			translateAnim.setDuration(300);
			translateAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mButtonSmileys.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					mButtonSmileys.setClickable(true);
					removeSmileyBox();
				}

			});
			mSmileyBox.startAnimation(translateAnim);
		}
	}

	// ON CLICK METHODS FOR XML REFERENCES

	public void onGalleryClick(View view) {
		// The picker starts first, then the bar slides closed.
		requestGalleryPhoto();
		toggleAttachmentsBar();
	}

	/**
	 * Hides the keyboard, opens the voice recorder popup and closes the attachments bar.
	 */
	public void onVoiceClick(View view) {
		hideSoftwareInputKeyboard();

		launchRecordingDialog();

		toggleAttachmentsBar();
	}

	/**
	 * Toggles the smiley box, using the open flag.
	 */
	public void onSmileyClick(View view) {
		if (!mIsSmileyBoxOpen) {
			showSmileysBox();
		} else {
			hideSmileysBox();
		}
	}

	public void onVideoClick(View view) {
		requestCameraVideo();
	}

	public void onLocationClick(View view) {
		sendLocation();
		toggleAttachmentsBar();
	}

	public void onFileClick(View view) {
		launchSendFileDialog();
		toggleAttachmentsBar();
	}

	/**
	 * Flips the receiver's favourite state through Person.setFavorite with the service. The icon
	 * is set from the inverted old value, without reading the Person again.
	 */
	public void onFavoriteClick(View view) {
		if (mPersonReceiver != null) {
			boolean isFavorite = mPersonReceiver.isFavorite();
			mPersonReceiver.setFavorite(!isFavorite, true, false,
					mService);
			setFavoriteIcon(isFavorite ? false : true);
		}
	}

	/**
	 * Updates the third button of the options bar. A favourite shows the *_favorite_off drawable
	 * and anything else shows *_favorite, matching createOptionsMenuBar. It does nothing before
	 * the bar exists.
	 */
	private void setFavoriteIcon(boolean isFavorite) {
		if (mOptionsMenuBar != null) {
			ImageButton favoriteButton = (ImageButton) mOptionsMenuBar
					.findViewById(R.id.button_options_3);
			if (isFavorite) {
				favoriteButton.setImageDrawable(ThemesHelper
						.get_ic_slider_menu_favorite_off());
			} else {
				favoriteButton.setImageDrawable(ThemesHelper
						.get_ic_slider_menu_favorite());
			}
		}
	}

	/**
	 * Hides the soft keyboard using the list view's window token.
	 */
	public void hideSoftwareInputKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
	}

	public void onExpandAttachmentsBar(View view) {
		toggleAttachmentsBar();
	}

	// END ON CLICKS FUNCTIONS

	private void showIsWriting() {
		// Slides the indicator in only when it is hidden. The 10 s auto-hide is posted every time,
		// which onIsWriting first cancels.
		if (mIsWritingImage.getVisibility() == View.GONE) {

			// makeInAnimation's second argument is fromLeft, so the indicator slides in from the
			// left in landscape and from the right otherwise.
			final Animation anim = AnimationUtils.makeInAnimation(
					this,
					getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

			// fillAfter keeps the final animated position after the animation ends.
			anim.setFillAfter(true);

			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mIsWritingImage.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			mIsWritingImage.startAnimation(anim);
		}
		// mHideIsWritingRunnable calls hideIsWriting after TIMEOUT_IS_WRITING (10 s) unless it is
		// removed first.
		mHandler.postDelayed(mHideIsWritingRunnable, TIMEOUT_IS_WRITING);
	}

	/**
	 * Slides the indicator out and sets it GONE when the slide ends. It skips the call when the
	 * indicator is not visible or a hide is already running.
	 */
	private void hideIsWriting() {
		if (mIsWritingImage.getVisibility() == View.VISIBLE
				&& !mHideIsWritingRunnable.isAnimInProgress) {

			// makeOutAnimation's second argument is toRight, which is true whenever the
			// orientation is not landscape.
			final Animation anim = AnimationUtils.makeOutAnimation(
					this,
					getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);

			anim.setFillAfter(true);

			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mIsWritingImage.setVisibility(View.GONE);
					mHideIsWritingRunnable.isAnimInProgress = false;
				}
			});

			// Set before starting, so a timer or broadcast arriving during the slide does not
			// start a second hide.
			mHideIsWritingRunnable.isAnimInProgress = true;
			mIsWritingImage.startAnimation(anim);
		}
	}

	/**
	 * Called for each composing event from the contact. Earlier pending auto-hides are cancelled,
	 * so the 10 s countdown restarts with every true event.
	 */
	private void onIsWriting(boolean composing) {
		mHandler.removeCallbacks(mHideIsWritingRunnable);
		if (composing) {
			showIsWriting();
		} else {
			hideIsWriting();
		}
	}

	/**
	 * Creates the ad view once, using AD_ID or the default when that is null or empty. On later
	 * calls, such as after rotation, it only detaches the existing ad so setConversationWindow can
	 * add it to the new layout_ad.
	 */
	private void setAd() {

		if (mAd == null) {
			Log.d("Go!Chat", "Creating new ad...");
			if (AD_ID == null || AD_ID.length() == 0) {
				AD_ID = MEDIATION_ID_DEFAULT;
			}
			mAd = mAdHelper.getNewAd(this, AD_ID);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			mAd.setLayoutParams(params);
		} else {
			ViewGroup parent = (ViewGroup) mAd.getParent();
			if (parent != null) {
				parent.removeView(mAd);
			}
			
		}
	}
	
	/**
	 * Supplied by subclasses. It is called once in onCreate, and the helper is used to create and
	 * destroy the ad.
	 */
	protected abstract AdHelper getAdHelper();

	/**
	 * Sets up the content view for the current orientation and re-binds every view field, because
	 * the old references point into the previous layout. It is used by onCreate and
	 * onConfigurationChanged, and it ends by applying the theme.
	 */
	private void setConversationWindow() {
		mResources = getResources();
		setAd();
		int orientation = getResources().getConfiguration().orientation;
		// The connection bar may still be attached inside the old layout; taking it out lets
		// initConnectionBarLayout attach it to the new one.
		ViewGroup errorContainer = (ViewGroup) findViewById(R.id.layout_conversation);
		if (errorContainer != null && errorContainer.findViewById(R.id.error_no_connection) != null) {
			errorContainer.removeView(mErrorLayout);
		}
		// The cached root view for the orientation is used when there is one. Otherwise the layout
		// is inflated and cached by setViewFromResource.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE
				&& mViewLandscape != null) {
			setContentView(mViewLandscape);

		} else if (orientation != Configuration.ORIENTATION_LANDSCAPE
				&& mViewPortrait != null) {
			setContentView(mViewPortrait);

		} else {
			setViewFromResource(orientation);
		}

		// layout_ad only exists in some layouts, so the ad is only added where it does.
		ViewGroup layoutAd = (ViewGroup) findViewById(R.id.layout_ad);
		if (layoutAd != null) {
			layoutAd.addView(mAd);
		}

		setMessageInput();
		mButtonSend = (Button) findViewById(R.id.button_send);
		// Enlarges the send button's touch target using dimension resources. The top margin is
		// passed for both top and bottom.
		AndroidTools.expandTouchArea(mButtonSend, mResources.getDimensionPixelSize(R.dimen.conversation_footer_button_send_margin_left), 
				mResources.getDimensionPixelSize(R.dimen.conversation_footer_button_send_margin_top), 
				mResources.getDimensionPixelSize(R.dimen.conversation_footer_button_send_margin_right), 
				mResources.getDimensionPixelSize(R.dimen.conversation_footer_button_send_margin_top));

		mNick = (TextView) findViewById(R.id.nick);
		mButtonOpenChats = (RelativeLayout) findViewById(R.id.button_chat_list);
		mButtonOpenChatsHidden = findViewById(R.id.button_chat_list_over);
		// The previous bubble view is paused before the field is pointed at the new layout's
		// bubble.
		if (mOpenChatsView != null) {
			mOpenChatsView.onPause();
		}
		mOpenChatsView = (OpenChatsBubbleView) findViewById(R.id.popup);
		// The bubble background depends on orientation.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mOpenChatsView.setBackgroundDrawable(
					ThemesHelper.get_bg_conversation_bubble_openchats_land());
		} else {
			mOpenChatsView.setBackgroundDrawable(
					ThemesHelper.get_bg_conversation_bubble_openchats());
		}
		mOpenChatsView.setOpenChatsViewHelper(this);
		mOpenChatsView.setNewMessagesView(mNewMessagesIcon);

		mButtonCamera = (ImageButton) findViewById(R.id.button_camera);
		mButtonSmileys = (ImageView) findViewById(R.id.button_smileys);
		View smileysTouchView = findViewById(R.id.view_touch_smileys);
		smileysTouchView.setOnClickListener(this);
		// Taps on the wider touch strip show the smileys icon as pressed. Returning false lets the
		// click listener still fire.
		smileysTouchView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mButtonSmileys.setPressed(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mButtonSmileys.setPressed(false);
				}
 				return false;
			}
		});
		// The old badge view is reset before the field moves to the new layout's badge.
		if (mNewMessagesIcon != null) {
			mNewMessagesIcon.reset();
		}
		mNewMessagesIcon = (TotalNumNewMessagesTextView) findViewById(R.id.notif_new_messages);
		mNewMessagesAlert = (NewEventAlert) findViewById(R.id.new_messages_sign);
		// App settings such as the buzz toggles and the first-location flag are read from this
		// private preferences file.
		mPrefs = getSharedPreferences(PreferencesMenuActivity.PREFERENCES,
				Context.MODE_PRIVATE);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOptionsParentLayout = (RelativeLayout) findViewById(R.id.options_bar);

		mIsWritingImage = (ImageView) findViewById(R.id.is_writing);

		boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

		// In portrait, the options container and the writing indicator are placed under the header
		// in code.
		if (isPortrait) {
			RelativeLayout.LayoutParams optionParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			optionParams.addRule(RelativeLayout.BELOW, R.id.layout_nick);
			mOptionsParentLayout.setLayoutParams(optionParams);

			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			imageParams.addRule(RelativeLayout.BELOW, R.id.layout_nick);
			// 0xFFFFFFFF is the int -1, the value RelativeLayout.TRUE, which turns on the
			// ALIGN_PARENT_RIGHT rule.
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0xFFFFFFFF);
			mIsWritingImage.setLayoutParams(imageParams);
		}

		// The header avatar and attachments button are wired on every rebuild, while the rest of
		// the buttons are wired in setButtons.
		findViewById(R.id.button_attachments).setOnClickListener(this);
		findViewById(R.id.layout_nick_avatar).setOnClickListener(this);

		mParentView = findViewById(R.id.layout_move);

		applyTheme(orientation);

	}

	/**
	 * Closes the bubble and reverses its side effects: shadow removed, button deselected, alert
	 * resumed.
	 */
	private void hideOpenChats() {
		mOpenChatsView.hide();
		hideBlackShadow();
		mButtonOpenChats.setSelected(false);
		mNewMessagesAlert.onResume();
	}

	/**
	 * These only change the bubble's own visibility, without the shadow or alert side effects, and
	 * are used when restoring after rotation.
	 */
	private void setInvisibleOpenChats() {
		mOpenChatsView.setInvisible();
	}

	private void setVisibleOpenChats() {
		mOpenChatsView.setVisible();
	}

	/**
	 * Binds the input field. The keyboard's Send action sends a non-empty message and closes the
	 * smiley box. A hardware Enter or D-pad centre press clicks the send button when it is
	 * enabled. Both handlers consume the event, so Enter never adds a line break.
	 */
	private void setMessageInput() {
		mEditMessage = (EditText) findViewById(R.id.edit_message);
		mEditMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = false;
				// IME_ACTION_SEND is consumed even with an empty field, so the keyboard's default
				// action does not run.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (mEditMessage.getText().length() > 0) {
						sendCurrentMessage();
						hideSmileysBox();
					}
					result = true;
				}
				return result;
			}
		});
		mEditMessage.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Only ACTION_DOWN is checked, so each key press clicks once.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))) {
					if (mButtonSend.isEnabled()) {
						mButtonSend.performClick();
					}
					result = true;
				}
				return result;
			}
		});
		// Focus goes back to the input each time the window is rebuilt.
		mEditMessage.requestFocus();
	}

	/**
	 * Attaches click handling to the header and footer buttons and the bubble's list. Called at
	 * the end of the first gtokInit and again after rotation, because the views are new.
	 */
	private void setButtons() {
		mButtonSend.setOnClickListener(this);
		mButtonOpenChats.setOnClickListener(this);
		mButtonCamera.setOnClickListener(this);
		mButtonSmileys.setOnClickListener(this);
		mButtonOpenChatsHidden.setOnClickListener(this);
		// The transparent overlay over the chats button passes its pressed state to the visible
		// button. Returning false lets the click still go through.
		mButtonOpenChatsHidden.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mButtonOpenChats.setPressed(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mButtonOpenChats.setPressed(false);
				}
				return false;
			}
		});
		// Picking a chat in the bubble switches to it and closes the bubble. A
		// NullPointerException while resolving the id is swallowed, and changeChatTo then ignores
		// the null contact.
		mOpenChatsView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mIsInit) {
							Person contact = null;
							try {
								String contactId = mOpenChatsView
										.getItem(position).getReceiverId();
								contact = mContactList.getContact(contactId);
							} catch (NullPointerException e) {
							}
							changeChatTo(contact);
							hideOpenChats();
						}
					}

				});
		if (mPersonReceiver != null) {
			setBlockedLayout(mPersonReceiver.isBlocked());
		}

	}

	/**
	 * Sets up the conversation list: stacked from the bottom so the newest message is at the
	 * bottom next to the input, and bound to the adapter. Item clicks go to the row's main
	 * content: image, video link, voice note or links in the text.
	 */
	private void setList() {
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnCreateContextMenuListener(this);
		// Transcript mode ALWAYS_SCROLL is used below SDK 8 and DISABLED from SDK 8 on.
		if (GtokApplication.SDK_INT < 8) {
			list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		} else {
			list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		}
		list.setStackFromBottom(true);
		// The adapter is given the list view as well as being set as its adapter.
		mAdapterConv.setList(list);
		list.setAdapter(mAdapterConv);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, final long id) {
				// Before initialisation the adapter data cannot be trusted, so clicks are ignored.
				if (!mIsInit) {
					return;
				}

				ConversationListAdapter.ViewHolder tag = (ConversationListAdapter.ViewHolder) view
						.getTag();
				// A row view without a ViewHolder tag gets no action.
				if (tag == null) {// The user touched the list view
									// empty space...
					return;
				}

				// The checks run in a fixed order: a visible image, then a video link id, then a
				// visible voice control. The first match handles the tap.
				if (tag.image != null
						&& tag.image.getVisibility() == View.VISIBLE) {
					tag.image.performClick();
					return;
				}

				if (tag.linkId != null) {
					launchVideoDialog(tag.linkId);
					return;
				}

				if (tag.voice != null && tag.voice.getVisibility() == View.VISIBLE) {
					tag.voice.performClick();
					return;
				}

				// For plain text rows, a temporary TextView is linkified only to collect the URLs
				// it contains.
				TextView text = new TextView(ConversationActivity.this);
				text.setText(mAdapterConv.getText(position));
				text.setAutoLinkMask(Linkify.ALL);
				Linkify.addLinks(text, Linkify.ALL);
				final URLSpan[] urls = text.getUrls();
				// No links means no action, one link opens straight away, and several links open a
				// chooser dialog.
				if (urls.length == 0) {
					return;
				}

				if (urls.length == 1) {
					final Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urls[0].getURL()));
					startActivity(myIntent);
					return;
				}

				final String[] items = new String[urls.length];

				for (int i = 0; i < urls.length; i++) {
					items[i] = urls[i].getURL();
				}

				SpiralListDialog dialog = new SpiralListDialog(
						ConversationActivity.this, R.string.choose_link,
						items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								final Intent myIntent = new Intent(
										android.content.Intent.ACTION_VIEW,
										Uri.parse(items[which]));

								startActivity(myIntent);

							}
						});
				dialog.show();

			}
		});
	}

	/**
	 * Click dispatcher for the buttons wired with setOnClickListener(this). Send, open chats and
	 * camera are ignored until mIsInit is true.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.button_send) {
			if (mIsInit) {
			sendCurrentMessage();
			hideSmileysBox();
			}
		} else if (v.getId() == R.id.button_chat_list  || v.getId() ==  R.id.button_chat_list_over) {
			// The visible chats button and its transparent overlay both toggle the bubble.
			if (mIsInit) {
				toggleOpenChats();
			}
		} else if (v.getId() == R.id.button_video) {
			requestCameraVideo();
		} else if (v.getId() == R.id.button_voice) {
			onVoiceClick(v);
		} else if (v.getId() == R.id.button_gallery) {
			onGalleryClick(v);
		} else if (v.getId() == R.id.button_attachments) {
			toggleAttachmentsBar();
		} else if (v.getId() == R.id.layout_nick_avatar) {
			onNickClick();
		} else if (v.getId() == R.id.button_camera) {
			if (mIsInit) {
				requestCameraPhoto();
			}
		} else if (v.getId() == R.id.button_smileys
				|| v.getId() == R.id.view_touch_smileys) {
			onSmileyClick(v);
		}
	}

	/**
	 * Opens the group invite chooser and then closes the attachments bar.
	 */
	private void onAddContactsGroupChatClick() {
		ChooseFriendsDialog.inviteToGroupChat(this, mPersonReceiver, false, null);
		toggleAttachmentsBar();
	}

	/**
	 * Inflates option_bar_send into mOptionsParentLayout and applies the theme's icons and
	 * backgrounds to its buttons. The file button is shown only when the application supports file
	 * transfer.
	 */
	private View createAttachmentsBar() {
		// When inflate is given a non-null root, the layout is attached to that root and the root
		// itself is returned, so attachmentsBar here is mOptionsParentLayout.
		View attachmentsBar = mInflater.inflate(R.layout.option_bar_send,
				mOptionsParentLayout);

		attachmentsBar.findViewById(R.id.options_bar_send)
				.setBackgroundDrawable(ThemesHelper.get_bg_conversation_attachments());
		// If any theme drawable lookup throws, the remaining buttons keep the look from the
		// layout.
		try {
			((ImageButton) attachmentsBar.findViewById(R.id.button_video))
					.setImageDrawable(ThemesHelper.get_ic_conversation_header_video());
			((ImageButton) attachmentsBar.findViewById(R.id.button_gallery))
					.setImageDrawable(ThemesHelper.get_ic_conversation_header_gallery());
			((ImageButton) attachmentsBar.findViewById(R.id.button_voice))
					.setImageDrawable(ThemesHelper.get_ic_conversation_header_audio());
			((ImageButton) attachmentsBar.findViewById(R.id.button_location))
					.setImageDrawable(ThemesHelper.get_ic_conversation_header_geolocation());
			((ImageButton) attachmentsBar.findViewById(R.id.button_file))
					.setImageDrawable(ThemesHelper.get_ic_conversation_header_file());

			((ImageButton) attachmentsBar.findViewById(R.id.button_video))
					.setBackgroundDrawable(ThemesHelper.get_button_more_options());
			((ImageButton) attachmentsBar.findViewById(R.id.button_gallery))
					.setBackgroundDrawable(ThemesHelper.get_button_more_options());
			((ImageButton) attachmentsBar.findViewById(R.id.button_voice))
					.setBackgroundDrawable(ThemesHelper.get_button_more_options());
			((ImageButton) attachmentsBar.findViewById(R.id.button_location))
					.setBackgroundDrawable(ThemesHelper.get_button_more_options());
			((ImageButton) attachmentsBar.findViewById(R.id.button_file))
					.setBackgroundDrawable(ThemesHelper.get_button_more_options());
		} catch (Exception e) {
		}

		if (mApp.supportsFileTransfer()) {
			attachmentsBar.findViewById(R.id.button_file).setVisibility(
					View.VISIBLE);
		}
		return attachmentsBar;
	}

	/**
	 * Without animation, the bar is built and shown at once; this is used to restore it after
	 * rotation. With animation, it just toggles open when it is not already out.
	 */
	private void showAttachmentsBar(boolean anim) {

		if (!anim) {
			createAttachmentsBar();
			mOptionsParentLayout.setVisibility(View.VISIBLE);

			findViewById(R.id.button_attachments).setSelected(true);
		} else {
			if (!mAttachmentsBarOut) {
				toggleAttachmentsBar();
			}
		}
	}

	/**
	 * Puts the options bar back in its remembered state without animation, after rotation.
	 */
	private void restoreOptionsMenu() {
		if (mIsOptionsMenuOut) {
			showOptionsMenu(false);
		} else {
			hideOptionsMenu(false);
		}
	}

	/**
	 * Takes the popups out of the old main_layout before the content view is replaced, so they can
	 * be added to the new one.
	 */
	private void removeAttachmentViewsFromOldParent() {
		ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);

		if (mVideoLayout != null) {
			parent.removeView(mVideoLayout);
		}

		if (mAudioRecorderLayout != null) {
			parent.removeView(mAudioRecorderLayout);
		}

		if (mAudioDisplayLayout != null) {
			parent.removeView(mAudioDisplayLayout);
		}
	}

	/**
	 * Rotation is handled here without recreating the activity. The state held in the old views is
	 * captured first: draft text, bubble visibility, badge text and visibility, and the overlay.
	 * The window is then rebuilt, and every panel is restored from its flag. The panels' animation
	 * flags are reset, because animations started on the old views will not finish.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Must run before setConversationWindow, while findViewById still returns the old
		// main_layout.
		removeAttachmentViewsFromOldParent();
		// The draft is copied out of the old EditText, because setConversationWindow binds a new
		// one.
		String textWritten = mEditMessage.getText().toString();
		boolean openChatsVisible = false;
		if (mOpenChatsView.getVisibility() == View.VISIBLE) {
			openChatsVisible = true;
		}
		// The old bubble is hidden, and its visibility is restored on the new bubble further down.
		mOpenChatsView.setInvisible();
		CharSequence textNewMessages = mNewMessagesIcon.getText();
		int visibilityNewMessages = mNewMessagesIcon.getVisibility();
		// getOverlayView looks the view up by id, so here it still returns the old layout's
		// overlay. setOverlayVisibility later moves its contents to the new one.
		final OverlayView overlay = getOverlayView();
		if (mNewMessagesIcon != null) {
			mNewMessagesIcon.reset();
		}
		if (mNewMessagesAlert != null) {
			mNewMessagesAlert.onPause();
		}
		// From here on, every view field points into the new layout.
		setConversationWindow();
		// The adapter is created at this point if it does not exist yet.
		if (mAdapterConv == null) {
			mAdapterConv = new ConversationListAdapter(this, mBuffer,
					this.getListView());
		}
		// The adapter is paused and resumed around setList, which re-attaches it to the new list.
		mAdapterConv.onPause();
		setList();
		mAdapterConv.onResume();
		setButtons();
		updateHeader();
		// clearFocus then requestFocus makes the new field take focus again after the text is set.
		mEditMessage.setText(textWritten);
		mEditMessage.clearFocus();
		mEditMessage.requestFocus();

		// Brings the new layout in line with the attachments bar flag: the bar is built when it
		// should be out but is missing, and removed when it should be hidden but is present.
		View attachmentsBar = findViewById(R.id.options_bar_send);

		if (mAttachmentsBarOut && attachmentsBar == null) {

			showAttachmentsBar(false);

		} else if (!mAttachmentsBarOut && attachmentsBar != null) {

			mOptionsParentLayout.removeView(attachmentsBar);
			findViewById(R.id.button_attachments).setSelected(false);

		}

		// The options bar goes back to its remembered state without animation.
		restoreOptionsMenu();

		mOpenChatsView.setNoCountPerson(mPersonReceiver);

		if (openChatsVisible) {
			setVisibleOpenChats();
		} else {
			setInvisibleOpenChats();
		}

		// An open smiley box is added to the new layout and made visible at once, with no slide.
		if (mIsSmileyBoxOpen) {
			addSmileyBox(null);
			mSmileyBox.setVisibility(View.VISIBLE);
		} else {
			removeSmileyBox();
		}
		
		// launchVideoDialog builds a new popup for the same id, replacing mVideoLayout.
		if (mVideoLayout != null) {
			launchVideoDialog((String) mVideoLayout.getTag());
		}

		// Moves a visible photo preview or full-screen image onto the new overlay.
		setOverlayVisibility(overlay);

		// An open recorder or player is moved into the new layout and told the new orientation.
		changeAudioAttachmentsOrientation();

		// Animations on the old views will never call their end handlers, so these flags are
		// cleared here; otherwise displayImage would stay blocked.
		mIsAnimatingThumbnailFadeIn = false;
		mIsAnimatingHideOverlay = false;
		mIsAnimatingImage = false;

		setConnectionBar();

		// The badge is bound again after the rebuild, and its captured text and visibility are
		// written back.
		mNewMessagesIcon = (TotalNumNewMessagesTextView) findViewById(R.id.notif_new_messages);
		mNewMessagesIcon.setText(textNewMessages);
		mNewMessagesIcon.setVisibility(visibilityNewMessages);
		mNewMessagesIcon.setConversationCollection(mConversations,
				mPersonReceiver);
		mNewMessagesAlert = (NewEventAlert) findViewById(R.id.new_messages_sign);
		initNewMessagesAlert();

		int orientation = getResources().getConfiguration().orientation;
		applyTheme(orientation);

		// Sets the shadow, button state and alert to match the restored bubble.
		setOpenChatsAuxViewsVisibility(openChatsVisible);
		
		// Restores the location UI: the retry view if the last attempt failed, the spinner if a
		// search is still running, and neither otherwise.
		if (mIsLoadingLocation) {
			if (mIsRetryLocation) {
				hideLoadingLocation();
				showLocationRetry();
			} else {
				hideLocationRetry();
				showLoadingLocation();
			}
		} else {
			hideLoadingLocation();
		}
	}

	/**
	 * Moves whichever audio popup is open into the new layout and passes it the new orientation.
	 * If both exist, only the recorder is handled.
	 */
	private void changeAudioAttachmentsOrientation() {
		ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
		if (mAudioRecorderLayout != null) {
			if (mAudioRecorderLayout.getParent() != null) {
				((ViewGroup) mAudioRecorderLayout.getParent())
						.removeView(mAudioRecorderLayout);
			}

			mAudioRecorderLayout.changeOrientation(getResources()
					.getConfiguration().orientation);
			parent.addView(mAudioRecorderLayout);
		} else if (mAudioDisplayLayout != null) {
			if (mAudioDisplayLayout.getParent() != null) {
				((ViewGroup) mAudioDisplayLayout.getParent())
						.removeView(mAudioDisplayLayout);
			}
			mAudioDisplayLayout.changeOrientation(getResources()
					.getConfiguration().orientation);
			parent.addView(mAudioDisplayLayout);
		}
	}

	/**
	 * Has the alert ignore messages from the current receiver, then resumes it.
	 */
	private void initNewMessagesAlert() {
		if (mPersonReceiver != null && mNewMessagesAlert != null) {
			mNewMessagesAlert.setIgnoredContact(mPersonReceiver);
			mNewMessagesAlert.onResume();
		}
	}

	/**
	 * Inflates the conversation layout and caches its root view for this orientation.
	 */
	private void setViewFromResource(int orientation) {
		// On any Exception the layout is inflated once more, after a gc and runFinalization. A
		// second failure is not caught.
		try {
			setContentView(R.layout.activity_conversation);
		} catch (Exception e) {
			System.gc();
			System.runFinalization();
			System.gc();
			Log.d(TAG, "Out of memory, trying again...");
			setContentView(R.layout.activity_conversation);
		}
		// Only the cache for the current orientation is filled, so each orientation is inflated at
		// most once.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mViewLandscape = findViewById(R.id.main_layout);
		} else {
			mViewPortrait = findViewById(R.id.main_layout);
		}
	}
	
	/**
	 * Applies the current theme's drawables to the header, footer and buttons. Portrait and the
	 * other orientation use different button backgrounds.
	 */
	private void applyTheme(int orientation) {
		boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

		((ImageView) findViewById(R.id.button_smileys))
				.setImageDrawable(ThemesHelper.get_ic_smileys());
		((ImageView) findViewById(R.id.options_expand_indicator))
				.setImageDrawable(ThemesHelper
						.get_ic_conversation_menu_contracted());
		((ImageView) findViewById(R.id.bg_send_left_corner))
				.setImageDrawable(ThemesHelper
						.get_bg_conversation_footer_layout_left());
		((ImageView) findViewById(R.id.bg_send_right_corner))
				.setImageDrawable(ThemesHelper
						.get_bg_conversation_footer_layout_right());
		findViewById(R.id.bg_send_middle).setBackgroundDrawable(
				ThemesHelper.get_bg_conversation_footer_layout_middle());

		findViewById(R.id.pattern_whole).setBackgroundDrawable(
				ThemesHelper.get_bg_friendlist_header_middle());

		((ImageView) findViewById(R.id.left_corner))
				.setImageDrawable(ThemesHelper.get_bg_friendlist_header_left());
		((ImageView) findViewById(R.id.right_corner))
				.setImageDrawable(ThemesHelper.get_bg_friendlist_header_right());
		findViewById(R.id.layout_nick_avatar).setBackgroundDrawable(
				ThemesHelper.get_button_conversation_nick());

		mEditMessage.setBackgroundDrawable(
				ThemesHelper.get_input_conversation());
		mButtonSend.setBackgroundDrawable(
				ThemesHelper.get_button_conversation_footer_send());

		ImageView buttonAttachments = (ImageView) findViewById(R.id.button_attachments);
		// In portrait the header buttons use left, middle and right segment backgrounds. Otherwise
		// they use the side-column (_land) variants.
		if (isPortrait) {
			buttonAttachments.setBackgroundDrawable(
					ThemesHelper.get_button_conversation_header_left());
		} else {
			buttonAttachments.setBackgroundDrawable(
					ThemesHelper.get_button_conversation_header_bottom_land());
		}
		buttonAttachments.setImageDrawable(
				ThemesHelper.get_ic_conversation_header_attachments());

		ImageView buttonCamera = (ImageView) findViewById(R.id.button_camera);
		if (isPortrait) {
			buttonCamera.setBackgroundDrawable(ThemesHelper
					.get_button_conversation_header_middle());
		} else {
			buttonCamera.setBackgroundDrawable(ThemesHelper
					.get_button_conversation_header_middle_land());
		}

		buttonCamera.setImageDrawable(
				ThemesHelper.get_ic_conversation_header_camera());

		View buttonOpenchats = findViewById(R.id.button_chat_list);
		if (isPortrait) {
			buttonOpenchats.setBackgroundDrawable(
					ThemesHelper.get_button_conversation_header_right());
		} else {
			buttonOpenchats.setBackgroundDrawable(
					ThemesHelper.get_button_conversation_header_top_land());
		}

		ImageView iconOpenchats = (ImageView) findViewById(R.id.image_open_chats);
		iconOpenchats.setImageDrawable(
				ThemesHelper.get_ic_conversation_header_openchats());

		mNewMessagesAlert.setBackgroundDrawable(ThemesHelper
				.get_ic_conversation_new_message_alert());

		if (!isPortrait) {
			mIsWritingImage.setImageDrawable(ThemesHelper
					.get_ic_conversation_writing_land());
		} else {
			mIsWritingImage.setImageDrawable(
					ThemesHelper.get_ic_conversation_writing());
		}
		View layoutAd = findViewById(R.id.layout_ad);
		if (layoutAd != null) {
			if (isPortrait) {
				layoutAd.setBackgroundDrawable(
						ThemesHelper.get_bg_conversation_ad());
			} else {
				layoutAd.setBackgroundDrawable(
						ThemesHelper.get_bg_header_ad_land());
			}
		}

		View openchat = findViewById(R.id.buttons_right_layout);
		if (openchat != null) {
			openchat.setBackgroundDrawable(
					ThemesHelper.get_bg_conversation_open_chats_land());
		}
		
		// Below SDK 11, or without hardware acceleration, the list and root get a solid
		// background.
		if ((GtokApplication.SDK_INT <= 10
				|| !getListView().isHardwareAccelerated())) {
			setListBackgroundOpaque();
		}
	}

	private void setBlockedLayout(boolean blocked) {
	}

	/**
	 * Empties the conversation on screen and queues deletion of its stored log. The database work
	 * runs later from the shared request queue; its failures, like failures removing single items,
	 * are swallowed.
	 */
	private void clearChat() {
		if (mAdapterConv != null) {
			if (mBuffer != null) {
				// Items are removed from last to first, so removing one does not shift the indices
				// still to be removed.
				for (int i = mBuffer.size() - 1; i >= 0; i--) {
					try {
						mBuffer.remove(i);
					} catch (Exception e) {
					}
				}
			}
			mAdapterConv.clear();
			Runnable eraseChat = new Runnable() {
				public void run() {
					try {
						mApp.getDBContacts()
								.removeLogEntry(
										mApp.getContactListInstance().getHost()
												.getId(), mIdReceiver, true);
					} catch (Exception e) {
					}

				}
			};
			// The erase runnable is queued to run later, outside this call.
			GtokApplication.getDBRequestsQueueInstance().put(eraseChat);
		}
	}

	public void launchFriendRequestDialog() {
	}

	/**
	 * Opens the application's own file manager with the GET_FILE action. The chosen file comes
	 * back under REQUEST_FILE.
	 */
	private void launchSendFileDialog() {
		Intent intent = new Intent(this, mApp
				.getFileManagerActivityClass());
		intent.setAction(GET_FILE);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		// Start the Intent
		startActivityForResult(intent, REQUEST_FILE);
	}

	/**
	 * Sends a buzz to the receiver, at most once every NUDGE_THRESHOLD ms. For example, with the
	 * last buzz at t = 1000, a try at t = 4000 (3000 ms later) only shows the wait toast, while a
	 * try at t = 7000 (6000 ms later) sends. Any exception, such as a missing buffer, is printed
	 * and swallowed.
	 */
	public void buzzAndSendBuzz() {
		try {
			GtokChat chat = mBuffer.getChat();
			if (chat != null) {
				// mLastNudge is updated only when a buzz is actually sent; a refused attempt does
				// not restart the wait.
				if (System.currentTimeMillis() - mLastNudge > NUDGE_THRESHOLD) {
					mLastNudge = System.currentTimeMillis();
					chat.sendBuzz(mIdReceiver, false);
				} else {
					Toast.makeText(
							this,
							"You've sent one nudge in the last 5 seconds. Please wait",
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tapping the header toggles the options bar, and the direction of the toggle is recorded
	 * first.
	 */
	private void onNickClick() {
		if (mIsOptionsMenuOut) {
			FlurryHelper.onOptionsMenuClose("Conversation", "Click", GtokApplication.currentTheme);
		} else {
			FlurryHelper.onOptionsMenuOpen("Conversation", "Click", GtokApplication.currentTheme);
		}
		toggleOptionsMenu();
	}

	/**
	 * Opens the profile dialog for the current receiver id.
	 */
	protected void onAvatarClick() {
		if (mIdReceiver != null) {
			GoChatTools.launchProfileDialog(this, mIdReceiver);

		}
	}

	/**
	 * Always true, so the bubble helper treats an empty open chats list as something to hide.
	 */
	public boolean hideOpenChatsWhenEmpty() {
		return true;
	}

	/**
	 * Looked up by id on every call, so after a rotation it returns the new layout's overlay.
	 */
	public OverlayView getOverlayView() {
		return (OverlayView) findViewById(R.id.overlay);
	}

	/**
	 * Shows and brings forward the new overlay, then clears the old one without animation.
	 */
	private void switchOverlays(OverlayView currentOverlay, OverlayView oldOverlay) {
		currentOverlay.setVisibility(View.VISIBLE);

		currentOverlay.setClickable(true);

		currentOverlay.bringToFront();

		hideListViewOverlay(oldOverlay);
	}

	/**
	 * Moves what a visible old overlay showed onto the current one after rotation. A full-screen
	 * zoom view is rebuilt with the same drawable on a black background. A sized preview image is
	 * rebuilt through updateOverlay, with the controls added without animation. Anything else,
	 * such as a loading-only overlay, is hidden on both.
	 */
	private void setOverlayVisibility(OverlayView overlay) {
		OverlayView currentOverlay = getOverlayView();
		if (overlay.getVisibility() == View.VISIBLE) {
			ImageView image = (ImageView) overlay.findViewById(R.id.image);

			currentOverlay.removeAllViews();
			if (mMultiTouchZoomView != null) {
				ImageView newView = getNewMultitouchZoomImage();
				newView.setImageDrawable(mMultiTouchZoomView.getDrawable());
				newView.setBackgroundColor(0xFF000000);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				currentOverlay.addView(newView, params);
				switchOverlays(currentOverlay, overlay);
				mMultiTouchZoomView = newView;
				currentOverlay.bringToFront();
				return;
			} else if (image != null) {
				String id = (String) image.getTag();
				Drawable drawable = image.getDrawable();

				int windowHeight = getWindowHeight();
				int windowWidth = getWindowWidth();

				switchOverlays(currentOverlay, overlay);
				updateOverlay(drawable, id, 0, false);

				// -1 is passed for the image's right and bottom edges here.
				setControlButtons(currentOverlay, windowWidth, windowHeight, -1,
						-1, false, GoChatShareTools.extractID(id));

				return;
			} else {
				hideListViewOverlay(currentOverlay);
				hideListViewOverlay(overlay);
			}
		}
	}

	/**
	 * Uses the laid-out height of main_layout. Before layout it is 0, and the display height minus
	 * 25 dp is used instead. For example, 1280 − 50 = 1230 px at density 2.
	 */
	public int getWindowHeight() {
		int height = findViewById(R.id.main_layout).getHeight();
		if (height == 0) {
			height = getWindowManager().getDefaultDisplay().getHeight()
					- Math.round(25.0F * GtokApplication.scaleDensity);
		}
		return height;
	}

	/**
	 * Same idea as the height: the full display width is used until main_layout has been laid out.
	 */
	public int getWindowWidth() {
		int width = findViewById(R.id.main_layout).getWidth();
		if (width == 0) {
			width = getWindowManager().getDefaultDisplay().getWidth();
		}
		return width;
	}

	/**
	 * Applies a download result straight away, or queues it to run when the photo zoom animation
	 * ends. A direct update also discards any queued one.
	 */
	private void postUpdateOverlay(final GtokService.DownloadImageUpdate update) {
		if (!mIsAnimatingImage) {
			updateOverlay(update);
			mOnAnimationOverlayFinished = null;
		} else {
			mOnAnimationOverlayFinished = new Runnable() {
				@Override
				public void run() {
					updateOverlay(update);
				}
			};
		}
	}

	/**
	 * Handles a finished full-image download for the overlay. A null bitmap means failure and the
	 * overlay fades away, delayed until the zoom animation ends if one is running. If the overlay
	 * has no preview image yet, a sized preview is built from the bitmap and the child view at
	 * index 1 is removed. Otherwise the existing image view gets the new bitmap. A quality 1
	 * update also shows the control buttons.
	 */
	private void updateOverlay(final GtokService.DownloadImageUpdate update) {
		Bitmap image = update.bitmap;
		if (image == null) {
			/*
			 * The image could not be downloaded, so the loading overlay is
			 * hidden.
			 */
			if (!mIsAnimatingImage) {
				animHideListViewOverlay();
			} else {
				mOnAnimationOverlayFinished = new Runnable() {
					@Override
					public void run() {
						animHideListViewOverlay();
						mOnAnimationOverlayFinished = null;
					}
				};
			}

		} else {
			// The overlay is looked up again, because it may belong to a new layout after a
			// rotation.
			OverlayView overlay = getOverlayView();
			if (overlay != null) {
				ImageView imageView = (ImageView) overlay.findViewById(R.id.image);
				if (imageView == null) {/*
										 * There was no thumbnail preview, so we
										 * remove loading
										 */
					BitmapDrawable drawable = new BitmapDrawable(image);
					updateOverlay(drawable, update.id, update.quality, false);
					try {
						// Failure to remove the view at index 1 is only logged; the preview is
						// shown either way.
						overlay.removeViewAt(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (update.quality == 1) {
						showButtons((RelativeLayout) overlay
								.findViewById(R.id.photo_display_options));
					}
				} else {
					imageView.setImageBitmap(image);
					if (update.quality == 1) {
						showButtons((RelativeLayout) overlay
								.findViewById(R.id.photo_display_options));
					}
				}
			}

		}

	}

	/**
	 * Builds the centred photo preview inside the overlay, sized to fit the screen. The padding is
	 * 10 / THUMBNAIL_SIZE_DIP of the longer side. getScaleFactor computes the scale for the padded
	 * size, and that scale applies to the image and padding together. Only a quality 1 call with
	 * loadingUpdate false clears mLoadingPhotoId and shows the controls; the loading placeholder
	 * passes loadingUpdate true so the download is still awaited.
	 */
	public void updateOverlay(Drawable image, String id, int quality,
			boolean loadingUpdate) {
		int screenWidth = getWindowWidth();
		int screenHeight = getWindowHeight();

		// Intrinsic sizes are the drawable's own pixel size. Drawables without one report -1.
		int width = Math.round(image.getIntrinsicWidth());
		int height = Math.round(image.getIntrinsicHeight());

		float paddingFactor = (float) (10.0 / (ThumbnailHelper.THUMBNAIL_SIZE_DIP * 1.0));
		int padding = 0;

		// The padding follows the longer side, so portrait and landscape photos get proportionally
		// the same frame.
		if (width < height) {
			padding = Math.round((height * paddingFactor));
		} else {
			padding = Math.round((width * paddingFactor));
		}

		// The fit is computed for the padded size, so the frame, not just the image, fits on
		// screen.
		float scaleFactor = getScaleFactor(height + (2 * padding), width
				+ (2 * padding), screenHeight, screenWidth);

		height = Math.round(scaleFactor * height);
		width = Math.round(scaleFactor * width);
		padding = Math.round(padding * scaleFactor);

		RelativeLayout container = new RelativeLayout(this);

		ImageView imageView = new ImageView(this);
		imageView.setId(R.id.image);
		imageView.setTag(id);
		imageView.setImageDrawable(image);
		// A touch on the image while the control buttons are visible clicks the full-screen
		// button, so tapping the photo enlarges it.
		imageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						View restore = findViewById(R.id.button_full_screen);
						if (findViewById(R.id.control_buttons).getVisibility() == View.VISIBLE) {
							restore.performClick();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					result = true;
				}
				return result;
			}

		});

		RelativeLayout imageFrame = new RelativeLayout(this);
		imageFrame.setId(R.id.frame);
		imageFrame.setBackgroundResource(R.drawable.gochat_bg_photo_conv);
		imageFrame.setGravity(Gravity.CENTER);

		// The image sits inside its frame with 2 px to spare on each side (width + 4, height + 4).
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width + 4, height + 4);
		imageFrame.addView(imageView, params);
		// The frame is normally 12 px smaller than image plus padding. The size is left unchanged
		// for a tall image on a wide screen, or below SDK 14.
		int padding2 = -12;
		if ((screenWidth > screenHeight) && height > width
				|| GtokApplication.SDK_INT < 14) {
			padding2 = 0;
		}

		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
				width + (padding * 2) + padding2, height + (padding * 2)
						+ padding2);

		container.addView(imageFrame, frameParams);
		container.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// If the overlay cannot take the container, the error is logged and the preview is
		// missing.
		try {
			getOverlayView().addView(container, containerParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (quality == 1 && !loadingUpdate) {
			mLoadingPhotoId = null;
			showButtons((RelativeLayout) findViewById(R.id.photo_display_options));
		}

	}

	/**
	 * Entry point for tapping a photo thumbnail. It does nothing while any overlay animation runs.
	 * If hiding the keyboard actually closed it, the animation waits 300 ms so positions are
	 * measured after the layout settles.
	 */
	public void displayImage(final ConversationListAdapter.ViewHolder tag,
			final int position) {

		if (!mIsAnimatingImage && !mIsAnimatingHideOverlay
				&& !mIsAnimatingThumbnailFadeIn) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			int delay = 0;
			// hideSoftInputFromWindow returns true only when the keyboard was really shown and is
			// now hidden.
			if (imm.hideSoftInputFromWindow(tag.image.getWindowToken(), 0)) {
				delay = 300;
			}
			GtokApplication.getInstance().postRunnable(new Runnable() {

				public void run() {
					displayImageAnimation(tag, position);
				}

			}, delay);
		}
	}

	/**
	 * Animates a thumbnail out of its message row to the screen centre, then starts the full-size
	 * download. The thumbnail first rotates back to upright and moves down out of its clip. If it
	 * began in the upper part of the screen, that same move takes it straight to the centre;
	 * otherwise a second move brings it up. A zoom to fit the screen follows, and the controls
	 * appear as the zoom starts. The row's own thumbnail is hidden while the overlay shows and
	 * fades back when the overlay goes.
	 */
	private void displayImageAnimation(
			final ConversationListAdapter.ViewHolder tag, final int position) {
		// Set first, so displayImage, postUpdateOverlay and onKeyDown all see the animation as
		// running.
		mIsAnimatingImage = true;

		final int imageHeight = tag.image.getHeight();

		final int screenWidth = getWindowWidth();
		final int screenHeight = getWindowHeight();

		int imageWidth = tag.image.getWidth();
		int middlePointX = imageWidth / 2;
		int middlePointY = imageHeight / 2;

		int translateDownPx = 0;

		// Window coordinates of the thumbnail and its clip, before the overlay offset is taken off
		// further down.
		int[] location = new int[2];
		int[] locationClip = new int[2];
		final OverlayView overlay = getOverlayView();

		// This tag identifies which photo the row showed. The fade-back runnable compares it,
		// because list rows are recycled for other messages.
		final ThumbnailHelper.ThumbnailTag thumbnailTag = (ThumbnailHelper.ThumbnailTag) tag.image.getTag();

		tag.image.getLocationInWindow(location);
		tag.clip.getLocationInWindow(locationClip);
		// Anything left from an earlier preview is removed before the clip layout is added.
		overlay.removeAllViews();

		/*
		 * Image thumbnail fade in animation
		 */
		final Runnable animationThumbnail = new Runnable() {
			@Override
			public void run() {
				// The thumbnail fades back only if the row still shows the same photo; a recycled
				// row holding another message stays as it is.
				if (tag.image.getTag().equals(thumbnailTag)) {
					mIsAnimatingThumbnailFadeIn = true;
					Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(ANIM_DURATION_PHOTO_FADEIN);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							tag.image.clearAnimation();
							mIsAnimatingThumbnailFadeIn = false;
						}
					});
					tag.image.setVisibility(View.VISIBLE);
					tag.image.startAnimation(anim);
				}
			}
		};

		// Runs when the overlay becomes GONE, that is, when the preview closes.
		overlay.addOnVisibilityGoneCallback(animationThumbnail);

		overlay.setVisibility(View.VISIBLE);
		
		overlay.addOnDestroyCallback(new Runnable() {

			@Override
			public void run() {
				FlurryHelper.endOpenAttachmentReport("img");
			}
		});

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The animated copy of the clip and thumbnail lives in this layout, added to the overlay.
		RelativeLayout clipLayout = (RelativeLayout) inflater.inflate(
				R.layout.clip_image, null);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// By default the first move goes down by the clip's height, clearing the paperclip
		// graphic.
		translateDownPx = tag.clip.getHeight();

		overlay.addView(clipLayout, params);
		overlay.setClickable(true);

		// The originals are hidden so only the animated copies are seen.
		tag.image.setVisibility(View.INVISIBLE);
		tag.clip.setVisibility(View.INVISIBLE);

		int[] locationAux = new int[2];
		((ImageView) clipLayout.findViewById(R.id.image_clip))
				.getLocationInWindow(locationAux);

		int screenHeightOffset = locationAux[1];

		// The overlay's top offset is subtracted, so the window coordinates become positions
		// inside the overlay.
		location[1] -= screenHeightOffset;
		locationClip[1] -= screenHeightOffset;

		final ImageView clip = (ImageView) clipLayout
				.findViewById(R.id.image_clip);
		clip.setImageDrawable(tag.clip.getDrawable());

		// Left and top padding place the clip copy exactly over the original clip.
		clip.setPadding(locationClip[0] + tag.clip.getPaddingLeft(),
				locationClip[1], 0, 0);

		ImageView image = (ImageView) clipLayout.findViewById(R.id.button_image);
		image.setImageDrawable(tag.image.getDrawable());

		image.setPadding(tag.image.getPaddingLeft(), 0,
				tag.image.getPaddingRight(), tag.image.getPaddingBottom());

		// The copy carries the row's link id as its tag.
		image.setTag(tag.linkId);

		// AnimationSet(true) makes all parts share one interpolator, and their start offsets run
		// them one after another.
		AnimationSet anim = new AnimationSet(true);
		// Rotates from 0 by minus the row's tilt angle, around the image centre, which cancels the
		// tilt the thumbnail was drawn with.
		Animation rotate = new RotateAnimation(0, ThumbnailHelper
				.getRotationAngle(position) * (-1), middlePointX, middlePointY);
		rotate.setDuration(ANIM_DURATION_PHOTO_SCALE);

		anim.addAnimation(rotate);

		// Example with screenHeight 1200 and imageHeight 200: the limit is 600 − 100 = 500. A
		// thumbnail at y 100 with a 50 px clip gives 150 < 500, so it goes straight to the centre:
		// translateDownPx = 600 − 100 − 100 = 400, with no second move.
		boolean hasToMoveUp = true;
		if (location[1] + tag.clip.getHeight() < screenHeight / 2
				- imageHeight / 2) {
			translateDownPx = screenHeight / 2 - location[1] - imageHeight / 2;
			hasToMoveUp = false;
		}

		// The horizontal distance to the centre, less 1 px. For example, screen width 720,
		// thumbnail at x 40, width 200: 360 − 140 − 1 = 219.
		int diffX = ((screenWidth / 2) - (location[0] + (imageWidth / 2))) - 1;
		Animation moveDown;
		// Only the direct-to-centre case moves sideways in this first move. Otherwise the sideways
		// part is done by moveUp.
		moveDown = new TranslateAnimation(location[0], location[0]
				+ (hasToMoveUp ? 0 : diffX), location[1], location[1]
				+ translateDownPx);
		moveDown.setDuration(ANIM_DURATION_PHOTO_DOWN);
		moveDown.setFillAfter(true);
		anim.addAnimation(moveDown);

		// The zoom is sized from the stored thumbnail plus a 20 px frame, not from the on-screen
		// view.
		ThumbnailHelper.ThumbnailInfo thumbInfo = GtokApplication.getInstance().mService
				.getThumbnailHelper().getThumbnail(thumbnailTag.id,
						thumbnailTag.rotationAngle);

		int height;
		int width;

		if (thumbInfo != null) {
			height = thumbInfo.height + 20;
			width = thumbInfo.width + 20;
		} else {
			// Without stored info, a size of THUMBNAIL_SIZE_DIP + 20 with a 3:4 width-to-height
			// ratio is assumed, swapped to landscape when the thumbnail view is wider than tall.
			height = ThumbnailHelper.THUMBNAIL_SIZE_DIP + 20;
			width = (int) Math.round((ThumbnailHelper.THUMBNAIL_SIZE_DIP + 20)
					* 3 / 4.0);
			if (imageWidth > imageHeight) {
				int aux = width;
				width = height;
				height = aux;
			}
		}

		float scaleFactor = getScaleFactor(height, width, screenHeight,
				screenWidth);

		// The vertical distance from the image centre after the first move to the screen centre.
		int diffY = (screenHeight / 2)
				- (location[1] + imageHeight / 2 + translateDownPx);

		Animation moveUp;
		// The second move starts after the first (400 ms offset). setFillBefore(false) keeps it
		// from being applied before it starts.
		if (hasToMoveUp) {
			moveUp = new TranslateAnimation(0, diffX, 0, diffY);
			moveUp.setDuration(ANIM_DURATION_PHOTO_UP);
			moveUp.setFillBefore(false);
			moveUp.setStartOffset(ANIM_DURATION_PHOTO_DOWN);
			anim.addAnimation(moveUp);
		} else {
			// In the direct case there is no second move, so no extra vertical shift goes into the
			// zoom pivot.
			diffY = 0;
		}

		diffY -= PHOTO_OFFSET_Y; // Make a minor offset on Y coordinate

		// Pivot types of 0 are Animation.ABSOLUTE. The zoom is centred on the screen's middle
		// column and on the image's final centre line.
		ScaleAnimation zoomIn = new ScaleAnimation(1, scaleFactor, 1,
				scaleFactor, 0, screenWidth / 2, 0, location[1] + diffY
						+ middlePointY + translateDownPx);
		zoomIn.setDuration(ANIM_DURATION_PHOTO_SCALE);
		zoomIn.setFillBefore(false);
		// The zoom starts after both moves (800 ms), or after the single move (400 ms).
		int zoomStartOffset = 0;
		if (hasToMoveUp) {
			zoomStartOffset = ANIM_DURATION_PHOTO_DOWN + ANIM_DURATION_PHOTO_UP;
		} else {
			zoomStartOffset = ANIM_DURATION_PHOTO_UP;
		}
		zoomIn.setStartOffset(zoomStartOffset);
		anim.addAnimation(zoomIn);

		// fillAfter keeps the zoomed result on screen after the set ends, until the real preview
		// replaces it.
		anim.setFillAfter(true);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Posted through mHandler, so the follow-up runs after the animation callback returns.
			// A queued download result wins; otherwise, while the photo is still downloading, a HQ
			// loading placeholder is shown as the sized preview.
			@Override
			public void onAnimationEnd(Animation animation) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mIsAnimatingImage = false;
						
						if (mOnAnimationOverlayFinished != null) {
							mOnAnimationOverlayFinished.run();
							mOnAnimationOverlayFinished = null;
						} else if (mLoadingPhotoId != null) {
							// The placeholder drawable follows the photo's orientation, as judged
							// from its URL.
							Drawable loadingDrawable;
							if (GoChatShareTools.isPortraitImageURL(thumbnailTag.id)) {
								loadingDrawable = ThemesHelper.get_ic_conversation_image_loading_hq();
							} else {
								loadingDrawable = ThemesHelper.get_ic_conversation_image_loading_land_hq();
							}
							// loadingUpdate true keeps mLoadingPhotoId set, so the real download
							// result is still accepted.
							ConversationActivity.this.updateOverlay(loadingDrawable,
									thumbnailTag.id, 1, true);
							try {
								overlay.removeViewAt(1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});

		image.startAnimation(anim);

		// After the move-down phase, the row's real clip reappears and the animated copy is
		// hidden.
		GtokApplication.getInstance().postRunnable(new Runnable() {
			public void run() {
				tag.clip.setVisibility(View.VISIBLE);
				clip.setVisibility(View.GONE);
			}
		}, ANIM_DURATION_PHOTO_DOWN);

		final int imageBottom = Math.round(screenHeight / 2 + imageHeight
				* scaleFactor / 2.0f);
		final int imageRight = Math.round(screenWidth / 2 + imageWidth
				* scaleFactor / 2.0f);

		GtokApplication instance = GtokApplication.getInstance();

		// Controls are added only while the overlay is still showing; a preview closed during the
		// animation gets none.
		Runnable showControls = new Runnable() {
			@Override
			public void run() {
				if (overlay.getVisibility() != View.GONE) {
					setControlButtons(overlay, screenWidth, screenHeight, imageRight,
							imageBottom, true, GoChatShareTools.extractID(thumbnailTag.id));
				}
			}
		};

		// The controls appear at the moment the zoom begins, using the same offsets as the zoom.
		int controlsStartDelay = 0;
		if (hasToMoveUp) {
			controlsStartDelay = ANIM_DURATION_PHOTO_DOWN
					+ ANIM_DURATION_PHOTO_UP;
		} else {
			controlsStartDelay = ANIM_DURATION_PHOTO_UP;
		}
		instance.postRunnable(showControls, controlsStartDelay);

		// Set before requesting the download, so update() recognises the result.
		mLoadingPhotoId = thumbnailTag.id;
		GoChatShareTools.downloadImageAsync(this, thumbnailTag.id, false, false);
	}

	/**
	 * Computes the factor that fits an image of the given size into the
	 * screen, leaving room for the controls.
	 * 
	 * @param imageHeight
	 *            Height before scale
	 * @param imageWidth
	 *            Width before scale
	 * @param screenHeight
	 * @param screenWidth
	 * @return the scale factor
	 */
	public float getScaleFactor(int imageHeight, int imageWidth, int screenHeight,
			int screenWidth) {
		// Portrait-shaped screens (width ≤ height) fit the image to the full width, then cap its
		// height at the screen height minus 150 dp. Otherwise the height is fitted to 90 % and the
		// width capped at the screen width minus 200 dp. For example, a 720×1200 screen at density
		// 2 with an image of 380×480: 720 / 380 ≈ 1.895, and 480 × 1.895 ≈ 909 > 1200 − 300 = 900,
		// so the factor becomes 900 / 480 = 1.875.
		float scaleFactor = 0;
		if (screenWidth <= screenHeight) {
			scaleFactor = screenWidth * 1.0f / imageWidth;
			if (imageHeight * scaleFactor > screenHeight
					- Math.round(150.0f * GtokApplication.scaleDensity)) {
				scaleFactor = (screenHeight - Math.round(150.0f
						* GtokApplication.scaleDensity))
						/ (imageHeight * 1.0f);
			}
		} else {
			// In landscape the height limit comes first, then the width cap keeps a 200 dp strip
			// free.
			scaleFactor = (screenHeight * 0.9f) / imageHeight;
			if (imageWidth * scaleFactor > screenWidth
					- Math.round(200.0f * GtokApplication.scaleDensity)) {
				scaleFactor = (screenWidth - Math.round(200.0f
						* GtokApplication.scaleDensity))
						/ (imageWidth * 1.0f);
			}
		}

		return scaleFactor;
	}

	/**
	 * Adds the photo controls (full screen, save, forward) over the overlay and wires them for
	 * image idImage. A loading spinner is shown while no sized image exists yet. The buttons fade
	 * in over 400 ms when animate is true.
	 */
	public void setControlButtons(final OverlayView overlay, 
			final int screenWidth, final int screenHeight, final int imageRight,
			final int imageBottom, boolean animate, final String idImage) {
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout buttonsLayout = (RelativeLayout) inflator.inflate(
				R.layout.menu_photo_display, null);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// Inserted at childCount − 1, so whatever child is currently on top stays above the
		// buttons layer.
		overlay.addView(buttonsLayout, overlay.getChildCount() - 1, params);

		// No image view yet means the full photo is still on its way, so the spinner is shown
		// instead of the buttons.
		if (overlay.findViewById(R.id.image) == null) {
			showLoading(buttonsLayout);
		} else {
			showButtons(buttonsLayout);
		}

		final ImageButton fullScreenButton = (ImageButton) overlay
				.findViewById(R.id.button_full_screen);

		// Full screen works only when no animation runs and no download is pending. It scales the
		// preview's container up around the screen centre over 300 ms, then lays a zoomable view
		// with the same drawable over it on a black background, fading in over 200 ms. The
		// controls are hidden.
		fullScreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryHelper.onImageFullscreen();
				if (!mIsAnimatingImage && !mIsAnimatingHideOverlay
						&& mLoadingPhotoId == null) {
					final ImageView bigImage = (ImageView) overlay
							.findViewById(R.id.image);

					final ViewGroup imageFrame = (ViewGroup) overlay
							.findViewById(R.id.frame);

					if (bigImage != null) {
						// Fit by width, falling back to height when that overflows. For example,
						// on a 720×1230 screen an image of 600×450 gives 720 / 600 = 1.2, and 450
						// × 1.2 = 540 fits, so 1.2 is kept.
						float scale = screenWidth * 1.0f / bigImage.getWidth();
						if (bigImage.getHeight() * scale > screenHeight) {
							scale = screenHeight * 1.0f / bigImage.getHeight();
						}

						Animation anim = new ScaleAnimation(1, scale, 1, scale,
								0.5f * screenWidth, 0.5f * screenHeight);
						anim.setDuration(300);
						anim.setFillBefore(true);
						anim.setFillAfter(true);

						anim.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The zoom view reference also tells onConfigurationChanged that
								// the image is full screen.
								mMultiTouchZoomView = getNewMultitouchZoomImage();

								Animation animFadeIn = new AlphaAnimation(0,
										1);
								animFadeIn.setDuration(200);
								animFadeIn
										.setAnimationListener(new Animation.AnimationListener() {

											@Override
											public void onAnimationStart(
													Animation animation) {
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {
											}

											@Override
											public void onAnimationEnd(
													Animation animation) {
												// The scale animation is cleared on the next pass,
												// once the opaque zoom view covers the preview.
												final ViewGroup parent = (ViewGroup) overlay
														.getParent();

												if (parent != null) {
													parent.post(new Runnable() {

														@Override
														public void run() {
															View parent = (View) imageFrame
																	.getParent();
															parent.clearAnimation();
														}
													});

												}
											}

										});
								mMultiTouchZoomView.setImageDrawable(bigImage
										.getDrawable());

								mMultiTouchZoomView
										.setBackgroundColor(0xFF000000);

								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.MATCH_PARENT);
								overlay.addView(mMultiTouchZoomView,
										params);

								mMultiTouchZoomView.startAnimation(animFadeIn);
							}
						});

						((View) imageFrame.getParent()).startAnimation(anim);

						buttonsLayout.findViewById(R.id.control_buttons)
								.setVisibility(View.GONE);

					}
				}
			}
		});

		// Save moves the cached file from the images cache dir to the images data dir with a .jpg
		// name and asks the media scanner to index it. After the move, the cache copy no longer
		// exists. Missing storage shows a toast.
		ImageButton saveButton = (ImageButton) buttonsLayout
				.findViewById(R.id.button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String newFilePath = GtokApplication.getImagesDataDir()
							+ idImage + ".jpg";
					JavaTools.moveFile(GtokApplication.getImagesCacheDir()
							+ idImage, newFilePath);
					GtokApplication.scanFile(new File(newFilePath),
							"image/jpeg");
					Toast.makeText(ConversationActivity.this,
							R.string.image_saved_successfully,
							Toast.LENGTH_SHORT).show();
					FlurryHelper.onSaveImage();
				} catch (NoExternalStorageException e) {
					e.printStackTrace();
					Toast.makeText(ConversationActivity.this,
							R.string.could_not_save_image_no_storage,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Forward opens the share activity with the image id and the byte 3 as
		// "EXTRA_SPECIAL_DATA".
		ImageButton forwardButton = (ImageButton) buttonsLayout
				.findViewById(R.id.button_forward);

		forwardButton.setImageDrawable(ThemesHelper.get_ic_share());
		forwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent shareIntent = new Intent(getApplicationContext(),
						GtokApplication
								.getInstance().getGoChatShareActivityClass());

				shareIntent.setAction(GoChatShareActivity.ACTION_SEND);

				shareIntent.putExtra(Intent.EXTRA_TEXT, idImage);
				shareIntent.putExtra(GoChatShareActivity.EXTRA_SPECIAL_DATA, MessageGroup.IMAGE_DATA);

				startActivity(shareIntent);
			}

		});

		// The overlay is brought above the other views so the controls can be touched.
		overlay.bringToFront();

		if (animate) {
			Animation anim = new AlphaAnimation(0, 1);
			anim.setDuration(400);

			buttonsLayout.startAnimation(anim);
		}
	}

	/**
	 * The multitouch zoom view is used from SDK 8 on; older versions get a plain ImageView.
	 */
	private ImageView getNewMultitouchZoomImage() {
		if (GtokApplication.SDK_INT >= 8) {
			return new MultitouchZoomImageView(this);
		} else {
			return new ImageView(this);
		}
	}

	/**
	 * Shows the control buttons: the spinner is hidden, the buttons get theme drawables and fade
	 * in over 300 ms. A pre-draw listener on the frame places them under the image once it is laid
	 * out. Nothing happens when the layout is null.
	 */
	private void showButtons(RelativeLayout buttonsLayout) {

		if (buttonsLayout != null) {

			View imageFrame = findViewById(R.id.frame);
			if (imageFrame != null) {
				final ViewTreeObserver obs = imageFrame.getViewTreeObserver();
				// The listener returns true so drawing goes on. It is removed by locateButtons 50
				// ms later, so several frames in that window may each schedule a placement; the
				// topMargin check makes only the first one count.
				obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {

						locateButtons(this, obs);

						return true;
					}
				});

			}
			buttonsLayout.findViewById(R.id.loading).setVisibility(View.GONE);
			buttonsLayout.findViewById(R.id.control_buttons).setVisibility(
					View.VISIBLE);

			ImageButton fullScreen = (ImageButton) findViewById(R.id.button_full_screen);
			fullScreen.setBackgroundDrawable(ThemesHelper.get_button_preview());

			fullScreen.setImageDrawable(ThemesHelper.get_ic_fullsize());

			ImageButton save = (ImageButton) findViewById(R.id.button_save);
			save.setBackgroundDrawable(ThemesHelper.get_button_preview());
			save.setImageDrawable(ThemesHelper.get_ic_download());

			ImageButton forward = (ImageButton) findViewById(R.id.button_forward);
			forward.setBackgroundDrawable(ThemesHelper.get_button_preview());

			forward.setImageDrawable(ThemesHelper.get_ic_share());

			AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(300);

			buttonsLayout.findViewById(R.id.control_buttons).startAnimation(
					fadeIn);

		}
	}

	/**
	 * After 50 ms, outside landscape, it places the buttons right under the image by setting their
	 * top margin to the image's screen y plus its height. For example, an image at y 300 that is
	 * 500 tall gives a margin of 800. In landscape no margin is set. The pre-draw listener is
	 * always removed at the end.
	 */
	private void locateButtons(final ViewTreeObserver.OnPreDrawListener listener,
			final ViewTreeObserver obs) {

		final LinearLayout buttons = (LinearLayout) findViewById(R.id.control_buttons);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					View imageFrame = findViewById(R.id.image);
					if (buttons == null || imageFrame == null) {
						return;
					}

					RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) buttons
							.getLayoutParams();

					// A margin that is already non-zero means the buttons were placed before, so
					// they are not moved again.
					if (buttonParams.topMargin == 0) {
						int[] position = new int[2];
						imageFrame.getLocationOnScreen(position);
						buttonParams.topMargin = position[1]
								+ imageFrame.getHeight();

						buttons.setLayoutParams(buttonParams);
					}
				} else {

					View imageFrame = findViewById(R.id.image);

					int[] position = new int[2];
					imageFrame.getLocationOnScreen(position);
				}

				if (obs != null && listener != null) {
					obs.removeOnPreDrawListener(listener);
				}
			}
		}, 50);

	}

	/**
	 * Starts the loading frame animation and hides the control buttons. The loading ImageView's
	 * drawable must be an AnimationDrawable.
	 */
	private void showLoading(RelativeLayout buttonsLayout) {
		if (buttonsLayout != null) {
			ImageView loading = (ImageView) buttonsLayout
					.findViewById(R.id.loading);

			AnimationDrawable anim = (AnimationDrawable) loading.getDrawable();
			anim.start();

			buttonsLayout.findViewById(R.id.control_buttons).setVisibility(
					View.GONE);
		}
	}

	/**
	 * True while the zoom-in animation of displayImageAnimation runs.
	 */
	public boolean isAnimating() {
		return mIsAnimatingImage;
	}

	/**
	 * Opening the options bar closes the bubble, smiley box and attachments bar, so only one panel
	 * is shown at a time.
	 */
	public void toggleOptionsMenu() {
		if (mIsOptionsMenuOut) {
			hideOptionsMenu();
		} else {
			showOptionsMenu();
			hideOpenChats();
			hideSmileysBox();
			hideAttachmentsBar();
		}
	}

	/**
	 * Returns true when a hide was started, which onKeyDown uses to consume Back.
	 */
	private boolean hideAttachmentsBar() {
		if (mAttachmentsBarOut) {
			toggleAttachmentsBar();
			return true;
		}
		return false;
	}

	/**
	 * The non-animated path only rebuilds the final state; it is used after rotation.
	 */
	public void showOptionsMenu(boolean anim) {
		if (anim) {
			showOptionsMenu();
		} else {
			prepareOptionsMenuBar();
			setOptionsMenuVisible();
		}
	}

	public void hideOptionsMenu(boolean anim) {
		if (anim) {
			hideOptionsMenu();
		} else {
			setOptionsMenuInvisible();
		}
	}

	/**
	 * Final state with the bar open. layout_move is pushed down by the bar's height, touches on it
	 * close the bar, the indicator shows expanded and the header looks selected. Both options
	 * flags end in the "open, settled" state.
	 */
	private void setOptionsMenuVisible() {
		ResizableRelativeLayout layoutMove = (ResizableRelativeLayout) findViewById(R.id.layout_move);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutMove
				.getLayoutParams();
		params.topMargin = (int) getResources().getDimension(
				R.dimen.conversation_options_bar_height);

		// This replaces the ABOVE anchor that setOptionsMenuInvisible sets to R.id.message_send.
		params.addRule(RelativeLayout.ABOVE, 0xFFFFFFFF);

		layoutMove.setLayoutParams(params);
		setInterceptTouchEventsForMenu(true);
		((ImageView) findViewById(R.id.options_expand_indicator))
				.setImageDrawable(ThemesHelper
						.get_ic_conversation_menu_expanded());

		findViewById(R.id.layout_nick_avatar).setSelected(true);

		mIsAnimatingOptionsMenu = false;

		mIsOptionsMenuOut = true;
	}

	/**
	 * Final state with the bar closed. It undoes setOptionsMenuVisible, anchors layout_move above
	 * the input again and removes the bar view.
	 */
	private void setOptionsMenuInvisible() {
		ResizableRelativeLayout layoutMove = (ResizableRelativeLayout) findViewById(R.id.layout_move);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutMove
				.getLayoutParams();
		params.topMargin = 0;

		params.addRule(RelativeLayout.ABOVE, R.id.message_send);

		layoutMove.setLayoutParams(params);

		setInterceptTouchEventsForMenu(false);

		((ImageView) findViewById(R.id.options_expand_indicator))
				.setImageDrawable(ThemesHelper
						.get_ic_conversation_menu_contracted());

		findViewById(R.id.layout_nick_avatar).setSelected(false);

		mIsOptionsMenuOut = false;
		mIsAnimatingOptionsMenu = false;

		removeOptionsMenu();
	}

	/**
	 * Animated opening. The bar is inserted behind layout_move, which slides down by the bar's
	 * height over 300 ms to reveal it. When the slide ends, setOptionsMenuVisible applies the real
	 * top margin and the translation is cleared. It does nothing while animating or already open.
	 */
	public void showOptionsMenu() {

		if (!mIsAnimatingOptionsMenu && !mIsOptionsMenuOut) {
			// The list gets a solid background while the bar is visible.
			setListBackgroundOpaque();

			prepareOptionsMenuBar();

			((ImageView) findViewById(R.id.options_expand_indicator))
					.setImageDrawable(ThemesHelper
							.get_ic_conversation_menu_expanded());

			findViewById(R.id.layout_nick_avatar).setSelected(true);

			TranslateAnimation translate = new TranslateAnimation(0, 0, 0,
					getResources().getDimension(
							R.dimen.conversation_options_bar_height));

			translate.setDuration(ANIM_DURATION_MOVE_OPTIONS);

			final ResizableRelativeLayout layoutMove = (ResizableRelativeLayout) findViewById(R.id.layout_move);

			mIsAnimatingOptionsMenu = true;

			translate.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					setOptionsMenuVisible();

					layoutMove.clearAnimation();
				}
			});
			// Touch interception starts with the slide, so a tap on the content during the
			// animation already counts as a close request.
			setInterceptTouchEventsForMenu(true);

			layoutMove.startAnimation(translate);
		}
	}

	/**
	 * While the bar is open, any press inside layout_move below its top edge (y > 0) closes the
	 * bar and is consumed, so it does not also reach the list.
	 */
	private void setInterceptTouchEventsForMenu(boolean intercept) {
		ResizableRelativeLayout layoutMove = (ResizableRelativeLayout) findViewById(R.id.layout_move);

		if (intercept) {
			layoutMove
					.setOnInterceptTouchEventListener(new ResizableRelativeLayout.OnInterceptTouchEventListener() {

						@Override
						public boolean onInterceptTouchEvent(MotionEvent e) {
							boolean result = false;
							if (e.getAction() == MotionEvent.ACTION_DOWN) {
								if (e.getY() > 0) {
									FlurryHelper.onOptionsMenuClose("Conversation", "Touch Out", GtokApplication.currentTheme);
									hideOptionsMenu();
									result = true;
								}
							}
							return result;
						}
					});
		} else {
			layoutMove.setOnInterceptTouchEventListener(null);
		}
	}

	/**
	 * Animated closing. layout_move slides up by the bar's height, then setOptionsMenuInvisible
	 * applies the closed layout and removes the bar.
	 */
	public void hideOptionsMenu() {
		if (!mIsAnimatingOptionsMenu && mIsOptionsMenuOut) {
			((ImageView) findViewById(R.id.options_expand_indicator))
					.setImageDrawable(ThemesHelper
							.get_ic_conversation_menu_contracted());

			findViewById(R.id.layout_nick_avatar).setSelected(false);

			TranslateAnimation translate = new TranslateAnimation(0, 0, 0,
					-getResources().getDimension(
							R.dimen.conversation_options_bar_height));

			translate.setDuration(ANIM_DURATION_MOVE_OPTIONS);

			final ResizableRelativeLayout layoutMove = (ResizableRelativeLayout) findViewById(R.id.layout_move);


			mIsAnimatingOptionsMenu = true;

			translate.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					setOptionsMenuInvisible();

					layoutMove.clearAnimation();

				}
			});
			// Interception is removed as soon as closing starts.
			setInterceptTouchEventsForMenu(false);

			layoutMove.startAnimation(translate);

		}
	}

	/**
	 * Observer callback registered through startObserveImageDownloads. Only updates for the photo
	 * currently awaited (mLoadingPhotoId) are passed on; others, and any non-download data, are
	 * ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof GtokService.DownloadImageUpdate) {
			GtokService.DownloadImageUpdate downloadUpdate = (GtokService.DownloadImageUpdate) data;
			if (mLoadingPhotoId != null) {
				if (downloadUpdate.id != null
						&& downloadUpdate.id.equals(mLoadingPhotoId)) {
					postUpdateOverlay((GtokService.DownloadImageUpdate) data);
				}
			}
		}
	}

	/**
	 * Switches the location UI from spinner to retry prompt, only while a search is active. The
	 * view changes are posted through mHandler, which was created in onCreate on the main thread.
	 */
	private void showLocationRetry() {
		if (mIsLoadingLocation) {
			mIsRetryLocation = true;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showBlackShadow();
					mLoadingMapView.setVisibility(View.GONE);
					addErrorLocatingView();
				}
			});
		}

	}

	/**
	 * Clears the retry state and removes the shadow and the retry view.
	 */
	private void hideLocationRetry() {
		mIsRetryLocation = false;
		hideBlackShadow();
		removeErrorLocatingView();
	}

	/**
	 * Lazily builds the retry prompt, centred over main_layout. Its button hides the prompt and
	 * starts a new location request.
	 */
	private void addErrorLocatingView() {
		if (mErrorLocatingView == null) {
			mErrorLocatingView = (ViewGroup) mInflater.inflate(
					R.layout.error_locating, null);
			mErrorLocatingView.findViewById(R.id.error_location_button)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideLocationRetry();
							sendLocation();
						}
					});
		}

		ViewGroup parent = (ViewGroup) mErrorLocatingView.getParent();
		if (parent != null) {
			parent.removeView(mErrorLocatingView);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		((ViewGroup) findViewById(R.id.main_layout)).addView(
				mErrorLocatingView, params);
	}

	private void removeErrorLocatingView() {
		if (mErrorLocatingView != null) {
			ViewGroup parent = (ViewGroup) mErrorLocatingView.getParent();
			if (parent != null) {
				parent.removeView(mErrorLocatingView);
			}
		}
	}

	/**
	 * Requests a location fix and sends it to the receiver as a location URL. A null fix brings up
	 * the retry prompt. The first-ever request passes firstTime true to the helper and clears the
	 * preference. If GPS or location is disabled, an explanatory dialog appears and no loading UI
	 * is shown.
	 */
	private void sendLocation() {
		LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult() {
			@Override
			public void gotLocation(Location location, String id_source) {
				// Got the location!
				if (location == null) {
					// A null fix keeps mIsLoadingLocation true, so the shadow's click and Back
					// still cancel the search.
					showLocationRetry();
				} else {
					mService.sendMessageAsync(
							mPersonReceiver,
							GoChatShareTools.getLocationURL(
									location.getLatitude(),
									location.getLongitude()));
					mIsLoadingLocation = false;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// showBlackShadow and then hideLoadingLocation, which removes the
							// shadow again, so after a fix neither spinner nor shadow remains.
							showBlackShadow();
							hideLoadingLocation();
						}
					});
					FlurryHelper.onSendLocation(id_source, GtokApplication.currentTheme);
				}
			}
		};

		// The flag is stored as false before the request, so only the very first call ever passes
		// true.
		boolean firstTime = mPrefs.getBoolean(FIRST_TIME_LOCATION, true);

		if (firstTime) {
			mPrefs.edit().putBoolean(FIRST_TIME_LOCATION, false).commit();
		}
		LocationHelper myLocation = LocationHelper.getInstance();
		try {
			myLocation.getLocation(this, locationResult, firstTime);
		} catch (LocationHelper.GPSNotEnabledException e) {
			showGPSAlertDialog(true);
			return;
		} catch (LocationHelper.LocationNotEnabledException e) {
			showGPSAlertDialog(false);
			return;
		}

		// Set only after the helper accepted the request, so the disabled-GPS paths never show
		// loading UI.
		mIsLoadingLocation = true;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showBlackShadow();
				showLoadingLocation();
			}
		});
	}

	/**
	 * Shows the map spinner centred over main_layout, building it once with 8 pieces and two theme
	 * bitmaps. Both theme drawables must be BitmapDrawables for the casts.
	 */
	private void showLoadingLocation() {
		if (mLoadingMapView == null) {
			mLoadingMapView = new LoadingView(this);
			mLoadingMapView.setNumPieces(8);
			BitmapDrawable drawable = (BitmapDrawable) ThemesHelper
					.get_ic_conversation_loading_map();
			Bitmap map = drawable.getBitmap();
			mLoadingMapView.setCenterBitmap(map);
			drawable = (BitmapDrawable) ThemesHelper
					.get_ic_conversation_loading();
			Bitmap loading = drawable.getBitmap();
			mLoadingMapView.setLoadingBitmap(loading);
		}

		ViewGroup parent = (ViewGroup) mLoadingMapView.getParent();
		if (parent != null) {
			parent.removeView(mLoadingMapView);
		}
		int loadingDimen = getResources().getDimensionPixelOffset(R.dimen.loading_map_height);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				loadingDimen,
				loadingDimen);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		((ViewGroup) findViewById(R.id.main_layout)).addView(mLoadingMapView,
				params);
		// showBlackShadow ends with resetListViewOverlayIndex, which brings mLoadingMapView to the
		// front, so the spinner stays above the shadow.
		mLoadingMapView.start();

		showBlackShadow();
	}

	/**
	 * Stops and removes the spinner, if there is one, and removes the shadow.
	 */
	private void hideLoadingLocation() {
		if (mLoadingMapView != null) {
			mLoadingMapView.stop();
			ViewGroup parent = (ViewGroup) mLoadingMapView.getParent();
			if (parent != null) {
				parent.removeView(mLoadingMapView);
			}

		}
		hideBlackShadow();
	}

	private void hideBlackShadow() {
		if (mBlackShadowOverlay != null) {
			ViewGroup parent = (ViewGroup) mBlackShadowOverlay.getParent();
			if (parent != null) {
				parent.removeView(mBlackShadowOverlay);
			}
		}
	}

	/**
	 * Adds a dimming layer over the conversation, built once. "#AA000000" is black with alpha 0xAA
	 * (170 of 255). A tap on it cancels the location search while one runs; otherwise it closes
	 * the open chats bubble.
	 */
	private void showBlackShadow() {
		if (mBlackShadowOverlay == null) {
			mBlackShadowOverlay = new View(this);
			mBlackShadowOverlay.setBackgroundColor(Color.parseColor("#AA000000"));
			mBlackShadowOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mIsLoadingLocation) {
						hideOpenChats();
					} else {
						stopSendLocation();
					}
				}
			});
		}

		ViewGroup parent = (ViewGroup) mBlackShadowOverlay.getParent();
		if (parent != null) {
			parent.removeView(mBlackShadowOverlay);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The shade starts under the header. In portrait it reaches the bottom; otherwise it stops
		// above the input bar and leaves the side column uncovered.
		params.addRule(RelativeLayout.BELOW, R.id.layout_nick);

		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			params.addRule(RelativeLayout.ABOVE, R.id.message_send);
			params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.conversation_side_layout_width);
		}

		((ViewGroup) findViewById(R.id.main_layout)).addView(
				mBlackShadowOverlay, params);

		// Restores the z-order so the input, header and spinner stay above the shade.
		resetListViewOverlayIndex(null);
	}

	/**
	 * Tells the user location is off. "Turn on" opens the system location settings and the other
	 * button does nothing. The boolean argument is not read in this body.
	 */
	private void showGPSAlertDialog(boolean continue_location) {
		SpiralAlertDialog dialog = new SpiralAlertDialog(this,
				R.string.gps_not_on, R.string.gps_not_on_description,
				R.string.gps_turn_on, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}, R.string.gps_continue, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}

				});
		dialog.show();
	}

	/**
	 * Cancels a running search. Errors from the helper are printed and ignored, the flag is
	 * cleared at once, and the spinner and retry UI are removed through mHandler.
	 */
	private void stopSendLocation() {

		try {
			LocationHelper.getInstance().stopLocating();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mIsLoadingLocation = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideLoadingLocation();
				hideLocationRetry();
			}
		});
	}

	/**
	 * Stores the input text for the current receiver in the application's saved-input map. An
	 * empty field stores nothing, so an earlier saved draft stays; sendCurrentMessage is what
	 * removes it.
	 */
	private void saveInput() {
		if (mEditMessage != null) {
			String inputText = mEditMessage.getText().toString();
			if (mPersonReceiver != null && inputText.length() > 0) {
				GtokApplication.getSavedInputs().put(
						mPersonReceiver.id, inputText);
			}
		}
	}

	/**
	 * Loads the current receiver's saved draft into the field, or empties the field when there is
	 * none. setText("") followed by append leaves the cursor at the end of the restored text.
	 */
	private void restoreInput() {
		if (mPersonReceiver != null && mEditMessage != null) {
			String lastInput = (String) GtokApplication
					.getSavedInputs().get(mPersonReceiver.id);
			if (lastInput != null) {
				mEditMessage.setText("");
				mEditMessage.append(lastInput);
			} else {
				mEditMessage.setText("");
			}
		}
	}

	/**
	 * Cancels the location search from a view's click.
	 */
	public void stopSendLocation(View v) {
		stopSendLocation();
	}

	private void printObserversDebugLog() {
	}

	/**
	 * Attaches the smiley box above the input bar, still invisible. The box is created once with
	 * the callback; later calls hand the callback over through setOnNextMeasureCallback. The box
	 * is linked to the input field it types into, and its right margin depends on orientation.
	 */
	private void addSmileyBox(Runnable callback) {
		if (mSmileyBox == null) {
			mSmileyBox = new SmileyBoxView(this, callback);
			mSmileyBox.setConversationActivity(this);
		} else {
			mSmileyBox.setOnNextMeasureCallback(callback);
		}
		mSmileyBox.setVisibility(View.INVISIBLE);
		mSmileyBox.setEditMessageView(mEditMessage);

		ViewGroup parent = (ViewGroup) mSmileyBox.getParent();
		if (parent != null) {
			parent.removeView(mSmileyBox);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.message_send);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.conversation_side_layout_width);
		} else {
			params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.smileys_box_margin);
		}
		params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.smileys_box_margin);

		((RelativeLayout) findViewById(R.id.main_layout)).addView(mSmileyBox,
				params);

		// Restores the z-order so the input bar and header stay above the box.
		resetListViewOverlayIndex(null);
	}

	/**
	 * Hides the box at once and removes it through a posted runnable, since it is called from
	 * within onAnimationEnd.
	 */
	private void removeSmileyBox() {
		if (mSmileyBox != null) {
			mSmileyBox.setVisibility(View.INVISIBLE);
			final ViewGroup parent = (ViewGroup) mSmileyBox.getParent();
			if (parent != null) {
				parent.post(new Runnable() {
					@Override
					public void run() {
						parent.removeView(mSmileyBox);
					}
				});
			}
		}
	}

	/**
	 * Attaches the options bar under the header unless one tagged TAG_OPTIONS_BAR is already in
	 * main_layout. The bar is created once and reused, and the avatar button is rebound to the
	 * receiver each time. Index 0 puts it behind every other child, so layout_move covers it until
	 * it slides away.
	 */
	private void prepareOptionsMenuBar() {
		ViewGroup parent = (ViewGroup) findViewById(R.id.main_layout);
		OptionsBarLayout options = (OptionsBarLayout) parent
				.findViewWithTag(TAG_OPTIONS_BAR);

		if (options == null) {
			if (mOptionsMenuBar == null) {
				createOptionsMenuBar();
			}

			if (!(mPersonReceiver instanceof Group)) {
				setFavoriteIcon(mPersonReceiver == null ? false : mPersonReceiver.isFavorite());
			}

			if (mOptionsMenuBar.getParent() != null) {
				((ViewGroup) mOptionsMenuBar.getParent())
						.removeView(mOptionsMenuBar);
			}

			mAvatarView = (AvatarView) mOptionsMenuBar
					.findViewById(R.id.button_options_1);

			mAvatarView.setOwner(mPersonReceiver, true);

			Resources resources = getResources();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					resources.getDimensionPixelOffset(
							R.dimen.conversation_options_bar_height));

			if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.rightMargin = resources.getDimensionPixelOffset(R.dimen.conversation_side_layout_width);
			}
			params.addRule(RelativeLayout.BELOW, R.id.layout_nick);

			parent.addView(mOptionsMenuBar, 0, params);
		}
	}

	/**
	 * Builds the five-button options bar. In order, the buttons are: profile (avatar), close chat,
	 * favourite for single contacts or invite for groups, share conversation, and clear chat after
	 * a confirm dialog. The icon, background and listener arrays are matched by index, so they
	 * must stay the same length and in the same order.
	 */
	private void createOptionsMenuBar() {
		mOptionsMenuBar = new OptionsBarLayout(this);
		mOptionsMenuBar.setTag(TAG_OPTIONS_BAR);

		Drawable favoriteDrawable;
		if (mPersonReceiver == null || !mPersonReceiver.isFavorite()) {
			favoriteDrawable = ThemesHelper.get_ic_slider_menu_favorite();
		} else {
			favoriteDrawable = ThemesHelper.get_ic_slider_menu_favorite_off();
		}

		mOptionsMenuBar.setButtons(new Drawable[] {
				ThemesHelper.get_ic_default_avatar(),
				ThemesHelper.get_ic_slider_menu_closechat(),
				favoriteDrawable,
				ThemesHelper.get_ic_conversation_more_options_share(),
				ThemesHelper.get_ic_conversation_more_options_delete() },
				new Drawable[] { ThemesHelper.get_button_more_options(),
						ThemesHelper.get_button_more_options(),
						ThemesHelper.get_button_more_options(),
						ThemesHelper.get_button_more_options(),
						ThemesHelper.get_button_more_options() },
				new View.OnClickListener[] { new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mIdReceiver != null) {
							onAvatarClick();
						}
					}
					

				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FlurryHelper.onCloseChat("Options Menu", GtokApplication.currentTheme);
						closeChat();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FlurryHelper.onFavoriteChange("Options Menu", GtokApplication.currentTheme);
						if (mPersonReceiver != null) {
							if (!(mPersonReceiver instanceof Group)) {
								onFavoriteClick(v);
							} else {
								onAddContactsGroupChatClick();
							}
						}
					}

				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareChat();
						FlurryHelper.onShareChat();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clearing deletes the visible history and the stored log, so it asks for
						// confirmation first.
						SpiralAlertDialog dialog = new SpiralAlertDialog(
								ConversationActivity.this, R.string.clear_chat,
								R.string.clear_chat_body, R.string.yes,
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										clearChat();
										FlurryHelper.onClearChat();
									}
								}, R.string.no, new View.OnClickListener() {

									@Override
									public void onClick(View v) {

									}
								});
						dialog.show();
					}
				} }, ThemesHelper.get_bg_more_options_bar());
	}

	/**
	 * Resets the avatar and removes the bar through a post, then makes the list background
	 * transparent again. Without a bar, or with one that is not attached, only the background is
	 * reset.
	 */
	private void removeOptionsMenu() {

		if (mOptionsMenuBar == null) {
			setListBackgroundTransparent();
		} else {

			if (mAvatarView != null) {
				mAvatarView.reset();
				mAvatarView = null;
			}
			final ViewGroup optionsBarParent = (ViewGroup) mOptionsMenuBar
					.getParent();
			if (optionsBarParent == null) {
				setListBackgroundTransparent();
			} else {
				optionsBarParent.post(new Runnable() {
					@Override
					public void run() {
						optionsBarParent.removeView(mOptionsMenuBar);
						setListBackgroundTransparent();
					}
				});
			}
		}
	}

	/**
	 * Reads the list colour from the theme's GoChatColorsStylesAndWidget attributes at index 13,
	 * using R.color.bg_conversation_brown when the attribute is absent. The same colour is painted
	 * on main_layout below SDK 11 or without hardware acceleration.
	 */
	private void setListBackgroundOpaque() {

		TypedArray attributes = obtainStyledAttributes(R.styleable.
				GoChatColorsStylesAndWidget);

		int color = attributes.getResourceId(
				13,
				R.color.bg_conversation_brown);


		getListView().setBackgroundColor(getResources().getColor(color));
		if ((GtokApplication.SDK_INT <= 10
				|| !getListView().isHardwareAccelerated())) {
			findViewById(R.id.main_layout).setBackgroundColor(
					getResources().getColor(color));
		}

		// TypedArray instances must be recycled after use.
		attributes.recycle();
	}

	/**
	 * The background is cleared only on hardware-accelerated SDK 11+ devices. Other devices keep
	 * the solid background that applyTheme gives them.
	 */
	private void setListBackgroundTransparent() {

		if (GtokApplication.SDK_INT > 10 && getListView().isHardwareAccelerated()) {
			getListView().setBackgroundDrawable(null);
		}
	}

	/**
	 * The 10 s auto-hide task for the writing indicator. isAnimInProgress is shared with
	 * hideIsWriting so two hide animations never overlap.
	 */
	private class HideIsWriting implements Runnable {
		public boolean isAnimInProgress = false;

		public void run() {
			hideIsWriting();
		}
	}

	/**
	 * Downloads a shared video in the background and then plays it in the popup views it was
	 * given. Any result other than OK closes the popup with an error message.
	 */
	private class DownloadVideo extends AsyncTask<Void, Void, Integer> {

		private VideoView mVideoView;
		private ImageButton mButtonReplay;
		private ImageView mLoading;
		private String mId;
		private ImageButton mButtonPlay;

		public DownloadVideo(String id, VideoView videoView,
				ImageButton buttonPlay, ImageButton buttonReplay,
				ImageView loading) {
			mId = id;
			mVideoView = videoView;
			mButtonReplay = buttonReplay;
			mButtonPlay = buttonPlay;
			mLoading = loading;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Runs on the AsyncTask worker thread; downloadVideo turns every failure into a result
			// code.
			return downloadVideo(mId);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On success the spinner is replaced by the video, playback starts and the controls
			// are enabled. Missing external storage at this point still ends in the error path.
			if (result == OK) {

				mLoading.clearAnimation();
				mLoading.setVisibility(View.GONE);

				mVideoView.setVisibility(View.VISIBLE);
				try {
					mVideoView.setVideoPath(GtokApplication
							.getVideoCacheDir()
							+ GoChatShareTools.extractID(mId));
				} catch (NoExternalStorageException e) {
					e.printStackTrace();
					onVideoError(R.string.error_video_obtain);
					return;
				}
				mVideoView.start();
				mButtonPlay.setEnabled(true);
				mButtonReplay.setEnabled(true);
				mButtonPlay.setImageDrawable(ThemesHelper
						.get_ic_menu_pause());

				FlurryHelper.openAttachmentReport("vid", "ok", GtokApplication.currentTheme);

			} else if (result == ERROR_NOT_FOUND) {
				onVideoError(R.string.video_not_found);
				// The list is refreshed after a not-found result.
				mAdapterConv.notifyDataSetChanged();

				FlurryHelper.openAttachmentReport("vid", "not_found", GtokApplication.currentTheme);
			} else {
				onVideoError(R.string.error_video_obtain);
				FlurryHelper.openAttachmentReport("vid", "error", GtokApplication.currentTheme);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Receives the service broadcasts listed in mReceiverFilter while the activity is between
	 * onResume and onPause/onStop. The whole body is wrapped in a catch-all, so a missing extra or
	 * an unset receiver just drops that broadcast.
	 */
	private class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// A buzz shakes the list when both the "notification" and "nudge" preferences are
				// on (each defaults to true) and it came from this receiver or from the user's own
				// id.
				if (action.equals(GtokService.ACTION_SEND_BUZZ)) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						if (mPrefs.getBoolean(PreferencesMenuActivity.NOTIFICATION, true)) {
							if (mPrefs.getBoolean(PreferencesMenuActivity.VIBRATE_NUDGE, true)) {
								String sender = extras.getString("sender");

								if (sender.equals(mPersonReceiver.id)
										|| sender.equals(mApp.uid)) {
									Animation shakeanim = AnimationUtils
											.loadAnimation(mApp, R.anim.shake);
									shakeanim.setStartOffset(100);
									shakeanim.setDuration(400);
									getListView().startAnimation(shakeanim);
								}
							}
						}
					}
				} else if (action.equals(GtokService.ACTION_UPDATE_CHAT)) {
					// A new message that the contact sent ("sender" false) hides the writing
					// indicator. With window focus, notifications are cleared because the message
					// is already on screen.
					if (mPersonReceiver != null) {

						if (intent.getStringExtra("id").equals(
								mPersonReceiver.getId())) {

							if (!intent.getBooleanExtra("sender", false)) {
								hideIsWriting();
							}
						}
					}

					if (hasWindowFocus()) {
						sendBroadcast(new Intent(
								GtokService.ACTION_REMOVE_NOTIFICATIONS));
					}

				} else if (action.equals(GtokService.ACTION_UPDATE_LIST)) {
					// When the updated id is the current chat's id, the receiver and buffer are
					// re-resolved from the contact list, because the contact objects may have been
					// replaced. The header is refreshed when the id matches the receiver.
					Bundle extras = intent.getExtras();
					if (extras != null) {

						String id = extras.getString("id");
						String chatId = mBuffer.getChat().getId();
						if (id.equals(chatId)) {
							setReceiver(mContactList.getContact(chatId));
							mIdReceiver = chatId;
							mBuffer = mPersonReceiver.conversation;
							mNewMessagesIcon
									.setNoCountPerson(mPersonReceiver);
						}

						if (id != null && id.equals(mIdReceiver)) {
							updateHeader();
						}
					}
				} else if (action.equals(GtokService.ACTION_GTOK_INIT)) {
					// Either binds the chat for the first time or refreshes references; see
					// gtokInit.
					gtokInit();
				} else if (action.equals(GtokService.ACTION_CONNECTION_LOST)) {
					onConnectionLost();
				} else if (action
						.equals(GtokService.ACTION_RECONNECTION_IN_PROGRESS)) {
					onReconnectionInProgress();
				} else if (action
						.equals(GtokService.ACTION_RECONNECTION_SUCCESSFUL)) {
					// After a reconnection the shared objects may have been recreated, so they are
					// fetched again before the bar is hidden.
					mConversations = GtokApplication.getInstance()
							.getConversationCollectionInstance();
					mContactList = GtokApplication.getInstance()
							.getContactListInstance();

					onReconnectionSuccessful();
				} else if (action
						.equals(GtokService.ACTION_CONNECTION_FAILED)) {
					onConnectionLost();
				} else if (action.equals(GtokService.ACTION_CONTACT_WRITING)) {
					// Writing events count only for the contact on screen; composing defaults to
					// false, which hides the indicator.
					String id = intent.getStringExtra(GtokService.EXTRA_ID);
					if (id.equals(mPersonReceiver.getId())) {
						onIsWriting(intent.getBooleanExtra(GtokService.EXTRA_COMPOSING, false));
					}
				} else if (action
						.equals(GtokService.ACTION_QUEUED_MESSAGES_SENT)){
					// Messages that had been queued for this receiver were sent, so the rows are
					// redrawn to show the new state.
					if (mPersonReceiver != null) {
						String id = intent.getStringExtra("id");
						if (id.equals(mPersonReceiver.getId())) {
							mAdapterConv.notifyDataSetChanged();
						}
					}
				} else if (action
						.equals(GtokService.ACTION_FRIEND_REQUEST)) {
					launchFriendRequestDialog();
				} else if (action.equals(GtokService.ACTION_FILE_TRANSFER_PROGRESS)) {
				    // Progress and state updates are passed to the adapter by "file_id", only for
				    // transfers with the current receiver.
				    Bundle extras = intent.getExtras();
				    if (extras.getString(GtokService.EXTRA_ID).equals(mIdReceiver)) {
				        mAdapterConv.updateFileTransferProgress(extras.getLong(GtokService.EXTRA_FILE_ID));
				    }
				} else if (action.equals(GtokService.ACTION_FILE_TRANSFER_COMPLETED) ||
				           action.equals(GtokService.ACTION_DENY_FILE_TRANSFER) ||
				           action.equals(GtokService.ACTION_FILE_TRANSFER_INIT)) {
				    Bundle extras = intent.getExtras();
				    if (extras.getString(GtokService.EXTRA_ID).equals(mIdReceiver)) {
				        mAdapterConv.updateFileTransferState(extras.getLong(GtokService.EXTRA_FILE_ID));
				    }
                }

			} catch (Exception e) {
			}
		}

	}
}
