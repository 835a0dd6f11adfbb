/*
 * Models one chat contact, or the signed-in account when isHost is set, with its name, alias,
 * presence state, groups, avatar and per-host flags (favorite, blocked, silenced). Constructors
 * load alias and flags from DBContacts, either inline or through the shared DB request queue, and
 * the flag setters change memory at once and persist through that same queue. Names and avatars
 * come from the database first and otherwise from the connection's getPersonInfo, whose result
 * setPersonInfo stores back. Avatar and hash changes reach Observable listeners through the
 * application's postRunnable, while setView paints the state into a friend-list row and compareTo
 * orders contacts for that list.
 */
package com.brivaria.gochat;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.ImageHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;

public class Person extends Observable implements Comparable<Person> {

	/**
	 * Every branch sets the nick text, both text colors, the sublayout background and both flag
	 * icons, so a tag that showed another contact keeps none of that contact's styling.
	 */
	public void setView (FriendRowAdapter.PersonTag tag) {
		// A non-empty alias wins over the raw name, which may still be null here.
		tag.nick.setText((mAlias != null && mAlias.length() > 0) ? mAlias : mName);
		ConversationBuffer buffer = this.conversation;

		Resources res = GtokApplication.getInstance().getResources();

		// The conversation bubble appears only when the flag is set, a buffer exists and it was
		// used; otherwise the row shows the subnick or the state label.
		if (this.hasConversation && buffer != null && buffer.wasUsed()) {
			tag.subnick.setBuffer(buffer);
			// Padding is read first and restored below because setting a background drawable can
			// replace the view's padding with the drawable's own.
			int padTop = tag.sublayout.getPaddingTop();
			int padBottom = tag.sublayout.getPaddingBottom();
			int padRight= tag.sublayout.getPaddingRight();
			int padLeft = tag.sublayout.getPaddingLeft();

			tag.sublayout.setBackgroundDrawable(ThemesHelper.get_bg_openchat_contact_friendlist());

			tag.sublayout.setPadding(padLeft, padTop, padRight, padBottom);

			tag.subnick.setTextColor(res.getColor(GtokApplication.RES_COLOR_FRIENDLIST_ROW_SUBNICKNAME_BUBBLE_TEXT));
			tag.nick.setTextColor(res.getColor(GtokApplication.RES_COLOR_FRIENDLIST_ROW_NICKNAME_BUBBLE_TEXT));

		} else {
			tag.subnick.reset();
			tag.sublayout.setBackgroundDrawable(null);
			// With no custom subnick the state label is used, e.g. mState 3 picks STATE_STR[3],
			// R.string.busy.
			if (mSubnick == null || mSubnick.length() == 0)
				tag.subnick.setText(STATE_STR[mState]);
			else
				tag.subnick.setText(mSubnick);
			tag.subnick.setTextColor(res.getColor(GtokApplication.RES_COLOR_FRIENDLIST_ROW_SUBNICKNAME_TEXT));
			tag.nick.setTextColor(res.getColor(GtokApplication.RES_COLOR_FRIENDLIST_ROW_NICKNAME_TEXT));
		}

		// mState must stay within 0..5, since each state array has six entries.
		tag.state.setImageResource(STATE_IMG[mState]);

		// A blocked contact shows only the blocked icon even when the silence flag is also set.
		if (mIsBlocked || mIsSilence) {
			if (mIsBlocked) {
				tag.silence.setVisibility(View.GONE);
				tag.blocked.setVisibility(View.VISIBLE);
			}else {
				tag.silence.setVisibility(View.VISIBLE);
				tag.blocked.setVisibility(View.GONE);
			}
		}
		else
		{
			tag.blocked.setVisibility(View.GONE);
			tag.silence.setVisibility(View.GONE);
		}
	}

