/*
 * Models one chat contact, or the signed-in host account, holding its id, display name, presence
 * state, favorite, blocked and silence flags, groups and avatar. Observers are told of changes
 * through notifyObservers, which is overridden to deliver later via the application's
 * postRunnable. Database writes are queued as Runnables on the DB requests queue, so fields in
 * memory change first and storage follows. Avatar data goes from downloadInfo to the connection's
 * getPersonInfo and then to setPersonInfo, which decodes, resizes, stores and applies it.
 * setHashAvatar and isDifferentHash compare avatar hashes with the stored row to decide whether a
 * new download is needed.
 */
package com.brivaria.gochat.contact;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.R;
import com.brivaria.gochat.adapter.FriendAbstractAdapter;
import com.brivaria.gochat.connection.GtokConnection;
import com.brivaria.gochat.connection.GtokConnectionException;
import com.brivaria.gochat.connection.GtokRoster;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.AvatarHelper;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.tools.ImageHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;

public class Person extends Observable implements Comparable<Person> {
	/**
	 * Indexed by state value: index 5 is the offline string, which matches the default state 5
	 * used for mState and the "mRealState != 5" check in setFavoriteFromDb.
	 */
	public static final int[] STATE_STR_ID = { R.string.online, R.string.away,
			R.string.idle, R.string.busy, R.string.hidden, R.string.offline };
	/**
	 * Read once when the class loads and shared by every instance for database, connection,
	 * contact list and service access.
	 */
	private static GtokApplication mApplication = GtokApplication.getInstance();
	public static final int[] STATE_STR = { R.string.online, R.string.away,
			R.string.idle, R.string.busy, R.string.hidden, R.string.offline };

	/* AVATAR */
	public static final int THUMB = 0;
	public static final int NORMAL = 1;
	/**
	 * Config key under which a name is saved by setPersonInfo (host only) and read back by
	 * setNameFromDB, keyed by the contact's id.
	 */
	public static final String KEY_SAVEDNAME = "saved_name";
	public Drawable avatarDrawable;
	private Bitmap mBitmapAvatar;
	/**
	 * Cache built by getRoundedBitmapAvatar; it is set to null whenever mBitmapAvatar is replaced
	 * so that the next call rebuilds it.
	 */
	public Bitmap mRoundedBitmapAvatar;
	public String mHashAvatar;
	/**
	 * Null means the avatar hash has not been compared yet; true means the stored avatar is out of
	 * date, and notifyAvatarChange() only fires in that case.
	 */
	public Boolean mHashChanged;

	/* PERSON */
	private String mName;
	public String mNamePlain = null;
	private String mSubnick = null;
	private String mAlias;
	public String id;
	public boolean isHost;
	/**
	 * Displayed state, which can lag behind mRealState while the contact list applies a change; 5
	 * is the offline index in STATE_STR_ID.
	 */
	protected int mState = 5;
	public volatile Boolean mWasDownloadTried = false;
	public ConversationBuffer conversation = null;
	public boolean hasConversation = false;
	protected int mRealState = -1;
	private Handler mHandler = null;
	private long mLastAction = -1;
	private boolean mIsBlocked = false;
	private boolean mIsSilence = false;
	/**
	 * mRealIsFavorite reflects what is stored, while mIsFavorite is what the UI shows; a saved
	 * favorite change updates mIsFavorite at once and mRealIsFavorite only after the queued DB
	 * write.
	 */
	public boolean mRealIsFavorite;
	public boolean mIsFavorite;
	public Boolean mForceDownload;
	/** Serializes avatar fetches for this contact. */
	public final Object mAvatarLock = new Object();
	/**
	 * Starts at 0, so setNewPriority only takes a resource id whose priority is above 0.
	 */
	private int mPriority;
	private ArrayList<String> mGroups;

	public static final int NEW = 0;
	public static final int UPDATE = 1;

	/**
	 * Sets only id and mForceDownload and leaves mHandler null, so setFavoriteFromDb must not run
	 * with notify true on an instance built this way.
	 */
	public Person(String bareJid) {
		id = bareJid;
		mForceDownload = false;
	}

