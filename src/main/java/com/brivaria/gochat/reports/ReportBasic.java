/*
 * Builds JSON usage reports and posts them as one multipart field to a fixed HTTPS endpoint, then
 * returns the reply body. The init methods fill static state (app id, version and device data)
 * that postMessage reads on every report. loginCompleted reads the server's reply to set the
 * periodic reconnect interval and the image upload URLs. The display and usage reports are limited
 * to once per day through two shared timestamps, and a timestamp advances only when a post
 * succeeds.
 */
package com.brivaria.gochat.reports;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.tools.JavaTools;
import com.brivaria.gochat.tools.WorkerThread;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportBasic {

	protected static int mAppId = 0;
	protected static String mAppVersion;
	/**
	 * Both timestamps start at 0, so the first display or usage report is always eligible.
	 */
	protected static long mLastUsageReportSent = 0;
	/**
	 * loginCompleted also sets this timestamp, so a friend-list report is skipped for a day after
	 * each successful login report.
	 */
	protected static long mLastDisplayReportSent = 0;

	protected static String TAG = "Go!Chat Reports";

	protected static final String APPSPOT_URL = "https://gochatreports.appspot.com";
	protected static final String PARAM_DATA = "data";

	protected static final String UID_HASH = "uid";
	
	/**
	 * Codes of ERROR_LOGIN (100) or higher count as errors, and postMessage adds device details
	 * only for those codes.
	 */
	protected static final int LOGIN_OK = 0;
	protected static final int MESSAGE_SENT = 1;
	protected static final int FRIEND_LIST_OPENED = 2;
	protected static final int ERROR_LOGIN = 100;

	/**
	 * 86,400,000 ms, the minimum gap between two throttled reports of the same kind.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000;
	
	protected static WorkerThread mReportsThread;

	protected static String mScreenSize;
	protected static String mScreenDensity;
	protected static String mApiLevel;
	protected static String mAndroidVersion;
	protected static String mKernelVersion;
	protected static String mDeviceName;

	/**
	 * Short JSON keys and values used in the report payload.
	 */
	protected static final String CODE = "code";
	protected static final String APP_ID = "app_id";
	protected static final String APP_VERSION = "app_v";
	protected static final String API_LEVEL = "api_lvl";
	protected static final String OS_VERSION = "os_v";
	protected static final String KERNEL_VERSION = "kernel_v";
	protected static final String DEVICE = "device";
	protected static final String SCREEN_DENSITY = "dpi";
	protected static final String SCREEN_DENSITY_HDPI = "hdpi";
	protected static final String SCREEN_DENSITY_LDPI = "ldpi";
	protected static final String SCREEN_DENSITY_MDPI = "mdpi";
	protected static final String SCREEN_DENSITY_XHDPI = "xhdpi";
	protected static final String SCREEN_SIZE = "size";
	protected static final String SCREEN_SIZE_SMALL = "small";
	protected static final String SCREEN_SIZE_NORMAL = "normal";
	protected static final String SCREEN_SIZE_LARGE = "large";
	protected static final String SCREEN_SIZE_XLARGE = "xlarge";
	protected static final String RECONNECT = "reconnect";
	protected static final String GOCHATSHARE_URL = "image_service";
	protected static final String GOCHATSHARE_REAL_URL = "image_service_real";
	protected static final String THEME_ID = "thm";
	protected static final String STATE = "state";
	protected static final String GROUP_COUNT = "grp";
	protected static final String OTHER = "other";
	protected static final String FAV_COUNT = "fav";
	
	/**
	 * Creates the worker thread on first use and then reuses it for every async post.
	 */
	protected static WorkerThread getWorkerThreadInstance() {
		if (mReportsThread == null)
			mReportsThread = new WorkerThread();
		return mReportsThread;
	}
	
	/*
	 * Basic Reports
	 * 
	 */
	
	public static void init (int app_id) {
		
		// The version is reloaded only when the id changes, so mAppId's starting value of 0 makes
		// init(0) leave mAppVersion null.
		if (mAppId != app_id) {
			mAppId = app_id;
			try {
				mAppVersion = GtokApplication.getInstance().getPackageManager().getPackageInfo(GtokApplication.PACKAGE_NAME, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				mAppVersion = OTHER;
			}
		}
		
	}
	
    public static void init(Activity activity,int app_id) {
		
    	// The null check lets a call made after init(int) with the same id still collect device
    	// data.
    	if (mAppId != app_id || mApiLevel == null) {
    		
    		// Initialize basic data
    		mAppId = app_id;
    		// These are default values, and ReportExtended replaces the screen size with the real
    		// one.
    		mScreenSize = SCREEN_SIZE_NORMAL;
            mScreenDensity = SCREEN_DENSITY_MDPI;
            mApiLevel = GtokApplication.SDK_INT + "";
            mAndroidVersion = Build.VERSION.RELEASE;
            mDeviceName = Build.MODEL;
            try {
            	mKernelVersion = System.getProperty("os.version");
            } catch(Exception e) {}
    		
    		// Initialize App version data
    		try {
				mAppVersion = activity.getPackageManager().getPackageInfo(GtokApplication.PACKAGE_NAME, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				mAppVersion = OTHER;
			}
		}
		
	}
	
	public static void loginCompleted(String uid) {
		
		// This is a blocking network call, so it needs a thread that may wait up to the client
		// timeouts.
		String response = postMessage(LOGIN_OK,uid);
		
		if (response != null) {
			
			mLastDisplayReportSent = System.currentTimeMillis();
			
			// An empty body still counts as success for throttling, but there is nothing to parse.
			if (response.length() > 0) {
				// Deserialize server response: periodic reconnect and image service URLs
				try {
					JSONObject json;
					try {
						json = new JSONObject(response);
						try { 
							// The reconnect setting is optional, and a missing key leaves the
							// current interval unchanged.
							int minutes_reconnect = json.getInt(RECONNECT);
							Log.d(TAG, "Set periodic reconnect: "+minutes_reconnect+" mins");
							GtokApplication.getInstance().setPeriodicReconnect(minutes_reconnect);
						} catch(JSONException e) {}
						try {
							String url = json.getString(GOCHATSHARE_URL);
							// If either URL key is missing, both upload URLs are cleared.
							String real_url = json.getString(GOCHATSHARE_REAL_URL);
							GoChatShareTools.setUploadURL(url,real_url);
						} catch(JSONException e) {
							GoChatShareTools.setUploadURL(null,null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void loginError(String uid) {
		postMessage(ERROR_LOGIN,uid);
	}
	
	public static void messageSent(String uid) {
		postUsageMessage(MESSAGE_SENT,uid);
	}
	
	public static void friendListOpened(String uid) {
		postDisplayMessage(FRIEND_LIST_OPENED,uid);
	}
	
	/**
	 * The report is sent only when more than a day has passed since the last one. For example,
	 * with the last success at 10:00, a call at 09:00 the next day is skipped. If a post fails,
	 * the timestamp stays the same, so the next call tries again.
	 */
	public static void postDisplayMessage(int msg_code, String uid) {
		long now = System.currentTimeMillis();
		if (now - mLastDisplayReportSent > DAY) {
			if (postMessage(msg_code,uid) != null) {
				mLastDisplayReportSent = now; 
			}
		}	
	}

	public static void postUsageMessage(int msg_code, String uid) {
		long now = System.currentTimeMillis();
		if (now - mLastUsageReportSent > DAY) {
			if (postMessage(msg_code,uid) != null) {
				mLastUsageReportSent = now; 
			}
		}	
	}

	/**
	 * Returns the reply body, or null if building the JSON or the HTTP call fails. An empty string
	 * is a successful reply with no body.
	 */
	public static String postMessage(int msg_code, String uid) {
		String response = null;
		JSONObject json = new JSONObject();
		try {
			json.put(CODE, msg_code);
			// A non-empty uid is sent only in hashed form, and a null or empty uid leaves the key
			// out.
			if (uid != null && uid.length() > 0)
				json.put(UID_HASH, JavaTools.getHash(uid));
			json.put(APP_ID, mAppId);
            json.put(APP_VERSION, mAppVersion);

            json.put(THEME_ID, GtokApplication.currentTheme);
            
            // Number of favorite contacts
            try {
            	json.put(FAV_COUNT, GtokApplication.getInstance().getDBContacts().getFavoriteCount(uid));
            } catch(Exception e) {
            	e.printStackTrace();
            }
            
            // Number of groups in the roster
            try {
            	int grpCount = GtokApplication.getInstance().getContactListInstance().getRoster().getGroupCount();
            	// A count of -1 leaves the key out.
            	if (grpCount != -1) json.put(GROUP_COUNT, grpCount);
            } catch(Exception e) {
            	e.printStackTrace();
            }
            
            // mApiLevel is null until init(Activity,int) has run, so error reports sent earlier
            // carry no device fields.
            if (msg_code >= ERROR_LOGIN && mApiLevel != null) {
	            json.put(API_LEVEL, mApiLevel);
	            json.put(OS_VERSION, mAndroidVersion);
	            json.put(KERNEL_VERSION, mKernelVersion);
	            json.put(DEVICE, mDeviceName);
	            json.put(SCREEN_DENSITY, mScreenDensity);
	            json.put(SCREEN_SIZE, mScreenSize);
            }
            response = postJSON(json);
            
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
		
	}

	/**
	 * Posts on the shared worker thread and discards the reply.
	 */
	protected static void postJSONAsync (final JSONObject json) {
		getWorkerThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				postJSON(json);
			}
		});
	}

	/**
	 * Sends the JSON string as the single multipart part "data". It returns the body only for HTTP
	 * 200 and null for any other status or exception.
	 */
	protected static String postJSON(final JSONObject json) {
		HttpClient client = new HttpClient();

		// 5000 ms connection and read timeouts keep a slow server from blocking the caller for long.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);  
		client.getHttpConnectionManager().getParams().setSoTimeout(5000);

		PostMethod method = new PostMethod(ReportBasic.APPSPOT_URL);
		
        Part[] parts = {
	        new StringPart(PARAM_DATA, json.toString()),
	    };
        
	    MultipartRequestEntity requestEntity = new MultipartRequestEntity(parts, method.getParams());
	    method.setRequestEntity(requestEntity);

	    try {
	    	int responseCode = client.executeMethod(method);

	    	if (responseCode == HttpStatus.SC_OK) {
	    		// The body is read before releasing the connection, since it is read from that
	    		// connection.
	    		String response = method.getResponseBodyAsString();
	    		method.releaseConnection();
	    		Log.d(TAG, "Server replied: " + response);
	    		return response;
	    	}
	    	method.releaseConnection();
	    	Log.d(TAG, "Report didn't reach the server");
    	
	    } catch (IOException e) {
	    	// The connection is released on I/O failure so it can be reused, and errors during
	    	// release are ignored.
	    	try{
	    		method.releaseConnection();
	    	} catch(Exception e1) {}
	    } catch (Exception e) {
	    }

	    return null;

	}

}
