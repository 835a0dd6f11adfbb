/*
 * Builds, caches and shows framed, slightly rotated photo thumbnails in ImageViews.
 * setThumbnailDrawable tags a view with an image id and a rotation angle. It shows a cached
 * thumbnail or a loading placeholder, then queues a background job that calls fetchThumbnail, and
 * a Handler applies the result only if the view still carries the same tag. fetchThumbnail
 * downloads the bitmap, scales it with getThumbnailBitmap, frames and rotates it in
 * getRotatedPhoto, and stores it in a soft-reference map keyed by id plus angle. Loading and
 * not-found placeholders are built the same way from theme drawables and kept in a second map.
 */
package com.brivaria.gochat.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.R;
import com.brivaria.gochat.themes.ThemesHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ThumbnailHelper {

	private static String TAG = GtokApplication.getDebugTag(ThumbnailHelper.class);

	/**
	 * Result handed to views. Height and width are the scaled photo's size in dip, before padding
	 * and rotation, and isNotFound marks a not-found placeholder so an auxiliary image can be
	 * shown. As a non-static inner class it needs a ThumbnailHelper instance to be created.
	 */
	public class ThumbnailInfo {
		public Drawable thumbnailDrawable;
		public int height, width;
		public boolean isNotFound = false;
	}

	// Thumbnail's size in DIP
	public static final int THUMBNAIL_SIZE_DIP =
			(int) GtokApplication.getInstance().getResources().getDimension(R.dimen.thumbnail_size);

	// Thumbnail's size in pixels
	public static final int THUMBNAIL_SIZE_PX =
			Math.round(THUMBNAIL_SIZE_DIP * GtokApplication.scaleDensity);

	// Angle of rotation of the photo
	public static final int MAX_ROTATION_ANGLE = 4;

	/**
	 * Rotations in degrees. getRotationAngle picks one as randomNumber modulo 6, so 7 gives index
	 * 1, which is 3 degrees.
	 */
	public static final int[] ROTATION_ANGLES =
			new int[] {-MAX_ROTATION_ANGLE,3,-2,2,-3,MAX_ROTATION_ANGLE};

	// Padding photo
	public static final int PADDING_PHOTO_DIP = 10;

	/**
	 * Frame width on each side of the photo; at a density of 2.0 the 10 dip become 20 px.
	 */
	public static final int PADDING_PHOTO_PX =
			Math.round(PADDING_PHOTO_DIP * GtokApplication.scaleDensity);

	// Id to identify the loading thumbnail image in the cache
	private static final String LOADING_ID = "L";

	// Id to identify the not found thumbnail image in the cache
	private static final String NOT_FOUND_ID = "N";

	// Auxiliary images of not found detailed photos
	private static final Drawable[] NOT_FOUND_AUX_IMAGES =
			new Drawable[] {
					ThemesHelper.get_ic_conversation_image_not_found_gowing01(),
					ThemesHelper.get_ic_conversation_image_not_found_gowing02(),
					ThemesHelper.get_ic_conversation_image_not_found_gowing03(),
					ThemesHelper.get_ic_conversation_image_not_found_gowing04(),
					ThemesHelper.get_ic_conversation_image_not_found_gowing05(),
					ThemesHelper.get_ic_conversation_image_not_found_gowing06() };


	/**
	 * Downloaded thumbnails, keyed by getRotatedId(url or file id, angle). Soft references let the
	 * garbage collector drop bitmaps under memory pressure, and getThumbnail removes entries that
	 * have been cleared.
	 */
	private HashMap<String, SoftReference<ThumbnailInfo>> mThumbnailMap;
	/**
	 * Placeholder cache. The key is the orientation char, then the status id, then the angle, so a
	 * portrait loading image at -4 degrees is stored under "0L-4".
	 */
	private HashMap<String, SoftReference<ThumbnailInfo>> mStatusThumbnailMap;
	/**
	 * Last-resort image. The Handler and setErrorLoadingThumbnail recognise it by reference
	 * identity, not by content.
	 */
	private Drawable mNoThumbnailDrawable;
	private ThumbnailInfo mNoThumbnailInfo;

	/**
	 * Builds the fallback info from the theme's loading icon, using its intrinsic pixel size and
	 * no rotation or frame.
	 */
	public ThumbnailHelper(Context context) {
		mThumbnailMap = new HashMap<String, SoftReference<ThumbnailInfo>>();
		mStatusThumbnailMap = new HashMap<String, SoftReference<ThumbnailInfo>>();

		mNoThumbnailDrawable = ThemesHelper.get_ic_conversation_image_loading();
		mNoThumbnailInfo = new ThumbnailInfo();
		mNoThumbnailInfo.height = mNoThumbnailDrawable.getIntrinsicHeight();
		mNoThumbnailInfo.width = mNoThumbnailDrawable.getIntrinsicWidth();
		mNoThumbnailInfo.thumbnailDrawable = mNoThumbnailDrawable;
		mNoThumbnailInfo.isNotFound = false;
	}

	/**
	 * Synchronized on the helper, so queued jobs fetch one at a time. The order is memory cache,
	 * then download, then placeholders, and mNoThumbnailInfo is used when no placeholder can be
	 * built. isUploadId is passed on to the downloader as its pending-upload flag.
	 */
	public synchronized ThumbnailInfo fetchThumbnail(
			String urlImage, boolean isPortraitStatus, boolean isUploadId, int randomRotation) {

		ThumbnailInfo thumbnail = null;
		if (urlImage == null) {
			//Use the no thumbnail image
			thumbnail = mNoThumbnailInfo;
		}
		else {
			//Get the thumbnail from the cache memory
			thumbnail = getThumbnail(urlImage, randomRotation);
			// Cache miss: try to download and build the thumbnail.
			if (thumbnail == null) {
				try {

					try {
						Bitmap thumbnailBitmap = downloadFile(urlImage, isUploadId);
						if (thumbnailBitmap != null) {
							// Rechecks the cache before building, then stores the new thumbnail
							// under this url and angle.
							thumbnail = getThumbnail(urlImage, thumbnailBitmap, randomRotation);
							thumbnail.isNotFound = false;
						}
					}
					catch (FileNotFoundException f) {
						// 404 error will show an error image
						thumbnail = getNotFoundThumbnail(isPortraitStatus, randomRotation);
						// The flag is set on the cached placeholder object itself, which every
						// caller that receives it shares.
						thumbnail.isNotFound = true;
					}

					// No thumbnail obtained will show a loading image
					if (thumbnail == null) {
						// The download returned no bitmap, so the result is treated as still
						// loading rather than not found.
						thumbnail = getLoadingThumbnail(isPortraitStatus, randomRotation);
						if (thumbnail == null) {
							//Use the no thumbnail image
							thumbnail = mNoThumbnailInfo;
						}
						else {
							thumbnail.isNotFound = false;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Exception will show a loading image
					thumbnail = getLoadingThumbnail(isPortraitStatus, randomRotation);
					if (thumbnail == null) {
						//Use the no thumbnail image
						thumbnail = mNoThumbnailInfo;
					}
					else {
						thumbnail.isNotFound = false;
					}
				}
			}
		}
		return thumbnail;
	}

	/**
	 * Plain concatenation: id "abc" with angle -2 gives "abc-2".
	 */
	private String getRotatedId(String id, int angle) {

		return new StringBuilder(String.valueOf(id)).append(angle).toString();
	}

	/**
	 * Returns the new reference so the caller can read the stored instance back.
	 */
	private SoftReference<ThumbnailInfo> putThumbnail(ThumbnailInfo thumbnail, int angle, String id) {

		SoftReference<ThumbnailInfo> result = new SoftReference<ThumbnailInfo>(thumbnail);
		synchronized (mThumbnailMap) {
			mThumbnailMap.put(getRotatedId(id, angle), result);
		}
		return result;
	}

	public void setThumbnailDrawable(String urlImage, String idImage, ImageView imageView, int randomRotation, boolean showLoading) {

		setThumbnailDrawable(urlImage, idImage, imageView, randomRotation, showLoading, null);
	}

	/**
	 * Must be called on a thread with a Looper, normally the UI thread, because the Handler below
	 * binds to the thread that creates it. If urlImage is set it takes precedence over idImage.
	 * The view's tag must be null or a ThumbnailTag, or the cast throws.
	 */
	public void setThumbnailDrawable(String urlImage, String idImage, ImageView imageView, int randomRotation, boolean showLoading, ImageView auxImageView) {

		if (urlImage == null && idImage == null)
			return;

		ThumbnailTag oldTag = (ThumbnailTag) imageView.getTag();
		boolean isFileId = (urlImage == null);
		String id = (isFileId) ? idImage : urlImage;
		final ThumbnailTag newTag = new ThumbnailTag();
		newTag.id = id;
		// The tag stores the mapped angle. The auxiliary image below uses the raw randomRotation
		// instead.
		newTag.rotationAngle = getRotationAngle(randomRotation);


		// Same id and angle means the view already shows or awaits this image, so nothing is
		// reloaded.
		if(oldTag == null || !oldTag.equals(newTag)) {

			imageView.setTag(newTag);
			boolean isPortraitStatus = (isFileId)?
					GoChatShareTools.isPortraitImageId(idImage) :
					GoChatShareTools.isPortraitImageURL(urlImage);


			boolean idValid = true;

			// Only URLs are validated. An invalid one goes straight to the not-found branch
			// without a download.
			if(!isFileId && !GoChatShareTools.isValidUrl(id)){
				idValid = false;
			}

			if (idValid) {
				// Hides an overlay left from the view's previous image.
				if (auxImageView != null) {
					auxImageView.setVisibility(View.GONE);
				}

				// Get the thumbnail from the cache
				ThumbnailInfo thumbnail = getThumbnail(id, newTag.rotationAngle);
				if (thumbnail != null) {
					imageView.setImageDrawable(thumbnail.thumbnailDrawable);
					newTag.thumbnail = thumbnail;
				}
				else {

					// Set the loading or no image thumbnail to the view
					if (showLoading) {
						ThumbnailInfo loading = getLoadingThumbnail(isPortraitStatus, newTag.rotationAngle);
						if (loading != null) {
							imageView.setImageDrawable(loading.thumbnailDrawable);
							newTag.thumbnail = loading;
						}
						else {
							setErrorLoadingThumbnail(imageView);
							newTag.thumbnail = mNoThumbnailInfo;
						}
					}

					final Handler handler = new Handler() {
						public void handleMessage(Message message) {
							// The view may have been re-bound to another image while the job ran,
							// as recycled list rows are. In that case the tag differs and this
							// stale result is dropped.
							if (imageView.getTag().equals(newTag)) {
								ThumbnailInfo thumbnail = (ThumbnailInfo) message.obj;
								newTag.thumbnail = thumbnail;
								// The fallback image also gets the framed background, which it
								// lacks on its own.
								if (thumbnail.thumbnailDrawable == mNoThumbnailDrawable) {
									setErrorLoadingThumbnail(imageView);
								}
								else {
									imageView.setImageDrawable(thumbnail.thumbnailDrawable);

									if (auxImageView != null) {

										if (thumbnail.isNotFound) {
											// randomRotation picks one of the six auxiliary
											// images.
											auxImageView.setImageDrawable(getNotFoundAuxImage(randomRotation));
											auxImageView.setVisibility(View.VISIBLE);
										}
									}
								}
							}
						}
					};

					// Get the thumbnail in a different thread
					final boolean isGlobalFileId = isFileId;
					final boolean isGlobalPortraitStatus = isPortraitStatus;
					final String finalId = id;
					// Runs fetchThumbnail off the UI thread. OutOfMemoryError is not an Exception,
					// so it is caught here rather than inside fetchThumbnail.
					Runnable background = new Runnable() {
						public void run() {

							ThumbnailInfo thumbnail;
							try {
								thumbnail = fetchThumbnail(finalId, isGlobalPortraitStatus, isGlobalFileId, newTag.rotationAngle);
							} catch(OutOfMemoryError e) {
								e.printStackTrace();
								// Use no image
								thumbnail = mNoThumbnailInfo;
							}

							// The what code 1 is not checked by handleMessage.
							Message message = handler.obtainMessage(1, thumbnail);
							handler.sendMessage(message);
						}
					};

					GtokApplication.getDBRequestsQueueInstance().put(background);
				}
			}
			else {

				// Error 404
				ThumbnailInfo error = getNotFoundThumbnail(isPortraitStatus, newTag.rotationAngle);
				if (error != null) {
					imageView.setImageDrawable(error.thumbnailDrawable);
					newTag.thumbnail = error;
				}
				else {
					setErrorLoadingThumbnail(imageView);
					newTag.thumbnail = mNoThumbnailInfo;
				}

				// The tag id becomes NOT_FOUND_ID, so a later call with the same invalid URL
				// compares unequal and repeats this branch.
				newTag.id = NOT_FOUND_ID;
				imageView.setTag(newTag);

				if (auxImageView != null) {

					auxImageView.setImageDrawable(getNotFoundAuxImage(randomRotation));
					auxImageView.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * Negative values are made positive first: -7 gives 7, which is index 1.
	 */
	private Drawable getNotFoundAuxImage(int randomNumber) {

		int number = Math.abs(randomNumber);

		return NOT_FOUND_AUX_IMAGES[number%NOT_FOUND_AUX_IMAGES.length];
	}

	/**
	 * The background resource stays on the view, because the other display paths here do not clear
	 * it.
	 */
	private void setErrorLoadingThumbnail(ImageView imageView) {

		imageView.setImageDrawable(mNoThumbnailDrawable);
		imageView.setBackgroundResource(R.drawable.gochat_bg_photo_conv);
	}

	/**
	 * Used both on the UI thread and by queued jobs, so every map access is locked on the map.
	 */
	public ThumbnailInfo getThumbnail(String idImage, int angle) {

		synchronized (mThumbnailMap) {
			SoftReference<ThumbnailInfo> ref = mThumbnailMap.get(getRotatedId(idImage, angle));
			if(ref != null) {
				ThumbnailInfo d = ref.get();
				if(d != null)
					return d;
				// Our entry has been purged
				mThumbnailMap.remove(getRotatedId(idImage, angle));
			}
			return null;
		}
	}

	/**
	 * Unlike getThumbnail, cleared references stay in the map until putStatusThumbnail overwrites
	 * them.
	 */
	private ThumbnailInfo getStatusThumbnail(String id, int angle) {

		synchronized (mStatusThumbnailMap) {
			SoftReference<ThumbnailInfo> ref = mStatusThumbnailMap.get(getRotatedId(id, angle));
			ThumbnailInfo result = null;
			if(ref != null) {
				result = ref.get();
			}

			return result;
		}
	}

	private void putStatusThumbnail(ThumbnailInfo thumbnail, String id, int angle) {

		SoftReference<ThumbnailInfo> result = new SoftReference<ThumbnailInfo>(thumbnail);
		synchronized (mStatusThumbnailMap) {
			mStatusThumbnailMap.put(getRotatedId(id, angle), result);
		}
	}

	/**
	 * The orientation char ('0' portrait, '1' landscape) keeps the two variants of one status
	 * apart in the cache. The placeholder is built and cached only on a miss.
	 */
	private ThumbnailInfo getStatusThumbnail(boolean isPortraitStatus, String statusId, int angle,
			Drawable portraitImage, Drawable landscapeImage) {

		char orientation = (isPortraitStatus)?'0':'1';

		// Set the loading image
		String thumbnailId = new StringBuilder(String.valueOf(orientation)).append(statusId).toString();
		ThumbnailInfo status = getStatusThumbnail(thumbnailId, angle);
		if (status == null) {
			status = createThumbnailFromResource((isPortraitStatus)?portraitImage:landscapeImage, angle, isPortraitStatus);
			if(status == null) {
				status = null;
			} else {
				putStatusThumbnail(status,
						new StringBuilder(String.valueOf(orientation)).append(statusId).toString(),
						angle);
			}
		}
		return status;
	}

	private ThumbnailInfo getLoadingThumbnail(boolean isPortraitStatus, int angle) {

		return getStatusThumbnail(isPortraitStatus, LOADING_ID, angle,
				ThemesHelper.get_ic_conversation_image_loading(),
				ThemesHelper.get_ic_conversation_image_loading_land());
	}

	private ThumbnailInfo getNotFoundThumbnail(boolean isPortraitStatus, int angle) {

		return getStatusThumbnail(isPortraitStatus, NOT_FOUND_ID, angle,
				ThemesHelper.get_ic_conversation_image_not_found(),
				ThemesHelper.get_ic_conversation_image_not_found_land());
	}

	/**
	 * Negative inputs give 0 degrees. 10 gives index 4, which is -3 degrees.
	 */
	public static int getRotationAngle(int randomNumber) {

		int rotationAngle = 0;
		if (randomNumber >= 0) {
			rotationAngle = ROTATION_ANGLES[randomNumber%ROTATION_ANGLES.length];
		}
		return rotationAngle;
	}

	/**
	 * Image to create a photo from a predetermined resource.
	 */
	private ThumbnailInfo createThumbnailFromResource(
			Drawable drawable, int rotationAngle, boolean isPortraitOrientation) {

		ThumbnailInfo thumbnailInfo = null;
		// Create a thumbnail from the photo
		Bitmap thumbNailBitmap = ((BitmapDrawable) drawable).getBitmap();
		Bitmap srcBitmap = getThumbnailBitmap(thumbNailBitmap);

		if (srcBitmap == null) {
			thumbnailInfo = null;
		}
		else {
			int bitmapHeight = srcBitmap.getHeight();
			int bitmapWidth = srcBitmap.getWidth();
			// Get the photo rotated
			Bitmap bitmap = null;
			bitmap = getRotatedPhoto(srcBitmap, bitmapWidth, bitmapHeight,
					PADDING_PHOTO_PX, PADDING_PHOTO_PX, rotationAngle);

			thumbnailInfo = new ThumbnailInfo();
			thumbnailInfo.height = Math.round(bitmapHeight/GtokApplication.scaleDensity);
			thumbnailInfo.width = Math.round(bitmapWidth/GtokApplication.scaleDensity);

			if (bitmap != null) {
				thumbnailInfo.thumbnailDrawable = new BitmapDrawable(bitmap);
			} else {
				thumbnailInfo = null;
			}
		}

		return thumbnailInfo;
	}

	/**
	 * Obtain the bitmap photo rotated.
	 *
	 * @param bitmap This parameters is the bitmap thumbnail without rotation
	 *               Left and top parameters are the left and top parameters of the rect
	 */
	private Bitmap getRotatedPhoto(Bitmap bitmap, int bitmapWidth,
			int bitmapHeight, int left, int top, int rotationAngle) {

		//Bitmap to create a 9 patch
		Bitmap roundRectBitmap = getNinepatch(R.drawable.gochat_bg_photo_conv,
				bitmapWidth + 2*PADDING_PHOTO_PX, bitmapHeight + 2*PADDING_PHOTO_PX,
				GtokApplication.getInstance());

		Canvas c = new Canvas(roundRectBitmap);

		Paint paintLeft = new Paint();

		// Draw the bitmap rect
		Rect rectLeft = new Rect(left, top, bitmapWidth + left,
				bitmapHeight + top);
		// The source rect stops one pixel short of the width and height, so the photo is stretched
		// slightly to fill the rectangle.
		Rect rectLeftSrc = new Rect(0, 0, bitmapWidth - 1, bitmapHeight - 1);
		paintLeft.setColor(-1);
		c.drawRect(rectLeft, paintLeft);

		// Draw the photo
		paintLeft.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(bitmap, rectLeftSrc, rectLeft, paintLeft);

		// Rotate the thumbnail
		Matrix matrix = new Matrix();
		matrix.postRotate(rotationAngle);

		Bitmap rotatedBitmap = Bitmap.createBitmap(roundRectBitmap, 0, 0,
				(2*PADDING_PHOTO_PX) + bitmapWidth, (2*PADDING_PHOTO_PX) + bitmapHeight, matrix, true);

		return rotatedBitmap;
	}

	/**
	 * Returns the cached thumbnail associated with the URL.
	 * If it wasn't found it creates it and returns it.
	 */
	private  ThumbnailInfo getThumbnail(String urlImage, Bitmap bitmap, int randomNumber) {

		ThumbnailInfo drawable = getThumbnail(urlImage, randomNumber);
		if(drawable == null) {
			drawable = createThumbnail(bitmap, randomNumber);
			if(drawable == null) {
				drawable = null;
			} else {
				drawable = (putThumbnail(drawable, randomNumber, urlImage).get());
			}
		}
		return drawable;
	}

	/**
	 * randomNumber is used directly as the rotation in degrees. fetchThumbnail passes the already
	 * mapped angle.
	 */
	private ThumbnailInfo createThumbnail(Bitmap originalBitmap, int randomNumber) {

		ThumbnailInfo thumbnailInfo = null;
		if (originalBitmap == null) {
			thumbnailInfo = null;
		}
		else {
			// Create a thumbnail from the photo
			Bitmap srcBitmap = getThumbnailBitmap(originalBitmap);
			if (srcBitmap == null) {
				thumbnailInfo = null;
			}
			else {

				int bitmapHeight = srcBitmap.getHeight();
				int bitmapWidth = srcBitmap.getWidth();

				// Get the photo rotated
				Bitmap bitmap = getRotatedPhoto(srcBitmap, bitmapWidth, bitmapHeight,
						PADDING_PHOTO_PX, PADDING_PHOTO_PX, randomNumber);

				if (bitmap != null) {
					thumbnailInfo = new ThumbnailInfo();
					thumbnailInfo.thumbnailDrawable = new BitmapDrawable(bitmap);
					thumbnailInfo.height = Math.round(bitmapHeight/GtokApplication.scaleDensity);
					thumbnailInfo.width = Math.round(bitmapWidth/GtokApplication.scaleDensity);
				}
			}
		}

		return thumbnailInfo;
	}

	/**
	 * Landscape images get 3/4 of THUMBNAIL_SIZE_PX as height; others get the full size. With size
	 * 120, a 400x300 image becomes 120x90, a 300x400 image 90x120, and a square 120x120. The width
	 * follows the aspect ratio.
	 */
	public static Bitmap getThumbnailBitmap(Bitmap bitmap) {

		Bitmap srcBitmap = null;
		if (bitmap == null) {
			srcBitmap = null;
		}
		else {

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float scaleWidth = 0;
			float scaleHeight = 0;
			int newWidth = 0;
			int newHeight = 0;
			float proportion;

			if (width > height) {
				proportion = height/(width * 1f);

				newHeight = THUMBNAIL_SIZE_PX * 3 / 4;
				// THUMBNAIL_SIZE_PX * 3 is an int and is divided by a float, so the width keeps
				// its fraction until the final cast.
				newWidth = (int)(THUMBNAIL_SIZE_PX * 3 / (4 * proportion));
			}else{
				proportion = width/(height * 1f);
				newHeight = THUMBNAIL_SIZE_PX;
				newWidth = (int)(THUMBNAIL_SIZE_PX * proportion);
			}

			// calculate the scale
			scaleWidth = ((float) newWidth) / width;
			scaleHeight = ((float) newHeight) / height;

			// create a matrix for the manipulation
			Matrix matrix = new Matrix();

			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);

			srcBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}

		return srcBitmap;
	}

	/**
	 * Return a bitmap from a 9 Patch.
	 *
	 * @param id        The resource identifier.
	 * @param x         The width of the bitmap
	 * @param y         The height of the bitmap
	 */
	public static Bitmap getNinepatch(int id, int x, int y, Context context) {

		// id is the 9 patch id, context a context

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);

		// NinePatch Drawable
		byte[] chunk = bitmap.getNinePatchChunk();
		NinePatchDrawable nDrawable = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
		nDrawable.setBounds(0, 0, x, y);

		// Creates the bitmap image to which the ninepatch can be applied
		bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		nDrawable.draw(canvas);
		return bitmap;
	}

	/**
	 * FileNotFoundException is rethrown so that fetchThumbnail can treat it as a 404.
	 */
	private Bitmap downloadFile(String urlImage, boolean isPendingUpload) throws FileNotFoundException{

		try{

			return GoChatShareTools.downloadThumbnail(urlImage, isPendingUpload);
		}catch(FileNotFoundException e){

			throw e;
		}
	}

	/**
	 * Stored as the view's tag. equals compares only id and rotationAngle; the thumbnail field is
	 * ignored.
	 */
	public class ThumbnailTag {

		public String id;
		public int rotationAngle;
		public ThumbnailInfo thumbnail;


		@Override
		public boolean equals(Object thumb){

			return ((ThumbnailTag) thumb).id.equals(id) && ((ThumbnailTag) thumb).rotationAngle == rotationAngle;
		}
	}

	/**
	 * Clears only the placeholder cache; downloaded thumbnails stay in mThumbnailMap.
	 */
	public void cleanThumbnails() {

		synchronized (mStatusThumbnailMap) {
			mStatusThumbnailMap.clear();
		}
	}

	/**
	 * Renames a cached file from the upload id to the final file id. Nothing happens if no such
	 * file exists. Paths are the cache dir string with the id appended, without adding a
	 * separator.
	 */
	public void setUploadedThumbnail(String uploadId, String fileId) {

		try {

			File f = new File(new StringBuilder(String.valueOf(GtokApplication.getThumbnailsCacheDir())).append(uploadId).toString());
			if(f.exists()) {

				File f2 = new File(new StringBuilder(String.valueOf(GtokApplication.getThumbnailsCacheDir())).append(fileId).toString());
				f.renameTo(f2);
			}

		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to the cache dir plus id, then calls
	 * CacheHelper.deleteFirstThumbnail. File and IO errors end the method without output.
	 */
	public static void saveThumbnail(Bitmap bitmap, String id) {

		String url = "";
		FileOutputStream fileOutputStream;
		try {

			url = GtokApplication.getThumbnailsCacheDir() + id;

			fileOutputStream = new FileOutputStream(url);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.close();

			CacheHelper.deleteFirstThumbnail();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}
}