	/**
	 * service must be non-null because its handler is read. A null personName makes setNameFromDB
	 * run inline, which may reach the database and then the network.
	 */
	public Person(final String bareJid, byte[] avatar, String personName,
			boolean isHost, int estado, final GtokService service,
			boolean async) {
		id = bareJid;
		if (personName != null) {
			mName = personName;
		} else {
			setNameFromDB();
		}
		this.isHost = isHost;
		mHandler = service.getHandler();
		mForceDownload = false;
		if (!isHost) {
			GtokContactList contactList = mApplication.getContactListInstance();
			if (contactList != null) {
				final Person host = contactList.getHost();
				if (host != null) {
					// Both flags start false, so a contact shows as non-favorite until
					// setOptionVariables has read the stored entry.
					mRealIsFavorite = false;
					mIsFavorite = false;
					// With async true the alias and flag lookups are queued, so they may still be
					// unset when the constructor returns and may overwrite values that callers set
					// just after it.
					if (async) {
						Runnable r = new Runnable() {
							@Override
							public void run() {
								setOptionVariables(host, service);
							}
						};
						GtokApplication.getDBRequestsQueueInstance().put(r);
					} else {
						setOptionVariables(host, service);
					}
				}
			}
		}

		// Real and displayed state start equal; they only diverge through setEstado or
		// setDisplayedState.
		mRealState = estado;
		mState = estado;
	}

	public Person(String id, String alias, String subnick, Boolean blocked,
			boolean async) {
		// The alias argument reaches the main constructor as personName, so it is stored in mName
		// and not in mAlias; subnick becomes mSubnick.
		this(id, alias, subnick, 5, false,
				blocked, mApplication.mService, async);
	}

	/**
	 * Loads this contact's stored options for the current host. Silence is read only when the
	 * contact is not blocked, because setBlocked and setSilence keep the two flags exclusive. SQL,
	 * storage and state exceptions are swallowed and leave the defaults in place. setFavorite with
	 * save false sets both favorite flags and notifies observers.
	 */
	private void setOptionVariables(Person host, GtokService service) {
		try {
			DBContacts db = mApplication.getDBContacts();
			mAlias = db.getAliasByID(host.getId(), id);
			mIsBlocked = db.getBlockedEntryByJid(host.getId(), id);
			if (!mIsBlocked) {
				mIsSilence = db.getSilenceEntryByJid(host.getId(), id);
			}
			setFavorite(db.getFavoriteEntryByJid(host.getId(), id), false,
					false, service);
		} catch (SQLException e) {
		} catch (NoExternalStorageException e) {
		} catch (IllegalStateException e) {
		}
	}

	public Person(String bareJid, String alias, String nickName, int estado,
			boolean isHost, Boolean isBlocked, GtokService service,
			boolean async) {
		this(bareJid, null, alias, isHost, estado, service, async);
		// A null isBlocked keeps whatever setOptionVariables loaded; with async true the queued
		// lookup can still replace the value set here.
		if (isBlocked != null)
			mIsBlocked = isBlocked;
		mSubnick = nickName;
	}

	public Person(String bareJid, String alias, int estado, boolean isHost,
			Boolean isBlocked, GtokService service, boolean async) {
		this(bareJid, null, alias, isHost, estado, service, async);
		if (isBlocked != null)
			mIsBlocked = isBlocked;
	}

	public Person(String bareJid, String alias, int estado, boolean isHost,
			GtokService service, boolean async) {
		this(bareJid, null, alias, isHost, estado, service, async);
	}

	public void setGroups(ArrayList<String> groups) {
		mGroups = groups;
	}

	/**
	 * Keeps the id of the highest-priority resource, and an equal priority does not replace it.
	 * Example: priorities 5 then 3 leave the id from the call with priority 5.
	 */
	public void setNewPriority(int priority, String id) {
		if (priority > mPriority) {
			this.id = id;
			mPriority = priority;
		}
	}

	/**
	 * GETTERS SETTERS AVATAR
	 */
	public synchronized Bitmap getAvatar() {
		return mBitmapAvatar;
	}

	/**
	 * Synchronized with getAvatar. It clears the rounded cache and notifies observers with the new
	 * bitmap as payload.
	 */
	public synchronized void setAvatar(Bitmap avatar) {
		this.mBitmapAvatar = avatar;
		this.mRoundedBitmapAvatar = null;
		this.notifyAvatarChange(avatar);
	}

