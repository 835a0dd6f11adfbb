/*
 * Loads avatars for contacts and groups from the local contacts database, or by downloading
 * contact info over the chat connection, scales them to a size based on screen density, and hands
 * them to image views. fetchDrawableOnThread uses a cached drawable when it can. Otherwise it
 * shows a placeholder and posts an AvatarRunnable to a worker queue chosen from the contact's hash
 * and download flags. The runnable calls fetchAvatar off the UI thread and sends the result to an
 * AvatarHandler, which applies it only if the view's tag still equals the contact id. Drawables
 * for single contacts are shared through mAvatarMap as soft references, group avatars are kept on
 * the group object, and each fetch is serialized on the contact's avatar lock. Group composition
 * falls back to static default bitmaps that only setDefaultBitmaps fills.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.ImageHelper;
import com.brivaria.gochat.tools.WorkerThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AvatarHelper {

    private Context mContext;

    /**
     * Side length in pixels for list avatars, 40 density-independent units times mScaleDensity. It
     * is static, so the static resize helpers and every instance share whatever value the last
     * constructor wrote.
     */
    private static int sAvatarDim;

    /**
     * Static defaults filled once by setDefaultBitmaps; getAvatarFromDB uses them for group
     * members without an avatar and for groups with nothing to compose.
     */
    private static Bitmap mDefaultAvatarGroup;
    private static Bitmap mDefaultAvatar;

    /**
     * Corner radius for rounded big avatars in density-independent units, scaled at use: 7 at
     * density 2.0 gives 14 px.
     */
    private static int ROUND_CORNER_DIP = 7;

    boolean mPendingUpdate = false;

    /**
     * Maps a contact id to a soft-referenced drawable, for non-group contacts only. The garbage
     * collector may clear a referent under memory pressure, so readers must check get() for null.
     * Worker threads and the UI thread both use it, so every access synchronizes on the map
     * itself.
     */
    HashMap<String, SoftReference<Drawable>> mAvatarMap;

    public AvatarHelper(Context context){

        mAvatarMap = new HashMap<String, SoftReference<Drawable>>();

        // Rewritten on each construction for all users of the static field; with mScaleDensity 2.0
        // this is 80.
        sAvatarDim = Math.round(40 * GtokApplication.getInstance().mScaleDensity);

    }

    public static void setDefaultBitmaps(Activity act){

    	// Decodes only once per process; later calls with any activity keep the first bitmaps.
    	if(mDefaultAvatar == null){
    		Resources resources = act.getResources();

            mDefaultAvatar = BitmapFactory.decodeResource(resources, GtokApplication.RES_IC_DEFAULT_AVATAR);
            mDefaultAvatarGroup = BitmapFactory.decodeResource(resources, GtokApplication.RES_IC_DEFAULT_AVATAR);
    	}
    }

    /**
     * Returns null rather than throwing on any failure. It locks on the contact's own avatar lock,
     * which stays the same while mForceDownload is reassigned.
     */
    public Drawable fetchAvatar(Person contact) {

    	synchronized (contact.mAvatarLock) {

    		try{
	            String idContact = contact.getId();

	            Drawable theDrawable = null;

	            // A changed server hash or an explicit force request skips the database and goes
	            // straight to download.
	            boolean downloadNeeded = contact.isDifferentHash() || contact.mForceDownload;

	            if(!downloadNeeded) {

		            try {
			            Bitmap bitmapAvatarFromDB = getAvatarFromDB(contact);

			            // A database hit is used as stored, without resizing, unlike in
			            // fetchAvatarBitmap.
			            if(bitmapAvatarFromDB != null) theDrawable = new BitmapDrawable(bitmapAvatarFromDB);

			            // A drawable with zero intrinsic height is treated as unusable and ends
			            // the fetch with null.
			            if(theDrawable != null && theDrawable.getIntrinsicHeight() == 0) return null;

		            } catch (NoAvatarException ex) {
			            // An empty stored blob marks a contact known to have no avatar, so no
			            // download is attempted.
			            return null;
		            }
	            }

	            // Reached when a download was needed, or when the database had no row or held
	            // bytes that did not decode.
	            if(theDrawable == null){

	                // downloadAvatar gives null for groups, for contacts already tried, when there
	                // is no connection, and when the server returns no decodable avatar.
	                Bitmap bitmapAvatarFromServer = downloadAvatar(contact);

	                if(bitmapAvatarFromServer != null){
		                theDrawable = new BitmapDrawable(bitmapAvatarFromServer);

	                } else {

		                // The database is read as a fallback only if it was skipped above; in the
		                // other path it was already read and came back empty. A NoAvatarException
		                // thrown here reaches the outer catch and yields null.
		                if(downloadNeeded) bitmapAvatarFromServer = getAvatarFromDB(contact);

		                GtokApplication app = GtokApplication.getInstance();

		                // Last resort is the application's alternative source, queried by contact
		                // id and only when the application reports that it supports one.
		                if(bitmapAvatarFromServer == null && app.supportsAlternativeAvatarSource()) {
			                bitmapAvatarFromServer = app.getAlternativeAvatar(idContact);
		                }

		                if(bitmapAvatarFromServer == null) return null;

		                theDrawable = new BitmapDrawable(bitmapAvatarFromServer);

		                if(theDrawable != null && theDrawable.getIntrinsicHeight() == 0) return null;

	                }

	            }

	            if(theDrawable == null) return null;

	            // Cleared only after a drawable was obtained, so a forced fetch that fails will
	            // force again next time.
	            contact.mForceDownload = false;

	            // Group avatars are stored on the group object instead of the soft cache, and
	            // fetchDrawableOnThread reads them from there.
	            if (contact instanceof Group) {
	                contact.avatarDrawable = theDrawable;
	            } else {
	            	SoftReference<Drawable> r = new SoftReference<Drawable>(theDrawable);
		            synchronized (mAvatarMap) {
		                mAvatarMap.put(idContact, r);
		            }
		            // theDrawable still holds a strong reference while get() runs, so the
		            // reference cannot have been cleared and this returns the same drawable.
		            theDrawable = r.get();
	            }

	            return theDrawable;

    		} catch(Exception ex){
    			return null;
    		}
    	}
    }

    /**
     * Shows the theme's default avatar at once, then fetches the big avatar's bytes on the avatar
     * worker thread, ahead of queued list requests. It scales them to 100 dp square, rounds the
     * corners if asked, and posts the bitmap back for the UI thread to set. It neither caches nor
     * checks the view's tag, so a late result replaces whatever the view shows by then.
     */
    public void fetchBigDrawableOnThread(final Person contact, final ImageView imageView, final boolean bRoundedOption){

        imageView.setImageDrawable(ThemesHelper.get_ic_default_avatar());

        GtokApplication.getAvatarWorkerThreadInstance().postAtFront(new Runnable() {
            public void run() {

                byte data[];

                try {
                    data = GtokApplication.getInstance().getBigAvatar(contact.getId());

                    // Missing data or a connection error leaves the default image in place.
                    if(data == null) return;

                } catch (GtokConnectionException e) {
                    return;
                }

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // Each axis is scaled independently to 100 dp, which is 150 px at density 1.5, so
                // the aspect ratio is not kept.
                bitmap = getResizedBitmap(bitmap, Math.round(100 * GtokApplication.getInstance().mScaleDensity), Math.round(100 * GtokApplication.getInstance().mScaleDensity));

                if (bRoundedOption)
                	bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, Math.round(ROUND_CORNER_DIP * GtokApplication.getInstance().mScaleDensity));

	            // Copied into a final local so the anonymous UI runnable can capture it.
	            final Bitmap bitmapImgView = bitmap;

                GtokApplication.getInstance().postRunnable(new Runnable() {

                    public void run() {

                        imageView.setImageBitmap(bitmapImgView);

                    }
                }, 0);
            }
        });
    }

    /**
     * Tags the view with the contact id before anything else, so AvatarHandler can drop results
     * meant for a view that has since been reused for another contact. A usable cached drawable is
     * applied at once and the method returns. Otherwise a fetch is queued.
     */
    public void fetchDrawableOnThread(final Person contact, final ImageView imageView){

    	imageView.setTag(contact.mId);

        if(contact instanceof Group){

            Drawable cachedDrawable = contact.avatarDrawable;

            if(cachedDrawable != null){

                Log.d("GTOK", "USING CACHED DRAWABLE");

                imageView.setImageDrawable(cachedDrawable); // cache.

                return;

            }

            Log.d("GTOK", "GROUP AVATAR IS NULL, SO WE HAVE TO RECREATE IT");

        } else {

            SoftReference<Drawable> cachedRef;
            synchronized (mAvatarMap) {
                cachedRef = mAvatarMap.get(contact.mId);
            }

            if(cachedRef != null){

                // A cached drawable is reused only while the hash is not known to have changed; a
                // null flag counts as unchanged here.
                if (contact.mHashChanged == null || !contact.mHashChanged) {

                    if(cachedRef.get() != null) {

                        imageView.setImageDrawable(cachedRef.get()); // cache.

                        return;

                    } else {

                        // The referent was collected. The entry is removed only if it is still the
                        // same reference, so an entry a worker put in the meantime survives.
                        synchronized (mAvatarMap) {
                            if (mAvatarMap.get(contact.mId) == cachedRef) mAvatarMap.remove(contact.mId);
                        }

                    }

                }
            }

            // Only non-group contacts get this placeholder; a group's view keeps its current image
            // until the worker replies.
            imageView.setImageResource(GtokApplication.RES_IC_DEFAULT_AVATAR);

        }

            // Groups use their own worker queue.
            if(contact instanceof Group){

                pushUpdate(GtokApplication.getGroupAvatarWorkerThreadInstance(), contact, imageView);

            } else {

                // The network worker queue is used when the hash changed, a download is forced, or
                // the hash flag is null and getState() returns 5. Otherwise the database queue is
                // used. The queue only decides which thread runs fetchAvatar, which makes its own
                // choice between database and download.
                if( (contact.mHashChanged != null && contact.mHashChanged) || contact.mForceDownload || (contact.mHashChanged == null && contact.getState() == 5)) {

                    pushUpdate(GtokApplication.getAvatarWorkerThreadInstance(), contact, imageView);

                } else {

                    pushUpdate(GtokApplication.getDBRequestsQueueInstance(), contact, imageView);

                }
            }


    }

    /**
     * Posts at the front of the queue, so the most recently requested views load first. The
     * handler is created on the calling thread and delivers to that thread's looper, so this must
     * be called from the UI thread.
     */
    private void pushUpdate(WorkerThread thread, Person contact, ImageView imageView){

        AvatarRunnable runn = new AvatarRunnable(contact, new AvatarHandler(imageView, contact.mId));

        runn.contact = contact;
        runn.handler.id = contact.mId;
        runn.handler.imageView = imageView;

        thread.postAtFront(runn);

    }

    /**
     * Cancels only the avatar worker thread's queue; requests on the group and database queues are
     * left alone.
     */
    public void removeAllPendingUpdates(){

        Log.d("Go!Chat", "Removing all pending updates");

        GtokApplication.getAvatarWorkerThreadInstance().cancelAllCallbacks();

    }

    /**
     * Runs on the thread that created it. It applies the fetched drawable, or the theme default
     * when the fetch gave null, and only while the view's tag still equals the id it was made for.
     */
    private class AvatarHandler extends Handler{

        public ImageView imageView;
        public String id;

        public AvatarHandler(ImageView imageView, String id){
            this.imageView = imageView;
            this.id = id;
        }

        @Override
        public void handleMessage(Message message) {

            if(((String) imageView.getTag()).equals(id)){

                if(message.obj != null){

                    imageView.setImageDrawable((Drawable) message.obj);

                } else {
                    try {
                        // If the theme default cannot be obtained, falls back to the bundled
                        // default resource.
                        imageView.setImageDrawable(ThemesHelper.get_ic_default_avatar());
                    } catch (Exception e) {
                        imageView.setImageResource(R.drawable.gochat_ic_avatar_default);
                    }
                }

            }

        }
    }

    private class AvatarRunnable implements Runnable {

        public Person contact;
        public AvatarHandler handler;
        
        public AvatarRunnable(Person contact, AvatarHandler handler){

            this.contact = contact;
            
            this.handler = handler;

        }

        public void run() {

            Drawable drawable = null;

            try {
                // OutOfMemoryError is caught so the handler still receives a message; the drawable
                // stays null and the view gets the default.
                drawable = fetchAvatar(contact);
            } catch(OutOfMemoryError ex){
                // do nothing...
            }

            // Message code 1 carries the drawable, which may be null, as obj.
            Message message = handler.obtainMessage(1, drawable);

            // Return message to handler in UI thread
            handler.sendMessage(message);

        }

    }

    /**
     * Scales each axis independently to the requested size: a 200x100 image asked for 60x60 gets
     * factors 0.3 and 0.6 and comes out square. Height comes before width in the parameters.
     * Returns null for a null image.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int bitmapHeight, int bitmapWidth) {

    	if(image == null) return null;

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        float scaleWidth = ((float) bitmapWidth) / imageWidth;

        float scaleHeight = ((float) bitmapHeight) / imageHeight;

        Matrix matrix = new Matrix();

        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap

        Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, imageWidth, imageHeight, matrix, true);

        return resizedBitmap;
    }

    /**
     * Resizes to the shared square avatar size. If sAvatarDim is not yet positive, it is
     * recomputed from the scale density, and 60 is used when the result is still zero or less.
     */
    public static Bitmap getResizedBitmap(Bitmap bm) {

        int w = sAvatarDim;

        int h = sAvatarDim;

        if(w <= 0) {

            sAvatarDim = Math.round(40 * GtokApplication.getInstance().mScaleDensity);

            w = sAvatarDim <= 0 ? 60 : sAvatarDim;

            h = w;

        }

        return getResizedBitmap(bm, h, w);

    }

    public static Drawable getResizedDrawable(Bitmap bitmap) {

        Bitmap bmp = getResizedBitmap(bitmap);

        return new BitmapDrawable(bmp);

    }

    /**
     * For a single contact it returns the stored bitmap or null, and passes on NoAvatarException
     * for an empty blob. For a group it composes the members' stored avatars, using the default
     * avatar for members without one. It returns the default group bitmap when the group has no
     * members, when every member used the default, or when composition fails.
     */
    public static Bitmap getAvatarFromDB(Person contact) throws NoAvatarException{

        Bitmap avatar = null;

        if(!(contact instanceof Group)){

            avatar = getAvatarFromDB(contact.mId);

            // no avatar found in DB.
            // we want to return null.

        } else {

        	ArrayList<Person> members = ((Group)contact).getMembers();

            if(members.size() == 0){

                Log.d("GTOK", "NO MEMBERS IN GROUP, SO RETURNING DEFAULT GROUP AVATAR");

                return mDefaultAvatarGroup;

            }


            Bitmap[] bitmaps = new Bitmap[members.size()];

            int defaultCounter = 0;

            for(int i = members.size() - 1 ; i >= 0; --i){

                try {
                    bitmaps[i] = getAvatarFromDB(members.get(i).mId);

                    if(bitmaps[i] == null){

                        bitmaps[i] = mDefaultAvatar;

                        ++defaultCounter;

                    }

                } catch(NoAvatarException ex){
                    bitmaps[i] = mDefaultAvatar;

                    ++defaultCounter;

                    Log.d("GTOK", "index=" + i + " is default avatar");
                }
            }

            // Example: three members, one without a stored avatar, gives a counter of 1, so a
            // composite is built; with none stored, the counter is 3, equal to the length.
            if(defaultCounter == bitmaps.length){

                Log.d("GTOK", "DON'T HAVE ANY GROUP AVATAR, SO DEFAULT GROUP AVATAR");

                return mDefaultAvatarGroup;

            }

            Log.d("GTOK", "RETURNING COMPOSED AVATAR");

            try {

                avatar = ImageHelper.getComposedAvatar(bitmaps);

            } catch(Exception ex){
                ex.printStackTrace();
            }

            if(avatar == null){

                Log.d("GTOK", "RETURNING DEFAULT GROUP AVATAR");

                return mDefaultAvatarGroup;

            }

            Log.d("GTOK", "composed avatar=" + avatar);

        }

        return avatar;

    }

    /**
     * Returns a decoded bitmap. It returns null when there is no row, the blob is null, the bytes
     * do not decode, or external storage is unavailable. It throws NoAvatarException when the
     * stored blob is empty, which callers read as known to have no avatar.
     */
    public static Bitmap getAvatarFromDB(String idContact) throws NoAvatarException{

        DBContacts dbContacts = null;

        try {

            dbContacts = GtokApplication.getInstance().getDBContacts();

            Cursor cursor = dbContacts.getAvatarByID(idContact);

            Bitmap bitmap = null;

            // Only a cursor already on its first row is read; any other state counts as no stored
            // avatar.
            if(cursor != null && cursor.isFirst()) {

                byte[] data = cursor.getBlob(cursor.getColumnIndex("avatar"));

                // The cursor is closed as soon as the blob is read, before decoding and before a
                // possible throw.
                if(cursor != null) cursor.close();

                if(data == null){

                    bitmap = null; // "could not read avatar from database";

                } else if(data.length == 0){

                    throw new NoAvatarException();

                } else {

                    InputStream instream = new ByteArrayInputStream(data);

                    data = null;

                    bitmap = BitmapFactory.decodeStream(instream);

                    try {
                        instream.close();
                    } catch (IOException ex) {
                        // do nothing...
                    }
                }

            } else {

                if(cursor != null) cursor.close();

                bitmap = null; // "could not read avatar from database";

            }

            return bitmap;

        } catch (NoExternalStorageException e) {
            // A missing external storage is reported as no avatar instead of being propagated.
            return null;
        }

    }

    /**
     * Fetches the contact's info from the server and decodes its avatar. It re-encodes the avatar
     * as a PNG at the shared avatar size, so setPersonInfo receives the smaller bytes. Groups
     * always get null. mWasDownloadTried is set when the server has no avatar or the bytes do not
     * decode, so later calls on the same Person return null without a request.
     */
    public static Bitmap downloadAvatar(Person contact){

        Bitmap avatar = null;

        PersonInfo info;

        if((contact instanceof Group)){

            return null;

        } else {

            if(contact.mWasDownloadTried) return null;

            GtokConnection connection = GtokApplication.getInstance().getConnectionInstance();

            if(connection == null){

                Log.d("Go!Chat", "Avatar download failed. Connection lost...");

                return null;

            }

            try {

                info = connection.getPersonInfo(contact.getId());

            } catch (GtokConnectionException e) {

                Log.d("Go!Chat", "Avatar download failed. Could not retrieve contact info");

                return null;
            }

            if(info != null && info.avatar != null) {

                InputStream instream = new ByteArrayInputStream(info.avatar);

                avatar = BitmapFactory.decodeStream(instream);

                try {
                    instream.close();
                } catch (IOException ex) {
                    // do nothing...
                }

                if(avatar != null) {

                	Bitmap resizedBitmap = getResizedBitmap(avatar);
	                if (resizedBitmap != null) {

		                ByteArrayOutputStream baos = new ByteArrayOutputStream();

		                // If PNG compression fails, info.avatar keeps the original bytes and the
		                // unresized decoded bitmap is returned.
		                if(resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {

			                info.avatar = baos.toByteArray();
			                avatar = resizedBitmap;

		                }
	                }

                }

            }

            // With a non-null info, the info and bitmap go to the contact even when the bitmap is
            // null.
            if(info == null) return null;

            contact.setPersonInfo(info, avatar);

            // info is not null here.
            if(info.avatar == null){

                contact.mWasDownloadTried = true;

                Log.d("Go!Chat", "Avatar download failed. No avatar found.");

                return null;

            } else {

                if(avatar == null) {

                    // indicate to never try download it again.

                    Log.d("Go!Chat", "Error decoding avatar");

                    contact.mWasDownloadTried = true;

                    // in this case, we allow to never download again throw this app cycle life.

                }

                Log.d("Go!Chat", "Avatar download successful");

                return avatar;

            }

        }

    }

    /**
     * Works like fetchAvatar but returns a Bitmap. Only mForceDownload, not the hash, forces a
     * download, and every result is resized to the shared avatar size. Groups are cached in
     * mAvatarMap like other contacts, the alternative source is not consulted, and
     * OutOfMemoryError also becomes null.
     */
    public Bitmap fetchAvatarBitmap(Person contact){

    	synchronized (contact.mAvatarLock) {

    		try{
	            String idContact = contact.getId();

	            Drawable theDrawable = null;

	            Bitmap bitmap = null;

	            if(!contact.mForceDownload) {

	                try {

	                    bitmap = getAvatarFromDB(contact);

	                    if(bitmap != null) {

	                    	bitmap = getResizedBitmap(bitmap);

	                    	theDrawable = new BitmapDrawable(bitmap);

	                    }

	                    if(theDrawable != null && theDrawable.getIntrinsicHeight() == 0) return null;

	                } catch (NoAvatarException ex) {
	                    return null;
	                }
	            }

	            if(theDrawable == null){

	            	// Records whether the database was skipped above, so it is read as a fallback
	            	// only in that case; a NoAvatarException there becomes null through the outer
	            	// catch.
	            	boolean wasNeeded = contact.mForceDownload;

	                bitmap = downloadAvatar(contact);

	                if(bitmap != null){

	                	bitmap = getResizedBitmap(bitmap);

	                	theDrawable = new BitmapDrawable(bitmap);

	                } else {

	                	if(wasNeeded) {

	                		bitmap = getAvatarFromDB(contact);

	                		if(bitmap != null){

	                        	bitmap = getResizedBitmap(bitmap);

	                        	theDrawable = new BitmapDrawable(bitmap);

	                        }

	                		if(theDrawable != null && theDrawable.getIntrinsicHeight() == 0) return null;

	                	}

	                }

	            }

	            if(theDrawable == null) return null;

	            contact.mForceDownload = false;

	        	SoftReference<Drawable> r = new SoftReference<Drawable>(theDrawable);

		        synchronized (mAvatarMap) {
		            mAvatarMap.put(idContact, r);
		        }

            	// The soft cache holds a drawable wrapping the same resized bitmap that is
            	// returned.
            	return bitmap;

    		} catch(Exception ex){
    			return null;
    		} catch(OutOfMemoryError ex){
    			return null;
    		}
    	}
    }
}
