/*
 * Implements the X-FACEBOOK-PLATFORM SASL mechanism for Smack's XMPP login. Every authenticate
 * overload ignores its arguments and sends an auth stanza naming the mechanism. The server answers
 * with a challenge, which challengeReceived decodes to read the method and nonce. It replies with
 * a URL-encoded query string carrying the API key, a call id, the method, the nonce, the access
 * token held as the application's password, and the version. If the challenge is null or no
 * password is set, an empty response stanza is sent instead.
 */
package com.solritix.gtok;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brivaria.gochat.activity.PreferencesMenuActivity;

import java.io.IOException;
import java.util.ArrayList;

import javax.security.auth.callback.CallbackHandler;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

/**
 * This is an implementation of X-FACEBOOK-PLATFORM authentication
 * mechanism.
 */
public class SASLFacebookMechanism extends SASLMechanism {

	private static final String VERSION = "v";
	private static final String VERSION_CODE = "1.0";
	public static final String FACEBOOK_API_SECRET = "YOUR_FACEBOOK_API_SECRET";
	private static final String METHOD = "method";
	private static final String CALL_ID = "call_id";
	private static final String API_KEY = "api_key";
	private static final String NONCE = "nonce";
	private static final String ACCESS_TOKEN = "access_token";
	public static final String FACEBOOK_API_KEY = "YOUR_FACEBOOK_API_KEY"; 
	public static final String FACEBOOK_PLATFORM = "X-FACEBOOK-PLATFORM";
	/**
	 * Keeps pairs in the order they are added, so the reply lists fields in the order of the
	 * builder calls. Equality and hash follow that ordered list.
	 */
	private class QueryStringBuilder {
		private final ArrayList<BasicNameValuePair> keyValuePairList = new ArrayList<BasicNameValuePair>();
		public void addQueryParam(String key, String value) {
			keyValuePairList.add(new BasicNameValuePair(key, value)); 
		}
		public String getQueryString() {
			return URLEncodedUtils.format(keyValuePairList, "UTF-8"); 
		}
		public String toString() {
			return getQueryString(); 
		}
		public int hashCode() {
			return keyValuePairList.hashCode(); 
		}
		public boolean equals(Object obj) { 
			return obj instanceof QueryStringBuilder && 
					keyValuePairList.equals(((QueryStringBuilder)obj).keyValuePairList);
		}
	}

	public SASLFacebookMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	protected String getName() {
		return FACEBOOK_PLATFORM;
	}

	/**
	 * Username, host and handler are unused; the token is read from the application when the
	 * challenge arrives.
	 */
	public void authenticate(String username, String host, CallbackHandler cbh)
			throws IOException {
		authenticate();
	}

	protected void authenticate() throws IOException {
		// A null text sends an auth element with no initial response, so the next step is the
		// server's challenge.
		AuthMechanism authenticationText = new AuthMechanism(getName(),null);
		getSASLAuthentication().send(authenticationText);
	}

	public void authenticate(String username, String host, String password)
			throws IOException {
		authenticate();

	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		byte[] response = null;
		if (challenge != null) {
			response = Base64.decode(challenge);
			String strResponse = new String(response);           
			int indexOfNonce = strResponse.indexOf(NONCE);
			String nonce = null;
			if ( indexOfNonce < 0 ) response = null;
			else {
				// The nonce runs from just after "nonce=" to the end of the decoded text.
				int nonceFirstPos = indexOfNonce + NONCE.length() + 1;
				nonce = strResponse.substring(nonceFirstPos, strResponse.length());
			}
			
			int indexOfMethod = strResponse.indexOf(METHOD + '=');
			String method = null;
			if ( indexOfMethod < 0 ) response = null;
			else {
				int methodFirstPos = indexOfMethod + METHOD.length() + 1;
				// The method value runs from "method=" up to the next '&' after it.
				method = strResponse.substring(methodFirstPos, strResponse.indexOf('&', indexOfMethod));
			}
			
			// The current time in milliseconds serves as the call id.
			String callId = System.currentTimeMillis() + "";
			GoChatFBApplication application = GoChatFBApplication.getInstance_2();
			Log.d("Go!Chat", "Authenticating...");
			if ( application.password == null ) response = null;
			else {
				SharedPreferences pref = application.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
			    boolean rememberLogin = pref.getBoolean("remember_login", true);
			    // When remember_login is true or unset, the access token is also saved under
			    // last_session_key before the reply is built.
			    if ( rememberLogin ) pref.edit().putString("last_session_key", application.password).commit();
			    	
				QueryStringBuilder builder = new QueryStringBuilder();
				builder.addQueryParam(API_KEY, FACEBOOK_API_KEY);
				builder.addQueryParam(CALL_ID, callId);
				builder.addQueryParam(METHOD, method);
				builder.addQueryParam(NONCE, nonce);
				builder.addQueryParam(ACCESS_TOKEN, application.password);
				builder.addQueryParam(VERSION, VERSION_CODE);
				// Formats the pairs as UTF-8 form parameters joined by '&'. The bytes are then
				// Base64-encoded without line breaks for the stanza.
				String responseStr = builder.toString();
				response = responseStr.getBytes();
			}
		}
		Response responseStanza;
		if (response == null) {
			// A null response still sends an empty response stanza, so the server always gets an
			// answer to its challenge.
			responseStanza = new Response();
		} else {
			responseStanza = new Response( Base64.encodeBytes(response, Base64.DONT_BREAK_LINES));
		}
		getSASLAuthentication().send(responseStanza);
	}


}
