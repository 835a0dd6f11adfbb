// Stand-in for the Facebook Android SDK 3.x: Session signs in as the user the system property gtok.fb.user names, with that user's token from the Graph host's oauth/access_token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

	/** The user to sign in as; an empty value refuses the sign-in. */
	public static final String PROPERTY_USER = "gtok.fb.user";
	public static final String DEFAULT_USER = "alice";

	private static final String CACHE_NAME = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
	private static final String CACHE_TOKEN = "token";

	private static volatile Session sActiveSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> mPermissions = Collections.emptyList();
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}
	}

	private final SharedPreferences mCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> mCallbacks = new CopyOnWriteArrayList<StatusCallback>();
	private final List<String> mPermissions = new CopyOnWriteArrayList<String>();
	private volatile SessionState mState;
	private volatile String mAccessToken;

	/**
	 * A new session holds the token a former sign-in left in the cache, if any.
	 */
	public Session(Context context) {
		mCache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
		mAccessToken = mCache.getString(CACHE_TOKEN, null);
		mState = mAccessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * Makes a new active session and opens it with the cached token; returns null when there is
	 * none.
	 */
	public static Session openActiveSessionFromCache(Context context) {
		Session session = new Session(context);
		if (session.mState != SessionState.CREATED_TOKEN_LOADED) {
			return null;
		}
		setActiveSession(session);
		session.openForRead(null);
		return session;
	}

	/**
	 * Opens at once with a cached token; otherwise signs in on a background thread, and the
	 * callbacks hear OPENED or CLOSED_LOGIN_FAILED.
	 */
	public final void openForRead(OpenRequest openRequest) {
		if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is " + mState);
		}
		if (openRequest != null) {
			if (openRequest.mCallback != null) {
				addCallback(openRequest.mCallback);
			}
			mPermissions.addAll(openRequest.mPermissions);
		}
		if (mState == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
			return;
		}
		setState(SessionState.OPENING, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				signIn();
			}
		}).start();
	}

	private void signIn() {
		String user = System.getProperty(PROPERTY_USER, DEFAULT_USER);
		String token = null;
		FacebookException exception = null;
		if (user.length() == 0) {
			exception = new FacebookException("Log in attempt was cancelled");
		} else {
			Bundle parameters = new Bundle();
			parameters.putString("user", user);
			Response response = new Request(null, "oauth/access_token", parameters, HttpMethod.GET)
					.executeAndWait();
			if (response.getError() != null) {
				exception = new FacebookException(response.getError().toString());
			} else {
				token = response.getGraphObject().getInnerJSONObject().optString("access_token", null);
				if (token == null) {
					exception = new FacebookException("No access_token for " + user);
				}
			}
		}
		if (token != null) {
			mAccessToken = token;
			mCache.edit().putString(CACHE_TOKEN, token).commit();
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, exception);
		}
	}

	/**
	 * The stand-in grants the permissions at once; the callbacks hear OPENED_TOKEN_UPDATED.
	 */
	public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		if (!mState.isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		for (String permission : newPermissionsRequest.mPermissions) {
			if (!mPermissions.contains(permission)) {
				mPermissions.add(permission);
			}
		}
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	/**
	 * No sign-in screen is ever started, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void close() {
		if (!mState.isClosed()) {
			setState(mState.isOpened() ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED, null);
		}
	}

	public void closeAndClearTokenInformation() {
		mCache.edit().clear().commit();
		mAccessToken = null;
		close();
	}

	public void addCallback(StatusCallback callback) {
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	public final SessionState getState() {
		return mState;
	}

	public final boolean isOpened() {
		return mState.isOpened();
	}

	public final String getAccessToken() {
		return mAccessToken;
	}

	public final List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	/**
	 * Changes the state at once and tells each callback on the main looper.
	 */
	private void setState(final SessionState state, final Exception exception) {
		mState = state;
		for (final StatusCallback callback : mCallbacks) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, state, exception);
				}
			});
		}
	}
}
