/*
 * Abstract Android screen that shows the signed-in user's contacts as an expandable list, either
 * split into groups or as one flat group, with a search box as a list header, a connection-status
 * header and, in landscape, an open-chats pane. onCreate checks the shared application's login
 * flags and then does one of three things: it sends the user to the login screen, jumps straight
 * into a chat, or builds the views and starts or resumes the session. gtokInit binds the contact
 * list, conversation collection and service once they all exist, and only then does most lifecycle
 * code do real work. Service events arrive as broadcasts to UpdateReceiver and as observer
 * callbacks from the conversation collection; both are registered in onResume and removed in
 * onPause. Lifecycle, connection and menu events are forwarded to a FriendListViewsMediator so
 * other views can react. Subclasses supply the service class, the ad helper and the authorization
 * step.
 */
package com.brivaria.gochat.activity;

import android.app.ExpandableListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.R;
import com.brivaria.gochat.adapter.FriendGroupsAdapter;
import com.brivaria.gochat.adapter.FriendRowAdapter;
import com.brivaria.gochat.adapter.OpenChatsListAdapter;
import com.brivaria.gochat.connection.GtokConnection;
import com.brivaria.gochat.connection.GtokConnectionException;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.dialog.ChooseFriendsDialog;
import com.brivaria.gochat.dialog.EditProfileDialog;
import com.brivaria.gochat.dialog.SpiralAlertDialog;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.ConversationCollection;
import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.themes.ThemesLoader;
import com.brivaria.gochat.tools.AvatarHelper;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.gochat.tools.GoChatTools;
import com.brivaria.gochat.view.OpenChatsView;
import com.brivaria.gochat.view.OpenChatsViewHelper;
import com.brivaria.gochat.view.OptionsBarLayout;
import com.brivaria.gochat.view.ResizableRelativeLayout;
import com.brivaria.gochat.view.ResizableRelativeLayout.OnMeasureChangedListener;
import com.brivaria.gochat.view.ads.AdHelper;
import com.brivaria.gochat.view.textview.TotalNumNewMessagesTextView;
import com.brivaria.gochat.tools.AndroidTools;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class FriendListActivity extends ExpandableListActivity implements OnCreateContextMenuListener, OnClickListener, OpenChatsViewHelper{
	
	/**
	 * Tag used for the ad-banner log lines written in prepareForRotation, reuseAdBanner and
	 * loadAd.
	 */
	private static final String TAG = GtokApplication.getDebugTag(FriendListActivity.class);	
	
	private static final boolean DISPLAY_BUY_PRO = true;
	
    protected GtokApplication mApp;
	/**
	 * Set to true only in gtokInit, and only when the contact list, conversations and service are
	 * all non-null. Until then the back and menu keys take the default path, restoreListState does
	 * not force a scroll, and connection-lost or connecting events leave the header untouched.
	 */
	private boolean mIsInit = false;
	private ConversationCollection mConversations;
    private FriendRowAdapter mAdapter;
    private FriendGroupsAdapter mGroupAdapter;
    private GtokService mService;
    private ImageButton mButtonReconnect;
    private ImageButton mButtonOptions;
    private OptionsBarLayout mOptionsMenuBar;
	private ImageView mImageLoading;
	private boolean mAnimateSuperSpin = false;
	private AnimationDrawable mAnimationSuperSpin;
	private View mEditBoxContainer;
    /**
     * Static, so it outlives this instance; onDestroy stores the current intent here when its
     * action is ACTION_PICK.
     */
    private static Intent mLastPickIntent = null;
    private GtokContactList mFriendList;
    /**
     * Time in milliseconds of the last throttled list refresh; used together with
     * mListUpdateScheduled by notificarCambiadoOptimized.
     */
    private long mLastListUpdate = 0L;
    private ImageView mImageLoadingLogo;
    private boolean mListUpdateScheduled = false;
    private Handler mHandler;
    private ExpandableListView mListView;
    /**
     * Set in initActivity. While false (the activity redirected to login or forwarded straight to
     * a chat), onResume, onPause, onStop and onDestroy only call through to the superclass.
     */
    private boolean mIsActivityInit = false;
    private ConnectionStatus mConnectionStatus;
    private FriendRowAdapter mAdapterSearch = null;
    /**
     * True while the search box holds text. getChild, onChildClick, resetMenu and
     * notificarCambiado then use mAdapterSearch instead of the group or flat adapter.
     */
    private boolean mSearchMode = false;
    private EditText mEditSearch = null;
    private ImageView mClearSearchButton;
    private Intent mCurrentIntent = null;
	/**
	 * Set by performLogout. gtokInit then finishes instead of building the list, notifyLoginError
	 * shows nothing, and the init broadcast skips its refresh.
	 */
	protected boolean mIsLogout = false;
	/**
	 * Set when a chat is opened. The next onResume removes every conversation that was never used,
	 * then clears the flag.
	 */
	private boolean mNeedsCleanConversations = false;
	private boolean mObserversRegistered = false;
	private View mAd = null;
	private String mReturnId;
	/**
	 * Scroll state kept between saveListState and restoreListState. The two positions start at -1,
	 * meaning nothing has been saved yet, which makes restoreListState pin list item 1 to the top
	 * instead.
	 */
	private Parcelable mLastListSavedState;
	private UpdateReceiver mUpdatesReceiver;
	private boolean mReceiverRegistered;
	private IntentFilter mReceiverFilter;
	private RelativeLayout mHeader;
	private int mLastListSavedPosition = -1;
	private int mLastListSavedItemPosition = -1;
	private View mViewPortrait = null;
	private View mViewLandscape = null;
	/**
	 * Last height reported for the layout_move view in portrait; it is the distance the loading
	 * view slides up when hideLoadingView animates.
	 */
	private int mLastHeight=-1;
	private OpenChatsView mOpenChatsView;
    private static final String ITEM_POSITION_KEY = "itemPosition";
	private static final String LIST_POSITION_KEY = "listPosition";
	private static final String LIST_STATE_KEY = "listState";
	private TotalNumNewMessagesTextView mTotalNewMessagesNotification;
	private Uri mUploadUri;
	private SharedPreferences mPrefs;
	
	public static final String NO_GROUPS_COLLAPSED="no_groups_collapsed";

	/**
	 * Second handler, created while the activity object is constructed; it carries the results of
	 * the collapsed-groups worker thread and the delayed throttled refreshes back to the thread
	 * that owns the views.
	 */
	private Handler handler=new Handler();
	
	/**
	 * Read from resources when the class loads; onCreate swaps in MEDIATION_ID_DEFAULT if it is
	 * null.
	 */
	private static String AD_ID = GtokApplication.getInstance().getResources().getString(R.string.mediation_id_friendlist);
	private AdHelper mAdHelper; 
	private FriendListViewsMediator mViewsMediator; 
	private static String MEDIATION_ID_DEFAULT = "YOUR_MEDIATION_ID";
	
	public static final String DOMAIN_TUENTI="xmpp1.tuenti.com";
	public static final String DOMAIN_FACEBOOK="chat.facebook.com";
	
	public static final String ACTION_LAUNCH_CHAT = GtokApplication.PACKAGE_NAME+".ACTION_LAUNCH_CHAT"; 

	/**
	 * Density-scaled pixel sizes, computed when the class loads from whatever
	 * GtokApplication.scaleDensity holds at that moment; onCreate may only set the real density
	 * later. At density 1.5, 2 dp rounds to 3 px.
	 */
	private static final int COUNTER_MARGIN_TOP_PORTRAIT = Math.round(GtokApplication.scaleDensity * 2f);
	private static final int COUNTER_MARGIN_RIGHT_PORTRAIT = COUNTER_MARGIN_TOP_PORTRAIT;
	
	private static final int OPEN_CHATS_TOP_MARGIN = Math.round(GtokApplication.scaleDensity * 30f);
	private static final int OPEN_CHATS_RIGHT_MARGIN = Math.round(GtokApplication.scaleDensity * 14f);
	/**
	 * At density 2.0 this is 400 px, with a 60 px top margin and a 28 px right margin.
	 */
	private static final int OPEN_CHATS_WIDTH = Math.round(GtokApplication.scaleDensity * 200f);
	private boolean mPickMode=false;

	private Resources mResources;
	private static final long DURATION_FADE = 500;

	/**
	 * True after onResume. Opening a chat clears it, so onPause and onStop then leave the
	 * service's notification settings alone instead of turning the sound back on.
	 */
	private boolean mRestoreNotificationSettings;
	private LayoutInflater mInflater;
	public static final String CURRENT_USER_GROUPS = "current_user";
	public static final String CURRENT_COLLAPSED_GROUPS = "current_collapsed";

	/**
	 * Picks one of three paths: redirect to login, open a requested chat directly, or restore
	 * saved state and build the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemesHelper.changeThemeActivity(this);
		super.onCreate(savedInstanceState);
		mConnectionStatus = ConnectionStatus.DISCONNECTED;
		mHandler = new Handler();
		// The no-title feature must be requested before any content view is set, and initViews
		// sets it later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mApp = GtokApplication.getInstance();
		mApp.notifyActivityCreated();
		mAdHelper = getAdHelper();
		mViewsMediator = new FriendListViewsMediator(this);
		// Falls back to the placeholder mediation id when the resource string was missing at class
		// load.
		if(AD_ID == null)
			AD_ID = MEDIATION_ID_DEFAULT;
		// -1 marks the density as not yet measured, so it is read once from the display metrics
		// and shared through the application class.
		if(GtokApplication.scaleDensity == -1f){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			GtokApplication.scaleDensity = metrics.density;
		}
		mResources = getResources();
		// With neither a session nor a login in progress there is nothing to show, so the login
		// screen replaces this activity.
		if(!mApp.authenticated && !mApp.loginInProgress){
			super.onCreate(savedInstanceState);
			startActivity(new Intent(this,mApp.getLoginActivityClass()));
			finish();
		}else{
			Intent intent = getIntent();
			String action = null;
			if(intent != null){
				action = intent.getAction();
				// A launch-chat intent for a contact already in the contact list opens the
				// conversation and returns before initActivity. mIsActivityInit therefore stays
				// false and the later lifecycle callbacks do no list work.
				if(action != null && action.equals(ACTION_LAUNCH_CHAT)){
					String contactId = intent.getStringExtra("contact");
					GtokContactList contactList = mApp.getContactListInstance();
					if(contactList != null && contactList.getContact(contactId) != null){
						super.onCreate(savedInstanceState);
						openChatActivity(intent.getStringExtra("contact"));
						return;
					}
				}
			}
			// Called directly so the saved scroll fields are filled before initActivity builds the
			// list, where expandGroups and restoreListState read them.
			onRestoreInstanceState(savedInstanceState);
			initActivity(action);
		}
	}

	/**
	 * Pushes the current theme's drawables into the header, stripe, ad area and empty-list image.
	 * Views that exist only in some layouts are null-checked; the rest are expected in every
	 * orientation's layout.
	 */
	private void applyTheme(){
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		//HEADER
		ImageView drawer_middle = ((ImageView)findViewById(R.id.drawer_middle));
		if(drawer_middle!=null)
			drawer_middle.setImageDrawable(ThemesHelper.get_bg_friendlist_header_middle_with_drawer());
		((ImageView)findViewById(R.id.left_corner)).setImageDrawable(ThemesHelper.get_bg_friendlist_header_left());
		((ImageView)findViewById(R.id.right_corner)).setImageDrawable(ThemesHelper.get_bg_friendlist_header_right());

		findViewById(R.id.pattern_whole).setBackgroundDrawable(ThemesHelper.get_bg_friendlist_header_middle());
		View pattern = findViewById(R.id.pattern_left);
		if(pattern!=null)
			pattern.setBackgroundDrawable(ThemesHelper.get_bg_friendlist_header_middle());
		pattern = findViewById(R.id.pattern_right);
		if(pattern!=null)
			pattern.setBackgroundDrawable(ThemesHelper.get_bg_friendlist_header_middle());
		
		((ImageView)findViewById(R.id.logo_header_reconnecting)).setImageDrawable(ThemesHelper.get_anim_reconnecting());
		((ImageView)findViewById(R.id.logo_header_connected)).setImageDrawable(ThemesHelper.get_ic_header_connected());
		((ImageView)findViewById(R.id.logo_header_idle)).setImageDrawable(ThemesHelper.get_ic_header_idle());
		((ImageView)findViewById(R.id.logo_header_disconnected)).setImageDrawable(ThemesHelper.get_ic_header_disconnected());

		//STRIPE
		findViewById(R.id.bg_stripe).setBackgroundDrawable(ThemesHelper.get_bg_friendlist_stripe());
		ImageView openchat_icon = (ImageView)findViewById(R.id.open_chats_icon);
		if(openchat_icon!=null)
			openchat_icon.setImageDrawable(ThemesHelper.get_ic_friendlist_openchats_land());
		
		// The ad container and the empty-list image take different drawables in portrait and
		// landscape.
		View ad = findViewById(R.id.ad);
		if(ad!=null){
			if(isPortrait)
				ad.setBackgroundDrawable(ThemesHelper.get_bg_friendlist_ad());
			else
				ad.setBackgroundDrawable(ThemesHelper.get_bg_header_ad_land());
		}

		ImageView noFriendsOnline = (ImageView)findViewById(R.id.bg_friendlist_nofriends_chatlist);
		if (noFriendsOnline != null) {
			if (isPortrait)
				noFriendsOnline.setImageDrawable(ThemesHelper
						.get_bg_friendlist_nofriends_chatlist());
			else
				noFriendsOnline.setImageDrawable(ThemesHelper
						.get_bg_friendlist_nofriends_chatlist_landscape());
		}

	}

	/**
	 * Reuses the root view already inflated for the same orientation, so returning to an
	 * orientation keeps its view tree. Example: start in portrait, which inflates the layout and
	 * caches mViewPortrait; rotate to landscape, which inflates again and caches mViewLandscape;
	 * rotate back, which calls setContentView(mViewPortrait) without inflating.
	 */
	private void initViews(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE
				&& mViewLandscape != null)
			setContentView(mViewLandscape); // landscape
		else if (orientation != Configuration.ORIENTATION_LANDSCAPE
				&& mViewPortrait != null)
			setContentView(mViewPortrait); // portrait
		else {
			setContentView(R.layout.activity_friendlist);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				mViewLandscape = findViewById(R.id.parent_layout);
			else
				mViewPortrait = findViewById(R.id.parent_layout);
		}

		// The measure listener that drives the slide distance and the mediator's height updates is
		// attached only in portrait.
		if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
			setMeasureObserver();
		}

		ThemesHelper.changeThemeActivity(this);
		ThemesLoader.loadTheme(this, GtokApplication.currentTheme);
		GtokApplication.getInstance().recreateSmileyMap();
		applyTheme();

		mPrefs = getSharedPreferences(PreferencesMenuActivity.PREFERENCES,
				android.content.Context.MODE_PRIVATE);
		
		mHeader = (RelativeLayout) findViewById(R.id.header);

		// Raised so the header draws above siblings that overlap it in the relative layout.
		mHeader.bringToFront();
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		mButtonReconnect = (ImageButton) findViewById(R.id.button_reconnect);
		mButtonReconnect.setBackgroundDrawable(ThemesHelper
				.get_button_protocol_logging_and_header());
		mButtonReconnect.setImageDrawable(ThemesHelper
				.get_ic_friendlist_header_reconnect());
		mButtonReconnect.setOnClickListener(this);
		mButtonOptions = (ImageButton) findViewById(R.id.button_options);
		mButtonOptions.setBackgroundDrawable(ThemesHelper
				.get_button_protocol_logging_and_header());
		mButtonOptions.setImageDrawable(ThemesHelper
				.get_ic_friendlist_header_arrow_down());
		mButtonOptions.setOnClickListener(this);

		// Expand click area
		AndroidTools.expandTouchArea(mButtonOptions, mResources
				.getDimensionPixelSize(R.dimen.margin_left_button_header_options), 
				mResources
				.getDimensionPixelSize(R.dimen.margin_top_button_header_options)
				,
				2 * mResources
						.getDimensionPixelSize(R.dimen.margin_left_button_header_options), 
				3 * mResources
						.getDimensionPixelSize(R.dimen.margin_top_button_header_options));

		mImageLoading = (ImageView) findViewById(R.id.spin_animation);
		mImageLoadingLogo = (ImageView) findViewById(R.id.logo_animation);

		mListView = getExpandableListView();
		// On a reused view tree the search box is already a list header and its text watcher is
		// already attached. When it is missing it is inflated fresh, and editInit=false tells the
		// code below to add the watcher, so a reused box never gets a second one.
		mEditBoxContainer = mListView.findViewById(R.id.search_box);

		boolean editInit = true;
		if (mEditBoxContainer == null) {
			editInit = false;
			mEditBoxContainer = mInflater.inflate(R.layout.search_box, null);
		}
		
		// The adapter is cleared before adding the header, because older ListView versions reject
		// addHeaderView once an adapter is set.
		if(mListView.getAdapter() != null) {
			mListView.setAdapter((ExpandableListAdapter)null);
		}
		// The search box is added as a header only once per list, and it is not selectable.
		if(mListView.getHeaderViewsCount() == 0){
			mListView.addHeaderView(mEditBoxContainer,null,false);
		}
		mEditSearch = (EditText) mEditBoxContainer.findViewById(R.id.edit_search);
		mEditSearch.setBackgroundDrawable(ThemesHelper.get_input_searchbox());
		// Horizontal padding given in dp and scaled by density: at 2.0 this is 60 px on the left
		// and 80 px on the right.
		mEditSearch.setPadding((int)(GtokApplication.scaleDensity*30),0,(int)(GtokApplication.scaleDensity*40),0);

		ImageView isb =((ImageView)mEditBoxContainer.findViewById(R.id.search_box_glass));
		isb.setImageDrawable(ThemesHelper.get_ic_search());

		// Disable suggestions in the search box
		mEditSearch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mEditSearch.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
		mEditSearch.setFocusable(true);

		mClearSearchButton = (ImageView) mEditBoxContainer.findViewById(R.id.image_clear_text);
		// Handles key or trackball selection. Landing on position 1 lets focus pass into the
		// search field; any other position pulls focus back to the list so the field does not keep
		// it.
		mListView.setOnItemSelectedListener(new OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> listview, View v, int position, long id) {
		        if(position == 1){  // the search box header
		            listview.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
		            mEditSearch.requestFocus();
		        }
		        else {
		            if(!listview.isFocused()){
		                listview.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
		                listview.requestFocus();
		            }
		        }
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> listview) {
		    	listview.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
		    }
		});
		
		// Every text change, including programmatic setText calls, goes through
		// onSearchTextChanged, which switches search mode on or off.
		if(!editInit){
			mEditSearch.addTextChangedListener(new TextWatcher(){
		
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
		
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				}
		
				@Override
				public void afterTextChanged(Editable s) {
					onSearchTextChanged(s.toString());
					
				}
				
			});
		}
		
		// Emptying the text triggers the watcher, which leaves search mode and rebuilds the normal
		// list; resetSearch is also called directly on the search adapter.
		findViewById(R.id.background_clear_text).setOnClickListener(new OnClickListener(){
		
			@Override
			public void onClick(View v) {
				if(mSearchMode){
					mEditSearch.setText("");
					mAdapterSearch.resetSearch();
				}
			}
		});
		
		// An AnimationDrawable cannot run before the window is attached, so the spinner is only
		// marked as pending here and started in onWindowFocusChanged.
		if (mImageLoading != null) {
			mAnimationSuperSpin = (AnimationDrawable) mImageLoading
					.getDrawable();
			mAnimateSuperSpin = true;
		}


        // On a reused tree after the session is up, the loading overlay is removed at once and the
        // header logo is set without animation; otherwise the loading animations start.
        if (mIsInit) {
            hideLoadingView(false);
            setConnectionLogoNoAnim();
        } else {
            initLoading();
        }

		// The application's collapsed-groups list records user collapses and is synchronized
		// because a worker thread in expandGroups also reads it. For normal groups the list holds
		// the name while the group is collapsed; for the OFFLINE group this is inverted, so its
		// name is added on expand and removed on collapse. Any exception is ignored.
		mListView.setOnGroupCollapseListener(new OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				String groupName = (String) getExpandableListAdapter().getGroup(groupPosition);
				try {
					ArrayList<String> collapsedGroups = mApp.getCollapsedGroups();
					synchronized(collapsedGroups){
						if (!groupName.equals(FriendGroupsAdapter.OFFLINE)) {
							if (!collapsedGroups.contains(groupName))
								collapsedGroups.add(groupName);
						} else
							collapsedGroups.remove(groupName);
					}
				} catch (Exception e) {
				}

			}
		});

		mListView.setOnGroupExpandListener(new OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				String groupName = (String) getExpandableListAdapter().getGroup(groupPosition);
				try {
					ArrayList<String> collapsedGroups = mApp.getCollapsedGroups();
					synchronized(collapsedGroups){
						if (!groupName.equals(FriendGroupsAdapter.OFFLINE)) {
							collapsedGroups.remove(groupName);
						} else {
							if (!collapsedGroups.contains(groupName))
								collapsedGroups.add(groupName);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		
		mViewsMediator.notifyFriendListViewsInit();
		
        // Only the landscape layout has the open-chats pane and the unread counter. The counter
        // gets separate backgrounds and text colours for zero and non-zero counts, and it still
        // shows the number when it is zero.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            setOpenChatsView((OpenChatsView)findViewById(R.id.listview_openchats));

            ImageView emptyView = (ImageView)findViewById(R.id.no_open_chats);
            emptyView.setImageDrawable(ThemesHelper.get_bg_friendlist_nofriends_openchats_landscape());
            mOpenChatsView.setEmptyView(emptyView);
            
            mTotalNewMessagesNotification = (TotalNumNewMessagesTextView)findViewById(R.id.notification_total_num_new_messages);
            mTotalNewMessagesNotification.setNewMessagesBackgroundDrawables(getResources().getDrawable(R.drawable.gochat_bg_open_chats_notification_new_messages_land), 
            		getResources().getDrawable(R.drawable.gochat_bg_open_chats_notification_no_new_messages_land));
            
            mTotalNewMessagesNotification.setNewMessagesTextColor(getResources().getColor(R.color.text_friendlist_new_messages_count), 
            		getResources().getColor(R.color.text_friendlist_new_messages_count_cero));
            mTotalNewMessagesNotification.setHideNumberIfCero(false);
            
        }
        // With a contact list already present the real list is built. Otherwise an empty adapter
        // of the configured type is installed so the list has something to draw until the session
        // data arrives.
        if(mApp.getContactListInstance() != null){
        	initList();
            mListView.setOnCreateContextMenuListener(this);
        }else {
            if(GtokApplication.showGroups){
				mGroupAdapter = new FriendGroupsAdapter(this,mListView, mEditBoxContainer, getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
				setListAdapter(mGroupAdapter);
				mGroupAdapter.notifyDataSetInvalidated();
            }else{
				mAdapter = new FriendRowAdapter(this,mListView, mEditBoxContainer);
				setListAdapter(mAdapter);
				mAdapter.notifyDataSetInvalidated();
            }
        }


	}

	/**
	 * Non-empty text creates the search adapter on first use, starts an asynchronous filter and
	 * shows the clear icon. Empty text drops the icon, leaves search mode, resets the search
	 * adapter, swaps the normal adapter back in through initList and keeps focus in the box.
	 */
	private void onSearchTextChanged(String searchText){
		if(searchText.length() > 0){
			if(mAdapterSearch == null){
				mAdapterSearch = new FriendRowAdapter(this,mListView, mEditBoxContainer, true, mEditSearch);
			}

			mAdapterSearch.filterListAsync(searchText);
			mClearSearchButton.setImageDrawable(ThemesHelper.get_ic_clear_text());
			mSearchMode = true;
		}else{
			mClearSearchButton.setImageBitmap(null);
			mSearchMode = false;
			if(mAdapterSearch != null) mAdapterSearch.resetSearch();
			initList();
			mEditSearch.requestFocus();
		}
	}
	
	protected abstract void authorize();
	/**
	 * Builds the views and prepares the broadcast filter, which is registered only in onResume. It
	 * then either resumes an existing session or asks the service to log in.
	 */
	private void initActivity(String action){
		initViews(getResources().getConfiguration().orientation);
		mUpdatesReceiver = new UpdateReceiver();
		mReceiverFilter = new IntentFilter();
		mReceiverFilter.addAction(GtokService.ACTION_UPDATE_LIST);
		mReceiverFilter.addAction(GtokService.ACTION_UPDATE_CHAT);
		mReceiverFilter.addAction(GtokService.ACTION_UPDATE_HEADER);
		mReceiverFilter.addAction(GtokService.ACTION_RECONNECTION_IN_PROGRESS);
		mReceiverFilter.addAction(GtokService.ACTION_RECONNECTION_SUCCESSFUL);
		mReceiverFilter.addAction(GtokService.ACTION_CONNECTION_LOST);
		mReceiverFilter.addAction(GtokService.ACTION_CONNECTION_FAILED);
		mReceiverFilter.addAction(GtokService.ACTION_GTOK_INIT);
		mReceiverFilter.addAction(GtokService.ACTION_FRIEND_REQUEST);
		mReceiverFilter.addAction(GtokService.ACTION_INCORRECT_PASSWORD);
	    
		mConversations = mApp.getConversationCollectionInstance(); 
		mIsActivityInit = true;
		mService = mApp.mService;
		// When the service exists and reports a state other than 2, and no login is running, the
		// list is shown at once and a keep-alive is sent instead of a login. Otherwise login is
		// requested, and gtokInit runs first if the service is already authenticated.
		if(mService != null && mService.getConnectionState() != 2){
			if(!mApp.loginInProgress){
				hideLoadingView(false);
				gtokInit();
				sendKeepAlive();
			}
		}else{
			if(!mApp.loginInProgress && mService != null && mService.isAuthenticated()){
				hideLoadingView(false);
				gtokInit();            
			}
			performLogin();
		}
	}
	
	protected abstract Class<?> getGtokServiceClass();

	/**
	 * Starts the loading spinner, posted so it runs after the view is attached, and a fade
	 * animation on the logo. The fade restarts itself from onAnimationEnd, so it pulses until
	 * hideLoadingView clears it. Also wires the cancel button, which logs out.
	 */
	private void initLoading(){
		if(mImageLoading != null){
			mImageLoading.post(new Runnable(){

				@Override
				public void run() {
					if(mImageLoading != null){
						AnimationDrawable draw = (AnimationDrawable) mImageLoading.getDrawable();
						if(draw != null)draw.start();
					}
				}
				
			});
	        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_out);
	        anim.setAnimationListener(new AnimationListener(){

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(mImageLoadingLogo != null && animation != null){
						animation.reset();
						animation.setAnimationListener(this);
						mImageLoadingLogo.startAnimation(animation);
					}
					
				}
	         
	     });
	        mImageLoadingLogo.startAnimation(anim);
	        findViewById(R.id.button_cancel_login).setOnClickListener(this);
		}
	}
	
	private void removeLoadingView(){
		View loading = findViewById(R.id.loading);
		if(loading != null){
			((ViewGroup)findViewById(R.id.parent_layout)).removeView(loading);
		}
	}
	
	/**
	 * Commands go to the service as explicit intents aimed at the subclass's service class; the
	 * intent action says which command to run.
	 */
	private void performLogin(){
        Intent serviceIntent = new Intent(GtokService.ACTION_LOGIN);
        serviceIntent.setClass(this,getGtokServiceClass());
        startService(serviceIntent);
	}
	
	private void sendKeepAlive(){
        Intent serviceIntent = new Intent(GtokService.ACTION_SEND_KEEP_ALIVE);
        serviceIntent.setClass(this,getGtokServiceClass());
        startService(serviceIntent);
	}
    
	@Override
	protected void onNewIntent(Intent intent){
		if(!mApp.authenticated && !mApp.loginInProgress){
			startActivity(new Intent(this,mApp.getLoginActivityClass()));
			finish();		
		}else{
			if(!mIsActivityInit)initActivity(null);
			String action = null;
	        if(intent != null){
			   action = intent.getAction();
			   if(action != null){
					if(action.equals(ACTION_LAUNCH_CHAT)){
						openChatActivity(intent.getStringExtra("contact"));
					}else if(action.equals(ThemesHelper.ACTION_CHANGE_THEME)){
						GtokApplication.currentDatabaseTheme = intent.getExtras().getInt(ThemesHelper.THEME_EXTRA);
						ThemesHelper.wasLoaded = false;
						Intent openFriendListActivityIntent = new Intent(GtokApplication.getInstance(),mApp.getFriendListActivityClass());
						finish();
						startActivity(openFriendListActivityIntent);
					}
			   }else
			   DebugLog.addLog("\t\t getAction() es null");
		   }
         super.onNewIntent(intent);
		}
	}
	
    public void expandGroups(){
		expandGroups(true);
	}
	
	/**
	 * In flat mode there is one group, and group 0 is expanded. In grouped mode the collapse state
	 * comes from the application's cached list when one exists. Otherwise it is read on a worker
	 * thread and the result is posted back through handler, because the list view must only be
	 * changed on its own thread; if the read fails, the null result expands every group.
	 */
	public void expandGroups(final boolean restoreListState){
        final ExpandableListAdapter adapter = getExpandableListAdapter();
        if(adapter != null){
        	if(!GtokApplication.showGroups){
        		if(adapter.getGroupCount() > 0)mListView.expandGroup(0);
        		if(restoreListState)restoreListState();
        	}else{
				ArrayList<String> cachedCollapsedGroups = GtokApplication.getInstance().getCollapsedGroupsInstance();
				if (cachedCollapsedGroups != null)
					expandGroups(cachedCollapsedGroups, adapter);
				else {
					Thread t = new Thread() {
						public void run() {
							ArrayList<String> al = null;
							try {
								al = mApp.getCollapsedGroups();
							} catch (Exception e) {
							}
							final ArrayList<String> finalCollapsedGroups = al;
							Runnable r = new Runnable() {
								public void run() {
									expandGroups(finalCollapsedGroups, adapter);
								}
							};
							handler.post(r);
						}
					};
					t.start();
				}
        	}
		}
	}
	
	/**
	 * Expands or collapses each group from the saved names, then restores the scroll state.
	 * Example: groups Friends, Work and OFFLINE with the saved list [Work, OFFLINE] leave Friends
	 * expanded, Work collapsed and OFFLINE expanded, because OFFLINE is never collapsed here. An
	 * empty or null list expands everything.
	 */
	private void expandGroups(ArrayList<String> collapsedGroups, ExpandableListAdapter adapter){
		try{
			if (collapsedGroups == null || collapsedGroups.size() == 0) {
				for (int i = 0; i < adapter.getGroupCount(); i++){
					try {
						mListView.expandGroup(i);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}else{
				for (int i = 0; i < adapter.getGroupCount(); i++){
					try {
						if (collapsedGroups.contains(adapter.getGroup(i))
								&& !adapter.getGroup(i).equals(FriendGroupsAdapter.OFFLINE))
							mListView.collapseGroup(i);
						else
							mListView.expandGroup(i);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			restoreListState();
		}catch(Exception e){
			
		}
	}
	
	public void openChatActivity(Person friend){
		if(friend != null){
			openChatActivity(friend.getId());
		}
	}
	
	/**
	 * Marks conversations for cleanup on return and clears mRestoreNotificationSettings, so
	 * pausing for the chat screen keeps notifications quiet. The mediator is told 500 ms after the
	 * chat activity starts, and any exception from that call is ignored.
	 */
	private void openChatActivity(String id){
		if(id != null) {	
		    mNeedsCleanConversations=true;
    		Intent i = new Intent(this,mApp.getConversationActivityClass());
    		i.setAction(ConversationActivity.START_ACTION);
    		i.putExtra("contact",id);
			mRestoreNotificationSettings = false;
    		startActivity(i);
			mHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					try {
						mViewsMediator.notifyConversationOpened();
					} catch (Exception e) {
					}
				}
				
			}, 500);
		}
		
	}
    
    /**
     * These three forward lifecycle events to every adapter that exists, but only once a contact
     * list has been bound.
     */
    private void onPauseList(){
    	if(mFriendList!=null){
	    	if(mAdapter!=null)mAdapter.onPause();
	    	if(mGroupAdapter!=null)mGroupAdapter.onPause();
	    	if(mAdapterSearch!=null)mAdapterSearch.onPause();
    	}
    }
    
    private void onStopList(){
    	if(mFriendList!=null){
	    	if(mAdapter!=null)mAdapter.onStop();
	    	if(mGroupAdapter!=null)mGroupAdapter.onStop();
	    	if(mAdapterSearch!=null)mAdapterSearch.onStop();
    	}
    }
    
    private void onDestroyList(){
    	if(mFriendList!=null){
	    	if(mAdapter!=null)mAdapter.onDestroy();
	    	if(mGroupAdapter!=null)mGroupAdapter.onDestroy();
	    	if(mAdapterSearch!=null)mAdapterSearch.onDestroy();
    	}
    }
    
    // Connection states: 0 connected, 1 connecting, anything else disconnected
    private void setConnectionBar(){
		if (!GtokApplication.shouldDisplayError) {
			onReconnectionSuccessful();
			return;
		}
    	if(mService != null){
    		int state = mService.getConnectionState();
			if(state == 0){
				onReconnectionSuccessful();
			}
			else if(state == 1){
				onReconnectionInProgress();
			}
			else{
				onConnectionLost();
			}
    	}
    }
    
    /**
     * Sets the status field from the service state without any animation. With no service it
     * leaves the previous value.
     */
    private void initConnectionStatus(){
    	if(mService != null){
    		int state = mService.getConnectionState();
			if(state == 0){
				mConnectionStatus = ConnectionStatus.CONNECTED;
			}else {
				if(state == 1){
					mConnectionStatus = ConnectionStatus.CONNECTING;
				}
				else {
					mConnectionStatus = ConnectionStatus.DISCONNECTED;
				}
			}
    	}
    }
    
    /**
     * Picks up the application's current conversation and contact instances, refreshes the header,
     * and sets a reconnect alarm when reconnecting is allowed, the chat connection is missing,
     * unconnected or unauthenticated, and no authorization is pending. A keep-alive is always
     * sent.
     */
    protected void onRestart(){
		if(!mIsActivityInit)initActivity(null);
    	mConversations = mApp.getConversationCollectionInstance(); 
	    mFriendList=mApp.getContactListInstance();
        setConnectionBar();
        if(mService != null){
    		GtokConnection conn = mApp.getConnectionInstance();
    		if(GtokApplication.shouldReconnect && (conn == null || (!conn.isConnectedChat() || !conn.isAuthenticatedChat())) && 
    				!GtokApplication.getInstance().mNeedAuth){
    			mService.reconnectAlarm();
    		}
        }
        
        sendKeepAlive();
    	super.onRestart();
    }
    
    /**
     * Runs once after a chat was opened, and not in pick mode. It walks from the end so that, if
     * removing a chat shrinks the collection, the indices still to visit stay valid. The loop
     * holds the collection's lock.
     */
    private void removeUnusedChats(){
    	if(mNeedsCleanConversations){
    		if(mConversations != null && !mPickMode){
        		synchronized(mConversations){
        			for(int i = mConversations.size() - 1; i >= 0; i--){
        				ConversationBuffer conv = mConversations.get(i);
        				if(!conv.wasUsed()){
        					try {
        						mApp.removeChat(conv.receiver);
							} catch (Exception e) {
								e.printStackTrace();
							}
        				}
        			}
        		}
    		}
    		mNeedsCleanConversations=false;
    	}
    }
    
    /**
     * Every branch starts the analytics session; the first also swaps in the login screen.
     */
    protected void onStart(){
		if(!mApp.authenticated && !mApp.loginInProgress){
			super.onStart();
			FlurryHelper.onStartSession(this);
			startActivity(new Intent(this,mApp.getLoginActivityClass()));
			finish();		
		}else if(!mIsInit && mApp.loginInProgress){
			super.onStart();
			FlurryHelper.onStartSession(this);
		}else{
	    	super.onStart();
	    	FlurryHelper.onStartSession(this);
		}
    }
    
	@Override
	protected void onResume() {
		// Asks the service side to clear its notifications every time the list comes to the front,
		// before the login check.
		sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
		if(!mApp.authenticated && !mApp.loginInProgress){
			super.onResume();
			startActivity(new Intent(this,mApp.getLoginActivityClass()));
			finish();
		}else if(!mIsActivityInit){
			super.onResume();
		}else{
			removeUnusedChats();
			setConnectionLogoNoAnim();
	        // After the session is up, the bound instances are refreshed, the loading overlay is
	        // removed, the list adapter is rebuilt and the search box is cleared. Before that
	        // point, gtokInit is tried if the service is already authenticated.
	        if(mIsInit){
	        	mFriendList=mApp.getContactListInstance();				
	        	mConversations = mApp.getConversationCollectionInstance();
	            if(mImageLoading != null){
	                mImageLoading.clearAnimation();
            	}
            	hideLoadingView(false);	        	
            	initList();	
		        if(mSearchMode)mEditSearch.setText("");
	        }else{
	            mService = mApp.mService;		
	            if(mService != null && mService.isAuthenticated()){
	        		gtokInit();	            	
	            }
	        }
			// The receiver is registered here and unregistered in onPause. While the list is in
			// front, the service's notification sound is turned off and its notifications and
			// widget content are reset.
			registerReceiver(mUpdatesReceiver,mReceiverFilter);
			mReceiverRegistered = true;
			if(mService!=null){
				mService.setNotificationSound(false);
				mService.setNotifications(null);
				mService.resetWidgetContent();
			}
			mRestoreNotificationSettings=true;
			mViewsMediator.notifyActivityResumed();
			if(mOpenChatsView != null && mOpenChatsView.getVisibility() == View.VISIBLE)mOpenChatsView.onResume();
            
            if(mTotalNewMessagesNotification != null)
                mTotalNewMessagesNotification.setConversationCollection(mConversations,true);
            registerObservers();
            if(mApp.mNeedAuth)
            	authorize();
            
            if(mAdapter != null){
            	mAdapter.notifyDataSetChanged();
            	mAdapter.resetAnimations();
            	mAdapter.hideMenuNoAnimation();
            }else{
            	mGroupAdapter.notifyDataSetChanged();
            	mGroupAdapter.resetAnimations();
            	mGroupAdapter.hideMenuNoAnimation();
            }
            
            super.onResume();			
		}
	}
	
	/**
	 * The parcelled list state is applied first, then the scroll offset. A position of -1 means
	 * nothing was saved, and once initialized item 1 is pinned to the top after the next layout
	 * pass; positive values scroll to the saved item and pixel offset. Afterwards both fields are
	 * 0, which matches neither branch, so repeated calls do not scroll again until state is saved
	 * once more.
	 */
	private void restoreListState(){
		ExpandableListView listView = getExpandableListView();
		// Restore from saved state
		if (listView != null) {
			if (mLastListSavedState != null) {
				listView.onRestoreInstanceState(mLastListSavedState);
				mLastListSavedState = null;
			}
	
			// Restore from last visible item
			if (mLastListSavedItemPosition == -1) {
				if(!mIsInit)return;
				final ExpandableListView finalListView = listView;
				listView.post(new Runnable() {
					@Override
					public void run() {
						finalListView.setSelectionFromTop(1, 0);
					}
				});
			} else if (mLastListSavedItemPosition > 0
					|| mLastListSavedPosition > 0) {
				listView.setSelectionFromTop(mLastListSavedPosition,
						mLastListSavedItemPosition);
			}
			mLastListSavedItemPosition = 0;
			mLastListSavedPosition = 0;
		}
	}
	
	/**
	 * Records the first visible position and its child's top offset, so a list scrolled to
	 * position 3 with that row 20 px above the edge restores as position 3 at -20. Position 0 is
	 * stored as position 1 with offset 0.
	 */
	private void saveListState(){
		if(mIsInit){
			ExpandableListView listView = getExpandableListView();
			if (listView != null) {
				mLastListSavedState = listView.onSaveInstanceState();
				mLastListSavedPosition = listView.getFirstVisiblePosition();
				View item = listView.getChildAt(0);
				mLastListSavedItemPosition = item == null ? 0 : item.getTop();
				if (mLastListSavedPosition == 0) {
					mLastListSavedPosition = 1;
					mLastListSavedItemPosition = 0;
				}
			}
		}
	}
	
	/**
	 * The flag keeps the same observer from being registered twice with the conversation
	 * collection.
	 */
	private void registerObservers(){

		if(mConversations!=null && !mObserversRegistered){

			mConversations.startObserve(mUpdatesObserver);
			mObserversRegistered=true;
		}
		
	}
	
	private void unregisterObservers(){
		if(mConversations!=null && mObserversRegistered){
			mConversations.stopObserve(mUpdatesObserver);
			mObserversRegistered=false;
		}
	}
	
	/**
	 * Acts only in portrait with the open-chats feature turned off, since landscape is excluded
	 * inside the outer test. A Person with no conversation tells the mediator a chat closed;
	 * otherwise the mediator gets the whole collection as added conversations.
	 */
	private Observer mUpdatesObserver = new Observer(){

		@Override
		public void update(Observable observable, Object data) {
			int orientation = getResources().getConfiguration().orientation;
			if(!GtokApplication.showOpenChats || orientation == Configuration.ORIENTATION_LANDSCAPE){
				if(data instanceof Person){
					Person contactUpdated = (Person)data;
					if(contactUpdated.conversation == null){ //conversation was closed
						if(orientation != Configuration.ORIENTATION_LANDSCAPE){
							mViewsMediator.notifyConversationClosed();
						}
					}else{ //conversation was opened
						if(orientation != Configuration.ORIENTATION_LANDSCAPE){
							mViewsMediator.notifyConversationsAdded(mConversations);
						}
					}
				}
			}
		}
		
	};
	
	/**
	 * Also called directly from onCreate with a possibly null bundle, hence the null check.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		if(savedInstanceState != null){
			super.onRestoreInstanceState(savedInstanceState);
			mLastListSavedState = savedInstanceState.getParcelable(LIST_STATE_KEY);
			mLastListSavedPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
			mLastListSavedItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
		}
	}
	
	/**
	 * Captures the live scroll state first, so the values written are current rather than left
	 * over from an earlier save.
	 */
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		saveListState();
		outState.putParcelable(LIST_STATE_KEY, mLastListSavedState);
		outState.putInt(LIST_POSITION_KEY, mLastListSavedPosition);
		outState.putInt(ITEM_POSITION_KEY, mLastListSavedItemPosition);
	}
	
	public void resetMenu(){
		if(mSearchMode){
			mAdapterSearch.resetMenu();
		}else{
            if(GtokApplication.showGroups)mGroupAdapter.resetMenu();
			else mAdapter.resetMenu();
		}
	}
	
	/**
	 * Stops adapter and pane work, unregisters the receiver if it is registered, and restores the
	 * notification sound unless a chat was just opened. It then stops the search thread, drops
	 * pending avatar updates and removes the conversation observer.
	 */
	protected void onPause(){
		if(!mIsActivityInit){
			super.onPause();
		}else{
	        pauseViews();
			if(mReceiverRegistered){
				unregisterReceiver(mUpdatesReceiver);
			}
	    	if(mService != null && mRestoreNotificationSettings){
	    		mService.setNotificationSound(true);
				mService.setNotifications(null);
			}
			mReceiverRegistered = false;
	        if(mAdapterSearch!=null)
		        mAdapterSearch.finalizeSearchThread();
	        try{
		        mApp.avatarHelper.removeAllPendingUpdates();
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        unregisterObservers();
			mViewsMediator.notifyActivityPaused();
			super.onPause();
		}
	}

	/**
	 * Shared by onPause and prepareForRotation: pauses the list adapters and the open-chats pane
	 * and resets the unread counter.
	 */
	private void pauseViews(){
        onPauseList();
        if(mOpenChatsView!=null)
        	mOpenChatsView.onPause();
        if(mTotalNewMessagesNotification!=null)
            mTotalNewMessagesNotification.reset();       
	}
	
	/**
	 * onPause normally has already cleared mReceiverRegistered, so the unregister branch here is
	 * usually skipped.
	 */
	protected void onStop(){
		if(!mIsActivityInit){
			super.onStop();
			FlurryHelper.onEndSession(this);
		}else{
	        onStopList();
			if(mReceiverRegistered){
				unregisterReceiver(mUpdatesReceiver);
		    	if(mService != null && mRestoreNotificationSettings){
		    		mService.setNotificationSound(true);
					mService.setNotifications(null);
				}			
			}
			super.onStop();
			FlurryHelper.onEndSession(this);
		}
	}
	
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged (hasFocus);
		// Starts the spinner marked pending in initViews, once the window can run the animation.
		if(mAnimateSuperSpin){
			mAnimationSuperSpin.start();
			mAnimateSuperSpin = false;
		}
	}
	
	@SuppressWarnings("deprecation")
	public String getRealPathFromUri(Uri contentUri){
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(contentUri,proj,null,null,null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	public void launchUserConfig(){
		EditProfileDialog editProfileDialog=new EditProfileDialog(this);
		editProfileDialog.show();	
	}
    
    private static final int MENU_PREFERENCES = 2;
    private static final int CHANGE_THEME = 135;
    private static final String CLICK_DETECTOR_SUBTAG = "\tClickDetecture";
    
    public void launchPreferences(){
        Intent i = new Intent(this,mApp.getPreferencesMenuActivityClass());
        startActivityForResult(i,MENU_PREFERENCES);
    }
    
    /**
     * Opens the theme library activity in the separate themes package for a result. If starting it
     * throws, for example when that package is not installed, the store page for it is opened
     * instead and false is returned.
     */
    public boolean changeTheme(){
    	boolean toReturn;
		Intent intent;
		try{
			intent = new Intent();
			intent.putExtra(ThemesHelper.PROTOCOL_EXTRA,mApp.getApplicationId());
			intent.putExtra(ThemesHelper.VERSION_EXTRA,ThemesHelper.SUPPORTED_THEME_VERSION);
			intent.setComponent(new ComponentName("com.brivaria.gochat.themes",
					"com.brivaria.gochat.themes.activities.LibraryThemeActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent,CHANGE_THEME);
			toReturn = true;
		}catch(Exception e){
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.brivaria.gochat.themes"));
			startActivity(intent);
			toReturn = false;
		}
		return toReturn;
    }
    
	private static final long MIN_TIME_UPDATE_INTERVAL = 1500;
	public static final int PHOTO_PICKED = 12;
	public static final long MAX_PHOTO_SIZE = 4096*100;
	private static final int ANIM_DURATION_FADE_OUT_LOADING = 600;
	private static final int ANIM_JUST_CONNECTED_DELAY = 1500;
    
    /**
     * The logout flag is set before the service command, so a late init or connection-failure
     * broadcast does not rebuild the list or show an error.
     */
    public void performLogout(){
		mIsLogout=true;

		Intent serviceIntent = new Intent(GtokService.ACTION_LOGOUT);
		serviceIntent.setClass(this,getGtokServiceClass());
		startService(serviceIntent);
		
        Intent intentLogin = new Intent(this,GtokApplication.getInstance().getLoginActivityClass());
        intentLogin.setAction(LoginActivity.ACTION_NEW_LOGIN);
        startActivity(intentLogin);
        finish();
    }
    
    /**
     * Menu item ids, shared by the list's and the open-chats pane's context menus and dispatched
     * in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_CHANGE_ALIAS = 6;
    private static final int CONTEXT_MENU_END_CHAT = 5;
    private static final int CONTEXT_MENU_VIEW_PROFILE = 10;
	private static final int CONTEXT_MENU_SILENCE = 9;
	private static final int CONTEXT_MENU_FAVORITE = 7;
	private static final int CONTEXT_MENU_REMOVE_CONTACT = 12;
	private static final int CONTEXT_MENU_RENAME_GROUP	 = 13;
	private static final int CONTEXT_MENU_INVITE_GROUP_CHAT = 14;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    if(menuInfo instanceof ExpandableListContextMenuInfo){
            ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
            long packedPosition = info.packedPosition;
            int type = ExpandableListView.getPackedPositionType(packedPosition);
            if(type==ExpandableListView.PACKED_POSITION_TYPE_GROUP){
            	if(mApp.supportsRenameGroups() && mGroupAdapter!=null){
            		String group=(String)mGroupAdapter.getGroup(ExpandableListView.getPackedPositionGroup(packedPosition));
            		if(group!=null && !FriendGroupsAdapter.isSpecialGroup(group))
            			menu.add(0,CONTEXT_MENU_RENAME_GROUP,1,mResources.getString(R.string.change_group_name));
            	}
            }else
            {
	            // getChild can return null here; the NullPointerException that follows is
	            // swallowed and only the close-chat item is skipped.
	            try{
		            if(((GtokApplication.showGroups && type==ExpandableListView.PACKED_POSITION_TYPE_CHILD) || !GtokApplication.showGroups) &&
		            		mConversations.get(getChild(info.packedPosition).getId())!=null)
		            		menu.add(0, CONTEXT_MENU_END_CHAT, 0, mResources.getString(R.string.close_chat));
	            }catch(NullPointerException e){
	            	;
	            }
	            menu.add(0, CONTEXT_MENU_VIEW_PROFILE, 1, mResources.getString(R.string.view_profile));
	            if((GtokApplication.showGroups && type==ExpandableListView.PACKED_POSITION_TYPE_CHILD) || !GtokApplication.showGroups)
	            	if(getChild(info.packedPosition) != null)
	            		menu.add(0,CONTEXT_MENU_CHANGE_ALIAS,2, getChild(info.packedPosition) instanceof Group?R.string.change_subject:R.string.change_alias);
	            if(type==ExpandableListView.PACKED_POSITION_TYPE_CHILD && !(getChild(info.packedPosition) instanceof Group)){
	            	if(getChild(info.packedPosition)!=null){
		            	if(getChild(info.packedPosition).isFavorite())
		            		menu.add(0, CONTEXT_MENU_FAVORITE, 0, mResources.getString(R.string.remove_favorite));
		            	else
		            		menu.add(0, CONTEXT_MENU_FAVORITE, 0, mResources.getString(R.string.add_favorite));
	            	}
	            }
	            if(type==ExpandableListView.PACKED_POSITION_TYPE_CHILD && mApp.supportsGroupChat()){
	            	if(getChild(info.packedPosition)!=null){
	            		if(getChild(info.packedPosition) instanceof Group)
	            			menu.add(0, CONTEXT_MENU_INVITE_GROUP_CHAT, 2, R.string.invite_contacts_group_chat);
	            		else
	            	    	menu.add(0, CONTEXT_MENU_INVITE_GROUP_CHAT, 2, R.string.create_group_chat);
	            	}
	            }
	            if(type==ExpandableListView.PACKED_POSITION_TYPE_CHILD && mApp.supportsRemoveContact()){
	            	menu.add(0, CONTEXT_MENU_REMOVE_CONTACT, 0, mResources.getString(R.string.remove_contact));
	            }
	            if((GtokApplication.showGroups && type==ExpandableListView.PACKED_POSITION_TYPE_CHILD) || !GtokApplication.showGroups)
	            	if(getChild(info.packedPosition) != null){
		            	if(getChild(info.packedPosition).isSilence()){
		        	    	menu.add(0, CONTEXT_MENU_SILENCE, 4,mResources.getString(R.string.remove_silence));
		            	}
		            	else{
		        	    	menu.add(0, CONTEXT_MENU_SILENCE, 4,mResources.getString(R.string.add_silence));
		            	}
	            	}
	        	    registerForContextMenu(mListView);

            }
            
        }
    }
    
    /**
     * Resolves a packed list position to a contact through the adapter currently in use, checked
     * in the order search, grouped, flat.
     */
    private Person getChild(long packedPosition){
    	Person toret;
    	if(mSearchMode){
    		toret = (Person)mAdapterSearch.getChild(ExpandableListView.getPackedPositionGroup(packedPosition),
										ExpandableListView.getPackedPositionChild(packedPosition));
    	}else if(GtokApplication.showGroups){
    		toret = (Person)mGroupAdapter.getChild(ExpandableListView.getPackedPositionGroup(packedPosition),
										ExpandableListView.getPackedPositionChild(packedPosition));
    	}else{
    		toret = (Person)mAdapter.getChild(ExpandableListView.getPackedPositionGroup(packedPosition),
							ExpandableListView.getPackedPositionChild(packedPosition));
    	}
    	return toret;
    }
    
    @Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
		Person friend = null;
		if(mSearchMode){
			friend = (Person)mAdapterSearch.getChild(groupPosition, childPosition);
			if(friend == null)return false;
			else if(mFriendList.getContact(friend.getId()) == null)mFriendList.add(friend);
		}else if(!GtokApplication.showGroups){
			friend = (Person)mAdapter.getChild(groupPosition, childPosition);
		}else{
			friend = (Person)mGroupAdapter.getChild(groupPosition,childPosition);
		}
		
		if(friend != null){
			openChatActivity(friend);
			return true;
		}
		return false;
	}
	
    
	@Override
	public boolean onContextItemSelected(MenuItem item){
		ExpandableListContextMenuInfo info = null;
		Person friend=null;
    	if(item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo){
    		info = (ExpandableListContextMenuInfo)item.getMenuInfo();
    		friend=getChild(info.packedPosition);
    	}else{
    		friend=mOpenChatsView.getItem(((AdapterContextMenuInfo)item.getMenuInfo()).position).receiver;
    	}

    	if(friend==null && item.getItemId()!=CONTEXT_MENU_RENAME_GROUP){
    		return super.onContextItemSelected(item);
    	}
    	
    	switch (item.getItemId()){
		case CONTEXT_MENU_FAVORITE:
			if(friend!=null){
				friend.setFavorite(!friend.isFavorite(),true,false,mService);
				FlurryHelper.onFavoriteChange("Context Menu",GtokApplication.currentTheme);
			}
			break;
		case CONTEXT_MENU_END_CHAT:
			// Notifications are cleared only when the closing conversation has unread messages;
			// any failure in that check is ignored and the chat is removed anyway.
			try{
				if(mConversations.get(friend.getId()).newMessages()){
					sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
				}
			}catch(Exception e){
				;
			}
			FlurryHelper.onCloseChat("Context Menu",GtokApplication.currentTheme);
			mApp.removeChat(friend);
			break;
		case CONTEXT_MENU_CHANGE_ALIAS:
			try{
				GoChatTools.launchChangeAliasDialog(friend, this,new Runnable(){
					@Override
					public void run() {
						notificarCambiado(false);
					}
				});
			}catch(Exception e){ }
			break;
		case CONTEXT_MENU_VIEW_PROFILE:
		    onContextMenuProfile(friend.getId());
		    break;		    
		case CONTEXT_MENU_SILENCE:
			FlurryHelper.onContactMute("Context Menu",GtokApplication.currentTheme);
			friend.setSilence(!friend.isSilence());
			notificarCambiado(false);
			break;
		case CONTEXT_MENU_REMOVE_CONTACT:
			try {
				showRemoveContactConfirmationDialog(friend.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case CONTEXT_MENU_RENAME_GROUP:
			launchRenameGroupDialog((String)mGroupAdapter.getGroup(ExpandableListView.getPackedPositionGroup(info.packedPosition)));
			break;
		case CONTEXT_MENU_INVITE_GROUP_CHAT:
			ChooseFriendsDialog.inviteToGroupChat(this,friend,true,new Runnable(){

				@Override
				public void run() {
					try{
						mListView.setSelectionAfterHeaderView();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
			});
			break;
		default:return super.onContextItemSelected(item);
		}
    	// The list's context-menu listener is set again after every handled item.
    	mListView.setOnCreateContextMenuListener((OnCreateContextMenuListener)this);
    	
        return super.onContextItemSelected(item);
        
	}

	/**
	 * Two-button dialog: the buy button opens the pro listing and shows a toast if no app can
	 * handle it; the other button only closes.
	 */
	private void showOnlyProDialog(){
		SpiralAlertDialog dialog = new SpiralAlertDialog(this, R.string.only_in_pro, R.string.buy_pro_version, R.string.buy_pro, 
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						Uri marketUri = Uri.parse(GtokApplication.DIR_MARKET_PRO);
			    		Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
						try {
							startActivity(marketIntent);
						}
						catch(Exception e) {
							Toast.makeText(FriendListActivity.this, "Market app not found", Toast.LENGTH_SHORT).show();
						}	
					}
			}, R.string.dont_buy, new OnClickListener(){
				@Override
				public void onClick(View v) {
				}
			});
		dialog.show();
	}
	
	protected void updateHeader(){
		if(mFriendList != null){
			Person host = mFriendList.getHost();
			if(host != null){
				mFriendList.getHost();
			}
		}
	}
	
	protected SpinnerAdapter getSpinnerAdapter() {
		ArrayAdapter<String> toRet = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,mApp.getAutoMessages());
		toRet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return toRet;
	}
	
	/**
	 * Refreshes whichever adapter is active and the open-chats adapter. contactListModified is
	 * passed to the search and group adapters; the flat adapter does a plain refresh. Nothing
	 * happens before a contact list is bound or an adapter exists.
	 */
	public void notificarCambiado(boolean contactListModified){
		if(mFriendList!=null)
			if(mAdapter!=null || mGroupAdapter!=null) {
				updateHeader();
				if(mSearchMode){
					mAdapterSearch.notifyDataSetChanged(contactListModified);
				}else if(GtokApplication.showGroups){
					mGroupAdapter.notifyDataSetChanged(contactListModified,mFriendList);
				}else {
					mAdapter.notifyDataSetChanged();
				}
				if(mOpenChatsView != null){
					OpenChatsListAdapter openChatsAdapter = (OpenChatsListAdapter)mOpenChatsView.getAdapter();
					if(openChatsAdapter != null){
						openChatsAdapter.notifyDataSetChanged();
					}
				}
				mListView.setOnCreateContextMenuListener((OnCreateContextMenuListener)this);
			}
	}
	
	@Override
	protected void onDestroy() {
		// The ad is destroyed even when the activity never finished initializing.
		mApp.notifyActivityDestroyed();
		if(mAd != null){
			Log.d("Go!Chat","Destroying ad");
			mAdHelper.destroyAd(mAd);
		}
		if(!mIsActivityInit)super.onDestroy();
		else{
			onDestroyList();
	        if(mCurrentIntent != null){
	            String action = mCurrentIntent.getAction();
	            if(action != null){
		            if(action.equals(Intent.ACTION_PICK)){
		            	mLastPickIntent = mCurrentIntent;
		            }
	            }
	        }
	        try{
		        mApp.avatarHelper.removeAllPendingUpdates();
	        }catch(Exception e){
	        	
	        }
	        // Collapsed-group state is written to the contacts database on the way out; a failure
	        // is only logged.
	        try{
	        	DBContacts db = mApp.getDBContacts();
	        	db.saveCollapsedGroups();
				Log.d("Go!Chat", "Done.");
	        }catch(Exception e){
	        	Log.d("Go!Chat","Couldn't save groups");
	        }
	        
	        printObserversDebugLog();
	
	        // References to shared application objects are cleared before the superclass destroy.
	        mFriendList=null;
	        mConversations=null;
	        mService=null;
			super.onDestroy();
		}
	}

	/**
	 * These three move the header only when the status actually changes, so repeated broadcasts do
	 * not restart the fades. Lost and connecting are ignored before mIsInit.
	 */
	private void onConnectionLost(){
    	if(mIsInit && !mConnectionStatus.equals(ConnectionStatus.DISCONNECTED)){
    			setConnectionStatus(ConnectionStatus.DISCONNECTED);
    	}
    }
    
	private void onReconnectionInProgress(){
		if (mIsInit && !mConnectionStatus.equals(ConnectionStatus.CONNECTING))
			setConnectionStatus(ConnectionStatus.CONNECTING);
	}
	
	private void onReconnectionSuccessful(){
		if (!mConnectionStatus.equals(ConnectionStatus.CONNECTED))
			setConnectionStatus(ConnectionStatus.CONNECTED);
	}

    /**
     * Throttles refreshes to one per MIN_TIME_UPDATE_INTERVAL. Example: last refresh at 1000 ms
     * and a call at 1600 ms gives 600 < 1500, so a refresh is scheduled 900 ms later, at 2500 ms.
     * Calls arriving while one is scheduled are dropped.
     */
    private void notificarCambiadoOptimized(){
    	long currentTime = System.currentTimeMillis();
		if(currentTime - mLastListUpdate < MIN_TIME_UPDATE_INTERVAL && !mListUpdateScheduled){
	    	handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					notificarCambiado(false);
					mListUpdateScheduled=false;
					mLastListUpdate=System.currentTimeMillis();
				}
	    	},MIN_TIME_UPDATE_INTERVAL - (currentTime - mLastListUpdate));
			mListUpdateScheduled=true;
		}
		else if(!mListUpdateScheduled){
    		notificarCambiado(false);
    		mLastListUpdate=System.currentTimeMillis();
		}
	}
    
    /**
     * Reuses the group adapter through restore or creates it, installs it and applies the collapse
     * state. Any flat adapter is stopped and discarded, so after initList only one of the two
     * adapters is non-null.
     */
    private void groupListIni(){
    	mFriendList=mApp.getContactListInstance();
		if(mGroupAdapter == null){
			mGroupAdapter = new FriendGroupsAdapter(this,mListView, mEditBoxContainer, getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
		}else mGroupAdapter.restore();
		setListAdapter(mGroupAdapter);
		mGroupAdapter.setListView(mListView);
		expandGroups();
		mListView.setOnCreateContextMenuListener(this);
		if (mAdapter != null) {
			mAdapter.stopUpdates();
			mAdapter.reset();
			mAdapter = null;
		}
    }
    
    /**
     * Flat counterpart of groupListIni: group 0 is expanded directly and any group adapter is
     * stopped and discarded.
     */
    private void friendListIni(){
    	mFriendList=mApp.getContactListInstance();

		if(mAdapter == null){
			mAdapter = new FriendRowAdapter(this,mListView, mEditBoxContainer);
		}else mAdapter.restore();
		setListAdapter(mAdapter);
		mAdapter.setListView(mListView);
		mListView.expandGroup(0);
		mListView.setOnCreateContextMenuListener(this);
		if (mGroupAdapter != null) {
			mGroupAdapter.stopUpdates();
			mGroupAdapter.reset();
			mGroupAdapter = null;
		}
    }
    
    /**
     * Toggles a contact's chat: an open one is closed, clearing notifications first when it has
     * unread messages, and a missing one is opened. A failure in the unread check returns without
     * closing or resetting the menu.
     */
    public void openOrCloseChat(Person friend){
		if(mConversations != null && mConversations.get(friend.getId())!=null){
			try{
				if(mConversations.get(friend.getId()).newMessages()){
					sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
				}
			}catch(NullPointerException e){
				return;
			}
			mApp.removeChat(friend);			
		}else{
			openChatActivity(friend);
		}
		resetMenu();
	}
    
    /**
     * The full path runs once per activity after initActivity. mIsInit becomes true only when all
     * three shared objects exist, but the loading overlay, ad and header are set up either way.
     * Logout finishes here; otherwise the list, pane, counter and observer are built and the open
     * event is reported on the shared background thread. Later calls only report and restore the
     * scroll state.
     */
    public void gtokInit(){
    	if(!mIsInit && mIsActivityInit){
			mFriendList=mApp.getContactListInstance();
			mConversations = mApp.getConversationCollectionInstance();
			mService = mApp.mService;
			if(mService != null){
				mService.setNotificationSound(false);
				mService.setNotifications(null);
			}
			if(mFriendList != null && mConversations != null && mService != null){
				mIsInit = true;
				mApp.refreshAutoMessagesData();
			}
			hideLoadingView(true);
			loadAd();
			setConnectionBar();
			if(mIsLogout)finish();
			else{
				initList();
				updateHeader();
				if(mOpenChatsView!=null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					mOpenChatsView.setVisible();
				}
	            if(mTotalNewMessagesNotification != null)
	                mTotalNewMessagesNotification.setConversationCollection(mConversations,true);
                GtokApplication.getGeneralPurposeThreadInstance().post(new Runnable(){
					public void run() {
						Report.friendListOpened(mApp.uid);
					}
				});
		        registerObservers();
				mViewsMediator.notifyFriendListInit();
			}
    	}else if(mIsInit){
    		GtokApplication.getGeneralPurposeThreadInstance().post(new Runnable(){
				public void run() {
					Report.friendListOpened(mApp.uid);
				}
			});
			restoreListState();
    	}
    }

    private void initList(){
        if(GtokApplication.showGroups){
        	groupListIni();
        }else{
        	friendListIni();
        }    	
    }
    
    /**
     * Without animation the overlay is removed at once. With animation, after 500 ms it slides up
     * by mLastHeight over 600 ms; at the end its animations are cleared, removal is posted to run
     * after the callback returns, and the mediator hears that sign-in is complete.
     */
    private void hideLoadingView(boolean anim){
		final View loading = findViewById(R.id.loading);
		if(loading != null){
			if(!anim){
				removeLoadingView();
			}else{
			      mHandler.postDelayed( new Runnable(){public void run(){
			    	  final TranslateAnimation translate = new TranslateAnimation(0,0,0,-mLastHeight);
			    	  translate.setDuration(600);
			    	  translate.setAnimationListener(new AnimationListener(){
				    		@Override
				    		public void onAnimationStart(Animation arg0) {
	
				    		}
	
				    		@Override
				    		public void onAnimationRepeat(Animation arg0) {}
	
				    		@Override
				    		public void onAnimationEnd(Animation arg0) {
				    			if(mImageLoading != null)mImageLoading.clearAnimation();
				    			if(mImageLoadingLogo != null)mImageLoadingLogo.clearAnimation();
				    			mHandler.post(new Runnable(){
				    				@Override
				    				public void run() {
						    			removeLoadingView();}
				    			});
						    	mViewsMediator.notifySignInCompleted();
				    		}
			    	  });
			    	  loading.startAnimation(translate);
			      }},500);
			}
		}
    }
    
	/**
	 * Because the activity handles rotation itself, the new orientation's view tree is swapped in,
	 * the adapters are rebuilt through initViews, the groups are re-expanded with the saved
	 * scroll, and the ad banner is moved into the new container. Landscape also revives the
	 * open-chats pane and its counter.
	 */
	@Override
	public void onConfigurationChanged (Configuration newConfig){
		prepareForRotation();
		mViewsMediator.notifyConfigurationChanged(newConfig);
		String searchText = null;
		if(mEditSearch != null)
			searchText = mEditSearch.getText().toString();
		this.initViews(newConfig.orientation);
		restoreSearch(searchText);
		
		this.expandGroups();
		reuseAdBanner();
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			((ImageView)findViewById(R.id.open_chats_icon)).setImageDrawable(ThemesHelper.get_ic_friendlist_openchats_land());
			mOpenChatsView.setVisible();
	        mTotalNewMessagesNotification.setConversationCollection(mConversations,true);
		}
		mViewsMediator.notifyConfigurationChangedFinished(newConfig);
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Reattaches the search adapter to the new list and refills the box. Clearing the text and
	 * then appending it puts the cursor at the end.
	 */
	private void restoreSearch(String lastSearchText){
		if(lastSearchText != null && mAdapterSearch != null){
			mListView.setAdapter(mAdapterSearch);
			mAdapterSearch.setListView(mListView);
			mAdapterSearch.setSearchEditText(mEditSearch);				
			mEditSearch.setText("");
			mEditSearch.append(lastSearchText);
			mAdapterSearch.notifyDataSetChanged();
			mListView.expandGroup(0);
			mEditSearch.requestFocus();
		}
	}
	
	/**
	 * Saves the scroll state before the adapter is detached, and detaches the ad from its old
	 * parent, since a view can have only one parent and it is added to the new layout afterwards.
	 * The counter is dropped because initViews fetches a new one in landscape.
	 */
	private void prepareForRotation(){
		saveListState();
        if(mOpenChatsView!=null) mOpenChatsView.onPause();
        if(mTotalNewMessagesNotification != null){
            mTotalNewMessagesNotification.reset();
            mTotalNewMessagesNotification = null;
        }
        if(mAd != null){
        	try{
        		((ViewGroup)mAd.getParent()).removeView(mAd);
        		Log.d(TAG,"Ad banner removed from parent");
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        pauseViews();                
        if(mListView != null)mListView.setAdapter((ExpandableListAdapter)null);
	}
	
	/**
	 * loadAd creates a banner only when none exists; the existing one is then added to the new ad
	 * container, and any exception is logged.
	 */
	private void reuseAdBanner(){
		loadAd();
        try{
		ViewGroup ad = ((ViewGroup)findViewById(R.id.ad));
		ad.addView(mAd);
		Log.d(TAG,"Ad banner reused");
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	/**
	 * The listener receives the last known height, and on every measure it stores the new height
	 * and passes it to the mediator.
	 */
	private void setMeasureObserver(){
		 ResizableRelativeLayout l = (ResizableRelativeLayout)findViewById(R.id.layout_move);
		 if(l != null){
			 l.setOnMeasureChangedListener(new OnMeasureChangedListener(){

				@Override
				public void onMeasure(int w, int h) {
					mLastHeight = h;
					mViewsMediator.notifyMeasureChange(h);
				}
				 
			 }, mLastHeight);
		 }		
	}
	
	/**
	 * Creates at most one banner per activity, inside the ad container when the layout has one,
	 * and makes that container visible.
	 */
	private void loadAd(){
		RelativeLayout adParent = (RelativeLayout)findViewById(R.id.ad);
		if(adParent != null && mAd == null){
			findViewById(R.id.ad).setVisibility(View.VISIBLE);
			View ad = this.mAdHelper.getNewAd(this, AD_ID);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			adParent.addView(ad,layoutParams);
			mAd = ad;
			Log.d(TAG,"New ad created");
		}
	}
	
	protected abstract AdHelper getAdHelper();
	
	private static enum ConnectionStatus{
		CONNECTED,DISCONNECTED,CONNECTING
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(!mIsInit)
			 return super.onKeyDown(keyCode, event);
		else
			 if((keyCode == KeyEvent.KEYCODE_BACK)){	
				if(!mViewsMediator.notifyBackPressed())
					return super.onKeyDown(keyCode, event);		
			}else if(keyCode == KeyEvent.KEYCODE_MENU){
				mViewsMediator.notifyNativeMenuPressed();
			}else{			    
				return super.onKeyDown(keyCode, event);
			}

		return true;
	}
	
	/**
	 * Shows the error, clears the application's login flags and opens the login screen with
	 * autologin off and the error flag on. It does nothing once a logout has started.
	 */
	public void notifyLoginError(int fail_message_resource){
		if(!mIsLogout){
			Toast.makeText(this, mResources.getString(fail_message_resource),
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this,mApp.getLoginActivityClass());
			intent.putExtra("autologin", false);
			intent.putExtra("loginError", true);
			startActivity(intent);
			mApp.loginInProgress=false;
			mApp.authenticated = false;
			finish();
		}		
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
			case PHOTO_PICKED:
				if(resultCode == RESULT_OK){
					if(data == null){
						Toast.makeText(this, "No photo picked", Toast.LENGTH_SHORT).show();
					}else{
						Bundle extras = data.getExtras();
						if(extras != null && data.getAction() != null){
							processPhoto();
						}
	            	}
				}
	         	break;
            case CHANGE_THEME:
            	if(resultCode == RESULT_OK){
            		DebugLog.addLog("\n\n\n\n\n\n\t\t\t VOLVIENDO A FRIENDLISTACTIVITY DESDE GOCHATTHEMES \n\n\n\n\n\n\n\n\n");
            		int changes = data != null ? data.getIntExtra(ThemesHelper.CHANGES_EXTRA,-1) : -1;
            		if(changes == ThemesHelper.DATA_CHANGES){
            			if(data != null)
                			GtokApplication.currentDatabaseTheme = data.getExtras().getInt(ThemesHelper.THEME_EXTRA);
                		ThemesHelper.wasLoaded = false;
    					Intent openFriendListActivityIntent = new Intent(GtokApplication.getInstance(),mApp.getFriendListActivityClass());
    					finish();
    					startActivity(openFriendListActivityIntent);
            		}
            	}
            	break;
            default:break;
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_reconnect) {
        	performLogin();
        	setConnectionStatus(ConnectionStatus.CONNECTING);
        } else if (id == R.id.button_options) {
        	mViewsMediator.notifySoftwareMenuPressed();
        } else if (id == R.id.button_cancel_login) {
        	performLogout();
        }
    }
    
	public void launchSendFriendRequestDialog(){
	}
	
	public void launchFriendRequestDialog() {
	}
	
	/**
	 * Creates a MediaStore image entry first and passes its URI as the crop output, then opens a
	 * picker with a square crop. If the entry cannot be created the picker is never opened.
	 */
	public void askForImage(){
        String fileName = "temp-avatar-name.jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Cropped avatar");
		try{
			mUploadUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}catch(Exception e){
			Toast.makeText(this,mResources.getString(R.string.error_camera), Toast.LENGTH_LONG).show();
			return;
		}
		try{
	        Intent intent = new Intent(Intent.ACTION_GET_CONTENT,null);
	        intent.setType("image/*");
	        intent.putExtra("crop","true");
	        intent.putExtra("aspectX",1);
	        intent.putExtra("aspectY",1);
			intent.putExtra("return-data", false);
			intent.putExtra( MediaStore.EXTRA_OUTPUT,mUploadUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", false);
			startActivityForResult(intent, PHOTO_PICKED);
		}catch(ActivityNotFoundException e){
			Toast.makeText(this,"Photo picker not found", Toast.LENGTH_LONG).show();
		}
	}
	
	private void processPhoto(){
		ProcessProfilePhotoTask t = new ProcessProfilePhotoTask(mUploadUri);
		t.execute();
	}
	
	 /**
	  * Decodes, resizes and uploads the new avatar off the UI thread and resets the widget. Any
	  * failure, including running out of memory, returns null, and the result is not used after
	  * the task finishes.
	  */
	 private class ProcessProfilePhotoTask extends AsyncTask<Void,Void,Bitmap>{

			Uri mUri;			
			
	        public ProcessProfilePhotoTask(Uri uri) {
	                mUri = uri;
	        }
	        
	        @Override
	        protected Bitmap doInBackground(Void... params) {
	                try {
						Bitmap avatar = decodeImage(mUri);
						Bitmap resizedBitmap = AvatarHelper.getResizedBitmap(avatar);
						mApp.setHostAvatar(resizedBitmap);						
						mService.resetWidgetContent();
						return resizedBitmap;
					}catch (GtokConnectionException e) {
						return null;
                    }catch (Exception e){
                    	return null;
                    }
	                catch (OutOfMemoryError e) {
	                	System.gc();
	                	System.runFinalization();
	                	System.gc();
	                    return null;
	                }
                
	        }
	        
	        @Override
	        protected void onPostExecute(Bitmap avatar) {
		    }
	     }
	 
    /**
     * The scale is uniform: the y factor (h/w)*96/h equals 96/w. Example: 480x640 scales by 0.2 on
     * both axes to 96x128. The scaled PNG bytes are then written to the external database
     * directory as avatar.png.
     */
    private Bitmap decodeImage(Uri uri){
		String imagePath = ConversationActivity.getImageRealPathFromUri(uri,this);
		Bitmap temp = BitmapFactory.decodeFile(imagePath);
		if(temp == null)
			return null;
		int width = temp.getWidth();
		int height = temp.getHeight();
		int newWidth = 96;
		float scaleHeight = (float)height / (float)width;
		Bitmap selectedImage;
		if(width != newWidth){
            Matrix matrix = new Matrix();
            matrix.postScale((float)newWidth / (float)width,scaleHeight * (float)newWidth / (float)height);
            selectedImage = Bitmap.createBitmap(temp,0,0,width,height,matrix,true);
            if(GtokApplication.SDK_INT<14)temp.recycle();
		}else{
			selectedImage = temp;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		selectedImage.compress(Bitmap.CompressFormat.PNG,100,bos);
		try{
			FileOutputStream fos = new FileOutputStream(GtokApplication.getExternalStorageDatabaseDir()+"avatar.png");
			fos.write(bos.toByteArray());
			fos.close();
		}catch(NoExternalStorageException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return selectedImage;
	}	

	private void showRemoveContactConfirmationDialog(String id){
	}

	private void launchRenameGroupDialog(String idGroup){
	}
	
	/**
	 * Shows exactly one of the three header logos with no animation, after re-reading the status
	 * from the service. Connected shows child 1 of the switcher.
	 */
	private void setConnectionLogoNoAnim(){
		initConnectionStatus();
		if(mConnectionStatus == ConnectionStatus.CONNECTED){
			ImageSwitcher is = (ImageSwitcher)findViewById(R.id.logo_header_switch);
			is.setDisplayedChild(1);
			is.setVisibility(View.VISIBLE);
			findViewById(R.id.logo_header_reconnecting).setVisibility(View.GONE);
			findViewById(R.id.logo_header_disconnected).setVisibility(View.GONE);
		}else if(mConnectionStatus == ConnectionStatus.CONNECTING){
			findViewById(R.id.logo_header_switch).setVisibility(View.GONE);
			ImageView v = ((ImageView)findViewById(R.id.logo_header_reconnecting));
			v.setVisibility(View.VISIBLE);
			((AnimationDrawable)AnimationDrawable.class.cast(v.getDrawable())).start();
			findViewById(R.id.logo_header_disconnected).setVisibility(View.GONE);
		}else{
			findViewById(R.id.logo_header_switch).setVisibility(View.GONE);
			findViewById(R.id.logo_header_reconnecting).setVisibility(View.GONE);
			findViewById(R.id.logo_header_disconnected).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Setting the current status again only redraws without animation. Otherwise the old logo
	 * fades out and the new one fades in. Connected shows switcher child 0, then advances to the
	 * next child after 1500 ms if nothing else changed it. The reconnect button is made invisible,
	 * keeping its space, while connected or connecting, and is faded in when disconnected.
	 */
	private void setConnectionStatus(ConnectionStatus status){
		if(this.mConnectionStatus.equals(status)){
			setConnectionLogoNoAnim();
			return;
		}
		final ConnectionStatus aux = mConnectionStatus;
		mConnectionStatus = status;
		
		switch(aux){
			case CONNECTED:
				fadeOut(R.id.logo_header_switch);
				break;
			case CONNECTING:
				fadeOut(R.id.logo_header_reconnecting);
				break;
			case DISCONNECTED:
				fadeOut(R.id.logo_header_disconnected);
				break;
		}
		switch(status){
			case CONNECTED:
				fadeIn(R.id.logo_header_switch);
				fadeOut(mButtonReconnect, View.INVISIBLE);
				final ImageSwitcher sw = ((ImageSwitcher)findViewById(R.id.logo_header_switch));
				sw.setDisplayedChild(0);
		        if(mHandler == null){
		            mHandler = new Handler();
		        }
			    mHandler.postDelayed(new Runnable(){
					public void run() {
						if(sw.getDisplayedChild() == 0)
							sw.showNext();
					}}, ANIM_JUST_CONNECTED_DELAY);
				mViewsMediator.notifyConnected();
				break;
			case CONNECTING:
				fadeIn(R.id.logo_header_reconnecting);
				((AnimationDrawable)AnimationDrawable.class.cast(((ImageView)findViewById(R.id.logo_header_reconnecting)).getDrawable())).start();
				fadeOut(mButtonReconnect, View.INVISIBLE);
				mViewsMediator.notifyReconnecting();
				break;
			case DISCONNECTED:
				fadeIn(R.id.logo_header_disconnected);
				fadeIn(mButtonReconnect);
				mViewsMediator.notifyDisconnected();
				break;
		}
	}
	
	/**
	 * Fades in over 500 ms only if the view is not already visible.
	 */
	private void fadeIn(View view){
		if(view.getVisibility() != View.VISIBLE){
			view.setVisibility(View.VISIBLE);
			
			Animation alphaAnim = new AlphaAnimation((float)0.0, (float)1.0);
			alphaAnim.setDuration(DURATION_FADE);
			view.startAnimation(alphaAnim);
		}
	}
	
	private void fadeOut(View view){
		fadeOut(view,View.GONE);
	}
	
	/**
	 * Fades out only a view that is currently shown; the requested final visibility is applied
	 * when the fade ends, so the view stays drawn during the fade.
	 */
	private void fadeOut(final View view,int visibility){
		if(view.getVisibility() != View.GONE && view.getVisibility() != View.INVISIBLE){
			Animation alphaAnim = new AlphaAnimation((float)1.0, (float)0.0);
			alphaAnim.setDuration(DURATION_FADE);
			
			final int v=visibility;
			alphaAnim.setAnimationListener(new AnimationListener(){

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(v);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}			
			});
			view.startAnimation(alphaAnim);
		}
	}
	
	private void fadeIn(int res_id){
        fadeIn(findViewById(res_id));
	}
	
	private void fadeOut(int res_id){
        fadeOut(findViewById(res_id));
	}
	
    @Override
    public boolean onSearchRequested() {
    	if(mListView != null){
    		mListView.setSelection(0);
        	mEditSearch.requestFocus();
	        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (m != null) {
	            m.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	        }    		
    	}
        return super.onSearchRequested();
    }
    
    public void onContextMenuProfile(String id){
		GoChatTools.launchProfileDialog(this, id);
    }
    
    public boolean isInit(){
    	return mIsInit;
    }
    
    public boolean isDisconnected(){
    	return mConnectionStatus == ConnectionStatus.DISCONNECTED;
    }
    
    /**
     * Handles service broadcasts while the activity is in the foreground; any exception from a
     * handler is swallowed.
     */
    private class UpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
			String action = intent.getAction();
			
			if (action.equals(GtokService.ACTION_UPDATE_HEADER)){
				updateHeader();
			}else if(action.equals(GtokService.ACTION_GTOK_INIT)){
				gtokInit();
				if(!mIsLogout)notificarCambiado(false);
			}else if(action.equals(GtokService.ACTION_CONNECTION_LOST)){
	        	// When authorization is needed for an authenticated user, it starts only if a
	        	// network is connected or connecting; the header goes to disconnected in every
	        	// case.
	        	if(mApp.mNeedAuth && mApp.authenticated){
		        	  ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		        	  NetworkInfo netInfo = cm.getActiveNetworkInfo();
		        	  if(netInfo != null && netInfo.isConnectedOrConnecting()){
		        		  Log.d("Go!Chat","Launching authorize....");
		        		  authorize();
		        	  }else{
		        		  Log.d("Go!Chat","No internet connection");
		        	  }

	        	}
			    onConnectionLost();
			}else if(action.equals(GtokService.ACTION_RECONNECTION_IN_PROGRESS)){
				onReconnectionInProgress();
			}else if(action.equals(GtokService.ACTION_RECONNECTION_SUCCESSFUL)){
				// After reconnection the shared instances are re-read and the active adapter is
				// refreshed before the header turns to connected.
				mFriendList=mApp.getContactListInstance();    
				mConversations = mApp.getConversationCollectionInstance();
				if(mGroupAdapter != null){
					mGroupAdapter.notifyDataSetChanged();
				}else if(mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
				onReconnectionSuccessful();
			}else if(action.equals(GtokService.ACTION_CONNECTION_FAILED)){
				// A failed connection asks for authorization when that is pending and otherwise
				// returns to the login screen with an error.
				mService = mApp.mService;
	        	if(mApp.mNeedAuth){
	        		Log.d("Go!Chat","Launching authorize....");
	        		authorize();
	        	}else{
	        		Log.d("Go!Chat","Connection failed, returning to LoginActivity");
	        		notifyLoginError(R.string.could_not_connect);
	        	}
			}else if(action.equals(GtokService.ACTION_INCORRECT_PASSWORD)){
				notifyLoginError(R.string.error_incorrect_password);
			}else if(action.equals(GtokService.ACTION_FRIEND_REQUEST)){
				launchFriendRequestDialog();
			}
			}catch(Exception e){}
		}

	}
	
	public void hideSoftwareInputKeyboard(){
		 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(getExpandableListView().getWindowToken(),0);
	}

	@Override
	public boolean hideOpenChatsWhenEmpty() {
		// The open-chats pane hides itself when empty only in portrait.
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public LayoutInflater getInflater(){
		return mInflater;
	}
	
	/**
	 * Installs the pane's own context menu, which always offers close, profile, alias and mute and
	 * adds favourite for non-group contacts. A tap looks the contact up by id in the contact list;
	 * if the lookup fails the contact stays null and openChatActivity ignores it.
	 */
	public void setOpenChatsView(OpenChatsView openChats){
		if(openChats!=null){
			mOpenChatsView = openChats;
			mOpenChatsView.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){
		
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view,
						ContextMenuInfo menuInfo) {
					int pos = ((AdapterContextMenuInfo)menuInfo).position;
					menu.add(0, CONTEXT_MENU_END_CHAT, 0, mResources.getString(R.string.close_chat));
					
					Person contact = mOpenChatsView.getItem(pos).receiver;

					if(!(contact instanceof Group)){

		            	if(contact.isFavorite())
		            		menu.add(0,CONTEXT_MENU_FAVORITE, 1,R.string.remove_favorite);
		            	else
		            		menu.add(0,CONTEXT_MENU_FAVORITE, 1,R.string.add_favorite);
	            	}
					if(mApp.supportsGroupChat()){
			    		if(contact instanceof Group)
			    			menu.add(0, CONTEXT_MENU_INVITE_GROUP_CHAT, 2, R.string.invite_contacts_group_chat);
			    		else
			    	    	menu.add(0, CONTEXT_MENU_INVITE_GROUP_CHAT, 2, R.string.create_group_chat);
					}
					menu.add(0, CONTEXT_MENU_VIEW_PROFILE, 3, R.string.view_profile);
					menu.add(0, CONTEXT_MENU_CHANGE_ALIAS, 4, R.string.change_alias);
					if(contact.isSilence()){
						menu.add(0,CONTEXT_MENU_SILENCE,5,R.string.remove_silence);						
					}else{
						menu.add(0,CONTEXT_MENU_SILENCE,5,R.string.add_silence);						
					}
				}
			}
			);
			mOpenChatsView.setOpenChatsViewHelper(this);
			mOpenChatsView.setOnItemClickListener(new OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Person contact = null;
					try{
						String contactId = mOpenChatsView.getItem(position).getReceiverId();
						contact = mFriendList.getContact(contactId);
					}catch(NullPointerException e){}
					openChatActivity(contact);
				}
				
			});
		}
	}
	
	public OpenChatsView getOpenChatsView(){
		return mOpenChatsView;
	}

	public View getHeader(){
		return mHeader;
	}

	private void printObserversDebugLog(){
	}
	
	/**
	 * These public single-View-argument methods match the signature of android:onClick handlers.
	 */
	public void onClickPro(View v){
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(GtokApplication.DIR_MARKET_PRO)));
	}
	
	public void onClickMoreInfo(View v){
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mResources.getString(R.string.fb_share_link))));
	}
	
	/**
	 * Returns the preferences loaded in initViews, so it is null before the views are built.
	 */
	public SharedPreferences getSharedPreferences(){
		return mPrefs;
	}
	
	/**
	 * Asks the themes package's apply activity to switch straight to the given theme. If that
	 * launch throws, a dialog offers to open the plugin's store page instead.
	 */
	public void changeThemeAutomatically(int themeId){
		try{
			Intent intent = new Intent();
			intent.putExtra(ThemesHelper.PROTOCOL_EXTRA,mApp.getApplicationId());
			intent.putExtra(ThemesHelper.VERSION_EXTRA,ThemesHelper.SUPPORTED_THEME_VERSION);
			intent.putExtra(ThemesHelper.THEME_EXTRA, themeId);
			Log.d("Mierda","Id MIERDA:"+themeId);
			intent.setComponent(new ComponentName("com.brivaria.gochat.themes",
						"com.brivaria.gochat.themes.activities.ApplyThemeActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, CHANGE_THEME);
		}catch(Exception e){
			e.printStackTrace();
			SpiralAlertDialog dialog = new SpiralAlertDialog(this,R.string.update_themes_plugin_title, R.string.update_themes_plugin_body,
							R.string.update, new View.OnClickListener(){

											@Override
											public void onClick(View v) {
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.brivaria.gochat.themes"));
												startActivity(intent);				
											}}, R.string.not_now, new View.OnClickListener(){
													@Override
													public void onClick(View v) {
													}							
												}
									);
			dialog.show();
		}
	}
}
