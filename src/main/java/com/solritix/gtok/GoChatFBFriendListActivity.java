package com.solritix.gtok;

import android.content.Intent;

import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.activity.FriendListActivity;
import com.brivaria.gochat.view.ads.AdHelper;
import com.brivaria.gochat.view.ads.AdmobAdHelper;
import com.facebook.Session;
import com.facebook.SessionState;

public class GoChatFBFriendListActivity extends FriendListActivity {

	private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened()) {
				session.removeCallback(this);
				// The service logs in again with the new token.
				mApp.password = session.getAccessToken();
				Intent serviceIntent = new Intent(GtokService.ACTION_LOGIN);
				serviceIntent.setClass(GoChatFBFriendListActivity.this, getGtokServiceClass());
				startService(serviceIntent);
			} else if (state.isClosed()) {
				session.removeCallback(this);
				mApp.mNeedAuth = false;
				notifyLoginError(R.string.could_not_connect);
			}
		}
	};

	/**
	 * The chat server refused the access token: signs in to Facebook again for a new one, in place
	 * of the refused one, and logs in with it.
	 */
	@Override
	protected void authorize() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// A sign-in already under way answers through its own callback.
			if (session.getState() == SessionState.OPENING) {
				return;
			}
			Session.setActiveSession(null);
			session.closeAndClearTokenInformation();
		}
		GoChatFBLoginActivity.openSession(this, mFacebookCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * The profile opens as in the conversation screen: in the Facebook app or on its site.
	 */
	@Override
	public void onContextMenuProfile(String id) {
		GoChatFBConversationActivity.launchProfile(this, id);
	}

	@Override
	protected Class<?> getGtokServiceClass() {
		return GoChatFBGtokService.class;
	}

	/**
	 * The ads of this application come from AdmobAdHelper, as in the conversation screen.
	 */
	@Override
	protected AdHelper getAdHelper() {
		return new AdmobAdHelper();
	}
}
