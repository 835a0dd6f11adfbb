/*
 * Builds small image thumbnails for the file list. The thread's run only schedules a Runnable on
 * CatFileActivity's current list view 500 ms later, and the decode happens inside that Runnable.
 * The Runnable stores the bitmap in CatFileActivity.cachedImage under the file path and removes
 * the path from pendingCache. It then calls notifyDataSetChanged, so FileArrayAdapter binds the
 * rows again and picks up the bitmap. decodeFile reads the file twice: first for the image bounds
 * only, then for a subsampled bitmap.
 */
package com.brivaria.filemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CacheImageThread extends Thread {

	private File item;
	private FileArrayAdapter adapter;
	private static final int IMAGE_MAX_SIZE = 42;

	public CacheImageThread(File item, FileArrayAdapter adapter) {
		this.item = item;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		CatFileActivity.getInstance().currentListView.postDelayed(new Runnable() {
			public void run() {
				try {
					// An entry is stored even when decodeFile returns null, so containsKey then
					// holds and the adapter does not start another thread for this path.
					CatFileActivity.cachedImage.put(CacheImageThread.this.item.getPath(), decodeFile(CacheImageThread.this.item));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Removing the path must come before the refresh. An IOException leaves no cache
				// entry, so the next bind schedules a new attempt.
				CatFileActivity.pendingCache.remove(CacheImageThread.this.item.getPath());
				CacheImageThread.this.adapter.notifyDataSetChanged();
			}
		}, 500);
	}

	// Decode a file into a small thumbnail bitmap
	public static Bitmap decodeFile(File file) throws IOException {
		return decodeFile(file, null);
	}

	// Decode the image contained in a File, downsampled to about
	// IMAGE_MAX_SIZE pixels
	public static Bitmap decodeFile(File file, final String mimeType) throws IOException {
		try {

			// Decode image size
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			FileInputStream tis = new FileInputStream(file);
			BitmapFactory.decodeStream(tis, null, opts);
			tis.close();

			// Find the correct scale value. It should be the power of 2.
			int scale = -1;
			if (opts.outHeight > IMAGE_MAX_SIZE || opts.outWidth > IMAGE_MAX_SIZE) {
				// The scale is 2 raised to the rounded log base 2 of the ratio between the largest
				// side and the limit. For a 1000 px side: 42/1000 = 0.042, and log(0.042)/log(0.5)
				// ≈ 4.57, which rounds to 5, giving a scale of 32 and a side of about 31 px.
				// Images that fit keep -1, which BitmapFactory treats as no subsampling.
				scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5)));
			}
			// Now decode image
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			if (mimeType != null) {
				o2.outMimeType = mimeType;
			}
			o2.inSampleSize = scale;
			FileInputStream is = new FileInputStream(file);
			Bitmap b = BitmapFactory.decodeStream(is, null, o2);
			is.close();
			return b;
		} catch (FileNotFoundException e) {
			// A missing file yields null instead of an exception.
			return null;
		}
	}
}