	/**
	 * Fetches info only when no bitmap is held. setPersonInfo assigns the bitmap only for the
	 * host, so for other contacts this still returns null unless setAvatar was called. The call
	 * blocks on the connection.
	 */
	public Bitmap getAvatarBitmap() {
		if (mBitmapAvatar == null) {
			downloadInfo();
			if (mBitmapAvatar != null) {
				mRoundedBitmapAvatar = null;
			}
		}
		return mBitmapAvatar;
	}

	public void setSubnick(String subnick) {
		mSubnick = subnick;
	}

	public String getSubnick() {
		return mSubnick;
	}

	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Changes only mState; getState still returns mRealState.
	 */
	public void setDisplayedState(int state) {
		mState = state;
	}

	/**
	 * Same precedence as getName (a non-empty alias, then mName), but it never reaches the
	 * database or the network and returns null instead.
	 */
	private String getNameNoBlock() {
		if (mAlias != null && !mAlias.equals(""))
			return mAlias;
		if (mName != null)
			return mName;
		return null;
	}

	/**
	 * The listener may be called twice: once right away on the caller's thread with the cached
	 * name, then again through postRunnable after a full getName on the general-purpose thread,
	 * with null turned into "".
	 */
	public void getNameAsync(final OnGetNameListener listener) {
		String name = getNameNoBlock();
		if (name != null) {
			listener.onGetName(name);
		}
		GtokApplication.getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				final String name = getName();
				GtokApplication.getInstance().postRunnable(new Runnable() {
					@Override
					public void run() {
						if (name != null) {
							listener.onGetName(name);
						} else {
							listener.onGetName("");
						}
					}

				}, 0);
			}

		});
	}

	/**
	 * Splits on whitespace and keeps the first word plus the initial of the second. "Ana Maria
	 * Lopez" gives "Ana M.". A leading space gives an empty first block, so " Bob Ray" gives "
	 * B.". An empty name gives "".
	 */
	public String getShortName() {
		String[] nameBlocks = getName().split("\\s+");
		if (nameBlocks == null || nameBlocks.length == 0) {
			return getName();
		} else if (nameBlocks.length > 1) {
			return nameBlocks[0] + " " + nameBlocks[1].charAt(0) + ".";
		} else {
			return nameBlocks[0];
		}
	}

	/**
	 * For a contact: a non-empty alias, else mName, else setNameFromDB, whose id fallback is
	 * ignored here, so the result is "" when nothing is found. For the host: mName, else
	 * setNameFromDB, which falls back to the id.
	 */
	public String getName() {
		if (!isHost) {
			if (mAlias == null || mAlias.equals("")) {
				if (mName != null)
					return mName;
				this.setNameFromDB();
				if (mName == null)
					return "";
			} else
				return mAlias;
		} else {
			if (mName != null)
				return mName;
			else
				return this.setNameFromDB();
		}
		return mName;
	}

	/**
	 * Reads the saved name first. On a miss or any exception it calls downloadInfo, which blocks
	 * on the connection and may set mName through setPersonInfo. Returns mName, or the id when
	 * still null.
	 */
	public String setNameFromDB() {
		try {
			DBContacts db = mApplication.getDBContacts();
			String aux = db.getConfigEntryByKey(id, KEY_SAVEDNAME);
			if (aux != null) {
				mName = aux;
				return mName;
			}
		} catch (NoExternalStorageException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.downloadInfo();
		return mName == null ? id : mName;
	}

	public String getRealName() {
		return mName;
	}

	public String getId() {
		return id;
	}

	public boolean isHost() {
		return isHost;
	}

	@Override
	public boolean equals(Object p) {
		// Compares ids only, so two instances for the same contact are equal; the argument must be
		// a Person for the cast.
		return (this.id.equals(((Person) p).id));
	}

	/**
	 * For a contact, a real change goes to the contact list, which receives a Runnable that sets
	 * mState later; mRealState updates at once. Observers are notified even when the state is
	 * unchanged. For the host, both fields are set directly and no notification is sent.
	 */
	public void setEstado(int estado) {
		if (!isHost) {
			if (mRealState != estado) {

				GtokContactList contactList = mApplication
						.getContactListInstance();
				final int state = estado;
				if (contactList != null) {
					contactList.notifyStateChanged(this, mRealState, estado,
							new Runnable() {
								@Override
								public void run() {
									mState = state;
								}
							});
				} else {
					mState = estado;
				}
				// Updated after notifyStateChanged, so the list received the previous real state
				// as its old value.
				mRealState = estado;
			}
			notifyPersonChange();
		} else {
			mState = estado;
			mRealState = estado;
		}

	}

	public int getState() {
		return mRealState;
	}

	public int getDisplayedState() {
		return mState;
	}

	/**
	 * Clears mNamePlain and applies the alias at once, then queues the DB write unless this is a
	 * Group. An empty alias removes the stored entry. The queued write reads mAlias when it runs,
	 * so a setAlias call made before then changes what is stored.
	 */
	public void newAlias(final String alias) {
		mNamePlain = null;
		setAlias(alias);
		if (!(this instanceof Group)) {
			Runnable saveAlias = new Runnable() {
				@Override
				public void run() {
					try {
						DBContacts db = mApplication.getDBContacts();
						if (alias.equals("")) {
							db.removeAlias(mApplication
									.getContactListInstance().getHost()
									.getId(), id);
						} else {
							db.addAlias(
									mApplication.getContactListInstance()
											.getHost().getId(), id, mAlias);
						}
					} catch (NoExternalStorageException e) {
					}
				}
			};
			GtokApplication.getDBRequestsQueueInstance().put(saveAlias);
		}
	}

	public void setAlias(String alias) {
		this.mAlias = alias;
	}

	@Override
	public int compareTo(Person p) {
		return compareTo(p, -1, -1, null, null);
	}

	/**
	 * Equal ids return 0 before any ordering key is checked.
	 */
	public int compareTo(Person p, int myState, int otherState,
			Boolean myHasConv, Boolean otherHasConv) {
		if (p.equals(this))
			return 0;
		return compareToIgnoreId(p, myState, otherState, myHasConv,
				otherHasConv);
	}

	public int compareToIgnoreId(Person person) {
		return compareToIgnoreId(person, -1, -1, null, null);
	}

	/**
	 * -1 and null are sentinels for "use this object's own field". Keys in order: having a
	 * conversation (±15), then state (±(|difference|+5)), then name (±2), then id (±1). Example:
	 * states 0 and 5 give -5 and then -10, so online sorts before offline. The size of the result
	 * shows which key decided.
	 */
	public int compareToIgnoreId(Person person, int myState, int otherState,
			Boolean myHasConv, Boolean otherHasConv) {
		if (myState == -1)
			myState = mState;
		if (otherState == -1)
			otherState = person.mState;
		if (myHasConv == null)
			myHasConv = hasConversation;
		if (otherHasConv == null)
			otherHasConv = person.hasConversation;
		if (myHasConv && !otherHasConv)
			return -15;
		if (!myHasConv && otherHasConv)
			return 15;
		if (myState != otherState) {
			int dif = myState - otherState;
			return dif > 0 ? dif + 5 : dif - 5;
		}
		int difName = this.getName().compareTo(person.getName());
		if (difName == 0) {
			int dif = this.id.compareTo(person.id);
			// Equal ids also return -1, so this method never returns 0.
			return (dif > 0) ? 1 : -1;
		} else {
			return difName > 0 ? 2 : -2;
		}
	}

	/**
	 * Builds the rounded bitmap once and caches it. Without an avatar it rounds the theme's
	 * default avatar, and that result stays cached until setAvatar or getAvatarBitmap clears it.
	 */
	public Bitmap getRoundedBitmapAvatar() {
		if (mRoundedBitmapAvatar != null) {
			return mRoundedBitmapAvatar;
		} else {
			if (mBitmapAvatar == null) {
				mRoundedBitmapAvatar = ImageHelper.getRoundedCornerBitmap(
						((BitmapDrawable) ThemesHelper
								.get_ic_default_avatar()).getBitmap(),
						GtokApplication
								.getInstance()
								.getResources()
								.getDimensionPixelOffset(
										R.dimen.corner_radius_avatar_options));
			} else {
				mRoundedBitmapAvatar = ImageHelper
						.getRoundedCornerBitmap(
								mBitmapAvatar,
								GtokApplication
										.getInstance()
										.getResources()
										.getDimensionPixelOffset(
												R.dimen.corner_radius_avatar_options));
			}
			return mRoundedBitmapAvatar;
		}
	}

	/*
	 * * GET CLIENT INFOS *
	 */
	public void setPersonInfo(PersonInfo clientInfo) {
		// Requires a non-null clientInfo, since its fields are read directly; only the
		// two-argument overload checks for null.
		Bitmap newAvatar = null;
		if (clientInfo.avatar != null) {
			InputStream in = new ByteArrayInputStream(clientInfo.avatar);
			// Returns null for bytes that cannot be decoded; then no bitmap is applied, but the
			// raw bytes are still stored by the overload.
			Bitmap originalImg = BitmapFactory.decodeStream(in);
			try {
				in.close();
			} catch (IOException e) {
			}
			newAvatar = originalImg;

			// After a successful decode the image is resized and re-encoded as PNG, and
			// clientInfo.avatar is replaced so the stored bytes match the bitmap shown. If
			// compression fails, the original bytes and bitmap are kept.
			if (originalImg != null) {
				Bitmap resizedImg = AvatarHelper.getResizedBitmap(originalImg);
				if (resizedImg != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if (resizedImg.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
						clientInfo.avatar = baos.toByteArray();
						newAvatar = resizedImg;
					}
				}
			}
		} else if (this.isHost && mApplication.supportsAlternativeAvatarSource()
				&& !id.equals("unknown_uid")) {
			newAvatar = mApplication.getAlternativeAvatar(id);
		}
		setPersonInfo(clientInfo, newAvatar);
	}

	public void setPersonInfo(PersonInfo clientInfo, Bitmap newAvatar) {
		// Does nothing unless a name or avatar bytes are present, so a host alternative avatar is
		// applied only when a name came too.
		if (clientInfo != null && (clientInfo.name != null || clientInfo.avatar != null)) {
			DBContacts db = null;
			try {
				db = mApplication.getDBContacts();
			} catch (NoExternalStorageException e) {
				return;
			}
			// Every contact keeps the name in memory, but only the host's name is saved under
			// KEY_SAVEDNAME.
			if (clientInfo.name != null) {
				mName = clientInfo.name;
				try {
					if (this.isHost)
						db.updateConfigEntry(id, KEY_SAVEDNAME, mName);
				} catch (NoExternalStorageException e) {
				}
			}
			if (this.isHost && newAvatar != null) {
				this.setAvatar(newAvatar);
			}
			// Avatar bytes are stored for any contact. The hash comes from clientInfo or else the
			// current one. An existing row, detected through the cursor, is updated; otherwise a
			// new row is added. mHashChanged then becomes false because the stored data is
			// current.
			if (clientInfo.avatar != null && db != null) {
				try {
					Cursor c = db.getAvatarByID(id);
					String avatarHash = clientInfo.avatarHash;
					if (avatarHash == null)
						avatarHash = mHashAvatar;
					if (c != null && c.isFirst()) {
						db.updateAvatar(id, avatarHash, clientInfo.avatar);
					} else {
						db.addAvatar(id, clientInfo.avatar, avatarHash);
					}
					mHashAvatar = avatarHash;
					mHashChanged = false;
					if (c != null)
						c.close();
				} catch (NoExternalStorageException e) {

				}
			}
		}
	}

	/**
	 * Synchronous. The host passes a null id to ask for its own info. A missing connection or a
	 * GtokConnectionException leaves everything unchanged.
	 */
	public void downloadInfo() {
		GtokConnection conn = mApplication.getConnectionInstance();
		if (conn != null) {
			PersonInfo person = null;
			try {
				person = conn.getPersonInfo(!isHost ? id : null);
			} catch (GtokConnectionException e) {
				return;
			}
			setPersonInfo(person);
		}
		return;
	}

	public String getHashAvatar() {
		return mHashAvatar;
	}

	/**
	 * Null or empty hashes are ignored. The first hash is stored and checked against the database
	 * through isDifferentHash. Later hashes are compared with the current one when a connection
	 * exists. Example: current "a", new "b", not equal, so mHashChanged is true, the hash becomes
	 * "b" and observers are notified.
	 */
	public void setHashAvatar(String hash) {
		if (hash != null && hash.length() != 0) {
			if (mHashAvatar != null && mApplication.connection != null) {
				mHashChanged = !mApplication.connection.hashEquals(mHashAvatar,
						hash);
			} else if (mHashAvatar == null) {
				mHashAvatar = hash;
				mHashChanged = isDifferentHash();
				notifyAvatarChange();
				return;
			}
			// Without a connection mHashChanged keeps its old value, and the new hash is taken
			// only if that value is null or true.
			if (mHashChanged == null || mHashChanged) {
				mHashAvatar = hash;
			}
			notifyAvatarChange();
		}
	}

	/**
	 * Returns the cached result when there is one. It returns false when there is no hash or once
	 * a download has been tried. Otherwise it compares with the stored row: a missing row, or an
	 * empty stored hash, forces a download. Any exception returns false and clears the download
	 * flags.
	 */
	public boolean isDifferentHash() {
		if (mHashChanged != null)
			return mHashChanged;
		else if (mHashAvatar == null || mWasDownloadTried)
			return false;
		Cursor c = null;
		try {
			DBContacts db = mApplication.getDBContacts();
			c = db.getAvatarByID(id);
			if (c != null && c.moveToFirst()) {
				String hash = c
						.getString(c.getColumnIndex("hash_avatar"));
				if (hash == null
						|| !mApplication.connection.hashEquals(hash,
								mHashAvatar)) {
					// An empty stored hash forces a download without caching mHashChanged, so the
					// next call checks the database again.
					if (hash == null || hash.length() <= 0) {
						mForceDownload = true;
						c.close();
						return true;
					}
					mForceDownload = true;
					mWasDownloadTried = false;
					mHashChanged = true;
					// mHashAvatar becomes the stored hash, so the next setHashAvatar compares the
					// incoming hash with what is actually in the database.
					mHashAvatar = hash;
					c.close();
					return true;
				}
				c.close();
				c = null;
				mForceDownload = false;
				mHashChanged = false;
				return false;
			} else {
				mForceDownload = true;
				if (c != null)
					c.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (c != null)
				c.close();
			mWasDownloadTried = false;
			mForceDownload = false;
			return false;
		}
	}

	/**
	 * Loads groups from the roster on first use and never returns null; without a roster the list
	 * is empty.
	 */
	public ArrayList<String> getGroups() {
		if (mGroups == null) {
			GtokContactList contactList = mApplication.getContactListInstance();
			GtokRoster roster = null;
			if (contactList != null)
				roster = contactList
						.getRoster();
			if (roster != null) {
				mGroups = roster.getGroups(id);
			} else {
				mGroups = new ArrayList<String>();
			}
		}
		if (mGroups == null)
			mGroups = new ArrayList<String>();
		return mGroups;
	}

	/**
	 * Duplicates are ignored.
	 */
	public void addGroup(String group) {
		if (mGroups == null) {
			mGroups = new ArrayList<String>();
			mGroups.add(group);
		} else if (!mGroups.contains(group)) {
			mGroups.add(group);
		}
	}

	public void deleteGroup(String group) {
		if (mGroups != null) {
			mGroups.remove(group);
			// An emptied list becomes null, so the next getGroups asks the roster again.
			if (mGroups.size() == 0) {
				mGroups = null;
			}
		}
	}

	public boolean isFavorite() {
		return mRealIsFavorite;
	}

	public boolean isDisplayedFavorite() {
		return mIsFavorite;
	}

	/**
	 * A null favorite reads the stored value on the DB queue, or does nothing when service is null
	 * too. Otherwise the displayed flag changes at once. With save true, the contact list, which
	 * must exist, decides when to queue the write that later sets mRealIsFavorite. With save
	 * false, only the real flag is set.
	 */
	public void setFavorite(final Boolean favorite, final boolean save,
			boolean notify, final GtokService service) {
		if (favorite == null && service == null)
			return;
		if (favorite == null) {
			setFavoriteFromDb(notify, service);
		} else {
			mIsFavorite = favorite;
			if (save) {
				final Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							DBContacts db = mApplication.getDBContacts();
							GtokContactList contactList = mApplication.getContactListInstance();
							if (contactList != null) {
								Person host = contactList
										.getHost();
								db.updateFavoriteEntry(host.getId(), id,
										favorite);
								mRealIsFavorite = favorite;
							}
						} catch (NoExternalStorageException e) {
						}
					}
				};
				mApplication.getContactListInstance().notifyFavoriteChanged(this,
						favorite, new Runnable() {
							@Override
							public void run() {
								GtokApplication.getDBRequestsQueueInstance()
										.put(r);
							}
						});
				GtokService s = GtokApplication.getInstance().mService;
				if (s != null) {
					s.notifyFavoriteChange(this);
				}
			} else {
				mRealIsFavorite = favorite;
			}
		}
		// Runs before any queued read or write completes, so observers see the displayed flag but
		// possibly the old real flag.
		notifyPersonChange();
	}

	protected void notifyPersonChange() {
		setChanged();
		notifyObservers(this);
	}

	/**
	 * Reads the stored favorite on the DB queue. A favorite that is not offline (state 5) triggers
	 * a list update broadcast. With notify true, the online notification is posted through
	 * mHandler. The displayed flag is then synced to the real one.
	 */
	private void setFavoriteFromDb(boolean notify, final GtokService service) {
		GtokContactList contactList = mApplication.getContactListInstance();
		if (contactList != null) {
			final Person host = contactList
					.getHost();
			if (host != null) {
				final boolean notifyState = notify;
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							DBContacts db = mApplication.getDBContacts();
							mRealIsFavorite = db.getFavoriteEntryByJid(
									host.getId(), id);
							if (mRealIsFavorite && mRealState != 5)
								mApplication
										.sendBroadcast(new Intent(
												GtokService.ACTION_UPDATE_LIST));
						} catch (SQLException e) {
							e.printStackTrace();
						} catch (NoExternalStorageException e) {
							e.printStackTrace();
						}
						if (mRealIsFavorite && notifyState) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									service.notificarOnlineOptimized(Person.this);
								}
							});
						}
						mIsFavorite = mRealIsFavorite;
					}
				};
				GtokApplication.getDBRequestsQueueInstance().put(r);
			}
		}
	}

	/** Blocked related methods */
	public boolean isBlocked() {
		return mIsBlocked;
	}

	/**
	 * Clears silence so the two flags stay exclusive, and writes only the blocked entry. Because
	 * setOptionVariables skips the silence lookup for blocked contacts, the stored silence entry
	 * is not read while the contact is blocked.
	 */
	public void setBlocked(final boolean blocked) {
		if (mIsSilence)
			mIsSilence = false;
		mIsBlocked = blocked;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					DBContacts db = mApplication.getDBContacts();
					GtokContactList contactList = mApplication.getContactListInstance();
					if (contactList != null) {
						Person host = contactList
								.getHost();
						db.updateBlockedEntry(host.getId(), id, blocked);
					}
				} catch (NoExternalStorageException e) {
				}
			}
		};
		GtokApplication.getDBRequestsQueueInstance().put(r);
		notifyPersonChange();
	}

	public boolean isSilence() {
		return mIsSilence;
	}

	/**
	 * Clears blocked in memory and writes only the silence entry on the DB queue.
	 */
	public void setSilence(final boolean silence) {
		if (mIsBlocked)
			mIsBlocked = false;
		mIsSilence = silence;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					DBContacts db = mApplication.getDBContacts();
					GtokContactList contactList = mApplication.getContactListInstance();
					if (contactList != null) {
						Person host = contactList
								.getHost();
						db.updateSilenceEntry(host.getId(), id, silence);
					}
				} catch (NoExternalStorageException e) {
				}
			}
		};
		GtokApplication.getDBRequestsQueueInstance().put(r);
		notifyPersonChange();
	}

	public long getLastAction() {
		return mLastAction;
	}

	public void setLastAction(long lastAction) {
		this.mLastAction = lastAction;
	}

	/**
	 * Fills a list row from fields in memory: the nick uses the alias, else mName, with no DB
	 * lookup. Conversation details show only when the buffer was used, and getLastMessages(1) is
	 * expected to hold at least one message then.
	 */
	public void setView(FriendAbstractAdapter.ContactRowViewHolder holder) {
		/* NICK */
		holder.nick
				.setText((mAlias != null && mAlias.length() > 0) ? mAlias
						: mName);

		/* LAST MESSAGE */
		final ConversationBuffer buffer = conversation;
		if (hasConversation && buffer != null && buffer.wasUsed()) {

			holder.counter.setVisibility(View.VISIBLE);
			holder.counter.setBuffer(buffer);

			holder.sendImage.setVisibility(View.VISIBLE);
			holder.sendImage.setBuffer(buffer);

			holder.lastMessage.setVisibility(View.VISIBLE);
			if (buffer.getLastNewMessage() == null) {
				MessageGroup message = (MessageGroup) conversation.getLastMessages(1).get(0);
				String msgs = message.getMessages();
				String aux = message.getSpecialDataString();
				// Shows the text after the last newline. "hi\nthere" gives "there". A trailing
				// newline ("hi\n") or a newline at index 0 keeps the whole text.
				if (aux == null) {
					// show only the last line of a multi-line message
					if (msgs.lastIndexOf("\n") > 0
							&& msgs.lastIndexOf("\n") < msgs.length() - 1) {
						aux = msgs.substring(msgs.lastIndexOf("\n") + 1);
					} else {
						aux = msgs;
					}
				}

				holder.lastMessage.setBuffer(buffer);
				holder.lastMessage.setText(aux);

			} else {
				DebugLog.addLog("Set of buffer");
				holder.lastMessage.setBuffer(buffer);
			}
			MessageGroup msg = buffer.lastNewMessage;
			if (msg == null) {
				msg = (MessageGroup) conversation.getLastMessages(1).get(0);
			}
			if (msg != null) {
				byte d = msg.containsSpecialData();
				if (d == MessageGroup.NO_SPECIAL_DATA) {
					// Picks the received icon when this contact wrote the message and the sent
					// icon otherwise; special data kinds pick their own icons.
					if (msg.getAuthor().equals(this)) {
						holder.sendImage
								.setImageDrawable(ThemesHelper
										.get_ic_contact_row_message_received());
					} else {
						holder.sendImage
								.setImageDrawable(ThemesHelper
										.get_ic_contact_row_message_sent());
					}
				} else if (d == MessageGroup.IMAGE_DATA) {
					holder.sendImage
							.setImageDrawable(ThemesHelper
									.get_ic_contact_row_send_picture());
				} else if (d == MessageGroup.VIDEO_DATA) {
					holder.sendImage
							.setImageDrawable(ThemesHelper
									.get_ic_contact_row_send_video());
				} else if (d == MessageGroup.VOICE_DATA) {
					holder.sendImage
							.setImageDrawable(ThemesHelper
									.get_ic_contact_row_send_audio());
				} else if (d == MessageGroup.LOCATION_DATA) {
					holder.sendImage
							.setImageDrawable(ThemesHelper
									.get_ic_contact_row_send_map());
				} else if (((MessageGroup) conversation.getLastMessages(1).get(0)).getAuthor()
						.equals(this)) {
					holder.sendImage
							.setImageDrawable(ThemesHelper
									.get_ic_contact_row_message_received());
				} else {
					holder.sendImage
							.setImageDrawable(ThemesHelper
									.get_ic_contact_row_message_sent());
				}
			}
		} else {
			// A reused holder may still show another contact's conversation, so every conversation
			// view is reset and hidden.
			holder.counter.reset();
			holder.counter.setVisibility(View.GONE);
			holder.sendImage.reset();
			holder.sendImage.setVisibility(View.GONE);
			holder.lastMessage.reset();
			holder.lastMessage.setVisibility(View.GONE);
		}

		holder.state.loadState(this);
		if (!mIsSilence) {
			holder.silence.setVisibility(View.GONE);
		} else {
			holder.silence.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String toString() {
		// Uses getName, so it may reach the database or the network when no name or alias is
		// known.
		return getName();
	}

	/**
	 * Always notifies, with the new bitmap as payload.
	 */
	protected void notifyAvatarChange(Bitmap newimage) {
		setChanged();
		notifyObservers(newimage);
	}

	protected void notifyAvatarChange() {
		if (mHashChanged != null && mHashChanged) {
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * ignoreHash forces the notification. avatarDrawable is dropped and mHashChanged is set true,
	 * so later checks treat the avatar as stale.
	 */
	protected void notifyAvatarChange(boolean ignoreHash) {
		if (ignoreHash || mHashChanged != null && mHashChanged) {
			avatarDrawable = null;
			mHashChanged = true;
			this.setChanged();
			this.notifyObservers();
		}
	}

	/*
	 * * We need to override notify observer methods to notify in the UI Thread
	 */
	@Override
	public void notifyObservers(final Object data) {
		// Because the super call runs later, two changes in a row can merge: the first posted run
		// clears the changed flag, so the second finds nothing changed, and observers get one call
		// with the first payload.
		GtokApplication.getInstance().postRunnable(new Runnable() {
			@Override
			public void run() {
				Person.super.notifyObservers(data);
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
