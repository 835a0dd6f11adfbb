// Stand-in for the Facebook Android SDK 3.x: RequestBatch runs its requests on a background thread and their callbacks on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class RequestBatch {

	private final Request[] mRequests;

	public RequestBatch(Request... requests) {
		mRequests = requests;
	}

	public void executeAsync() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Response> responses = Request.executeAll(mRequests);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Request.runCallbacks(mRequests, responses);
					}
				});
			}
		}).start();
	}
}
