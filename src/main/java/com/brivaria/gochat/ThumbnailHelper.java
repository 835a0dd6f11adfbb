/*
 * Builds framed, tilted photo thumbnails for ImageViews. setThumbnailDrawable shows a cached
 * thumbnail or a loading placeholder at once, then puts a job on the database request queue. The
 * job runs fetchThumbnail, which downloads, scales, frames and rotates the image, and a Handler
 * posts the result back. Downloaded thumbnails sit in a soft-reference map keyed by id plus angle.
 * Placeholders sit in a strong map keyed by orientation char, status id and angle. Ids that failed
 * with FileNotFoundException go into a bounded list that isValidId checks. The ThumbnailTag on
 * each view decides whether a late result still applies.
 */
package com.brivaria.gochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.widget.ImageView;

import com.brivaria.gochat.tools.GoChatShareTools;

import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ThumbnailHelper {

	/**
	 * Status ids are appended to the image's first char to key shared placeholders, e.g. "0L".
	 * NOT_FOUND_ID also becomes the tag id for invalid images.
	 */
	private static final String LOADING_ID = "L";
	private static final String NOT_FOUND_ID = "N";
	/**
	 * These statics read GtokApplication.getInstance() when the class loads, so the application
	 * object must exist before this class is first used.
	 */
	public static final int THUMBNAIL_SIZE_DIP = (int) GtokApplication.getInstance().getResources().getDimension(R.dimen.thumbnail_size);
	public static final int PADDING_PHOTO_DIP = 10;
	/**
	 * Each _PX value is its _DIP value times mScaleDensity, rounded; e.g. padding 10 at density
	 * 1.5 gives 15.
	 */
	public static final int THUMBNAIL_SIZE_PX = Math.round(GtokApplication.getInstance().mScaleDensity*THUMBNAIL_SIZE_DIP);
	public static final int PADDING_PHOTO_PX = Math.round(GtokApplication.getInstance().mScaleDensity*PADDING_PHOTO_DIP);
	/**
	 * An image id whose first char is '0' is portrait; any other first char is handled as
	 * landscape.
	 */
	private static final char PORTRAIT = '0';
	private static final char LANDSCAPE = '1';
	/**
	 * Holds at most 16 ids that recently failed with FileNotFoundException, oldest dropped first;
	 * guarded by locking on the list itself.
	 */
	ArrayList<String> mNotFoundIds;
	/**
	 * width and height are the scaled photo size divided by mScaleDensity, excluding the frame
	 * padding; for mNoThumbnailInfo they are the drawable's intrinsic size.
	 */
	public class ThumbnailInfo {
		public int height;
		public int width;
		public Drawable thumbnailDrawable;
	}
	/**
	 * Tilt in degrees, picked by getRotationAngle through a modulo; MAX_ROTATION_ANGLE is the
	 * largest magnitude in this table.
	 */
	public static final int[] ROTATION_ANGLES = { -4, 3, -2, 2, -3, 4 };
	public static final int MAX_ROTATION_ANGLE = 4;
	/**
	 * Keyed by getRotatedId(id, angle). Soft references let the collector reclaim bitmaps;
	 * getThumbnail removes cleared entries.
	 */
	HashMap<String, SoftReference<ThumbnailInfo>> mThumbnailMap;
	/**
	 * Strong map of placeholders, which stay until cleanThumbnails.
	 */
	HashMap<String, ThumbnailInfo> mStatusThumbnailMap;
	/**
	 * Final fallback; the Handler compares against it by identity to decide whether to also set
	 * the frame background.
	 */
	Drawable mNoThumbnailDrawable;
	ThumbnailInfo mNoThumbnailInfo;
	
	/**
	 * Stored as the ImageView's tag. equals compares only id and angle, and it casts its argument,
	 * so it must only be given another ThumbnailTag.
	 */
	public class ThumbnailTag {
		public String id;
		public int rotationAngle;
		public ThumbnailInfo thumbnail;
		
		@Override
		public boolean equals(Object o) {
			return ((ThumbnailTag)o).id.equals(id) && ((ThumbnailTag)o).rotationAngle == rotationAngle;
		}
	}

	public ThumbnailHelper(Context context) {
        mThumbnailMap = new HashMap<String, SoftReference<ThumbnailInfo>>();
        mStatusThumbnailMap = new HashMap<String, ThumbnailInfo>();
        GtokApplication lApplication = GtokApplication.getInstance();
        mNoThumbnailDrawable = lApplication.getResources().getDrawable(R.drawable.gochat_ic_photo_loading);
        // The fallback info takes its size from the placeholder's intrinsic dimensions, because
        // that drawable is used unscaled.
        mNoThumbnailInfo = new ThumbnailInfo();
        mNoThumbnailInfo.height = mNoThumbnailDrawable.getIntrinsicHeight();
        mNoThumbnailInfo.width = mNoThumbnailDrawable.getIntrinsicWidth();
        mNoThumbnailInfo.thumbnailDrawable = mNoThumbnailDrawable;
	    mNotFoundIds = new ArrayList<String>(8);
	}
	
	/**
	 * Runs on the request queue thread. The maps it touches are locked only while they are read or
	 * written, so no lock is held during the download. It never returns null: it falls back to the
	 * not-found, then loading, then the plain placeholder.
	 */
	public ThumbnailInfo fetchThumbnail(String id, long date, int rotationAngle) {
    	// A cache hit returns at once with no download.
    	ThumbnailInfo thumbnailInfo = getThumbnail(id, rotationAngle);
        if (thumbnailInfo == null) {
        	try {
	        	Bitmap bitmap;
	        	try {
		        	// downloadFile records the id as not found before rethrowing, so isValidId
		        	// rejects it on later binds.
		        	bitmap = downloadFile(id, date);
		        	if (bitmap != null) {
		        		thumbnailInfo = getThumbnail(id, bitmap, rotationAngle);
		        	}
	        	}
	        	catch(FileNotFoundException e) {
                    thumbnailInfo = getNotFoundThumbnail(id, rotationAngle);
	        	}
	        	// Still null when the download returned no bitmap or thumbnail building failed.
	        	if (thumbnailInfo == null) {
                    thumbnailInfo = getLoadingThumbnail(id, rotationAngle);
                    if (thumbnailInfo == null) {
                        thumbnailInfo = mNoThumbnailInfo;
                    }
	        	}
            }
        	catch(Exception e) {
                thumbnailInfo = getLoadingThumbnail(id, rotationAngle);
                thumbnailInfo = (thumbnailInfo == null)? mNoThumbnailInfo : thumbnailInfo;
            }
        }
        return thumbnailInfo;
	}

    /**
     * Plain concatenation: id "0123456789abcdef" at -4 gives "0123456789abcdef-4", and placeholder
     * key "0L" at 3 gives "0L3".
     */
    private String getRotatedId(String id, int rotationAngle) {
        return id + rotationAngle;
    }

    /**
     * Returns the reference so the caller can read the value back; the caller still holds a strong
     * reference, so get() returns it.
     */
    private SoftReference<ThumbnailInfo> putThumbnail(ThumbnailInfo thumbnailInfo, int rotationAngle, String id) {
        SoftReference<ThumbnailInfo> newDrawableRef = new SoftReference<ThumbnailInfo>(thumbnailInfo);
        synchronized (mThumbnailMap) {
            mThumbnailMap.put(getRotatedId(id, rotationAngle), newDrawableRef);
        }
        return newDrawableRef;
    }
    
    /**
     * Needs a non-empty id.
     */
    private boolean isPortraitThumbnail(String idImage) {
    	return idImage.charAt(0) == PORTRAIT;
    }
	
	/**
	 * Maps randomRotation to an angle, then does nothing if the view's tag already has the same id
	 * and angle, so rebinding the same view does not queue another download.
	 */
	public void setThumbnailDrawable(final String idImage, final ImageView imageView, final long date, int randomRotation) {
	    final ThumbnailTag oldTag = (ThumbnailTag) imageView.getTag();
	    final ThumbnailTag newTag = new ThumbnailTag();
	    newTag.id = idImage;
	    newTag.rotationAngle = getRotationAngle(randomRotation);

        if (oldTag == null || !oldTag.equals(newTag)) {
        	// Ids that are not 16 chars, or that recently failed, get the not-found placeholder
        	// and no download.
        	if (!isValidId(idImage)) {
        		ThumbnailInfo errorLoadingThumbnail = getNotFoundThumbnail(idImage, newTag.rotationAngle);
        		if (errorLoadingThumbnail == null) {
        			setErrorLoadingThumbnail(imageView);
        			newTag.thumbnail = mNoThumbnailInfo;
        		}
        		else {
        			imageView.setImageDrawable(errorLoadingThumbnail.thumbnailDrawable);
        			newTag.thumbnail = errorLoadingThumbnail;
        		}
    			// With the tag id set to NOT_FOUND_ID, a later call with the same invalid id does
    			// not match it and sets the placeholder again.
    			newTag.id = NOT_FOUND_ID;
    			imageView.setTag(newTag);
            }
            else {
            	// The tag is set before the job is queued; if the view is rebound meanwhile, its
            	// tag changes and the Handler drops this result.
            	imageView.setTag(newTag);
            	ThumbnailInfo oldThumbnailInfo = getThumbnail(idImage, newTag.rotationAngle);
        		if (oldThumbnailInfo != null) {
        			imageView.setImageDrawable(oldThumbnailInfo.thumbnailDrawable);
        			newTag.thumbnail = oldThumbnailInfo;
                }
        		else {
        			ThumbnailInfo loadingThumbnail = getLoadingThumbnail(idImage, newTag.rotationAngle);
        			if (loadingThumbnail != null) {
            			imageView.setImageDrawable(loadingThumbnail.thumbnailDrawable);
            			newTag.thumbnail = loadingThumbnail;
        			}
        			else {
            			setErrorLoadingThumbnail(imageView);
            			newTag.thumbnail = mNoThumbnailInfo;
        			}
                    // Delivers the loaded thumbnail on the UI thread if the view still shows the same image
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            // Drops results for a view that has since been bound to another id or
                            // angle.
                            if (imageView.getTag().equals(newTag)) {
                                ThumbnailInfo thumbnailInfo = (ThumbnailInfo) message.obj;
                                newTag.thumbnail = thumbnailInfo;
                                // The raw fallback drawable gets the frame background, since only
                                // built thumbnails have the frame drawn in.
                                if (thumbnailInfo.thumbnailDrawable == mNoThumbnailDrawable) {
                                	setErrorLoadingThumbnail(imageView);
                                }
                                else {
                                	imageView.setImageDrawable(thumbnailInfo.thumbnailDrawable);
                                }
                            }
                        }
                    };
                    Runnable getFile = new Runnable() {
                        @Override
                        public void run() {
                            ThumbnailInfo thumbnailInfo = null;
            	        	try {
            	        		thumbnailInfo = fetchThumbnail(idImage, date, newTag.rotationAngle);
            	        	}
			            	catch(OutOfMemoryError e) {
			            	    thumbnailInfo = mNoThumbnailInfo;
			            	}
        		        	Message lMessage = handler.obtainMessage(1, thumbnailInfo);
        		        	handler.sendMessage(lMessage);
                        }
                    };
                    // Runs on the shared database request queue thread, not here.
                    GtokApplication.getDBRequestsQueueInstance().put(getFile);
            	}
            }
        }
	}

	private void setErrorLoadingThumbnail(ImageView imageView) {
		imageView.setImageDrawable(mNoThumbnailDrawable);
		// The placeholder resource has none of the nine-patch frame that getRotatedPhoto draws
		// into built thumbnails, so the frame is set as the background.
		imageView.setBackgroundResource(R.drawable.gochat_bg_photo_conv);
	}

	/**
	 * Returns null on a miss or when the soft reference was cleared; a cleared entry is removed
	 * under the same lock.
	 */
	public ThumbnailInfo getThumbnail(String id, int rotationAngle) {
        synchronized (mThumbnailMap) {
            SoftReference<ThumbnailInfo> drawableRef = mThumbnailMap.get(getRotatedId(id, rotationAngle));
            if (drawableRef != null) {
                ThumbnailInfo thumbnailInfo = drawableRef.get();
                if (thumbnailInfo != null) {
                    return thumbnailInfo;
                }
                mThumbnailMap.remove(getRotatedId(id, rotationAngle));
            }
            return null;
        }
    }
	
	private ThumbnailInfo getStatusThumbnail(String id, int rotationAngle) {
		synchronized (mStatusThumbnailMap) {
			return mStatusThumbnailMap.get(getRotatedId(id, rotationAngle));
		}
	}

	private void putStatusThumbnail(ThumbnailInfo drawable, String id, int rotationAngle) {
		synchronized (mStatusThumbnailMap) {
			mStatusThumbnailMap.put(getRotatedId(id, rotationAngle), drawable);
		}
    }

    /**
     * All portrait images share one placeholder per status and angle, and so do all landscape
     * ones; e.g. a portrait loading placeholder at -4 is keyed "0L-4". The lock is not held
     * between get and put, so two threads may both build one, and the later put replaces the
     * earlier.
     */
    private ThumbnailInfo getThumbnail(String idImage, String statusId, int rotationAngle, int drawableId, int landscapeDrawableId) {
    	ThumbnailInfo thumbnailInfo;
    	thumbnailInfo = getStatusThumbnail((new StringBuilder()).append(idImage.charAt(0)).append(statusId).toString(), rotationAngle);
    	if (thumbnailInfo == null) {
    		boolean isPortrait = isPortraitThumbnail(idImage);
    		thumbnailInfo = createThumbnailFromResource(isPortrait? drawableId : landscapeDrawableId, rotationAngle, isPortrait);
            if (thumbnailInfo != null) {
            	putStatusThumbnail(thumbnailInfo, (new StringBuilder()).append(idImage.charAt(0)).append(statusId).toString(), rotationAngle);
            }
    	}
    	return thumbnailInfo;
    }
    
	private ThumbnailInfo getLoadingThumbnail(String idImage, int rotationAngle) {
		return getThumbnail(idImage, LOADING_ID, rotationAngle, R.drawable.gochat_ic_photo_loading, R.drawable.gochat_ic_photo_loading_land);
	}
	
	private ThumbnailInfo getNotFoundThumbnail(String idImage, int rotationAngle) {
		return getThumbnail(idImage, NOT_FOUND_ID, rotationAngle, R.drawable.gochat_ic_photo_not_found, R.drawable.gochat_ic_photo_not_found_land);
	}

    /**
     * Negative input means no tilt. Otherwise the index wraps, e.g. 7 % 6 = 1 gives 3 degrees.
     */
    public static int getRotationAngle(int randomRotation) {
		return (randomRotation >= 0)? ROTATION_ANGLES[randomRotation % ROTATION_ANGLES.length] : 0;
	}

	/**
	 * Decodes the resource, then scales, frames and rotates it the same way as a downloaded photo.
	 * Returns null if scaling or framing fails.
	 */
	private ThumbnailInfo createThumbnailFromResource(int resourceId, int rotationAngle, boolean isPortrait) {
        Bitmap bitmap = BitmapFactory.decodeResource(GtokApplication.getInstance().getResources(), resourceId);
        
        Bitmap temp = getThumbnailBitmap(bitmap);
        if (temp == null) {
        	return null;
        }

    	int height = temp.getHeight();
    	int width = temp.getWidth();
    	Bitmap rotatedPhotoBitmap = getRotatedPhoto(temp, width, height, PADDING_PHOTO_PX, PADDING_PHOTO_PX, rotationAngle);

        ThumbnailInfo thumbnailInfo = new ThumbnailInfo();
        // Stored in density-independent units, e.g. 150 px at density 1.5 gives 100.
        thumbnailInfo.height = Math.round(height/GtokApplication.getInstance().mScaleDensity);
        thumbnailInfo.width = Math.round(width/GtokApplication.getInstance().mScaleDensity);
        if (rotatedPhotoBitmap != null) {
        	thumbnailInfo.thumbnailDrawable = new BitmapDrawable(rotatedPhotoBitmap);
        }
        else {
        	return null;
        }
        return thumbnailInfo;
	}

	/**
	 * Stretches the frame to the photo size plus padding on each side, e.g. a 150x200 photo with
	 * padding 15 gives 180x230. It paints a white rectangle over the interior, then draws the
	 * photo with SRC_IN so the photo's pixels keep only the coverage of that opaque rectangle.
	 * Rotating through createBitmap gives a bitmap sized to the rotated bounds, which is larger
	 * than the frame when the angle is not zero.
	 */
	private Bitmap getRotatedPhoto(Bitmap temp, int width, int height, int paddingLeft, int paddingTop, int rotationAngle) {
        Bitmap outputBitmap = getNinepatch(R.drawable.gochat_bg_photo_conv, PADDING_PHOTO_PX*2+width, PADDING_PHOTO_PX*2+height, 
        		GtokApplication.getInstance());
    	Canvas c = new Canvas(outputBitmap);
    	Paint paintLeft = new Paint();
    	final Rect rectLeft = new Rect(paddingLeft, paddingTop, width+paddingLeft,  height+paddingTop);
    	final Rect rectLeftSrc = new Rect(0, 0, width-1,  height-1);
    	paintLeft.setColor(Color.WHITE);
    	c.drawRect(rectLeft, paintLeft);
    	paintLeft.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    	c.drawBitmap(temp, rectLeftSrc, rectLeft, paintLeft);

    	Matrix matrix = new Matrix();
    	matrix.postRotate(rotationAngle);
    	int size = PADDING_PHOTO_PX*2;
		outputBitmap = Bitmap.createBitmap(outputBitmap, 0, 0, size+width, size+height, matrix, true); 
		return outputBitmap;
	}
	
    /**
     * Checks the cache again, because another queued job may have built the same thumbnail after
     * this job's first lookup.
     */
    private ThumbnailInfo getThumbnail(String idImage, Bitmap bitmap, int rotationAngle) {
        ThumbnailInfo thumbnailInfo = getThumbnail(idImage, rotationAngle);
        if (thumbnailInfo == null) {
            thumbnailInfo = createThumbnail(bitmap, rotationAngle);
            thumbnailInfo = (thumbnailInfo == null)? null : putThumbnail(thumbnailInfo, rotationAngle, idImage).get();
        }
        return thumbnailInfo;
	}

   /**
    * Returns null for a null bitmap or when scaling or framing fails. Sizes are in
    * density-independent units, as in createThumbnailFromResource.
    */
   private ThumbnailInfo createThumbnail(Bitmap bitmap, int rotationAngle) {
       if (bitmap != null) {
	       Bitmap temp = getThumbnailBitmap(bitmap);
	       if (temp != null) {
		       int height = temp.getHeight();
		       int width = temp.getWidth();
		
		       Bitmap outputBitmap = getRotatedPhoto(temp, width, height, PADDING_PHOTO_PX, PADDING_PHOTO_PX, rotationAngle);
	
		       if (outputBitmap != null) {
		    	   ThumbnailInfo thumbnailInfo = new ThumbnailInfo();
		    	   thumbnailInfo.thumbnailDrawable = new BitmapDrawable(outputBitmap);
		    	   thumbnailInfo.height = Math.round(height/GtokApplication.getInstance().mScaleDensity);
		    	   thumbnailInfo.width = Math.round(width/GtokApplication.getInstance().mScaleDensity);
		    	   return thumbnailInfo;
		       }
	       }
       }
       return null;
   }
	
    /**
     * Landscape images get a height of three quarters of THUMBNAIL_SIZE_PX; portrait and square
     * ones get the full size; the width keeps the aspect ratio. With size 200: 400x300 gives ratio
     * 0.75, height 150, width 200*3/(4*0.75) = 200; 300x400 gives height 200, width 150; a square
     * gives 200x200.
     */
    public static Bitmap getThumbnailBitmap(Bitmap bitmap) {
    	if (bitmap == null) {
    		return null;
    	}
    	
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float ratio = 0;
        int height = 0;
        int width = 0;
        
        if (w > h) {
            ratio = (float) h / (float) w * 1.0f;
            height = THUMBNAIL_SIZE_PX * 3 / 4;
            width = (int) (THUMBNAIL_SIZE_PX * 3 / (4.0f * ratio));
        } else {
            ratio = (float) w / (float) h * 1.0f;
            height = THUMBNAIL_SIZE_PX;
            width = (int) (THUMBNAIL_SIZE_PX * ratio);
        }

        float scaleWidth = (float) width / w;
        float scaleHeight = (float) height / h;

        Matrix matrix = new Matrix();

        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }
    
    /**
     * Decodes a nine-patch resource and renders it, stretched by its chunk, into a new x-by-y ARGB
     * bitmap.
     */
    public static Bitmap getNinepatch(int id,int x,int y,Context context)
    {
        Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), id);
        byte[] chunk=bitmap.getNinePatchChunk();
        NinePatchDrawable nDrawable=new NinePatchDrawable(bitmap, chunk,new Rect(), null);
        nDrawable.setBounds(0, 0,x, y);
        Bitmap output=Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(output);
        nDrawable.draw(canvas);
        return output;      
    }
    
    public boolean isValidId(String id) {
    	synchronized (mNotFoundIds) {
    		// Valid only if the id is exactly 16 chars and not among the recent not-found ids.
    		return !mNotFoundIds.contains(id) && id.length() == 16;
    	}
    }
    
    private Bitmap downloadFile(String id, long date) throws FileNotFoundException {
    	try {
    		return GoChatShareTools.downloadThumbnail(id);
    	}
    	catch(FileNotFoundException e) {
    		// Once the list holds 16 ids, the oldest is removed before the new one is added, so it
    		// never grows past 16. A duplicate id can be added again.
    		synchronized (mNotFoundIds) {
    			if (mNotFoundIds.size() >= 16) {
    				mNotFoundIds.remove(0);
    			}
    			mNotFoundIds.add(id);
    		}
    		// Rethrown so fetchThumbnail chooses the not-found placeholder.
    		throw e;
    	}
    }

	/**
	 * Clears only the placeholder map; downloaded thumbnails stay in the soft-reference map.
	 */
	public void cleanThumbnails() {
        synchronized (mStatusThumbnailMap) {
            mStatusThumbnailMap.clear();
        }
	}

}
