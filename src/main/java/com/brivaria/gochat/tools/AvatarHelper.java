package com.brivaria.gochat.tools;

import android.content.Context;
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

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.R;
import com.brivaria.gochat.connection.GtokConnection;
import com.brivaria.gochat.connection.GtokConnectionException;
import com.brivaria.gochat.connection.NoAvatarException;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.contact.PersonInfo;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.tools.ImageHelper;
import com.brivaria.gochat.tools.WorkerThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * This class helps with the fetching and presentation of avatars.
 * 
 */
public class AvatarHelper {

	private static Bitmap _sDefaultAvatar = null;
	private static Bitmap _sDefaultAvatarGroup = null;
	private static int sAvatarSize = GtokApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.avatar_height);
	private static int ROUND_CORNER_DIP = 7;

	boolean mPendingUpdate = false;
	HashMap<String, SoftReference<Drawable>> mAvatarMap;

	/**
	 * Constructor
	 */
	public AvatarHelper(Context context) {
		mAvatarMap = new HashMap<String, SoftReference<Drawable>>();
		setDefaultBitmaps();
	}

	/**
	 * Loads the default avatar bitmaps from the current theme
	 */
	public static void setDefaultBitmaps() {
		_sDefaultAvatar = ((BitmapDrawable) ThemesHelper.get_ic_default_avatar()).getBitmap();
		_sDefaultAvatarGroup = ((BitmapDrawable) ThemesHelper.get_ic_default_avatar()).getBitmap();
	}

	/**
	 * Fetch the contact's avatar. The model of fetching is db, alternative
	 * source, and then web/connection.
	 * 
	 * @param contact
	 * @return Drawable avatar
	 */
	public Drawable fetchAvatar(Person contact) {
		// Locking on the contact's own avatar lock serializes fetches for the same contact, and
		// the lock object stays the same while the flag is reassigned below.
		synchronized (contact.mAvatarLock) {
			try {
				String idContact = contact.getId();
				GtokApplication gtokApp = GtokApplication.getInstance();
				Drawable result = null;
				Bitmap avatarBmp = null;

				// The DB copy is used only if the hash is unchanged, no forced download is pending
				// and there is no alternative source. Otherwise only a Group reads the DB below, to
				// compose its avatar.
				boolean downloadNeeded = contact.isDifferentHash() || contact.mForceDownload;
				// almost all implementations use the DB
				if (!downloadNeeded && (!gtokApp.supportsAlternativeAvatarSource())) {
					try{
						avatarBmp = getAvatarFromDB(contact);
						if (avatarBmp != null)
							result = new BitmapDrawable(avatarBmp);
	
						if (result != null) {
							// A drawable with zero intrinsic height is treated as "no avatar", so
							// it is neither cached nor shown.
							if (result.getIntrinsicHeight() == 0)
								return null;
						}
					} catch (NoAvatarException e){
						return null;
					}
				}

				if (result == null) { // Not in DB, or error decoding

					if (gtokApp.supportsAlternativeAvatarSource()) {
						avatarBmp = gtokApp.getAlternativeAvatar(idContact);
					}
					if (avatarBmp != null) {
						result = new BitmapDrawable(avatarBmp);
						contact.mHashChanged = false;
					} else {
						// Not on DB, or do not exists or wrong hash, or force
						// download

						if (downloadNeeded && contact instanceof Group) {
							// A Group is never downloaded, so its avatar is composed from the
							// members' stored avatars.
							avatarBmp = getAvatarFromDB(contact);
						}

						// Get the image from the alternative avatar source
						if (avatarBmp == null && gtokApp.supportsAlternativeAvatarSource()) {

							avatarBmp = gtokApp.getAlternativeAvatar(idContact);

						} else if (avatarBmp == null) {
							// Not on DB, or do not exists or wrong hash, or
							// force download

							avatarBmp = downloadAvatar(contact);
							// Now the avatar has been fetched from network.
						}

						if (avatarBmp != null) {
							contact.mHashChanged = false;
							result = new BitmapDrawable(avatarBmp);
							if (result != null) {
								if (result.getIntrinsicHeight() == 0)
									return null;

							}
						}
					}

				}

				if (result == null) {
					return null;
				}
				
				// Clearing the flag only after a non-null result means a failed fetch keeps the
				// forced download pending for the next attempt.
				contact.mForceDownload = false;
				// Group avatars are held strongly on the Group itself, because composing them is
				// costly. Other contacts go into the soft-reference map, which can be cleared
				// under memory pressure.
				if(contact instanceof Group){
					contact.avatarDrawable = result;
					return contact.avatarDrawable;
				}
				
				SoftReference<Drawable> reference = new SoftReference<Drawable>(result);
				synchronized (mAvatarMap) {
					mAvatarMap.put(idContact, reference);
				}
				// The drawable is read back through the reference, but the local variable still
				// holds a strong reference, so this get() cannot return null here.
				result = reference.get();
				return result;

				
			} catch (Exception e) {
				return null;
			}

		}

	}

	public void fetchBigDrawableOnThread(final Person contact, final ImageView imageView, final boolean roundedCorners) {
		// The default avatar is shown at once so that the view never displays a previous contact's
		// image while the large avatar loads.
		imageView.setImageDrawable(ThemesHelper.get_ic_default_avatar());
		GtokApplication.getAvatarWorkerThreadInstance().postAtFront(new Runnable() {
			public void run() {
				byte[] bigAvatar;
				try {
					bigAvatar = GtokApplication.getInstance().getBigAvatar(contact.getId());
				} catch (GtokConnectionException e1) {
					return;
				}
				if (bigAvatar == null) {
					return;
				}

				Bitmap bitmapImgView = BitmapFactory.decodeByteArray(bigAvatar, 0, bigAvatar.length);
				// The large avatar is scaled to 100 dip square. For example, with a scaleDensity
				// of 1.5 that is 150x150 pixels.
				bitmapImgView = getResizedBitmap(bitmapImgView, Math.round(100 * GtokApplication.scaleDensity), Math.round(100 * GtokApplication.scaleDensity));
				if (roundedCorners) {

					bitmapImgView = ImageHelper.getRoundedCornerBitmap(bitmapImgView, Math.round(ROUND_CORNER_DIP * GtokApplication.scaleDensity));
				}
				final Bitmap finalBitmapImgView = bitmapImgView;
				// Bitmap decoding runs on the worker thread, but the view may only be touched on
				// the UI thread, so setImageBitmap is posted there.
				GtokApplication.getInstance().postRunnable(new Runnable() {

					@Override
					public void run() {
						imageView.setImageBitmap(finalBitmapImgView);
					}

				}, 0);

			}

		});
	}

	/**
	 * Fetch the contact's avatar. The model of fetching is cache, db, and then
	 * web/connection.
	 * 
	 * @param contact
	 * @param imageView
	 *            View where the drawable should be placed
	 */
	public void fetchDrawableOnThread(Person contact, ImageView imageView) {

		// The tag records which contact this view currently shows. AvatarHandler compares against
		// it so that a late result for a recycled view is dropped.
		imageView.setTag(contact.id);
		if (contact instanceof Group) {
			Drawable result = ((Group) contact).avatarDrawable;
			if (result != null) {
				imageView.setImageDrawable(result);
				return;
			}
		} else {
			SoftReference<Drawable> result;
			synchronized (mAvatarMap) {
				result = mAvatarMap.get(contact.id);
			}
			if (result != null) {
				// A null mHashChanged counts as "not changed", so a cached drawable is still
				// served in that case.
				if (contact.mHashChanged == null || !contact.mHashChanged) {
					Drawable cached = result.get();
					if (cached != null) {
						imageView.setImageDrawable(result.get());
						return;
					} else {
						// The soft reference has been cleared by the GC, so its stale map entry is
						// removed before refetching.
						synchronized (mAvatarMap) {
							if (mAvatarMap.get(contact.id) == result) mAvatarMap.remove(contact.id);
						}
					}
				}
			}
			//no cached drawable. Set to default one first
			imageView.setImageDrawable(ThemesHelper.get_ic_default_avatar());
		}

		if(contact instanceof Group){
			pushUpdate(GtokApplication.getGroupAvatarWorkerThreadInstance(), contact, imageView);
			return;
		}
		// network / connection
		if (((contact.mHashChanged != null) && (contact.mHashChanged)) || contact.mForceDownload || ((contact.mHashChanged == null) && (contact.getState() == 5))) { // We need to hit network
			pushUpdate(GtokApplication.getAvatarWorkerThreadInstance(), contact, imageView);

		}
		else { // We can get away with just hitting DB
			pushUpdate(GtokApplication.getDBRequestsQueueInstance(), contact, imageView);
		}

		return;
	}

	/**
	 * Creates an object Runnable out of anonymous class to push avatar related
	 * jobs to
	 * 
	 * @param contact
	 *            Contact to send in producer-consumer pattern
	 * @param imageView
	 *            ImageView to send in producer-consumer pattern
	 */
	private void pushUpdate(WorkerThread job, Person contact, ImageView imageView) {

		// The constructor already sets contact, handler.id and handler.imageView, so the three
		// assignments after it repeat the same values.
		AvatarRunnable r = new AvatarRunnable(contact, new AvatarHandler(imageView, contact.id));
		r.contact = contact;
		r.handler.id = contact.id;
		r.handler.imageView = imageView;

		// postAtFront makes the most recently requested avatar load first, which suits views
		// scrolled into sight most recently.
		job.postAtFront(r);
	}

	/**
	 * Removes from Dispatcher all Avatar Actions
	 */
	public void removeAllPendingUpdates() {
		Log.d("Go!Chat", "Removing all pending updates");
		GtokApplication.getAvatarWorkerThreadInstance().cancelAllCallbacks();
	}

	/**
	 * Returns the same bitmap resized in height, width, respectively
	 * 
	 * @param bm
	 *            original bitmap
	 * @param height
	 * @param width
	 * @return resized bitmap
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int height, int width) {
		if (bm == null) {
			return null;
		}
		int oldWidth = bm.getWidth();
		int oldHeight = bm.getHeight();

		if ((oldWidth == width) && (oldHeight == height)) {
			return bm;
		}

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(((float) width) / oldWidth, ((float) height) / oldHeight);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(bm, 0, 0, oldWidth, oldHeight, matrix, true);
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap) {
		return getResizedBitmap(bitmap, sAvatarSize, sAvatarSize);
	}

	/**
	 * Returns the same bitmap as drawable and resized
	 * 
	 * @param bitmap
	 *            original bitmap
	 * @return resized bitmap
	 */
	public static Drawable getResizedDrawable(Bitmap bitmap) {
		return new BitmapDrawable(getResizedBitmap(bitmap));
	}

	/**
	 * Handler to allow push/pop of ImageViews View, along with the Tag of the
	 * view
	 * 
	 */
	private class AvatarHandler extends Handler {

		public ImageView imageView;
		public String id;

		/**
		 * Sets the ImageView and its tag
		 * 
		 * @param imView
		 *            ImageView to be passed through the Runnable
		 * @param id
		 *            tag of the ImageView
		 */
		public AvatarHandler(ImageView imView, String id) {
			super();
			imageView = imView;
			this.id = id;
		}

		public void handleMessage(Message message) {
			// This throws a NullPointerException if the view's tag was never set, since the code
			// calls equals on it directly.
			String testId = (String) imageView.getTag();

			if (testId.equals(id)) {
				if (message.obj != null) {
					imageView.setImageDrawable((Drawable) message.obj);
				} else {
					try {
						imageView.setImageDrawable(ThemesHelper.get_ic_default_avatar());
					} catch (Exception e) {

						imageView.setImageResource(R.drawable.gochat_ic_default_avatar);
					}
				}
			}
		}
	}

	/**
	 * This private class is designed so the thread executed has the right values
	 * for contact and ImageView.
	 * 
	 */
	private class AvatarRunnable implements Runnable {

		public Person contact;

		public AvatarHandler handler;

		/**
		 * Sets the new contact and handler to be used in Thread
		 * 
		 * @param contact
		 *            to be passed through the Runnable
		 * @param handler
		 *            to be passed through the Runnable
		 */
		public AvatarRunnable(Person contact, AvatarHandler handler) {
			this.contact = contact;
			this.handler = handler;
		}

		public void run() {
			Drawable result = null;
			try {
				result = fetchAvatar(contact);
			} catch (OutOfMemoryError e) {
				// Out of memory while getting contact's avatar. Not a big deal,
				// just use the default avatar.
			}
			Message message = handler.obtainMessage(1, result);
			handler.sendMessage(message);
		}
	}

	public static Bitmap getAvatarFromDB(Person contact) throws NoAvatarException {
		Bitmap avatarBmp;
		if (contact instanceof Group) {
			ArrayList<Person> participants = ((Group) contact).getMembers();
			// A group with no members gets the default group avatar rather than a composition.
			if (participants.size() == 0) {
				Log.d("GTOK", "NO MEMBERS IN GROUP, SO RETURNING DEFAULT GROUP AVATAR");
				return _sDefaultAvatarGroup;
			}

			Bitmap listAvatar[] = new Bitmap[participants.size()];
			int numDefaultAvatars = 0;
			// Members with no stored avatar are filled with the single-contact default, so that
			// the composed image keeps one slot per member.
			for (int pos = participants.size() - 1; pos >= 0; pos--) {
				try {
					String participantId = participants.get(pos).id;
					listAvatar[pos] = getAvatarFromDB(participantId);
				} catch (NoAvatarException e) {
					listAvatar[pos] = _sDefaultAvatar;
					numDefaultAvatars++;
					Log.d("GTOK", "index=" + pos + " is default avatar");
					continue;
				}

				if (listAvatar[pos] == null) {
					listAvatar[pos] = _sDefaultAvatar;
					numDefaultAvatars++;
				}
			}

			// If every member fell back to the default, a composition would carry no information,
			// so the group default is used instead.
			if (numDefaultAvatars == listAvatar.length) {
				Log.d("GTOK", "DON'T HAVE ANY GROUP AVATAR, SO DEFAULT GROUP AVATAR");
				return _sDefaultAvatarGroup;
			}
			Log.d("GTOK", "RETURNING COMPOSED AVATAR");

			try {
				avatarBmp = ImageHelper.getComposedAvatar(listAvatar);
			} catch (Exception e) {
				e.printStackTrace();
				avatarBmp = null;
			}
			if (avatarBmp == null) {
				Log.d("GTOK", "RETURNING DEFAULT GROUP AVATAR");
				avatarBmp = _sDefaultAvatarGroup;
				return avatarBmp;
			}
			Log.d("GTOK", "composed avatar=" + avatarBmp);

			return avatarBmp;

		}
		avatarBmp = getAvatarFromDB(contact.id);
		return avatarBmp;
	}

	public static Bitmap getAvatarFromDB(String contactId) throws NoAvatarException {
		Bitmap avatarBmp;
		try {
			DBContacts dbContact = GtokApplication.getInstance().getDBContacts();
			Cursor c = dbContact.getAvatarByID(contactId);

			if ((c != null) && c.isFirst()) {

				byte[] bArray = c.getBlob(c.getColumnIndex("avatar"));
				// The cursor is closed before decoding, and it is closed on every path except when
				// getBlob throws.
				if (c != null) {
					c.close();
				}

				// A null blob means "not stored yet", which lets callers try another source. An
				// empty blob instead means "known to have no avatar" and throws.
				if (bArray == null) {
					avatarBmp = null;
				} else {
					if (bArray.length == 0) {
						throw new NoAvatarException();
					}
					InputStream is = new ByteArrayInputStream(bArray);
					bArray = null;
					avatarBmp = BitmapFactory.decodeStream(is);
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			} else {
				if (c != null) {
					c.close();
				}
				avatarBmp = null;
			}

		} catch (NoExternalStorageException e) {
			avatarBmp = null;
		}
		return avatarBmp;
	}

	public static Bitmap downloadAvatar(Person contact) {

		if (contact instanceof Group) {
			return null;
		}

		// Each contact gets only one network attempt. mWasDownloadTried stays set after a failed
		// fetch, so later calls return null without using the network.
		if (contact.mWasDownloadTried) {
			// a download was already tried for this contact; don't retry
			return null;
		}

		Bitmap avatarBmp = null;
		GtokConnection connection = GtokApplication.getInstance().getConnectionInstance();
		if (connection == null) {
			Log.d("Go!Chat", "Avatar download failed. Connection lost...");
			// No connection... nothing to do
			return null;

		}
		// Get from connection instance using network
		PersonInfo personInfo;
		try {

			personInfo = connection.getPersonInfo(contact.getId());
			if (personInfo == null || personInfo.avatar == null) {
				// could not get personInfo or avatar
			} else {
				InputStream is = new ByteArrayInputStream(personInfo.avatar);
				avatarBmp = BitmapFactory.decodeStream(is);

				try {
					is.close();
				} catch (IOException e) {
				}

				// store the resized avatar as PNG in the person info
				if (avatarBmp != null) {
					// The avatar is shrunk to sAvatarSize and re-encoded as PNG before being
					// stored, so the DB keeps the small version. If compress fails, the original
					// bytes and bitmap are kept.
					Bitmap resizedBitmap = getResizedBitmap(avatarBmp);
					if (resizedBitmap != null) {

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						if (resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
							personInfo.avatar = stream.toByteArray();
							avatarBmp = resizedBitmap;
						}
					}

				}

			}

			// This stores the info even when the avatar or decode failed, so that a null avatar
			// gets recorded.
			contact.setPersonInfo(personInfo, avatarBmp);

			// A missing personInfo is handled the same way as a missing avatar.
			if (personInfo == null || personInfo.avatar == null) {
				contact.mWasDownloadTried = true;
				avatarBmp = null;
				Log.d("Go!Chat", "Avatar download failed. No avatar found.");
			} else {
				if (avatarBmp == null) {
					Log.d("Go!Chat", "Error decoding avatar");
					contact.mWasDownloadTried = true;
				}
				Log.d("Go!Chat", "Avatar download successful");
			}
		} catch (GtokConnectionException e) {
			Log.d("Go!Chat", "Avatar download failed. Could not retrieve contact info");
			return null;
		}
		return avatarBmp;
	}

	/**
	 * Fetch the contact's avatar. The model of fetching is db, and then
	 * web/connection.
	 * 
	 * @param contact
	 * @return Bitmap avatar
	 */
	public Bitmap fetchAvatarBitmap(Person contact) {
		synchronized (contact.mAvatarLock) {
			try {
				String idContact = contact.getId();
				Bitmap avatarBmp = null;
				Drawable result = null;

				// Unlike fetchAvatar, this path ignores the hash and the alternative source, and
				// checks only the forced download flag.
				if (!contact.mForceDownload) {
					// almost all implementations use the DB
					try {
						avatarBmp = getAvatarFromDB(contact);
						if (avatarBmp != null) {
							avatarBmp = getResizedBitmap(avatarBmp);
							result = new BitmapDrawable(avatarBmp);
						}

						if (result != null) {
							if (result.getIntrinsicHeight() == 0)
								return null;
						}
					} catch (NoAvatarException e) {
						return null;
					}
				}

				if (result == null) { // Not in DB, or error decoding
					// Not on DB, or do not exists or wrong hash, or force
					// download
					boolean wasDownLoadNeeded = contact.mForceDownload;
					avatarBmp = downloadAvatar(contact);
					if (avatarBmp != null) {
						avatarBmp = getResizedBitmap(avatarBmp);
						result = new BitmapDrawable(avatarBmp);
					} else if (wasDownLoadNeeded) {
						// When a forced download yields nothing, the existing DB copy is used as a
						// fallback. This call can throw NoAvatarException, which is caught below
						// and returns null.
						avatarBmp = getAvatarFromDB(contact);
						if (avatarBmp != null) {
							avatarBmp = getResizedBitmap(avatarBmp);
							result = new BitmapDrawable(avatarBmp);
						}

						if (result != null) {
							if (result.getIntrinsicHeight() == 0)
								return null;
						}
					}
				}
				if (result == null) {
					return null;
				}
				contact.mForceDownload = false;
				SoftReference<Drawable> reference = new SoftReference<Drawable>(result);
				// The cache holds the resized drawable, so fetchDrawableOnThread can later serve
				// this same image.
				synchronized (mAvatarMap) {
					mAvatarMap.put(idContact, reference);
				}
				return avatarBmp;
			} catch (Exception e) {
				return null;
			} catch (OutOfMemoryError e) {
				return null;
			}
		}

	}

}
