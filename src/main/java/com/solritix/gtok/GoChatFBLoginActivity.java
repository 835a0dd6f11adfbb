package com.solritix.gtok;

import android.app.Activity;
import android.content.Intent;

import com.brivaria.gochat.activity.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

/**
 * The launcher: signs in with Facebook and hands the access token to the chat login.
 */
public class GoChatFBLoginActivity extends LoginActivity {

	/**
	 * Chat over XMPP, the inbox and the friend lists.
	 */
	public static final List<String> PERMISSIONS = Arrays.asList("xmpp_login", "read_mailbox",
			"read_friendlists");

	private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The callback hears one sign-in: once it ends, later changes of the session (a share
			// asking for permissions, a logout) are not for this screen.
			if (state.isOpened()) {
				session.removeCallback(this);
				// SASLFacebookMechanism sends the application's password as the access token.
				mApplication.password = session.getAccessToken();
				login();
			} else if (state.isClosed()) {
				session.removeCallback(this);
				sendBroadcast(new Intent(ACTION_FACEBOOK_CANCELED));
			}
		}
	};

	@Override
	public void authorize() {
		openSession(this, mFacebookCallback);
	}

	/**
	 * Signs in to Facebook in a new active session, with the permissions the chat needs.
	 */
	static void openSession(Activity activity, Session.StatusCallback callback) {
		Session session = new Session(activity);
		Session.setActiveSession(session);
		Session.OpenRequest request = new Session.OpenRequest(activity);
		request.setPermissions(PERMISSIONS);
		request.setCallback(callback);
		session.openForRead(request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected String getCrypto() {
		return null;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_login;
	}

	@Override
	protected Integer[] getInitialStatesInt() {
		return null;
	}

	@Override
	protected String[] getInitialStatesString() {
		return null;
	}

	@Override
	protected String getProtocolName() {
		return "Facebook";
	}

	@Override
	protected void onClearLoginFinished() {
	}

	/**
	 * The Facebook connection can't change the user's state.
	 */
	@Override
	protected boolean canChangeInitialState() {
		return false;
	}

	/**
	 * The Facebook sign-in replaces the password: a remembered session key is enough to log in.
	 */
	@Override
	protected boolean hasPasswordLogin() {
		return false;
	}
}
