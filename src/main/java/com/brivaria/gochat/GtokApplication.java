/*
 * Acts as the process-wide hub of a chat client: one Application instance, reachable through
 * getInstance, holds the connection, contact list, conversation collection, contacts database and
 * a set of lazily created worker threads that callers post blocking work to. Network actions such
 * as status changes, friend requests and file transfers run on the general-purpose thread and
 * report failures as toasts posted back through the main-thread Handler, while database reads and
 * writes go to the DB queue. Incoming events from the connection are forwarded to the bound
 * GtokService or turned into broadcasts. Messages that could not be sent are kept per receiver in
 * a map that is serialized to a file under the data directory and resent once a chat is available.
 * Storage paths are resolved on first use, through reflection where the platform method may be
 * absent, with a fallback folder on external storage; subclasses supply the connection, database,
 * service and activity classes.
 */
package com.brivaria.gochat;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.brivaria.filemanager.CatFileActivity;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.connection.FileTransfer;
import com.brivaria.gochat.connection.GtokChat;
import com.brivaria.gochat.connection.GtokConnection;
import com.brivaria.gochat.connection.GtokConnectionException;
import com.brivaria.gochat.connection.GtokRoster;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.ConversationCollection;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.AvatarHelper;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.SmileyParser;
import com.brivaria.gochat.tools.CancelableWorkerThread;
import com.brivaria.tools.JavaTools;
import com.brivaria.tools.MediaScannerWrapper;
import com.brivaria.gochat.tools.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Subclasses must be the app's Application; most static helpers dereference mInstance, so they
 * work only after onCreate has run.
 */
public abstract class GtokApplication extends Application{
	
	/**
	 * Contact-list display flags loaded from preferences in onCreate; showOffline also decides
	 * which list getFullContactList returns.
	 */
	public static boolean showOffline;
	public static boolean showFavorites;
	public static boolean showGroups;
	public static String APP_NAME;
	public static String DIR_MARKET_PRO;
	/**
	 * 300000 ms, five minutes.
	 */
	public static final long ACTION_TIMEOUT = 300000;
	/**
	 * 600000 ms, ten minutes; sendQueuedMessage adds a timestamp header only to queued messages
	 * older than this.
	 */
	public static final long MINUTE = 600000;
	public static int currentTheme = -1;
	public static int currentDatabaseTheme = -1;
	public static String PACKAGE_NAME;
	private static final String DATA_FOLDER_NAME="data";
	
    //These will be on the external storage
	private final String DIR_DATA_OLD = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DATA_FOLDER_NAME + "/" + getDBCacheDirName() + "/"; 
	/**
	 * These paths start null and are filled, each ending in a slash, by the create...Directory
	 * helpers on first request.
	 */
	private static String DIR_DATA;
	private static final String DIR_DATA_IMAGES_NAME = "images";
	private static String DIR_DATA_IMAGES;
	private static final String DIR_CACHE_AUDIO_NAME = ".audio";
	private static String DIR_CACHE_AUDIO;
	private static final String DIR_CACHE_VIDEO_NAME = ".video";
	private static String DIR_CACHE_VIDEO;
	private static final String DIR_CACHE_AVATARS_NAME = ".avatars";
	private static String DIR_CACHE_AVATARS;
	private static final String DIR_CACHE_IMAGES_NAME = ".images";
	private static String DIR_CACHE_IMAGES;
	private static final String DIR_CACHE_PENDING_UPLOADS_NAME = ".uploads";
	private static String DIR_CACHE_PENDING_UPLOADS;
	private static final String DIR_CACHE_THUMBNAILS_NAME = ".thumbnails";
	private static String DIR_CACHE_THUMBNAILS;
	
	/**
	 * Created with mkdirs in onCreate.
	 */
	protected static final String DIR_DOWNLOADS = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"download/";
	
	
	public static final int MAX_SIZE_AVATARS_CACHE = 120;
	public static final int MAX_SIZE_IMAGES_CACHE = 10;
	public static final int MAX_SIZE_THUMBNAIL_CACHE = 20;
	public static final int MAX_SIZE_VIDEO_CACHE = 10;
	public static final int MAX_SIZE_AUDIO_CACHE = 10;
	public static final int MAX_SIZE_PENDING_UPLOADS_CACHE = 15;
	public static SimpleDateFormat dateFormatHour;
	public static SimpleDateFormat dateFormatHourDayMonth;
	public static SimpleDateFormat dateFormatHourWeek;
	
	/**
	 * 7 days in ms: 604,800,000.
	 */
	public static final long WEEK = 7*24*60*60*1000;
	/**
	 * 12 hours in ms: 43,200,000.
	 */
	public static final long HALF_DAY = 12*60*60*1000;
	
	/**
	 * Set in onCreate; the static directory creators, scanFile and the wake lock all read it.
	 */
	protected static GtokApplication mInstance;
	private SmileyParser mSmileyMap;
	private SharedPreferences mPrefs;
	private Handler mHandler;
	public GtokConnection connection;
	public GtokService mService;
	private GtokContactList mContactList;
	public ConversationCollection mConversations;
	private DBContacts mDb;
	
	/**
	 * Live activity count kept by notifyActivityCreated and notifyActivityDestroyed; reaching zero
	 * schedules observer cleanup.
	 */
	private static int sActivitiesCreatedCount = 0;
	/**
	 * Ten seconds.
	 */
	private static final long DELETE_OBSERVERS_DELAY = 10000;
	
	/**
	 * Worker threads are created on first use by their getters and quit and nulled by
	 * releaseWorkerThreads, so the next getter call builds a fresh one.
	 */
	private static WorkerThread sDBRequestsQueue;
	private static CancelableWorkerThread sAvatarThread;
	private static WorkerThread sGeneralPurposeThread;
	private static WorkerThread sGroupAvatarThread;
	private static WorkerThread sListsHelperThread;
	private static WorkerThread sMessagesQueueThread;
	private static CancelableWorkerThread sProcessPacketsThread;
	
	public AvatarHelper avatarHelper;
	
	public static boolean animateLists;
	
	/**
	 * The date size is derived from the text size by setConversationDateSize.
	 */
	public float mConversationTextSize;
	public float mConversationDateTextSize;
	
	public String uid = "";
	public String password = "";
	
	public volatile Boolean loginInProgress = false;
	
	public volatile Boolean authenticated = false;
	public boolean mNeedAuth = false;

	/**
	 * Stored by setHostInitialState and only handed back by getHostInitialState here.
	 */
	private int mInitialState = 0; 
	
	/**
	 * Config keys stored per host id in DBContacts; the message slots use AUTOMESSAGE plus an
	 * index from 0 to MAX_AUTOMESSAGES-1, i.e. automessage0 to automessage4.
	 */
	private static final String AUTOMESSAGE = "automessage";
	private static final String ENABLED_AUTOMESSAGES = "enabled_automessages";
	private static final String CURRENT_AUTOMESSAGE = "current_automessage";
	private static final String SCREEN_ON_AUTOMESSAGES = "screen_on_automessages";
	private static final int MAX_AUTOMESSAGES = 5;
	/**
	 * Null until getAutoMessages first runs; afterwards the in-memory list of at most five
	 * messages, newest first.
	 */
	private ArrayList<String> mAutomessages;

	/**
	 * Null means not yet loaded: the getters then queue a load, and saveAutommesagesInfo leaves
	 * the stored entry untouched.
	 */
	private Boolean mEnabledAutomessages;

	private Boolean mScreenOnAutomessages;

	private String mCurrentAutomessage;

	/**
	 * Reconnect alarm interval in ms; any value of zero or less makes reconnectPeriodic do
	 * nothing.
	 */
	private int mReconnectPeriod = -1;

	/**
	 * Reset to -1 in onCreate; dipToPx multiplies by it, so it has to be set before that is used.
	 */
	public static float scaleDensity;

	public static final String UNKNOWN_UID = "unknown_uid";

	public static final String CURRENT_COLLAPSED_GROUPS = "current_collapsed";
	public static final String NO_GROUPS_COLLAPSED = "no_groups_collapsed";

	public static final String CURRENT_USER_GROUPS = "current_user";
	
	private static final String SEPARATOR = "/";
	private static final String NOMEDIA = ".nomedia";

	/**
	 * Returns the cache without loading, so it is null before getCollapsedGroups runs and after
	 * resetApplicationState.
	 */
	public ArrayList<String> getCollapsedGroupsInstance() {
		return mCollapsedGroups;
	}

	/**
	 * Loads the collapsed groups for the current uid once and caches them; an empty list is cached
	 * when there is no database or no stored entry, so later calls never return null. Synchronized
	 * so concurrent first calls load only once.
	 */
	public synchronized ArrayList<String> getCollapsedGroups() throws NoExternalStorageException {
		if(mCollapsedGroups==null){
			DBContacts db = getDBContacts();
			if(db==null){
				mCollapsedGroups = new ArrayList<String>();
				return mCollapsedGroups;
			}
			
			ArrayList<String> currentCollapsedGroups = mDb.getCollapsedGroups(uid);
			if(currentCollapsedGroups==null){
				mCollapsedGroups = new ArrayList<String>();
				return mCollapsedGroups;
			}else{
				mCollapsedGroups = currentCollapsedGroups;
				return mCollapsedGroups;
			}
		}else
			return mCollapsedGroups;
	}

	private ArrayList<String> mCollapsedGroups;

	/**
	 * Reflective handles resolved in initReflectMethods; each is null when lookup failed, and a
	 * null handle selects the fallback path in the directory and scan helpers.
	 */
	private static Class<?>[] mScanFileSignature;

