// Stand-in for the Facebook Android SDK 3.x: Request calls the Graph host over HTTP (GET or POST, the parameters and the session's access_token in the query) and hands back its JSON.
package com.facebook;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Request {

	/**
	 * This stub sends every request over plain HTTP to this fixed host, while the SDK talks to the
	 * Graph API over HTTPS.
	 */
	static final String GRAPH_URL = "http://graph.facebook.com/";

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters != null ? parameters : new Bundle();
		mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		mCallback = callback;
	}

	/**
	 * Runs the requests one after the other on this thread, then their callbacks.
	 */
	public static List<Response> executeBatchAndWait(Request... requests) {
		List<Response> responses = executeAll(requests);
		runCallbacks(requests, responses);
		return responses;
	}

	static List<Response> executeAll(Request... requests) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : requests) {
			responses.add(request.executeAndWait());
		}
		return responses;
	}

	static void runCallbacks(Request[] requests, List<Response> responses) {
		for (int i = 0; i < requests.length; i++) {
			if (requests[i].mCallback != null) {
				requests[i].mCallback.onCompleted(responses.get(i));
			}
		}
	}

	Response executeAndWait() {
		HttpURLConnection connection = null;
		try {
			StringBuilder url = new StringBuilder(GRAPH_URL);
			url.append(mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath);
			char separator = '?';
			String token = mSession != null ? mSession.getAccessToken() : null;
			if (token != null) {
				url.append(separator).append("access_token=").append(URLEncoder.encode(token, "UTF-8"));
				separator = '&';
			}
			for (String key : mParameters.keySet()) {
				url.append(separator).append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(mParameters.get(key)), "UTF-8"));
				separator = '&';
			}
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setRequestMethod(mHttpMethod.name());
			// For POST this stub writes an empty body and puts every parameter and the token in
			// the query string, while the SDK sends POST parameters in the request body.
			if (mHttpMethod == HttpMethod.POST) {
				connection.setDoOutput(true);
				connection.getOutputStream().close();
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return Response.fromBody(status, in != null ? read(in) : "");
		} catch (IOException e) {
			return new Response(null, new FacebookRequestError(-1, -1, null, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
