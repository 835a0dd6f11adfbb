/*
 * Shows the signed-in user's contacts in an expandable list, either grouped or as one flat group.
 * It also runs a search box, a header with the user's nick, avatar and state, an open-chats panel,
 * and bars for sharing content or picking contacts for a group chat. onCreate sends
 * unauthenticated users to the login activity, or opens a chat directly for ACTION_LAUNCH_CHAT.
 * Otherwise initActivity builds the views and adapters, and gtokInit fills them once the service
 * is ready, either called directly or from the ACTION_GTOK_INIT broadcast. UpdateReceiver and
 * mUpdatesObserver are attached in onResume and detached in onPause, and they turn service and
 * conversation events into header, list and connection-bar refreshes. Subclasses supply the
 * service class, the ad helper, re-authorisation and protocol-specific header options.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.tools.GoChatTools;
import com.brivaria.gochat.view.AdHelper;
import com.brivaria.gochat.view.OpenChatsView;
import com.brivaria.gochat.view.OpenChatsViewHelper;
import com.brivaria.gochat.view.PopupMenuCompat;
import com.brivaria.gochat.view.TotalNumNewMessagesTextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

/**
 * Abstract base for each protocol's contact list screen. It is its own listener for header, bar
 * and title clicks (onClick), for list context menus (onCreateContextMenu) and for the open-chats
 * view's helper callback (hideOpenChatsWhenEmpty).
 */
public abstract class FriendListActivity extends ExpandableListActivity implements OnCreateContextMenuListener, OnClickListener, OpenChatsViewHelper{
	
	/* Intents Actions */
	public static final String ACTION_SEND = GtokApplication.PACKAGE_NAME+".ACTION_SEND";
	/**
	 * onCreate and onNewIntent open the chat named by the "contact" extra for this action.
	 * onCreate skips building the list only when the contact list already holds that contact.
	 */
	public static final String ACTION_LAUNCH_CHAT = GtokApplication.PACKAGE_NAME+".ACTION_LAUNCH_CHAT";

	/* Menu codes */
	public static final int CHANGE_THEME = 135;
	/**
	 * Options-menu ids are 0, 1, 2, 3, 4, 11, 15 and 16, and context-menu ids are 5 to 10 and 12
	 * to 14. These sets must stay disjoint because onMenuItemSelected switches on the id before
	 * delegating to super, and context-menu selections also pass through that method.
	 */
	public static final int MENU_LOGOUT = 0;
	public static final int MENU_PREFERENCES = 2;
	public static final int MENU_CLOSE_ALL_CHATS = 3;
	public static final int MENU_BUY_PRO = 4;
	public static final int MENU_ADD_FRIEND = 11;
	/**
	 * Menu.FIRST is 1, so MENU_GROUP_MODE is 1, MENU_CLEAR_SELECTION is 15 and MENU_CHANGE_THEME
	 * is 16.
	 */
	public static final int MENU_GROUP_MODE = Menu.FIRST;
	public static final int MENU_CLEAR_SELECTION = Menu.FIRST + 14;
	public static final int MENU_CHANGE_THEME = Menu.FIRST + 15;
	/**
	 * With Menu.FIRST at 1 these resolve to 5 (end chat) through 10 (view profile), then 12, 13
	 * and 14. None of them equals MENU_ADD_FRIEND (11).
	 */
	public static final int CONTEXT_MENU_END_CHAT = Menu.FIRST + 4;
	public static final int CONTEXT_MENU_CHANGE_ALIAS = Menu.FIRST + 5;
	public static final int CONTEXT_MENU_FAVORITE = Menu.FIRST + 6;
	public static final int CONTEXT_MENU_BLOCK = Menu.FIRST + 7;
	public static final int CONTEXT_MENU_SILENCE = Menu.FIRST + 8;
	public static final int CONTEXT_MENU_VIEW_PROFILE = Menu.FIRST + 9;
	public static final int CONTEXT_MENU_REMOVE_CONTACT = Menu.FIRST + 11;
	public static final int CONTEXT_MENU_RENAME_GROUP = Menu.FIRST + 12;
	public static final int CONTEXT_MENU_INVITE_GROUP_CHAT = Menu.FIRST + 13;

	public static final String DOMAIN_FACEBOOK = "chat.facebook.com";
	public static final String DOMAIN_TUENTI = "xmpp1.tuenti.com";
	
	/** Indicates wether or not the pro version is available */
	private static final boolean DISPLAY_BUY_PRO = true;
	
	/* Resultado de coger la foto de perfil del contacto */ 
	public final static int PHOTO_PICKED = 12;
	
	/**
	 * 102400 * 4 = 409600 bytes.
	 */
	public static final long MAX_PHOTO_SIZE = 102400*4; //400 kB
	
	
	/**
	 * Application singleton that holds the shared login flags, contact list, conversations,
	 * service and preference-like settings this activity reads and updates.
	 */
	protected GtokApplication mApp;
	/**
	 * Open conversations, re-read from mApp at each lifecycle step that might follow a
	 * reconnection. Its size decides whether the open-chats button and the close-all menu item
	 * appear.
	 */
	private ConversationCollection mConversations;
	/**
	 * Shared contact list. The adapters render it, the flat mode sorts it in place, and search can
	 * append contacts that it lacks.
	 */
	private GtokContactList mFriendList;
	/**
	 * Login service. It may be null until login has started. Its connection state drives the title
	 * bar, and its notification sound is turned off while this screen is in front.
	 */
	private GtokService mService;
	/**
	 * Flat-list adapter. At most one of mAdapter and mGroupAdapter stays non-null after
	 * groupListIni or friendListIni, and hideMenu and getChild use whichever matches mGroupsMode.
	 */
	private FriendRowAdapter mAdapter;
	private FriendRequestAdapter mAdapterFriendRequests;
	private FriendGroupsAdapter mGroupAdapter;
	private LayoutInflater mInflater;
	private SharedPreferences mPrefs;
	/**
	 * When true, tapping a row in the flat or search adapter toggles its check mark instead of
	 * opening a chat. Share mode sets it through initUploadMode and pick mode sets it directly.
	 * hidePickContact clears it.
	 */
	private boolean mChoiceMode = false;
	
	private Resources mResources;
	private TextView mName;
	private ImageView mAvatar;
	private LinearLayout mHeader;
	/**
	 * Preference key that stores whether the grouped view was last chosen. It defaults to true
	 * when absent.
	 */
	public static final String GROUPS_MODE = "groupsmode";
	public static final String CURRENT_USER_GROUPS = "current_user";
	public static final String CURRENT_COLLAPSED_GROUPS = "current_collapsed";
	/**
	 * Makes onResume run initUploadMode only once per activity instance, so a resume after
	 * returning from another screen does not reset the caption text.
	 */
	private boolean mIsUploadCompleted = false; 
	/** Galeria */
    private Uri mUploadUri;
    
      /** Indicates wether or not to display a list of user groups */
    private boolean mGroupsMode = true;
    /**
     * Caption field of the share bar. It is null until showEditPhoto first inflates that bar, so
     * onClick's send branch relies on share mode having shown it.
     */
    private EditText mEditPhotoText;
    
    /** Button that sends the shared content */
    private Button mButtonSend;
    
    /** Indica si estamos mostrando la UI para enviar una foto */
    private boolean mPhotoMode = false;
    
    /**
     * Root of the share bar, inflated lazily by showEditPhoto. resetListViewPosition checks its
     * visibility to decide which top bar the list is anchored under.
     */
    private View mPhotoLayout; 
	/**
	 * Indicates whether the activity has been successfully initialized
	 */
	private boolean mIsInit = false;
	
	/** Handler para controlar desde el Thread de la UI */
	private Handler handler = new Handler();
	
	/** Contiene nuestro nuevo wireframe */
	private RelativeLayout mParentLayout;
	
	/** ImageView donde se muestra el thumbnail */
	private ImageView mPhotoThumbnailImage;
	
	/** Indicates that the user wants to log out */
	protected boolean mIsLogout = false;

	/** Animation drawable for super spin animation */
	private AnimationDrawable mAnimationSuperSpin;
	
	/**
	 * One-shot flag set in initActivity and consumed by onWindowFocusChanged, so the loading
	 * spinner is started once and not on every later focus change.
	 */
	private boolean mAnimateSuperSpin = false;
	
	/** View to show when there is a loading in progress */
	private ImageView mImageLoading;
	
	/**
	 * Larger touch area around the open-chats button. hideButtonOpenChats and showButtonOpenChats
	 * toggle this container, not the button itself.
	 */
	private View mButtonOpenChatsContainer;
	
	/**
	 * Set only at the end of initActivity. While it is false the lifecycle methods only call
	 * super. This happens when onCreate redirected to login or jumped straight into a chat.
	 */
	private boolean mIsActivityInit = false;
	
	private boolean mHeaderAdded = false;
	
	/**
	 * Search adapter, created on the first non-empty search text and kept afterwards. resetSearch
	 * and finalizeSearchThread are called on it when search ends or the activity pauses.
	 */
	private FriendRowAdapter mAdapterSearch = null;
	
	/** Button to open open chats view */
	private ImageButton mButtonOpenChats;
	
	/** The real open chats list view */
	private OpenChatsView mOpenChatsView;
	
	/** The container of the open chats view (for landscape mode) */
	private RelativeLayout mOpenChatsContainerView;
	
	/** Indicates if we are picking contacts to add to a group chat */
	private boolean mPickMode = false;
	
	/** Layout that contains the send to contact UI */
	private LinearLayout mPickContactLayout = null;
	
	/** Text view of the total number of new messages */
	private TotalNumNewMessagesTextView mCounterTotalNewMessages;
	
	/** The expandable list of contacts */
	private ExpandableListView mListView;
	
	/** Indicates if we are in search mode */
	private boolean mSearchMode = false;
	
	/** EditText used to search contacts */
	private EditText mEditSearch = null;
	
	/**
	 * True until the first notificarCambiado. That call posts setSelection(1) so the list opens
	 * scrolled just past the search header at position 0.
	 */
	private boolean mHasToScrollToFirst = true;
	
	/** Last intent received */
	private Intent mCurrentIntent = null;
	
	/** Last pick intent received */
	private static Intent mLastPickIntent = null;
	
	/** Id of the chat to return to when leaving pick mode */
	private String mReturnId;
	
	/**
	 * Read through the application singleton when the class is initialised, so
	 * GtokApplication.getInstance() must already return an instance with resources at that point.
	 */
	private static String AD_ID = GtokApplication.getInstance().getResources().getString(R.string.ad_id_friendlist);	
	/**
	 * Fallback used by onCreate when the resource lookup left AD_ID null.
	 */
	private static String AD_ID_DEFAULT = "YOUR_AD_UNIT_ID";
	
	/**
	 * Receiver built once in initActivity, registered in onResume and unregistered in onPause.
	 * mReceiverRegistered tracks which of those happened last.
	 */
	private UpdateReceiver mUpdatesReceiver;
	private IntentFilter mReceiverFilter;
	/**
	 * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
	 * registered.
	 */
	private boolean mReceiverRegistered;
	
	/**
	 * Reskins the header, the open-chats button, the message counter, the status icon, the ad
	 * strip and the list group indicator with the current theme's drawables. The header and ad
	 * backgrounds differ between portrait and landscape. It must run after initActivity because it
	 * looks up views created by setContentView.
	 */
	private void applyTheme(){
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		findViewById(R.id.header).setBackgroundDrawable(ThemesHelper.get_bg_header_friendlist(isPortrait));
		
		ImageView avatar = (ImageView)findViewById(R.id.avatar);

		ImageButton openChats = (ImageButton)findViewById(R.id.button_open_chats);

		openChats.setBackgroundDrawable(ThemesHelper.get_button_openchats());
		openChats.setImageDrawable(ThemesHelper.get_ic_openchats_friendlist());

		findViewById(R.id.total_messages_counter).setBackgroundDrawable(ThemesHelper.get_ic_notification_new_messages());

		ImageView statusView = (ImageView)findViewById(R.id.estado);
		statusView.setImageDrawable(ThemesHelper.get_st_available());

		findViewById(R.id.ad).setBackgroundDrawable(ThemesHelper.get_bg_ad_friendlist(isPortrait));

		ExpandableListView expListView = (ExpandableListView)findViewById(android.R.id.list);
		expListView.setGroupIndicator(ThemesHelper.get_expand_friendlist());
		expListView.setChildDivider(getResources().getDrawable(GtokApplication.RES_FRIENDLIST_CHILD_SEPARATOR));
	}
	
	/**
	 * Decides among three paths before any view is built: redirect to login, open a chat
	 * immediately, or build the full contact list. Every path calls super.onCreate, because
	 * Android rejects an activity whose onCreate does not call through.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Request a custom title bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		/** Load theme */
		ThemesHelper.changeThemeActivity(this);
		// Theme resources are loaded before any view is inflated, and initActivity loads them
		// again after setContentView.
		GtokApplication.loadThemedResources(this);
		
		mApp = GtokApplication.getInstance();
		
		// The subclass's ad helper is kept for loadAd and for destroying the ad in onDestroy.
		mAdHelper = getAdHelper();
		
		// In case AD_ID is null we take the default one
		if(AD_ID==null) {
			AD_ID = AD_ID_DEFAULT;
		}
		