	private static Method mGetExternalCacheDir;

	private static Method mGetExternalFilesDir;

	private static Method mScanFile;
	
	public static final String PREFS_LAST_CONDITIONS_ACCEPTED = "LAST_CONDITIONS_ACCEPTED";
	public static final int TERMS_VERSION = 8;

	/**
	 * Argument array reused for every reflective getExternalFilesDir call; its single slot is set
	 * to null before each invocation.
	 */
	private static Object[] mGetExternalFilesDirArgs = new Object[1];
	
	public static final boolean BETA_VERSION = false;

	public static final boolean DEBUG = false;

	/**
	 * Process-wide map handed out by getSavedInputs; nothing in this class clears it.
	 */
	private static HashMap<String, String> mInPutTexts = new HashMap<String, String>();

	private static final Class<?>[] mGetExternalCacheDirSignature = new Class[0];

	private static Method mGetExternalStoragePublicDirectory;

	private static Object[] mGetExternalStoragePublicDirectoryArgs = new Object[1];

	private static final Class<?>[] mGetExternalFilesDirSignature = new Class[] { String.class };

	private static final Class<?>[] mGetExternalStoragePublicDirectorySignature = new Class<?>[] {String.class};

	/**
	 * Created lazily by getConnectionWakelock; resetApplicationState drops the reference.
	 */
	private static PowerManager.WakeLock mWakeLock = null;

	public static final boolean FLAG_PRO_VERSION = false;
	
	public static final String BRIVARIA_WEB="http://www.brivaria.com/gochatapp/brivaria.php";
	
	/**
	 * Pending friend request; equals compares only id, so ArrayList.remove finds a request by id
	 * whatever its name.
	 */
	public static class FriendRequest{
		public String name;
		public String id;
		public FriendRequest(String id,String name){
			this.name = name;
			this.id = id;
		}
		@Override
		public boolean equals(Object o) {
			return ((FriendRequest)o).id.equals(this.id);
		}
	}
	/**
	 * Every method here that changes this list synchronizes on the list itself.
	 */
	private static volatile ArrayList<FriendRequest> sPendingFriendRequests;
	
	/**
	 * Creates the list on the first call and returns that same instance afterwards.
	 */
	public static ArrayList<FriendRequest> getPendingFriendRequests(){
		if(sPendingFriendRequests==null){
			sPendingFriendRequests = new ArrayList<FriendRequest>();
		}
		return sPendingFriendRequests;
	}
		
	/**
	 * Receiver id to unsent message groups. Accesses after onCreate hold sQueuedMessagesLock, and
	 * restoreQueuedMessages replaces the whole map.
	 */
	private static volatile HashMap<String,ArrayList<MessageGroup>> sQueuedMessages;
	private static Object sQueuedMessagesLock = new Object();
	
	private static ThemesHelper themeHelper;
	
	public static Typeface fontRegular;
	public static Typeface fontBold;
	
	/**
	 * Parsed from the string SDK field.
	 */
	public static final int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
	
	public static boolean showOpenChats = false;

	/**
	 * Written by notifyConnectionError and read by getConnectionLostStringRes to pick between the
	 * connection-lost and logged-in-on-other-client strings.
	 */
	public static boolean shouldReconnect = true;

	public static boolean shouldDisplayError = true;
		
	public static WorkerThread getListHelperThreadInstance(){
		if(sListsHelperThread==null){
			sListsHelperThread = new WorkerThread();
		}
		return sListsHelperThread;
	}
	
	public static WorkerThread getGeneralPurposeThreadInstance(){
		if(sGeneralPurposeThread==null){
			sGeneralPurposeThread = new WorkerThread();
		}
		return sGeneralPurposeThread;
	}
	
	/**
	 * Cancelable thread that runInThread and runInThreadAtFront post to.
	 */
	public static CancelableWorkerThread getAvatarWorkerThreadInstance(){
		if(sAvatarThread==null){
			sAvatarThread = new CancelableWorkerThread();
		}
		return sAvatarThread;
	}
	
	/**
	 * Queue for database work: automessage loads and saves, enqueueMessageAsync and
	 * saveQueuedMessagesAsync all post here.
	 */
	public static WorkerThread getDBRequestsQueueInstance(){
		if(sDBRequestsQueue==null){
			sDBRequestsQueue = new WorkerThread();
		}
		return sDBRequestsQueue;
	}
	
	public static WorkerThread getMessagesQueueThreadInstance(){
		if(sMessagesQueueThread==null){
			sMessagesQueueThread = new WorkerThread();
		}
		return sMessagesQueueThread;
	}
	
	public static CancelableWorkerThread getProcessPacketsWorkerThreadInstance(){
		if(sProcessPacketsThread==null){
			sProcessPacketsThread = new CancelableWorkerThread();
		}
		return sProcessPacketsThread;
	}
	
	public static WorkerThread getGroupAvatarWorkerThreadInstance(){
		if(sGroupAvatarThread==null){
			sGroupAvatarThread = new WorkerThread();
		}
		return sGroupAvatarThread;
	}
	
	/**
	 * Null until onCreate has run.
	 */
	public static GtokApplication getInstance(){
		return mInstance;
	}
	
	/**
	 * Runs on the main thread, so mHandler is bound to the main looper and every postRunnable and
	 * showToast lands there. Static fields are reset here because they outlive a single instance
	 * within the process.
	 */
	@Override
	public void onCreate() {
		mInstance = this;
		sActivitiesCreatedCount = 0;
		PACKAGE_NAME = getPackageName();
		try {
			// Takes the label resource of the installed package so each subclass gets its own
			// name; any failure falls back to R.string.app_name.
			APP_NAME = getResources().getString(getPackageManager()
					.getApplicationInfo(PACKAGE_NAME, 0).labelRes);
		} catch (Exception e) {
			e.printStackTrace();
			APP_NAME = getResources().getString(R.string.app_name);
		}
		
		Report.init(getApplicationId());
		// Must run before any directory getter, since those pick the fallback folder when a handle
		// is null.
		initReflectMethods();
		Resources res = getResources();
		mHandler = new Handler();
		dateFormatHour = new SimpleDateFormat(res.getString(R.string.date_hour));
		dateFormatHourWeek = new SimpleDateFormat(res.getString(R.string.date_week_hour));
		dateFormatHourDayMonth = new SimpleDateFormat(res.getString(R.string.date_day_month_hour));
		// Starts empty; restoreQueuedMessages later replaces it with the map read from disk.
		sQueuedMessages = new HashMap<String, ArrayList<MessageGroup>>();
		File downloadsDir = new File(DIR_DOWNLOADS);
		downloadsDir.mkdirs();
		mPrefs = getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
		mConversationTextSize = mPrefs.getFloat(PreferencesMenuActivity.CONV_TEXT_SIZE, PreferencesMenuActivity.TEXT_DEFAULT);
		showOffline = mPrefs.getBoolean(PreferencesMenuActivity.SHOW_OFFLINE,false);
		showFavorites = mPrefs.getBoolean(PreferencesMenuActivity.FAVORITES,true);
		showGroups = mPrefs.getBoolean(PreferencesMenuActivity.SHOW_GROUPS,true);
		animateLists = false;
		// Must follow the read of mConversationTextSize because the date size is derived from it.
		setConversationDateSize();
		scaleDensity =-1;
		mCollapsedGroups = null;
		authenticated = false;
		connection = null;
		mConversations = null;
		mContactList = null;
		loadFonts();
		themeHelper = ThemesHelper.getInstance();
		super.onCreate();
	}
	
