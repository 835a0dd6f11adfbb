/*
 * Screen where the user types a message and posts it to their feed through the Facebook SDK.
 * onShare shows a spinner and calls authorizeAndPost, which either opens the active session with
 * the publish permission or checks that permission on an already open session. Once the session is
 * open and the permission is granted, postMessageOnWall sends a POST to me/feed. Success closes
 * the screen; failure shows a toast and restores the share button. Login, open and permission
 * events can each trigger a post, so the mTried flag keeps a second request from starting while
 * one is in flight.
 */
package com.brivaria.gochat.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.view.imageview.LoadingView;
import com.brivaria.gochat.view.listener.KeyEventPreImeListener;
import com.brivaria.gochat.view.textview.EditTextStyled;

import java.util.Arrays;
import java.util.List;

public class FacebookShareActivity extends Activity implements KeyEventPreImeListener {
    
    /**
     * Requested when opening the session and compared with the session's granted permissions
     * before posting.
     */
    public static final List<String> PERMISSIONS = Arrays.asList("publish_stream");
    
    private UiLifecycleHelper mUIHelper;
    
    private EditTextStyled mMessage;
    private Resources mResources;

    /**
     * Given to UiLifecycleHelper, so session state changes reported through the helper reach
     * onSessionStateChange.
     */
    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fb_share);
        
        mResources = getResources();
        
        mMessage = (EditTextStyled) findViewById(R.id.message);
        mMessage.requestFocus();
        // Registers this activity for key events before the input method handles them, so
        // onKeyEvent can catch Back while the keyboard is shown.
        mMessage.setKeyEventPreIMEListener(this);
        
        mUIHelper = new UiLifecycleHelper(this, mFacebookCallback);
        // The helper must receive onCreate and the later lifecycle calls below to track the
        // session across this activity's lifecycle.
        mUIHelper.onCreate(savedInstanceState);
    }
    
    /**
     * Does nothing when there is no active session, and the spinner set by onShare stays on in
     * that case.
     */
    public void authorizeAndPost() {
        Session session = Session.getActiveSession();
        if (session != null){
            if (!session.isOpened()) {
            	
            	Session.OpenRequest or = new Session.OpenRequest(this);
                if (or != null) {
                    or.setPermissions(PERMISSIONS);
                    or.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                    or.setCallback(new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							// Posts straight away once this open succeeds, without the permission
							// check in requestMissingPermissionsAndShare.
							if(session.isOpened()){
								GtokApplication.getInstance().password = Session.getActiveSession().getAccessToken();
								postMessageOnWall(mMessage.getText().toString());
							}
						}
					});
                    try {
                        session.openForRead(or);
                    } catch (UnsupportedOperationException e) {
                        // The existing session can't be reopened: open a fresh one instead.
                        Session newSession = new Session(this);
                        Session.setActiveSession(newSession);
                        newSession.openForRead(or);
                    }
                }
            } else {
            	// The session is already open, so only the publish permission still needs
            	// checking.
            	requestMissingPermissionsAndShare(mMessage.getText().toString());
            }
        }
    }
    
    public void onShare(View view){
    	setLoading(true);
    	authorizeAndPost();
    }
    
    /**
     * While loading, the share button is disabled and its image cleared so the spinner is not
     * tapped twice; passing false restores the tick image and enables it again.
     */
    private void setLoading(boolean loading) {
    	ImageButton ib = (ImageButton) findViewById(R.id.button_share);
		LoadingView lw = ((LoadingView) findViewById(R.id.loading_share));
    	if(loading){
    		ib.setEnabled(false);
    		ib.setImageResource(android.R.color.transparent);
    		lw.setVisibility(View.VISIBLE);
    		lw.start();
    	} else {
    		lw.setVisibility(View.GONE);
    		lw.stop();
    		ib.setImageResource(R.drawable.gochat_ic_ribbon_tick);
    		ib.setEnabled(true);
    	}
	}

    /**
     * Set before a request is sent and cleared in its callback. Calls made while a post is pending
     * are ignored: if the open callback and onSessionStateChange both fire, only the first sends.
     */
    private boolean mTried = false;
    public void postMessageOnWall(String msg) {
    	if(!mTried){
    		mTried = true;
	        Bundle params = new Bundle();
	        params.putString("message", msg);
	        params.putString("description", mResources.getString(R.string.fb_share_description));
	        params.putString("picture", mResources.getString(R.string.fb_share_pic_url));
	        params.putString("link", mResources.getString(R.string.fb_share_link));
	        params.putString("name", mResources.getString(R.string.fb_share_title));
	        
	        // Only the message comes from the user. Description, picture, link and name are fixed
	        // strings from resources, sent as a POST on the active session.
	        Request request = new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					mTried = false;
					// The share event is logged for the current theme whether the request
					// succeeded or failed.
					FlurryHelper.onFBShare(GtokApplication.currentTheme);
					 FacebookRequestError error = response.getError();
					 if (error != null) {
						 Log.d("GTOK", error.toString());
						 onErrorSharing();
					 } else {
						 onSuccessSharing();
					 }
				}
			});
	
	        RequestBatch batch = new RequestBatch(request) ;
	
	        // Runs the single request asynchronously, so the result arrives only through the
	        // callback above.
	        batch.executeAsync();
    	}        
    }
    
    private void onErrorSharing(){
    	// Restoring the button lets the user try again, and mTried has already been cleared by the
    	// callback.
    	Toast.makeText(this, "Something went wrong :( please retry", Toast.LENGTH_LONG).show();
    	setLoading(false);
    }
    
    private void onSuccessSharing() {
    	finish();
	}

	public void onExitPressed(View view){
    	finish();
    }

    private void requestMissingPermissionsAndShare(String msg){
        Session session = Session.getActiveSession();

        if (session != null) {
            List<String> permissions = Session.getActiveSession().getPermissions();
            // When the permission is missing, the request goes to the SDK and nothing is posted
            // here; the post is retried when the session reports its new state or onActivityResult
            // runs.
            if (!permissions.containsAll(PERMISSIONS)) {
                Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(npr);
            } else {
                postMessageOnWall(msg);
            }
        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Any opened state leads back to the permission check, including the state reached after
        // permissions are granted; mTried stops duplicate posts.
        if (state.isOpened()) {
        	GtokApplication.getInstance().password = Session.getActiveSession().getAccessToken();
        	String message = mMessage.getText().toString();
        	if(message != null)
        		requestMissingPermissionsAndShare(message);
        } else if (state.isClosed()) {
            Log.i("Go!Chat", "Logged out...");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded so the session can finish login or the permission grant. The
        // post is then tried whatever resultCode is, and it is skipped while one is already
        // pending.
        mUIHelper.onActivityResult(requestCode, resultCode, data);
        postMessageOnWall(mMessage.getText().toString());
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        mUIHelper.onSaveInstanceState(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mUIHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUIHelper.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back always closes the screen here rather than being passed to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			handled = true;
			finish();
		}
		
		if(!handled)
			handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {

		boolean handled = false;

		// Back is only intercepted in portrait; onBackPressed leads to the overridden finish,
		// which hides the keyboard.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				this.onBackPressed();
				handled = true;
			}

		return handled;
	}
	
	@Override
	public void finish() {
		// The message field holds focus with the keyboard open, so the keyboard is hidden before
		// the activity closes.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
		super.finish();
	}
}