	/**
	 * Application singleton captured once when the class loads and shared by every instance.
	 */
	private static GtokApplication mApplication = GtokApplication.getInstance();
	/**
	 * Reset to null whenever newAlias changes the alias.
	 */
	public String mNamePlain = null;
	private String mName, mAlias;
	private String mSubnick = null;
	/**
	 * State shown in the UI and used for sorting, an index into the state arrays; 5 (offline)
	 * until a constructor sets it.
	 */
	protected int mState = 5;
	private int mPriority;
	public Boolean mForceDownload;
	/** Serializes avatar fetches for this contact. */
	public final Object mAvatarLock = new Object();
	/**
	 * While false, isDifferentHash may consult the database; the flag is volatile so other threads
	 * see its latest value.
	 */
	public volatile Boolean mWasDownloadTried = false;
	public ConversationBuffer conversation = null;
	public boolean hasConversation = false;
	/**
	 * Last state reported for the contact; for non-hosts it can run ahead of mState, which is
	 * updated only in the callback passed to notifyStateChanged.
	 */
	protected int mRealState = -1;
	private boolean mIsFavorite, mIsBlocked, mIsSilence;
	private Handler mHandler = null;
	private Bitmap mBitmapAvatar;
	/**
	 * Cache built by getRoundedBitmapAvatar and cleared whenever the source avatar changes.
	 */
	public Bitmap mRoundedBitmapAvatar;
	private long mLastAction = -1;

	private ArrayList<String> mGroups;
	public String mHashAvatar;
	/**
	 * Three-valued: null when unknown, true when a new hash has not yet been stored with its
	 * image, false when the stored image matches.
	 */
	public Boolean mHashChanged;
	public Drawable avatarDrawable;

	public boolean isHost;
	public String mId;

	/**
	 * Corner radius before scaling by the application's mScaleDensity.
	 */
	private static final int ROUND_PIXELS = 6;

	public static final int COLOR_GRAY = Color.parseColor("#EAEAEA");

	public static final int[] STATE_STR_ID = {
		R.string.online,
		R.string.away,
		R.string.idle,
		R.string.busy,
		R.string.hidden,
		R.string.offline
	};
	
	/**
	 * Away and idle share one icon, as do hidden and offline.
	 */
	public static final int[] STATE_IMG = {
		R.drawable.gochat_st_available,
		R.drawable.gochat_st_idle,
		R.drawable.gochat_st_idle,
		R.drawable.gochat_st_busy,
		R.drawable.gochat_st_invisible,
		R.drawable.gochat_st_invisible
	};

	public static final int[] STATE_STR = {
		R.string.online,
		R.string.away,
		R.string.idle,
		R.string.busy,
		R.string.hidden,
		R.string.offline
	};

	protected void notifyAvatarChange (Bitmap newBitmap) {
		this.setChanged();
		this.notifyObservers(newBitmap);
	}

	/**
	 * Fires only while the hash is flagged as changed.
	 */
	protected void notifyAvatarChange () {
		if (mHashChanged != null && mHashChanged) {
			this.setChanged();
			this.notifyObservers();
		}
	}

	/**
	 * Forcing clears the cached drawable and marks the hash as changed so observers rebuild the
	 * image.
	 */
	protected void notifyAvatarChange (boolean forceChange) {
		if (forceChange || (mHashChanged != null && mHashChanged)) {
			this.avatarDrawable = null;
			mHashChanged = true;
			this.setChanged();
			this.notifyObservers();
		}
	}

	/**
	 * Loads this contact's alias and flags for the given host; silence is read only when the
	 * contact is not blocked, and favorite is set without another DB write or online notice. Any
	 * SQL, storage or closed-cursor error leaves the fields at their current values.
	 */
	private void setOptionVariables (final Person host, GtokService service) {
		try {
			DBContacts db = mApplication.getDBContacts();
			mAlias = db.getAliasByID(host.getId(), mId);
			mIsBlocked = db.getBlockedEntryByJid(host.getId(), mId);

			if (!mIsBlocked)
				mIsSilence = db.getSilenceEntryByJid(host.getId(), mId);

			setFavorite(db.getFavoriteEntryByJid(host.getId(), mId), false, false, service);

		} catch (SQLException e) {
		} catch (NoExternalStorageException e) {
		} catch (IllegalStateException e) { /* ignorar intento de operacion con cursor cerrado */ }
	}