	// Resolved by reflection; each stays null when the platform lacks the method
	private void initReflectMethods(){
		
		try {
			// getMethod on the runtime class finds the public Context method when the platform has
			// it; NoSuchMethodException leaves the handle null.
			mGetExternalCacheDir = getClass().getMethod("getExternalCacheDir", mGetExternalCacheDirSignature);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		
		try {
			mGetExternalFilesDir = getClass().getMethod("getExternalFilesDir", mGetExternalFilesDirSignature);
		} catch (SecurityException e2) {
			e2.printStackTrace();
		} catch (NoSuchMethodException e2) {
			e2.printStackTrace();
		}
		
		try {
			mGetExternalStoragePublicDirectory = Environment.class.getMethod("getExternalStoragePublicDirectory", mGetExternalStoragePublicDirectorySignature);
		} catch (SecurityException e2) {
			e2.printStackTrace();
		} catch (NoSuchMethodException e2) {
			e2.printStackTrace();
		}
		
		// scanFile needs the listener type in its signature, so it is searched among the public
		// nested classes of MediaScannerConnection by this exact name; if none matches, mScanFile
		// stays null and scanFile uses MediaScannerWrapper instead.
		Class<?> onScannedListenerClazz = null;
		Class<?>[] classes = MediaScannerConnection.class.getClasses();
		for(int i=0;i<classes.length;i++){
			if(classes[i].getName().equals("onScanCompletedListener")){
				onScannedListenerClazz = classes[i];
				break;
			}
		}
		
		if(onScannedListenerClazz!=null){
			mScanFileSignature = 
					new Class<?>[] { Context.class, String[].class, String[].class, onScannedListenerClazz };
	
			try {
				mScanFile = MediaScannerConnection.class.getMethod("scanFile", mScanFileSignature);
			} catch (SecurityException e3) {
				e3.printStackTrace();
			} catch (NoSuchMethodException e3) {
				e3.printStackTrace();
			}
		}
	}

	
	/**
	 * Opens the database lazily; any failure from create or open becomes
	 * NoExternalStorageException and leaves mDb null, so the next call tries again.
	 */
	public DBContacts getDBContacts() throws NoExternalStorageException{
		if(mDb==null){
			try{
				mDb = createDBContacts().open();
			}catch(Exception e){
				throw new NoExternalStorageException();
			}
		}
		return mDb;
	}
	
	public abstract DBContacts createDBContacts() throws NoExternalStorageException;
	
	protected abstract GtokConnection getNewConnectionInstance(String host,int port,String conferenceServer, boolean sync);
	
	/**
	 * With force a new connection always replaces the current one; otherwise one is built only if
	 * none exists, so repeated calls return the same instance. Synchronized so two callers cannot
	 * both build one.
	 */
	public synchronized GtokConnection createConnectionInstance(String host,int port, String conferenceServer,boolean sync,boolean force){
		
		if(force){
			connection = getNewConnectionInstance(host, port, conferenceServer, sync);
		}else if(connection==null){
			connection = getNewConnectionInstance(host, port, conferenceServer, sync);
		}
		return connection;
	}
	
	/**
	 * Replaces any previous list; the instance returned is the one every other method here works
	 * on.
	 */
	public GtokContactList createFriendListInstance(Person loginContact,GtokRoster roster,Handler handler,Context context){
		mContactList = new GtokContactList(loginContact, roster,handler,context);
		return mContactList;
	}
	
	public ConversationCollection createConversationCollectionInstance(Context context){
		mConversations = new ConversationCollection(context);
		return mConversations;
	}
	
	public GtokContactList getContactListInstance(){
		return mContactList;
	}
	
	public ConversationCollection getConversationCollectionInstance(){
		return mConversations;
	}

	public GtokConnection getConnectionInstance(){
		return connection;
	}

	/**
	 * Activities call this and notifyActivityDestroyed in pairs; the count must stay balanced for
	 * cleanup to happen.
	 */
	public void notifyActivityCreated() {
		sActivitiesCreatedCount++;
	}

	public void notifyActivityDestroyed() {
		sActivitiesCreatedCount--;
		// Example: with two activities, destroying one leaves 1 and nothing happens; destroying
		// the second leaves 0 and schedules cleanup.
		if(sActivitiesCreatedCount==0){
			Log.d("Go!Chat","Deleting all app observers");
			deleteAllObjectObserversDelayed();
			Log.d("Go!Chat","Deleted");
		}
	}
	
	/**
	 * The count is checked again after DELETE_OBSERVERS_DELAY, so cleanup is skipped when an
	 * activity was created in the meantime, for example one destroyed and recreated within ten
	 * seconds.
	 */
	private void deleteAllObjectObserversDelayed(){
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(sActivitiesCreatedCount==0){
					deleteAllObjectObservers();
				}
			}
		}, DELETE_OBSERVERS_DELAY);
	}
	
	/**
	 * Either collection can be null after resetApplicationState, hence the checks.
	 */
	private void deleteAllObjectObservers(){
		if(mContactList!=null)
			mContactList.deleteAllObservers();
		if(mConversations!=null)
			mConversations.deleteAllObservers();
	}
	
	/**
	 * Drops the session: references are cleared, the reconnect alarm is cancelled, worker threads
	 * quit and the database is closed; later getters rebuild threads and database lazily. Queued
	 * messages and pending friend requests are kept.
	 */
	public void resetApplicationState(){
		sActivitiesCreatedCount = 0;
		connection = null;
		mContactList = null;
		mConversations = null;
		mWakeLock = null;
		uid = "";
		mCollapsedGroups = null;
		loginInProgress = false;
		mService = null;
		avatarHelper = null;
		mReconnectPeriod = -1;
		stopReconnectPeriodic();
		releaseWorkerThreads();
		closeDBContacts();
	}

	private void releaseWorkerThreads() {
		if(sAvatarThread!=null){
			sAvatarThread.quit();
			sAvatarThread = null;
		}
		if(sGeneralPurposeThread!=null){
			sGeneralPurposeThread.quit();
			sGeneralPurposeThread = null;
		}
		if(sDBRequestsQueue!=null){
			sDBRequestsQueue.quit();
			sDBRequestsQueue = null;
		}
		if(sMessagesQueueThread!=null){
			sMessagesQueueThread.quit();
			sMessagesQueueThread = null;
		}
		if(sProcessPacketsThread!=null){
			sProcessPacketsThread.quit();
			sProcessPacketsThread = null;
		}
		if(sGroupAvatarThread!=null){
			sGroupAvatarThread.quit();
			sGroupAvatarThread = null;
		}
	}
	
	/**
	 * Does nothing when already closed; the next getDBContacts opens it again.
	 */
	public void closeDBContacts(){
		if(mDb!=null){
			mDb.close();
			mDb = null;
		}
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	public abstract void logout();
	
	/**
	 * Triggers each lazy loader so the cached automessage settings get read from the database;
	 * each getter returns a default now and queues a load only while its cache is null.
	 */
	public void refreshAutoMessagesData(){
		areAutomessagesEnabled();
		getAutoMessages();
		getCurrentAutomessage();
		getScreenOnAutomessages();
	}

	/**
	 * Returns the live list at once; on the first call it is empty and gets filled later. The DB
	 * runnable reads the five slots, skipping missing ones, and hands the result to the main
	 * thread through postRunnable for the addAll. Any error, including a missing contact list,
	 * leaves the list empty.
	 */
	public ArrayList<String> getAutoMessages() {
		if(mAutomessages==null){
			mAutomessages = new ArrayList<String>();
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					try {
						String hostId = mContactList.getHost().getId();
						DBContacts db = GtokApplication.getInstance().getDBContacts();
						final ArrayList<String> loaded = new ArrayList<String>();
						for(int i=0;i<MAX_AUTOMESSAGES;i++){
							String entry = db.getConfigEntryByKey(hostId, AUTOMESSAGE+i);
							if(entry!=null){
								loaded.add(entry);
							}
						}
						postRunnable(new Runnable() {
							@Override
							public void run() {
								mAutomessages.addAll(loaded);
							}
						}, 0);
					} catch (NoExternalStorageException e) {
					} catch (Exception e) {
					}
				}
			};
			getDBRequestsQueueInstance().put(r);
		}
		return mAutomessages;
	}

	/**
	 * Returns the cached flag, or false while a load is queued; only the stored string TRUE gives
	 * true, and a storage error caches false.
	 */
	public boolean areAutomessagesEnabled(){
		if(mEnabledAutomessages!=null)
			return mEnabledAutomessages;
		else{
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					try {
						DBContacts db = GtokApplication.this.getDBContacts();
						String result = db.getConfigEntryByKey(mContactList.getHost().getId(), ENABLED_AUTOMESSAGES);
						if(result==null || !result.equals("TRUE")){
							mEnabledAutomessages = false;
						}else
							mEnabledAutomessages = true;
					} catch (NoExternalStorageException e) {
						mEnabledAutomessages = false;
					}
				}
			};
			getDBRequestsQueueInstance().put(r);
			return false;
		}
	}

	/**
	 * Returns the cached text, or an empty string while the load is queued; if the stored value is
	 * null the cache stays null and the next call queues another load.
	 */
	public String getCurrentAutomessage() {
		if(mCurrentAutomessage!=null)
			return mCurrentAutomessage;
		else{
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					try {
						DBContacts db = GtokApplication.this.getDBContacts();
						mCurrentAutomessage = db.getConfigEntryByKey(mContactList.getHost().getId(), CURRENT_AUTOMESSAGE);
					} catch (NoExternalStorageException e) {
						mCurrentAutomessage = "";
					}
				}
			};
			getDBRequestsQueueInstance().put(r);
			return "";
		}
	}

	
	public void setAutomessagesEnabled(boolean b) {
		mEnabledAutomessages = b;
	}

	/**
	 * Only changes the cached text; saveAutommesagesInfo writes it to the database.
	 */
	public void setAutomessage(String value) {
		if(!value.equals(mCurrentAutomessage)){
			mCurrentAutomessage = value;
		}
	}

	/**
	 * Inserts at the front and trims from the end: with five stored, adding x gives six, and index
	 * 5, the oldest, is removed. Going through getAutoMessages makes sure the list exists.
	 */
	public void addAutomessage(String value) {
		getAutoMessages().add(0,value);
		while(mAutomessages.size()>MAX_AUTOMESSAGES){
			mAutomessages.remove(MAX_AUTOMESSAGES);
		}
	}

	/**
	 * Writes nothing unless both the current text and the list are loaded. The list is copied on
	 * the calling thread, so later edits do not change what this save writes.
	 */
	public void saveAutommesagesInfo() {
		if(mCurrentAutomessage!=null && mAutomessages!=null){
			final ArrayList<String> messages = new ArrayList<String>(mAutomessages);
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					try {
						String hostId = mContactList.getHost().getId();
						DBContacts db = GtokApplication.this.getDBContacts();
						// A null flag was never loaded or set, so its entry is left as stored;
						// false removes the entry.
						if(Boolean.TRUE.equals(mEnabledAutomessages)){
							db.updateConfigEntry(hostId, ENABLED_AUTOMESSAGES, "TRUE");
						}else if(mEnabledAutomessages!=null){
							db.removeConfigEntry(hostId, ENABLED_AUTOMESSAGES);
						}
						if(Boolean.TRUE.equals(mScreenOnAutomessages)){
							db.updateConfigEntry(hostId, SCREEN_ON_AUTOMESSAGES, "TRUE");
						}else if(mScreenOnAutomessages!=null){
							db.removeConfigEntry(hostId, SCREEN_ON_AUTOMESSAGES);
						}
						db.updateConfigEntry(hostId, CURRENT_AUTOMESSAGE, mCurrentAutomessage);
						// All five slots are rewritten, used ones updated and the rest removed, so
						// a shorter list clears older entries: two messages update slots 0 and 1
						// and remove 2 to 4.
						for(int i=0;i<MAX_AUTOMESSAGES;i++){
							if(i<messages.size())
								db.updateConfigEntry(hostId, AUTOMESSAGE+i, messages.get(i));
							else
								db.removeConfigEntry(hostId, AUTOMESSAGE+i);
						} 
					} catch (NoExternalStorageException e) {
					} catch (Exception e) {
					}
				}
			};
			getDBRequestsQueueInstance().put(r);
		}
	}

	/**
	 * Clears the list in memory at once and the five DB slots in the background; does nothing if
	 * the list was never loaded.
	 */
	public void removeAutomessages() {
		if(mAutomessages!=null){
			mAutomessages.clear();
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					try {
						String hostId = mContactList.getHost().getId();
						DBContacts db = GtokApplication.this.getDBContacts();
						for(int i=0;i<MAX_AUTOMESSAGES;i++){
							db.removeConfigEntry(hostId, AUTOMESSAGE+i);
						} 
					} catch (NoExternalStorageException e) {
					}
				}
			};
			getDBRequestsQueueInstance().put(r);
		}
	}

	/**
	 * Same lazy pattern as areAutomessagesEnabled: false until the queued load sets the cache.
	 */
	public boolean getScreenOnAutomessages(){
		if(mScreenOnAutomessages!=null)
			return mScreenOnAutomessages;
		else{
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					try {
						DBContacts db = GtokApplication.this.getDBContacts();
						String result = db.getConfigEntryByKey(mContactList.getHost().getId(), SCREEN_ON_AUTOMESSAGES);
						if(result==null || !result.equals("TRUE")){
							mScreenOnAutomessages = false;
						}else
							mScreenOnAutomessages = true;
					} catch (NoExternalStorageException e) {
						mScreenOnAutomessages = false;
					}
				}
			};
			getDBRequestsQueueInstance().put(r);
			return false;
		}
	}

	public void setScreenOnAutomessages(boolean b) {
		mScreenOnAutomessages = b;
	}

	/**
	 * Size 15 maps to 12; any other size gives one less, e.g. 18 gives 17.
	 */
	public void setConversationDateSize(){
		if(mConversationTextSize==15)
			mConversationDateTextSize = 12;
		else
			mConversationDateTextSize = mConversationTextSize-1;
	}

	public void setAuthValues(String uid,String password){
		this.uid = uid;
		this.password = password;
	}
	
	/**
	 * Null without a bound service.
	 */
	public GtokChat getNewChat(String idChat){
		return mService==null? 
				null:mService.getNewChat(idChat);
	}
		
	public void notifyConnectionError(boolean shouldRecconect){
		notifyConnectionError(shouldRecconect,true);
		
	}
	
	/**
	 * Does nothing without a bound service. The static flags are set before onConnectionError so
	 * code reacting to it reads the new values. A reconnect starts the service with
	 * ACTION_RECONNECT_ERROR, and only when a network is connected or connecting.
	 */
	public void notifyConnectionError(boolean shouldRecconect, boolean shouldDisplayError){
		if(mService!=null){
			DebugLog.addLog("En notifyConnectionError shouldRecconect = "+shouldRecconect+"  shouldDisplayError="+shouldDisplayError);
			GtokApplication.shouldReconnect = shouldRecconect;
			GtokApplication.shouldDisplayError = shouldDisplayError;
			mService.onConnectionError();
			if(shouldRecconect){
				ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if ((netInfo != null) && (netInfo.isConnectedOrConnecting())){
					Intent launchService = new Intent(this,getGtokServiceClass());
					launchService.setAction(GtokService.ACTION_RECONNECT_ERROR);
					Log.d("Go!Chat","Server error: Launching service to reconnect...");
					startService(launchService);
				}
			}
		}
	}

	public abstract Class<?> getGtokServiceClass();
	
	public void notifyNewMessage(String uid, String message, int type, GtokChat chat){
		notifyNewMessage(uid, message, type, chat, -1);
	}
	
	/**
	 * The shorter overloads pass -1 as date and null as idSecondary; all of them end in the
	 * six-argument form.
	 */
	public void notifyNewMessage(String uid, String message, int type, GtokChat chat,long date){
		notifyNewMessage(uid, null, message, type, chat, date);
	}
	
	public void notifyNewMessage(String uid, String idSecondary, String message, int type, GtokChat chat){
		notifyNewMessage(uid, idSecondary, message, type, chat, -1);
	}
	
	public void notifyNewMessage(String uid, String idSecondary, String message, int type, GtokChat chat,long date){
		if(mService!=null)
			mService.onNewMessageReceived(uid,idSecondary, message, type, chat, date);
	}
	
	/**
	 * Forwards with a trailing false argument; dropped when no service is bound.
	 */
	public void notifyPresenceChanged(String uid,int newPresence,String newSubnick, String hashAvatar, Boolean isBlocked){
		if(mService!=null){
			mService.onPresenceChanged(uid, newPresence, newSubnick, hashAvatar, isBlocked, false);
		}
	}

	public void notifyPresenceChanged(String[] uids,int[] newPresences,String[] newSubnicks, String[] hashAvatars, boolean[] isBlocked) {
		if(mService!=null){
			mService.onPresenceChanged(uids, newPresences, newSubnicks, hashAvatars, isBlocked);
		}else{
			Log.d("Go!Chat","Service shut down");
		}
	}

	/**
	 * Requires a bound service.
	 */
	public void notifyAvatarChange(String id, String hash) {
		mService.onAvatarChanged(id, hash);
	}

	/**
	 * The request is appended under the list's lock and announced with an ACTION_FRIEND_REQUEST
	 * broadcast; repeated ids are appended again.
	 */
	public void notifyFriendRequest(String id, String name) {
	
		ArrayList<FriendRequest> requests = getPendingFriendRequests();
		synchronized(requests){
			requests.add(new FriendRequest(id,name));
		}
		Intent intent = new Intent(GtokService.ACTION_FRIEND_REQUEST);
		sendBroadcast(intent);
		
	}

	public void notifyNewFileTransfer(Long id,String fileName, String idSender, GtokChat chat) {
		if(mService!=null)
			mService.onNewFileTransfer(id,fileName,idSender,chat,true);
	}

	/**
	 * Adds the member through the service, renames the group when a subject is given, and appends
	 * a joined line with special data 9 and delivery status 1; no line is added when the member is
	 * not in the contact list. The group lookup is cast to Group.
	 */
	public void notifyAddMemberGroupChat(String idGroup, String idMember, GtokChat chat, String subject) {
		if(mService!=null){
			mService.onAddMemberGroupChat(idGroup,idMember,chat);
			Person contact = mContactList.getContact(idMember);
			if(contact!=null){
				if(subject!=null){
					Group group = (Group) mContactList.getContact(idGroup);
					if(group!=null){
						group.setAlias(subject);
					}
				}
				addMessageToBuffer(idGroup, contact, new StringBuilder(String.valueOf(contact.getName())).append(" ").
						append(getResources().getString(R.string.contact_joined_chat)).toString(), (byte) 9, (byte) 1, chat);
			}	
		}
	}

	/**
	 * The service returns the removed person; the left line uses special data 10 and no chat, so
	 * it is dropped when no conversation buffer exists yet.
	 */
	public void notifyRemoveMemberGroup(String idGroup, String idMember) {
		if(mService!=null){
			Person person = mService.onRemoveMemberGroupChat(idGroup,idMember);
			if(person!=null){
				addMessageToBuffer(idGroup, person, new StringBuilder(String.valueOf(person.getName())).append(" ").
						append(getResources().getString(R.string.contact_left_chat)).toString(), (byte) 10, (byte) 1, null);
			}	
		}
	}
	
	/**
	 * Needs a bound service and a connection at call time; the request runs on the general-purpose
	 * thread and registers the outgoing transfer under the id the connection returns.
	 */
	public void sendFileTransferRequest(final String idReceiver, final String path){
		if(mService!=null && connection != null){
			getGeneralPurposeThreadInstance().post(new Runnable() {
				@Override
				public void run() {
					try {
						Long idFileTransfer = connection.sendFileTransferRequest(idReceiver, path);
						mService.onNewFileTransfer(idFileTransfer, path, idReceiver, null, false);
					} catch (GtokConnectionException e) {
						showToast(R.string.error_sending_file,Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}

	/**
	 * Runs the network call off the caller's thread; failure only shows a toast.
	 */
	public void blockFriend(final String id,final boolean blocked){
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					connection.blockFriend(id,blocked);
				} catch (GtokConnectionException e) {
					showToast(R.string.error_could_not_complete_operation,Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	public void acceptFileTransfer(final Long id){
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					connection.acceptFileTransfer(id);
				} catch (GtokConnectionException e) {
					showToast(R.string.error_could_not_complete_operation,Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	
	
	public void denyFileTransfer(final Long id){
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					connection.denyFileTransfer(id);
				} catch (GtokConnectionException e) {
					showToast(R.string.error_could_not_complete_operation,Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	/**
	 * Requires a connection.
	 */
	public FileTransfer getFileTransferState(Long id){
		return connection.getFileTransferState(id);
	}
	
	/**
	 * Transfer events become broadcasts carrying the transfer id under EXTRA_FILE_ID and the peer
	 * id under EXTRA_ID.
	 */
	public void notifyDenyFileTransfer(Long id, String whoId){
		Intent i = new Intent(GtokService.ACTION_DENY_FILE_TRANSFER);
		i.putExtra(GtokService.EXTRA_FILE_ID, id);
		i.putExtra(GtokService.EXTRA_ID,whoId);
		sendBroadcast(i);		
	}
	
	public void notifyAcceptFileTransfer(Long id, String whoId){
		Intent i = new Intent(GtokService.ACTION_ACCEPT_FILE_TRANSFER);
		i.putExtra(GtokService.EXTRA_FILE_ID, id);
		i.putExtra(GtokService.EXTRA_ID,whoId);
		sendBroadcast(i);
	}
	
	public void notifyFileTransferCompleted(Long id, String whoId){
		Intent i = new Intent(GtokService.ACTION_FILE_TRANSFER_COMPLETED);
		i.putExtra(GtokService.EXTRA_FILE_ID, id);
		i.putExtra(GtokService.EXTRA_ID,whoId);
		sendBroadcast(i);
	}
	
	public void notifyFileTransferInit(Long id, String whoId){
		Intent i = new Intent(GtokService.ACTION_FILE_TRANSFER_INIT);
		i.putExtra(GtokService.EXTRA_FILE_ID, id);
		i.putExtra(GtokService.EXTRA_ID,whoId);
		sendBroadcast(i);
	}
	
	public void notifyFileTransferProgress(Long id, String whoId){
		Intent i = new Intent(GtokService.ACTION_FILE_TRANSFER_PROGRESS);
		i.putExtra(GtokService.EXTRA_FILE_ID, id);
		i.putExtra(GtokService.EXTRA_ID,whoId);
		sendBroadcast(i);
	}
	
	/**
	 * Null without a connection; otherwise the connection's result or exception passes through.
	 */
	public byte[] getBigAvatar(String id) throws GtokConnectionException {
		return connection!=null? connection.getBigAvatar(id):null;
	}

	public String getEmail(String id){
		return connection!=null? connection.getEmail(id):null;
	}
	
	/**
	 * The request leaves the pending list only after the server call succeeds, matched by id
	 * through FriendRequest.equals; on failure it stays pending and a toast is shown.
	 */
	public void onFriendRequestAccepted(final FriendRequest request) {
		
		getGeneralPurposeThreadInstance().post(new Runnable() {
			public void run() {
				try {
					connection.acceptFriendRequest(request.id);
					ArrayList<FriendRequest> requests = GtokApplication.getPendingFriendRequests();
					synchronized(requests){
						requests.remove(request);
					}
				} catch (GtokConnectionException e) {
					showToast(R.string.error_could_not_complete_operation,Toast.LENGTH_SHORT);
				} 
			}
		});
		
	}

	/**
	 * Same flow as acceptance, using denyFriendRequest.
	 */
	public void onFriendRequestBlocked(final FriendRequest request) {
		getGeneralPurposeThreadInstance().post(new Runnable() {
			public void run() {
				try {
					connection.denyFriendRequest(request.id);
					ArrayList<FriendRequest> requests = GtokApplication.getPendingFriendRequests();
					synchronized(requests){
						requests.remove(request);
					}
				} catch (GtokConnectionException e) {
					showToast(R.string.error_could_not_complete_operation,Toast.LENGTH_SHORT);
				} 
			}
		});
	}
	
	public void resetFriendRequests(){
		ArrayList<FriendRequest> requests = getPendingFriendRequests();
		synchronized(requests){
			requests.clear();
		}
	}

	/**
	 * Moves enqueueMessage, which rewrites the queue file, off the caller's thread onto the DB
	 * queue.
	 */
	public void enqueueMessageAsync(final String idReceiver,
			final MessageGroup messageGrp) {
		Runnable enqueue = new Runnable() {
			
			@Override
			public void run() {
				enqueueMessage(idReceiver, messageGrp);
			}
		};
		getDBRequestsQueueInstance().put(enqueue);
	}
	
	/**
	 * Appends to the receiver's list, creating it for a first message, and rewrites the whole
	 * queue file while still holding the lock, so the file matches the map.
	 */
	public void enqueueMessage(String idReceiver,
			MessageGroup messageGrp) {
		synchronized (sQueuedMessagesLock) {
			ArrayList<MessageGroup> messageQueue = sQueuedMessages.get(idReceiver);
			if(messageQueue==null){
				messageQueue = new ArrayList<MessageGroup>();
			}
			messageQueue.add(messageGrp);
			sQueuedMessages.put(idReceiver, messageQueue);
			saveQueuedMessages();
		}
	}
	
	/**
	 * Ensures a conversation buffer with a chat exists for the receiver. An unknown id gets a
	 * Person named from the roster, added to the contact list under the list's lock. With no
	 * buffer the service creates a chat room; a buffer without a chat gets a new one from the
	 * service.
	 */
	private void setBufferIfNeeded(String idReceiver){
		ConversationBuffer buffer = mConversations.get(idReceiver);
		Person receiver;
		synchronized(mContactList){
			receiver = mContactList.getContact(idReceiver);
			if(receiver==null){
				receiver = new Person(idReceiver, mContactList.getRoster().getName(idReceiver), 5, false, mService,false);
				mContactList.add(receiver);
			}
			}
		if(buffer==null){
			mService.createChatRoom(receiver);
		}else if(buffer.getChat()==null){
			buffer.setChat(mService.getNewChat(receiver));
		}
	}
	
	/**
	 * Joins every queued group for one receiver into one text and sends it: the text is built
	 * under the lock, the send happens outside it. On success every group is marked delivered,
	 * ACTION_QUEUED_MESSAGES_SENT is broadcast with the id, the entry is removed and the file
	 * rewritten. Returns early when nothing is queued, the collections are null, or no chat can be
	 * set up.
	 */
	public void sendQueuedMessage(final String idReceiver) {
		ArrayList<MessageGroup> messageQueue; 
		GtokChat chat; 
		String message;
		synchronized(sQueuedMessagesLock){
			if(sQueuedMessages.size()==0)
				return;
			messageQueue = sQueuedMessages.get(idReceiver);
			if(messageQueue==null || messageQueue.size()==0)
				return;
			
			if(mConversations==null || mContactList==null){
				return;
			}
			
			Log.d("Go!Chat","Queued messages, sending...");
			
			try {
				setBufferIfNeeded(idReceiver);
			} catch (Exception e) {
				return;
			}
					
			// Relies on setBufferIfNeeded having created the buffer for this id.
			chat = mConversations.get(idReceiver).getChat();
			if(chat==null){
				Log.d("Go!Chat","No chat found");
				return;
			}
			
			message = "";
			long date; 
			boolean hasDate = false;
			long dateDiff;
			// Trace: a group sent 2 hours ago differs by 7,200,000 ms, more than MINUTE and less
			// than HALF_DAY, so it gets an hour-only header; 3 days, 259,200,000 ms, gets the
			// weekday format; a week or more gets day and month.
			long currentTime = Calendar.getInstance().getTimeInMillis();
			
			for(MessageGroup msgGroup:messageQueue){
				date = msgGroup.getDate();
				dateDiff = currentTime - date;
				if(dateDiff>MINUTE){
					hasDate = true;
					if(dateDiff<HALF_DAY){
						message += "["+dateFormatHour.format(date)+"]\n";
					}else if(dateDiff<WEEK){
						message += "["+dateFormatHourWeek.format(date)+"]\n";
					}else{
						message += "["+dateFormatHourDayMonth.format(date)+"]\n";
					}
				}
				// Each group's messages end with a newline; the --- marker is added once when at
				// least one header was written.
				message += msgGroup.getMessages()+"\n";
			}
			
			if(hasDate){
				message += "---";
			}
		}
			
		try {
			// A result of 0 leaves the messages queued; an exception retries once on a new chat
			try {
				if (chat.sendMessage(message,idReceiver,true)==GtokChat.RESULT_MESSAGE_QUEUED){
					return;
				}
			} catch (Exception e) {
				// On an exception the chat is replaced by a new one from the connection, stored in
				// the buffer, and the send is tried once more; a null chat ends the attempt and
				// keeps the queue.
				GtokChat newChat = connection.getNewChat(idReceiver);
				if(newChat==null){
					return;
				}
				mConversations.get(idReceiver).setChat(newChat);
				if(newChat.sendMessage(message,idReceiver,true)==GtokChat.RESULT_MESSAGE_QUEUED){
					return;
				}
			}
			
			// Runs on the list fetched earlier, outside the lock.
			for(MessageGroup msgGroup:messageQueue){
				msgGroup.deliveryStatus = 1;
			}

			Intent intent = new Intent(GtokService.ACTION_QUEUED_MESSAGES_SENT);
			intent.putExtra("id", idReceiver);
			sendBroadcast(intent);
			synchronized(sQueuedMessagesLock){
				sQueuedMessages.remove(idReceiver);
			}
			saveQueuedMessages();
		} catch (GtokConnectionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks a copy of the keys because sendQueuedMessage removes map entries; Java locks are
	 * reentrant, so the synchronized block inside sendQueuedMessage does not block this thread.
	 */
	public void sendAllQueuedMessages(){
		synchronized(sQueuedMessagesLock){
			Set<String> ids = sQueuedMessages.keySet();
			if(ids.size()==0)
				return;
			Object[] keys = ids.toArray();
			for(int i=0;i<keys.length;i++){
				sendQueuedMessage((String) keys[i]);
			}
		}
	}
	
	/**
	 * Returns 5 when there is no contact list or the id is unknown.
	 */
	public int getPersonState(String id){
		int state = 5;
		if(mContactList!=null){
			Person person = mContactList.getContact(id);
			if(person!=null)
				state = person.getState();
		}
		return state;
	}
	
	/**
	 * The == test catches the very same String before equals; own messages resolve to the host,
	 * others to the contact, and unknown authors are dropped. Plain messages use special data 1
	 * and delivery status 1.
	 */
	public void addMessageToBuffer(String idReceiver,String idAuthor,String message,GtokChat chat) {
		Person author;
		if(idAuthor==uid || (idAuthor!=null && idAuthor.equals(uid)))
			author = mContactList.getHost();
		else
			author = mContactList.getContact(idAuthor);
			
		if(author!=null)
			addMessageToBuffer(idReceiver, author, message, (byte) 1, (byte) 1, chat);
	}
			
	/**
	 * Error lines are authored by the host, typed by the special data found in the text, and
	 * marked with delivery status -1.
	 */
	public void addErrorMessage(String idReceiver,String message) {
		if(mContactList!=null){
			Person author = mContactList.getHost();
			if(author!=null)
				addMessageToBuffer(idReceiver, author, message, MessageGroup.getTypeSpecialDataContained(message), (byte) -1, null);
		}
	}
	
	/**
	 * The buffer belongs to the other party: for host-authored messages that is the receiver; for
	 * incoming ones the author, and when the receiver is our own uid the id is switched to the
	 * author's so the lookup uses the sender. A missing buffer is created only when a chat is
	 * given, otherwise the message is dropped. Special data 1 takes the plain addMessage form.
	 */
	private void addMessageToBuffer(String idReceiver, Person author, String message, byte specialData, byte deliveryStatus, GtokChat chat){	
		Person chatPerson;
		
		if(author.isHost()){
			chatPerson = mContactList.getContact(idReceiver);
		}else{
			chatPerson = author;
			if(idReceiver.equals(uid)){
				idReceiver = chatPerson.id;
			}
		}
		
		if(chatPerson!=null){
			Person receiver = mContactList.getContact(idReceiver);
			if(receiver!=null){
				
				ConversationBuffer buffer = receiver.conversation;

				if(buffer==null){
					if(chat==null)
						return;
					buffer = new ConversationBuffer(chat,this);
					mConversations.put(chatPerson,buffer,false);
				}
				if(specialData==1)
					buffer.addMessage(author,message, deliveryStatus);
				else
					buffer.addMessage(author,message,true, specialData, deliveryStatus);
			}
		}
	}
	
	/**
	 * Broadcasts ACTION_SEND_BUZZ with the sender, appends a buzz line with special data 8, and
	 * vibrates 500 ms when both the notification and nudge-vibrate preferences are on, each
	 * defaulting to true. An unknown author still gets the broadcast but no line or vibration.
	 */
	public void addBuzz(String idReceiver,String idAuthor,GtokChat chat) {
		Intent i = new Intent(GtokService.ACTION_SEND_BUZZ);
		i.putExtra("sender", idAuthor);
		sendBroadcast(i);
		Person author;
		if(idAuthor.equals(uid))
			author = mContactList.getHost();
		else
			author = mContactList.getContact(idAuthor);
			
		if(author!=null){
			addMessageToBuffer(idReceiver, author, getResources().getString(R.string.buzz), (byte) 8, (byte) 1,chat);
			if(mPrefs.getBoolean(PreferencesMenuActivity.NOTIFICATION,true))
				if(mPrefs.getBoolean(PreferencesMenuActivity.VIBRATE_NUDGE,true)){
					((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
				}
		}
	}
	
	/**
	 * Host state and the header broadcast change only after the server accepts; nothing is posted
	 * without a connection.
	 */
	public void setHostState(final int state){
		if(connection!=null){
			getGeneralPurposeThreadInstance().post(new Runnable(){
				public void run() {
					try {
						connection.setState(state);
						getContactListInstance().getHost().setEstado(state);
						notifyHostDataChanged();
					}catch (GtokConnectionException e) {
						showToast(R.string.error_could_not_complete_operation,Toast.LENGTH_SHORT);
					}
				}
			});
		}	
	}
	
	/**
	 * Applies a change reported from the server without a network call; needs a contact list.
	 */
	public void notifyHostStateChange(int state){
		getContactListInstance().getHost().setEstado(state);
		notifyHostDataChanged();
	}
	
	public void notifyHostStatusChange(String status){
		getContactListInstance().getHost().setSubnick(status);
		notifyHostDataChanged();	
	}
	
	public void notifyHostStateAndStatusChange(int state, String status){
		Person host = getContactListInstance().getHost();
		host.setSubnick(status);
		host.setEstado(state);
		notifyHostDataChanged();
	}
	
	/**
	 * Header views refresh on ACTION_UPDATE_HEADER.
	 */
	private void notifyHostDataChanged(){
		Intent i = new Intent(GtokService.ACTION_UPDATE_HEADER);
		sendBroadcast(i);
	}
	
	public void sendFriendRequest(final String id){
		if(connection!=null){
			getGeneralPurposeThreadInstance().post(new Runnable(){
				public void run() {
					try {
						connection.sendFriendRequest(id);
					} catch (GtokConnectionException e) {
						showToast(R.string.error_could_not_complete_operation,Toast.LENGTH_SHORT);
					} 
				}
			});
		} 
		
	}

	/**
	 * The capability queries below answer false, or null, when no connection exists.
	 */
	public boolean supportsAlternativeAvatarSource(){
		return connection==null?false:
			connection.supportsAlternativeAvatarSource();
	}
	
	public Bitmap getAlternativeAvatar(String id){
		return connection==null?null:
			connection.getAlternativeAvatar(id);
	}
	
	public boolean supportsSendFriendRequest(){
		return connection==null?false:connection.supportsAddFriendRequest();
	}
	
	public boolean supportsSendBuzz(){
		return connection==null?false:connection.supportsSendBuzz();
	}	
	
	public boolean supportsChangeNick(){
		return connection==null?false:connection.supportsChangeName();
	}
	
	public boolean supportsInstantAvatarChangeNotification(){
		return connection==null?false:connection.supportsInstantAvatarChangeNotification();
	}
	
	public boolean supportsChangeStatus(){
		return connection==null?false:connection.supportsChangeStatus();
	}
	
	public boolean supportsChangeAvatar(){
		return connection==null?false:connection.supportsChangeAvatar();
	}
	
	public boolean supportsChangeState(){
		return connection==null?false:connection.supportsChangeState();
	}
	
	public boolean supportsFileTransfer(){
		return connection==null?false:connection.supportsFileTransfer();
	}
	
	public boolean supportsRemoveContact(){
		return connection==null?false:connection.supportsRemoveContact();
	}
	
	public boolean supportsBigAvatars(){
		return connection==null?false:connection.supportsBigAvatars();
	}
	
	public boolean supportsGroupChat(){
		return connection==null?false:connection.supportsGroupChat();
	}

	/**
	 * Runs on the calling thread, unlike setHostStatus; on failure a toast is shown and the
	 * exception rethrown, leaving the local avatar unchanged.
	 */
	public void setHostAvatar(Bitmap avatar) throws GtokConnectionException{
		try {
			connection.setAvatar(avatar);
			mContactList.getHost().setAvatar(avatar);
		} catch (GtokConnectionException e) {
			showToast(R.string.error_could_not_change_your_avatar,Toast.LENGTH_SHORT);
			throw e;
		}
	}
	
	/**
	 * The host name becomes whatever the server returns, which can differ from name; null after a
	 * failure.
	 */
	public String setHostName(String name){
		try {
			String result = connection.setName(name);
			getContactListInstance().getHost().setName(result);
			return result;
		} catch (GtokConnectionException e) {
			showToast(R.string.error_could_not_complete_operation,Toast.LENGTH_SHORT);
		}
		return null;
	}
	
	public void setHostStatus(final String status){
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					connection.setStatus(status);
					getContactListInstance().getHost().setSubnick(status);
					notifyHostDataChanged();
				} catch (GtokConnectionException e) {
					showToast(R.string.error_could_not_complete_operation,Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	public void setHostInitialState(int state){
		mInitialState = state;
	}
	
	public int getHostInitialState(){
		return mInitialState;
	}
	
	/**
	 * 5 without a contact list.
	 */
	public int getHostState(){
		return mContactList!=null?mContactList.getHost().getState():5;
	}
	
	public ArrayList<Integer> getSupportedStates(){
		return connection.getSupportedStates();
	}
	
	public boolean supportsRenameGroups(){
		return connection==null?false:connection.supportsRenameGroups();
	}
	
	/**
	 * After the server accepts, each affected person's groups swap idGroup for newName on the main
	 * thread.
	 */
	public void renameGroup(final String idGroup, final String newName,final ArrayList<Person> affectedContacts){
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					connection.renameGroup(idGroup,newName,affectedContacts);
					postRunnable(new Runnable() {
						@Override
						public void run() {
							for(Person person: affectedContacts){
								person.getGroups().remove(idGroup);
								person.getGroups().add(newName);
							}
						}
					}, 0);
				} catch (GtokConnectionException e) {
					showToast(R.string.error_could_not_rename_group,Toast.LENGTH_SHORT);
				} 
			}
		});
	}
	
	public boolean isGroupStringAllowed(String groupName){
		return connection.isGroupStringAllowed(groupName);
	}
	
	public boolean isChatOpened(Person person){
		return mConversations!=null? mConversations.get(person.getId())!=null:false;
	}
	
	/**
	 * Toasts are posted to the main-thread handler, so worker threads can call these.
	 */
	public void showToast(final String message,final int duration){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(GtokApplication.this, message, duration).show();			
			}
		});
	}

	public void showToast(final int msgRes, final int duration) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(GtokApplication.this, msgRes, duration).show();			
			
			}
		});
	}
	
	/**
	 * A negative delay posts directly; zero or more goes through postDelayed, so 0 still waits
	 * behind messages already queued.
	 */
	public void postRunnable(Runnable r,long delayMillis){
		if(delayMillis>=0)
			mHandler.postDelayed(r, delayMillis);
		else
			mHandler.post(r);
	}
	
	public void postRunnableAtFront(Runnable r){
		mHandler.postAtFrontOfQueue(r);
	}
	
	
	
	public boolean addContactGroupChat(GtokChat chat,ArrayList<Person> contacts,Person receiver){
		return addContactGroupChat(chat, contacts, receiver,null);
	}
	
	/**
	 * @return false if there is no chat or no service
	 */
	public boolean addContactGroupChat(GtokChat chat,ArrayList<Person> contacts,Person receiver, String subject){
		if (chat==null || mService==null)
			return false;
		
		// The receiver joins the invitees unless its id is the chat's own id; contacts is changed
		// in place.
		if(!receiver.id.equals(chat.getId())){
			contacts.add(receiver);
		}
		chat.addContactsGroupChat(contacts, subject);
		return true;
	}

	public boolean addContactGroupChat(ArrayList<Person> contacts,Person receiver){
		return addContactGroupChat(contacts, receiver, null);
	}
	
	/**
	 * Without a buffer the service is asked to create a chat room, which is expected to set
	 * receiver.conversation; if it is still null, returns false.
	 */
	public boolean addContactGroupChat(ArrayList<Person> contacts,Person receiver, String subject){
		ConversationBuffer buffer = receiver.conversation;
		if(buffer==null){
			mService.createChatRoom(receiver);
			buffer = receiver.conversation;
			if(buffer==null)
				return false;
		}
		return addContactGroupChat(buffer.getChat(), contacts, receiver, subject);
	}
	
	public abstract String getApplicationPackageName();
	
	public abstract int getApplicationId();
	
	/**
	 * Local removal from conversations and the contact list follows the server call; errors in
	 * that step are ignored.
	 */
	public void removeContact(final String id){
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					connection.removeContact(id);
					Person removed = getContactListInstance().getContact(id);
					try{
						getConversationCollectionInstance().remove(removed);
						getContactListInstance().remove(removed);
					}catch(Exception e){
					}
				} catch (GtokConnectionException e) {
					showToast(R.string.error_could_not_complete_operation,Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	public void removeAllChats(){
		mService.removeAllChats();
	}
	
	public void removeChat(Person person){
		mService.removeChat(person);
	}
	
	public void restoreOfflineContacts(){
		mService.addAllContacts();
	}
	
	public int getConnectionLostStringRes(){
		return shouldReconnect?R.string.connection_lost:R.string.logged_in_on_other_client;
	}
	
	public abstract void onConnectivityLost();
	
	public abstract void onChangedFBToken(String token);
	
	public abstract boolean isSessionValid();
	
	/**
	 * Both run on the avatar worker thread.
	 */
	public void runInThreadAtFront(Runnable r) {
		getAvatarWorkerThreadInstance().postAtFront(r);
	}

	public void runInThread(Runnable r){
		getAvatarWorkerThreadInstance().post(r);
	}

	/**
	 * Built once by the subclass; recreateSmileyMap replaces the cached parser.
	 */
	public SmileyParser getSmileyMap() {
		if(mSmileyMap==null)
			mSmileyMap = getSmileyParser();
		return mSmileyMap;
	}
	
	public SmileyParser recreateSmileyMap() {
		mSmileyMap = recreateSmileyParser();
		return mSmileyMap;
	}

	protected abstract SmileyParser recreateSmileyParser();
	
	protected abstract SmileyParser getSmileyParser();

	/**
	 * With showOffline the contact list object itself is returned. Otherwise the roster's list is
	 * taken and each contact-list person is removed and appended, so an equal roster entry is
	 * replaced by the contact-list instance, then the list is sorted; a sort failure is logged and
	 * the list returned unsorted. No roster gives an empty list.
	 */
	public ArrayList<Person> getFullContactList(){
		ArrayList<Person> rosterList;
		if(GtokApplication.showOffline){
			rosterList = mContactList;
		}else{
			if(mContactList.getRoster()!=null){
				rosterList = mContactList.getRoster().getContacts();
				for(int i=mContactList.size()-1;i>=0;i--){
					try{
						Person p = mContactList.get(i);
						rosterList.remove(p);
						rosterList.add(p);
					}catch(Exception e){
					}
				}
				try{
					Collections.sort(rosterList);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else
				rosterList = new ArrayList<Person>();
		}
		return rosterList;
	}
	
	/**
	 * Runs on a plain new thread, not one of the worker queues.
	 */
	public void restoreQueuedMessagesAsync(){
		new Thread(){
			public void run() {
				restoreQueuedMessages();
			};
		}.start();
	}

	/**
	 * Replaces the whole map with the one serialized to PendingMessages- plus the host id under
	 * the data directory; any failure, including a missing file, keeps the current map. Needs the
	 * contact list's host.
	 */
	public void restoreQueuedMessages() {
		synchronized(sQueuedMessagesLock){
		FileInputStream fileStream = null;
		ObjectInputStream inputStream = null;
		try{
	        fileStream = new FileInputStream(getExternalStorageDatabaseDir() + "PendingMessages-" + mContactList.getHost().id);
	        inputStream = new ObjectInputStream(fileStream);
	        sQueuedMessages = (HashMap<String, ArrayList<MessageGroup>>) inputStream.readObject();
		}catch (StreamCorruptedException e) {
			e.printStackTrace();
        } catch (FileNotFoundException fnfe) {
        		fnfe.printStackTrace();
        } catch (IOException ioe) {
        		ioe.printStackTrace();
        } catch (ClassNotFoundException e) { 
			e.printStackTrace();
        } catch (Exception e){
        		e.printStackTrace();
        } finally {
        	try {
        		// Closing the object stream also closes the file stream beneath it, so only one
        		// close is needed.
        		if(inputStream!=null)
        			inputStream.close();
        		else if(fileStream!=null)
        			fileStream.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
		}
	}
	
	public void saveQueuedMessagesAsync() {
		getDBRequestsQueueInstance().post(new Runnable() {
			
			@Override
			public void run() {
				saveQueuedMessages();
			}
		});
	}
	
	/**
	 * An empty map deletes the file instead of writing one; otherwise the map is serialized whole
	 * over the old file. Serialization requires MessageGroup and its contents to be Serializable,
	 * and any failure is only logged.
	 */
	public void saveQueuedMessages() {
		synchronized(sQueuedMessagesLock){
			FileOutputStream fileStream = null;
			ObjectOutputStream os = null;
			if(sQueuedMessages.size()==0){
				try {
					File file = new File(getExternalStorageDatabaseDir() + "PendingMessages-" + mContactList.getHost().id);
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				try { 
					fileStream = new FileOutputStream(getExternalStorageDatabaseDir() + "PendingMessages-" + mContactList.getHost().id);
					os = new ObjectOutputStream(fileStream);
					os.writeObject(sQueuedMessages);
				} catch(FileNotFoundException e) { 
					e.printStackTrace(); 
				} catch(IOException e) { 
					e.printStackTrace(); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally  {
					try  { if(os!= null) { 
						os.flush();
						os.close(); } 
					} catch  (IOException e)  { 
						e.printStackTrace(); 
					}
					// Closed also when the object stream was not made or its flush/close threw.
					try {
						if(fileStream!=null)
							fileStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns the stored list itself, so callers see later appends.
	 */
	public ArrayList<MessageGroup> getQueuedMessages(String id) {
		synchronized(sQueuedMessagesLock){
			return sQueuedMessages.get(id);
		}
	}

	public abstract Class<?> getFriendListActivityClass(); 
	
	public abstract Class<?> getPreferencesMenuActivityClass(); 
	
	public abstract Class<?> getLoginActivityClass();
				
	public abstract Class<?> getConversationActivityClass(); 
	
	public abstract Class<?> getGoChatShareActivityClass();
	
	public Class<?> getFileManagerActivityClass() { 
		return CatFileActivity.class;
	};
	
	/**
	 * Rounds pixel times scaleDensity, e.g. 10 at density 1.5 gives 15.
	 */
	public static int dipToPx(int pixel){
		return Math.round(pixel*scaleDensity);
	}

	/**
	 * Minutes to ms, e.g. 15 gives 900000; zero or less keeps the previous period and schedules
	 * nothing.
	 */
	public void setPeriodicReconnect(int mins) {
		if(mins>0)
		{
			mReconnectPeriod = mins*60*1000; //to milliseconds
			reconnectPeriodic();
		}
	}

	/**
	 * Sets one RTC_WAKEUP alarm firing ACTION_PERIODIC_RECONNECT one period from now. Request code
	 * 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a new call
	 * reschedules rather than adding alarms; the alarm fires once, so this has to be called again
	 * to repeat.
	 */
	public void reconnectPeriodic() {
		if(mReconnectPeriod>0){
		Intent i = new Intent(GtokService.ACTION_PERIODIC_RECONNECT);
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mReconnectPeriod, pi);
		}
	}
	
	/**
	 * Builds a PendingIntent equal to the one in reconnectPeriodic, same action and request code,
	 * which is what lets cancel match it.
	 */
	public void stopReconnectPeriodic() {
		
		Intent i = new Intent(GtokService.ACTION_PERIODIC_RECONNECT);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pi);
		
	}
	
	/**
	 * With getExternalFilesDir available, DIR_DATA is its directory for a null type; null means
	 * storage is unavailable. An info.db found in the fallback folder is moved into the new one,
	 * and the fallback folder is then removed. Without the method the fallback folder itself is
	 * used.
	 */
	private static void createExternalStoragePrivateDirectory() throws NoExternalStorageException{
		if(mGetExternalFilesDir==null){
			DIR_DATA = mInstance.DIR_DATA_OLD;
		}else{
			mGetExternalFilesDirArgs[0] = null;
			File path = null;
			try {
				path = (File)mGetExternalFilesDir.invoke(mInstance,mGetExternalFilesDirArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			if(path==null)
				throw new NoExternalStorageException();
			DIR_DATA = path.getAbsolutePath()+"/";
			Log.d("GTOK","DIR_DATA="+DIR_DATA);
			File oldPathDb = new File(mInstance.DIR_DATA_OLD+"info.db");
			if(oldPathDb.exists()){
				oldPathDb.renameTo(new File(DIR_DATA+"info.db"));
				File oldPath = new File(mInstance.DIR_DATA_OLD);
				JavaTools.removeFile(oldPath);
				Log.d("GTOK","Removing dir="+mInstance.DIR_DATA_OLD);
			}
		}
	}
	
	

	/**
	 * Images go to the public pictures directory, read through reflection on DIRECTORY_PICTURES; a
	 * missing field or a null directory raises NoExternalStorageException. Without the method an
	 * images folder under the fallback path is used.
	 */
	private static void createExternalStoragePublicDirectory() throws NoExternalStorageException{
		if(mGetExternalStoragePublicDirectory==null){
			DIR_DATA_IMAGES = mInstance.DIR_DATA_OLD+DIR_DATA_IMAGES_NAME+"/";
			File f = new File(DIR_DATA_IMAGES);
			f.mkdirs();
		}else{
			
			File imagesData = null;
			try {
				Field images = Environment.class.getField("DIRECTORY_PICTURES");
				mGetExternalStoragePublicDirectoryArgs[0] = images.get(null);
				imagesData = (File)mGetExternalStoragePublicDirectory.invoke(null,mGetExternalStoragePublicDirectoryArgs);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				throw new NoExternalStorageException();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			if(imagesData==null)
				throw new NoExternalStorageException();
			imagesData.mkdirs();
			DIR_DATA_IMAGES = imagesData.getAbsolutePath()+"/";
		}
	}
	
	/**
	 * Each cache getter builds all six cache paths on first need, so one call fills the others
	 * too.
	 */
	public static String getAudioCacheDir() throws NoExternalStorageException{
		if(DIR_CACHE_AUDIO==null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_AUDIO;
	}
	
	public static String getVideoCacheDir() throws NoExternalStorageException{
		if(DIR_CACHE_VIDEO==null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_VIDEO;
	}
	
	public static String getThumbnailsCacheDir() throws NoExternalStorageException{
		if(DIR_CACHE_THUMBNAILS==null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_THUMBNAILS;
	}
	
	public static String getImagesCacheDir() throws NoExternalStorageException{
		if(DIR_CACHE_IMAGES==null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_IMAGES;
	}
	
	public static String getAvatarsCacheDir() throws NoExternalStorageException{
		if(DIR_CACHE_AVATARS==null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_AVATARS;
	}
	
	/**
	 * Uses the public pictures path rather than the cache.
	 */
	public static String getImagesDataDir() throws NoExternalStorageException{
		if(DIR_DATA_IMAGES==null){
			createExternalStoragePublicDirectory();
		}
		return DIR_DATA_IMAGES;
	}
	
	public static String getPendingUploadsCacheDir() throws NoExternalStorageException{
		if(DIR_CACHE_PENDING_UPLOADS==null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_PENDING_UPLOADS;
	}

	/**
	 * Resolved once; the first call may also move the database file.
	 */
	public static String getExternalStorageDatabaseDir() throws NoExternalStorageException {
		if(DIR_DATA==null)
			createExternalStoragePrivateDirectory();
		return DIR_DATA;
	}
	
	/**
	 * Fallback branch: mkdirs on each folder path plus the .nomedia name creates the cache folder
	 * together with a .nomedia entry inside it. Platform branch: getExternalCacheDir, where null
	 * raises NoExternalStorageException; otherwise each type gets a subfolder holding a .nomedia
	 * file.
	 */
	private static void createExternalStorageCacheDirectory() throws NoExternalStorageException {
		
		
		if(mGetExternalCacheDir==null){
			DIR_CACHE_AUDIO = mInstance.DIR_DATA_OLD+DIR_CACHE_AUDIO_NAME +"/";
			File f = new File(DIR_CACHE_AUDIO+NOMEDIA);
			f.mkdirs();
			
			DIR_CACHE_VIDEO = mInstance.DIR_DATA_OLD+DIR_CACHE_VIDEO_NAME +"/";
			File f1 = new File(DIR_CACHE_VIDEO+NOMEDIA);
			f1.mkdirs();
			
			DIR_CACHE_AVATARS = mInstance.DIR_DATA_OLD+DIR_CACHE_AVATARS_NAME +"/";
			File f2 = new File(DIR_CACHE_AVATARS+NOMEDIA);
			f2.mkdirs();
			
			DIR_CACHE_IMAGES = mInstance.DIR_DATA_OLD+DIR_CACHE_IMAGES_NAME +"/";
			File f3 = new File(DIR_CACHE_IMAGES+NOMEDIA);
			f3.mkdirs();
			
			DIR_CACHE_THUMBNAILS = mInstance.DIR_DATA_OLD+DIR_CACHE_THUMBNAILS_NAME +"/";
			File f4 = new File(DIR_CACHE_THUMBNAILS+NOMEDIA);
			f4.mkdirs();
			
			DIR_CACHE_PENDING_UPLOADS = mInstance.DIR_DATA_OLD+DIR_CACHE_PENDING_UPLOADS_NAME +"/";
			File f5 = new File(DIR_CACHE_PENDING_UPLOADS+NOMEDIA);
			f5.mkdirs();
		}else{
			File cacheDir = null;
			try {
				cacheDir = (File)mGetExternalCacheDir.invoke(mInstance,(Object[])null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			if(cacheDir==null)
				throw new NoExternalStorageException();
			
			DIR_CACHE_AUDIO = createExternalStorageCacheDirectory(cacheDir,DIR_CACHE_AUDIO_NAME)+"/";
			DIR_CACHE_VIDEO = createExternalStorageCacheDirectory(cacheDir,DIR_CACHE_VIDEO_NAME)+"/";
			DIR_CACHE_AVATARS = createExternalStorageCacheDirectory(cacheDir,DIR_CACHE_AVATARS_NAME)+"/";
			DIR_CACHE_IMAGES = createExternalStorageCacheDirectory(cacheDir,DIR_CACHE_IMAGES_NAME)+"/";
			DIR_CACHE_THUMBNAILS = createExternalStorageCacheDirectory(cacheDir,DIR_CACHE_THUMBNAILS_NAME)+"/";
			DIR_CACHE_PENDING_UPLOADS = createExternalStorageCacheDirectory(cacheDir,DIR_CACHE_PENDING_UPLOADS_NAME)+"/";
		}
			
	}

	/**
	 * Returns the absolute path without a trailing slash, which callers add. createNewFile returns
	 * false when .nomedia already exists, leaving it as is.
	 */
	private static String createExternalStorageCacheDirectory(File cacheDir, String type) {
		File cachePath = new File(cacheDir.getAbsolutePath()+"/" +type+"/");
		cachePath.mkdirs();
		File f = new File(cachePath,NOMEDIA);
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cachePath.getAbsolutePath();
	}
	
	/**
	 * On the reflective path only the context and file path are set, and the mime-type and
	 * listener slots go in as null; otherwise MediaScannerWrapper scans with the given mime type.
	 */
	public static void scanFile(File file,String mimeType){
		if(mScanFile!=null){
			Object[] args = new Object[4];
			args[0] = mInstance;
			args[1] = new String[]{file.toString()};
			try {
				mScanFile.invoke(null, args);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}else{
			MediaScannerWrapper scanner = new MediaScannerWrapper(mInstance, file.toString(), mimeType);
			scanner.scan();
		}
	}
	
	public static void acquireConnectionWakeLock(){
		try{
		getConnectionWakelock().acquire();
		}catch(Throwable t){}
	}
	
	/**
	 * Any Throwable is swallowed, for example the RuntimeException from releasing a lock that is
	 * not held.
	 */
	public static void releaseConnectionWakeLock(){
		try{
		getConnectionWakelock().release();
		}catch(Throwable t){}
	}
	
	/**
	 * One partial wake lock for the process, created on first use; it keeps the CPU running while
	 * the screen may be off. Wake locks are reference counted by default, so each acquire needs a
	 * matching release.
	 */
	private static PowerManager.WakeLock getConnectionWakelock(){
		if(mWakeLock==null){
			mWakeLock = 
				((PowerManager)getInstance().getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.brivaria.gochat.ConnectionWakeLock");
		}
		return mWakeLock;
	}

	public static HashMap<String, String> getSavedInputs() {
		return mInPutTexts;
	}

	/**
	 * Prefixes the class name with APP_NAME, which is null before onCreate.
	 */
	public static String getDebugTag(Class c) {
		return GtokApplication.APP_NAME+" "+c.getName();
	}
	
	public abstract String getFlurryAPIKey();
	
	public abstract String getHockeyAppId();
	
	public abstract void loadFonts();

	public abstract boolean hasProVersion();

	public abstract String getDBCacheDirName();
	
	public abstract String getSupportEmail();
	
}