		// -1 marks the display density as not yet measured. It is measured once and stored on the
		// application, where toDip and the pixel sizes in this class use it.
		if (mApp.mScaleDensity == -1) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				mApp.mScaleDensity = dm.density;
		}
		mResources = getResources();
		
		// With no session and no login running, the list has nothing to show, so the user is sent
		// to the subclass's login activity and this activity finishes.
		if(!mApp.mAuthenticated && !mApp.mLoginInProgress){
			super.onCreate(savedInstanceState);
			Intent i = new Intent(this,mApp.getLoginActivityClass());
			startActivity(i);
			finish();
		} else {
			if (mApp.mScaleDensity == -1) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					mApp.mScaleDensity = dm.density;
			}
		
			/** This is to avoid loading all the activity when we will open a chat */
			Intent i = getIntent();
			
			// Stays null when there is no launch intent. initActivity treats null as normal mode.
			String action = null;
			
			if (i!=null) { 
				action = i.getAction();
				
				// Shortcut for notification-style launches. When the named contact exists, only
				// super.onCreate runs and the chat opens, so initActivity never runs and
				// mIsActivityInit stays false. An unknown contact or a missing contact list falls
				// through to the full list.
				if (action!=null && action.equals(ACTION_LAUNCH_CHAT)) {
					
					String idContact = i.getStringExtra("contact");
					GtokContactList list = mApp.getContactListInstance();
					if (list!=null) {
						Person contact = list.getContact(idContact);
						if (contact!=null) { 
							super.onCreate(savedInstanceState);
							openChatActivity(i.getStringExtra("contact"));
							return;
						}
					}
				}
			}
			// Order matters: initActivity calls setContentView, which creates the views applyTheme
			// looks up, and super.onCreate comes last on this path.
			initActivity(action);
			applyTheme();
			super.onCreate(savedInstanceState);
		}
	}
	
	/**
	 * Builds the whole screen. It inflates the layout, wires the search box, the list and
	 * open-chats listeners, and picks share, pick, grouped or flat mode from the action and
	 * preferences. It then binds an adapter and either runs gtokInit now or starts the login
	 * service and waits for the ACTION_GTOK_INIT broadcast.
	 */
	private void initActivity(String action) {
		// If inflating the layout throws, the code asks the runtime to collect garbage and run
		// finalizers, then inflates once more. A second failure propagates.
		try {
			setContentView(R.layout.friend_list);
		} catch(Exception e) {
			/** This code was implemented to try to avoid OutOfMemoryErrors */
			// Force the garbage collector to take out the garbage

			System.gc();
			System.runFinalization();
			System.gc();
			
			setContentView(R.layout.friend_list);
		}
		
		/** Load the themed resources again after setting the content view */
		GtokApplication.loadThemedResources(this);
		
		// Installs the title layout for the FEATURE_CUSTOM_TITLE feature that onCreate requested
		// before setContentView.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_friendlist);
		
		// Paints the title view's parent, not the title itself, with the gradient, so the whole
		// bar gets the background. If the parent is missing or is not a View, this is skipped.
		View titleContainer = getWindow().findViewById(android.R.id.title);
		
		if (titleContainer != null) {
			ViewParent parent = titleContainer.getParent();
			if (parent != null && (parent instanceof View)) {
				View v = (View) parent;
				v.setBackgroundResource(R.drawable.gochat_gradient_title_bar);
			}
		}
		
		// Get shared preferences
		mPrefs = getSharedPreferences(PreferencesMenu.PREFERENCES, 0);
	
		// These header views are cached because updateHeader, hideButtonOpenChats and the name
		// dialogs update them repeatedly.
		mName = (TextView)findViewById(R.id.nick);
		mAvatar = (ImageView)findViewById(R.id.avatar);
		mHeader = (LinearLayout)findViewById(R.id.header);
		mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// Loading overlay image. Its background becomes the spinning AnimationDrawable further
		// down.
		mImageLoading = (ImageView)findViewById(R.id.spin_wheel);	
		
		// Personalizar listados
		mListView = getExpandableListView();
		
		// The search box becomes list header view 0. Passing false makes it non-selectable, and it
		// shifts every list row down by one flat position, which is why later code selects
		// position 1 to scroll past it.
		View v = mInflater.inflate(R.layout.search_box, null);
		// addHeaderView is called here, before any setListAdapter in this method, because older
		// list views only accept header views before an adapter is set.
		mListView.addHeaderView(v,null,false);
		mEditSearch = (EditText)v.findViewById(R.id.edit_search);
		mEditSearch.setBackgroundDrawable(ThemesHelper.get_input_search_left());
		/** setPadding is to compensate the compound drawable padding */
		mEditSearch.setPadding(mApp.toDip(10), mApp.toDip(7), mApp.toDip(7), mApp.toDip(7));
		// toDip is the application's density conversion, so the gap beside the search icon scales
		// with screen density.
		mEditSearch.setCompoundDrawablePadding(mApp.toDip(5));
		findViewById(R.id.background_clear_text).setBackgroundDrawable(ThemesHelper.get_input_search_right());
		
		ImageView clearText = (ImageView)v.findViewById(R.id.image_clear_text);
		
		// Trackball and D-pad focus handling. When the selection lands on flat position 1,
		// descendants may take focus and the search field is focused. Any other position hands
		// focus back to the list if it lacks it.
		mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> listView, View view, int position, long id) {

				// Position 1 is the first row after the search header at 0. Reaching it while
				// moving up is what hands focus into the search field.
				if (position == 1) {						
					listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
					mEditSearch.requestFocus();
				} else if (!listView.isFocused()) {
					listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					listView.requestFocus();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> listView) {
				listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			}
		});
		
		// All search logic lives in afterTextChanged. The other two callbacks are required by
		// TextWatcher and left empty.
		mEditSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// The full box text is used as the filter each time, not just the characters that
				// changed.
				String text = s.toString();
				
				// Non-empty text enters or stays in search mode. Empty text restores whichever
				// normal adapter mGroupsMode selects.
				if (text.length()>0) {
					
					// The search adapter receives the list view and the search box at
					// construction. This branch never calls setListAdapter itself.
					if (mAdapterSearch == null) {
						mAdapterSearch = new FriendRowAdapter(FriendListActivity.this, mListView, mEditSearch);
					}

					// Filtering runs asynchronously. onPause stops that work through
					// finalizeSearchThread.
					mAdapterSearch.filterListAsync(text);
					
					// Checked contacts are copied into search only on the keystroke that enters
					// search mode (mSearchMode is still false here). Later keystrokes keep
					// whatever was checked inside search.
					if (!mSearchMode && mChoiceMode && mAdapter!=null) {
						mAdapterSearch.setCheckedItemPositions(mAdapter.getCheckedItemPositions());
					}

					clearText.setImageDrawable(ThemesHelper.get_ic_clear_text());
					mSearchMode = true;
					
				} else {
					
					// Clearing the image also removes the clear button's visible icon until text
					// is typed again.
					clearText.setImageBitmap(null);
					mSearchMode = false;
					if (mAdapterSearch!=null) {
					 mAdapterSearch.resetSearch();
					}
					
					// Grouped mode rebinds the group adapter and reapplies the saved collapsed
					// state through expandGroups.
					if (mGroupsMode) {
						setListAdapter(mGroupAdapter);
						mGroupAdapter.notifyDataSetChanged();
						expandGroups();
					} else {
						// Flat mode re-sorts the shared list, because search may have appended
						// contacts, and then rebinds the flat adapter. Exceptions from the sort
						// are ignored so the adapter is still rebound.
						setListAdapter(mAdapter);
						try {
							Collections.sort(mFriendList);
						} catch (Exception e) {
						}
						
						// In choice mode, selections made while searching are carried back to the
						// flat adapter, the mirror of the copy done on entering search.
						if (mChoiceMode && mAdapterSearch!=null) {
							mAdapter.setCheckedItemPositions(mAdapterSearch.getCheckedItemPositions()); 
						}
						
						mAdapter.notifyDataSetChanged();
						
						// The flat adapter shows all contacts under group 0, so that group must be
						// expanded for any row to appear.
						mListView.expandGroup(0);
					}
				}
			}
		});
		
		// Clearing the text triggers afterTextChanged with an empty string, which restores the
		// normal adapter. The explicit resetSearch follows it.
		findViewById(R.id.image_clear_text).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without search mode there is nothing to clear and mAdapterSearch may still be
				// null.
				if (mSearchMode) {
					mEditSearch.setText("");
					mAdapterSearch.resetSearch();
				}
				
			}
		});
		
		// Any scroll state change hides the row popup menu so it does not float over rows that
		// have moved.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// hideMenu dispatches to the grouped or flat adapter, whichever matches
				// mGroupsMode.
				hideMenu();				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (mHeaderAdded) {
					
				}
			}
		});

		// Parent of the share and pick bars, which are inflated into it on demand.
		mParentLayout = ((RelativeLayout)findViewById(R.id.main_layout));
	
		// Any failure while styling the dividers is printed and ignored, so the list still works
		// with default dividers.
		try { 
			mListView.setChildDivider(getResources().getDrawable(GtokApplication.RES_LIST_SEPARATOR));
			// The divider is 0.8 dp, rounded, with a floor of 1 px. At density 1.0 round(0.8)=1,
			// at 2.0 round(1.6)=2, and at 0.5 round(0.4)=0, which the next line raises to 1.
			int pixels = (int)Math.round((0.8*mApp.mScaleDensity));
			mListView.setDividerHeight((pixels==0?1:pixels));
			
		} catch(Exception e) {

			e.printStackTrace();
		}
		
		// Setting the animation as background and reading it back is how the code gets the
		// AnimationDrawable instance it starts later.
		mImageLoading.setBackgroundResource(R.drawable.gochat_progress_large);
		mAnimationSuperSpin = (AnimationDrawable)mImageLoading.getBackground();
		
		// The animation is started in onWindowFocusChanged
		mAnimateSuperSpin = true;
		
		findViewById(R.id.header_nick).setOnClickListener(this);
		
		mButtonOpenChatsContainer = findViewById(R.id.button_open_chats_container);
		
		mButtonOpenChats = (ImageButton)findViewById(R.id.button_open_chats);
		mButtonOpenChats.setOnClickListener(this);
		
		// Touches on the larger container are forwarded to the button, so the whole container
		// presses and clicks the button. The return value reports whether the button consumed the
		// event.
		mButtonOpenChatsContainer.setOnTouchListener(new OnTouchListener() { 
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mButtonOpenChats.onTouchEvent(event);
			}
		});
		
		// The header counter is the default. prepareOpenChatsLandscape swaps this reference to the
		// counter inside the side panel.
		mCounterTotalNewMessages = (TotalNumNewMessagesTextView)findViewById(R.id.total_messages_counter);
		
		mOpenChatsView = (OpenChatsView)findViewById(R.id.bubble_open_chats);
		
		// When there are no open chats, the open-chats list shows the placeholder view.
		ListView openChatsList = mOpenChatsView.getList();	
		openChatsList.setEmptyView(findViewById(R.id.empty_text_open_chats));
	
	    // Context menu for a row in the open-chats list. Close chat is always offered, the
	    // favourite toggle only for single contacts (not Group), invite or create group chat only
	    // when the protocol supports group chat, and view profile always. The numbers 1 to 3 set
	    // the item order.
	    openChatsList.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				
				// The open-chats list is a plain ListView, so its menu info is
				// AdapterContextMenuInfo and not the expandable kind. onContextItemSelected relies
				// on this to tell the two menus apart.
				int pos = ((AdapterContextMenuInfo)menuInfo).position;
				
				menu.add(Menu.NONE, CONTEXT_MENU_END_CHAT, Menu.NONE, mResources.getString(R.string.close_chat));
				
				Person contact = mOpenChatsView.getItem(pos).mReceiver;
				
				// Group conversations have no favourite state, so that item is left out for them.
				if (!(contact instanceof Group)) {
					
					if (contact.isFavorite()) {
						menu.add(Menu.NONE,CONTEXT_MENU_FAVORITE, 1, R.string.remove_favorite);
					} else {
						menu.add(Menu.NONE,CONTEXT_MENU_FAVORITE, 1, R.string.add_favorite);
					}
				}
				
				// The label changes with the row type: inviting more people into an existing
				// Group, or starting a new group chat from a single contact.
				if (mApp.supportsGroupChat()) {
					menu.add(Menu.NONE,CONTEXT_MENU_INVITE_GROUP_CHAT, 2,(contact instanceof Group)?R.string.invite_contacts_group_chat:R.string.create_group_chat);
				}
				
				menu.add(Menu.NONE,CONTEXT_MENU_VIEW_PROFILE,3, R.string.view_profile);
			}
		});
	    
	    // Container of the open-chats view. Its layout params and background are what switch
	    // between the portrait popup and the landscape side panel.
	    mOpenChatsContainerView = (RelativeLayout)findViewById(R.id.bubble_open_chats_container);

		// Registers this activity as the view's helper, which lets it call back into
		// hideOpenChatsWhenEmpty.
		mOpenChatsView.setOpenChatsViewHelper(this);
		mOpenChatsView.setAnimateParent(true);

		// The chat is looked up again in mFriendList by receiver id, so a chat whose contact is
		// gone from the list does nothing when tapped.
		mOpenChatsView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Person contact = null;

				// A NullPointerException from a missing item, id or contact list turns the click
				// into a no-op instead of a crash.
				try {
					String contactId = mOpenChatsView.getItem(position).getReceiverId();
					contact = mFriendList.getContact(contactId);
				} catch (NullPointerException e) {
					contact = null;
				}

				if (contact != null) {
					openChatActivity(contact);
				}
			}
		});
		
		// Records collapsed groups in the application-wide list so grouped mode can restore them.
		// The OFFLINE group is handled the other way round: it is removed from the list on
		// collapse and added on expand (see the expand listener).
		mListView.setOnGroupCollapseListener(new OnGroupCollapseListener() {
			
			@Override
			public void onGroupCollapse(int groupPosition) {
				
				// The adapter's group object is its name string, so the cast holds only for
				// adapters whose groups are strings.
				String groupName = (String)getExpandableListAdapter().getGroup(groupPosition);
			
				try {
					// The list is shared through mApp, so each change is made while holding its
					// lock. Any exception, for example a null group name, is ignored.
					ArrayList<String> collapsedGroups = mApp.getCollapsedGroups();
					synchronized (collapsedGroups) {
						// Normal groups are added on collapse, and duplicates are skipped so each
						// name appears once.
						if (!groupName.equals(FriendGroupsAdapter.OFFLINE)) {
							if (!collapsedGroups.contains(groupName)) {
								collapsedGroups.add(groupName);
							}
						} else {
							collapsedGroups.remove(groupName);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		
		// Mirror of the collapse listener: expanding a normal group removes it from the collapsed
		// list, while expanding OFFLINE adds it.
		mListView.setOnGroupExpandListener(new OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {				
				
				String groupName = (String)getExpandableListAdapter().getGroup(groupPosition);
				try {
					ArrayList<String> collapsedGroups = mApp.getCollapsedGroups();
					synchronized(collapsedGroups) {
						// For normal groups, removing a name that was never added leaves the list
						// unchanged.
						if (!groupName.equals(FriendGroupsAdapter.OFFLINE)) {
							collapsedGroups.remove(groupName);
						} else {
							if (!collapsedGroups.contains(groupName)){
								collapsedGroups.add(groupName);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		});
		
		// Decides what a tap on a contact row does. In choice mode it toggles a check mark,
		// otherwise it opens a chat. It always returns false, so the list's default click handling
		// still runs.
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				
				Person friend;
				// In search mode the search adapter supplies the contact. A null contact, such as
				// a row that is not a person, does nothing.
				if (mSearchMode) {
					friend =  (Person)mAdapterSearch.getChild(groupPosition, childPosition);
							
					if (friend==null) {
						return false;
					}

					// Check state is indexed by child position alone, because the search adapter
					// shows its results under a single group.
					if (getChoiceMode()) {
						boolean isChecked = mAdapterSearch.isItemChecked(childPosition);
						mAdapterSearch.setItemChecked(childPosition, !isChecked);
						return false;
					} else if (mFriendList.getContact(friend.getId())==null) {
						mFriendList.add(friend);
					}
					
				} else {
					// Grouped mode never toggles check marks. Choice mode always runs with the
					// flat adapter because share and pick modes clear mGroupsMode.
					if (mGroupsMode) {
						friend  = (Person)mGroupAdapter.getChild(groupPosition, childPosition);
					} else {
						friend = (Person)mAdapter.getChild(groupPosition, childPosition);
						
						// In flat choice mode the tap only flips the row's check state and no chat
						// opens.
						if (getChoiceMode()) {
							boolean isChecked = mAdapter.isItemChecked(childPosition);
							mAdapter.setItemChecked(childPosition, !isChecked);
							return false;
						}	
					}
				}
				
				// A null child, such as a position that maps to no contact, is ignored.
				if (friend!=null) {
					openChatActivity(friend);
				}

				return false;
			}
		});
		
		// Avoid having the ad void some space if we start in landscape mode
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the ad sits in the header so it does not take a strip of space at the
			// bottom.
			moveAdToLandscape();
		}

		/** Update receiver creation */
		mUpdatesReceiver = new UpdateReceiver(); 
		// The filter lists every service broadcast that UpdateReceiver handles.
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
		
		// Read again after the mode and adapter setup below, so both reads see the application's
		// current collection.
		mConversations = mApp.getConversationCollectionInstance();	
		
		// Intent actions that put the list into a special mode are handled before the adapters are
		// built, so the flat adapter and multiple choice are in place from the start.
		if (action!=null) {
			// Sharing always uses the flat list with multiple choice. mChoiceMode is set later by
			// initUploadMode, once the shared content type is known.
			if (action.equals(ACTION_SEND)) {
				mPhotoMode = true;
				mGroupsMode = false;
				mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			} else if (action.equals(Intent.ACTION_PICK) && needsInitPickMode(getIntent())) {
				Log.d("GTOK","New intent = "+getIntent()+" Last Intent = "+mLastPickIntent);
				mPickMode = true;
				mPhotoMode = false;
				mGroupsMode = false;
				mChoiceMode = true;
				// The chat to return to when picking ends. button_add adds the checked contacts to
				// this conversation's group chat.
				mReturnId = getIntent().getStringExtra("contact");
				mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			}
		}

		// Only normal mode restores the saved grouped or flat choice, because share and pick modes
		// must stay flat.
		if (!mPhotoMode && !mPickMode) {
			// Get shared preferences	
			SharedPreferences mPrefs = 
				getSharedPreferences(PreferencesMenu.PREFERENCES, 0);
			// The local mPrefs shadows the field but reads the same preference file.
			mGroupsMode = mPrefs.getBoolean(GROUPS_MODE, true);
		}
		
		// If the contact list already exists, the adapter and header are filled now. Otherwise
		// empty adapters are bound and gtokInit fills them after the service signals readiness.
		if (mApp.getContactListInstance()!=null) {
					
			if (mGroupsMode) {
				groupListIni();
			} else {			
				friendListIni();
			}

			// The host is the signed-in user's own contact entry. Its name arrives through a
			// callback, and the avatar is set immediately.
			Person host = mFriendList.getHost();
			
			if (host!=null) {
				host = mFriendList.getHost();
				
				// The name callback may run after this method returns. It writes into the cached
				// nick view.
				host.getNameAsync(new OnGetNameListener() {				
					@Override
					public void onGetName(String name) {
						mName.setText(name);		
					}
				});
				
				// The avatar is shown as a rounded bitmap built by the host contact.
				mAvatar.setImageBitmap(host.getRoundedBitmapAvatar());
			} 		

			// Registers this activity for long presses on list rows. onCreateContextMenu then
			// builds the menu.
			this.mListView.setOnCreateContextMenuListener(this);
		} else {
			
			// We did not receive the init event
			if (mGroupsMode) {
				// The second argument is true in portrait. It is the same orientation flag
				// groupListIni passes.
				mGroupAdapter = new FriendGroupsAdapter(FriendListActivity.this, 
						getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
				setListAdapter(mGroupAdapter);
				mGroupAdapter.notifyDataSetInvalidated();
				
			} else {
				mAdapter = new FriendRowAdapter(this, mListView);
				setListAdapter(mAdapter);	
				mAdapter.notifyDataSetInvalidated();
			}
			
			// With no data yet, expandGroups mainly prepares the empty adapter. It runs again once
			// contacts arrive.
			expandGroups();
		}
		
		// Re-reads the conversation collection at the end of adapter setup, as onCreate's other
		// lifecycle steps do.
		mConversations = mApp.getConversationCollectionInstance();
		
		viewsInit();
		
		// From here on the lifecycle methods do real work instead of only calling super.
		mIsActivityInit = true;
		
		// The service reference is copied from the application, where it may still be null when
		// login has not started.
		mService = mApp.mService;
		
		// Connection state 2 means offline
		if (mService!=null && mService.getConnectionState() != 2) {
			// With a connected or reconnecting service and no login in flight, the list can be
			// filled at once. If a login is in flight, the ACTION_GTOK_INIT broadcast triggers
			// gtokInit later.
			if (!mApp.mLoginInProgress) {
				findViewById(R.id.loading).setVisibility(View.GONE);
				gtokInit();
			}
		} else {
			// Offline or missing service: the list may still be filled if an authenticated service
			// exists. Either way, a login is requested.
			if (!mApp.mLoginInProgress && mService!=null && mService.isAuthenticated()) {
				findViewById(R.id.loading).setVisibility(View.GONE);
				gtokInit();
			}
			// Asks the service to log in. If it is already authenticated, gtokInit above has
			// already run, and its mIsInit guard keeps later broadcasts from rebuilding the list.
			performLogin();
		}
	}

	/**
	 * Starts the subclass's service with ACTION_LOGIN. The title bar's reconnect button reuses
	 * this to retry.
	 */
	private void performLogin() {
		Intent intent;
		intent = new Intent(GtokService.ACTION_LOGIN);		
		intent.setClass(this, getGtokServiceClass());
		startService(intent);
	}
	
	/**
	 * Handles intents delivered to an existing instance. It redirects to login if the session is
	 * gone, builds the activity if onCreate took a shortcut, then applies share, launch-chat, pick
	 * or theme-change requests.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		
		// Same session check as onCreate, applied to intents delivered to a running instance.
		if(!mApp.mAuthenticated && !mApp.mLoginInProgress){
			Intent i = new Intent(this,mApp.getLoginActivityClass());
			startActivity(i);
			finish();
		} else {
			// An instance that jumped straight into a chat has no views yet, so they are built
			// before any mode switch touches them.
			if (!mIsActivityInit) {
				initActivity(null);
			}
			
			if (intent!=null) {

				String action = intent.getAction();
				
				if (action!=null) {
					
					// Share request: forces the flat multiple-choice list on a fresh adapter and
					// fills the share bar from this intent.
					if (action.equals(ACTION_SEND)) {

						mPhotoMode = true;
						mGroupsMode = false;
						// The contact list is re-read before the new adapter is built, so the
						// adapter shows the application's current list.
						mFriendList = mApp.getContactListInstance();
						mAdapter = new FriendRowAdapter(this, mListView);
						setListAdapter(mAdapter);
						mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						
						initUploadMode(intent);
						
						try {
							Collections.sort(mFriendList);
						} catch (Exception ioobe) {
						}
					} else if (action.equals(ACTION_LAUNCH_CHAT)) {
						// Opens the named chat without checking that the contact exists.
						openChatActivity(intent.getStringExtra("contact"));
						
					} else if (action.equals(Intent.ACTION_PICK) && needsInitPickMode(intent)) {
						// Pick request with a new id: switches to the flat checkable list, stores
						// the chat to return to and shows the pick bar.
						mPhotoMode = false;
						mGroupsMode = false;
						mChoiceMode = true;
						mPickMode = true;
						mFriendList = mApp.getContactListInstance();
						mAdapter = new FriendRowAdapter(this, mListView);
						setListAdapter(mAdapter);
						mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						try {
							Collections.sort(mFriendList);
						} catch (Exception ioobe) {
						}
						
						// Read from this delivered intent, not from getIntent(), which would still
						// return the intent that first created the activity.
						mReturnId = intent.getStringExtra("contact");
						
						// The pick bar replaces the header, and the list is re-anchored under it.
						showPickContact();
					}
				}
			
				// A null action is only logged.
				if(intent.getAction()==null){
					DebugLog.addLog("\t\t getAction() es null");
				}else if(intent.getAction().equals("com.brivaria.changetheme")){
					GtokApplication.currentDatabaseTheme = intent.getExtras().getInt("themeId");
					ThemesHelper.wasLoaded = false;
					Intent intentFriendListActivity =  new Intent(GtokApplication.getInstance(), mApp.getFriendListActivityClass());
					// finish() runs before startActivity, so the old instance is already finishing
					// when the rethemed one starts.
					finish();
					startActivity(intentFriendListActivity);
					
				}
			}

			// The base class is called only on the authenticated path, after the intent is
			// handled.
			super.onNewIntent(intent);
		}
	}
	
	/**
	 * Decides whether a pick intent starts a new pick session, comparing its "id" extra with the
	 * pick intent saved when the last session ended. It also stores the intent in mCurrentIntent,
	 * which finishPickMode and onDestroy later save as the last pick intent.
	 */
	private boolean needsInitPickMode(Intent currentIntent) {		
		boolean init = false;
		// Stored even when false is returned, so the current intent becomes the last one when this
		// session ends.
		mCurrentIntent = currentIntent;
		
		// With no earlier pick session saved in the static field, any pick request starts one.
		if (mLastPickIntent == null) {
			init = true;
		} else {
			long lastId = mLastPickIntent.getLongExtra("id", -1);
			if (mCurrentIntent != null) {
				long currentId = mCurrentIntent.getLongExtra("id", -1);
				// Both ids must be present and positive and must differ. For example, last 7 and
				// current 8 gives true, last 7 and current 7 gives false, and a missing id (-1) on
				// either side gives false.
				init = lastId > 0 && currentId > 0 && lastId != currentId;
			}
		}
		
		return init;
	}
	
	/**
	 * Applies the expanded or collapsed state to the list. Flat mode just opens its single group.
	 * Grouped mode posts the work to the UI handler and restores each group from the application's
	 * collapsed-groups list.
	 */
	public void expandGroups() {
		final ExpandableListAdapter adapter = this.getExpandableListAdapter();
		
		if (adapter != null) {
			// The flat adapter holds everything in group 0. The count check avoids expanding a
			// group that does not exist yet.
			if (!mGroupsMode) {
				if (adapter.getGroupCount()>0) {
					mListView.expandGroup(0);
				}
			} else {
				// The thread's only job is to post a Runnable to the UI handler, so the expansion
				// itself runs on the UI thread after messages already queued, once the adapter has
				// settled.
				Thread t =  new Thread() {
					public void run() {
						// handler was created on the UI thread with the activity, so this Runnable
						// runs there.
						handler.post(new Runnable() {
							public void run() {
								ArrayList<String> collapsedGroups = null;
								
								try {		
									collapsedGroups = mApp.getCollapsedGroups();
								} catch (Exception e) {
									
								}
										
								try {
									// An empty or unreadable collapsed list means every group is
									// expanded. Each group is tried separately so one failure does
									// not stop the others.
									if (collapsedGroups == null || collapsedGroups.size() == 0) {
										for(int i=0;i<adapter.getGroupCount(); i++){
											try {
												mListView.expandGroup(i);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									} else {
										// Otherwise a listed group is collapsed and every other
										// group expanded, except OFFLINE, which this branch always
										// expands.
										for(int i=0; i<adapter.getGroupCount(); i++) {
											try {
												// adapter.getGroup(i) returns the group's name
												// string, matching what the listeners store.
												if (!collapsedGroups.contains(adapter.getGroup(i)) 
														|| adapter.getGroup(i).equals(FriendGroupsAdapter.OFFLINE)) {
													mListView.expandGroup(i);											
												} else {
													mListView.collapseGroup(i);
												}
												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								} catch (Exception e) {
									
								}
								
							}
						});
					}
				};
				
				t.start(); 	
			}
		}
	}
	
	/**
	 * Convenience overload that opens a chat by the contact's id.
	 */
	public void openChatActivity(Person friend){
		openChatActivity(friend.getId());
	}
	
	/** Opens Conversation activity */
	private void openChatActivity(String idFriend) {		
		// Tells the next onResume to prune conversations never used, so opening a chat and backing
		// out without writing leaves no empty chat.
		mNeedsCleanConversations = true;
		// Launch chat activity
		Intent data = new Intent(this, mApp.getConversationActivityClass());
		data.setAction(ConversationActivity.START_ACTION);
		data.putExtra("contact", idFriend);

		// Cleared so onPause does not turn notification sound back on while the chat screen takes
		// over.
		mRestoreNotificationSettings = false;
			
		startActivity(data);
		
		// In portrait the open-chats popup is closed and its button icon reset, so the popup is
		// not still open on return.
		if (hideOpenChatsWhenEmpty() && mOpenChatsView != null) {
			mOpenChatsView.setInvisible();
			mButtonOpenChats.setImageResource(R.drawable.gochat_ic_openchats);
		}
	}
	
	/**
	 * Forwards pause to every adapter that exists. This runs only while a contact list is held.
	 */
	private void onPauseList() {
		if (mFriendList != null) {
			if (mAdapter != null) {
				mAdapter.onPause();
			}
			
			if (mGroupAdapter != null) {
				mGroupAdapter.onPause();
			}
			
			if (mAdapterSearch != null) { 
				mAdapterSearch.onPause();
			}
		}
	}
	
	/**
	 * Same fan-out as onPauseList, for stop.
	 */
	private void onStopList() {
		if (mFriendList != null) {
			if (mAdapter != null) {
				mAdapter.onStop();
			}
			
			if (mGroupAdapter != null) {
				mGroupAdapter.onStop();
			}
			
			if (mAdapterSearch != null) { 
				mAdapterSearch.onStop();
			}
		}
	}
	
	/**
	 * Same fan-out for destroy. onDestroy calls it before clearing mFriendList, because the guard
	 * needs the list.
	 */
	private void onDestroyList() {
		if (mFriendList != null) {
			if (mAdapter != null) {
				mAdapter.onDestroy();
			}
			
			if (mGroupAdapter != null) {
				mGroupAdapter.onDestroy();
			}
			
			if (mAdapterSearch != null) { 
				mAdapterSearch.onDestroy();
			}
		}
	}

	/**
	 * Sets the title bar to normal, reconnecting or lost from the service's connection state.
	 * While GtokApplication.shouldDisplayError is false it always shows the normal title. With no
	 * service the bar is left unchanged.
	 */
	private void setConnectionBar() {
		if (!GtokApplication.shouldDisplayError) {
			onReconnectionSuccessful();
			return;
		}
		
		// Without a service there is no state to read, so the title keeps whatever it last showed.
		if (mService!=null) {
			int state = mService.getConnectionState();
			
			// 0: online, 1: reconnecting
			if (state == 0) {
				onReconnectionSuccessful();
			} else if (state == 1) {  				
				onReconnectionInProgress();
			} else {
				onConnectionLost();
			}
		}
	}
	
	/**
	 * Runs when the activity returns from being stopped. It builds the views if needed, refreshes
	 * the shared instances and the connection bar, and may ask the service for a reconnection.
	 */
	@Override
	protected void onRestart() {
		if (!mIsActivityInit) {
			initActivity(null);
		}
		mConversations = mApp.getConversationCollectionInstance();
		mFriendList = mApp.getContactListInstance();
		// Run after the shared instances are refreshed.
		setConnectionBar();
		
		if (mService != null) {
			GtokConnection conn = mApp.getConnectionInstance();
			
			// A reconnection alarm is requested only if the application allows reconnecting, the
			// connection is missing, disconnected or unauthenticated, and no re-authorisation is
			// pending.
			if (GtokApplication.shouldReconnect) {
				if ((conn == null || !conn.isConnectedChat() || !conn.isAuthenticatedChat())) {
					if (!GtokApplication.getInstance().mNeedAuth) {
						mService.reconnectAlarm();
					}
				}
			} 
		}
		
		super.onRestart();
	}
	
	/**
	 * Removes conversations never used, but only after openChatActivity set
	 * mNeedsCleanConversations. Pick mode keeps every conversation because it needs the one it
	 * returns to.
	 */
	private void removeUnusedChats() {
		if (mNeedsCleanConversations) {
			if (mConversations != null && !mPickMode) {
				// The collection is locked while iterating, because other threads also use it.
				synchronized (mConversations) {

					// Walks from the last index down, so that if removeChat drops the entry from
					// mConversations, the indices still to visit stay valid.
					for (int i = mConversations.size()-1; i>=0; i--) {
						ConversationBuffer conv = mConversations.get(i);

						// Each removal is guarded separately so one failure does not stop the
						// sweep.
						if (!conv.wasUsed()) {
							try {
								mApp.removeChat(conv.mReceiver);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}				
				}
			}
			// The flag is cleared even when the sweep was skipped, such as in pick mode, so it
			// runs at most once per chat opened.
			mNeedsCleanConversations = false;	
		}
	}

	/**
	 * On start, the same login check as onCreate redirects users without a session.
	 */
	@Override
	protected void onStart() {		
		if(!mApp.mAuthenticated && !mApp.mLoginInProgress){
			super.onStart();
			Intent i = new Intent(this,mApp.getLoginActivityClass());
			startActivity(i);
			finish();
		} else {	
			if (!mIsInit && mApp.mLoginInProgress) {
				super.onStart();
			} else {
				super.onStart();
			}
		}
	}
		
	/**
	 * Set by openChatActivity and consumed by removeUnusedChats on the next resume.
	 */
	private boolean mNeedsCleanConversations = false;
	
	/**
	 * Brings the screen up to date on each resume. It prunes unused chats, refreshes the
	 * connection bar, data and mode bars, registers the receiver and observers, silences service
	 * notifications while the list is in front, and asks the subclass to re-authorise when needed.
	 * Before initActivity has run it only calls super.
	 */
	@Override
	protected void onResume() {
		// Same login check as onCreate, so a session lost while paused leads to the login screen.
		if(!mApp.mAuthenticated && !mApp.mLoginInProgress){	
			super.onResume();
			Intent i = new Intent(this,mApp.getLoginActivityClass());
			startActivity(i);
			finish();
		} else { 
			// A chat-shortcut instance has no views, so only the base class runs.
			if (!mIsActivityInit) {
				super.onResume();		
			} else {
				// Runs first, so chats abandoned by the user are gone before the counters and
				// open-chats panel are refreshed below.
				removeUnusedChats();
				setConnectionBar();

				// Once initialised, shared data is refreshed and the loading overlay hidden.
				// Before that, an authenticated service is enough to run gtokInit.
				if (mIsInit) {
					mFriendList = mApp.getContactListInstance();
					mConversations = mApp.getConversationCollectionInstance();
						
					mImageLoading.clearAnimation();
					findViewById(R.id.loading).setVisibility(View.GONE);
					
					// The share or pick bar is shown again, because the layout may have been
					// rebuilt.
					if (mPhotoMode) {
						showEditPhoto();
					} else if (mPickMode) {
						showPickContact();
					}
					
					// Clearing the search box fires afterTextChanged, which leaves search mode and
					// rebinds the normal adapter.
					if (mSearchMode) {
						mEditSearch.setText("");
					}

					// An adapter released by onPause or onStop is restored only if it reports
					// itself uninitialised.
					if (mFriendList != null) {
						if (mAdapter != null && !mGroupsMode && mFriendList != null) {
							if (!mAdapter.isInit()) {
								mAdapter.restore();
							}
						} else if (mGroupAdapter != null && mGroupsMode) {
							if (!mGroupAdapter.isInit()) {
								mGroupAdapter.restore();
							}
						}
					}
				} else {
					// The service may have started since initActivity, so it is read again before
					// deciding whether to run gtokInit.
					mService = mApp.mService;
					if(mService!=null && mService.isAuthenticated()){
						gtokInit();
					}
				}
				
				Intent intent = getIntent();
				
				// Shared content is loaded once (mIsUploadCompleted) and only when the launching
				// intent has a MIME type, because initUploadMode branches on that type.
				if (mPhotoMode && !mIsUploadCompleted && intent!=null && intent.getType()!=null) {
					initUploadMode(intent);
					mIsUploadCompleted = true;
					
					if (!mGroupsMode && !mSearchMode) {
						try {
							Collections.sort(mFriendList);
						} catch (Exception ioobe) {
						}	
					}
				}
				
				
				// First visible position 0 means the search header is showing. Once the first
				// automatic scroll has been done, the list is moved back past the header and
				// groups are re-expanded.
				if(mListView != null && mEditSearch!=null) {
					// The scroll is posted so it runs after the current layout pass.
					if (mListView.getFirstVisiblePosition()==0 && !mHasToScrollToFirst) {
						handler.post( 
								new Runnable() {
									public void run() {
										mListView.setSelection(1);
										expandGroups();

									}
								}
						);
					}
				}
				
				// Registered on every resume and unregistered in onPause, so service broadcasts
				// update the list only while it is in front.
				registerReceiver(mUpdatesReceiver, mReceiverFilter);
				mReceiverRegistered = true;
				
				// While the list is in front, the service plays no notification sound, has its
				// notifications cleared through null, and resets the widget. onPause reverses the
				// sound setting.
				if (mService != null) {
					mService.setNotificationSound(false);
					mService.setNotifications(null);
					mService.resetWidgetContent();
				}
				// Set after the changes above so onPause knows to restore them. openChatActivity
				// clears it when handing over to a chat.
				mRestoreNotificationSettings = true;
					
				hideMenu();
				
				// Recomputes the open-chats button and counter from the current conversations.
				setOpenChatsVisibility(true);
				
				// Guarded against double registration by mObserversRegistered.
				registerObservers();
				
				// The panel is resumed only when shown: always in landscape, and in portrait only
				// when the popup is open.
				if (mOpenChatsView.getVisibility() == View.VISIBLE) {				
					mOpenChatsView.onResume();
				}
				
				// The application reports that the protocol needs re-authorisation, which the
				// subclass performs.
				if (mApp.mNeedAuth) {
					authorize();
				}
				super.onResume();
			}
		}
	}
	
	/**
	 * Prevents registering the same observer twice, and unregistering when it was never
	 * registered.
	 */
	private boolean mObserversRegistered = false;
	
	/** Updates the open chats button and counter when a conversation changes */
	private Observer mUpdatesObserver = new Observer() {
		
		// Acts only when chats are not listed inline in portrait (showOpenChats off) or in
		// landscape, and only for Person payloads. A contact without a conversation triggers a
		// full visibility recount. Otherwise the portrait button is shown and the counter
		// refreshed without reloading per-chat counts.
		@Override
		public void update(Observable observable, Object data) {
			int orientation = getResources().getConfiguration().orientation;
			
			// Other payload types are ignored.
			if ((!GtokApplication.showOpenChats || orientation == Configuration.ORIENTATION_LANDSCAPE) 
					&& data instanceof Person) {
				Person contactUpdated = (Person)data;
				
				// A null conversation on the updated contact makes the code recount from scratch
				// instead of incrementing.
				if (contactUpdated.conversation == null) {
					setOpenChatsVisibility(true);
				} else {
					// The header button exists only in portrait. Landscape shows chats in the side
					// panel.
					if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
						showButtonOpenChats();
					}
					mCounterTotalNewMessages.setConversationCollection(mConversations, false);
				}
			}
		}
	};
	
	/**
	 * Starts observing the conversation collection. It needs the collection to exist and runs once
	 * until unregisterObservers.
	 */
	private void registerObservers() {		
		if (mConversations != null && !mObserversRegistered) {
			mConversations.startObserve(mUpdatesObserver);
			mObserversRegistered = true;	
		}
	}
	
	/**
	 * Stops observing, paired with registerObservers. The flag resets so the next resume registers
	 * again.
	 */
	private void unregisterObservers() {
		if (mConversations != null && mObserversRegistered) {
			mConversations.stopObserve(mUpdatesObserver);	
			mObserversRegistered = false;
		}
	}
	
	/**
	 * Hides the row popup menu of the adapter matching mGroupsMode. The search adapter is not
	 * consulted here.
	 */
	public void hideMenu() {
		if (mGroupsMode) {
			mGroupAdapter.hideMenu();
		} else {
			mAdapter.hideMenu();
		}
	}
	
	/**
	 * Resets the popup menu of the adapter in use, and unlike hideMenu it includes the search
	 * adapter when searching.
	 */
	public void resetMenu() {
		if (mSearchMode) {
			mAdapterSearch.resetMenu();
		} else if (mGroupsMode) {
			mGroupAdapter.resetMenu();
		} else {
			mAdapter.resetMenu();
		}
	}
	
	/**
	 * True while this screen has turned service notification sound off. onPause and onStop turn it
	 * back on only when this is set.
	 */
	private boolean mRestoreNotificationSettings;
	
	/**
	 * Undoes what onResume set up. It pauses the adapters, unregisters the receiver, restores
	 * notification sound unless a chat is taking over, stops the search worker, drops pending
	 * avatar updates, detaches observers and pauses the open-chats panel.
	 */
	@Override
	protected void onPause() {
		if (!mIsActivityInit) {
			super.onPause();
		} else {
			// Runs first so the adapters stop their own work before the shared services are
			// released.
			onPauseList();

			// unregisterReceiver throws for a receiver that is not registered, hence the flag
			// check.
			if (mReceiverRegistered) {
				unregisterReceiver(mUpdatesReceiver);	
			}

			// When openChatActivity cleared the flag, the chat screen keeps notifications as it
			// set them.
			if (mService != null && mRestoreNotificationSettings) {
				mService.setNotificationSound(true);
				mService.setNotifications(null);
			}
			// Cleared even if the receiver was never registered, so onStop does not try again.
			mReceiverRegistered = false;
			
			// Stops the asynchronous filter so it does not keep running in the background.
			if (mAdapterSearch != null) {
				mAdapterSearch.finalizeSearchThread();
			}
			
			
			// Pending avatar downloads are dropped. A failure is only printed.
			try { 
				mApp.avatarHelper.removeAllPendingUpdates();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Detached before the counter is reset so no late update refills it.
			unregisterObservers();
			mCounterTotalNewMessages.reset(false);
			mOpenChatsView.onPause();

			super.onPause();
		}
	}
	
	/**
	 * Stops the adapters. It unregisters the receiver again only if it is still flagged as
	 * registered, which onPause normally clears first.
	 */
	@Override
	protected void onStop() {
		if (!mIsActivityInit) {
			super.onStop();
		} else {
			onStopList();
			// With the flag already cleared by onPause, this block is skipped.
			if (mReceiverRegistered) {
				unregisterReceiver(mUpdatesReceiver);
				if (mService != null && mRestoreNotificationSettings) {
					mService.setNotificationSound(true);
					mService.setNotifications(null);
				}
			}
			super.onStop();
		}
	}
	
	/**
	 * Decides whether the header open-chats button and the new-message counter appear. The
	 * argument tells the counter whether to reload per-chat message counts.
	 */
	private void setOpenChatsVisibility(boolean reloadNumNewMessages) {
		if (mConversations != null) {
			boolean isPortrait = getResources().getConfiguration().orientation != 
				Configuration.ORIENTATION_LANDSCAPE;
			
			// In portrait with showOpenChats on, the button is hidden and the counter cleared,
			// whatever the number of chats.
			if (GtokApplication.showOpenChats && isPortrait) {
				hideButtonOpenChats();
				mCounterTotalNewMessages.reset();
			} else { 
				// Otherwise at least one conversation shows the button in portrait and feeds the
				// counter. Landscape never shows the button.
				if (mConversations.size() > 0) {
					if (isPortrait) {
						showButtonOpenChats();
					}

					mCounterTotalNewMessages.setConversationCollection(mConversations, reloadNumNewMessages);
				} else {
					hideButtonOpenChats();
					mCounterTotalNewMessages.reset();
				}
			}
		}
	}
	
	/**
	 * Hides the open-chats button container. On SDK level 3 or lower the nick and subnick are
	 * re-laid out by hand without the LEFT_OF rule, so they can use the freed width.
	 */
	private void hideButtonOpenChats() {
		// Only these old levels get new layout params here. Later levels keep the layout file's
		// rules.
		if (GtokApplication.SDK_INT <= 3) {
			LayoutParams layout = new LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			layout.addRule(RelativeLayout.RIGHT_OF, R.id.avatar);

			mName.setLayoutParams(layout);

			layout = new LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			layout.addRule(RelativeLayout.RIGHT_OF,R.id.estado);
			layout.addRule(RelativeLayout.BELOW,R.id.nick);

			findViewById(R.id.subnick).setLayoutParams(layout);
		}
		mButtonOpenChatsContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the button container. On old SDK levels it adds LEFT_OF rules so the nick and subnick
	 * stop before the button instead of running under it.
	 */
	private void showButtonOpenChats() {
		mButtonOpenChatsContainer.setVisibility(View.VISIBLE);
		
		// Both text views get fresh params each time, so the rules added here fully replace the
		// ones from hideButtonOpenChats.
		if (GtokApplication.SDK_INT <= 3) {
			LayoutParams layout = new LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);

			layout.addRule(RelativeLayout.RIGHT_OF, R.id.avatar);
			layout.addRule(RelativeLayout.LEFT_OF, R.id.button_open_chats_container);

			mName.setLayoutParams(layout);

			layout = new LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);

			layout.addRule(RelativeLayout.RIGHT_OF,R.id.estado);
			layout.addRule(RelativeLayout.BELOW,R.id.nick);
			layout.addRule(RelativeLayout.LEFT_OF, R.id.button_open_chats_container);

			findViewById(R.id.subnick).setLayoutParams(layout);
		}

	}
	
	/**
	 * Fills the share bar from a share intent and turns on choice mode. A text type prefills the
	 * caption and hides the thumbnail. Any other type takes the stream URI. The intent's type must
	 * be non-null.
	 */
	private void initUploadMode(Intent intent){
		showEditPhoto();
		
		// Any MIME type beginning with "text" counts as text, such as text/plain.
		if (intent.getType().startsWith("text")) {
			/** Is a text*/
			mEditPhotoText.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
			mChoiceMode = true;
			mPhotoThumbnailImage.setVisibility(View.GONE);
			// No URI marks a text-only share for the upload in onClick.
			mUploadUri = null;
			
		} else {
			/** Is a photo */
			mUploadUri = (Uri)intent.getExtras().get(Intent.EXTRA_STREAM);
			
			// Choice mode is set in both branches because the user must check recipients either
			// way.
			mChoiceMode = true;
		}
	}
	
	/**
	 * Starts the loading spinner once (mAnimateSuperSpin), and restarts the title bar's left
	 * compound spinner whenever focus changes, since that title drawable is replaced by the
	 * connection-state methods.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Consumed on first use so later focus changes do not restart the loading spinner.
		if (mAnimateSuperSpin) {
			mAnimationSuperSpin.start();
			mAnimateSuperSpin = false;
		}
		
		// The title may show no spinner. getCompoundDrawables()[0] is the left drawable and is
		// null when none is set.
		TextView text = (TextView)findViewById(R.id.text_title);
		if (text != null) {
			// Valid only while the left drawable is the animated progress drawable set by
			// onReconnectionInProgress. The title's other states set no left drawable.
			AnimationDrawable spin = (AnimationDrawable)text.getCompoundDrawables()[0];
			if (spin!=null) {
				spin.start();
			}
		}
	}
	
	/**
	 * Replaces the header with the share bar. The first call inflates and wires the bar (send and
	 * cancel buttons, caption field with the auto-caps preference, thumbnail). Later calls only
	 * re-anchor the list.
	 */
	public void showEditPhoto() {
		mHeader.setVisibility(View.GONE);
		// After the first call the bar is only re-anchored. It is never hidden again in the shown
		// code.
		if (mPhotoLayout != null) {
			resetListViewPosition();
		} else {
			// Set the edit photo text  
			mInflater.inflate(R.layout.edit_photo_message, mParentLayout);
			// inflate with a root returns the root and not the new view, so the bar is taken as
			// the last child just added to the parent layout.
			mPhotoLayout = mParentLayout.getChildAt(mParentLayout.getChildCount() - 1);
			mPhotoLayout.setBackgroundDrawable(ThemesHelper.get_bg_header_friendlist(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));
			mPhotoLayout.findViewById(R.id.button_cancel).setOnClickListener(this);
			mButtonSend = (Button)mPhotoLayout.findViewById(R.id.button_send);
			mButtonSend.setBackgroundDrawable(ThemesHelper.get_button_send_conversation());
			mPhotoLayout.findViewById(R.id.button_cancel).setBackgroundDrawable(ThemesHelper.get_button_send_conversation());
			mButtonSend.setOnClickListener(this);
			mEditPhotoText = (EditText)mPhotoLayout.findViewById(R.id.edit_photo_message);
			mEditPhotoText.setBackgroundDrawable(ThemesHelper.get_input_share());
			
			// The "auto_caps" preference, default true, chooses sentence capitalisation for the
			// caption.
			if (mPrefs.getBoolean("auto_caps", true)) {
				mEditPhotoText.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.SENTENCES));
			} else {
				mEditPhotoText.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE));
			}
			mPhotoThumbnailImage = (ImageView)mPhotoLayout.findViewById(R.id.photo_thumbnail);
			resetListViewPosition();
		} 
	}
	
	/**
	 * Replaces the header with the pick bar. The first call inflates it, adds it to the parent
	 * layout and wires cancel and add. Later calls make it visible again.
	 */
	public void showPickContact() {
		mHeader.setVisibility(View.GONE);
		if (mPickContactLayout != null) {
			mPickContactLayout.setVisibility(View.VISIBLE);
			resetListViewPosition();
		} else {
			// Inflated without a parent and added explicitly below, with full width and
			// wrap-content height.
			mPickContactLayout = (LinearLayout)mInflater.inflate(R.layout.pick_contact, null);
			mPickContactLayout.findViewById(R.id.layout_pick_contact).setBackgroundDrawable(ThemesHelper.get_bg_header_friendlist(
					getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));
			// Added as a child of the main RelativeLayout, where resetListViewPosition anchors the
			// list below it.
			mParentLayout.addView(mPickContactLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			mPickContactLayout.findViewById(R.id.button_cancel).setOnClickListener(this);
			mPickContactLayout.findViewById(R.id.button_cancel).setBackgroundDrawable(ThemesHelper.get_button_send_conversation());
			((Button)mPickContactLayout.findViewById(R.id.button_add)).setOnClickListener(this);		
			mPickContactLayout.findViewById(R.id.button_add).setBackgroundDrawable(ThemesHelper.get_button_send_conversation());
			
			resetListViewPosition();
		} 	
	}
	
	/**
	 * Leaves pick mode: restores the header, hides the pick bar, clears the pick and choice flags
	 * and re-anchors the list.
	 */
	public void hidePickContact() {
		mHeader.setVisibility(View.VISIBLE);
		if (mPickContactLayout != null) {
			mPickContactLayout.setVisibility(View.GONE);
		}
		
		// Clearing both flags brings taps back to opening chats.
		mPickMode = false;
		mChoiceMode = false;
		resetListViewPosition();
	}
	
	/**
	 * Read by the child-click handler and presumably by the adapters, to decide whether taps
	 * toggle checks.
	 */
	public boolean getChoiceMode() {
		return mChoiceMode;
	}

	/**
	 * Resolves a content URI to a file path through the media store DATA column, reading the first
	 * row of the result.
	 */
	public String getRealPathFromUri(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}

	/**
	 * Items are not built here but in onPrepareOptionsMenu, which runs each time the menu opens,
	 * so they follow the current state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Clear the options menu and add options to the menu based on the current state of the
	 * application (thus deciding which items to add)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilds the options menu on each opening. Pick mode shows only clear selection.
		// Otherwise each item is removed and re-added, so repeated openings never duplicate items.
		// Most items wait for mIsInit, while logout always appears.
		boolean onPrepareOptionsMenu = false;
		
		// Pick mode replaces the whole menu with one item and returns the base class's answer.
		if (mPickMode) {
			Log.d("GTOK","Pick mode menu");
			menu.clear();
			menu.add(Menu.NONE, MENU_CLEAR_SELECTION, Menu.NONE, R.string.clear_selection)
					.setIcon(R.drawable.gochat_ic_menu_clear_playlist); 
			onPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);
		} else {		
			// Clean all the items in the list
			menu.removeItem( MENU_ADD_FRIEND); 
			// Removing before adding keeps one copy of each item across repeated calls. Removing
			// an absent id does nothing.
			menu.removeItem(MENU_GROUP_MODE);
			menu.removeItem(MENU_CLOSE_ALL_CHATS); 
			menu.removeItem(MENU_BUY_PRO);
			
			// Only display the items once the initialization is done
			if (mIsInit) {
				
				// Only protocols that support friend requests offer the add-contact item.
				if (mApp.supportsSendFriendRequest()) {
					// Add contact option 
					menu.add(Menu.NONE, MENU_ADD_FRIEND, Menu.NONE, "Add contact").setIcon(R.drawable.gochat_ic_menu_add);
				}
				
				// Only offer closing the chats if there is any open
				if (mConversations != null && mConversations.size() > 0) {
					// Close all the chats option
					menu.add(Menu.NONE, MENU_CLOSE_ALL_CHATS, Menu.NONE, mResources.getString(R.string.close_all_chats))
							.setIcon(R.drawable.gochat_ic_menu_clear_playlist);
				}

				//Boton para comprar version
				if(mApp.hasProVersion()){
					// Shown when mApp.hasProVersion() returns true.
					menu.add(Menu.NONE, MENU_BUY_PRO, Menu.NONE, mResources.getString(R.string.buy_pro_price))
							.setIcon(R.drawable.gochat_ic_menu_favorite);
				}
				
				// Toggle the 'Group mode' menu item
				if (mGroupsMode) {
					// The label names the mode the item switches to: hide groups while grouped,
					// show groups while flat.
					menu.add(Menu.NONE, MENU_GROUP_MODE, Menu.NONE, mResources.getString(R.string.hide_groups))
						.setIcon(R.drawable.gochat_ic_menu_mode_no_groups);
				} else {
					menu.add(Menu.NONE, MENU_GROUP_MODE, Menu.NONE, mResources.getString(R.string.show_groups))
						.setIcon(R.drawable.gochat_ic_menu_mode_groups);
				}
				
				// The themes item is offered on SDK levels above 3 unless the screen is extra
				// large.
				if (GtokApplication.SDK_INT > 3){
					int screenSize = -1;
					try {
						Field screenLayoutField;
						// screenLayout is read by reflection. Any failure leaves screenSize at -1,
						// and then the item is still offered.
						screenLayoutField = Configuration.class.getDeclaredField("screenLayout");
						// Masking keeps only the size bits. For example, a screenLayout of 0x14
						// masked with 0x0f gives 4, which is SCREENLAYOUT_SIZE_XLARGE, so no
						// themes item.
						screenSize = (Integer)screenLayoutField.get(mResources.getConfiguration()) & Configuration.SCREENLAYOUT_SIZE_MASK;
						
					} catch (SecurityException e) {
							e.printStackTrace();
					} catch (NoSuchFieldException e) {
							e.printStackTrace();
					} catch (IllegalArgumentException e) {
							e.printStackTrace();
					} catch (IllegalAccessException e) {
							e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// For -1 or any size other than extra large, the themes item is replaced with
					// a fresh copy.
					if (screenSize == -1 || 
							screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE){
						try {
							// The same remove-and-add is retried in the catch block so the item
							// still ends up present once.
							menu.removeItem(MENU_CHANGE_THEME);
							if (mIsInit) {
								menu.add(Menu.NONE, MENU_CHANGE_THEME, Menu.NONE, mResources.getString(R.string.themes))
										.setIcon(R.drawable.gochat_ic_menu_themes);
							}
						} catch (Exception e){
							e.printStackTrace();
							menu.removeItem(MENU_CHANGE_THEME);
							if (mIsInit) {
								menu.add(Menu.NONE, MENU_CHANGE_THEME, Menu.NONE, mResources.getString(R.string.themes))
										.setIcon(R.drawable.gochat_ic_menu_themes);
							}
						}
					}
				}
				
				
			}
			
			// Remove the logout item if already exists
			menu.removeItem(MENU_LOGOUT); 
			
			// Add the logout item (with the appropriate text if we are still logging in)
			String logoutText;		
			// Before initialisation the same item cancels the login in progress. Both labels lead
			// to performLogout.
			if (mIsInit) {
				logoutText = mResources.getString(R.string.logout);//"Log out";
			} else {
				logoutText = mResources.getString(R.string.cancel_login);//"Cancel login";	
			}
			// Always present, so the user can leave even while logging in.
			menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, logoutText).setIcon(android.R.drawable.ic_menu_close_clear_cancel);		

			// Preferences need an initialised session, so they are removed and only re-added after
			// initialisation.
			menu.removeItem(MENU_PREFERENCES); 
			
			if (mIsInit) {
				// Launch preferences activities
				menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, mResources.getString(R.string.preferences))
						.setIcon(android.R.drawable.ic_menu_preferences);
			}

			// true keeps the menu shown.
			onPrepareOptionsMenu = true;
		}
		
		return onPrepareOptionsMenu;
		
	}
	
	/**
	 * Handles options-menu selections by id, then always delegates to super. Context-menu
	 * selections also pass through here, which is why the two id sets never overlap.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch(item.getItemId()) {
			case MENU_LOGOUT:
				performLogout();
				break;
			// Toggles grouped and flat mode, saves the choice and swaps adapters. The list is
			// sorted before the flat adapter is built because flat mode shows it in list order.
			case MENU_GROUP_MODE:
				if (mGroupsMode) {
					mGroupsMode = false;
					mPrefs.edit().putBoolean(GROUPS_MODE, false).commit();
					// The sort happens before friendListIni binds the flat adapter, so its first
					// draw is already ordered.
					sortFriendList();
					friendListIni();
				} else { // !groupsMode
					mGroupsMode = true;
					mPrefs.edit().putBoolean(GROUPS_MODE, true).commit();
					groupListIni();
				}
				break;
			case MENU_PREFERENCES:
				Intent i = new Intent(this, mApp.getPreferencesMenuClass());
				startActivityForResult(i, MENU_PREFERENCES);
				break;
				
			// The broadcast clears the service's message notifications before every chat is
			// closed.
			case MENU_CLOSE_ALL_CHATS:
				sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
				mApp.removeAllChats();
				break;
			case MENU_BUY_PRO:
				Uri marketUri = Uri.parse(GtokApplication.DIR_MARKET_PRO);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
				startActivity(marketIntent);
				break;
			case MENU_ADD_FRIEND:
				launchSendFriendRequestDialog();
				break;
			// Clears check marks on the adapter in use (search or flat), then refreshes the list.
			case MENU_CLEAR_SELECTION:				
				if (mSearchMode) {
					mAdapterSearch.clearCheckedItems();
				} else {
					mAdapter.clearCheckedItems();
				}
				
				notificarCambiado(false);
				break;
			// Opens the theme library activity by explicit component, passing the application id
			// and the supported theme version. Its result comes back to onActivityResult under
			// CHANGE_THEME.
			case MENU_CHANGE_THEME:
				try {
					Intent changeIntent = new Intent();
					// "protocol" tells the theme library which application asked, so it can return
					// themes for it.
					changeIntent.putExtra("protocol", mApp.getApplicationId());
					Log.d("GoChatTheme","\n\n\n\n\n\n\n\n\n\n\n\n PROTOCOLO ENVIADO = "+mApp.getApplicationId()+"\n\n\n\n\n\n\n\n");
					changeIntent.putExtra("themeVersion", ThemesHelper.SUPPORTED_THEME_VERSION);
					// An explicit component starts only that activity. If it is not installed,
					// startActivityForResult throws ActivityNotFoundException, which the catch
					// handles.
					changeIntent.setComponent(new ComponentName("com.brivaria.gochat.themes", 
							"com.brivaria.gochat.themes.activities.LibraryThemeActivity"));
					changeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					startActivityForResult(changeIntent, CHANGE_THEME);
				} catch (Exception e) {
					// Fallback: opens the theme package's store page with ACTION_VIEW.
					startActivity(new Intent(
							"android.intent.action.VIEW",
							Uri.parse("https://market.android.com/details?id=com.brivaria.gochat.themes")));
				}
				
				break;

		}
		
		// Every item, handled or not, reaches the base class.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Marks the activity as logging out, asks the service to log out and closes the screen.
	 */
	private void performLogout() {
		// Set first so that a gtokInit or a login-error broadcast arriving during logout finishes
		// quietly instead of rebuilding the list or showing an error.
		mIsLogout = true;

		Intent intent;
		intent = new Intent(GtokService.ACTION_LOGOUT);
		intent.setClass(this, getGtokServiceClass());
		startService(intent);
		
		// The activity finishes right away. The service handles the logout on its own.
		finish();
	}
	
	/** Context Menu */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Only expandable-list rows are handled here. The open-chats list has its own listener set
		// in initActivity.
		if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
			ExpandableListView.ExpandableListContextMenuInfo info = 
				(ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			// The packed position encodes the row type, the group index and the child index. The
			// variable named groupPos holds only the type.
			long packedPositionType = info.packedPosition;
			int groupPos = ExpandableListView.getPackedPositionType(packedPositionType);
			
			// Long-pressing a group header offers renaming, when the protocol allows it and the
			// grouped adapter exists. Special groups, as FriendGroupsAdapter.isSpecialGroup
			// defines them, cannot be renamed.
			if (groupPos == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				// Renaming needs the grouped adapter, since only it knows group names.
				if (mApp.supportsRenameGroups() && mGroupAdapter !=null) {
					String group = (String)mGroupAdapter.getGroup(ExpandableListView.getPackedPositionGroup(packedPositionType));
					// A group name missing from the adapter is skipped.
					if (group!=null && !FriendGroupsAdapter.isSpecialGroup(group)) {
						menu.add(Menu.NONE, CONTEXT_MENU_RENAME_GROUP, 1, 
								mResources.getString(R.string.change_group_name));
					}
				}
			} else {  	
				// Close chat appears only if a conversation exists for the contact. A
				// NullPointerException on the way, such as no conversations yet, just leaves the
				// item out.
				try {
					// In flat mode every row counts as a contact. In grouped mode only child rows
					// are contacts.
					if (((mGroupsMode && groupPos == ExpandableListView.PACKED_POSITION_TYPE_CHILD) || !mGroupsMode) && mConversations.get(
							getChild(packedPositionType).getId())!=null) {
						menu.add(Menu.NONE, CONTEXT_MENU_END_CHAT, Menu.NONE, 
								mResources.getString(R.string.close_chat));
						
					}
				} catch (NullPointerException e) {
				}
				
				// View profile is added for every non-header row. The numbers after the id set the
				// display order.
				menu.add(Menu.NONE, CONTEXT_MENU_VIEW_PROFILE,1, 
						mResources.getString(R.string.view_profile));
				
				// The alias item's label becomes change subject when the row is a Group chat.
				if ((mGroupsMode && groupPos == ExpandableListView.PACKED_POSITION_TYPE_CHILD) || !mGroupsMode) {
					menu.add(Menu.NONE,CONTEXT_MENU_CHANGE_ALIAS,2, 
							(getChild(packedPositionType) instanceof Group)?R.string.change_subject:R.string.change_alias);				
				}
				
				// Favourites apply only to single contacts on child rows, and the label reflects
				// the current state.
				if (groupPos == ExpandableListView.PACKED_POSITION_TYPE_CHILD && 
						!(getChild(packedPositionType) instanceof Group)) {
					if (getChild(packedPositionType).isFavorite()) {
						menu.add(Menu.NONE,CONTEXT_MENU_FAVORITE, 0, mResources.getString(R.string.remove_favorite));
					} else {
						menu.add(Menu.NONE,CONTEXT_MENU_FAVORITE,0, mResources.getString(R.string.add_favorite));
					} 
				}
								
				// Child rows get the group-chat item when the protocol supports group chat. The
				// label switches between invite and create, as in the open-chats menu.
				if (groupPos == ExpandableListView.PACKED_POSITION_TYPE_CHILD && mApp.supportsGroupChat()) {
					menu.add(Menu.NONE,CONTEXT_MENU_INVITE_GROUP_CHAT, 2,(getChild(packedPositionType) instanceof Group)?R.string.invite_contacts_group_chat:R.string.create_group_chat);
				}

				
				// Removal is offered only where the protocol implements it.
				if (groupPos == ExpandableListView.PACKED_POSITION_TYPE_CHILD && 
						mApp.supportsRemoveContact()) {
					menu.add(Menu.NONE,CONTEXT_MENU_REMOVE_CONTACT,0, 
							mResources.getString(R.string.remove_contact));
				}
				
				// Block and silence show the opposite of the current state, with a pro-only note
				// appended when mApp.hasProVersion() returns true.
				if ((mGroupsMode && groupPos == ExpandableListView.PACKED_POSITION_TYPE_CHILD) || !mGroupsMode) {
					if (getChild(packedPositionType).isBlocked()) {
						String text = mResources.getString(R.string.remove_blocked);
						
						// The note is appended as a space plus the pro_only string.
						if (mApp.hasProVersion()) {
							text += " " + mResources.getString(R.string.pro_only);
						}
						
						menu.add(Menu.NONE,CONTEXT_MENU_BLOCK, 3, text);
					} else {
						String text = mResources.getString(R.string.add_blocked);
						
						if (mApp.hasProVersion()) {
							text += " " + mResources.getString(R.string.pro_only);
						}
						
						menu.add(Menu.NONE,CONTEXT_MENU_BLOCK, 3, text);
					}
				}

				if ((mGroupsMode && groupPos == ExpandableListView.PACKED_POSITION_TYPE_CHILD) || !mGroupsMode) {
					if (getChild(packedPositionType).isSilence()) {
						String text = mResources.getString(R.string.remove_silence); 
						
						if (mApp.hasProVersion()) {
							text += " " + mResources.getString(R.string.pro_only);
						}
						
						menu.add(Menu.NONE,CONTEXT_MENU_SILENCE, 4, text);
					} else {
						String text = mResources.getString(R.string.add_silence);
						
						if (mApp.hasProVersion()) {
							text += " " + mResources.getString(R.string.pro_only);
						}
						menu.add(Menu.NONE,CONTEXT_MENU_SILENCE, 4, text);
					}
				}
				
				registerForContextMenu(mListView);
			}
		} 
	}
	
	/**
	 * Returns the contact at a packed expandable-list position from the adapter in use: search
	 * first, then grouped, then flat. It decodes the packed group and child indexes for each.
	 */
	private Person getChild(long packedPosition) {	
		// Search takes priority because the search adapter is the one on screen while searching,
		// whatever mGroupsMode says.
		if (mSearchMode) {
			return (Person)mAdapterSearch.getChild( 
					ExpandableListView.getPackedPositionGroup(packedPosition), 
					ExpandableListView.getPackedPositionChild(packedPosition));
		}
		
		// Grouped mode resolves through the group adapter, whose group index selects a named
		// group.
		if (mGroupsMode) {			
			return (Person)mGroupAdapter.getChild( 
					ExpandableListView.getPackedPositionGroup(packedPosition), 
					ExpandableListView.getPackedPositionChild(packedPosition));
		}
		return (Person)mAdapter.getChild(
				ExpandableListView.getPackedPositionGroup(packedPosition), 
				ExpandableListView.getPackedPositionChild(packedPosition));
	}
	
	/**
	 * Carries out a context-menu choice. It finds the contact from either the expandable list or
	 * the open-chats list, then toggles favourite, block or silence, closes chats, renames groups,
	 * or opens dialogs. Handled items re-register this activity as the list's menu listener.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		
		final Person friend;
		
		ExpandableListContextMenuInfo menuInfo = null;
		
		// The menu info type tells the two menus apart: the expandable kind comes from the contact
		// list, the plain kind from the open-chats list.
		if (item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo) {
			menuInfo = (ExpandableListContextMenuInfo)item.getMenuInfo();
			friend = getChild(menuInfo.packedPosition);
		} else {
			// Open-chats rows resolve to the conversation's receiver.
			int idx = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			friend = mOpenChatsView.getItem(idx).mReceiver;
		}
		
		int itemId = item.getItemId();
		
		// Every action except renaming needs a contact. Renaming works on the group name instead,
		// so a null contact is acceptable for it.
		if (friend==null && itemId!=CONTEXT_MENU_RENAME_GROUP) {
			return super.onContextItemSelected(item);
		}
		
		switch (itemId) {		
			// Notifications are cleared only if the chat has unread messages. Any failure in that
			// check is ignored and the chat is still removed.
			case CONTEXT_MENU_END_CHAT:
				try {
					if (mConversations.get(friend.getId()).newMessages()) {
						sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
					}
				} catch (Exception e) {
					// do nothing
				}
				mApp.removeChat(friend);			
				break;
			case CONTEXT_MENU_CHANGE_ALIAS:
				// The alias dialog refreshes the list through its Runnable when done. Exceptions
				// from launching it are ignored.
				try{
					GoChatTools.launchChangeAliasDialog(friend, this, new Runnable() {

						@Override
						public void run() {
							notificarCambiado(false);
						}
						
					});
				}catch(Exception e){
					
				}
				break;
			case CONTEXT_MENU_FAVORITE:
				if (friend!=null) {
					
					// Flips the favourite flag. The list refresh passes true so adapters treat the
					// contact list as changed, since favourites may reorder it.
					friend.setFavorite(!friend.isFavorite(), true, false, mService);
					notificarCambiado(true);
				} 
				break;
			// When hasProVersion() is false, blocking works and the first use shows an explanation
			// once. When it is true, the pro dialog appears.
			case CONTEXT_MENU_BLOCK:
				
				
				if (!mApp.hasProVersion()) {
					// "first_block" defaults to true, so the explanation appears until the user
					// confirms once.
					if (mPrefs.getBoolean("first_block", true)) {
						CustomDialog.Builder builder = new CustomDialog.Builder(this);
						
						final Person person = friend;
						builder.setTitle(mResources.getString(R.string.block_info_title)).
						setMessage(mResources.getString(R.string.block_info)).
						setPositiveButton(mResources.getString(R.string.continuar), 
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The contact's flag flips first and the application is then
									// told the new state, so both agree.
									person.setBlocked(!person.isBlocked());
									mApp.blockFriend(person.getId(), person.isBlocked());
									
									// The refresh is posted to the UI handler instead of being
									// called from inside the dialog callback.
									handler.post(new Runnable() {
										@Override
										public void run() {
											notificarCambiado(false);
										}
									});
									
									// Stored only on Continue, so cancelling shows the explanation
									// again next time.
									mPrefs.edit().putBoolean("first_block", false).commit();
									dialog.cancel();
								}
							}).
						setNegativeButton(mResources.getString(R.string.cancel), 
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
						CustomDialog alert = builder.create();
						alert.show();
					} else {
						// After the first time the toggle applies directly, and the list refreshes
						// before the application is told.
						friend.setBlocked(!friend.isBlocked());
						notificarCambiado(false);
						mApp.blockFriend(friend.getId(), friend.isBlocked());
					}
				} else { 
					showOnlyProDialog();
				}
				
				break;
				
			case CONTEXT_MENU_INVITE_GROUP_CHAT:
				// After the invite flow the list scrolls to the first row after the search header.
				// Failures there are only printed.
				ChooseFriendsDialog.inviteToGroupChat(this, friend, true, new Runnable() {
					
					@Override
					public void run() {
						try {
							mListView.setSelectionAfterHeaderView();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				break;
				
			case CONTEXT_MENU_RENAME_GROUP:
				
				// menuInfo is non-null here only for expandable-list menus, which are the only
				// ones that offer renaming.
				launchRenameGroupDialog( (String)mGroupAdapter.getGroup(
						ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition)));
				
				break;
			case CONTEXT_MENU_SILENCE:
				if (!mApp.hasProVersion()) {
					// Same first-use explanation as blocking, stored under "first_silence".
					// Silence changes only the contact's flag and the list.
					if (mPrefs.getBoolean("first_silence", true)) {
						CustomDialog.Builder builder = new CustomDialog.Builder(this);
						final Person person = friend;
						
						builder.setTitle(mResources.getString(R.string.silence_info_title)).
						setMessage(mResources.getString(R.string.silence_info)).
						setPositiveButton(mResources.getString(R.string.continuar), 
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									person.setSilence(!person.isSilence());
									
									handler.post(new Runnable() {
										@Override
										public void run() {
											notificarCambiado(false);
										}
									});
									
									mPrefs.edit().putBoolean("first_silence", false).commit();
									dialog.cancel();
								}
							}).
						setNegativeButton(mResources.getString(R.string.cancel), 
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
						CustomDialog alert = builder.create();
						alert.show();
					} else {
						friend.setSilence(!friend.isSilence());
						notificarCambiado(false);
					}
				} else {
					showOnlyProDialog();
				}
				break;
			case CONTEXT_MENU_VIEW_PROFILE:
				onContextMenuProfile(friend.getId());
				break;
			// Asks for confirmation before removing. Exceptions are printed and the menu still
			// completes.
			case CONTEXT_MENU_REMOVE_CONTACT:
				try {
					showRemoveContactConfirmationDialog(friend.mId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			// Unknown ids go to the base class without re-registering the listener.
			default: 
				return super.onContextItemSelected(item);
		}
		
		// Re-registers this activity as the list's context-menu listener after each handled item.
		mListView.setOnCreateContextMenuListener(this);
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Offers the pro upgrade. Buy opens DIR_MARKET_PRO with ACTION_VIEW, and a toast appears when
	 * no activity can open it.
	 */
	private void showOnlyProDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		
		builder.setTitle(mResources.getString(R.string.only_in_pro)).
		setMessage(mResources.getString(R.string.buy_pro_version)).
		setPositiveButton(mResources.getString(R.string.buy_pro), 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Uri marketUri = Uri.parse(GtokApplication.DIR_MARKET_PRO);
					Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
					// Any exception from startActivity, such as no handling app, becomes a short
					// toast.
					try {
						startActivity(marketIntent);
					} catch (Exception e) {
						Toast.makeText(FriendListActivity.this, "Market app not found", Toast.LENGTH_SHORT).show();
					}
			
					dialog.cancel();
				}
			}).
		setNegativeButton(mResources.getString(R.string.dont_buy), 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		CustomDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Acciones segun el tipo de menu (contacts o groups) que se muestre por
	 * pantalla
	 */
	private void initExpandableMode() {
		// Restores the saved grouped or flat preference after pick mode. Only the grouped case
		// rebuilds an adapter. Flat mode keeps the flat adapter pick mode already used.
		SharedPreferences prefs = 
			getSharedPreferences(PreferencesMenu.PREFERENCES, 0);
		mGroupsMode = prefs.getBoolean(GROUPS_MODE, true);
	
		if (mGroupsMode) {
			groupListIni();
		}
	}
	
	/** Actualiza la info de la cabecera (nick, status, etc.) */
	protected void updateHeader() {
		// Refreshes the header from the host contact: the name comes by callback, the avatar is
		// redrawn, and the subnick and status icon follow the automessage setting and the state.
		// It needs both the contact list and the header.
		if (mFriendList!=null && mHeader!=null) {
			Person host = mFriendList.getHost();
			if (host!=null) {				
				host.getNameAsync(new OnGetNameListener() {
					@Override
					public void onGetName(String name) {
						((TextView)findViewById(R.id.nick)).setText(name);		
					}
				}); 		
				// The avatar is redrawn on every header refresh, so a new host avatar shows at
				// once.
				mAvatar.setImageBitmap(host.getRoundedBitmapAvatar());
				// State index into Person.STATE_STR and the icon switch below.
				int estado = host.getState();

				// With automessages on, the subnick shows the current automessage and the icon
				// shows away, whatever the host's actual state.
				if (mApp.areAutomessagesEnabled()) {
					((TextView)findViewById(R.id.subnick)).setText(
							mApp.getCurrentAutomessage());
					((ImageView)findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_away());
				} else {
					// A non-empty subnick wins. An empty or missing one falls back to the state's
					// name.
					String subnick = host.getSubnick();
					if (subnick!=null && subnick.length()!=0) {
						((TextView)findViewById(R.id.subnick)).setText(subnick);
	
					} else {		
						((TextView)findViewById(R.id.subnick)).setText(
								Person.STATE_STR[estado]);
					}
					
					switch (estado)
					{
						case 0: // available
							((ImageView)findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_available());
							break;
						case 1: // away
							((ImageView)findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_away());
							break;
						case 2: // offline
							((ImageView)findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_offline());
							break;
						case 3: // busy
							((ImageView)findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_busy());
							break;
						// States 4 and 5 reuse the offline and away icons. Unlisted values fall
						// back to the available icon.
						case 4: // hidden
							((ImageView)findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_offline());
							break;
						case 5:
							((ImageView)findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_away());
							break;
						default:
							((ImageView)findViewById(R.id.estado)).setImageDrawable(ThemesHelper.get_st_available());
					break;
					}
				}
			} 
		}
	}
	
	/**
	 * Shows the automessage picker. It lists saved messages in a spinner, lets the user add or
	 * clear messages, and sets the screen-on option. OK enables the chosen message and refreshes
	 * the header. With firstClick and no messages it jumps straight to adding one.
	 */
	public void showAutoMessageDialog(boolean firstClick) {
		CustomDialog.Builder alert = new CustomDialog.Builder(this);

		alert.setTitle(mResources.getString(R.string.set_automessage));
		
		LinearLayout view = (LinearLayout)mInflater.inflate(R.layout.automessages_dialog, null);

		// Each call builds a fresh spinner adapter from the current message list.
		final Spinner message = (Spinner)view.findViewById(R.id.spinner);
		message.setAdapter(getSpinnerAdapter());

		// An empty list hides the spinner. The OK and clear buttons are disabled further down for
		// the same case.
		if (mApp.getAutoMessages().size() == 0) {
			message.setVisibility(View.GONE);
		} else {
			message.setVisibility(View.VISIBLE);
		}
		
		// Tapping the label acts like tapping the checkbox.
		TextView screenText = (TextView)view.findViewById(R.id.screentext);
		final CheckBox screenButton = (CheckBox)view.findViewById(R.id.screenbutton);
		
		screenText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				screenButton.performClick();
			}
		});
	
		// The box is checked when screen-on automessages is off. The box and the setting are
		// inverted.
		screenButton.setChecked(!mApp.getScreenOnAutomessages());
		screenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				screenButton.setChecked(screenButton.isChecked());
				// Stores the inverse of the box, matching how it was initialised.
				mApp.setScreenOnAutomessages(!screenButton.isChecked());
			}
		});
		
		alert.setContentView((View)view);
		
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Null when the spinner is empty, which is why OK is disabled in that case.
				String value = (String)message.getSelectedItem();
				mApp.setAutomessagesEnabled(true);
				mApp.setAutomessage(value);
				mApp.saveAutommesagesInfo();
				updateHeader();
				dialog.cancel();
			}
		});
		
		// Cancel still saves the automessage info, so changes made in the sub-dialogs, such as
		// clearing, persist.
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	mApp.saveAutommesagesInfo();
	            dialog.cancel();
	        }
	    });
       
        // Created before the buttons are wired, because the add and clear handlers need the
        // dialog's positive button.
        final CustomDialog dialog = alert.create();
       
		final Button clearAll = (Button)view.findViewById(R.id.clearall);
		clearAll.setBackgroundDrawable(ThemesHelper.get_button_dialog());
		
		// OK and clear are enabled only when at least one message exists.
		if (mApp.getAutoMessages().size() == 0) {
			dialog.getPositiveButton().setEnabled(false);
			clearAll.setEnabled(false);
		} else {
			dialog.getPositiveButton().setEnabled(true);
			clearAll.setEnabled(true);
		}
		
		Button addNew = (Button)view.findViewById(R.id.addnew);
		addNew.setBackgroundDrawable(ThemesHelper.get_button_dialog());
		
		addNew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This dialog is closed. The add dialog reopens a fresh one when it closes.
				dialog.cancel();
				showNewAutomessageDialog(message, dialog.getPositiveButton(), clearAll);
			}
		});
		
		// The confirmation dialog reopens this dialog on either answer, so this one is closed
		// right away.
		clearAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeleteConfirmationDialog(message, dialog.getPositiveButton(), clearAll);							
				dialog.cancel();
			}
		});
		
        dialog.show();
        
        // firstClick with no messages opens the add dialog at once. The add dialog reopens this
        // one with false, which prevents a loop.
        if (mApp.getAutoMessages().size() == 0 && firstClick) {
        	addNew.performClick();
        }
	}

	/**
	 * Asks before deleting every automessage. Both answers reopen the picker with firstClick
	 * false.
	 */
	protected void showDeleteConfirmationDialog(final Spinner spinner, final Button okButton, final Button clear) {
		CustomDialog.Builder alert = new CustomDialog.Builder(this);
		alert.setTitle(mResources.getString(R.string.are_you_sure));
		alert.setMessage(R.string.automessages_delete);
		
		alert.setPositiveButton(mResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// All messages are removed, then the parent's spinner and buttons are put into the
		    	// empty state.
		    	mApp.removeAutomessages();
				spinner.setAdapter(getSpinnerAdapter());
				spinner.setVisibility(View.GONE);
				okButton.setEnabled(false);
				clear.setEnabled(false);
				dialog.cancel();
				
				// The picker is rebuilt so it reflects the now empty list.
				showAutoMessageDialog(false);
		    }
		});
		
		alert.setNegativeButton(mResources.getString(R.string.no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		      dialog.cancel();
		      showAutoMessageDialog(false);
		    }
		});
	
		CustomDialog dialog = alert.create();
		dialog.show();
	}
	
	/**
	 * Adapter over mApp.getAutoMessages() for the picker spinner, with the platform's simple item
	 * and drop-down layouts.
	 */
	protected SpinnerAdapter getSpinnerAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
		        android.R.layout.simple_spinner_item, mApp.getAutoMessages());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
	
	/**
	 * Asks for a new automessage. Empty text adds nothing. Either button reopens the picker with
	 * firstClick false, so the user returns to the list.
	 */
	private void showNewAutomessageDialog(final Spinner spinner, final Button parentOkButton, 
			final Button clear) {
		CustomDialog.Builder alert = new CustomDialog.Builder(this);

		alert.setTitle(mResources.getString(R.string.add_automessage));
		View view = mInflater.inflate(R.layout.new_automessage_dialog, null);
		final EditText input = (EditText)view.findViewById(R.id.edit_text);
		if (mPrefs.getBoolean("auto_caps", true)) {
			input.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.SENTENCES));
		} else {
			input.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE));
		}
		alert.setContentView((View)view);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The whole field is taken as the message, with no trimming.
				String value = input.getText().toString();

				// Only a non-empty message is added and the parent's controls updated.
				if (!value.equals("")) {
					mApp.addAutomessage(value);
					spinner.setAdapter(getSpinnerAdapter());

					// A list that is still empty after adding hides the spinner and disables
					// clear.
					if (mApp.getAutoMessages().size() == 0) {
						spinner.setVisibility(View.GONE);
						clear.setEnabled(false);
					}else {		
						spinner.setSelection(0, true);
						spinner.setVisibility(View.VISIBLE);			
						parentOkButton.setEnabled(true);
						clear.setEnabled(true);
					}
				}			
				// The picker is reopened after closing this dialog whether or not a message was
				// added.
				dialog.cancel();
				showAutoMessageDialog(false);
			}
		});
		
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.cancel();
	        	showAutoMessageDialog(false);
	        }
	    });
		
		CustomDialog dialog = alert.create();
		dialog.show();		
	}
	
	/**
	 * Refreshes the header and whichever adapter is on screen (search, flat choice, grouped, or
	 * flat) and re-expands groups. The first call also scrolls past the search header.
	 * contactListModified is passed to adapters that accept it.
	 */
	public void notificarCambiado(boolean contactListModified) {	
		// Nothing happens until the contact list and at least one adapter exist.
		if (mFriendList != null && (mAdapter != null || mGroupAdapter != null)) {
			// The header shares this refresh path, so name, avatar and state changes also appear.
			updateHeader();
			
			// Adapter priority: search, then flat choice mode, then grouped, then plain flat.
			if (mSearchMode) {
				mAdapterSearch.notifyDataSetChanged(contactListModified);
			} else if (mChoiceMode) {
				((FriendRowAdapter)mAdapter).notifyDataSetChanged(contactListModified);
			} else if (mGroupsMode) {
				mGroupAdapter.notifyDataSetChanged(contactListModified, mFriendList);		
			} else {
				mAdapter.notifyDataSetChanged();
			}	
			
			this.mListView.setOnCreateContextMenuListener(this);
			
			// First refresh: the scroll and expansion are posted so they run after the adapter
			// change is laid out, and the flag is cleared so this happens once.
			if (mHasToScrollToFirst) {
				handler.post( 
						new Runnable() {
							public void run() {
								mListView.setSelection(1);
								expandGroups();
								
							}
						}
				);
				
				mHasToScrollToFirst = false;
			} else {
				// Later refreshes re-expand at once, restoring the saved group states after the
				// data change.
				expandGroups();	
			}
		}
	}
	
	/**
	 * Sorts the shared contact list under its own lock. Exceptions from the sort are ignored.
	 */
	private void sortFriendList() {
		synchronized(mFriendList) {
			try {
				Collections.sort(mFriendList);
			} catch (Exception ioobe) {	
			}
		}
	}
	
	/**
	 * Provided by the subclass in onCreate. It creates the ad view in loadAd and destroys it in
	 * onDestroy.
	 */
	private AdHelper mAdHelper;
	/**
	 * The ad view currently shown, or null before loadAd.
	 */
	private View mAd = null;
	
	/**
	 * Destroys the ad even if initActivity never ran. After a full init it also destroys the
	 * adapters, saves the pick intent that ended this session and drops references to shared
	 * objects.
	 */
	@Override
	protected void onDestroy() {
		// An ad exists only if loadAd ran, which happens in gtokInit.
		if (mAd != null) {
			Log.d("Go!Chat","Destroying ad");
			mAdHelper.destroyAd(mAd);
		}
		if (!mIsActivityInit) {
			super.onDestroy();
		} else {
			onDestroyList();			
			
			// Saving the pick intent lets needsInitPickMode recognise a repeated request with the
			// same id and not restart pick mode for it.
			if (mCurrentIntent != null) {
				String action = mCurrentIntent.getAction();
				if (action!=null)  {
					if (action.equals(Intent.ACTION_PICK)) {
						mLastPickIntent = mCurrentIntent;
						Log.d("GTOK","Saving last intent="+mLastPickIntent);
					}
				}
			}
			
			// Shared objects are released only after onDestroyList used mFriendList as its guard.
			mFriendList = null;
			mConversations = null;
			mService = null;

			// Failures while dropping pending avatar updates are ignored during teardown.
			try { 
				mApp.avatarHelper.removeAllPendingUpdates();
			} catch (Exception e) {
			}
		
			super.onDestroy();
		}
	}
	
	/**
	 * Called when the connection is lost.
	 */
	private void onConnectionLost() {
		// Turns the title into a clickable reconnect button, only after initialisation. onClick
		// treats R.id.text_title as a login retry.
		if (mIsInit) {
			TextView text = (TextView)findViewById(R.id.text_title);
			
			// Skipped when the title already reads reconnect, so repeated connection-lost
			// broadcasts do not replay the fade.
			if (!text.getText().equals(mResources.getString(R.string.reconnect))) {
				resetListViewPosition();
				text.setText(R.string.reconnect);
				// The spinner is cleared because this state has no progress drawable.
				text.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				
				text.setBackgroundDrawable(ThemesHelper.get_button_reconnect_friendlist());
				text.setEnabled(true);
				text.setTextColor(Color.WHITE);
				// The activity's onClick handles the tap and calls performLogin.
				text.setOnClickListener(this);
				// Padding is 25 dp left and 10 dp right, converted by density. At 1.5 that gives
				// round(37.5)=38 and 15 px.
				text.setPadding(Math.round(25*mApp.mScaleDensity), 0, 
						Math.round(10*mApp.mScaleDensity), 0);				
				Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				text.startAnimation(anim);
			}
		}
	}
	
	/**
	 * Shows a disabled title with an animated spinner while the service reconnects, only after
	 * initialisation and only if the title is not already showing reconnecting.
	 */
	private void onReconnectionInProgress() {
		if (mIsInit) {
			TextView text = (TextView)findViewById(R.id.text_title);
			
			if (!text.getText().equals(mResources.getString(R.string.reconnecting))) {
				resetListViewPosition();
				text.setText(R.string.reconnecting);
				// The progress drawable goes on the left, where onWindowFocusChanged also looks
				// for it.
				text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gochat_progress_small,0,0,0);
			
				// The compound drawable must be started explicitly to animate.
				AnimationDrawable animationSuperspin = (AnimationDrawable)text.getCompoundDrawables()[0];
				animationSuperspin.start();
				text.setBackgroundResource(R.drawable.gochat_bg_protocol_title_bar);
				// Disabled so taps do not start a second login while reconnecting.
				text.setEnabled(false);
				text.setPadding(Math.round(20*mApp.mScaleDensity), 0, 
						Math.round(10*mApp.mScaleDensity), 0);
				
				Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				text.startAnimation(anim);
			}
		}
	}
	
	/**
	 * Restores the normal title text and background. Unlike the other two states it is not gated
	 * on mIsInit, because setConnectionBar may call it when errors are not displayed.
	 */
	private void onReconnectionSuccessful() {
		TextView text = (TextView)findViewById(R.id.text_title);

		// Skipped when the title already shows the normal text, which avoids restarting the fade.
		if (!text.getText().equals(mResources.getString(R.string.title_text_friendlist))) {
			resetListViewPosition();
			text.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			text.setText(R.string.title_text_friendlist);
			text.setBackgroundResource(R.drawable.gochat_bg_protocol_title_bar);
			// Disabled, so taps on the normal title do nothing.
			text.setEnabled(false);
			text.setPadding(Math.round(25*mApp.mScaleDensity), 0, 
					Math.round(10*mApp.mScaleDensity), 0);
			Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			text.startAnimation(anim);
		}
	}
	
	/**
	 * Re-anchors the contact list. It fills the parent, sits left of the side panel in landscape,
	 * below whichever top bar is visible (header, share bar, else pick bar) and above the ad. It
	 * must be called again after any of those visibilities changes.
	 */
	private void resetListViewPosition() {
		LayoutParams params;
		
		// Both branches start with fill-parent params. Landscape adds the side-panel rule.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			params = new LayoutParams(
					LayoutParams.FILL_PARENT,  
					LayoutParams.FILL_PARENT);     
		} else {
			params = new LayoutParams(
					LayoutParams.FILL_PARENT,  
					LayoutParams.FILL_PARENT); 
			
			// In landscape the open-chats panel takes the right edge, so the list ends at its
			// left.
			params.addRule(RelativeLayout.LEFT_OF, R.id.bubble_open_chats_container);
		}

		// The header takes priority. With it hidden, the share bar counts only if inflated and
		// visible, and otherwise the list goes under the pick bar.
		if (mHeader.getVisibility() == View.VISIBLE) {
			params.addRule(RelativeLayout.BELOW, R.id.header);
		} else if (mPhotoLayout != null && mPhotoLayout.getVisibility() == View.VISIBLE){
			params.addRule(RelativeLayout.BELOW, R.id.layout_edit_photo_message);
		} else {
			params.addRule(RelativeLayout.BELOW, R.id.layout_pick_contact);
		}

		// The list always ends above the ad strip.
		params.addRule(RelativeLayout.ABOVE,R.id.ad);
		mListView.setLayoutParams(params);
	}
	
	/**
	 * Time in ms of the last refresh done through notificarCambiadoOptimized. 0 means none yet.
	 */
	private long mLastListUpdate = 0;
	/**
	 * True while a delayed refresh is queued, so further calls are dropped until it runs.
	 */
	private boolean mListUpdateScheduled = false;
	/**
	 * At most one refresh per 1500 ms through notificarCambiadoOptimized.
	 */
	private static final long MIN_TIME_UPDATE_INTERVAL = 1500;
	
	/**
	 * Throttled notificarCambiado. A call inside the interval schedules one refresh at the
	 * interval's end, a call while one is scheduled does nothing, and a call after the interval
	 * refreshes at once.
	 */
	private void notificarCambiadoOptimized() {		
		long currentTime = System.currentTimeMillis();
		// For example, with the last refresh at 1000 ms and a call at 1600 ms, the 600 ms elapsed
		// are under 1500, so a refresh is posted 900 ms later, at about 2500 ms.
		if (currentTime - mLastListUpdate < MIN_TIME_UPDATE_INTERVAL && 
				!mListUpdateScheduled) {

			// The delayed Runnable clears the scheduled flag and stamps the time after refreshing,
			// so the next interval starts from when the refresh actually ran.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					notificarCambiado(false);
					mListUpdateScheduled = false;
					mLastListUpdate = System.currentTimeMillis();
				}

			}, MIN_TIME_UPDATE_INTERVAL - (currentTime -  mLastListUpdate));
			// Set after posting, so calls before the Runnable runs are dropped.
			mListUpdateScheduled = true;
		} else if (!mListUpdateScheduled) {
			// Immediate path: the interval has passed and nothing is queued.
			notificarCambiado(false);
			mLastListUpdate = System.currentTimeMillis();
		}
	}
	
	/**
	 * Switches to grouped mode. It reuses or creates the grouped adapter, binds it, re-expands
	 * groups and re-registers the context menu, then stops, resets and drops the flat adapter so
	 * only the grouped one remains.
	 */
	private void groupListIni() {
		mFriendList = mApp.getContactListInstance();
		
		// The constructor's flag is true in portrait. An existing adapter is restored instead of
		// recreated.
		if(mGroupAdapter==null){
			mGroupAdapter = new FriendGroupsAdapter(FriendListActivity.this, 
					getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
		}else{
			// restore brings back an adapter that was released, for example by reset or onStop.
			mGroupAdapter.restore();
		}
		
		setListAdapter(mGroupAdapter);
		expandGroups();
		
		this.mListView.setOnCreateContextMenuListener(this);
		
		// The flat adapter stops its updates and resets before the reference is dropped.
		if (mAdapter!=null) {
			mAdapter.stopUpdates();
			mAdapter.reset();
		}
		
		// With mAdapter null, later code chooses the grouped path.
		mAdapter = null;
	}
	
	/**
	 * Switches to flat mode, mirroring groupListIni: reuse or create the flat adapter, bind it,
	 * then stop, reset and drop the grouped adapter.
	 */
	private void friendListIni() {
		mFriendList = mApp.getContactListInstance();
		if (mAdapter==null) {
			mAdapter = new FriendRowAdapter(this, mListView);
		} else {
			mAdapter.restore();
		}
		
		setListAdapter(mAdapter);
		expandGroups();
		
		this.mListView.setOnCreateContextMenuListener(this);
		
		// The grouped adapter stops before being dropped so it no longer updates the list.
		if (mGroupAdapter!=null) {
			mGroupAdapter.stopUpdates();
			mGroupAdapter.reset();
		}
		
		// With mGroupAdapter null, only the flat adapter remains.
		mGroupAdapter = null;
	}

	
	/**
	 * Toggles a contact's chat from its row menu: an open chat is closed (clearing notifications
	 * if it has unread messages), otherwise the chat is opened. The row menu is then reset.
	 */
	public void openOrCloseChat(Person person) {	
		
		// An open chat is one with a conversation in the collection. A null collection counts as
		// closed and opens the chat.
		if (mConversations != null && mConversations.get(person.getId()) != null) {
			try {
				if (mConversations.get(person.getId()).newMessages()) {
					sendBroadcast(new Intent(GtokService.ACTION_REMOVE_NOTIFICATIONS));
				}
			} catch (NullPointerException e) {
				// If the conversation disappears between the two lookups, the menu is hidden and
				// the method returns without closing anything or resetting the menu.
				hideMenu();
				return;
			}
			
			// Removal goes through the application, which owns the conversation collection.
			mApp.removeChat(person);
		} else {
			openChatActivity(person);		
		}	
		
		// Reset after either action, so the row menu shows the new open or closed state.
		resetMenu();
	}
	
	/**
	 * Fills the screen once the service is ready. It hides the loading overlay, shows the mode
	 * bar, binds the right adapter, updates the header and open-chats layout, loads the ad and
	 * reports the opening. It does nothing until initActivity has run, and it sets mIsInit only
	 * when list, conversations and service all exist, so later calls retry until then.
	 */
	public void gtokInit() { 
		
		// Runs the full setup only once, and only after the views exist.
		if (!mIsInit && mIsActivityInit) {
			mListView.setVisibility(View.VISIBLE);
			mFriendList = mApp.getContactListInstance();
			mService = mApp.mService;

			// Notification sound is silenced while the list is shown. onPause restores it.
			if (mService != null) {
				mService.setNotificationSound(false);
				mService.setNotifications(null);
			}
			
			// The overlay fades over 500 ms and is hidden when the fade ends. Stopping its spinner
			// there frees the animation.
			Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					findViewById(R.id.loading).setVisibility(View.GONE);
					mImageLoading.clearAnimation();
				}
			});

			// Runs on the overlay container, while the listener hides it.
			findViewById(R.id.loading).startAnimation(anim);
			
			// Share and pick modes replace the header with their bar.
			if (mPhotoMode) {
				showEditPhoto();
			} else if (mPickMode) {
				showPickContact();
			}
			
			setConnectionBar();

			// A logout requested during login closes the screen instead of showing the list.
			if (mIsLogout) {
				finish();
			} else {
				// Binds the adapter for the saved mode and drops the other.
				if (mGroupsMode) {
					groupListIni();
				} else {
					friendListIni();
				} 

				// The header fills from the host contact now that the list exists.
				updateHeader();

				mConversations = mApp.getConversationCollectionInstance();

				mListView.setVisibility(View.VISIBLE);

				if (!mPhotoMode) {
					mHeader.setVisibility(View.VISIBLE);
				}

				// Landscape builds the side panel, while portrait re-anchors the list and recounts
				// the button.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					prepareOpenChatsLandscape();
				} else {
					resetListViewPosition();
					setOpenChatsVisibility(true);
				}

				// Called again whatever the orientation, so the counter also reflects the
				// conversations just re-read.
				setOpenChatsVisibility(true);

				// Initialisation is marked done only with all three shared objects present.
				// Otherwise mIsInit stays false and a later broadcast or resume calls gtokInit
				// again.
				if (mFriendList != null && mConversations != null && mService != null) {
					mIsInit = true;
					mApp.refreshAutoMessagesData();
				}

				// Starts conversation updates for the button and counter.
				registerObservers();

				/** Report that friend list was opened */
				GtokApplication.getGeneralPurposeThreadInstance().post(new Runnable() {

					@Override
					public void run() {
						// The report runs on the application's general-purpose thread, off the UI
						// thread.
						Report.friendListOpened(mApp.uid);
					}
				});

				// Loads the ad once, after the layout is in its final orientation.
				loadAd();
			}
		} else if (mIsInit) {
			/** Report that friend list was opened */
			GtokApplication.getGeneralPurposeThreadInstance().post(new Runnable() {

				// Later calls after initialisation only report the opening again.
				@Override
				public void run() {
					Report.friendListOpened(mApp.uid);
				}
			});
		}
	}
	
	/**
	 * Moves the ad and the open-chats panel for the new orientation, in the running instance
	 * without recreating it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		// Landscape puts the ad in the header and turns the panel into a side column. Portrait
		// restores both.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			moveAdToLandscape();
			prepareOpenChatsLandscape();
		} else {
			moveAdToPortrait();
			prepareOpenChatsPortrait();
		}
		// The base class is called after the views are moved.
		super.onConfigurationChanged(newConfig);
	}  
	
	/**
	 * These pixel sizes are computed once at class initialisation from the density stored on the
	 * application. At density 1.5, 2 dp gives round(3.0)=3 px.
	 */
	private static final int COUNTER_MARGIN_TOP_PORTRAIT = Math.round(2 * GtokApplication.getInstance().mScaleDensity);
	private static final int COUNTER_MARGIN_RIGHT_PORTRAIT = COUNTER_MARGIN_TOP_PORTRAIT;
	
	/**
	 * At density 1.5, 30 dp gives 45 px and 14 dp gives 21 px.
	 */
	private static final int OPEN_CHATS_TOP_MARGIN = Math.round(30 * GtokApplication.getInstance().mScaleDensity);
	private static final int OPEN_CHATS_RIGHT_MARGIN = Math.round(14 * GtokApplication.getInstance().mScaleDensity);
	/**
	 * At density 1.5 the panel is round(300)=300 px wide.
	 */
	private static final int OPEN_CHATS_WIDTH = Math.round(200 * GtokApplication.getInstance().mScaleDensity);	
	
	/**
	 * Turns the open-chats panel into a hidden popup under the header at the top right, with a
	 * pointer triangle. It switches the counter back to the header's, re-anchors the list and
	 * tells the grouped adapter to show open chats.
	 */
	private void prepareOpenChatsPortrait() {
		
		if (mOpenChatsView != null) {

			// Fixed 200 dp width. The top margin leaves the header's button visible above the
			// popup.
			LayoutParams bubbleParams = new LayoutParams(OPEN_CHATS_WIDTH, LayoutParams.FILL_PARENT);
			bubbleParams.topMargin = OPEN_CHATS_TOP_MARGIN;
			bubbleParams.rightMargin = OPEN_CHATS_RIGHT_MARGIN;
			
			bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			// The popup starts hidden and the header button opens it.
			mOpenChatsView.setInvisible();
			mOpenChatsView.setGravity(Gravity.TOP);
			mOpenChatsView.showTopTriangle();
			mOpenChatsView.setListBackground(R.drawable.gochat_bg_popup);
			
			mOpenChatsContainerView.setLayoutParams(bubbleParams);
			// Both backgrounds are cleared because landscape gave them the texture and shadow.
			mOpenChatsView.setBackgroundDrawable(null);
			mOpenChatsContainerView.setBackgroundDrawable(null); 
			mButtonOpenChats.setImageResource(R.drawable.gochat_ic_openchats);
			
			if (mHeader != null) {
				mHeader.setBackgroundDrawable(ThemesHelper.get_bg_header_friendlist(true));
			}
			mButtonOpenChats.setImageDrawable(ThemesHelper.get_ic_openchats_friendlist());
			
			// The multiplier 0 makes the top padding 0.
			findViewById(android.R.id.empty).setPadding(0, COUNTER_MARGIN_TOP_PORTRAIT*0, 0, 0);
			
			// The counter in use is reset before the reference moves to the header counter.
			mCounterTotalNewMessages.reset();
			mCounterTotalNewMessages = (TotalNumNewMessagesTextView)findViewById(R.id.total_messages_counter);
			
			// Without inline open chats, the header button and counter are recounted.
			if (!GtokApplication.showOpenChats) {
				setOpenChatsVisibility(true);
			}

			resetListViewPosition();
			
			// The grouped adapter is told that open chats are not in a side panel.
			if (mGroupsMode && mGroupAdapter!=null) {
				mGroupAdapter.setShowOpenChats(true);
			}
		}
		
	}
	
	/**
	 * Turns the open-chats panel into a permanent right-hand column below the header. It uses a
	 * tiled texture and a shadow, hides the header button, and moves the counter into the panel.
	 */
	private void prepareOpenChatsLandscape() {
		
		if (mOpenChatsView != null) {

			// Full-height column, anchored below the header and to the right and bottom of the
			// parent.
			LayoutParams bubbleParams = new LayoutParams(OPEN_CHATS_WIDTH, LayoutParams.FILL_PARENT);
			
			// No top margin here, since the panel starts right under the header.
			bubbleParams.addRule(RelativeLayout.BELOW, R.id.header);
			bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mOpenChatsView.setGravity(Gravity.CENTER_VERTICAL);
			mOpenChatsContainerView.setLayoutParams(bubbleParams);
			mOpenChatsView.hideTopTriangle(); 
			mOpenChatsView.setListBackground(R.drawable.gochat_bg_white_openchats);

			if (mHeader != null) {
				mHeader.setBackgroundDrawable(ThemesHelper.get_bg_header_friendlist(false));
			}
			
			ListView list = (ListView)findViewById(R.id.listview_openchats);
			list.setEmptyView(findViewById(R.id.empty_text_open_chats));

			hideButtonOpenChats();
			
			// The grey texture is tiled in both directions to fill the column.
			final BitmapDrawable d = new BitmapDrawable(
	    			BitmapFactory.decodeResource(getResources(),
	    			R.drawable.gochat_tile_grey_texture));
			d.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
			
			mOpenChatsContainerView.setBackgroundDrawable(d);
			mOpenChatsView.setBackgroundResource(R.drawable.gochat_bg_shadow_top_left);
			
			// The column is always visible in landscape, so back does not hide it.
			mOpenChatsView.setVisible();
			
			// getHeight and getWidth return 0 before the first layout pass, so on a first-time
			// landscape start this padding may be zero.
			findViewById(android.R.id.empty).setPadding(0, mHeader.getHeight(), 
					mOpenChatsContainerView.getWidth(), 0);
			
			// The counter reference switches to the one inside the panel. setOpenChatsVisibility
			// then feeds it.
			mCounterTotalNewMessages.reset();
			// Later counter updates go to this view until prepareOpenChatsPortrait switches back.
			mCounterTotalNewMessages = (TotalNumNewMessagesTextView)findViewById(R.id.total_messages_counter_bubble);
			
			setOpenChatsVisibility(true);
			
			resetListViewPosition();
			
			// The grouped adapter is told that the side panel now shows open chats.
			if (mGroupsMode && mGroupAdapter!=null) {
				mGroupAdapter.setShowOpenChats(false);
			}
		}
	}
	
	/**
	 * Moves the ad from the header back to the bottom centre of the main layout and re-anchors the
	 * list between the header and the ad. It does nothing when the ad is not in the header.
	 */
	private void moveAdToPortrait() {	
		if (mHeader != null) {
			
			// Searching only inside the header means a portrait layout, where the ad is already at
			// the bottom, is left alone.
			RelativeLayout adView = (RelativeLayout)mHeader.findViewById(R.id.ad);
	
			if (adView != null) {
				
				adView.setBackgroundDrawable(ThemesHelper.get_bg_ad_friendlist(true));
				
				// The ad must leave its old parent before joining another, or addView throws
				// IllegalStateException.
				mHeader.removeView(adView);
				RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				// Bottom and centre rules place the ad as a strip under the list.
				prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				prms.addRule(RelativeLayout.CENTER_HORIZONTAL);
				adView.setLayoutParams(prms);
				// If adding still throws, the ad is removed and added again. The last attempt
				// removes it from the header first.
				try {
					((ViewGroup)findViewById(R.id.main_layout)).addView(adView);
				} catch (IllegalStateException e) {
					// Remove the view and add it again, dont know why this exception happens
					((ViewGroup)findViewById(R.id.main_layout)).removeView(adView);	
					try {
						((ViewGroup)findViewById(R.id.main_layout)).addView(adView);
					} catch (IllegalStateException e2) {
						// If there is another exception, remove it from the parent
						mHeader.removeView(adView);	
						((ViewGroup)findViewById(R.id.main_layout)).addView(adView);
					}   
				}
				
				// The list sits between the header and the ad in portrait.
				RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT);
				
				relParams.addRule(RelativeLayout.BELOW, R.id.header);
				relParams.addRule(RelativeLayout.ABOVE, R.id.ad);
				getExpandableListView().setLayoutParams(relParams);
				
				try {
					// On SDK level 3 or lower, a list refresh 500 ms later redraws rows after the
					// move.
					if (GtokApplication.SDK_INT <= 3) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								FriendListActivity.this.notificarCambiado(false);		
							}
						}, 500);
					}
				} catch (Exception e) {
					
				}
				
				// The title state is reapplied after the layout change.
				setConnectionBar();
			}
		}
	}
	
	/**
	 * Moves the ad from the bottom of the main layout into the header row. The list is re-anchored
	 * to start below the header with nothing under it.
	 */
	private void moveAdToLandscape() {	
		RelativeLayout adViewContainer = (RelativeLayout)findViewById(R.id.main_layout);
		
		if (adViewContainer != null) {
			// Finds the ad only among the main layout's views. If it is not found, nothing
			// happens.
			RelativeLayout adView = (RelativeLayout)adViewContainer.findViewById(R.id.ad);
			
			if (adView!=null) {
				
				
				adView.setBackgroundDrawable(ThemesHelper.get_bg_ad_friendlist(false));
			
				// Without an ABOVE rule, the list reaches the bottom of the screen in landscape.
				RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT);
				
				relParams.addRule(RelativeLayout.BELOW, R.id.header);
				
				getExpandableListView().setLayoutParams(relParams);
				
				// Removed from the main layout before joining the header, since a view can have
				// only one parent.
				adViewContainer.removeView(adView);

				// Weight 0 keeps the ad at its own width inside the header's linear layout,
				// centred vertically.
				LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.FILL_PARENT);
				
				prms.gravity = Gravity.CENTER_VERTICAL;
				prms.weight = 0; 
				adView.setLayoutParams(prms);  
				
				// If adding throws, the ad is removed and added again. The final fallback returns
				// early, skipping the old-SDK refresh and the title update.
				try {
					mHeader.addView(adView);	
				} catch (IllegalStateException e) {
					try {
						mHeader.removeView(adView);
						mHeader.addView(adView);
					} catch (IllegalStateException e2) {
						adViewContainer.removeView(adView);
						mHeader.addView(adView);	
						return;
					}
				}
				
				try {
					// Same delayed redraw on old SDK levels as in moveAdToPortrait.
					if (GtokApplication.SDK_INT <= 3) {
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								FriendListActivity.this.notificarCambiado(false);		
								
							}
						}, 500);
					}
				} catch (Exception e) {
					
				}

				setConnectionBar();
			} 
		} 
	}

	/**
	 * Creates the ad view once per activity through the subclass helper and adds it to the ad
	 * container. A second call, or a missing container, does nothing.
	 */
	private void loadAd() {
		// Find the ad container
		RelativeLayout adParent = (RelativeLayout)findViewById(R.id.ad);
		
		// mAd non-null means an ad was already added.
		if (adParent != null && mAd == null) {
					
			// AD_ID is the resource value, or the fallback set in onCreate when that was null.
			View ad = mAdHelper.getNewAd(this, AD_ID);
			
			RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			
			// The created ad view gets id 1 before it is added.
			ad.setId(1);
			adParent.addView(ad, prms);
			
			mAd = ad;
		}
	}
	
	/**
	 * Hides the list and header until gtokInit shows them, so the loading overlay stands alone.
	 */
	private void viewsInit() {
		mListView.setVisibility(View.GONE);
		mHeader.setVisibility(View.GONE);
	}
	
	/**
	 * Reports a login failure. It shows the message, marks the session as not logged in and
	 * finishes, reopening the login screen unless the screen was opened to share content. It stays
	 * silent during a user logout.
	 */
	public void notifyLoginError(int resource) {
		if (!mIsLogout) {
			Toast.makeText(this, mResources.getString(resource), Toast.LENGTH_LONG).show();
			Intent i = new Intent(this,mApp.getLoginActivityClass());
			// autologin false stops the login screen from retrying at once. loginError tells it
			// that it was opened after a failure.
			i.putExtra("autologin", false);
			i.putExtra("loginError", true);
			// In share mode the activity just finishes and the user returns to the app that
			// started the share.
			if(!mPhotoMode){
				startActivity(i);
			}
			// Both flags are cleared, so the next onCreate or onStart check redirects to login.
			mApp.mLoginInProgress = false;
			mApp.mAuthenticated = false;
			finish();
		}
	}
	
	/**
	 * Handles results from the avatar picker and the theme library. A picked image is processed
	 * only when the result is OK and carries extras and an action. A theme result restarts this
	 * screen only when "changes" is 1.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
	        case PHOTO_PICKED:
	        	// A cancelled pick does nothing. An OK result with no data shows a toast.
	        	if (resultCode == RESULT_OK) {
	        		if(data==null){
	        			Toast.makeText(this, "No photo picked", Toast.LENGTH_SHORT).show();
	        			break; 
	        		}
	        		Bundle bundle = data.getExtras();
	        		// The image itself is read from mUploadUri, which askForImage set and the
	        		// picker wrote into, not from the returned data.
	        		if(bundle != null && data.getAction()!=null) {
	        			processPhoto();
	        			Log.d("GTOK","Imagen OK!!");
	        		}
	        	}
	        	break;
	        // Same restart sequence as the theme-change intent in onNewIntent.
	        case CHANGE_THEME:
	        	if (resultCode == RESULT_OK) { 
	        		DebugLog.addLog("\n\n\n\n\n\n\t\t\t VOLVIENDO A FRIENDLISTACTIVITY DESDE GOCHATTHEMES \n\n\n\n\n\n\n\n\n");
	        		
	        		// Only a result reporting changes equal to 1 restarts the screen.
	        		if(data!=null && data.getIntExtra("changes", -1)==1){
	        			if(data!=null){
	        				GtokApplication.currentDatabaseTheme = data.getExtras().getInt("themeId");
	        			}
	        			// Marks theme resources stale so the new instance reloads them.
	        			ThemesHelper.wasLoaded = false;
	        			Intent intentFriendListActivity =  new Intent(GtokApplication.getInstance(), mApp.getFriendListActivityClass());
	        			finish();
	        			startActivity(intentFriendListActivity);
	        		}
	        	}
	        	break;
	        default:
        }
	}
	
    // The image picked is processed
    private void processPhoto() {
		// Decoding and uploading run on an AsyncTask so the UI thread is not blocked.
		ProcessProfilePhotoTask task = new ProcessProfilePhotoTask(mUploadUri); 
		task.execute();
    }
    
    /**
     * Back ends pick mode by returning to its chat, and in portrait closes the open-chats popup.
     * Before initialisation every key gets default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	if (!mIsInit) {
    		return super.onKeyDown(keyCode, event);
    	} else {
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		// In pick mode the return chat opens, and the key still goes to the base class
	    		// afterwards.
	    		if (mPickMode) {
	    			finishPickMode(mReturnId);
	    		} else if (mOpenChatsView.getVisibility() == View.VISIBLE) {
	    			
	    			// Only the portrait popup is closed by back, and the key is consumed. The
	    			// landscape column stays and back goes to the base class.
	    			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
	    				mButtonOpenChats.setImageResource(R.drawable.gochat_ic_openchats);
	    				mOpenChatsView.hide();
	    				return true;
	    			}
	    		}
	    	}
	    	
	    	return super.onKeyDown(keyCode, event);
    	}
    }
  
	/**
	 * Dispatches clicks by view id: send and cancel on the share and pick bars, the header options
	 * dialog, adding picked contacts to a group chat, retrying login from the title, and toggling
	 * the open-chats popup.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		// Collects the checked contacts from the search or flat adapter and uploads the shared URI
		// or text with the caption to them. The activity then finishes.
		if (viewId == R.id.button_send) {
			ArrayList<Person> checkedItemPositions = mSearchMode ?
					mAdapterSearch.getCheckedItemPositions() :
					mAdapter.getCheckedItemPositions();
			// With nothing checked, a toast asks for at least one contact and the screen stays
			// open.
			if(checkedItemPositions.size()!=0){
				String stringPhotoText = mEditPhotoText.getText().toString();
				
				ArrayList<String> ids = new ArrayList<String>();
				
				// Only ids are passed to the upload.
				for (int i = 0; i<checkedItemPositions.size();i++) {
					ids.add(checkedItemPositions.get(i).mId);
				}

				// A null mUploadUri means a text-only share.
				GoChatShareTools.uploadImage(ids, mUploadUri, stringPhotoText, 
						false,
						this);
				finish();
			}else{
				Toast.makeText(this, mResources.getString(R.string.one_contact), Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.button_cancel) {
			// Cancel in pick mode returns to the chat. In share mode it closes the screen.
			if (mPickMode) {
				finishPickMode(mReturnId);
			} else if (mPhotoMode) {
				finish();
			}
		} else if (viewId == R.id.header_nick) {
			
			// Builds the header options dialog: change state or go online, change info,
			// automessage, log out and more options. The subclass then adjusts it through
			// onPrepareHeaderDialog.
			final CustomDialog.Builder alert = new CustomDialog.Builder(this);
			alert.setTitle(R.string.options);
			final View list = mInflater.inflate(R.layout.status_row, null);
			
			alert.setContentView(list);
			final CustomDialog dialog = alert.create();
			
			// Without state support this item only sets the host to state 0 and turns automessages
			// off. With support it opens the state picker.
			list.findViewById(R.id.change_state).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!mApp.supportsChangeState()) {
						mApp.setAutomessagesEnabled(false);
						// Available
						mApp.setHostState(0);
						dialog.cancel();
					} else {
						launchChangeStatusDialog();
					}
					
				}
			});
			
			// The item's label and icon match what it does under each branch.
			if (mApp.supportsChangeState()) {
				((TextView)list.findViewById(R.id.change_state_text)).setText(R.string.change_state);
				((ImageView)list.findViewById(R.id.change_state_img)).setImageDrawable(ThemesHelper.get_ic_dialog_menu_state());
			} else {
				((TextView)list.findViewById(R.id.change_state_text)).setText(R.string.online);
				((ImageView)list.findViewById(R.id.change_state_img)).setImageDrawable(ThemesHelper.get_st_available());
				
			}
		
			View changeInfoView = list.findViewById(R.id.change_info);
			((ImageView)list.findViewById(R.id.change_info_img)).setImageDrawable(
					ThemesHelper.get_ic_dialog_menu_change_info());

			// The change-info item is hidden when the protocol supports none of avatar, nick or
			// status changes.
			if (!(mApp.supportsChangeAvatar() || mApp.supportsChangeNick() || mApp.supportsChangeStatus())) {
				changeInfoView.setVisibility(View.GONE);
			} else {
			
				changeInfoView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						launchChangeInfoDialog();							
					}
				});		
			}
			
			// Opening the automessage picker also sets the host to state 1.
			list.findViewById(R.id.automessage).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// firstClick true lets the picker jump straight to adding when no messages
					// exist.
					showAutoMessageDialog(true);
					// Away
					mApp.setHostState(1);
					dialog.cancel();
				}
			});
			
			((ImageView)list.findViewById(R.id.automessageimg)).setImageDrawable(
					ThemesHelper.get_ic_dialog_menu_automessages());
			
			// Logout finishes the activity, so the dialog is closed right after.
			list.findViewById(R.id.offline).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					performLogout();
					dialog.cancel();
				}
			});
			
			((ImageView)list.findViewById(R.id.offlineimg)).setImageDrawable(
					ThemesHelper.get_ic_dialog_menu_logout());
			
			// Opens the options menu, as a popup on API levels 11 to 13.
			list.findViewById(R.id.otheroptions).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openOptionsMenu();
					dialog.cancel();
				}
			});
			
			((ImageView)list.findViewById(R.id.otheroptionsimg)).setImageDrawable(ThemesHelper.get_ic_dialog_menu_more_options());
			
			// Subclass hook to add or hide protocol-specific options before showing.
			onPrepareHeaderDialog(dialog);
		
			dialog.show();
		
		} else if (viewId == R.id.button_add) {
			// Adds the checked contacts to the group chat of the conversation being returned to,
			// then leaves pick mode back into that chat.
			Log.d("GTOK","Saving last intent="+mLastPickIntent);
			
			// Assumes the return conversation still exists in the collection.
			GtokChat chat = mConversations.get(mReturnId).getChat();
			
			// Contacts come from the search adapter when searching, otherwise from the flat
			// adapter.
			mApp.addContactGroupChat(chat, 
					mSearchMode?
							mAdapterSearch.getCheckedItemPositions():
							mAdapter.getCheckedItemPositions(), null);
						
			// Returns to the chat by its own id, which may differ from mReturnId.
			finishPickMode(chat.getId());
			
		} else if (viewId == R.id.text_title) {
			// The title is clickable only in the connection-lost state. The tap retries login and
			// disables the title against repeated taps.
			performLogin();
			
			findViewById(R.id.text_title).setEnabled(false);
		} else if (viewId == R.id.button_open_chats) {
			// toggle returns whether the popup is now shown, and the button icon follows.
			if (mOpenChatsView.toggle()) {
				mButtonOpenChats.setImageResource(R.drawable.gochat_ic_group);
			} else {
				mButtonOpenChats.setImageResource(R.drawable.gochat_ic_openchats);
			}
		}
	}
	
	/**
	 * Ends pick mode. The chat opens first, then 300 ms later the pick intent is recorded, the
	 * pick bar hidden and the saved list mode restored.
	 */
	private void finishPickMode(final String returnId) {
		// The chat opens first so the list changes happen behind it.
		openChatActivity(returnId);	
		
		// Store the last intent
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Recorded as the last pick request, so needsInitPickMode ignores it if it comes
				// again.
				mLastPickIntent = mCurrentIntent;
				hidePickContact();
				initExpandableMode();
			}
		}, 300);
	}
	
	/**
	 * Opens the options menu. On API levels 11 to 13 it shows a popup anchored at the header
	 * instead.
	 */
	@Override
	public void openOptionsMenu() {
		
		// Only these three API levels take the popup path.
		if (GtokApplication.SDK_INT >= 11 && 
				GtokApplication.SDK_INT <= 13) {
			/** Use a popup menu instead of the options menu on API levels 11 to 13 */
			PopupMenuCompat.showOptionsMenuPopup(this, mHeader);
		} else {
			super.openOptionsMenu();
		}
	}
	
	/**
	 * Asks for a user id and sends a friend request. An empty id leaves the dialog open.
	 */
	public void launchSendFriendRequestDialog() {
		
		CustomDialog.Builder builder = new CustomDialog.Builder(this);

		final EditText text = new EditText(this);
		text.setHint("Enter user id");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(params);
		text.setBackgroundDrawable(ThemesHelper.get_input_dialog());
		
		builder.setTitle("Send a friend request").setPositiveButton("Send", 
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String strText = text.getText().toString();
				// Cancel is called only after a non-empty id is sent.
				if (strText.length() > 0) {
					mApp.sendFriendRequest(strText);
					dialog.cancel();
				} 
			}
		}).setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.setContentView(text);
		
		CustomDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows pending friend requests in a dialog list. If the dialog is already showing, it only
	 * refreshes the list. Cancelling the dialog clears all pending requests through the
	 * application and drops the adapter, so the next request opens a new dialog.
	 */
	public void launchFriendRequestDialog() {
		
		// A non-null adapter means the dialog is up, so the new request is added to it by
		// refreshing.
		if (mAdapterFriendRequests != null) {
			mAdapterFriendRequests.notifyDataSetChanged();
		} else {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
				
			mAdapterFriendRequests = new FriendRequestAdapter(this);
			
			builder.setTitle("Friend request(s) received").setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The Cancel button discards every pending request, not just the visible ones.
					GtokApplication.getInstance().resetFriendRequests();	
					dialog.cancel();
				}
			});
			
			ListView list = new ListView(this);
			// The cache hint colour is used for the list while it scrolls.
			list.setCacheColorHint(Color.parseColor("#5c6f99"));
			list.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			list.setAdapter(mAdapterFriendRequests);
			builder.setContentView(list);
			
			CustomDialog alert = builder.create();
			// Cleared on any cancel, including the row buttons closing the dialog when no requests
			// are left.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mAdapterFriendRequests = null;
				}
			});
			// The adapter keeps the dialog so its row buttons can close it when the last request
			// is handled.
			mAdapterFriendRequests.setDialog(alert);
			alert.show();
		}
	}
	
	/**
	 * Lists the application's pending friend requests with accept and block buttons. Its count is
	 * a snapshot taken at construction and at each notifyDataSetChanged, while rows read the live
	 * list.
	 */
	public static class FriendRequestAdapter extends BaseAdapter{
		/**
		 * Snapshot of the pending list size, refreshed before each change notification.
		 */
		private int mCount = 0;
		private Activity mParentActivity;
		/**
		 * Dialog to close when the last request is handled. It is set by
		 * launchFriendRequestDialog.
		 */
		CustomDialog mDialog;
		
		public FriendRequestAdapter(Activity activity) {
			mParentActivity = activity;
			mCount = GtokApplication.getPendingFriendRequests().size();	
		}
		
		public void setDialog(CustomDialog dialog) {
			mDialog = dialog;
		}

		@Override
		public int getCount() {
			return mCount;
		}
		
		/**
		 * Re-reads the size before notifying, so the list shrinks after a request is removed.
		 */
		@Override
		public void notifyDataSetChanged() {
			mCount = GtokApplication.getPendingFriendRequests().size();
			super.notifyDataSetChanged();
		}

		/**
		 * Reads straight from the shared list by position.
		 */
		@Override
		public Object getItem(int position) {
			return GtokApplication.getPendingFriendRequests().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches the row's views in the tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public TextView name;
			public Button accept;
			public Button block;
		}
		
		/**
		 * Builds or reuses a row and binds the request at this position. The button listeners
		 * capture that request object.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			
			// New rows are inflated and themed once. Recycled rows take their holder from the tag.
			if (convertView == null) {
				view = ((LayoutInflater)mParentActivity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.friend_request_row, null);
				
				holder = new ViewHolder();
				
				holder.accept = (Button)view.findViewById(R.id.accept);
				holder.accept.setBackgroundDrawable(ThemesHelper.get_button_dialog());
				
				holder.block = (Button)view.findViewById(R.id.block);
				holder.block.setBackgroundDrawable(ThemesHelper.get_button_dialog());
				
				holder.name = (TextView)view.findViewById(R.id.name);
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
			
			// Read from the live pending list by position.
			final GtokApplication.FriendRequest request = (GtokApplication.FriendRequest)GtokApplication.getPendingFriendRequests().get(position);
			
			holder.name.setText(request.name);
			
			holder.accept.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The request is removed and the list refreshed before acceptance is sent.
					GtokApplication.getInstance().removePendingFriendRequest(request);					
					notifyDataSetChanged();					
					// An empty name is replaced by the id before acceptance, so the contact gets a
					// visible name.
					if (request.name.length() == 0) {
						request.name = request.id;
					}
					// The dialog closes as soon as no requests remain.
					if (GtokApplication.getPendingFriendRequests().size() == 0) {
						mDialog.cancel();
					}
					
					// The application carries out the acceptance.
					GtokApplication.getInstance().acceptFriendRequest(request.id, request.name);
				}
			});
			
			holder.block.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Blocking removes the request, refreshes, closes the dialog when the list is
					// empty, and then blocks the id.
					GtokApplication.getInstance().removePendingFriendRequest(request);		
					notifyDataSetChanged();
					if (GtokApplication.getPendingFriendRequests().size() == 0)
						mDialog.cancel();
					// true means blocked.
					GtokApplication.getInstance().blockFriend(request.id, true);
				}
			});
			
			return view;
		}
	}

	/**
	 * Starts picking a square avatar. It first reserves a media store image entry to act as the
	 * crop output, then launches an image picker with crop extras writing to that URI.
	 * onActivityResult then processes the image under PHOTO_PICKED.
	 */
	private void askForImage() {
		String fileName = "temp-avatar-name.jpg";
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Cropped avatar");

		try {
			// Inserting the entry yields the URI the cropper writes to. If that fails, a camera
			// error toast is shown and nothing is launched.
			mUploadUri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);	
		} catch (Exception e) {	
			Toast.makeText(this, mResources.getString(R.string.error_camera), Toast.LENGTH_LONG).show();
			return;
		}

		// ActivityNotFoundException means no app can pick images, which gets a toast.
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			// Crop extras: aspect 1:1 makes the crop square.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// return-data false with output set means the image is written to mUploadUri instead
			// of being returned in the result.
			intent.putExtra("return-data", false); 
			intent.putExtra("output",  mUploadUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", false);	
				
			// The result arrives in onActivityResult under PHOTO_PICKED.
			startActivityForResult(intent, PHOTO_PICKED);
			
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Photo picker not found", Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Turns the picked image into the host avatar off the UI thread. It decodes and shrinks the
	 * image, resizes it with AvatarHelper, uploads it through mApp and resets the service widget.
	 * Any failure produces null, and then the header is not touched.
	 */
	private class ProcessProfilePhotoTask extends AsyncTask<Void, Void, Bitmap> {
		
		Uri mUri;
		
		public ProcessProfilePhotoTask(Uri uri) {
			mUri = uri;
		}
		
		/**
		 * Runs on a background thread. Errors are caught so none reach the task framework.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap;
			
			try {
				// decodeImage returns a 96-px-wide bitmap or null.
				Bitmap image = decodeImage(mUri);
				Bitmap resized = AvatarHelper.getResizedBitmap(image);
				// Uploads the resized avatar through the application. A GtokConnectionException
				// gives null.
				mApp.setHostAvatar(resized);
				
				// The widget is reset after the avatar changes.
				mService.resetWidgetContent();

				bitmap = resized;
			} catch (GtokConnectionException e) {
				bitmap = null;
			} catch (Exception e) {
				Log.d("GTOK", "UPLOAD IMAGE", e);
				bitmap = null;
			} catch (OutOfMemoryError err) {
				// Force garbage collection to recover from out memory error
				System.gc();
				// After an out-of-memory error the runtime is asked to collect and finalise, and
				// the task gives null.
				System.runFinalization();
				System.gc();
				Log.d("GTOK", "UPLOAD IMAGE OUT OF MEMORY", err);
				bitmap = null;
			}
			
			return bitmap;
		}
		
		/**
		 * Runs on the UI thread. Only a successful upload refreshes the header avatar, built from
		 * the host's rounded avatar.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// Uses the host contact's avatar, not the returned bitmap.
				mAvatar.setImageBitmap(mFriendList.getHost().getRoundedBitmapAvatar());
			}
		}
	}
	
	/**
	 * Decodes the image at the URI's file path and scales it to 96 px wide, keeping the aspect
	 * ratio. It also writes a PNG copy to avatar.png under the external storage database
	 * directory. It returns null when the file cannot be decoded.
	 */
	private Bitmap decodeImage(Uri uri) {
		// The path is resolved through ConversationActivity's helper.
		String imagePath = ConversationActivity.getImageRealPathFromUri(uri, this);
		Bitmap imageDecoded = BitmapFactory.decodeFile(imagePath);
		Bitmap imageSmall;

		// A null decode, such as an unreadable file, makes the method return null.
		if (imageDecoded == null) {
			Log.d("GTOK","bitmap null");
			imageSmall = null;
		} else {
			int width = imageDecoded.getWidth();
			int height = imageDecoded.getHeight();
			// Target width in pixels.
			final int smallerSide = 96;
			// The height-to-width ratio keeps the aspect. For a 480x320 image it is 0.667.
			float ratio = (float)height/width;
		
			// Images already 96 px wide are kept as they are.
			if (width != smallerSide) {
				Matrix scaleMatrix = new Matrix();
				// Both scale factors equal 96/width. For 480x320, x is 96/480 = 0.2 and y is
				// (0.667*96)/320 = 0.2, giving 96x64.
				scaleMatrix.postScale((float)smallerSide/width,(ratio*smallerSide)/height);
				imageSmall = Bitmap.createBitmap(imageDecoded, 0, 0, width, height, scaleMatrix, true);
				
				// Below SDK level 14 the full-size bitmap is recycled at once to free its memory.
				if (GtokApplication.SDK_INT < 14) {
					imageDecoded.recycle();
				}
			} else {
				imageSmall = imageDecoded;
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG at quality 100. The quality value does not affect PNG output.
			imageSmall.compress(Bitmap.CompressFormat.PNG, 100, bos);
		
			try {
				// The copy goes to the external storage database directory. A missing external
				// storage or write failure is only printed, and the bitmap is still returned.
				FileOutputStream fos = new FileOutputStream(GtokApplication.getExternalStorageDatabaseDir()+"avatar.png");
				fos.write(bos.toByteArray());
				fos.close();
			} catch (NoExternalStorageException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		return imageSmall;
	}
	
	/**
	 * Shows the change-info menu with one row per supported change (nick, status message, avatar).
	 * Each row closes the menu and opens its own dialog, and unsupported rows are hidden.
	 */
	private void launchChangeInfoDialog() {
		CustomDialog.Builder alert = new CustomDialog.Builder(this);
		
		final View view = mInflater.inflate(R.layout.dialog_changeinfo, null);
		alert.setContentView(view);
		alert.setTitle(mResources.getString(R.string.change_info));
		final CustomDialog dialog2 = alert.create();
		
		// Change name pre-fills the host's current name. setHostName returns the name to show, or
		// null to keep the header unchanged.
		if (mApp.supportsChangeNick()) {
			dialog2.findViewById(R.id.changename).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The menu is closed before the name dialog opens.
					dialog2.cancel();
					
					CustomDialog.Builder dialog = new CustomDialog.Builder(FriendListActivity.this);

					View content = mInflater.inflate(R.layout.dialog_newmessage, null);
					final EditText text = ((EditText)content.findViewById(R.id.text));
					text.setText(mFriendList.getHost().getName());
					dialog.setContentView(content);
					dialog.setTitle(mResources.getString(R.string.change_name));
					dialog.setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String newName = text.getText().toString();
							// The application may adjust the new name or refuse it. Only a
							// non-null result updates the header.
							newName = mApp.setHostName(newName);
							if (newName!=null) {
								mName.setText(newName);
							}
							dialog.cancel();
						}
					});
					dialog.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					dialog.create().show();
				}
			});
		} else {
			dialog2.findViewById(R.id.changename).setVisibility(View.GONE);
		}
		
		// Change message pre-fills the host's subnick and passes the new text to setHostStatus.
		if (mApp.supportsChangeStatus()) {
			dialog2.findViewById(R.id.changemessage).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The menu is closed first, as for the name row.
					dialog2.cancel();
					
					CustomDialog.Builder dialog = new CustomDialog.Builder(FriendListActivity.this);

					View content = mInflater.inflate(R.layout.dialog_newmessage, null);
					final EditText text = ((EditText)content.findViewById(R.id.text));
					text.setText(mFriendList.getHost().getSubnick());
					dialog.setContentView(content);
					dialog.setTitle(mResources.getString(R.string.change_message));
					dialog.setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String newMessage = text.getText().toString(); 
							// The text is sent as entered, including an empty string.
							mApp.setHostStatus(newMessage);
							dialog.cancel();
						}
					});
					dialog.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					dialog.create().show();


				}
			});
		
			((ImageView)dialog2.findViewById(R.id.changemessageimg)).setImageDrawable(
					ThemesHelper.get_ic_dialog_menu_status());
		} else {
			dialog2.findViewById(R.id.changemessage).setVisibility(View.GONE);
		}
		
		// The avatar row starts the picker flow in askForImage.
		if (mApp.supportsChangeAvatar()) {
			dialog2.findViewById(R.id.changeavatar).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The menu is closed before the picker launches.
					dialog2.cancel();
					askForImage();
				}
			});
			
			((ImageView)dialog2.findViewById(R.id.changeavatarimg)).setImageDrawable(
					ThemesHelper.get_ic_dialog_menu_avatar());
		} else {
			dialog2.findViewById(R.id.changeavatar).setVisibility(View.GONE);
		}
		
		// Shown after every row is configured.
		dialog2.show();
	}
	
	/**
	 * Maps host state index to its row in the state dialog: 0 online, 1 away, 2 offline, 3 busy, 4
	 * hidden. For example, state 3 uses R.id.busy.
	 */
	private final static int[] STATUS_ID = new int[] 
	    {R.id.online, R.id.away, R.id.offline, R.id.busy, R.id.hidden};
	
	/**
	 * Shows the state picker. Only states listed by getSupportedStates get a visible, clickable
	 * row. Choosing one sets the host state and closes the dialog.
	 */
	private void launchChangeStatusDialog() {
		CustomDialog.Builder alert = new CustomDialog.Builder(this);
		
		final View view = mInflater.inflate(R.layout.change_status, null);
		alert.setContentView(view);
		alert.setTitle(mResources.getString(R.string.change_state));
		final CustomDialog dialog = alert.create();
		
		((ImageView)dialog.findViewById(R.id.onlineimg)).setImageDrawable(ThemesHelper.get_st_available());
		((ImageView)dialog.findViewById(R.id.awayimg)).setImageDrawable(ThemesHelper.get_st_away());
		((ImageView)dialog.findViewById(R.id.hiddenimg)).setImageDrawable(ThemesHelper.get_st_offline());
		((ImageView)dialog.findViewById(R.id.busyimg)).setImageDrawable(ThemesHelper.get_st_busy());
		
		// The protocol decides which states can be chosen.
		ArrayList<Integer> supportedStates = mApp.getSupportedStates();
		
		// Each row's listener captures its own state value, so a click sets the matching state.
		for (final Integer state : supportedStates) {

			final int stateF = state;
			
			// States beyond the table (5 and up) have no row and are skipped.
			if (state < STATUS_ID.length) {
				final View stateView = view.findViewById(STATUS_ID[state]);
				
				// A row missing from the layout is skipped.
				if (stateView != null){
					stateView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mApp.setHostState(stateF);
							dialog.cancel();
						}
					});
					
					// Rows are made visible only for supported states.
					stateView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		dialog.show();
	}
	
	/**
	 * Asks before removing a contact. The message shows the id, and only Remove calls
	 * removeContact.
	 */
	private void showRemoveContactConfirmationDialog(final String id) {
		CustomDialog.Builder alert = new CustomDialog.Builder(this);
		
		alert.setTitle(mResources.getString(R.string.are_you_sure));
		// The id is appended in parentheses, for example " (someone)".
		alert.setMessage(mResources.getString(R.string.confirmation_remove_contact) 
				+ " (" + id + ")");
		
		alert.setPositiveButton(mResources.getString(R.string.remove), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
				// Removal happens through the application, and the list refreshes from its events.
				mApp.removeContact(id);
				dialog.cancel();
		    }
		});
		
		alert.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
		    }
		});
	
		CustomDialog dialog = alert.create();
		dialog.show();
	}
	
	/**
	 * Asks for a new group name. It accepts names that are non-empty and pass
	 * isGroupStringAllowed. The grouped adapter moves the members first, then the application
	 * renames the group for those contacts.
	 */
	private void launchRenameGroupDialog(final String idGroup) {	
		CustomDialog.Builder alert = new CustomDialog.Builder(this);

		alert.setTitle(mResources.getString(R.string.change_group_name));
		View view = mInflater.inflate(R.layout.new_automessage_dialog, null);
		final EditText input = (EditText)view.findViewById(R.id.edit_text);
		input.setBackgroundDrawable(ThemesHelper.get_input_dialog());
		
		if (mPrefs.getBoolean("auto_caps", true)) {
			input.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.SENTENCES));
		} else {
			input.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE));
		}
		
		// The current name is shown as a hint, so the field starts empty.
		input.setHint(idGroup);
		
		alert.setContentView((View)view);

		alert.setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();

				// Empty or disallowed names get a toast and leave the dialog open.
				if (!value.equals("") && mApp.isGroupStringAllowed(value)) {
					
					// The adapter returns the contacts it moved, or null when the rename conflicts
					// with an existing group.
					ArrayList<Person> affectedContacts = 
						mGroupAdapter.updateGroupName(idGroup, value);
					
					// A null result shows a group-exists toast, and the dialog is not cancelled.
					if(affectedContacts==null){
						//Algún contacto ya pertenece a este grupo.
						Toast.makeText(FriendListActivity.this, R.string.group_already_exists, Toast.LENGTH_SHORT).show();
					} else { 
						
						mApp.renameGroup(idGroup, value, affectedContacts);
						dialog.cancel();
					}
					
				} else {
					// Invalid names also leave the dialog open.
					Toast.makeText(FriendListActivity.this, R.string.group_name_not_valid, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		alert.setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
		    }
		});
           
        CustomDialog dialog = alert.create();
        dialog.show();
	}
	
	/**
	 * The search key scrolls to the search header at position 0, focuses it and toggles the soft
	 * keyboard, then lets the base class run its search.
	 */
	@Override
	public boolean onSearchRequested() {
		// Without a list there is no search box to focus.
		if (mListView!=null) {
			// Position 0 is the search header added in initActivity.
			mListView.setSelection(0);
			mEditSearch.requestFocus();
			InputMethodManager m = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));

			if (m!=null) {
				// HIDE_IMPLICIT_ONLY as the hide flag toggles the keyboard, hiding it only if it
				// was shown implicitly.
				m.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
		// The base class still runs its search handling.
		return super.onSearchRequested();
	}
	
	/**
	 * Opens the profile dialog for the given id.
	 */
	public void onContextMenuProfile(String userNick) {
		GoChatTools.launchProfileDialog(this, userNick);
	}
	
	/**
	 * @return The service class that has to be started to log into the protocol
	 */
	protected abstract Class<?> getGtokServiceClass();
	
	/**
	 * Called so the protocol implementer can authorise the application when there
	 * is a problem in the protocol/socket level
	 */
	protected abstract void authorize();
	
	/**
	 * Returns the helper used to create and destroy the ads
	 */
	protected abstract AdHelper getAdHelper();
	
	/**
	 * In this method the protocol-specific options have to be added, and removed
	 * if they aren't implemented.
	 * @param dialog
	 */
	protected abstract void onPrepareHeaderDialog(CustomDialog dialog);
	
	/**
	 * Called by the open-chats view as its helper, and by openChatActivity. The popup hides when
	 * empty only in portrait, since landscape shows a permanent column.
	 */
	@Override
	public boolean hideOpenChatsWhenEmpty() {
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Turns service broadcasts into UI updates. It runs on the UI thread while registered (between
	 * onResume and onPause), and every exception, such as a null action, is ignored.
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The single try covers every branch, so a failure in one action is dropped silently.
			try {
				String action = intent.getAction();

				// Header-only updates, such as name, state or avatar.
				if (action.equals(GtokService.ACTION_UPDATE_HEADER)) {
					updateHeader();
				} else if (action.equals(GtokService.ACTION_GTOK_INIT)) {
					gtokInit();
					
					// During logout gtokInit finishes the activity, so no refresh follows.
					if (!mIsLogout) {
						notificarCambiado(false);
					}
				} else if (action.equals(GtokService.ACTION_CONNECTION_LOST)) {
					// A lost connection triggers authorize only when re-authorisation is needed,
					// the session is authenticated and the network reports connected or
					// connecting. The title shows the reconnect button either way.
					if (mApp.mNeedAuth && mApp.mAuthenticated) {
						ConnectivityManager cm = 
							(ConnectivityManager) FriendListActivity.this.getSystemService(
									Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = cm.getActiveNetworkInfo();

						// With no active network, authorize is skipped and only logged.
						if (netInfo!=null && netInfo.isConnectedOrConnecting()) {
							Log.d("Go!Chat","Launching authorize....");
							authorize();
						} else {
							Log.d("Go!Chat","No internet connection");
						}
					}
					
					// Reached for every connection loss, after any authorize attempt.
					onConnectionLost();
					
				} else if (action.equals(GtokService.ACTION_RECONNECTION_IN_PROGRESS)) {
					onReconnectionInProgress();
				} else if (action.equals(GtokService.ACTION_RECONNECTION_SUCCESSFUL)) {
					// A reconnection may replace the shared objects, so they are re-read before
					// the title is restored.
					mFriendList = mApp.getContactListInstance();
					mConversations = mApp.getConversationCollectionInstance();
					onReconnectionSuccessful();
				} else if (action.equals(GtokService.ACTION_CONNECTION_FAILED)) {
					// A failed connection re-authorises when the protocol asks for it. Otherwise
					// the user returns to login with a could-not-connect message.
					mService = mApp.mService;
					// mNeedAuth decides between authorize and notifyLoginError.
					if (mApp.mNeedAuth) {
						Log.d("Go!Chat","Launching authorize....");
						authorize();
					} else {
						Log.d("Go!Chat","Connection failed, returning to LoginActivity");
						notifyLoginError(R.string.could_not_connect);
					}
				} else if (action.equals(GtokService.ACTION_INCORRECT_PASSWORD)) {
					// A wrong password returns the user to login with that message.
					notifyLoginError(R.string.error_incorrect_password);
				} else if (action.equals(GtokService.ACTION_FRIEND_REQUEST)) {
					// A new friend request opens the request dialog, or refreshes it if it is
					// already showing.
					launchFriendRequestDialog();
				}

			} catch (Exception e) {
			}
		}
	}
}