	/**
	 * service must be non-null because its handler is taken here; a null name triggers
	 * setNameFromDB, which can fall through to a blocking network request. When asyncDataFetch is
	 * true the option lookup runs later on the DB queue, so alias and flags can still change after
	 * the constructor returns.
	 */
	public Person (String id, byte[] avatar, final String name, final boolean isHost, int estado, final GtokService service, boolean asyncDataFetch) {
		mId = id;

		if (name != null)
			mName = name;
		else
			setNameFromDB();

		this.isHost = isHost;
		mHandler = service.getHandler();
		mForceDownload = false;

        if (!isHost) {
            GtokContactList contactList = mApplication.getContactListInstance();
            if (contactList != null) {
                final Person host = contactList.getHost();
            if (host != null) {
                mIsFavorite = false;
                if (asyncDataFetch) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            setOptionVariables(host, service);
                        }
                    };
                    GtokApplication.getDBRequestsQueueInstance().put(r);
                } else
                    this.setOptionVariables(host, service);
                }
            }
        }

		mRealState = estado;
		mState = estado;
	}

	/**
	 * Lightweight instance with no handler or stored options; state stays 5 and mRealState -1.
	 */
	public Person(String id) {
		mId = id;
		this.mForceDownload = false;
	}
	
	public Person (String id, String name, int estado, boolean isHost, GtokService service, boolean asyncDataFetch) {
		this(id, null, name, isHost, estado, service, asyncDataFetch);
	}

	public Person (String id, String name, int estado, boolean isHost, Boolean blocked, GtokService service, boolean asyncDataFetch) {
		// The explicit blocked value is applied after the delegated constructor, so a queued
		// option lookup can still overwrite it later.
		this(id, null, name, isHost, estado, service, asyncDataFetch);

		if (blocked != null)
			mIsBlocked = blocked;
	}

	public Person (String id, String name, String subnick, Boolean blocked, boolean asyncDataFetch) {
		// Defaults to a non-host contact in state 5 using the application's current service.
		this(id, name, subnick, 5, false, blocked, mApplication.mService, asyncDataFetch);
	}

	public Person (String id, String name, String subnick, int estado, boolean isHost, Boolean blocked, GtokService service, boolean asyncDataFetch) {
		this(id, null, name, isHost, estado, service, asyncDataFetch);

		if (blocked != null)
			mIsBlocked = blocked;

		mSubnick = subnick;
	}

	public void setGroups (ArrayList<String> groups) {
		this.mGroups = groups;
	}

	/**
	 * Switches the id to the resource with strictly higher priority, e.g. mPriority 0 and
	 * newPriority 5 adopts secondaryRes, while an equal priority keeps the current id; because
	 * equals compares ids, identity changes too.
	 */
	public void setNewPriority(int newPriority, String secondaryRes) {
		if (newPriority > mPriority) {
			this.mId = secondaryRes;
			this.mPriority = newPriority;
		}
	}
	
	public synchronized Bitmap getAvatar () {
		return mBitmapAvatar;
	}
	
	/**
	 * Dropping the rounded cache makes the next getRoundedBitmapAvatar rebuild from this bitmap.
	 */
	public synchronized void setAvatar (Bitmap avatar) {
		mBitmapAvatar = avatar;
		mRoundedBitmapAvatar = null;

		this.notifyAvatarChange(avatar);
	}

	/**
	 * Fetches synchronously on the calling thread when nothing is cached; setPersonInfo stores a
	 * bitmap only for the host, so for other contacts this can still return null.
	 */
	public Bitmap getAvatarBitmap () {
		if (mBitmapAvatar == null) {
			this.downloadInfo();

			if (mBitmapAvatar != null)
				mRoundedBitmapAvatar = null;
		}
			
		return mBitmapAvatar;
	}

	public void setSubnick (String subnick) {
		mSubnick = subnick;
	}

	public String getSubnick () {
		return mSubnick;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public void setDisplayedState (int state) {
		mState = state;
	}

	/**
	 * Uses only in-memory fields, never the database or network, and may return null.
	 */
	private String getNameNoBlock () {
		String rvalue = null;

		if (mAlias != null && !mAlias.equals(""))
			rvalue = mAlias;
		else if (mName != null)
			rvalue = mName;

		return rvalue;
	}

	/**
	 * The listener can fire twice: at once with the cached name if there is one, then again
	 * through postRunnable with getName's result, computed on the general-purpose thread and
	 * replaced by "" when null.
	 */
	public void getNameAsync(final OnGetNameListener listener) {
		String name = this.getNameNoBlock();
		if (name != null)
			listener.onGetName(name);

		final Person that = this;
		GtokApplication.getGeneralPurposeThreadInstance().post(new Runnable() {

			@Override
			public void run() {
				final String name = that.getName();
				GtokApplication.getInstance().postRunnable(new Runnable() {

					@Override
					public void run() {
						if (name != null)
							listener.onGetName(name);
						else
							listener.onGetName("");
					}
				}, 0);
			}
		});
	}

	/**
	 * Contacts prefer a non-empty alias while the host ignores aliases; both fall back to
	 * setNameFromDB, whose host result can be the id itself.
	 */
	public String getName() {
		String rvalue = "";

		if (!isHost) {
			if (mAlias != null && !mAlias.equals(""))
				rvalue = mAlias;
			else if (mName != null)
				rvalue = mName;
			else {
				this.setNameFromDB();
				rvalue = mName == null ? "" : mName;
			}
		} else {
			if (mName != null)
				rvalue = mName;
			else
				rvalue = setNameFromDB();
		}

		return rvalue;
	}

	/**
	 * Tries the saved_name config entry for mId first (only the host writes it, in setPersonInfo),
	 * then a network fetch, returning mName or, failing both, mId.
	 */
	public String setNameFromDB () {
		String rvalue = null;

		try {
			DBContacts db = mApplication.getDBContacts();
			String saved_name = db.getConfigEntryByKey(mId, KEY_SAVEDNAME);
			if (saved_name != null) {
				rvalue = mName = saved_name;
				return rvalue;
			}
		} catch (NoExternalStorageException e) {
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
		this.downloadInfo();
		rvalue = mName == null ? mId : mName;
		
		return rvalue;
	}
	
	public String getRealName () {
		return mName;
	}
	
	public String getId() {
		return mId;
	}
	
	public boolean isHost() {
		return isHost;
	}
	
	/**
	 * Identity depends only on mId.
	 */
	public boolean equals(Object person) {
		return mId.equals(((Person) person).mId);
	}
	
	/**
	 * For contacts an unchanged state is ignored; otherwise mRealState updates at once and mState
	 * only when the contact list runs the callback. The host updates both immediately.
	 */
	public void setEstado(final int estado) {
		if (!isHost) {
			if (mRealState != estado) {
				mApplication.getContactListInstance().notifyStateChanged(this, mRealState, estado, new Runnable() {
					@Override
					public void run () {
						mState = estado;
					}
				});

				mRealState = estado;
			}
		} else {
			mState = estado;
			mRealState = estado;
		}
	}
	
	public int getState() {
		return mRealState;
	}
	
	public int getDisplayedState () {
		return mState;
	}

	/**
	 * Updates memory right away and persists on the DB queue: an empty alias removes the row,
	 * anything else is written using mAlias as it stands when the task runs. Group instances skip
	 * persistence.
	 */
	public void newAlias(final String alias) {
		mNamePlain = null;

		this.setAlias(alias);

		if (!(this instanceof Group)) {
			final String alias2 = alias;
			Runnable r = new Runnable() {
				public void run() {
					try {
						DBContacts db = mApplication.getDBContacts();
						if (alias2.equals(""))
							db.removeAlias(mApplication.getContactListInstance().getHost().getId(), mId);
						else
							db.addAlias(mApplication.getContactListInstance().getHost().getId(), mId, mAlias);
					}catch (NoExternalStorageException e){}
				}
			};
			GtokApplication.getDBRequestsQueueInstance().put(r);
		}
	}
	
	public void setAlias(String alias) {
		mAlias = alias;
	}
	
	public int compareTo(Person other) {
		return compareTo(other, -1, -1, null, null);
	}

	/**
	 * A negative result sorts this first. Open conversations outrank everything (plus or minus
	 * 15), then state difference pushed 5 further from zero, e.g. states 0 and 5 give -5 then -10,
	 * then name order (plus or minus 2), then id order (1 or -1; equal ids already returned 0).
	 * Passing -1 or null uses the instance's own mState or hasConversation.
	 */
	public int compareTo(Person other, int optionalMine, int optionalOther, Boolean hasConvThis, Boolean hasConvOther) {
		int rvalue = -1;
		
		if (other.equals(this)) {
			rvalue = 0;

		} else {
			if (optionalMine == -1)
				optionalMine = this.mState;
			if (optionalOther == -1)
				optionalOther = other.mState;

			if (hasConvThis == null)
				hasConvThis = this.hasConversation;
			if (hasConvOther == null)
				hasConvOther = other.hasConversation;

			if (hasConvThis && !hasConvOther)
				rvalue = -15;

			else if (!hasConvThis && hasConvOther)
				rvalue = 15;

			// the two contacts have different states
			else if (optionalMine != optionalOther) {
				rvalue = optionalMine - optionalOther;
				if (rvalue > 0)
					rvalue += 5;
				else
					rvalue -= 5;

			} else {
				// getName may hit the database or network when no name is cached.
				int dif_take1 = getName().compareTo(other.getName());

				if (dif_take1 == 0) {
					int dif_take2 = mId.compareTo(other.mId);

					if (dif_take2 > 0)
						rvalue = 1;

				} else if (dif_take1 > 0) {
					rvalue = 2;
				} else {
					rvalue = -2;
				}
			}
		}

		return rvalue;
	}
	
	public static final int THUMB = 0;
	public static final int UPDATE = 1;

	public static final int NEW = 0;
	public static final int NORMAL = 1;
	/**
	 * Config key under which the host's display name is saved.
	 */
	public static final String KEY_SAVEDNAME = "saved_name";

	/**
	 * Built lazily from the avatar, or from the default avatar resource when there is none; radius
	 * is round(mScaleDensity * 6), e.g. density 2.0 gives 12.
	 */
	public Bitmap getRoundedBitmapAvatar () {
		Bitmap rvalue = null;

		if (mRoundedBitmapAvatar != null)
			rvalue = mRoundedBitmapAvatar;
		else {
			if (mBitmapAvatar == null)
				mRoundedBitmapAvatar = ImageHelper.getRoundedCornerBitmap(BitmapFactory.decodeResource(mApplication.getResources(), GtokApplication.RES_IC_DEFAULT_AVATAR), Math.round(mApplication.mScaleDensity * ROUND_PIXELS));
			else
				mRoundedBitmapAvatar = ImageHelper.getRoundedCornerBitmap(mBitmapAvatar, Math.round(mApplication.mScaleDensity * ROUND_PIXELS));

			rvalue = mRoundedBitmapAvatar;
		}

		return rvalue;
	}

	/**
	 * Expects a non-null personInfo. Downloaded bytes are decoded, resized and re-encoded as PNG,
	 * replacing personInfo.avatar so the database stores the resized image; if decoding or
	 * compression fails the original bytes remain. With no bytes, the host may use an alternative
	 * avatar source unless its id is "unknown_uid".
	 */
	public void setPersonInfo (PersonInfo personInfo) {
		Bitmap avatarBitmap = null;

		if (personInfo.avatar != null) {
			InputStream is = new ByteArrayInputStream(personInfo.avatar);

			avatarBitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {}

			if (avatarBitmap != null) {
				Bitmap resizedBitmap = AvatarHelper.getResizedBitmap(avatarBitmap);
				if (resizedBitmap != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if (resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
						personInfo.avatar = baos.toByteArray();
						avatarBitmap = resizedBitmap;
					}
				}
			}

		} else {
			if (isHost) {
				if (mApplication.supportsAlternativeAvatarSource() && !this.mId.equals("unknown_uid"))
					avatarBitmap = mApplication.getAlternativeAvatar(mId);
			}
		}

		setPersonInfo(personInfo, avatarBitmap);
	}

	public void setPersonInfo (PersonInfo personInfo, Bitmap avatarBitmap) {
		// Does nothing unless a name or avatar bytes arrived, and returns early when storage is
		// unavailable.
		if (personInfo != null && (personInfo.name != null || personInfo.avatar != null)) {
			DBContacts db = null;
			try {
				db = mApplication.getDBContacts();
			} catch (NoExternalStorageException e) {
				return;
			}

			// The name is applied in memory for any person but saved as a config entry only for
			// the host.
			if (personInfo.name != null) {
				mName = personInfo.name;
				
				try {
					if (this.isHost)
						db.updateConfigEntry(mId, KEY_SAVEDNAME, mName);
				} catch (NoExternalStorageException e) {}
			}

			if (this.isHost && avatarBitmap != null)
				this.setAvatar(avatarBitmap);

			// Updates the avatar row when getAvatarByID returns a cursor on its first row,
			// otherwise inserts; the hash falls back to the current one, and mHashChanged becomes
			// false since image and hash now match.
			if (personInfo.avatar != null) {
				if (db != null) {
					Cursor cursor = null;
					try {
						cursor = db.getAvatarByID(mId);

						String hashAvatar = personInfo.avatarHash;
						if (hashAvatar == null)
							hashAvatar = this.mHashAvatar;

						if (cursor != null && cursor.isFirst()) {
							db.updateAvatar(mId, hashAvatar, personInfo.avatar);
						} else {
							db.addAvatar(mId, personInfo.avatar, hashAvatar);
						}

						this.mHashAvatar = hashAvatar;
						this.mHashChanged = false;
					} catch (NoExternalStorageException e) {
					} finally {
						if (cursor != null)
							cursor.close();
					}
				}
			}
		}
	}

	/**
	 * Blocking request; the host passes a null id to ask for its own info, and with no connection
	 * or on a connection error nothing changes.
	 */
	public void downloadInfo () {
		GtokConnection conn = mApplication.getConnectionInstance();

		if (conn != null) {
			PersonInfo pinfo = null;
			try {
				pinfo = conn.getPersonInfo(this.isHost ? null: this.mId);
			} catch (GtokConnectionException e) {
				return;
			}

			this.setPersonInfo(pinfo);
		}
	}

	public String getHashAvatar () {
		return mHashAvatar;
	}

	/**
	 * Empty hashes are ignored. With a known hash and a connection, mHashChanged records whether
	 * the new one differs and the hash is replaced only then; with no hash yet it is stored and
	 * checked against the database. Observers hear of it only when mHashChanged ends true.
	 */
	public void setHashAvatar (String hashAvatar) {
		if (hashAvatar != null && hashAvatar.length() != 0) {
			if (mHashAvatar != null && mApplication.mConnection != null)
				mHashChanged = !mApplication.mConnection.hashEquals(mHashAvatar, hashAvatar);
			else if (mHashAvatar == null) {
				mHashAvatar = hashAvatar;
				mHashChanged = this.isDifferentHash();
				this.notifyAvatarChange();
				return;
			}

			if (mHashChanged == null || mHashChanged)
				this.mHashAvatar = hashAvatar;

			this.notifyAvatarChange();
		}
	}

	/**
	 * A cached mHashChanged answers at once; otherwise the database is checked only when a hash is
	 * known and no download was tried. A missing row or differing hash forces a download; when the
	 * stored hash is non-empty, mHashAvatar reverts to it and is marked changed. Errors reset the
	 * flags and return false.
	 */
	public boolean isDifferentHash () {
		boolean rvalue = false;
		if (mHashChanged != null)
			rvalue = mHashChanged;
		else if (mHashAvatar != null && !mWasDownloadTried) {
			Cursor cursor = null;
			try {
				DBContacts db = mApplication.getDBContacts();

				cursor = db.getAvatarByID(mId);
				if (cursor != null && cursor.moveToFirst()) {
					String db_hash = cursor.getString(cursor.getColumnIndex("hash_avatar"));

					if (db_hash == null || !mApplication.mConnection.hashEquals(db_hash, mHashAvatar)) {
						this.mForceDownload = true;
						rvalue = true;

						if (db_hash != null && db_hash.length() > 0) {
							this.mWasDownloadTried = false;
							this.mHashChanged = true;
							this.mHashAvatar = db_hash;
						}
						cursor.close();
					} else {
						cursor.close();
						cursor = null;
						this.mForceDownload = false;
						this.mHashChanged = false;
					}

				} else {
					this.mForceDownload = true;
					rvalue = true;

					if (cursor != null)
						cursor.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (cursor != null)
					cursor.close();

				this.mWasDownloadTried = false;
				this.mForceDownload = false;
			}
		}

		return rvalue;
	}

	/**
	 * Loaded lazily from the roster, and never returns null.
	 */
	public ArrayList<String> getGroups () {
		if (this.mGroups == null) {
			GtokContactList contactList = mApplication.getContactListInstance();
			if (contactList != null)
				this.mGroups = contactList.getRoster().getGroups(mId);
			else
				this.mGroups = new ArrayList<String>();
		}

		if (this.mGroups == null)
			this.mGroups = new ArrayList<String>();

		return mGroups;
	}

	/**
	 * Ignores duplicate group names.
	 */
	public void addGroup (String name) {
		if (mGroups == null) {
			mGroups = new ArrayList<String>();
			mGroups.add(name);
		} else if (!mGroups.contains(name))
			mGroups.add(name);
	}

	public void deleteGroup (String name) {
		if (mGroups != null) {
			mGroups.remove(name);
			// An emptied list becomes null, so the next getGroups reloads from the roster.
			if (mGroups.size() == 0)
				mGroups = null;
		}
	}

	public boolean isFavorite() {
		return mIsFavorite;
	}
	
	/**
	 * A null favorite with a service reloads the flag from the database asynchronously; both null
	 * does nothing. updateDB persists the new value on the DB queue.
	 */
	public void setFavorite(final Boolean favorite, boolean updateDB, final boolean notifyOnline, final GtokService service) {
		if (favorite != null || service != null) {
			if (favorite == null)
				setFavoriteFromDb(notifyOnline, service);
			else {
				mIsFavorite = favorite;
				if (updateDB) {
					Runnable r = new Runnable() {
						public void run() {
							try {
								DBContacts db = mApplication.getDBContacts();

								GtokContactList contactList = mApplication.getContactListInstance();
								if (contactList != null) {
									Person host = contactList.getHost();
									db.updateFavoriteEntry(host.getId(), mId, favorite);
								}

							} catch (NoExternalStorageException e) {}
						}
					};

					GtokApplication.getDBRequestsQueueInstance().put(r);
				}
			}
		}
	}

	/**
	 * Runs on the DB queue; a favorite not in state 5 (offline) triggers a list refresh broadcast,
	 * and with notifyOnline the service's online notice is posted on the handler.
	 */
	private void setFavoriteFromDb (final boolean notifyOnline, final GtokService service) {
		final GtokContactList contactList = mApplication.getContactListInstance();

		if (contactList != null) {
			final Person host = contactList.getHost();

			if (host != null) {
				Runnable r = new Runnable() {

					public void run() {
						try {
							DBContacts db = mApplication.getDBContacts();
							mIsFavorite = db.getFavoriteEntryByJid(host.getId(), mId);

							if (mIsFavorite && mRealState != 5)
								mApplication.sendBroadcast(new Intent(GtokService.ACTION_UPDATE_LIST));

						} catch (SQLException e) {
						} catch (NoExternalStorageException e) {}

						if (mIsFavorite && notifyOnline)
							mHandler.post(new Runnable() {
								public void run() {
									service.notificarOnlineOptimized(Person.this);
								}
							});
					}
				};

				GtokApplication.getDBRequestsQueueInstance().put(r);
			}
		}
	}
	
	public boolean isBlocked() {
		return mIsBlocked;
	}

	/**
	 * Silence is cleared only in memory; the queued task writes just the blocked entry.
	 */
	public void setBlocked(final boolean blocked) {
		if (mIsSilence)
			mIsSilence = false;

		mIsBlocked = blocked;
		Runnable r = new Runnable () {
			public void run() {
				try {
					DBContacts db = mApplication.getDBContacts();

					GtokContactList contactList = mApplication.getContactListInstance();
					if (contactList != null) {
						Person host = contactList.getHost();
						db.updateBlockedEntry(host.getId(), mId, blocked);
					}
				} catch (NoExternalStorageException e) {}
			}
		};

		GtokApplication.getDBRequestsQueueInstance().put(r);
	}
	
	public boolean isSilence() {
		return mIsSilence;
	}

	/**
	 * Blocked is cleared only in memory; the queued task writes just the silence entry.
	 */
	public void setSilence(final boolean silence) {
		if (mIsBlocked)
			mIsBlocked = false;

		mIsSilence = silence;
		Runnable r = new Runnable () {

			public void run() {
				try {
					DBContacts db = mApplication.getDBContacts();

					GtokContactList contactList = mApplication.getContactListInstance();
					if (contactList != null) {
						Person host = contactList.getHost();
						db.updateSilenceEntry(host.getId(), mId, silence);
					}
				} catch (NoExternalStorageException e) {}
			}
		};

		GtokApplication.getDBRequestsQueueInstance().put(r);
	}
	
	public long getLastAction() {
		return mLastAction;
	}

 	public void setLastAction(long lastActivity) {
		this.mLastAction = lastActivity;
	}

 	/**
 	 * Goes through getName, so it can block on the database or network.
 	 */
 	public String toString () {
 		return this.getName();
 	}

	/**
	 * Observers run from the task posted through postRunnable rather than on the caller's thread;
	 * the changed flag set beforehand is checked only when that task runs.
	 */
	@Override
	public void notifyObservers (final Object arg) {
		GtokApplication.getInstance().postRunnable(new Runnable() {

			@Override
			public void run() {
				Person.super.notifyObservers(arg);
			}
		}, 0);
	}

	@Override
	public void notifyObservers() {
		GtokApplication.getInstance().postRunnable(new Runnable() {

			@Override
			public void run() {
				Person.super.notifyObservers();
			}
		}, 0);
	}
}
