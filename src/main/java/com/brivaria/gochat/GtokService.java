/*
 * Runs the chat session in the background and keeps it alive while the app is logged in. It logs
 * in with retries, and it reconnects on network changes, on wake-up alarms and on a periodic
 * timer. It turns incoming messages, presence changes and file transfers into contact-list and
 * conversation entries, status-bar notifications and home-screen widget updates. It also uploads
 * and downloads media. Requests arrive as intents through onStartCommand or onStart and then
 * handleIntent, which dispatches by action to worker threads or AsyncTasks. Those threads share
 * mConnection, mContactList and mConversations, use mIsConnecting to let only one login run at a
 * time, and are stopped through interruptThreads on logout or destroy. Subclasses supply the host,
 * port and connection data that getNewConnection passes to the application.
 */
package com.brivaria.gochat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.FloatMath;
import android.util.Log;
import android.widget.Toast;

import com.brivaria.gochat.activity.FriendListActivity;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.connection.AuthenticationFailedException;
import com.brivaria.gochat.connection.ChatTools;
import com.brivaria.gochat.connection.GtokChat;
import com.brivaria.gochat.connection.GtokConnection;
import com.brivaria.gochat.connection.GtokConnectionException;
import com.brivaria.gochat.connection.GtokRoster;
import com.brivaria.gochat.connection.IncorrectPasswordException;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.ConversationCollection;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.gochat.message.RawMessage;
import com.brivaria.gochat.message.RawMessageSet;
import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.tools.AvatarHelper;
import com.brivaria.gochat.tools.CacheHelper;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.tools.ThumbnailHelper;
import com.brivaria.gochat.tools.UploadFailedException;
import com.brivaria.gochat.update.UploadCompleted;
import com.brivaria.gochat.update.UploadUpdate;
import com.brivaria.gochat.tools.ContentResolverTools;
import com.brivaria.tools.ImageHelper;
import com.brivaria.tools.JavaTools;
import com.brivaria.tools.StoppableThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GtokService extends Service {

	private static final String TAG = GtokApplication.getDebugTag(GtokService.class);

	/**
	 * Byte limit above which getImageUploadData decodes a photo with a sample size instead of at
	 * full resolution; 400 * 1024 is 409600 bytes.
	 */
	public static final long MAX_PHOTO_SIZE = 400 * 1024;

	/**
	 * Action strings are prefixed with the application package. handleIntent handles the login,
	 * reconnect, keep-alive, logout, upload and download actions. UpdateReceiver handles the
	 * notification, status and widget actions, and the alarm receivers handle the two reconnect
	 * alarms. The remaining actions are only broadcast outward for activities to observe.
	 */
	public static final String ACTION_SEND_BUZZ = GtokApplication.PACKAGE_NAME + ".ACTION_SEND_BUZZ";

	public static final String ACTION_INCORRECT_PASSWORD = GtokApplication.PACKAGE_NAME
			+ ".ACTION_INCORRECT_PASSWORD";

	public static final String ACTION_UPDATE_LIST = GtokApplication.PACKAGE_NAME + ".ACTION_UPDATE_LIST";

	public static final String ACTION_UPDATE_HEADER = GtokApplication.PACKAGE_NAME
			+ ".ACTION_UPDATE_HEADER";

	public static final String ACTION_UPDATE_CHAT = GtokApplication.PACKAGE_NAME + ".ACTION_UPDATE_CHAT";

	public static final String ACTION_REMOVE_NOTIFICATIONS = GtokApplication.PACKAGE_NAME
			+ ".ACTION_REMOVE_NOTIFICATIONS";

	public static final String ACTION_REMOVE_FAVORITE_NOTIFICATIONS = GtokApplication.PACKAGE_NAME
			+ ".ACTION_REMOVE_FAVORITE_NOTIFICATIONS";

	public static final String ACTION_NEW_STATUS = GtokApplication.PACKAGE_NAME + ".ACTION_NEW_STATUS";

	public static final String ACTION_CONNECTION_LOST = GtokApplication.PACKAGE_NAME
			+ ".ACTION_CONNECTION_LOST";

	public static final String ACTION_RECONNECTION_SUCCESSFUL = GtokApplication.PACKAGE_NAME
			+ ".ACTION_RECONNECTION_SUCCESSFUL";

	public static final String ACTION_RECONNECTION_IN_PROGRESS = GtokApplication.PACKAGE_NAME
			+ ".ACTION_RECONNECTION_IN_PROGRESS";

	public static final String ACTION_RECONNECT = GtokApplication.PACKAGE_NAME + ".ACTION_RECONNECT";

	public static final String ACTION_RECONNECT_FAILOVER = GtokApplication.PACKAGE_NAME
			+ ".ACTION_RECONNECT_FAILOVER";

	public static final String ACTION_CONTACT_WRITING = GtokApplication.PACKAGE_NAME
			+ ".ACTION_CONTACT_WRITING";

	public static final String ACTION_LOGIN = GtokApplication.PACKAGE_NAME + ".ACTION_LOGIN";

	public static final String ACTION_GTOK_INIT = GtokApplication.PACKAGE_NAME
			+ ".ACTION_GTOK_INIT";

	public static final String ACTION_CONNECTION_FAILED = GtokApplication.PACKAGE_NAME
			+ ".ACTION_CONNECTION_FAILED";

	public static final String ACTION_LOGOUT = GtokApplication.PACKAGE_NAME + ".ACTION_LOGOUT";

	public static final String ACTION_FRIEND_REQUEST = GtokApplication.PACKAGE_NAME
			+ ".ACTION_FRIEND_REQUEST";

	public static final String ACTION_SEND_KEEP_ALIVE = GtokApplication.PACKAGE_NAME
			+ ".ACTION_SEND_KEEP_ALIVE";

	public static final String ACTION_WIDGET_UPDATE = GtokApplication.PACKAGE_NAME
			+ ".ACTION_WIDGET_UPDATE";

	public static final String ACTION_RECONNECT_ERROR = GtokApplication.PACKAGE_NAME
			+ ".ACTION_RECONNECT_ERROR";

	public static final String ACTION_DENY_FILE_TRANSFER = GtokApplication.PACKAGE_NAME
			+ ".ACTION_DENY_FILE_TRANSFER";

	public static final String ACTION_ACCEPT_FILE_TRANSFER = GtokApplication.PACKAGE_NAME
			+ ".ACTION_ACCEPT_FILE_TRANSFER";

	/**
	 * The string value here ends in ACTION_TRANSFER_COMPLETED, not in the constant's own name, so
	 * receivers must filter on this constant rather than rebuild the string.
	 */
	public static final String ACTION_FILE_TRANSFER_COMPLETED = GtokApplication.PACKAGE_NAME
			+ ".ACTION_TRANSFER_COMPLETED";

	public static final String ACTION_FILE_TRANSFER_PROGRESS = GtokApplication.PACKAGE_NAME
			+ ".ACTION_TRANSFER_PROGRESS";

	public static final String ACTION_FILE_TRANSFER_INIT = GtokApplication.PACKAGE_NAME
			+ ".ACTION_TRANSFER_INIT";

	/**
	 * The value's suffix is ACTION_UPLOAD_ERROR, in a different order from the constant name.
	 * sendUploadErrorBroadcast sends it with the failed uri as EXTRA_URI_STRING when there is one.
	 */
	public static final String ACTION_ERROR_UPLOAD = GtokApplication.PACKAGE_NAME
			+ ".ACTION_UPLOAD_ERROR";

	public static final String ACTION_UPLOAD_IMAGE = GtokApplication.PACKAGE_NAME
			+ ".ACTION_UPLOAD_IMAGE";

	public static final String ACTION_UPLOAD_VIDEO = GtokApplication.PACKAGE_NAME
			+ ".ACTION_UPLOAD_VIDEO";

	public static final String ACTION_UPLOAD_AUDIO = GtokApplication.PACKAGE_NAME
			+ ".ACTION_UPLOAD_AUDIO";

	public static final String ACTION_UPLOAD_COMPLETED = GtokApplication.PACKAGE_NAME
			+ ".ACTION_UPLOAD_COMPLETED";

	public static final String ACTION_DOWNLOAD_IMAGE = GtokApplication.PACKAGE_NAME
			+ ".ACTION_DOWNLOAD_IMAGE";

	/**
	 * The value ends in QUEUED_MESSAGES_SENT with no ACTION_ prefix; senders and listeners must
	 * both use this constant.
	 */
	public static final String ACTION_QUEUED_MESSAGES_SENT = GtokApplication.PACKAGE_NAME
			+ ".QUEUED_MESSAGES_SENT";

	/**
	 * Some extra keys carry the package prefix and others are short plain names, so intent
	 * builders must use the constants rather than literal strings.
	 */
	public static final String EXTRA_MESSAGE = GtokApplication.PACKAGE_NAME + ".EXTRA_MESSAGE";

	public static final String EXTRA_ERASE_DATA = GtokApplication.PACKAGE_NAME + ".EXTRA_ERASE_DATA";

	public static final String EXTRA_URI_STRING = GtokApplication.PACKAGE_NAME + ".EXTRA_URI_STRING";

	public static final String ACTION_PERIODIC_RECONNECT = GtokApplication.PACKAGE_NAME
			+ ".ACTION_PERIODIC_RECONNECT";

	public static final String EXTRA_ID_ARRAY = "id_array";

	public static final String EXTRA_IS_THUMBNAIL = "is_thumbnail";

	public static final String EXTRA_FORCE_UPDATE = "force_update";

	public static final String EXTRA_CONN_TYPE = "conn_type";

	public static final String EXTRA_SAVE = "save";

	public static final String EXTRA_DURATION = GtokApplication.PACKAGE_NAME + ".DURATION";

	public static final String EXTRA_RETRY = GtokApplication.PACKAGE_NAME + ".RETRY";

	public static final String EXTRA_FILE_ID = "file_id";

	public static final String EXTRA_ID = "id";

	public static final String EXTRA_CMD = "cmd";

	public static final String EXTRA_CMD_LAST_EVENT = "cmd_last_event";

	public static final String EXTRA_CMD_UPDATE_ALL = "cmd_update_all";

	public static final String EXTRA_COMPOSING = "composing";

	/**
	 * Throttle window for the widget-update methods. An optimized update, or one made while a
	 * follow-up is scheduled, is dropped if the last update was at most 3000 ms ago.
	 */
	private static final long MIN_TIME_WIDGET_UPDATE = 3000; // 3 segundos

	/**
	 * notificarOnlineOptimized raises a favorite-online notification for the same contact id at
	 * most once per 600000 ms, even if the contact goes offline and online again inside that
	 * window.
	 */
	private static final long MIN_TIME_OFFLINE_ONLINE = 600000; // 10 minutos

	/**
	 * onNewMessageReceived stamps the last-received time this many milliseconds in the past. The
	 * next getMessagesSince fetch then overlaps live delivery by 5 seconds instead of leaving a
	 * gap.
	 */
	public static final long MAX_DELAY_MESSAGE_DELIVERY = 5000;

	/**
	 * In processRawMessages, a conversation whose newest message is more than 3600000 ms old is
	 * only written to the log. It is not added to the visible contact and conversation lists.
	 */
	private static final long MIN_TIME_ADD_MESSAGES_FIRST_INBOX = 3600000; // One hour

	/**
	 * After a reconnect, an incoming message whose text is already in the received queue is added
	 * again only if it is more than 20000 ms newer than the previous fetch cutoff.
	 */
	private static final long MESSAGE_ASSUMED_AS_NEW_THRESHOLD = 20000;

	/**
	 * Minimum spacing between favorite-online notifications; the delay posted by
	 * notificarOnlineOptimized is this value minus the time since the last one.
	 */
	private static final int MIN_TIME_NOTIF_INTERVAL = 3000;

	/**
	 * Number of attempts login makes. A connection failure waits 3 s before the next attempt,
	 * except after the last one, which falls through to the final GtokConnectionException.
	 */
	private static final int MAX_NUM_RETRIES = 4;

	public static final String PREFS_NEW_MESSAGES = "newMessages";

	public static final String PREFS_AUTHENTICATED = "auth";

	public static final String PREFS_NUM_CONVERS = "numConvers";

	public static final String PREFS_CONVER_OPEN = "openConver";

	// Tipos de notificacion

	public static final byte NOTIF_MESSAGE_ID = 1;

	public static final byte NOTIF_FAVORITE_ID = 2;

	public static final byte NOTIF_FAVORITE_OFFLINE_ID = 3;

	/**
	 * Id of the foreground notification passed to startForeground by startGtokForeground.
	 */
	public static final byte NOTIF_SERVICE_ID = 4;

	public static final byte NOTIF_ID_MESSAGE_MIN = 10;

	// Vibrate pattern

	private static final long[] VIBRATE_PATTERN = { 200, 200 };

	// Images upload status

	public static final byte UPLOAD_COMPLETED = 0;

	/**
	 * UPLOAD_COMPLETED, UPLOAD_FAILED and UPLOAD_IN_PROGRESS are the values returned by
	 * getUploadStatus.
	 */
	public static final byte UPLOAD_FAILED = 1;

	public static final byte UPLOAD_IN_PROGRESS = 2;

	// Intervalo maximo en el que se realizara la reconexion por ALARM (40 min)

	private static final long RECONNECT_MAX_INTERVAL_ALARM = 2400000;

	// Intervalo minimo en el que se realizara la reconexion por ALARM (5 min)

	private static final long RECONNECT_MIN_INTERVAL_ALARM = 300000;

	// Multiplicador del tiempo entre alarmas en caso de error de conexion

	private static final long RECONNECT_MULTIPLIER_ALARM = 3;

	// Intervalo minimo entre reconexiones

	private static final long MIN_INTERVAL_RECONNECT = 1300000;

	/**
	 * Values returned by getConnectionState. An ongoing login reports RECONNECTING even if the old
	 * connection still looks established.
	 */
	public static final byte CONNECTED = 0;

	public static final byte RECONNECTING = 1;

	public static final byte DISCONNECTED = 2;

	/**
	 * For this many milliseconds after a type-3 message, setNewMessageIndicator posts nothing;
	 * lastOwnMessageReceivedTime marks the start of the window.
	 */
	private static final long NOTIF_MESSAGES_OTHER_CLIENT_THRESHOLD = 30000;

	/**
	 * Bit flags for the widget-update methods, combined with OR; FLAG_FORCE_UPDATE |
	 * FLAG_OPTIMIZED_UPDATE is 3 and FLAG_FORCE_UPDATE | FLAG_INSTANT_UPDATE is 5.
	 */
	public static final byte FLAG_FORCE_UPDATE = 1;

	public static final byte FLAG_OPTIMIZED_UPDATE = 1 << 1;

	public static final byte FLAG_INSTANT_UPDATE = 1 << 2;

	// ********** VARIABLES ********** //

	// Informacion de aplicacion

	private GtokApplication mApplication;

	/**
	 * Created in onCreate, so it posts to the thread that created the service. Toasts, favorite
	 * notification batching, the contact-list cleanup and observer callbacks run through it.
	 */
	private Handler mHandler;

	/**
	 * Current back-off delay for the reconnect alarm. It starts at the minimum, is tripled after
	 * each failed alarm reconnect up to the maximum, and is reset on success.
	 */
	private long mAlarmReconnectTime;

	private UpdateReceiver mUpdateReceiver;

	// Alarmas

	private ReconnectAlarmReceiver mReconnectAlarmReceiver;

	/**
	 * Tracks whether onDestroy must unregister the reconnect alarm receiver.
	 */
	private boolean mIsAlarmReceiverRegistered;

	// Connectivity receiver

	private ConnectivityReceiver mConnectivityReceiver;

	// Conexion con el servicio

	private GtokConnection mConnection;

	// Lista de contactos y conversaciones del usuario

	private GtokContactList mContactList;

	private ConversationCollection mConversations;

	/**
	 * Cached host contact, filled lazily from mContactList. login replaces it after a first login,
	 * and it is the sender used for own messages.
	 */
	private Person mHost = null;

	/**
	 * Time of the last successful reconnect over a non-WiFi network. It is 0 after a WiFi
	 * reconnect, so neither reconnectFromError nor the connectivity receiver is held back by
	 * MIN_INTERVAL_RECONNECT.
	 */
	private long mLastReconnection = 0;

	// Gestor de notificaciones

	private NotificationManager mNM;

	// Conexion registrada o no

	private volatile Boolean mIsReceiverRegistered = false;

	// Con o sin sonido

	private boolean mIsSoundOn = false;

	/**
	 * Contact id whose new messages must not raise a status-bar notification; onNewMessageReceived
	 * only refreshes the widget for that contact.
	 */
	private String mIdNotificationOff = null;

	// Preferencias del usuario

	private SharedPreferences mPrefs;

	// Hilos en ejecucion

	private volatile ArrayList<StoppableThread> mRunningThreads;

	// Estado de la pantalla

	private boolean mIsScreenOn = true;

	/**
	 * Set when a widget update is requested while the screen is off. The SCREEN_ON branch of
	 * UpdateReceiver replays it as a forced instant update and clears it.
	 */
	private boolean mIsPendingWidgetUpdate = false;

	private long mLastWidgetUpdate = 0;

	/**
	 * True while sWidgetUpdateRunnable is pending. While it is set, further updates within
	 * MIN_TIME_WIDGET_UPDATE are dropped.
	 */
	private boolean mWidgetUpdateScheduled = false;

	// Descripcion y nombre de contacto del ultimo evento

	private String mLastEventName;

	private String mLastEventDescription;

	/**
	 * Contact shown by the widget as the latest event. updateAllWidgets(Person, String) appends to
	 * the description while the event stays with the same contact.
	 */
	private Person mLastEventPerson;

	/**
	 * Read and written under mWidgetAvatarLock. Setting it to false makes the next
	 * getWidgetAvatars fetch the avatar again instead of reusing mLastAvatars.
	 */
	private Boolean mUseCachedBitmap = false;

	private final Object mWidgetAvatarLock = new Object();

	private Bitmap[] mLastAvatars;

	private ThumbnailHelper mThumbnailHelper;

	/**
	 * Single-login gate. It is checked and set inside synchronized (mIsConnecting) blocks so that
	 * the test and the related application flags change together.
	 */
	private AtomicBoolean mIsConnecting = new AtomicBoolean(false);

	/**
	 * Online counters shown by the widget, changed under mNumOnlineLock and clamped at zero on
	 * decrement. login zeroes them before packets start so that presence events count everyone
	 * again.
	 */
	private int mNumContactsOnline = 0;

	private int mNumFavoritesOnline = 0;

	// Alarm

	private PeriodicReconnectAlarmReceiver mPeriodicReconnectAlarmReceiver;

	private boolean mIsPeriodicAlarmReceiverRegistered = false;

	// Image downloads and file uploads

	private DownloadImagesObservable mDownloadImagesObservable = new DownloadImagesObservable();

	/**
	 * Upload observables keyed by upload id and guarded by mUploadMapLock. An entry is removed
	 * when its upload completes or fails, and a missing entry is reported as 100% progress.
	 */
	private HashMap<String, UploadFilesObservable> mUploadFilesObservables = new HashMap<String, GtokService.UploadFilesObservable>();

	private Object mUploadMapLock = new Object();

	// Inbox sync lock

	private Object mInboxSyncLock = new Object();

	// Conversations

	private int mNumNewMessages = 0;

	/**
	 * Distinct senders in the current message notification. One sender gives a title with the
	 * contact name; more give a count title, and the avatars are composed into the large icon.
	 */
	private ArrayList<Person> mMessagesNotif = new ArrayList<Person>();

	/**
	 * Time the inbox was last fetched; -1 means no first inbox has run yet, so
	 * requestLastInboxAsync only sets the stamp.
	 */
	private long mLastMessageReceivedMillis = -1;

	/**
	 * Ids of images being downloaded. downloadImage adds to it and onPostExecute removes from it,
	 * both on the main thread, so a second request for the same id is ignored.
	 */
	private ArrayList<String> mDownloadingIds = new ArrayList<String>();

	/**
	 * Guards mIsReceiverRegistered, which login, disconnect and onDestroy all read or change for
	 * the connectivity receiver.
	 */
	private Object mRegisteredReceiverLock = new Object();

	private Object mNumOnlineLock = new Object();

	/**
	 * Endpoint supplied by the concrete service and passed to createConnectionInstance each time
	 * getNewConnection builds a connection.
	 */
	public abstract String getConnectionHostName();

	public abstract int getConnectionPort();

	public abstract String getConnectionData();
	
	// Service binding

	private final LocalBinder mBinder = new LocalBinder();

	/**
	 * Binder for clients in the same process; they cast the IBinder from onBind to LocalBinder and
	 * call getService to reach the service directly.
	 */
	public class LocalBinder extends Binder {

		public GtokService getService() {
			return GtokService.this;
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// ********** FUNCIONES ********** //

	@Override
	public void onCreate() {
		// Publishes this instance in the application's mService before registering receivers, so
		// other components can reach the service as soon as it exists.
		mApplication = GtokApplication.getInstance();
		mApplication.mService = this;
		mHandler = new Handler();
		// The reconnect alarm back-off starts at the minimum of 300000 ms, which is 5 minutes.
		mAlarmReconnectTime = RECONNECT_MIN_INTERVAL_ALARM;
		// Inicializamos el broadcastreceiver
		mUpdateReceiver = new UpdateReceiver();

		// UpdateReceiver gets the notification, status and widget actions plus screen on/off. The
		// screen state lets widget updates be deferred while the screen is off.
		IntentFilter intentFilter = new IntentFilter(ACTION_REMOVE_NOTIFICATIONS);
		intentFilter.addAction(ACTION_NEW_STATUS);
		intentFilter.addAction(ACTION_REMOVE_FAVORITE_NOTIFICATIONS);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(ACTION_WIDGET_UPDATE);
		registerReceiver(mUpdateReceiver, intentFilter);

		// Alarm receiver

		mReconnectAlarmReceiver = new ReconnectAlarmReceiver();
		registerReceiver(mReconnectAlarmReceiver, new IntentFilter(ACTION_RECONNECT));
		mIsAlarmReceiverRegistered = true;

		// Periodic alarm receiver

		mPeriodicReconnectAlarmReceiver = new PeriodicReconnectAlarmReceiver();
		registerReceiver(mPeriodicReconnectAlarmReceiver, new IntentFilter(ACTION_PERIODIC_RECONNECT));
		mIsPeriodicAlarmReceiverRegistered = true;

		// Levantamos la informacion de usuario

		mPrefs = getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);

		// Inicializamos la variable estado de conexion

		mIsReceiverRegistered = false;

		// The connectivity receiver is only created here. login registers it after a successful
		// connection, so network changes before the first login trigger no reconnect.
		mConnectivityReceiver = new ConnectivityReceiver();

		// Inicializamos el gestor de notificaciones

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Inicializamos la lista de hilos en ejecucion

		mRunningThreads = new ArrayList<StoppableThread>();

		// Inicializamos el helper de thumbnails

		mThumbnailHelper = new ThumbnailHelper(this);

		// Inicializamos el helper de avatares

		mApplication.avatarHelper = new AvatarHelper(this);

		// mFavoritesNotif is not initialised at its declaration; deleteFavoritesIndicator,
		// notificarOnlineOptimized and getConnectedFavorites depend on this assignment.
		mFavoritesNotif = new ArrayList<Person>();

		super.onCreate();
	}

	// ********** METODOS AUXILIARES ********** //

	/**
	 * 
	 * @return En caso de doble notificacion, se devuelve el id de la notificacion que saltara
	 */

	public synchronized String getIdNotificationOff() {
		// Returns the contact id set by setNotifications. onNewMessageReceived compares it with
		// the sender to skip the status-bar notification for that contact.
		return mIdNotificationOff;
	}

	/**
	 * Devuelve el valor del sonido
	 * 
	 * @return Si las notificaciones tienen sonido
	 */

	public synchronized boolean getIsSoundOn() {
		return mIsSoundOn;
	}

	/**
	 * @return the mThumbnailHelper
	 */
	public ThumbnailHelper getThumbnailHelper() {
		return mThumbnailHelper;
	}

	/**
	 * 
	 * @return Devuelve si esta autenticado o no
	 */

	public boolean isAuthenticated() {
		return mApplication.authenticated;
	}

	/**
	 * 
	 * @return Estado de la conexion
	 */

	private boolean isConnectionEstablished() {
		// Both checks are needed: a socket can be connected before authentication finishes, and
		// only the pair counts as a usable session.
		return mConnection != null && mConnection.isConnectedChat() && mConnection.isAuthenticatedChat();
	}

	/**
	 * Se activan y desactivan las notificaciones con sonido
	 * 
	 */

	public void setNotificationSound(boolean on) {
		mIsSoundOn = on;
	}

	/**
	 * Funcion auxiliar donde se enviara a la peticion de con quien se enviaran las notificaciones. Esto
	 * permite evitar la doble notificacion
	 * 
	 * @param idOff
	 */

	public void setNotifications(String idOff) {
		mIdNotificationOff = idOff;
	}

	/**
	 * Called on every start request, so the service stays in the foreground with a notification
	 * that opens the friend list activity.
	 */
	private void startGtokForeground() {
		Intent notificationIntent = new Intent(this, mApplication.getFriendListActivityClass());
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
		notification.setSmallIcon(R.drawable.gochat_stat_gochat)
				.setTicker(getResources().getString(R.string.foreground_service_started))
				.setContentTitle(getResources().getString(R.string.gochat_service))
				.setContentText(getResources().getString(R.string.click_to_open))
				.setContentIntent(pendingIntent);

		Notification noti;

		// If the compat builder throws on this platform, getNotificationCompat builds an
		// equivalent notification through the older Notification API.
		try {
			noti = notification.build();
		} catch (Throwable t) {
			t.printStackTrace();
			noti = getNotificationCompat(R.drawable.gochat_stat_gochat,
					getResources().getString(R.string.foreground_service_started),
					getResources().getString(R.string.gochat_service), getResources().getString(
							R.string.click_to_open), pendingIntent);
		}

		startForeground(NOTIF_SERVICE_ID, noti);
	}

	/**
	 * Fallback that fills a bare Notification with setLatestEventInfo, ticker and icon, for when
	 * NotificationCompat.Builder.build throws.
	 */
	@SuppressWarnings("deprecation")
	private Notification getNotificationCompat(int icon, String tickerText, String contentTitle,
			String contentText, PendingIntent contentIntent) {
		Notification noti = new Notification();
		noti.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		noti.tickerText = tickerText;
		noti.icon = icon;
		return noti;
	}

	/**
	 * Handles start requests on older platform versions
	 */

	@Override
	public void onStart(Intent intent, int startId) {
		startGtokForeground();
		handleIntent(intent);
	}

	/**
	 * A null intent starts a reconnect only when a session was authenticated; otherwise it and
	 * intents without an action are ignored.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			if (mApplication.authenticated) {
				reconnectAlarm();
			}
			return;
		}

		String action = intent.getAction();

		if (action == null) {
			return;
		}

		if (action.equals(ACTION_SEND_KEEP_ALIVE)) {
			sendKeepAlive();
		} else if (action.equals(ACTION_RECONNECT_FAILOVER)) {
			// The failover reconnect takes its network type from EXTRA_CONN_TYPE and defaults to
			// WiFi. reconnect uses that type to decide whether the next reconnect is throttled.
			reconnect(intent.getIntExtra(EXTRA_CONN_TYPE, ConnectivityManager.TYPE_WIFI));
		} else if (action.equals(ACTION_RECONNECT)) {
			reconnectAlarm();
		} else if (action.equals(ACTION_LOGIN)) {

			// A login request that arrives during another login is dropped here; login makes the
			// same check again under the lock.
			synchronized (mIsConnecting) {
				if (mIsConnecting.get()) {
					return;
				}
			}

			// Setting shouldReconnect lets ConnectivityReceiver act on network changes from now
			// on.
			GtokApplication.shouldReconnect = true;
			initLogin();

		} else if (action.equals(ACTION_RECONNECT_ERROR)) {

			synchronized (mIsConnecting) {
				if (mIsConnecting.get()) {
					return;
				}
			}

			reconnectFromError();

		} else if (action.equals(ACTION_LOGOUT)) {
			initLogout();
		} else if (action.equals(ACTION_UPLOAD_IMAGE)) {
			// The upload actions read the target uri from the intent data and take receivers,
			// text, erase flag, upload id and retry or duration from the extras.
			uploadImage(intent.getData(), intent.getStringArrayListExtra(EXTRA_ID_ARRAY),
					intent.getStringExtra(EXTRA_MESSAGE), intent.getBooleanExtra(EXTRA_ERASE_DATA, false),
					intent.getStringExtra(EXTRA_FILE_ID), intent.getBooleanExtra(EXTRA_RETRY, false));

		} else if (action.equals(ACTION_UPLOAD_VIDEO)) {
			uploadVideo(intent.getData(), intent.getStringArrayListExtra(EXTRA_ID_ARRAY),
					intent.getStringExtra(EXTRA_MESSAGE), intent.getBooleanExtra(EXTRA_ERASE_DATA, false),
					intent.getStringExtra(EXTRA_FILE_ID), intent.getIntExtra(EXTRA_DURATION, -1));
		} else if (action.equals(ACTION_UPLOAD_AUDIO)) {
			uploadAudio(intent.getData(), intent.getStringArrayListExtra(EXTRA_ID_ARRAY),
					intent.getStringExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_FILE_ID),
					intent.getIntExtra(EXTRA_DURATION, -1));
		} else if (action.equals(ACTION_DOWNLOAD_IMAGE)) {
			downloadImage(intent.getStringExtra(EXTRA_ID), intent.getBooleanExtra(EXTRA_SAVE, false),
					intent.getBooleanExtra(EXTRA_IS_THUMBNAIL, false));
		}
	}

	private void initLogout() {
		// disconnect saves data and closes the connection, so it runs on its own thread; any
		// exception from it is ignored.
		Thread th = new Thread() {
			@Override
			public void run() {
				try {
					disconnect();
				} catch (Exception e) {
				}
			}
		};

		th.start();
	}

	/**
	 * Sends a keep-alive through the current connection
	 * 
	 */

	private void sendKeepAlive() {

		// The null check runs on the worker thread at execution time, because freeSingletons may
		// have cleared mConnection since the request was posted.
		GtokApplication.getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				if (mConnection != null) { // The connection may have been closed
					try {
						mConnection.sendKeepAlive();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Outcomes of the first login: success with an authenticated session broadcasts
	 * ACTION_GTOK_INIT. AuthenticationFailed only reports a connection error. IncorrectPassword
	 * disconnects and broadcasts ACTION_INCORRECT_PASSWORD. Connection and other errors fall
	 * through to the error report, a login-error report when a network is up, and a disconnect.
	 */
	private void initLogin() {
		StoppableThread th = new StoppableThread() {
			@Override
			public void run() {
				try {
					GtokApplication.acquireConnectionWakeLock();
					login();
					// stop is set by interruptThreads during logout or destroy; a thread that
					// finds it set returns without broadcasting or changing state.
					if (stop) return;
					if (mApplication.authenticated) {
						sendBroadcast(new Intent(ACTION_GTOK_INIT));
						return;
					} else {
						return;
					}
				} catch (GtokConnectionException e) {
					if (stop) return;
					DebugLog.addLog("GtokConnectionException in login");
					e.printStackTrace();
				} catch (AuthenticationFailedException e) {
					if (stop) return;
					DebugLog.addLog("AuthenticationFailed exception");
					e.printStackTrace();
					onConnectionError();
					return;
				} catch (IncorrectPasswordException e) {

					if (stop) return;

					DebugLog.addLog("IncorrectPassword exception");

					try {
						if (!mApplication.authenticated && !stop) {
							disconnect();
						}
					} catch (Exception e1) {
					}

					sendBroadcast(new Intent(ACTION_INCORRECT_PASSWORD));
					return;
				} catch (Exception e) {
					if (stop) return;
					e.printStackTrace();
					try {
						DebugLog.addLog("Exception in login: " + e.getStackTrace()[0]);
					} catch (Exception e1) {
					}
				} finally {
					// The finally block runs before the code after the try, so the wake lock is
					// released and the thread unregistered before onConnectionError and the
					// disconnect below.
					GtokApplication.releaseConnectionWakeLock();
					removeRunningThread(this);
				}

				onConnectionError();

				// authenticated is still false only when no login completed. Then the network is
				// checked so that a login-error report is sent only when a connection was actually
				// available.
				if (!mApplication.authenticated) {
					try {
						ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = cm.getActiveNetworkInfo();
						if (netInfo != null && netInfo.isConnected()) {
							Report.loginError(mApplication.uid);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						if (!stop) {
							disconnect();
						}
					} catch (Exception ex) {
					}
				}
			}
		};

		addRunningThread(th);
		th.start();
	}

	/**
	 * Envia mensaje de reconexion
	 * 
	 */

	private void sendReconnectingMessage() {
		if (GtokApplication.shouldDisplayError) {
			sendBroadcast(new Intent(ACTION_RECONNECTION_IN_PROGRESS));
		}
	}

	/**
	 * Notifica un error de conexion
	 * 
	 */

	public void onConnectionError() {
		// Any connection error stops the periodic reconnect. A session that never authenticated
		// broadcasts ACTION_CONNECTION_FAILED, and an established one broadcasts
		// ACTION_CONNECTION_LOST only when shouldDisplayError is set.
		mApplication.stopReconnectPeriodic();

		if (GtokApplication.shouldDisplayError || !mApplication.authenticated) {
			if (!mApplication.authenticated) {
				sendBroadcast(new Intent(ACTION_CONNECTION_FAILED));
			} else {
				sendBroadcast(new Intent(ACTION_CONNECTION_LOST));
			}
		}
	}

	/**
	 * Fors to handling the intents that comes to the service
	 */

	@Override
	public int onStartCommand(Intent argIntent, int argFlags, int argStartId) {

		startGtokForeground();

		handleIntent(argIntent);
		// START_NOT_STICKY: if the process is killed, the service is not recreated until someone
		// sends another intent.
		return START_NOT_STICKY;
	}

	/**
	 * Reconecta cuando salta la alarma de reconexion
	 * 
	 */

	public void reconnectAlarm() {
		// Back-off trace: the first failure sets the alarm at 300000 ms, then triples the delay to
		// 900000. The next failure sets the alarm at 900000 and computes 2700000, which is capped
		// to 2400000. A successful login resets the delay to 300000.
		if (mApplication.authenticated) { // Avoid reconnection if service has been shutdown or if
											// application has logged out

			DebugLog.addLog("Starting reconnect from alarm");
			final StoppableThread th = new StoppableThread() {
				@Override
				public void run() {
					try {
						GtokApplication.acquireConnectionWakeLock();
						DebugLog.addLog("Wakelock acquired");
						login();

						if (stop) return;

						DebugLog.addLog("Login OK");

						mAlarmReconnectTime = RECONNECT_MIN_INTERVAL_ALARM;
						return;

					} catch (GtokConnectionException e) {

						if (stop) return;

						DebugLog.addLog("GtokConnectionException in login, setting reconnect alarm");
						// setReconnectAlarm reads mAlarmReconnectTime before the multiplication
						// below, so each alarm uses the delay from before this failure.
						setReconnectAlarm();
						mAlarmReconnectTime = (mAlarmReconnectTime * RECONNECT_MULTIPLIER_ALARM);

						if (mAlarmReconnectTime > RECONNECT_MAX_INTERVAL_ALARM) {
							mAlarmReconnectTime = RECONNECT_MAX_INTERVAL_ALARM;
						}

					} catch (AuthenticationFailedException e) {

						if (stop) return;

						DebugLog.addLog("AuthenticationFailed exception");

					} catch (IncorrectPasswordException e) {

						if (stop) return;

						DebugLog.addLog("IncorrectPassword exception");
						sendBroadcast(new Intent(ACTION_INCORRECT_PASSWORD));
						return;
					} catch (Throwable e) {
						if (stop) return;
					} finally {
						DebugLog.addLog("Wakelock released");
						GtokApplication.releaseConnectionWakeLock();
						removeRunningThread(this);
					}

					onConnectionError();
				}
			};

			addRunningThread(th);
			th.start();
		}
	}

	/**
	 * Add a thread to the running thread list
	 * 
	 * @param th
	 */

	public void addRunningThread(StoppableThread th) {
		// Registering the thread lets interruptThreads set its stop flag and interrupt it when the
		// session ends.
		synchronized (mRunningThreads) {
			mRunningThreads.add(th);
		}
	}

	public void removeRunningThread(StoppableThread th) {
		synchronized (mRunningThreads) {
			mRunningThreads.remove(th);
		}
	}

	/**
	 * Modifica la conexion actual a los servicios
	 * 
	 * @param argConnection
	 *            Nueva conexion que estamos utilizando
	 * 
	 */

	public void setConnection(GtokConnection argConnection) {
		mConnection = argConnection;
	}

	/**
	 * Rellena directamente los contactos conectados
	 * 
	 * @param argContactList
	 *            La lista de contactos a asignar
	 * 
	 */

	public void setContactList(GtokContactList argContactList) {
		synchronized (this) {
			mContactList = argContactList;
		}
	}

	/**
	 * Rellena directamente la lista de conversaciones
	 * 
	 * @param argConversations
	 *            Lista de conversaciones a fijar
	 * 
	 */

	public void setConversations(ConversationCollection argConversations) {
		mConversations = argConversations;
	}

	@Override
	public void onDestroy() {
		// The connectivity receiver is unregistered only if login registered it, because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		unregisterReceiver(mUpdateReceiver);
		synchronized (mRegisteredReceiverLock) {
			if (mIsReceiverRegistered) {
				unregisterReceiver(mConnectivityReceiver);
			}
		}

		if (mIsAlarmReceiverRegistered) {
			unregisterReceiver(mReconnectAlarmReceiver);
		}

		if (mIsPeriodicAlarmReceiverRegistered) {
			unregisterReceiver(mPeriodicReconnectAlarmReceiver);
		}

		interruptThreads();

		super.onDestroy();
	}

	public void freeSingletons() {
		// The application state is reset first, and then the three references are cleared under
		// the service monitor, which is the same lock that processRawMessages and the synchronized
		// handlers hold while they use them.
		mApplication.resetApplicationState();
		synchronized (this) {
			mContactList = null;
			mConversations = null;
			mConnection = null;
		}
	}

	/**
	 * Clears the sender list and counter, then cancels every notification this app posted through
	 * mNM, not only the message notification.
	 */
	public void deleteMessageIndicator() {
		if (mMessagesNotif != null) {
			mMessagesNotif.clear();
		}
		mNumNewMessages = 0;

		if (mNM != null) {
			mNM.cancelAll();
		}
	}

	public void deleteFavoritesIndicator() {
		// Clearing the favorites list restarts the notification count and the name list for the
		// next favorite-online notification.
		mFavoritesNotif.clear();
		mNM.cancel(NOTIF_FAVORITE_ID);
	}

	/**
	 * Runs on the receiver thread, so a Toast can be shown directly. The header-refresh broadcast
	 * is sent only if the connection accepted the new state.
	 */
	private void setNewStatus(int status) {
		if (mHost == null) {
			mHost = mContactList.getHost();
		}

		try {
			mConnection.setState(status);
		} catch (GtokConnectionException e) {
			Toast.makeText(this, R.string.error_could_not_complete_operation, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intentSend = new Intent();
		intentSend.setAction(ACTION_UPDATE_HEADER);
		sendBroadcast(intentSend);
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so AlarmManager replaces
	 * any earlier reconnect alarm instead of adding another. RTC_WAKEUP wakes the device when the
	 * alarm fires.
	 */
	private void setReconnectAlarm() {

		Intent i = new Intent(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mAlarmReconnectTime, pi);

	}

	/**
	 * Fors to create a new chat room asociated with a new conversation into the conversation collection
	 * 
	 * @param argReceiver
	 *            Destinatario de la conversacion
	 * 
	 */

	public ConversationBuffer createChatRoom(Person argReceiver) {
		return createChatRoom(argReceiver, true, true);
	}

	public ConversationBuffer createChatRoom(Person argReceiver, boolean loadLog, boolean async) {
		// getNewChat returns null when the connection cannot open a chat; the buffer then has no
		// chat until sendMessage or an incoming message sets one.
		ConversationBuffer conv = new ConversationBuffer(getNewChat(argReceiver), this);
		mApplication.getConversationCollectionInstance().put(argReceiver, conv, loadLog, async);
		return conv;
	}

	/**
	 * The group uses the chat id as its id and is added to the conversation collection and the
	 * contact list, so it appears like any contact.
	 */
	public void createChatRoom(ArrayList<Person> members, GtokChat chat) {
		ConversationBuffer conv = new ConversationBuffer(chat, this);
		String idGroup = chat.getId();
		Group group = new Group(idGroup, members);
		mApplication.getConversationCollectionInstance().put(group, conv, true);
		mContactList.add(group);
	}

	public void getNewMessages(ConversationCollection argConvers) {
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Intenta reconectar con el servicio pasadas las condiciones establecidas
	 * 
	 * @param typeConnection
	 *            The type of connection
	 * 
	 */

	public void reconnect(final int typeConnection) {
		if (mApplication.authenticated) {
			DebugLog.addLog("Reconnecting");
			final StoppableThread th = new StoppableThread() {
				@Override
				public void run() {

					GtokApplication.acquireConnectionWakeLock();
					DebugLog.addLog("Wakelock acquired");

					try {
						login();

						if (stop) return;

						DebugLog.addLog("Login OK");

						if (typeConnection == ConnectivityManager.TYPE_WIFI) {
							mLastReconnection = 0;
						} else {
							mLastReconnection = Calendar.getInstance().getTimeInMillis();
						}

						return;
					} catch (GtokConnectionException e) {

						if (stop) return;

						DebugLog.addLog("GtokConnectionException in login, " + "setting reconnect alarm...");

						setReconnectAlarm();
					} catch (AuthenticationFailedException e) {

						if (stop) return;

						DebugLog.addLog("Authentication exception");

					} catch (IncorrectPasswordException e) {

						if (stop) return;

						DebugLog.addLog("IncorrectPassword exception");
						sendBroadcast(new Intent(ACTION_INCORRECT_PASSWORD));
						return;

					} catch (Throwable e) {
						if (stop) return;
					} finally {
						removeRunningThread(this);
						GtokApplication.releaseConnectionWakeLock();
						DebugLog.addLog("Wakelock released");
					}

					onConnectionError();
				}
			};
			addRunningThread(th);
			th.start();
		}
	}

	public void reconnectFromError() {
		if (mApplication.authenticated) {
			DebugLog.addLog("Reconnecting from error");
			// Example: a mobile reconnect 600000 ms ago is under the 1300000 ms minimum, so this
			// request only logs and does nothing.
			if (Calendar.getInstance().getTimeInMillis() - mLastReconnection < MIN_INTERVAL_RECONNECT) {
				DebugLog.addLog("Reconnect not necessary (too early)");
			} else {
				final StoppableThread th = new StoppableThread() {
					@Override
					public void run() {

						GtokApplication.acquireConnectionWakeLock();
						DebugLog.addLog("Wakelock acquired");

						try {
							login();

							if (stop) return;

							DebugLog.addLog("Login OK");

							mLastReconnection = Calendar.getInstance().getTimeInMillis();
							return;
						} catch (GtokConnectionException e) {

							if (stop) return;

							DebugLog.addLog("GtokConnectionException in login. " + "Setting reconnect alarm...");

							setReconnectAlarm();
						} catch (AuthenticationFailedException e) {
							if (stop) return;
							DebugLog.addLog("Authentication exception");
						} catch (IncorrectPasswordException e) {
							if (stop) return;
							DebugLog.addLog("IncorrectPassword exception");
							sendBroadcast(new Intent(ACTION_INCORRECT_PASSWORD));
							return;
						} catch (Throwable e) {
						} finally {
							removeRunningThread(this);
							GtokApplication.releaseConnectionWakeLock();
							DebugLog.addLog("Wakelock released");
						}

						onConnectionError();
					}
				};
				addRunningThread(th);
				th.start();
			}
		}
	}

	// ********** AUXILIARES CON EL SERVIDOR XMPP **********

	/**
	 * Replaces the current connection with a new one
	 */

	public void getNewConnection() {

		// Closes the old connection and ignores its errors, including the NullPointerException
		// when no connection exists yet on a first login.
		try {
			mConnection.disconnectChat(false);
		} catch (IllegalStateException e) {
		} catch (NullPointerException e) {
		} catch (GtokConnectionException e) {
		}

		// The last-but-one argument is true when there is no contact list, the contact list has no
		// roster, or the session is not yet authenticated.
		mConnection = mApplication.createConnectionInstance(getConnectionHostName(), getConnectionPort(),
				getConnectionData(),
				mContactList == null || mContactList.getRoster() == null
						|| !mApplication.authenticated.booleanValue(), true);
		// Drops callbacks queued on the packet-processing worker, which were queued for the
		// connection that was just replaced.
		GtokApplication.getProcessPacketsWorkerThreadInstance().cancelAllCallbacks();
	}

	public byte getConnectionState() {
		if (mIsConnecting.get()) {
			return RECONNECTING;
		} else if (isConnectionEstablished()) {
			return CONNECTED;
		} else {
			return DISCONNECTED;
		}
	}

	/**
	 * Returns without exception when another login holds the gate, or when there is nothing to do.
	 * Callers therefore check mApplication.authenticated or getConnectionState afterwards instead
	 * of treating a normal return as a fresh login.
	 */
	public void login() throws GtokConnectionException, AuthenticationFailedException,
			IncorrectPasswordException {

		synchronized (mIsConnecting) {
			if (mIsConnecting.get()) {
				return;
			}
			mIsConnecting.set(true);
		}

		// A first login proceeds only if mApplication.loginInProgress was set before the call.
		// After a logout both flags are false and this returns at once. An already working
		// connection also returns here, and the gate is released.
		if ((!mApplication.loginInProgress && !mApplication.authenticated)
				|| isConnectionEstablished()) {
			synchronized (mIsConnecting) {
				mIsConnecting.set(false);	
			}
			return;
		}

		getNewConnection();

		// Takes the application's current singletons under the service monitor before any are
		// created below.
		synchronized (this) {
			mContactList = mApplication.getContactListInstance();
			mConversations = mApplication.getConversationCollectionInstance();
		}

		for (int i = 0; i < MAX_NUM_RETRIES; i++) {
			try {
				if (mContactList == null) {
					setContactList(mApplication.createFriendListInstance(
							new Person(mApplication.uid, null, 5, true, this, false),
							null, mHandler, this));
				}

				if (mConversations == null) {
					setConversations(mApplication.createConversationCollectionInstance(this));
				}

				// The reconnecting broadcast is sent only on the first attempt of a login for a
				// session that is already authenticated.
				if (mApplication.authenticated && i == 0) {
					sendReconnectingMessage();
				}

				ChatTools.login(this, mConnection);

				// The first-login path builds the roster, host and queued messages and fetches the
				// initial inbox. The reconnect path keeps the roster and only fetches the messages
				// missed since mLastMessageReceivedMillis.
				if (!mApplication.authenticated) {

					GtokRoster roster = mContactList.getRoster();
					if (roster == null) {
						mContactList.setRoster(ChatTools.getRoster(this));
						if (mContactList.getRoster() == null) {
							// Without a roster the contact list cannot be built, so the attempt
							// counts as a connection failure and the loop retries.
							throw new GtokConnectionException();
						}

						if (GtokApplication.showOffline) {
							addAllContacts();
						}

					} else {
						mContactList.setRoster(roster);
					}

					Person host = ChatTools.getNewHost(mApplication.uid, this);
					mContactList.setHost(host);

					mApplication.restoreQueuedMessages();
					host.setEstado(mApplication.getHostInitialState());
					host.setSubnick(mConnection.getStatus());

					mHost = host;

					requestFirstInboxAsync();

				} else {
					requestLastInboxAsync();
				}

				if (mConversations != null && mApplication.authenticated) {

					// cleanContactList marks everyone offline and blocks until the main thread has
					// done so; presence packets arriving after startReceivingPackets bring
					// contacts back online.
					cleanContactList();
					sendBroadcast(new Intent(ACTION_UPDATE_LIST));

					try {
						updateAllWidgetsFromThread(FLAG_FORCE_UPDATE);
					} catch (Exception e) {
					}

				}
				synchronized (mNumOnlineLock) {
					mNumContactsOnline = 0;
					mNumFavoritesOnline = 0;
				}

				// Packet reception starts only after the contact list, host and counters are
				// ready, so presence and message handlers find them in place.
				mConnection.startReceivingPackets();

				if (!isConnectionEstablished()) {
					throw new GtokConnectionException();
				}

				boolean firstLogin = true;

				if (mApplication.authenticated) {
					sendBroadcast(new Intent(ACTION_RECONNECTION_SUCCESSFUL));
					firstLogin = false;
				}

				// The connectivity receiver is registered once per session; disconnect unregisters
				// it and resets the flag.
				synchronized (mRegisteredReceiverLock) {
					if (!mIsReceiverRegistered) {
						registerReceiver(mConnectivityReceiver, new IntentFilter(
								ConnectivityManager.CONNECTIVITY_ACTION));
						mIsReceiverRegistered = true;
					}
				}

				try {
					updateAllWidgetsFromThread((byte) (FLAG_FORCE_UPDATE | FLAG_OPTIMIZED_UPDATE));
				} catch (Exception e) {
				}

				Log.d("Go!Chat", "Connection successful");

				// authenticated is set and the gate is cleared in one block, so anyone checking
				// mIsConnecting under the same lock sees a finished login.
				synchronized (mIsConnecting) {
					mIsConnecting.set(false);
					mApplication.authenticated = true;
					mApplication.loginInProgress = false;
				}

				mApplication.mNeedAuth = false;
				GtokApplication.shouldReconnect = true;

				mApplication.resetFriendRequests();
				mApplication.reconnectPeriodic();

				if (firstLogin) {
					Report.loginCompleted(mApplication.uid);
				}

				return;

			} catch (GtokConnectionException e) {
				e.printStackTrace();
				DebugLog.addLog("\n SHARE en bloque GtokConnectionException.");
				DebugLog.addLog("Exception in login, cause: " + e.getCause());
				if (i != MAX_NUM_RETRIES - 1) {
					try {
						synchronized (this) {
							wait(3000);
						}
					} catch (InterruptedException e1) {
						synchronized (mIsConnecting) {
							mIsConnecting.set(false);
							mApplication.loginInProgress = false;
						}

						return;
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if (isConnectionEstablished()) {
					synchronized (mIsConnecting) {
						boolean firstLogin = true;
						if (mApplication.authenticated) {
							sendBroadcast(new Intent(ACTION_RECONNECTION_SUCCESSFUL));
							firstLogin = false;
						}

						try {
							updateAllWidgetsFromThread((byte) (FLAG_FORCE_UPDATE | FLAG_OPTIMIZED_UPDATE));
						} catch (Exception ex) {
						}

						synchronized (mRegisteredReceiverLock) {
							if (!mIsReceiverRegistered) {
								registerReceiver(mConnectivityReceiver, new IntentFilter(
										ConnectivityManager.CONNECTIVITY_ACTION));
								mIsReceiverRegistered = true;
							}
						}

						mApplication.loginInProgress = false;
						mApplication.authenticated = true;
						mApplication.mNeedAuth = false;
						mIsConnecting.set(false);
						mApplication.reconnectPeriodic();
						if (firstLogin) {
							Report.loginCompleted(mApplication.uid);
						}
						return;
					}
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					synchronized (mIsConnecting) {
						mIsConnecting.set(false);
					}

					mApplication.mNeedAuth = false;
					return;
				}
			} catch (AuthenticationFailedException e) {
				DebugLog.addLog("\n SHARE en bloque AuthenticationFailedException.");
				synchronized (mIsConnecting) {
					mPrefs.edit().remove("last_session_key").commit();
					mIsConnecting.set(false);
					if (!mApplication.mNeedAuth) {
						mApplication.mNeedAuth = true;
						throw new AuthenticationFailedException();
					} else {
						mApplication.mNeedAuth = false;
						mApplication.loginInProgress = false;
						throw new GtokConnectionException();
					}
				}
			} catch (InterruptedException e) {

				DebugLog.addLog("\n SHARE en bloque InterruptedException.");

				synchronized (mIsConnecting) {
					mIsConnecting.set(false);
				}

				mApplication.mNeedAuth = false;
				return;
			} catch (IncorrectPasswordException e) {
				DebugLog.addLog("\n SHARE en bloque IncorrectPasswordException.");
				mPrefs.edit().remove("last_session_key").commit();
				synchronized (mIsConnecting) {
					mIsConnecting.set(false);
					mApplication.loginInProgress = false;
					throw new IncorrectPasswordException();
				}
			} catch (Exception e) {
				DebugLog.addLog("\n SHARE en bloque Exception.");
				e.printStackTrace();
				mApplication.mNeedAuth = false;
				synchronized (mIsConnecting) {
					mApplication.loginInProgress = false;
					mIsConnecting.set(false);
					throw new GtokConnectionException();
				}
			}
		}

		// Reached only after all attempts ended in retryable failures; every flag is cleared so a
		// later login can start.
		synchronized (mIsConnecting) {
			mApplication.loginInProgress = false;
			mApplication.mNeedAuth = false;
			mIsConnecting.set(false);
			Log.d("GTOK", "All retries completed, connection exception");
			throw new GtokConnectionException();
		}
	}

	/**
	 * Handles the initial inbox: one RawMessageSet per sender. Messages at or before the time the
	 * user cleared that log are skipped, and the rest are added as read. Every conversation is
	 * saved to the log, but only those active within the last hour join the visible lists.
	 * Processing stops if a logout clears the lists midway.
	 */
	private void processRawMessages(final ArrayList<RawMessageSet> texts) {

		Calendar calendar = Calendar.getInstance();
		long now = calendar.getTimeInMillis();

		for (RawMessageSet message : texts) {
			ConversationBuffer conver = null;
			Person aux;

			boolean oldConversMessage = false;

			String idReceiver = message.from;
			long clearedLogTimeEntry = -1;

			synchronized (this) {

				if (mContactList == null || mConversations == null) {
					break;
				}

				aux = mContactList.getContact(idReceiver);
				boolean needToCreateContactEntry = false;
				boolean needToCreateConversationEntry = false;

				if (aux == null) {
					aux = new Person(idReceiver, message.fromName, null, 5, false,
							Boolean.FALSE, this, false);
					needToCreateContactEntry = true;
				} else {
					conver = aux.conversation;
				}

				if (conver == null) {
					conver = new ConversationBuffer(this);
					needToCreateConversationEntry = true;
				}

				Person host = mContactList.getHost();

				try {
					clearedLogTimeEntry = GtokApplication.getInstance().getDBContacts()
							.getClearedLogTimeEntry(host.getId(), idReceiver);
				} catch (NoExternalStorageException e) {
					e.printStackTrace();
				}

				conver.setReceiver(aux);

				for (RawMessage msg : message.messages) {

					if (clearedLogTimeEntry > 0 && msg.createdTimeMillis <= clearedLogTimeEntry) {
						continue;
					}

					// A RawMessage with no sender was written by the account owner, so the host is
					// used as author.
					Person from = (msg.from == null) ? host : aux;

					conver.addMessage(from, msg.text, oldConversMessage, msg.createdTimeMillis,
							(byte) 1);
				}

				if (now - conver.getLastMessageTime() < MIN_TIME_ADD_MESSAGES_FIRST_INBOX) {
					if (needToCreateContactEntry) {
						mContactList.add(aux);
					}
					// setNumNewMessages(0): conversations taken from the initial inbox start with
					// no unread messages.
					conver.setNumNewMessages(0);
					if (needToCreateConversationEntry) {
						mConversations.put(aux, conver, false);
					}
				}

				mConversations.saveLog(conver, idReceiver);

			}

		}
	}

	/**
	 * Merges messages fetched after a reconnect. Trace with lastMessageMillis 1000000: an incoming
	 * text already in the received queue and stamped 1015000 is skipped, since it is not above
	 * 1020000. The same text stamped 1025000 is added. Own messages are skipped while they are
	 * still in the sent queue.
	 */
	private void processRawMessagesAndCreateChats(final ArrayList<RawMessageSet> texts,
			long lastMessageMillis) {

		for (RawMessageSet message : texts) {
			Person aux;

			String idReceiver = message.from;

			synchronized (this) {

				if (mContactList == null || mConversations == null) {
					break;
				}

				aux = mContactList.getContact(idReceiver);

				if (aux == null) {
					aux = new Person(idReceiver, message.fromName, null, 5, false, null,
							this, false);
					mContactList.add(aux);
				}

				ConversationBuffer conver = mConversations.get(idReceiver);

				if (conver == null) {
					conver = createChatRoom(aux, false, false);
				}

				Person host = mContactList.getHost();

				String lastMessageReceivedText = null;

				for (int i = 0; i < message.messages.size(); i++) {

					RawMessage msg = message.messages.get(i);

					if (msg.createdTimeMillis > lastMessageMillis) { // Skip messages already received

						Person from;
						boolean addMessage;

						if (msg.from == null) {
							from = host;

							addMessage = !conver.isMessageInSentQueue(msg.text);

						} else {

							from = aux;
							lastMessageReceivedText = msg.text;

							// Messages already received are added again only if they are newer than the threshold
							addMessage = !conver.isMessageInReceivedQueue(msg.text)
									|| msg.createdTimeMillis > (lastMessageMillis + MESSAGE_ASSUMED_AS_NEW_THRESHOLD);
						}

						if (addMessage) {
							conver.addMessage(from, msg.text, false, msg.createdTimeMillis,
									(byte) 1);
						}
					}
				}

				// The unread count comes from the server batch. A notification is raised only if
				// that count is positive and at least one incoming message was newer than the
				// cutoff.
				conver.setNumNewMessages(message.unreadCount);

				if (message.unreadCount > 0 && lastMessageReceivedText != null) {
					setNewMessageIndicator(this, aux, lastMessageReceivedText, null, getIsSoundOn(),
							message.unreadCount);
				}

			}
		}
	}
	

	private void requestFirstInboxAsync() {

		new Thread() {
			@Override
			public void run() {
				if (mConnection != null) {
					Calendar cal = Calendar.getInstance();
					// The stamp is taken before the fetch, so later since-fetches start from when
					// this request began. Queued outgoing messages are sent after the initial
					// messages arrive.
					mLastMessageReceivedMillis = cal.getTimeInMillis();
					ArrayList<RawMessageSet> texts = mConnection.getInitialMessages(mApplication.uid);
					mApplication.sendAllQueuedMessages();
					if (texts != null) {
						processRawMessages(texts);
					}
				}
			}
		}.start();
	}

	private void requestLastInboxAsync() {

		new Thread() {
			@Override
			public void run() {

				// -1 means the first inbox never ran, so there is nothing to catch up on and only
				// the stamp is set.
				if (mLastMessageReceivedMillis == -1) {
					Calendar cal = Calendar.getInstance();
					mLastMessageReceivedMillis = cal.getTimeInMillis();
					mApplication.sendAllQueuedMessages();
				} else {
					// mInboxSyncLock is also held by sendMessage, so an outgoing message cannot
					// interleave with processing of the catch-up batch. The old stamp is kept as
					// the cutoff before the stamp moves to now.
					synchronized (mInboxSyncLock) {
						long previousLastMessageReceivedMillis = mLastMessageReceivedMillis;
						if (mConnection != null) {
							ArrayList<RawMessageSet> texts = mConnection.getMessagesSince(mApplication.uid,
									mLastMessageReceivedMillis);
							Calendar cal = Calendar.getInstance();
							mLastMessageReceivedMillis = cal.getTimeInMillis();
							mApplication.sendAllQueuedMessages();
							if (texts != null) {
								processRawMessagesAndCreateChats(texts, previousLastMessageReceivedMillis);
							}
						}
					}
				}
			}
		}.start();
	}

	// ********** AUXILIARES A LA LISTA DE CONTACTOS **********

	public void addAllContacts() {

		// Adds every roster contact not yet listed. The avatar hash cached in the database is
		// restored when there is one, with mHashChanged false. If the database is unavailable, the
		// roster is added as it is.
		DBContacts db = null;

		try {
			db = mApplication.getDBContacts();
			if (db == null) {
				mContactList.addAll(mContactList.getRoster().getContacts());
				return;
			}
		} catch (NoExternalStorageException e1) {
			e1.printStackTrace();
			mContactList.addAll(mContactList.getRoster().getContacts());
			return;
		}

		for (Person aux : mContactList.getRoster().getContacts()) {
			if (!mContactList.contains(aux)) {
				try {
					Cursor c = db.getAvatarByID(aux.id);
					if (c != null && c.moveToFirst()) {
						aux.mHashAvatar = c.getString(c.getColumnIndex("hash_avatar"));
						aux.mHashChanged = false;
					}

					if (c != null) {
						c.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				mContactList.add(aux);
			}
		}
	}

	/**
	 * Posts the cleanup to mHandler and waits on mContactList until the posted runnable calls
	 * notify. The caller must therefore not be the handler's own thread, or the runnable could
	 * never run. login calls it from a worker thread.
	 */
	private synchronized void cleanContactList() {

		try {
			synchronized (mContactList) {
				try {
					mHandler.post(new Runnable() {
						@Override
						public void run() {

							synchronized (mContactList) {

								// The loop runs from the end so that removing by index does not
								// skip the next entry.
								for (int i = mContactList.size() - 1; i >= 0; i--) { // Limpiamos la lista de
																						// personas y conversaciones

									Person person = mContactList.get(i);
									ConversationBuffer conv = person.conversation;

									if (conv != null) {
										GtokChat chat = conv.getChat();
										if (chat != null) {
											// restoreChat attaches the existing chat to the new
											// mConnection after a reconnect.
											chat.restoreChat(mConnection); // Reestablecemos el listener
										}
									}

									// With offline contacts shown, everyone except groups is set
									// to state 5. Otherwise contacts without a conversation are
									// removed, and the remaining non-group contacts are set to
									// state 5.
									if (GtokApplication.showOffline) {

										if (person instanceof Group) {
											continue;
										}
										person.setEstado(5);
									} else {

										if (conv == null) {
											mContactList.remove(i);
										} else {
											if (person instanceof Group) {
												continue;
											}
											person.setEstado(5);
										}
									}
								}
								// Wakes the login thread blocked in mContactList.wait; both
								// threads hold the same monitor for this handoff.
								mContactList.notify();
							}
						}
					});
					mContactList.wait();
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disconnect() {

		Log.d("Go!Chat", "Disconnecting chat service...");

		// authenticated is cleared first, so alarm, connectivity and error reconnect paths that
		// check it stop at once.
		mApplication.authenticated = false;

		try {
			DBContacts db = mApplication.getDBContacts();
			db.saveCollapsedGroups();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ConversationCollection conversations = mConversations;
		if (conversations != null) {
			conversations.saveAll();
		}

		mApplication.saveAutommesagesInfo();

		// Unless the user asked to stay logged in, the application's own logout runs as well.
		if (!mPrefs.getBoolean("remember_login", true)) {
			try {
				mApplication.logout();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		mApplication.loginInProgress = false;
		
		// mConnection is copied before freeSingletons clears it, so the connection can still be
		// closed at the end.
		GtokConnection conn = mConnection;

		deleteMessageIndicator();
		deleteFavoritesIndicator();

		freeSingletons();

		synchronized (mRegisteredReceiverLock) {
			if (mIsReceiverRegistered) {
				unregisterReceiver(mConnectivityReceiver);
				mIsReceiverRegistered = false;
			}
		}

		interruptThreads();

		notifyDisconnectWidgets();

		// The service leaves the foreground and stops itself before the network close, which can
		// take time; a null or failed connection only logs its stack trace.
		stopForeground(true);
		stopSelf();

		Log.d("Go!Chat", "Disconnecting from chat servers...");

		try {
			conn.setState(5);
			conn.disconnectChat(true);
			Log.d("Go!Chat", "Disconnected.");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (GtokConnectionException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets stop so threads returning from blocking calls discard their results, and interrupts
	 * them to break the waits and sleeps in login. The list is emptied afterwards.
	 */
	private void interruptThreads() {
		synchronized (mRunningThreads) {
			for (int i = mRunningThreads.size() - 1; i >= 0; i--) {
				StoppableThread th = mRunningThreads.get(i);
				if (th != null) {
					try {
						th.stop = true;
						th.interrupt();
					} catch (Exception e) {
					}
				}
			}

			mRunningThreads.clear();
		}
	}

	/**
	 * Sends a message asynchronously
	 * 
	 */
	public void sendMessageAsync(final Person receiver, final String message) {

		// Sending goes through the application's message queue thread. A failure is shown with a
		// Toast posted to mHandler, because Toasts need a thread with a Looper.
		Runnable sendMessage = new Runnable() {
			@Override
			public void run() {

				boolean isQueued;

				try {

					isQueued = sendMessage(receiver, message);

					FlurryHelper.onMessageSent(message.length(), receiver.mIsFavorite, isQueued, getResources()
							.getConfiguration().orientation, GtokApplication.currentTheme);

				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GtokService.this, "Error: message couldn't be sent",
									Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}

			}
		};

		GtokApplication.getMessagesQueueThreadInstance().put(sendMessage);
	}

	/**
	 * Returns null when the connection cannot open the chat; callers handle a conversation without
	 * a chat.
	 */
	public GtokChat getNewChat(Person argReceiver) {
		GtokChat chat = null;
		try {
			chat = mConnection.getNewChat(argReceiver.getId());
		} catch (GtokConnectionException e) {
			// No es importante en este momento, excepcion tipica del roster
		}
		return chat;
	}

	/**
	 * Unlike the Person overload, this one checks for a missing connection and returns null.
	 */
	public GtokChat getNewChat(String idReceiver) {
		GtokChat chat = null;
		if (mConnection != null) {
			try {
				chat = mConnection.getNewChat(idReceiver);
			} catch (GtokConnectionException e) {
				// No es importante en este momento
			}
		}
		return chat;
	}

	// ********** AUXILIARES A LA NOTIFICACION **********

	private long mLastNotifUpdate = 0;
	/**
	 * True while a favorite-online notification is waiting on mHandler; favorites arriving
	 * meanwhile only increase mNumFavoritesToNotify.
	 */
	private boolean mNotifUpdateScheduled = false;
	private Person mLastPersonOnline;
	private int mNumFavoritesToNotify;
	private ArrayList<Person> mFavoritesNotif;
	/**
	 * Contact id mapped to the time of its last favorite-online notification; deleteOnlinePerson
	 * removes the entry when the contact goes offline.
	 */
	private HashMap<String, Long> mFriendsNotified = new HashMap<String, Long>();

	/**
	 * Trace: with mLastNotifUpdate at 0, the delay is 3000 minus a large number, so the
	 * notification runs at once. If one was shown 1000 ms ago, the delay is 2000 ms. Favorites
	 * arriving meanwhile are counted, and the notification names the last one plus that count.
	 */
	public void notificarOnlineOptimized(final Person receiver) {

		long milliseconds = System.currentTimeMillis();
		if (!mFavoritesNotif.contains(receiver)) {
			mFavoritesNotif.add(receiver);
		}

		String id = receiver.getId();
		if (!mFriendsNotified.containsKey(id)
				|| ((milliseconds - mFriendsNotified.get(id)) >= MIN_TIME_OFFLINE_ONLINE)) {

			mFriendsNotified.put(id, milliseconds);

			mLastPersonOnline = receiver;

			if (!mNotifUpdateScheduled) {
				mNumFavoritesToNotify = 0;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setNewFavoriteOnlineIndicator(mLastPersonOnline, mIsSoundOn);
						mNotifUpdateScheduled = false;
						mLastNotifUpdate = System.currentTimeMillis();
					}
				}, MIN_TIME_NOTIF_INTERVAL - (milliseconds - mLastNotifUpdate));
				mNotifUpdateScheduled = true;
			} else {
				mNumFavoritesToNotify++;
			}
		}
	}

	/**
	 * From Honeycomb on, the avatars of the online favorites are composed into one large icon on
	 * the avatar worker thread before the notification is built.
	 */
	public void setNewFavoriteOnlineIndicator(final Person p, final boolean sound) {

		if (GtokApplication.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			GtokApplication.getAvatarWorkerThreadInstance().post(new Runnable() {
				@Override
				public void run() {
					setNewFavoriteOnlineIndicator(
							p,
							sound,
							ImageHelper.getComposedAvatar(
									getConnectedFavoritesAvatars(),
									getResources().getDimensionPixelOffset(
											android.R.dimen.notification_large_icon_width),
									getResources().getDimensionPixelOffset(
											android.R.dimen.notification_large_icon_height)));
				}
			});
		} else {
			setNewFavoriteOnlineIndicator(p, sound, null);
		}
	}

	public void setNewFavoriteOnlineIndicator(Person p, boolean sound, Bitmap avatar) {
		int icon = R.drawable.gochat_stat_favorite_online;

		String tickerText = p.getName();

		Resources res = mApplication.getResources();

		// Example: if three more favorites came online while the notification was scheduled, the
		// ticker reads the last name followed by and 3 favorites more are now online.
		if (mNumFavoritesToNotify > 0) {
			tickerText += " and " + mNumFavoritesToNotify + " favorites more are now online";
		} else {
			tickerText += " " + res.getString(R.string.is_now_online);
		}

		long when = System.currentTimeMillis();

		Intent notificationIntent = new Intent(this, mApplication.getFriendListActivityClass());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
				.setSmallIcon(icon)
				.setTicker(tickerText)
				.setWhen(when)
				.setContentIntent(contentIntent)
				.setContentTitle(res.getString(R.string.favorites_online))
				.setContentText(getConnectedFavorites())
				.setAutoCancel(true)
				.setNumber(mFavoritesNotif.size());

		if (GtokApplication.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && avatar != null) {
			notification.setLargeIcon(avatar);
		}

		if (sound) {

			NotificationPrefs notifParams = getNotificationPrefs(p);

			if (notifParams.vibrate) {
				notification.setVibrate(VIBRATE_PATTERN);
			}

			if (notifParams.light) {
				notification.setLights(notifParams.lightColor, 300, 1000);
			}

			// An empty sound preference means no sound is set, so only vibration and light apply.
			if (!notifParams.sound.equals("")) {
				notification.setSound(Uri.parse(notifParams.sound));
			}
		}

		Notification noti;

		try {
			noti = notification.build();
		} catch (Throwable t) {
			t.printStackTrace();
			noti = getNotificationCompat(icon, tickerText,
					res.getString(R.string.favorites_online), getConnectedFavorites().toString(),
					contentIntent);
		}

		mNM.notify(NOTIF_FAVORITE_ID, noti);

		// With mIsSoundOn false, the notification is posted and then cancelled at once, so no
		// entry stays in the status bar.
		if (!mIsSoundOn) {
			mNM.cancel(NOTIF_FAVORITE_ID);
		}
	}

	/**
	 * Favorites and other contacts read separate preference keys. The defaults are no sound (empty
	 * string), vibrate on, light on and green.
	 */
	private NotificationPrefs getNotificationPrefs(Person p) {

		NotificationPrefs np = new NotificationPrefs();

		if (!p.isFavorite()) {
			np.sound = mPrefs.getString(PreferencesMenuActivity.SOUND, "");
			np.vibrate = mPrefs.getBoolean(PreferencesMenuActivity.VIBRATE, true);
			np.light = mPrefs.getBoolean(PreferencesMenuActivity.LIGHT, true);
			np.lightColor = mPrefs.getInt(PreferencesMenuActivity.LIGHT_COLOR, Color.GREEN);
		} else {
			np.sound = mPrefs.getString(PreferencesMenuActivity.SOUND_FAVORITES, "");
			np.vibrate = mPrefs.getBoolean(PreferencesMenuActivity.VIBRATE_FAVORITES, true);
			np.light = mPrefs.getBoolean(PreferencesMenuActivity.LIGHT_FAVORITES, true);
			np.lightColor = mPrefs
					.getInt(PreferencesMenuActivity.LIGHT_COLOR_FAVORITES, Color.GREEN);
		}

		return np;
	}

	private Bitmap[] getAvatars(ArrayList<Person> persons) {

		// A slot stays null when the avatar cannot be fetched or the drawable is not a
		// BitmapDrawable; the resulting exception is caught.
		Bitmap[] avatarArray = new Bitmap[persons.size()];

		for (int i = 0; i < persons.size(); i++) {
			try {
				Drawable d = mApplication.avatarHelper.fetchAvatar(persons.get(i));
				avatarArray[i] = ((BitmapDrawable) d).getBitmap();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return avatarArray;
	}

	private Bitmap[] getConnectedFavoritesAvatars() {
		return getAvatars(mFavoritesNotif);
	}

	private Bitmap[] getNewMessagesAvatars() {
		return getAvatars(mMessagesNotif);
	}

	/**
	 * Joins favorite names with comma and space. For an empty list the loop does not run, get(0)
	 * throws, and the exception is caught, so the result is an empty string.
	 */
	private CharSequence getConnectedFavorites() {
		StringBuffer sb;
		sb = new StringBuffer();

		int i;
		for (i = 0; i < mFavoritesNotif.size() - 1; i++) {
			try {
				sb = sb.append(mFavoritesNotif.get(i).getName()).append(", ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			sb = sb.append(mFavoritesNotif.get(i).getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	public static boolean hasToNotifyNewMessages() {
		return (System.currentTimeMillis() - lastOwnMessageReceivedTime) > NOTIF_MESSAGES_OTHER_CLIENT_THRESHOLD;
	}

	public void setNewMessageIndicator(Context context, Person receiver, String message,
			Byte specialItem, boolean sound, int numNewMessages) {

		// Messages that arrive within 30 s of a message the user wrote from another client raise
		// no notification and no widget update.
		long millis = System.currentTimeMillis();

		if (millis - lastOwnMessageReceivedTime < NOTIF_MESSAGES_OTHER_CLIENT_THRESHOLD) {
			return;
		}

		int maxSubstringLength = 40;

		String subText = "";
		String finalText = "";

		boolean isSpecialData = false;

		if (specialItem == null) {
			specialItem = MessageGroup.getTypeSpecialDataContained(message);
		}

		if (specialItem != null && specialItem.byteValue() != MessageGroup.NO_SPECIAL_DATA) {
			subText = MessageGroup.getSpecialDataString(specialItem);
			isSpecialData = true;
		} else {
			// Plain text is cut to 40 characters; for example a 55-character message shows its
			// first 40. Shorter text is used whole.
			if (message.length() < maxSubstringLength) {
				maxSubstringLength = message.length();
			}
			subText = message.substring(0, maxSubstringLength);
		}

		if (isSpecialData) {
			finalText = receiver + " " + subText;
		} else {
			finalText = receiver + ": " + subText;
		}

		// Counts messages notified since the last clear, across all senders; it becomes the badge
		// number and the count in the title.
		mNumNewMessages++;

		CharSequence tickerText = finalText;

		if (!mMessagesNotif.contains(receiver)) {
			mMessagesNotif.add(receiver);
		}

		String contentTitle;

		// One sender shows the contact name as title. Several senders show the formatted count and
		// prefix the text with the sender's short name.
		if (mMessagesNotif.size() == 1) {
			contentTitle = receiver.getName();
		} else {
			contentTitle = String.format(getResources().getString(R.string.new_messages), mNumNewMessages);
			subText = receiver.getShortName() + ": " + subText;
		}

		CharSequence contentText = subText;

		// With notifications disabled in preferences, nothing is posted, but the widget below is
		// still updated.
		if (mPrefs.getBoolean(PreferencesMenuActivity.NOTIFICATION, true)) {

			Intent notificationIntent = new Intent(context, mApplication.getFriendListActivityClass());
			notificationIntent.setAction(FriendListActivity.ACTION_LAUNCH_CHAT);
			notificationIntent.putExtra("contact", receiver.id);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.gochat_stat_new_message).setTicker(tickerText).setWhen(millis)
					.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent)
					.setNumber(mNumNewMessages).setAutoCancel(true);

			if (GtokApplication.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Bitmap b = ImageHelper.getComposedAvatar(
						getNewMessagesAvatars(),
						getResources().getDimensionPixelOffset(android.R.dimen.notification_large_icon_width),
						getResources().getDimensionPixelOffset(android.R.dimen.notification_large_icon_height));
				if (b != null) {
					notification.setLargeIcon(b);
				}

			}

			if (sound) {
				NotificationPrefs notifParams = getNotificationPrefs(receiver);

				if (notifParams.vibrate) {
					notification.setVibrate(VIBRATE_PATTERN);
				}

				if (notifParams.light) {
					notification.setLights(notifParams.lightColor, 300, 1000);
				}

				if (!notifParams.sound.equals("")) {
					notification.setSound(Uri.parse(notifParams.sound));
				}
			}

			Notification noti;

			try {
				noti = notification.build();
			} catch (Throwable t) {
				t.printStackTrace();
				noti = getNotificationCompat(R.drawable.gochat_stat_new_message, tickerText.toString(),
						contentTitle, contentText.toString(), contentIntent);
			}
			mNM.notify(NOTIF_MESSAGE_ID, noti);

		}

		try {
			// For special content the widget gets the short description; for plain text it gets
			// the full message, not the truncated one.
			updateAllWidgets(receiver, isSpecialData ? contentText.toString() : message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the message notifications.
	 */

	private void deleteMessageIndicator(String argIdContact) {
		// The contact id is not used; all message notifications are cleared.
		deleteMessageIndicator();
	}

	/**
	 * Shared by all instances. It is set when a type-3 message arrives and reset to 0 when the
	 * user sends a message or clears notifications, which ends the suppression window.
	 */
	private static long lastOwnMessageReceivedTime = 0;

	/**
	 * Sends a message to a user
	 * 
	 * @param argReceiver
	 *            Receiver of the message
	 * @param argMessage
	 *            Text to send
	 * @return Whether the message was queued
	 */

	public boolean sendMessage(Person argReceiver, String argMessage) throws GtokConnectionException {

		// Runs under mInboxSyncLock so a send does not interleave with requestLastInboxAsync
		// merging a catch-up batch.
		synchronized (mInboxSyncLock) {

			// Sending from this device ends any notification suppression caused by a message
			// written on another client.
			lastOwnMessageReceivedTime = 0;

			ConversationBuffer conver;

			synchronized (mConversations) {

				conver = mConversations.get(argReceiver.getId());
				if (conver == null) {
					createChatRoom(argReceiver);
					// The conversation is read back from the collection after creation; if it is
					// still missing, the send fails as a connection error.
					conver = mConversations.get(argReceiver.getId()); // mejor nos aseguramos, repetimos operacion
					if (conver == null) {
						throw new GtokConnectionException();
					}
				}
			}

			try {

				if (conver.getChat() == null) {
					conver.setChat(getNewChat(argReceiver));
				}
				boolean isQueued = conver.sendMessage(argMessage);
				// The last-action time set here is what onNewMessageReceived compares before
				// sending another automatic reply.
				argReceiver.setLastAction(System.currentTimeMillis());

				return isQueued;
			} catch (IllegalStateException e) {
				// An IllegalStateException from the chat schedules a reconnect alarm and reaches
				// the caller as a GtokConnectionException.
				setReconnectAlarm();
				throw new GtokConnectionException();
			}
		}
	}

	public void deleteOnlinePerson(Person receiver) {

		// The contact is dropped from the favorites list and the throttle map, so coming back
		// online can notify again at once.
		mFavoritesNotif.remove(receiver);
		mFriendsNotified.remove(receiver.getId());

		NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.gochat_stat_favorite_offline)
				.setTicker(receiver.getName() + " " + getResources().getString(R.string.is_now_offline))

				.setWhen(System.currentTimeMillis());

		// The offline ticker is posted and then cancelled at once, so no entry stays in the status
		// bar.
		mNM.notify(NOTIF_FAVORITE_OFFLINE_ID, notification.build());
		mNM.cancel(NOTIF_FAVORITE_OFFLINE_ID);
	}

	public boolean isScreenOn() {
		return mIsScreenOn;
	}

	public String getLastEventName() {
		return mLastEventName;
	}

	public String getLastEventDescription() {
		return mLastEventDescription;
	}

	public void updateAllWidgets() {
		updateAllWidgets((byte) 0);
	}

	/**
	 * Updates all the widgets
	 * 
	 */
	public void updateAllWidgets(byte flags) {

		byte force = (byte) (flags & FLAG_FORCE_UPDATE);
		byte optimizedUpdate = (byte) (flags & FLAG_OPTIMIZED_UPDATE);

		if (LastStatusWidgetProvider.getInstance().hasInstances(this) && (force != 0 || mIsSoundOn)) {

			// Actualizamos solo si hemos pasado el maximo de tiempo de espera

			if ((optimizedUpdate != 0 || mWidgetUpdateScheduled)
					&& System.currentTimeMillis() - mLastWidgetUpdate <= MIN_TIME_WIDGET_UPDATE) {
				return;
			}

			// With the screen off, only a pending flag is set; nothing runs until the screen turns
			// on.
			if (!mIsScreenOn) {
				mIsPendingWidgetUpdate = true;
			} else {

				byte instantUpdate = (byte) (flags & FLAG_INSTANT_UPDATE);
				if (instantUpdate != 0 || optimizedUpdate == 0) {

					UpdateWidgetTask updateTask = new UpdateWidgetTask(EXTRA_CMD_UPDATE_ALL, null);
					updateTask.execute();

					if (optimizedUpdate == 0) {
						mLastWidgetUpdate = System.currentTimeMillis();
						mHandler.postDelayed(sWidgetUpdateRunnable, MIN_TIME_WIDGET_UPDATE);
						mWidgetUpdateScheduled = true;
					}

				} else if (optimizedUpdate != 0) {
					mLastWidgetUpdate = System.currentTimeMillis();
					mHandler.postDelayed(sWidgetUpdateRunnable, MIN_TIME_WIDGET_UPDATE);
				}

			}
		}
	}

	public void updateAllWidgets(Person person, String description) {

		// Same contact, or a null contact with an event present: the description is appended after
		// two spaces. A different contact replaces the event and invalidates the cached avatar.
		if (mLastEventPerson != null && (person == null || person.equals(mLastEventPerson))) {
			mLastEventDescription += "  " + description;
		} else {
			mLastEventPerson = person;
			synchronized (mWidgetAvatarLock) {
				mUseCachedBitmap = false;
			}
			mLastEventDescription = description;
		}

		updateAllWidgets();
	}

	/**
	 * Same rules as updateAllWidgets(byte), but a non-deferred update runs on the calling thread
	 * through updateAllWidgetsSync instead of an AsyncTask, and the follow-up is scheduled before
	 * the update runs.
	 */
	private void updateAllWidgetsFromThread(byte flags) {

		byte force = (byte) (flags & FLAG_FORCE_UPDATE);
		byte optimizedUpdate = (byte) (flags & FLAG_OPTIMIZED_UPDATE);

		if (LastStatusWidgetProvider.getInstance().hasInstances(this) && (force != 0 || mIsSoundOn)) {

			// Actualizamos solo si hemos pasado el maximo de tiempo de espera

			if ((optimizedUpdate != 0 || mWidgetUpdateScheduled)
					&& System.currentTimeMillis() - mLastWidgetUpdate <= MIN_TIME_WIDGET_UPDATE) {
				return;
			}

			if (!mIsScreenOn) {
				mIsPendingWidgetUpdate = true;
			} else {

				byte instantUpdate = (byte) (flags & FLAG_INSTANT_UPDATE);
				if (instantUpdate != 0 || optimizedUpdate == 0) {

					if (optimizedUpdate == 0) {
						mLastWidgetUpdate = System.currentTimeMillis();
						mHandler.postDelayed(sWidgetUpdateRunnable, MIN_TIME_WIDGET_UPDATE);
						mWidgetUpdateScheduled = true;
					}

					updateAllWidgetsSync();

					return;
				} else if (optimizedUpdate != 0) {
					mLastWidgetUpdate = System.currentTimeMillis();
					mHandler.postDelayed(sWidgetUpdateRunnable, MIN_TIME_WIDGET_UPDATE);
				}
			}
		}
	}

	/**
	 * Returns a one-element array. It holds the last event contact's avatar, or the host's avatar
	 * when there is no event, or null. The array is cached until mUseCachedBitmap is cleared.
	 */
	public Bitmap[] getWidgetAvatars() {

		Bitmap[] avatars;

		// The cached avatar state is guarded by mWidgetAvatarLock, shared with resetWidgetContent.
		synchronized (mWidgetAvatarLock) {

			if (!mUseCachedBitmap || mLastAvatars == null) {

				avatars = new Bitmap[1];

				if (mLastEventPerson == null) {
					if (mHost == null) {
						if (mContactList == null) {
							avatars[0] = null;
						} else {
							mHost = mContactList.getHost();
							if (mHost == null) {
								avatars[0] = null;
							} else {
								avatars[0] = mHost.getAvatarBitmap();
							}
						}
					} else {

						avatars[0] = mHost.getAvatarBitmap();
					}
				} else {

					avatars[0] = mApplication.avatarHelper.fetchAvatarBitmap(mLastEventPerson);
				}

			} else {
				// Reusamos el bitmap anterior
				avatars = mLastAvatars;
			}

			mLastAvatars = avatars;
			mUseCachedBitmap = true;
		}

		return avatars;
	}

	public void updateAllWidgetsSync() {
		LastStatusWidgetProvider.getInstance().performUpdate(this, null, getWidgetAvatars()[0],
				mLastEventPerson);
	}

	public int getNumNewMessages() {
		int numNewMessages = 0;
		try {
			// A missing collection throws, the exception is caught, and the count reads as 0.
			numNewMessages = mConversations.getNumNewMessages();
		} catch (Exception e) {
		}
		return numNewMessages;
	}

	public int getNumFriendsOnline() {
		return mNumContactsOnline;
	}

	public int getNumFavoritesOnline() {
		return mNumFavoritesOnline;
	}

	/**
	 * The event fields are cleared at once. A thread then invalidates the cached avatar and forces
	 * an instant update while holding mWidgetAvatarLock. getWidgetAvatars takes the same lock
	 * again, which Java monitors allow.
	 */
	public void resetWidgetContent() {
		mLastEventPerson = null;
		mLastEventName = null;
		mLastEventDescription = null;

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mWidgetAvatarLock) {
					mUseCachedBitmap = false;
					updateAllWidgetsFromThread((byte) (FLAG_INSTANT_UPDATE | FLAG_FORCE_UPDATE));
				}
			}
		});

		th.start();
	}

	private void notifyDisconnectWidgets() {
		LastStatusWidgetProvider.getInstance().performEmptyUpdate(this);
	}

	// ********** RECEIVERS **********

	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread. Clearing message notifications also ends the suppression
			// window for messages written on another client.
			String action = intent.getAction();

			if (action.equals(ACTION_REMOVE_NOTIFICATIONS)) {
				lastOwnMessageReceivedTime = 0;
				deleteMessageIndicator();
			} else if (action.equals(ACTION_REMOVE_FAVORITE_NOTIFICATIONS)) {
				deleteFavoritesIndicator();
			} else if (action.equals(ACTION_NEW_STATUS)) {
				setNewStatus(intent.getExtras().getInt("status"));
			} else if (action.equals(ACTION_WIDGET_UPDATE)) {

				String arg = intent.getStringExtra(EXTRA_CMD);
				int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

				UpdateWidgetTask updateTask = new UpdateWidgetTask(arg, appWidgetIds);
				updateTask.execute();
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				mIsScreenOn = false;
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				mIsScreenOn = true;

				// The update missed while the screen was off is replayed as forced and instant, so
				// it bypasses the throttle.
				if (mIsPendingWidgetUpdate) {
					updateAllWidgets((byte) (FLAG_FORCE_UPDATE | FLAG_INSTANT_UPDATE));
					mIsPendingWidgetUpdate = false;
				}
			}
		}
	}

	/**
	 * Used for receive the events of connectivity changes from the OS
	 * 
	 */

	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Ignored until a login sets shouldReconnect. Losing all connectivity is passed to the
			// application. Otherwise a keep-alive probes the current connection. If a network is
			// up but the chat is not, the service reconnects over WiFi or when the last reconnect
			// is more than 1300000 ms old; otherwise a 5-minute alarm is set.
			if (GtokApplication.shouldReconnect
					&& intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					mApplication.onConnectivityLost();
				} else {

					NetworkInfo otherNetInfo = (NetworkInfo) intent
							.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

					if (otherNetInfo != null) {

						long now = Calendar.getInstance().getTimeInMillis();

						if (mConnection != null && mConnection.isConnectedChat()) {
							try {
								mConnection.sendKeepAlive();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (otherNetInfo.isConnected() && mConnection != null && !isConnectionEstablished()) {

							// Reconnect on WiFi or once the minimum interval has passed, otherwise set an alarm
							if ((now - mLastReconnection) > MIN_INTERVAL_RECONNECT
									|| otherNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {

								// If a login is already running, no second reconnect is started.
								synchronized (mIsConnecting) {
									if (mIsConnecting.get()) {
										return;
									}
								}

								// The reconnect goes through startService, so handleIntent runs it
								// with the service in the foreground.
								Intent launchService = new Intent(context, mApplication.getGtokServiceClass());
								launchService.setAction(ACTION_RECONNECT_FAILOVER);
								launchService.putExtra(EXTRA_CONN_TYPE, otherNetInfo.getType());
								startService(launchService);

							} else {

								// The back-off is reset to the 5-minute minimum before the alarm
								// is set.
								mAlarmReconnectTime = RECONNECT_MIN_INTERVAL_ALARM;
								setReconnectAlarm();
							}
						}
					}
				}
			}
		}
	}

	private class ReconnectAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// The alarm broadcast is turned back into a start request, so reconnectAlarm runs
			// through handleIntent.
			Intent launchService = new Intent(arg0, mApplication.getGtokServiceClass());
			launchService.setAction(ACTION_RECONNECT);
			startService(launchService);
		}
	}

	private class PeriodicReconnectAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context argContext, Intent arg1) {

			// Drops the current connection on a background thread. It then asks for a reconnect
			// only if mConnection is still the same object; a logout clears it, and a new login
			// replaces it.
			new Thread() {
				@Override
				public void run() {
					if (mConnection != null) {
						GtokConnection con = mConnection; // Use local copy to avoid having null to be sent to
															// service
						try {
							con.disconnectChat(false);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (con == mConnection) {

							Intent launchService = new Intent(argContext, mApplication.getGtokServiceClass());
							launchService.setAction(ACTION_RECONNECT);
							startService(launchService);
						}
					}
				}
			}.start();
		}
	}

	// ********** AUXILIARES CON LOS INTERFACES **********

	private GtokRoster getRoster() {
		// Fetches the roster and stores it in the contact list the first time it is needed.
		GtokRoster roster = mContactList.getRoster();
		if (roster == null) {
			roster = ChatTools.getRoster(this);
			mContactList.setRoster(roster);
		}
		return roster;
	}

	/**
	 * Types 1 and 2 are typing indicators, with 1 meaning composing, and are only broadcast. Type
	 * 0 is a message from the contact. Any other type is attributed to mHost, and type 3 opens the
	 * 30 s notification suppression window.
	 */
	public synchronized void onNewMessageReceived(String idSender, String idChatOwner, String nombre,
			int type, GtokChat chat, long millis) {

		if (mConversations == null || mContactList == null) {
			return;
		}

		// The stamp is set 5 s in the past so the next since-fetch overlaps live delivery.
		mLastMessageReceivedMillis = Calendar.getInstance().getTimeInMillis() - MAX_DELAY_MESSAGE_DELIVERY;

		Person groupOwner = null;
		ConversationBuffer buffer = null;
		Person person = null;

		// One-to-one chat. An unknown sender is created from the roster through updateFriendList
		// with state 0. If that fails too, the message is dropped.
		if (idChatOwner == null) {
			person = mContactList.getContact(idSender);

			if (person == null) {
				GtokRoster roster = getRoster();
				synchronized (mContactList) {
					person = updateFriendList(idSender, null, roster, 0, null, null);
				}
			}

			if (person == null) {
				return;
			}

		} else {
			// Look if is a group chat

			person = mContactList.getContact(idChatOwner);
			groupOwner = (Group) mContactList.getContact(idSender);

			if (groupOwner == null) {
				Log.d("GTOK", "GROUP IS NULL, CREATING NEW GROUP");
				ArrayList<String> parties = chat.getParticipants();
				Log.d("GTOK", Arrays.toString(parties.toArray()));
				groupOwner = onAddMemberGroupChat(idSender, parties, chat);
			}

			buffer = groupOwner.conversation;
		}

		if (buffer == null) {
			buffer = person.conversation;
			if (chat == null) {
				try {
					// A chat is requested only when none was passed and the conversation is
					// missing or has no chat.
					if ((buffer != null && buffer.getChat() == null) || buffer == null) {
						chat = mConnection.getNewChat(idSender);
					}
				} catch (Exception e) {
				}
			}
		}

		if (type == 1 || type == 2) {

			Intent intentService = new Intent(ACTION_CONTACT_WRITING);
			intentService.putExtra(EXTRA_ID, idSender);
			intentService.putExtra(EXTRA_COMPOSING, type == 1);
			sendBroadcast(intentService);

			return;
		}

		// The first message from this contact creates the conversation, links it to the person,
		// stores it under the group if there is one, and forces a contact-list refresh.
		if (buffer == null) { // No existe la conversacion se agrega a contactos y a conversaciones

			synchronized (mConversations) {

				buffer = new ConversationBuffer(chat, this);

				buffer.setReceiver(person); // Set the receiver Person object

				person.conversation = buffer;
				mConversations.put(groupOwner == null ? person : groupOwner, buffer, false);

				if (nombre != null) {
					buffer.addMessage((type == 0 ? person : mHost), nombre, true,
							millis, (byte) 1);
				}
			}
			notifyContactListChanged(this, true);

		} else { // Add a message to the existing conversation

			if (chat != null) {
				buffer.setChat(chat); // Assign the chat
			}

			buffer.addMessage((type == 0 ? person : mHost), nombre, true,
					millis, (byte) 1);
		}

		if (type == 3) {
			lastOwnMessageReceivedTime = System.currentTimeMillis();
			deleteMessageIndicator(idSender);
		} else if (!person.isSilence()) { // La incrementaremos solo si no esta en silencio
			// For the contact whose chat is open, no notification is posted. The widget shows the
			// message text, or the special-data description when there is one.
			String id = getIdNotificationOff();
			if (id != null && id.equals(person.getId())) {

				if (LastStatusWidgetProvider.getInstance().hasInstances(this)) {
					MessageGroup gbm = buffer.get(buffer.size() - 1);
					byte contentType = gbm.containsSpecialData();
					String secondaryText;
					if (contentType == MessageGroup.NO_SPECIAL_DATA) {
						secondaryText = nombre;
					} else {
						secondaryText = gbm.getSpecialDataString();
						if (secondaryText == null) {
							secondaryText = nombre;
						}
					}
					updateAllWidgets(person, secondaryText);
				}

			} else {

				setNewMessageIndicator(this, person, nombre, buffer.get(buffer.size() - 1)
						.containsSpecialData(), getIsSoundOn(), buffer.getNumNewMessages());
			}

			// Trace: with automatic replies on and the screen off, a message from a contact whose
			// last action is over 300000 ms old gets the current automatic message. Sending sets
			// that contact's last action to now, so the next reply waits another 5 minutes.
			if (mApplication.areAutomessagesEnabled()) {

				if (!isScreenOn()) {
					if (System.currentTimeMillis() - person.getLastAction() > 5 * 60000) {
						sendMessageAsync(person, mApplication.getCurrentAutomessage());
					}
				} else {
					if (mApplication.getScreenOnAutomessages()) {
						if (System.currentTimeMillis() - person.getLastAction() > 5 * 60000) {
							sendMessageAsync(person, mApplication.getCurrentAutomessage());
						}
					}
				}
			}
		}
	}

	public void onNewFileTransfer(Long idFileTransfer, String fileName, String idSender, GtokChat chat,
			boolean isIncommingTransfer) {

		ConversationBuffer buffer;
		Person sender;

		// Incoming transfers are attributed to the contact and outgoing ones to mHost. An unknown
		// contact ends processing.
		if (isIncommingTransfer) {
			sender = mContactList.getContact(idSender);
		} else {
			sender = mHost;
		}

		if (sender == null) {
			return;
		}

		buffer = mConversations.get(idSender);

		if (buffer == null) {
			synchronized (mConversations) {

				GtokChat chat2;

				if (chat != null) {
					chat2 = chat;
				} else {
					chat2 = getNewChat(idSender);
				}

				buffer = new ConversationBuffer(chat2, this);
				mConversations.put(sender, buffer, false);
				buffer.addNewFileTransfer(sender, fileName, false, idFileTransfer);
			}
			notifyContactListChanged(this, true);
		} else { // Add a message to the existing conversation

			if (chat != null) {
				buffer.setChat(chat);
			}

			buffer.addNewFileTransfer(sender, fileName, false, idFileTransfer);
		}
	}

	/**
	 * A new group gets its members from the contact list, or as placeholder persons named from the
	 * roster. If a member's conversation uses this chat id, it is moved to the group with
	 * swapChatOwners; otherwise a new buffer is created. For a known group the members are only
	 * added.
	 */
	public Group onAddMemberGroupChat(String idGroup, ArrayList<String> idMembers, GtokChat chat) {

		ConversationBuffer conv = null;
		Group g = (Group) mContactList.getContact(idGroup);

		if (g == null) {
			g = new Group(idGroup);

			for (String stringAux : idMembers) {
				Person p;

				p = mContactList.getContact(stringAux);

				if (p == null) {
					// Si la persona no esta en la lista la creamos con el nombre del roster
					p = new Person(stringAux, mContactList.getRoster().getName(stringAux), null,
							Boolean.FALSE, false);
				}

				g.add(p);

				// The conversation is moved only when its chat id matches the group chat, so a
				// member's private chat stays with the member.
				if (p != null && p.conversation != null
						&& p.conversation.getChat().getId().equals(chat.getId())) {
					// change owner of the conversation
					conv = ConversationBuffer.swapChatOwners(p, g);
				}

			}

			if (conv == null) {
				conv = new ConversationBuffer(chat, this);
				mConversations.put(g, conv, false);
			}

			mContactList.add(g);

			for (int i = mContactList.size() - 1; i >= 0; i--) {
				if (mContactList.get(i) instanceof Group) {
					Log.d("GTOK", "Group id=" + mContactList.get(i).id);
				}
			}

		} else {
			for (String stringAux : idMembers) {
				g.add(mContactList.getContact(stringAux));
			}
		}

		return g;
	}

	/**
	 * Adds one member. An unknown group is built from the chat's participants instead. A member
	 * with a conversation on the group's chat id hands it over to the group, and the group's
	 * buffer then points at the given chat.
	 */
	public void onAddMemberGroupChat(String idGroup, final String idPerson, GtokChat chat) {

		Person p;

		Group g = (Group) mContactList.getContact(idGroup);
		boolean newGroup = false;

		if (g == null) {
			onAddMemberGroupChat(idGroup, chat.getParticipants(), chat);
		} else {

			p = mContactList.getContact(idPerson);

			if (p == null) {
				Log.d("GTOK", "Person does not exist");
			} else {

				if (p.conversation != null) {
					Log.d("GTOK", "Already exist a conversation with " + idPerson);
					if (p.conversation.getChat().getId().equals(idGroup)) {
						// change owner of the conversation
						ConversationBuffer.swapChatOwners(p, g);
						newGroup = false;
					} else {
						Log.d("GTOK", "Conversation not the same that the group chat");
					}
				}

				Log.d("GTOK", "Adding person to group");

				g.add(p);

				if (newGroup) {
					Log.d("GTOK", "Adding group to contact list");
					mContactList.add(g);
				}

				if (g.conversation == null) {
					Log.d("GTOK", "Adding conversation to conversation list");
					mConversations.put(g, new ConversationBuffer(chat, this), false);
				}

				g.conversation.setChat(chat);
			}
		}
	}

	/**
	 * Returns the removed person, or null if the group or the person is unknown.
	 */
	public Person onRemoveMemberGroupChat(String idGroup, String idPerson) {

		Log.d("GTOK", "OnRemoveMemberGroupChat id=" + idPerson + " groupId=" + idGroup);

		Group g = (Group) mContactList.getContact(idGroup);
		if (g == null) {
			return null;
		}

		Person p = mContactList.getContact(idPerson);
		if (p == null) {
			return null;
		}

		g.remove(p);

		mContactList.notifyContactListChanged(idGroup);

		return p;
	}

	/**
	 * Processes a batch of presence changes.
	 * 
	 */
	public void onPresenceChanged(String idEmisores[], int nuevosEstados[], String subNicks[],
			String[] hashAvatar, boolean[] isBlocked) {

		for (int i = 0; i < idEmisores.length; i++) {

			if (idEmisores[i] == null) {
				break;
			}

			onPresenceChanged(idEmisores[i], nuevosEstados[i], subNicks[i], hashAvatar != null ? hashAvatar[i]
					: null, isBlocked != null ? isBlocked[i] : null, true);
		}

		notifyContactListChanged();

	}

	/**
	 * Nos avisa del cambio de estado de un contacto de nuestra lista
	 * 
	 * @param idEmisor
	 *            ID del usuario involucrado en el cambio de estado
	 * @param nuevoEstado
	 *            Estado del usuario
	 * @param subNick
	 *            Mensaje de estado
	 */

	public synchronized void onPresenceChanged(String idEmisor, int nuevoEstado, String subNick,
			String hashAvatar, Boolean isBlocked, boolean isList) {

		if (mContactList == null) {
			return; // Ignore
		}

		Person p;
		GtokRoster roster = getRoster();

		String auxSubNick;

		// An empty status message is stored as null.
		if (subNick != null && subNick.length() == 0) {
			auxSubNick = null;
		} else {
			auxSubNick = subNick;
		}

		synchronized (mContactList) {
			p = updateFriendList(idEmisor, auxSubNick, roster, nuevoEstado, hashAvatar, isBlocked);
		}

		// updateFriendList returns a person only when the contact just came online. If the widget
		// preference is on and that contact is a favorite, it becomes the widget's last event.
		if (p != null) {
			if (mPrefs.getBoolean(PreferencesMenuActivity.WIDGET_NOTIFY_FAVORITES, false)) {
				if (p.isFavorite()) { // Si es un favorito y ademas esta activa las notificaciones

					if (mLastEventPerson == null || (p != null && !p.equals(mLastEventPerson))) {
						synchronized (mWidgetAvatarLock) {
							mUseCachedBitmap = false;
						}
					}

					mLastEventPerson = p;
					mLastEventDescription = getResources().getString(R.string.is_now_online);
				}
			}
		}

		try {
			updateAllWidgetsFromThread((byte) (FLAG_FORCE_UPDATE | FLAG_OPTIMIZED_UPDATE));
		} catch (Exception e) {
		}

		// Single updates refresh just this contact's entry; batch updates rely on the broadcast at
		// the end of the batch.
		if (!isList) {
			mContactList.notifyContactListChanged(idEmisor);
		}

	}

	/**
	 * Applies only to an online contact. Being shown as favorite raises the favorite count, and
	 * losing it lowers the count, clamped at zero.
	 */
	public void notifyFavoriteChange(Person p) {

		synchronized (mNumOnlineLock) {
			if (p.getState() != 5) {
				if (!p.isDisplayedFavorite()) {
					mNumFavoritesOnline--;
					if (mNumFavoritesOnline < 0) {
						mNumFavoritesOnline = 0;
					}
				} else {
					mNumFavoritesOnline++;
				}
			}
		}

		try {
			updateAllWidgetsFromThread((byte) (FLAG_FORCE_UPDATE | FLAG_OPTIMIZED_UPDATE));
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the person only when it was added or moved from offline (state 5) to online. Trace:
	 * an offline contact receiving state 1 is returned and counted. The same contact moving to
	 * state 2 afterwards returns null. Any offline update returns null.
	 */
	private Person updateFriendList(String idEmisor, String subNick, GtokRoster roster, int nuevoEstado,
			String hashAvatar, Boolean isBlocked) {
		Person p = null;

		if (mContactList == null) {
			return null;
		}

		p = mContactList.getContact(idEmisor);

		if (nuevoEstado != 5) {

			boolean notifyFavorites = getNotifyFavorites();

			// An unknown contact needs the roster for its name; without a roster nothing is
			// created.
			if (p == null || p.getState() == 5) {
				if (p == null) {
					if (roster == null) {
						return null;
					}
					String name = roster.getName(idEmisor);

					p = new Person(idEmisor, name, subNick, nuevoEstado, false, isBlocked, this, false);
					mContactList.add(p);
				} else {

					p.setEstado(nuevoEstado);
				}

				p.setFavorite(null, false, notifyFavorites, this);
				p.setHashAvatar(hashAvatar);

				synchronized (mNumOnlineLock) {
					mNumContactsOnline++;
					if (p.isFavorite()) {
						mNumFavoritesOnline++;
					}
				}
			} else {
				int lastState = p.getState();

				p.setEstado(nuevoEstado);
				p.setSubnick(subNick);
				p.setHashAvatar(hashAvatar);

				if (lastState == 5) {
					if (p.isFavorite() && notifyFavorites) {
						notificarOnlineOptimized(p);
					}
				} else {
					p = null;
				}
			}

		} else {

			// Going offline lowers the counters, which are clamped at zero.
			synchronized (mNumOnlineLock) {
				mNumContactsOnline--;
				if (mNumContactsOnline < 0) {
					mNumContactsOnline = 0;
				}
				if (p != null) {
					if (p.isFavorite()) {
						mNumFavoritesOnline--;
						if (mNumFavoritesOnline < 0) {
							mNumFavoritesOnline = 0;
						}
					}
				}
			}

			if (p != null) {

				// The offline-notification preference is read fresh on each offline event, with
				// true as default.
				boolean notifyOffline = getSharedPreferences(PreferencesMenuActivity.PREFERENCES,
						Context.MODE_PRIVATE).getBoolean(PreferencesMenuActivity.NOTIFICATION_OFFLINE, true);

				if (mConversations == null) {
					p.setEstado(nuevoEstado);
					p.setSubnick(subNick);
					return null;
				}
				// An offline contact without a conversation is removed unless offline contacts are
				// shown; in that case its state is set to offline.
				if (p.conversation == null) {
					if (!GtokApplication.showOffline) {
						mContactList.remove(p);
					} else {
						p.setEstado(nuevoEstado);
					}

					if (notifyOffline && p.isFavorite()) {
						deleteOnlinePerson(p);
					}

					return null;
				}

				if (notifyOffline && p.isFavorite()) {
					deleteOnlinePerson(p);
				}
				p.setEstado(nuevoEstado);
				p.setSubnick(subNick);
			}

			p = null;
		}

		return p;
	}

	/**
	 * Runs backwards by index, since removeChat(int, Person) removes entries from the same
	 * collection.
	 */
	public void removeAllChats() {

		ConversationBuffer conv;
		Person p;

		if (mConversations != null) {
			for (int i = mConversations.size() - 1; i >= 0; i--) {

				conv = mConversations.get(i);

				if (conv != null) {

					p = mContactList.getContact(conv.getReceiverId());

					if (p != null) {
						removeChat(i, p);
					}
				}
			}
		}

	}

	public void removeChat(Person p) {
		mConversations.remove(p);
		// && binds tighter than ||, so the contact is removed when it is a group, or when it is
		// offline and offline contacts are hidden.
		if (p.getState() == 5 && !GtokApplication.showOffline
				|| p instanceof Group) {
			mContactList.remove(p);
		}
	}

	public void removeChat(int pos, Person receiver) {
		mConversations.remove(receiver, pos);

		if (receiver.getState() == 5 && !GtokApplication.showOffline
				|| receiver instanceof Group) {
			mContactList.remove(receiver);
		}
	}

	/**
	 * Only groups leave the contact list here; other contacts stay listed whatever their state.
	 */
	public void removeChat(String id) {
		Person receiver = mContactList.getContact(id);

		if (receiver != null) {
			mConversations.remove(receiver);

			if (receiver instanceof Group) {
				mContactList.remove(receiver);
			}
		}
	}

	/**
	 * Called when the hash of the avatar has changed for a contact.
	 */
	public void onAvatarChanged(final String id, final String hash) {

		// An unknown id throws on the null contact; the exception is caught and logged.
		try {
			mContactList.getContact(id).setHashAvatar(hash);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static boolean getNotifyFavorites() {
		SharedPreferences mPrefs = GtokApplication.getInstance().getSharedPreferences(
				PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);

		// Defaults to notifying when the preference is not set.
		return mPrefs != null ? mPrefs.getBoolean(PreferencesMenuActivity.NOTIFICATION_ONLINE, true) : false;
	}

	private static void notifyContactListChanged(Context context, boolean forceUpdate) {
		Intent i = new Intent(ACTION_UPDATE_LIST);
		i.putExtra(EXTRA_FORCE_UPDATE, forceUpdate);
		context.sendBroadcast(i);
	}

	private void notifyContactListChanged() {
		Intent i = new Intent(ACTION_UPDATE_LIST);
		i.putExtra(EXTRA_FORCE_UPDATE, true);
		sendBroadcast(i);
	}

	private static class NotificationPrefs {
		public String sound;
		public boolean vibrate;
		public boolean light;
		public int lightColor;
	}

	/**
	 * Runs the deferred widget update and clears the flag that blocked further updates in the
	 * meantime.
	 */
	private Runnable sWidgetUpdateRunnable = new Runnable() {
		@Override
		public void run() {

			UpdateWidgetTask task = new UpdateWidgetTask(EXTRA_CMD_UPDATE_ALL, null);
			task.execute();

			mWidgetUpdateScheduled = false;
		}
	};

	/**
	 * The background step fetches the widget avatar only for the last-event and update-all
	 * commands. The main-thread step drops a recycled bitmap before handing it to the widget
	 * provider.
	 */
	protected class UpdateWidgetTask extends AsyncTask<Void, Bitmap[], Bitmap[]> {

		String mCmd;
		int[] mAppWidgetIds;

		public UpdateWidgetTask(String args, int[] appWidgetIds) {
			super();
			mCmd = args;
			mAppWidgetIds = appWidgetIds;
		}

		@Override
		protected Bitmap[] doInBackground(Void... params) {
			Bitmap[] avatars = null;

			if (mCmd.equals(EXTRA_CMD_LAST_EVENT) || mCmd.equals(EXTRA_CMD_UPDATE_ALL)) {
				avatars = getWidgetAvatars();
			}
			return avatars;
		}

		@Override
		protected void onPostExecute(Bitmap[] result) {

			if (mCmd.equals(EXTRA_CMD_LAST_EVENT) || mCmd.equals(EXTRA_CMD_UPDATE_ALL)) {
				if (result[0] != null && result[0].isRecycled()) {
					result[0] = null;
				}
				LastStatusWidgetProvider.getInstance().performUpdate(GtokService.this, mAppWidgetIds,
						result[0], mLastEventPerson);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Posts each update to mHandler, so observers are called on the main thread; setChanged is
	 * needed because Observable skips notifyObservers otherwise.
	 */
	private class DownloadImagesObservable extends Observable {
		public void notifyUpdate(final DownloadImageUpdate data) {

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setChanged();
					notifyObservers(data);
				}
			});
		}
	}

	public class UploadFilesObservable extends Observable {

		public long bytesUploaded = 0;
		/**
		 * bytesTotal starts at 1, so getCurrentUploadProgress gives 0% rather than dividing by
		 * zero before the first progress report.
		 */
		public long bytesTotal = 1;

		public boolean completed = false;

		public void notifyUploadChanged(long uploaded, long total) {
			UploadUpdate upd = new UploadUpdate();
			upd.bytesTotal = total;
			upd.bytesUploaded = uploaded;

			this.bytesTotal = total;
			this.bytesUploaded = uploaded;

			setChanged();
			notifyObservers(upd);
		}

		public void notifyUploadCompleted(String finalURL) {
			UploadCompleted completion = new UploadCompleted();
			completion.finalURL = finalURL;
			// completed is what isUploadInProgress checks, so status queries report a completed
			// upload as no longer in progress even before the entry is removed.
			completed = true;
			setChanged();
			notifyObservers(completion);
		}

		public void notifyUploadFailed() {
			setChanged();
			notifyObservers(new UploadFailedException());
		}

	}

	public class DownloadImageUpdate {
		public String id;
		public Bitmap bitmap;
		public int quality;

		public static final int QUALITY_THUMBNAIL = 0;
		public static final int QUALITY_FULLSIZE = 1;
	}

	// ********** IMAGE UPLOAD / DOWNLOAD **********

	private class UploadFileAsync extends AsyncTask<Integer, Void, Integer> {

		/**
		 * The execute parameter picks the media type. OK and ERROR are the values that reach
		 * onPostExecute.
		 */
		public static final int TYPE_IMAGE = 0;
		public static final int TYPE_AUDIO = 1;
		public static final int TYPE_VIDEO = 2;

		private static final int OK = 0;
		private static final int ERROR_DUPLICATED_UPLOAD = -1;
		private static final int ERROR = -2;

		Uri mUri;
		ArrayList<String> mIdReceivers;
		String mMessage;
		boolean mEraseFileAtExit;
		String mUploadId;
		private int mDuration;
		private boolean mRetry;
		private String fileType;

		/**
		 * Only this constructor records the retry flag, and only the duration one records a
		 * duration. Both values are used only in the upload report.
		 */
		public UploadFileAsync(Uri uri, ArrayList<String> argIdReceiversArray, String message,
				boolean eraseFileAtExit, String uploadId, boolean retry) {
			init(uri, argIdReceiversArray, message, eraseFileAtExit, uploadId);
			mRetry = retry;
		}

		public UploadFileAsync(Uri uri, ArrayList<String> argIdReceiversArray, String message,
				boolean eraseFileAtExit, String uploadId, int duration) {
			init(uri, argIdReceiversArray, message, eraseFileAtExit, uploadId);
			mDuration = duration;
		}

		public UploadFileAsync(Uri uri, ArrayList<String> argIdReceiversArray, String message,
				boolean eraseFileAtExit, String uploadId) {
			init(uri, argIdReceiversArray, message, eraseFileAtExit, uploadId);
		}

		private void init(Uri uri, ArrayList<String> argIdReceiversArray, String message,
				boolean eraseFileAtExit, String uploadId) {
			mUri = uri;
			mIdReceivers = argIdReceiversArray;
			mMessage = message;
			mEraseFileAtExit = eraseFileAtExit;
			mUploadId = uploadId;
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			int error = OK;

			try {

				// Messages after this log line are sent only if the upload succeeded; uploadFile
				// returns null on failure.
				Log.d(TAG, "Uploading file\u00d4\u00f8\u03a9");

				String url = null;

				if (params[0] == TYPE_IMAGE) {

					url = uploadFile(mUri, mEraseFileAtExit, mUploadId, mIdReceivers, MessageGroup.IMAGE_DATA);
					fileType = "img";
				} else if (params[0] == TYPE_VIDEO) {

					url = uploadFile(mUri, mEraseFileAtExit, mUploadId, mIdReceivers, MessageGroup.VIDEO_DATA);
					fileType = "vid";
				} else if (params[0] == TYPE_AUDIO) {

					// Audio uploads delete the source file afterwards whatever the caller asked.
					url = uploadFile(mUri, true, mUploadId, mIdReceivers, MessageGroup.VOICE_DATA);
					fileType = "aud";
				} else {
					return null;
				}
				if (url == null) {
					return ERROR;
				}

				Log.d(TAG, "File uploaded successfully");

				// The URL is sent as a chat message to each receiver. A send failure makes the
				// whole task report ERROR even though the upload finished.
				sendFileLink(mIdReceivers, url);
			} catch (Exception e) {
				e.printStackTrace();
				return ERROR;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				System.runFinalization();
				System.gc();
				return ERROR;
			}

			return error;
		}

		@Override
		protected void onPostExecute(final Integer result) {

			// A failure shows a Toast, broadcasts ACTION_ERROR_UPLOAD with the uri and reports an
			// error. Success broadcasts ACTION_UPLOAD_COMPLETED with the uri when there is one.
			if (result == ERROR) {
				Toast.makeText(GtokService.this,
						getResources().getString(R.string.error_upload_image), Toast.LENGTH_LONG).show();
				sendUploadErrorBroadcast(mUri);
				FlurryHelper.sendUploadReport(fileType, "error", mRetry, mDuration,
						GtokApplication.currentTheme);
			} else {
				FlurryHelper.sendUploadReport(fileType, "ok", mRetry, mDuration, GtokApplication.currentTheme);
				Intent intent = new Intent(ACTION_UPLOAD_COMPLETED);
				if (mUri != null) {
					intent.putExtra(EXTRA_URI_STRING, mUri.toString());
				}
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Holds the prepared bytes, the source file to delete later, and an upload id when the image
	 * path generated one.
	 */
	private class UploadData {
		public byte[] data;
		public File file;
		public String uploadId;
	}

	/**
	 * 
	 * @param uri
	 * @param eraseFileAtExit
	 * @param uploadId
	 * @param argIdReceiversArray
	 * @param type
	 * @return The URL for the upload in case of success, null otherwise.
	 */

	private String uploadFile(Uri uri, boolean eraseFileAtExit, String uploadId,
			ArrayList<String> argIdReceiversArray, byte type) {

		if (uri == null && uploadId == null) {
			return null;
		}

		MessageGroup[] messages = null;
		File file = null;

		String fullUrl = null;

		boolean newUpload = false;

		// With a single receiver the messages are added before the upload
		if (argIdReceiversArray.size() == 1) {
			newUpload = true;
		}

		byte[] data = null;
		UploadFilesObservable uploadObs;

		if (uri != null) {

			UploadData uploadData;

			if (type == MessageGroup.IMAGE_DATA) {
				uploadData = getImageUploadData(uri, uploadId, eraseFileAtExit);
			} else if (type == MessageGroup.VOICE_DATA) {
				uploadData = getVoiceUploadData(uri);
			} else if (type == MessageGroup.VIDEO_DATA) {
				uploadData = getVideoUploadData(uri, eraseFileAtExit);
			} else {
				return null;
			}

			if (uploadData == null || uploadData.data == null) {
				return null;
			}

			// The id chosen by the image path takes precedence, then the caller's id, then a newly
			// generated one.
			if (uploadData.uploadId != null) {
				uploadId = uploadData.uploadId;
			} else if (uploadId == null) {
				uploadId = GoChatShareTools.getNewUploadId();
			}

			uploadObs = getUploadObservable(uploadId);

			data = uploadData.data;
			file = uploadData.file;

			if (newUpload) {
				messages = addFileToConversations(argIdReceiversArray, uploadId, type);
			}

		} else {
			uploadObs = getUploadObservable(uploadId);
			data = GoChatShareTools.loadTemporalFile(uploadId);

			if (data == null) {
				onUploadFailed(uploadObs, uploadId);
				return null;
			}
		}

		if (data == null) {
			onUploadFailed(uploadObs, uploadId);
			return null;
		}

		if (uri != null) {
			// Save the file as a temporal copy
			try {
				// The temporal copy is named by upload id in the pending-uploads directory; the
				// retry path loads it back through loadTemporalFile. A failure to write is logged
				// and the upload continues.
				FileOutputStream fosFull = new FileOutputStream(GtokApplication.getPendingUploadsCacheDir()
						+ uploadId);
				try {
					fosFull.write(data);
				} finally {
					fosFull.close();
				}

				CacheHelper.deleteFirstPendingUpdload();

				Log.d(TAG,
						"File " + GtokApplication.getPendingUploadsCacheDir() + uploadId + " written");

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoExternalStorageException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String scaledUrl = null;

		try {

			scaledUrl = GoChatShareTools.uploadFile(data, type, uploadObs);

			if (scaledUrl == null) {

				onUploadFailed(uploadObs, uploadId);

				return null;
			}

			// The full URL is derived from the returned scaled URL and the media type. For images
			// the thumbnail is also linked to the scaled URL.
			fullUrl = GoChatShareTools.getFileURL(scaledUrl, type);

			if (type == MessageGroup.IMAGE_DATA) {
				mThumbnailHelper.setUploadedThumbnail(uploadId, scaledUrl);
			}

		} catch (IOException e) {
			onUploadFailed(uploadObs, uploadId);
			return null;
		} finally {
			// The source is deleted only when asked and a file was resolved; in the retry path
			// file is null, so nothing is deleted.
			if (eraseFileAtExit && file != null) {
				try {
					getContentResolver().delete(uri, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				file.delete();
			}
		}

		cacheFile(data, uploadId, scaledUrl, type);

		// The database log entry of each receiver gets the final URL, keyed by the host id and the
		// upload id.
		for (int i = 0; i < argIdReceiversArray.size(); i++) {
			try {
				GtokApplication
						.getInstance()
						.getDBContacts()
						.updateLogEntryUpload(mHost.id, argIdReceiversArray.get(i), fullUrl, uploadId);

			} catch (NoExternalStorageException e) {
				e.printStackTrace();
			}
		}

		if (uri == null) {

			// On a retry the pending message is looked up only in the first receiver's
			// conversation.
			ConversationBuffer conv = mConversations.get(argIdReceiversArray.get(0));

			if (conv != null) {
				MessageGroup msg = conv.getFileUploadMessage(uploadId);
				if (msg != null) {
					messages = new MessageGroup[] { msg };
				}
			}

		} else {
			if (!newUpload) {
				messages = addFileToConversations(argIdReceiversArray, uploadId, type);
			}
		}

		// This also removes the observable and the temporal copy, so a later retry of this id
		// finds no data.
		onUploadCompleted(messages, fullUrl, uploadId, type);

		return fullUrl;
	}

	/**
	 * If the images, audio or video cache already holds a file named by the upload id, it is
	 * renamed to the scaled URL. Otherwise the bytes are written under that name and the matching
	 * cache is trimmed. Any type other than image or voice uses the video cache.
	 */
	private void cacheFile(byte[] data, String tempUploadId, String scaledUrl, byte type) {

		String cacheDir;

		try {
			if (type == MessageGroup.IMAGE_DATA) {
				cacheDir = GtokApplication.getImagesCacheDir();
			} else if (type == MessageGroup.VOICE_DATA) {
				cacheDir = GtokApplication.getAudioCacheDir();
			} else {
				cacheDir = GtokApplication.getVideoCacheDir();
			}
		} catch (NoExternalStorageException e1) {
			e1.printStackTrace();
			return;
		}

		File f = new File(cacheDir + tempUploadId);

		if (f.exists()) {
			f.renameTo(new File(cacheDir + scaledUrl));
		} else {

			try {
				FileOutputStream fosFull = new FileOutputStream(cacheDir + scaledUrl);
				try {
					fosFull.write(data);
				} finally {
					fosFull.close();
				}

				if (type == MessageGroup.IMAGE_DATA) {
					CacheHelper.deleteFirstImage();
				} else if (type == MessageGroup.VOICE_DATA) {
					CacheHelper.deleteFirstAudio();
				} else {
					CacheHelper.deleteFirstVideo();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tries the full image on disk first. Failing that, a cached thumbnail is shown at once
	 * through the main thread, and the full image is then downloaded. Each outcome is reported as
	 * cached or error.
	 */
	private class DownloadImageAsync extends AsyncTask<Void, Void, Bitmap> {

		String mId;

		public DownloadImageAsync(String argUrl, boolean argSave) {
			mId = argUrl;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {

			Bitmap read = null;

			try {

				read = GoChatShareTools.getBitmapFromDisk(mId);

				if (read == null) {

					Bitmap b = GoChatShareTools.getThumbnailFromDisk(mId);

					if (b != null) {
						final Bitmap thumbnail = b;

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								notifyImageThumbnail(thumbnail, mId);
							}
						});
					}

					read = GoChatShareTools.downloadFullImageFromServers(mId);
				} else {
					FlurryHelper.openAttachmentReport("img", "cached", GtokApplication.currentTheme);
				}

			} catch (Exception e) {
				FlurryHelper.openAttachmentReport("img", "error", GtokApplication.currentTheme);
				e.printStackTrace();
				read = null;
			} catch (OutOfMemoryError e) {
				FlurryHelper.openAttachmentReport("img", "error", GtokApplication.currentTheme);
				e.printStackTrace();
				System.gc();
				System.runFinalization();
				System.gc();
				read = null;
			}

			return read;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// onPostExecute runs on the main thread, the same thread on which downloadImage added
			// the id, so the duplicate check and the removal do not race.
			mDownloadingIds.remove(mId);

			DownloadImageUpdate update = new DownloadImageUpdate();
			update.id = mId;

			// A failed download shows a Toast, and observers still receive an update with a null
			// bitmap.
			if (result == null) {
				Toast.makeText(GtokService.this,
						getResources().getString(R.string.error_download_image), Toast.LENGTH_SHORT).show();
			}

			update.bitmap = result;
			update.quality = DownloadImageUpdate.QUALITY_FULLSIZE;

			mDownloadImagesObservable.notifyUpdate(update);
		}
	}

	private void sendFileLink(ArrayList<String> argIdReceiversArray, String argUrl)
			throws GtokConnectionException {
		for (int i = 0; i < argIdReceiversArray.size(); i++) {
			sendFileLink(argIdReceiversArray.get(i), argUrl);
		}
	}

	/**
	 * A receiver without a resolvable conversation gets nothing sent; a send error from the chat
	 * is passed on to the upload task.
	 */
	private void sendFileLink(String argIdReceiver, String argUrl) throws GtokConnectionException {

		GtokChat chat;
		ConversationBuffer conver;

		conver = getConversationBuffer(argIdReceiver);

		if (conver != null) {

			try {
				chat = conver.getChat();
				chat.sendMessage(argUrl, argIdReceiver, false);
			} catch (GtokConnectionException e) {
				e.printStackTrace();
				throw e;
			}

		}
	}

	/**
	 * The result array is parallel to the receiver list; an entry is null when that receiver has
	 * no conversation.
	 */
	private MessageGroup[] addFileToConversations(ArrayList<String> argIdReceiversArray, String uploadId,
			byte type) {

		MessageGroup[] messages = new MessageGroup[argIdReceiversArray.size()];

		for (int i = 0; i < argIdReceiversArray.size(); i++) {
			messages[i] = addFileToConversation(argIdReceiversArray.get(i), uploadId, type);
		}

		return messages;
	}

	private MessageGroup addFileToConversation(String idReceiver, String uploadId, byte type) {
		MessageGroup msg = null;
		ConversationBuffer conver;

		conver = getConversationBuffer(idReceiver);

		if (conver != null) {
			msg = conver.addFileUpload(uploadId, type);
		}

		return msg;
	}

	/**
	 * Missing conversations are created through createChatRoom, which loads the log
	 * asynchronously, and are then read back from the collection.
	 */
	private ConversationBuffer getConversationBuffer(String idReceiver) {
		ConversationBuffer conver = mConversations.get(idReceiver);

		if (conver == null) {
			createChatRoom(mContactList.getContact(idReceiver));
			conver = mConversations.get(idReceiver);
		}
		return conver;
	}

	private void sendUploadErrorBroadcast(Uri uri) {
		Intent intent = new Intent(ACTION_ERROR_UPLOAD);
		if (uri != null) {
			intent.putExtra(EXTRA_URI_STRING, uri.toString());
		}
		sendBroadcast(intent);
	}

	private void uploadImage(Uri uri, ArrayList<String> argIdReceiversArray, String message,
			boolean eraseFileAtExit, String uploadId, boolean retry) {

		// With nothing to upload, the caption is sent as ordinary text to each receiver instead.
		if (uri == null && uploadId == null) {

			if (message != null && message.length() != 0) {
				for (String id : argIdReceiversArray) {
					sendMessageAsync(mContactList.getContact(id), message);
				}
			}

			return;
		}

		UploadFileAsync upfa = new UploadFileAsync(uri, argIdReceiversArray, message, eraseFileAtExit,
				uploadId, retry);

		// From Honeycomb on, the task uses the thread pool executor, so uploads run alongside
		// other AsyncTasks instead of waiting on the default executor.
		if (GtokApplication.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			upfa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UploadFileAsync.TYPE_IMAGE);
		} else {
			upfa.execute(UploadFileAsync.TYPE_IMAGE);
		}

	}

	/**
	 * 
	 * @param uri
	 * @param argIdReceiversArray
	 * @param message
	 *            Text sent instead when there is nothing to upload
	 * @param eraseFileAtExit
	 * @param uploadId
	 * @param duration
	 */

	private void uploadVideo(Uri uri, ArrayList<String> argIdReceiversArray, String message,
			boolean eraseFileAtExit, String uploadId, int duration) {

		// Same as the image path: with nothing to upload, the caption is sent as plain text.
		if (uri == null && uploadId == null) {

			if (message != null && message.length() != 0) {
				for (String id : argIdReceiversArray) {
					sendMessageAsync(mContactList.getContact(id), message);
				}
			}

			return;
		}

		UploadFileAsync upfa = new UploadFileAsync(uri, argIdReceiversArray, message, eraseFileAtExit,
				uploadId, duration);

		if (GtokApplication.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			upfa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UploadFileAsync.TYPE_VIDEO);
		} else {
			upfa.execute(UploadFileAsync.TYPE_VIDEO);
		}
	}

	private void uploadAudio(Uri uri, ArrayList<String> argIdReceiversArray, String message, String uploadId,
			int duration) {

		// Audio has no fallback for a missing uri, and it always passes true for deleting the file
		// afterwards.
		UploadFileAsync upfa = new UploadFileAsync(uri, argIdReceiversArray, message, true, uploadId,
				duration);

		if (GtokApplication.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			upfa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UploadFileAsync.TYPE_AUDIO);
		} else {
			upfa.execute(UploadFileAsync.TYPE_AUDIO);
		}
	}

	private UploadData getVideoUploadData(Uri uri, boolean eraseFileAtExit) {

		// The whole video is read into memory before the size check; a read error also deletes the
		// source when asked.
		String path = ContentResolverTools.getVideoRealPathFromUri(uri, this);
		File file = new File(path);

		byte[] data;

		try {
			data = JavaTools.getBytesFromFile(file);

			// Videos over 1500000 bytes are refused, and the source is deleted then only if asked.
			if (data.length > 1500000) {
				if (eraseFileAtExit) {
					getContentResolver().delete(uri, null, null);
					file.delete();
				}
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (eraseFileAtExit) {
				getContentResolver().delete(uri, null, null);
				file.delete();
			}
			return null;
		}

		UploadData uploadData = new UploadData();
		uploadData.data = data;
		uploadData.file = file;

		return uploadData;
	}

	private UploadData getVoiceUploadData(Uri uri) {

		File file;
		byte[] data;

		try {
			// The uri path is used as a file path directly, so voice uploads need a file uri
			// rather than a content uri.
			file = new File(uri.getPath());
			data = JavaTools.getBytesFromFile(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		UploadData uploadData = new UploadData();
		uploadData.data = data;
		uploadData.file = file;

		return uploadData;
	}

	/**
	 * Decodes the photo, then picks an upload id by orientation when none was given. It scales to
	 * 800 px wide, compresses to JPEG quality 75 and saves a thumbnail under the id. A file that
	 * cannot be decoded is deleted when asked, and the method returns null.
	 */
	private UploadData getImageUploadData(Uri uri, String uploadId, boolean eraseFileAtExit) {

		String path = ContentResolverTools.getImageRealPathFromUri(uri, this);
		File file = new File(path);

		long length = file.length();

		Bitmap data;
		BitmapFactory.Options options = new BitmapFactory.Options();

		if (length > GtokService.MAX_PHOTO_SIZE) {

			// long divided by long truncates before conversion. Example: a 1000000-byte file gives
			// 1000000 / 409600 = 2, and inSampleSize becomes 3.
			float f = length / GtokService.MAX_PHOTO_SIZE;
			options.inSampleSize = Double.valueOf(FloatMath.floor(f)).intValue() + 1;

			data = BitmapFactory.decodeFile(path, options);
		} else {
			data = BitmapFactory.decodeFile(path);
		}

		if (data == null) {
			if (eraseFileAtExit) {
				getContentResolver().delete(uri, null, null);
				file.delete();
			}
			return null;
		}

		int oldW = data.getWidth();
		int oldH = data.getHeight();

		if (uploadId == null) {
			if (oldH > oldW) {
				uploadId = GoChatShareTools.getNewUploadId(true);
			} else {
				uploadId = GoChatShareTools.getNewUploadId(false);
			}
		}

		float ratio = (float) oldH / (float) oldW;

		Bitmap read = data;

		if (oldW > 800) {
			Matrix matrix = new Matrix();
			// Both scale factors reduce to 800 / oldW, so the aspect ratio is kept. Example:
			// 1600x1200 gives ratio 0.75 and factor 0.5 on both axes, so the result is 800x600.
			matrix.postScale(800 / (float) oldW, (800 * ratio) / (float) oldH);
			read = Bitmap.createBitmap(data, 0, 0, oldW, oldH, matrix, true);

			// Before API 14 the bitmaps are recycled by hand once they are no longer needed.
			if (GtokApplication.SDK_INT < 14) {
				data.recycle();
			}
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		read.compress(Bitmap.CompressFormat.JPEG, 75, bos);

		Bitmap thumbnailBitmap = ThumbnailHelper.getThumbnailBitmap(read);

		if (GtokApplication.SDK_INT < 14) {
			read.recycle();
		}

		byte[] dataFinal = bos.toByteArray();

		try {
			bos.close();
			bos = null;
		} catch (IOException e1) {
		}

		if (thumbnailBitmap != null) {
			ThumbnailHelper.saveThumbnail(thumbnailBitmap, uploadId);
		}

		UploadData uploadData = new UploadData();
		uploadData.data = dataFinal;
		uploadData.file = file;
		uploadData.uploadId = uploadId;

		return uploadData;
	}

	// ********** IMAGE DOWNLOAD **********

	private void downloadImage(String argUrlImage, boolean save, boolean isThumbnail) {

		// A second request for an id that is already downloading is ignored until onPostExecute
		// removes the id.
		if (!mDownloadingIds.contains(argUrlImage)) {
			mDownloadingIds.add(argUrlImage);
		} else {
			return;
		}

		DownloadImageAsync download = new DownloadImageAsync(argUrlImage, save);
		download.execute();
	}

	/**
	 * Sends the thumbnail-quality update that comes before the full image, using the same
	 * observable as full downloads.
	 */
	private void notifyImageThumbnail(Bitmap b, String id) {

		DownloadImageUpdate update = new DownloadImageUpdate();
		update.id = id;
		update.bitmap = b;
		update.quality = DownloadImageUpdate.QUALITY_THUMBNAIL;

		mDownloadImagesObservable.notifyUpdate(update);
	}

	// ********** AUXILIAR OBSERVABLES **********

	public boolean startObserveFileUploads(Observer observer, String uploadId, boolean forceCreate) {

		boolean uploadScheduled = false;

		synchronized (mUploadMapLock) {

			UploadFilesObservable o = mUploadFilesObservables.get(uploadId);

			if (o != null) {
				o.addObserver(observer);
			} else if (forceCreate) {
				getUploadObservable(uploadId).addObserver(observer);
				uploadScheduled = true;
			}
		}

		return uploadScheduled;
	}

	public void stopObserveFileUploads(Observer observer, String uploadId) {

		synchronized (mUploadMapLock) {

			UploadFilesObservable o = mUploadFilesObservables.get(uploadId);
			if (o != null) {
				o.deleteObserver(observer);
			}
		}
	}

	public void startObserveImageDownloads(Observer observer) {
		mDownloadImagesObservable.addObserver(observer);
	}

	public void stopObserveImageDownloads(Observer observer) {
		mDownloadImagesObservable.deleteObserver(observer);
	}

	/**
	 * Returns the observable for an id, creating and storing it when it is missing; callers
	 * already holding mUploadMapLock may enter again.
	 */
	private UploadFilesObservable getUploadObservable(String uploadId) {

		synchronized (mUploadMapLock) {

			UploadFilesObservable seek = mUploadFilesObservables.get(uploadId);

			if (seek != null) {
				return seek;
			}

			seek = new UploadFilesObservable();

			mUploadFilesObservables.put(uploadId, seek);

			return seek;
		}
	}

	/**
	 * Example: 512 of 2048 bytes gives round(51200 / 2048.0) = 25. An unknown id reports 100,
	 * since its entry is removed after completion or failure.
	 */
	public int getCurrentUploadProgress(String idUpload) {
		synchronized (mUploadMapLock) {
			UploadFilesObservable o = mUploadFilesObservables.get(idUpload);

			if (o == null) { // Asumimos en este caso que la imagen se ha subido ya
				return 100;
			}

			return (int) Math.round(o.bytesUploaded * 100 / (o.bytesTotal * 1.0));
		}
	}

	public boolean isUploadInProgress(String mUploadId) {

		boolean isUploading = false;

		if (mUploadId != null) {
			synchronized (mUploadMapLock) {
				UploadFilesObservable o = mUploadFilesObservables.get(mUploadId);
				if (o != null && !o.completed) {
					isUploading = true;
				}
			}
		}
		return isUploading;
	}

	/**
	 * A message that is still marked as uploading but has no live observable is reported as
	 * failed, which is the state left after onUploadFailed removes the entry.
	 */
	public byte getUploadStatus(MessageGroup msg) {
		synchronized (mUploadMapLock) {
			byte status;
			if (!msg.isUploadingFile()) {
				status = UPLOAD_COMPLETED;
			} else if (isUploadInProgress(msg.uploadId)) {
				status = UPLOAD_IN_PROGRESS;
			} else {
				status = UPLOAD_FAILED;
			}
			return status;
		}
	}

	/**
	 * Observers get the failure first, then are detached, and the entry is removed so later status
	 * checks report the upload as failed.
	 */
	private void onUploadFailed(final UploadFilesObservable obs, final String uploadId) {

		synchronized (mUploadMapLock) {
			obs.notifyUploadFailed();
			obs.deleteObservers();
			mUploadFilesObservables.remove(uploadId);
		}
	}

	private void onUploadFailed(String uploadId) {

		synchronized (mUploadMapLock) {
			UploadFilesObservable obs = mUploadFilesObservables.get(uploadId);
			if (obs != null) {
				onUploadFailed(obs, uploadId);
			}
		}
	}

	/**
	 * Observers get the final URL before being detached and removed.
	 */
	private void finishUpload(String uploadId, String url) {

		synchronized (mUploadMapLock) {
			UploadFilesObservable o = mUploadFilesObservables.get(uploadId);

			if (o != null) {
				o.notifyUploadCompleted(url);
				o.deleteObservers();
				mUploadFilesObservables.remove(uploadId);
			}
		}
	}

	private void onUploadCompleted(MessageGroup[] messages, String fullUrl, String uploadId,
			byte mediaType) {

		// The observable is finished and the message URLs are set under one lock, so status
		// queries do not see a finished upload whose messages still lack their URLs.
		synchronized (mUploadMapLock) {
			finishUpload(uploadId, fullUrl);
			if (messages != null) {
				for (int i = 0; i < messages.length; i++) {
					if (messages[i] != null) {
						messages[i].setSpecialDataURL(fullUrl, mediaType);
					}
				}
			}
		}

		GoChatShareTools.removeTemporalFile(uploadId);
	}

}
