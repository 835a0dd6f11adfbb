// Stand-in for the Facebook Android SDK 3.x: Response, the answer of a Graph request (a JSON object or an error).
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

	private final GraphObject mGraphObject;
	private final FacebookRequestError mError;

	Response(GraphObject graphObject, FacebookRequestError error) {
		mGraphObject = graphObject;
		mError = error;
	}

	/**
	 * Reads the body the Graph host answered with: a JSON object, unless it holds "error" or the
	 * status is an HTTP error.
	 */
	static Response fromBody(int status, String body) {
		JSONObject json;
		try {
			json = new JSONObject(body);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(status, -1, null, e.toString()));
		}
		JSONObject error = json.optJSONObject("error");
		if (error != null || status >= 400) {
			if (error == null) {
				error = new JSONObject();
			}
			return new Response(null, new FacebookRequestError(status, error.optInt("code", -1),
					error.optString("type", null), error.optString("message", null)));
		}
		return new Response(GraphObject.Factory.create(json), null);
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}
}
