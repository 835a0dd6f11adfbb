/*
 * Shows one photo full screen. onCreate registers the activity with the service as an
 * image-download observer, starts an asynchronous download of the image named by the "id" extra,
 * and schedules a spinner. update() receives the result and either puts the bitmap in the zoomable
 * view or closes the activity. onDestroy removes the observer. mIsInit is the state shared by the
 * download callback and the delayed spinner.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.view.imageview.MultitouchZoomImageView;

import java.util.Observable;
import java.util.Observer;

public class PhotoViewerActivity extends Activity implements Observer {
	
	private ProgressDialog mProgressDialog;
	/**
	 * Becomes true once a bitmap is shown, so the delayed spinner task knows the photo has already
	 * arrived.
	 */
	private boolean mIsInit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(R.layout.photo_viewer);
		}
		catch(OutOfMemoryError e) {
			// The activity must still call the base onCreate before finishing, or the framework
			// rejects it.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		
		String id = getIntent().getStringExtra("id");
		
		// Registered before the download starts, so a result delivered early still reaches
		// update().
		GtokApplication.getInstance().mService.startObserveImageDownloads(this);
		
		// The spinner only appears if the photo has not arrived within 800 ms, so fast downloads
		// never flash a dialog, and never once the viewer is closing.
		Handler lHandler = new Handler();
        lHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!mIsInit && !isFinishing()) {
				    mProgressDialog = ProgressDialog.show(PhotoViewerActivity.this, "", 
				    		"Loading photo. Please wait...");
				    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    mProgressDialog.show();
			    }
			}
        }, 800L);

		GoChatShareTools.downloadImageAsync(this, id, false, false);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof GtokService.DownloadImageUpdate) {
			GtokService.DownloadImageUpdate update = (GtokService.DownloadImageUpdate)data;
			// A null bitmap means the download failed, and the viewer closes instead of showing an
			// empty view.
			if (update.bitmap == null) {
				finish();
			}
			else {
			    ((MultitouchZoomImageView)findViewById(R.id.image)).setImageBitmap(update.bitmap);
			    mIsInit = true;
			    if (mProgressDialog != null) {
			    	mProgressDialog.dismiss();
			    }
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes this activity from the service's observers so it gets no updates after it is
		// destroyed.
		GtokApplication.getInstance().mService.stopObserveImageDownloads(this);
		super.onDestroy();
	}
	
}
