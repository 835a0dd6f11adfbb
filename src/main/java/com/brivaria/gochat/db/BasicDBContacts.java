package com.brivaria.gochat.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQuery;
import android.os.Environment;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.NoSuchElementException;

public class BasicDBContacts extends DBContacts {

	/* Constants for the different data bases */
	public static final String DATABASE_NAME = "info.db";
	private static final String TABLE_FAVORITE = "table_favorite";
	protected static final String TABLE_CONFIG = "table_config";
	protected static final String TABLE_LOGS = "table_logs";
	protected static final String TABLE_AVATAR = "table_avatar";
	protected static final String TABLE_ALIAS = "table_alias";
	public static final String KEY_ID = "_id";
	public static final String KEY_USER = "user";
	public static final String KEY_NAME = "name";
	protected static final String KEY_HOST = "host";
	public static final String KEY_TYPE = "type";
	public static final String KEY_STATUS = "status";
	public static final String KEY_GROUPS = "groups";
	public static final String KEY_KEY = "key";
	public static final String KEY_DATA = "data";
	public static final String KEY_ID_CONV = "ind_conv";
	public static final String KEY_SENDER = "sender";
	public static final String KEY_DATE = "date";
	public static final String KEY_INFO = "info";
	protected static final String KEY_ALIAS = "alias";
	public static final String KEY_JID = "jid";
	public static final String KEY_AVATAR = "avatar";
	public static final String KEY_HASH_AVATAR = "hash_avatar";
	public static final String KEY_ID_UPLOAD = "id_upload";

	private static final String TABLE_CLEARED_LOGS = "table_cleared_logs";

	protected static final String TABLE_ROSTER = "table_roster";
	protected static final String TABLE_SOUNDS = "table_sounds";

	protected static final String KEY_SOUND_STATE = "state";
	protected static final String KEY_SOUND = "sound";

	public static final int NO_DATA = -1;

	static final String QUERY_CREATE_TABLE_AVATAR =
			"CREATE TABLE IF NOT EXISTS table_avatar ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "jid TEXT NOT NULL, "
					+ "avatar TEXT NOT NULL, " + "hash_avatar TEXT NOT NULL); ";

	static final String QUERY_CREATE_TABLE_ALIAS =
			"CREATE TABLE IF NOT EXISTS table_alias ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "jid TEXT NOT NULL, "
					+ "host TEXT NOT NULL, " + "alias TEXT NOT NULL); ";

	static final String QUERY_CREATE_TABLE_LOGS =
			"CREATE TABLE IF NOT EXISTS table_logs ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "ind_conv TEXT NOT NULL, "
					+ "host TEXT NOT NULL, " + "sender TEXT NOT NULL, " + "date INTEGER, " + "info TEXT NOT NULL, "
					+ "type TEXT, " + "id_upload TEXT " + "); ";

	static final String QUERY_CREATE_TABLE_ROSTER =
			"CREATE TABLE IF NOT EXISTS table_roster ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "user TEXT NOT NULL, "
					+ "name TEXT NOT NULL, " + "type INTEGER, " + "status TEXT NOT NULL, " + "groups TEXT NOT NULL); ";

	static final String QUERY_CREATE_TABLE_CONFIG =
			"CREATE TABLE IF NOT EXISTS table_config ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "host TEXT NOT NULL, "
					+ "key TEXT NOT NULL, " + "data TEXT NOT NULL); ";

	static final String QUERY_CREATE_TABLE_FAVORITE =
			"CREATE TABLE IF NOT EXISTS table_favorite ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "host TEXT NOT NULL, "
					+ "jid TEXT NOT NULL); ";

	static final String QUERY_CREATE_TABLE_SOUNDS =
			"CREATE TABLE IF NOT EXISTS table_sounds ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "host TEXT NOT NULL, "
					+ "jid TEXT NOT NULL, " + "state INTEGER, " + "sound TEXT NOT NULL); ";

	static final String QUERY_CREATE_TABLE_CLEARED_LOGS =
			"CREATE TABLE IF NOT EXISTS table_cleared_logs ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "host TEXT NOT NULL, " + "sender TEXT NOT NULL, " + "date INTEGER);";

	private static final String TAG = GtokApplication.getDebugTag(BasicDBContacts.class);

	protected static String DATABASE_PATH;
	private static final String ADD_UPLOAD_ID_COLUMN = "ALTER TABLE table_logs ADD id_upload TEXT;";
	private static final String ADD_MESSAGE_TYPE_COLUMN = "ALTER TABLE table_logs ADD type TEXT;";

	protected static final int BLOCKED = 1;
	protected static final int SILENCE = 2;

	protected SQLiteDatabase mDb;

	/**
	 * Cursor factory that creates plain SQLiteCursor instances.
	 */
	private class myCursorFactory implements SQLiteDatabase.CursorFactory {
		@Override
		public Cursor newCursor (SQLiteDatabase db, SQLiteCursorDriver masterQuery,
				String editTable, SQLiteQuery q) {
			return new SQLiteCursor(db, masterQuery, editTable, q);
		}
	}

	public BasicDBContacts () {
	}

	/**
	 * to open a data base, once open it is possible to execute queries on it.
	 * 
	 * @return this instance
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public DBContacts open () throws NoExternalStorageException {
		DATABASE_PATH = GtokApplication.getExternalStorageDatabaseDir();
		File mkDir = new File(DATABASE_PATH);
		mkDir.mkdirs();
		try {
			mDb = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, new myCursorFactory(),
					SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);

			mDb.execSQL(QUERY_CREATE_TABLE_AVATAR);
			mDb.execSQL(QUERY_CREATE_TABLE_ALIAS);
			mDb.execSQL(QUERY_CREATE_TABLE_LOGS);
			mDb.execSQL(QUERY_CREATE_TABLE_ROSTER);
			mDb.execSQL(QUERY_CREATE_TABLE_CONFIG);
			mDb.execSQL(QUERY_CREATE_TABLE_FAVORITE);
			mDb.execSQL(QUERY_CREATE_TABLE_SOUNDS);
			mDb.execSQL(QUERY_CREATE_TABLE_CLEARED_LOGS);

			/** migrations section */
			int ver = mDb.getVersion();
			if (ver > 0) {
				// upgrade and set new version
				if (ver <= 1) {
					// migrate 1 - drop all stored avatars
					removeAllAvatars();
					mDb.setVersion(2);
				}
				ver = mDb.getVersion();
				if (ver <= 2) {
					// migrate 2 - add upload id and message type columns
					addUploadIdColumn();
					addMessageTypeColumn();
					mDb.setVersion(3);
				}
			} else {
				// new installation - set current version
				mDb.setVersion(3);
			}
			/** end migrations */

		} catch (SQLiteException e) {
			throw new NoExternalStorageException();
		}

		return this;
	}

	/**
	 * to close a data base
	 */
	public void close () {
		mDb.close();
	}

	/**
	 * returns the avatar, as a byte array, and its hash of a specific jid.
	 * 
	 * @param jid
	 *            the jid of the avatar to get.
	 * @return a cursor with the avatar and the hash, as a blob byte array, wrapped on it.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public Cursor getAvatarByID (String jid) throws SQLException, NoExternalStorageException {
		if (jid == null) {
			return null;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		String value = capa(jid);

		Cursor mCursor = null;
		try {
			mCursor = rawQuery("SELECT " + KEY_ID + ", " + KEY_JID + ", " + KEY_HASH_AVATAR + ", " + KEY_AVATAR + " FROM "
					+ TABLE_AVATAR + " WHERE " + KEY_JID + "=?", new String[] {value});

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} catch (SQLiteException e) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}

		return mCursor;
	}

	/**
	 * add an avatar that belongs to a given jid, if the jid already has an avatar this method calls updateAvatar.
	 * 
	 * @param jid
	 *            the jid to add the avatar.
	 * @param avatar
	 *            the avatar, as a byte array, to add.
	 * @param avatarHash
	 *            the hash of the avatar to add.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 */
	public void addAvatar (String jid, byte[] avatar, String avatarHash) throws SQLException {
		String value;
		ContentValues initialValues;

		// Data validation
		if ((jid == null) || (avatar == null) || (avatarHash == null)) {
			return;
		}

		value = capa(jid);

		// Try to updated in case an existing avatar is assigned to old jid
		if (updateAvatar(value, avatarHash, avatar) == 0) {
			// Add Avatar if it does not exist
			initialValues = new ContentValues();
			initialValues.put(KEY_JID, value);
			initialValues.put(KEY_AVATAR, avatar);
			initialValues.put(KEY_HASH_AVATAR, avatarHash);

			// Insert the register to the Data base
			try {
				insertOrThrow(TABLE_AVATAR, null, initialValues);
			} catch (SQLiteException e) {
			} catch (NoExternalStorageException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * removes an avatar, with a given id, from data base.
	 * 
	 * @param id
	 *            the id of the avatar to remove.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void removeAvatarId (long id) throws NoExternalStorageException {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}
		try {
			delete(TABLE_AVATAR, "rowid=" + id, null);
		} catch (SQLiteException e) {
		}
	}

	/**
	 * removes all avatars from data base
	 * 
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void removeAllAvatars () throws NoExternalStorageException {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}
		try {
			delete(TABLE_AVATAR, null, null);
		} catch (SQLiteException e) {
		}
	}

	/**
	 * updates an avatar that belongs to a given jid.
	 * 
	 * @param jid
	 *            the jid to change its avatar.
	 * @param hash
	 *            the new hash of the avatar.
	 * @param img
	 *            the new avatar.
	 * @return an integer that represents whether the update was made.
	 */
	public int updateAvatar (String jid, String hash, byte[] img) {
		int result = -1;
		String value;

		// Data validation
		if ((jid == null) || (img == null) || (hash == null)) {
			return 0;
		}

		value = capa(jid);

		// udpate values
		ContentValues args = new ContentValues();
		args.put(KEY_HASH_AVATAR, hash);
		args.put(KEY_AVATAR, img);

		// Update register to the Data base
		try {
			result = update(TABLE_AVATAR, args, KEY_JID + " = ?", new String[] {value});
		} catch (SQLiteException s) {
			result = -1;
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * returns the alias, that belongs to a given jid, of a given account.
	 * 
	 * @param account
	 *            the account that the jid is signed-in.
	 * @param jid
	 *            the jid to the alias to seek for.
	 * @return the alias if there is one, otherwise an empty string, in case of failure the method returns null.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public String getAliasByID (String account, String jid) throws SQLException, NoExternalStorageException {
		if ((account == null) || (jid == null)) {
			return null;
		}

		String alias;

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		String value = capa(jid);
		String host = capa(account);

		String[] select = {KEY_ALIAS};

		Cursor mCursor = null;

		try {
			mCursor =
					query(TABLE_ALIAS, select, KEY_JID + " = ? AND " + KEY_HOST + " = ?", new String[] {value, host},
							null, null, null);

			if (mCursor == null) {
				return "";
			}

			mCursor.moveToFirst();
			if (mCursor.getCount() == 0) {
				try {
					mCursor.close();
				} catch (Exception e) {
				}
				return "";
			}

			alias = mCursor.getString(mCursor.getColumnIndex(KEY_ALIAS));
			mCursor.close();

		} catch (SQLiteException e) {
			if (mCursor != null) {
				try {
					mCursor.close();
				} catch (Exception e1) {
				}
			}

			return null;
		}

		return alias;
	}

	/**
	 * add an alias to a given jid, of a given user.
	 * 
	 * @param account
	 *            the account that jid is signed-in.
	 * @param jid
	 *            the jid to add the alias.
	 * @param alias
	 *            the alias to add.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 */
	public void addAlias (String account, String jid, String alias) throws SQLException {
		String host, value;
		ContentValues initialValues;

		// Data validation
		if ((account == null) || (jid == null) || (alias == null)) {
			return;
		}

		host = capa(account);
		value = capa(jid);

		if (updateAlias(host, value, alias) == 0) {
			// Add the value into the initial Values
			initialValues = new ContentValues();
			initialValues.put(KEY_HOST, host);
			initialValues.put(KEY_JID, value);
			initialValues.put(KEY_ALIAS, alias);

			// Insert the register to the Data base
			try {
				insertOrThrow(TABLE_ALIAS, null, initialValues);

			} catch (SQLiteException e) {
			} catch (NoExternalStorageException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * removes a given jid from data base.
	 * 
	 * @param account
	 *            the account that the jid is signed-in.
	 * @param jid
	 *            the jid to remove from data base.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void removeAlias (String account, String jid) throws NoExternalStorageException {
		String host, value;

		if ((account == null) || (jid == null)) {
			return;
		}

		host = capa(account);
		value = capa(jid);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		try {
			delete(TABLE_ALIAS, KEY_JID + " = ? AND " + KEY_HOST + " = ?", new String[] {value, host});
		} catch (SQLiteException e) {
		}
		return;
	}

	/**
	 * removes all alias by a given account.
	 * 
	 * @param account
	 *            the account to remove all its contacts from data base.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void removeAllAlias (String account) throws NoExternalStorageException {
		String host;
		host = capa(account);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		try {
			delete(TABLE_ALIAS, KEY_HOST + " = ?", new String[] {String.valueOf(host)});
		} catch (SQLiteException e) {
		}
	}

	/**
	 * update an alias that belongs to a given jid of an specific account.
	 * 
	 * @param account
	 *            the account that the jid is signed-in.
	 * @param jid
	 *            the jid that changes its alias.
	 * @param alias
	 *            the new alias.
	 * @return an integer that represents whether the update was made.
	 */
	public int updateAlias (String account, String jid, String alias) {
		int result = -1;
		String host, value;

		// Data validation
		if ((account == null) || (jid == null) || (alias == null)) {
			return 0;
		}

		host = capa(account);
		value = capa(jid);

		// udpate values
		ContentValues args = new ContentValues();
		args.put(KEY_ALIAS, alias);

		// Update register to the Data base
		try {
			result = update(TABLE_ALIAS, args, KEY_JID + " = ? AND " + KEY_HOST + " = ?", new String[] {value, host});
		} catch (SQLiteException s) {
			result = -1;
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * add an log entry to a conversation on data base.
	 * 
	 * @param account
	 *            the account that has the contact signed-in.
	 * @param jid_r
	 *            the jid of the other member of the conversation.
	 * @param jid_s
	 *            the jid of the sender of the log in the conversation.
	 * @param body
	 *            the information to add.
	 * @param date
	 *            the date of the information.
	 */
	public void addLogEntry (String account, String jid_r, String jid_s, String body, long date, int msgType, String idUpload) {
		String host, conv, user;

		if ((account == null) || (jid_r == null) || (jid_s == null)) {
			return;
		}

		host = capa(account);
		conv = capa(jid_r);
		user = capa(jid_s);

		// Add the values to the initial Values
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_HOST, host);
		initialValues.put(KEY_ID_CONV, conv);
		initialValues.put(KEY_SENDER, user);

		if (body == null) {
			body = "";
		}

		initialValues.put(KEY_INFO, body);
		initialValues.put(KEY_DATE, date);
		initialValues.put(KEY_TYPE, msgType);
		initialValues.put(KEY_ID_UPLOAD, idUpload);

		// Insert the register to the Data base
		try {
			insertOrThrow(TABLE_LOGS, null, initialValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * removes a specific conversation from data base.
	 * 
	 * @param account
	 *            the account that has the contact signed-in.
	 * @param jid_r
	 *            the jid of the other member of the conversation.
	 * @param persistentClear
	 *            true to also record the time of this clearance.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void removeLogEntry (String account, String jid_r, boolean persistentClear) throws NoExternalStorageException {
		String id, host;

		if ((account == null) || (jid_r == null)) {
			return;
		}

		id = capa(jid_r);
		host = capa(account);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		try {
			delete(TABLE_LOGS, KEY_ID_CONV + " = ? AND " + KEY_HOST + " = ?", new String[] {id, host});
		} catch (SQLiteException e) {
		}

		if (persistentClear) {
			addClearedLogTimeEntry(host, id, Calendar.getInstance().getTimeInMillis());
		}
	}

	/**
	 * removes all conversations that belongs to an specific account.
	 * 
	 * @param account
	 *            the account to remove all its conversation.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void removeAllLogEntries (String account) throws NoExternalStorageException {
		String host;
		host = capa(account);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		try {
			delete(TABLE_LOGS, KEY_HOST + " = ?", new String[] {String.valueOf(host)});
		} catch (SQLiteException e) {
		}
	}

	/**
	 * returns the conversation that belongs to a specific user, of a given account.
	 * 
	 * @param account
	 *            the account that has the contact signed-in.
	 * @param id
	 *            the jid of the other member of the conversation.
	 * @return a cursor containing all conversation entries
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public Cursor getLogById (String account, String id) throws NoExternalStorageException {
		if ((account == null) || (id == null)) {
			return null;
		}

		String value, host;
		host = capa(account);
		value = capa(id);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		Cursor mCursor = null;
		try {
			mCursor =
					rawQuery("SELECT " + KEY_ID + ", " + KEY_ID_CONV + ", " + KEY_SENDER + ", " + KEY_INFO + ", " + KEY_DATE
							+ ", " + KEY_ID_UPLOAD + ", " + KEY_TYPE + " FROM " + TABLE_LOGS + " WHERE " + KEY_ID_CONV
							+ "=? AND " + KEY_HOST + " = ?", new String[] {value, host});

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} catch (SQLiteException e) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}

		return mCursor;
	}

	/**
	 * Adds one entry to the table that stores the history clearance times
	 * 
	 * @param host
	 * @param jid_r
	 * @param time
	 * @throws NoExternalStorageException
	 */
	private void addClearedLogTimeEntry (String host, String jid_r, long time) throws NoExternalStorageException {
		// Data validation
		if ((host == null) || (jid_r == null) || (time < 0)) {
			return;
		}
		String hst;
		String sdr;

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		hst = capa(host);
		sdr = capa(jid_r);

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_HOST, hst);
		initialValues.put(KEY_SENDER, sdr);
		initialValues.put(KEY_DATE, time);

		// Insert the register to the Data base
		try {
			insertOrThrow(TABLE_CLEARED_LOGS, null, initialValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the last time that a history clearance happened for a specific conversation
	 * 
	 * @param host
	 * @param jid_r
	 * @return long value with the time in milliseconds, -1 if none
	 * @throws NoExternalStorageException
	 */
	public long getClearedLogTimeEntry (String host, String jid_r) throws NoExternalStorageException {
		if ((host == null) || (jid_r == null)) {
			return -1;
		}

		String value, hst;
		hst = capa(host);
		value = capa(jid_r);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		long clearedTime = -1;

		Cursor mCursor = null;
		try {
			mCursor =
					rawQuery("SELECT " + KEY_ID + ", " + KEY_DATE + " FROM " + TABLE_CLEARED_LOGS + " WHERE " + KEY_SENDER
							+ "=? AND " + KEY_HOST + " = ? ORDER BY " + KEY_DATE + " DESC, " + KEY_ID + " DESC",
							new String[] {value, hst});

			if (mCursor != null) {
				mCursor.moveToFirst();
			}

			// Only the latest result is used
			if (mCursor.isFirst()) {
				clearedTime = mCursor.getLong(mCursor.getColumnIndex(KEY_DATE));
			}
			mCursor.close();

		} catch (SQLiteException e) {
			e.printStackTrace();
			if (mCursor != null) {
				mCursor.close();
			}

			clearedTime = -1;
		} catch (Exception e) {
			e.printStackTrace();
			clearedTime = -1;
		}

		return clearedTime;
	}

	/**
	 * add a contact to data base.
	 * 
	 * @param jid
	 *            the new jid to add.
	 * @param name
	 *            the name of the new jid to add.
	 * @param type
	 *            the type of the new jid to add.
	 * @param status
	 *            the status of the new jid to add.
	 * @param groups
	 *            the groups of the new jid to add.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void addRosterEntry (String jid, String name, int type, String status, String groups) throws SQLException,
			NoExternalStorageException {
		// Data validation
		if ((jid == null) || (name == null) || (status == null) || (groups == null)) {
			return;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		// Add the values to the initial Values
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USER, jid);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_STATUS, status);
		initialValues.put(KEY_GROUPS, groups);

		// Insert the register to the Data base
		try {
			insertOrThrow(TABLE_ROSTER, null, initialValues);
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Determines if a jid is on data base.
	 * 
	 * @param jid
	 *            the jid to check into data base.
	 * @return true if the jid is on data base, otherwise false.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public boolean containsRosterEntry (String jid) throws NoExternalStorageException {
		if (jid == null) {
			return false;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		Cursor aux = null;

		try {
			aux =
					rawQuery("SELECT " + KEY_ID + ", " + KEY_USER + ", " + KEY_NAME + " FROM " + TABLE_ROSTER + " WHERE "
							+ KEY_USER + "=?", new String[] {jid});

			if ((aux != null) && aux.moveToFirst()) {
				aux.close();
				return true;
			} else {
				if (aux != null) {
					aux.close();
				}
			}

		} catch (SQLiteException e) {
			if (aux != null) {
				aux.close();
			}
		}

		return false;
	}

	/**
	 * update a contact that belongs to a given jid.
	 * 
	 * @param jid
	 *            the jid to change its contact.
	 * @param name
	 *            the new name.
	 * @param type
	 *            the new type.
	 * @param status
	 *            the new status.
	 * @param groups
	 *            the new groups.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void updateRosterEntry (String jid, String name, int type, String status, String groups)
			throws NoExternalStorageException {
		// Data validation
		if ((jid == null) || (name == null) || (status == null) || (groups == null)) {
			return;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		// update values
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USER, jid);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_STATUS, status);
		initialValues.put(KEY_GROUPS, groups);

		// Update register to the Data base
		try {
			if (update(TABLE_ROSTER, initialValues, KEY_USER + " = ?", new String[] {jid}) == 0) {
				insertOrThrow(TABLE_ROSTER, null, initialValues);
			}
		} catch (SQLiteException e) {
		}
	}

	/**
	 * returns the name, status and groups that belongs to a given jid.
	 * 
	 * @param jid
	 *            the jid to seek.
	 * @return a cursor that contains jid, name and status, otherwise null.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public Cursor getRosterEntryById (String jid) throws SQLException, NoExternalStorageException {
		if (jid == null) {
			return null;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		Cursor mCursor = null;
		try {
			mCursor =
					rawQuery("SELECT " + KEY_ID + ", " + KEY_USER + ", " + KEY_NAME + ", " + KEY_TYPE + ", " + KEY_STATUS + ", "
							+ KEY_GROUPS + " FROM " + TABLE_ROSTER + " WHERE " + KEY_USER + "=?", new String[] {jid});

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} catch (SQLiteException e) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}

		return mCursor;

	}

	/**
	 * returns all jids contained on data base.
	 * 
	 * @return a cursor that contains jid, name and status of all jids, otherwise null.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public Cursor getAllRosterEntries () throws NoExternalStorageException {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		Cursor mCursor = null;
		try {
			mCursor =
					rawQuery("SELECT " + KEY_ID + ", " + KEY_USER + ", " + KEY_NAME + ", " + KEY_TYPE + ", " + KEY_STATUS + ", "
							+ KEY_GROUPS + " FROM " + TABLE_ROSTER, null);

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} catch (SQLiteException e) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}

		return mCursor;
	}

	/**
	 * removes a contact with a given jid from data base.
	 * 
	 * @param jid
	 *            the jid of the row to remove.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void removeRosterEntry (String jid) throws NoExternalStorageException {
		if (jid == null) {
			return;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		try {
			delete(TABLE_ROSTER, KEY_USER + " = ?", new String[] {jid});
		} catch (SQLiteException e) {
		}
	}

	/**
	 * add an entry for a given account.
	 * 
	 * @param key
	 *            the key of the entry.
	 * @param data
	 *            the data of the entry.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void addConfigEntry (String account, String key, String data) throws SQLException, NoExternalStorageException {
		String host;
		ContentValues initialValues;

		// Data validation
		if ((account == null) || (key == null) || (data == null)) {
			return;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		host = capa(account);

		// Add the values to the initial Values
		initialValues = new ContentValues();
		initialValues.put(KEY_HOST, host);
		initialValues.put(KEY_KEY, key);
		initialValues.put(KEY_DATA, data);

		// Insert the register to the Data base
		try {
			insertOrThrow(TABLE_CONFIG, null, initialValues);
		} catch (SQLiteException e) {
		}
	}

	/**
	 * removes an entry for a given account.
	 * 
	 * @param account
	 *            the account that has the entry to remove.
	 * @param key
	 *            the key of the entry to remove.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	@Override
	public void removeConfigEntry (String account, String key) throws NoExternalStorageException {
		String host;
		// Data validation
		if ((account == null) || (key == null)) {
			return;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		host = capa(account);

		try {
			delete(TABLE_CONFIG, KEY_KEY + " = ? AND " + KEY_HOST + " = ?", new String[] {key, host});
		} catch (SQLiteException e) {
		}
	}

	@Override
	public void saveCollapsedGroups () throws NoExternalStorageException {
		GtokApplication app = GtokApplication.getInstance();
		StringBuffer strbExpandedGroups = new StringBuffer();
		strbExpandedGroups.append("no_groups_collapsed");

		// Append the collapsed groups, each one surrounded by commas
		ArrayList<String> arrayCollapsed = app.getCollapsedGroups();

		synchronized (arrayCollapsed) {
			for (String group : arrayCollapsed) {
				strbExpandedGroups.append(",");
				strbExpandedGroups.append(group);
				strbExpandedGroups.append(",");
			}
		}

		updateConfigEntry(app.uid, "current_collapsed", strbExpandedGroups.toString());
	}

	@Override
	public ArrayList<String> getCollapsedGroups (String account) throws SQLException, NoExternalStorageException {
		ArrayList<String> arrayCollapsedGroups = null;

		// Get the list of collapsed group names
		String strCollapsedList = getConfigEntryByKey(account, "current_collapsed");

		if (strCollapsedList == null || strCollapsedList.equals("no_groups_collapsed")) {
			return arrayCollapsedGroups;
		}

		int startIndex = 0;
		int endIndex = 0;

		// Search the list of groups, each one surrounded by commas
		// E.g. no_groups_collapsed,Group 2,,Friends,
		startIndex = strCollapsedList.indexOf(',');

		if (startIndex != -1) {
			arrayCollapsedGroups = new ArrayList<String>();
		} else {
			return arrayCollapsedGroups;
		}

		while (startIndex < (strCollapsedList.length() - 1)) {
			// Find next separator between groups
			endIndex = strCollapsedList.indexOf(",,", startIndex + 1);

			// If end of string, return
			if (endIndex == -1) {
				arrayCollapsedGroups.add(strCollapsedList.substring(startIndex + 1, strCollapsedList.length() - 1));

				return arrayCollapsedGroups;
			}

			// Add collapsed group in list
			arrayCollapsedGroups.add(strCollapsedList.substring(startIndex + 1, endIndex));

			startIndex = endIndex + 1;
		}

		return arrayCollapsedGroups;

	}

	/**
	 * returns the data that belongs to a given account.
	 * 
	 * @param account
	 *            the account that has the data.
	 * @param key
	 *            the key of the data.
	 * @return a string that contains the data
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public String getConfigEntryByKey (String account, String key) throws SQLException, NoExternalStorageException {
		String host;

		// Data validation
		if ((account == null) || (key == null)) {
			return null;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		host = capa(account);

		Cursor aux = null;

		try {
			aux =
					rawQuery("SELECT " + KEY_ID + ", " + KEY_DATA + " FROM " + TABLE_CONFIG + " WHERE " + KEY_KEY + " = ? AND "
							+ KEY_HOST + " = ?", new String[] {key, host});

			if ((aux != null) && aux.moveToFirst()) {
				String data = aux.getString(aux.getColumnIndex(KEY_DATA));
				aux.close();

				return data;
			} else {
				if (aux != null) {
					aux.close();
				}
			}
		} catch (SQLiteException e) {
			if (aux != null) {
				aux.close();
			}
		}

		return null;
	}

	/**
	 * update an entry that belongs to a given account.
	 * 
	 * @param account
	 *            the account to change its entry.
	 * @param key
	 *            the key of the entry to change.
	 * @param data
	 *            the data of the entry to change.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void updateConfigEntry (String account, String key, String data) throws NoExternalStorageException {
		String host;

		// Data validation
		if ((account == null) || (key == null) || (data == null)) {
			return;
		}

		host = capa(account);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DATA, data);

		// Update register from the Data base
		try {
			if (update(TABLE_CONFIG, initialValues, KEY_KEY + " = ? AND " + KEY_HOST + " = ?", new String[] {key, host}) == 0) {
				addConfigEntry(host, key, data);
			}
		} catch (SQLiteException e) {
		}
	}

	/**
	 * add a favorite entry to data base.
	 * 
	 * @param host
	 *            the host that has the jid.
	 * @param jid
	 *            the jid to add as favorite.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void addFavoriteEntry (String host, String jid) throws SQLException, NoExternalStorageException {
		String hst;
		String uid;
		ContentValues initialValues;

		if ((host == null) || (jid == null)) {
			return;
		}

		hst = capa(host);
		uid = capa(jid);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		// Add the value into the initial Values
		initialValues = new ContentValues();
		initialValues.put(KEY_HOST, hst);
		initialValues.put(KEY_JID, uid);

		// Insert the register to the Data base
		try {
			insertOrThrow(TABLE_FAVORITE, null, initialValues);

		} catch (SQLiteException e) {
		}
	}

	/**
	 * removes a jid, that belongs to an specific account, from data base.
	 * 
	 * @param host
	 *            the account that has the jid.
	 * @param jid
	 *            the jid to remove from favorites.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void removeFavoriteEntry (String host, String jid) throws NoExternalStorageException {
		String hst;
		String uid;

		if ((host == null) || (jid == null)) {
			return;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		hst = capa(host);
		uid = capa(jid);

		try {
			delete(TABLE_FAVORITE, KEY_JID + " = ? AND " + KEY_HOST + " = ?", new String[] {uid, hst});
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Determinates if a given jid, belongs to an account, is a favorite.
	 * 
	 * @param host
	 *            the account that has the jid.
	 * @param jid
	 *            the jid to check.
	 * @return true if the jid is a favorite, otherwise false.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public boolean getFavoriteEntryByJid (String host, String jid) throws SQLException, NoExternalStorageException {
		String hst, uid;

		if ((host == null) || (jid == null)) {
			return false;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		hst = capa(host);
		uid = capa(jid);

		Cursor aux = null;

		try {
			aux =
					rawQuery("SELECT " + KEY_ID + ", " + KEY_JID + " FROM " + TABLE_FAVORITE + " WHERE " + KEY_JID + " = ? AND "
							+ KEY_HOST + " = ?", new String[] {uid, hst});

			if ((aux != null) && aux.moveToFirst()) {
				aux.close();

				return true;
			} else {
				if (aux != null) {
					aux.close();
				}
			}
		} catch (SQLiteException e) {
			if (aux != null) {
				aux.close();
			}
		} catch (NoSuchElementException e) {
			if (aux != null) {
				aux.close();
			}
		}
		// if there are no results this method returns false
		return false;
	}

	/**
	 * update a favorite entry.
	 * 
	 * @param host
	 *            the host that has the entry.
	 * @param jid
	 *            the jid to update.
	 * @param isFavorite
	 *            true if the jid is a favorite, otherwise false.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	@Override
	public void updateFavoriteEntry (String host, String jid, boolean isFavorite) throws NoExternalStorageException {
		String hst;
		String uid;

		if ((host == null) || (jid == null)) {
			return;
		}

		hst = capa(host);
		uid = capa(jid);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		if (isFavorite) {
			addFavoriteEntry(hst, uid);
		} else {
			removeFavoriteEntry(hst, uid);
		}
	}

	/**
	 * Removes all favorite entries related to a specific account on database
	 * 
	 * @param account
	 *            the account that has the entries to remove.
	 * @throws NoExternalStorageException
	 * */
	public void removeAllFavorites (String account) throws NoExternalStorageException {
		String host;
		host = capa(account);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		try {
			delete(TABLE_FAVORITE, KEY_HOST + " = ?", new String[] {String.valueOf(host)});
		} catch (SQLiteException e) {
		}
	}

	/**
	 * add a blocked entry to data base.
	 * 
	 * @param host
	 *            the host that has the jid.
	 * @param jid
	 *            the jid of the contact (or chat room) to add as blocked.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void addBlockedEntry (String host, String jid) throws SQLException, NoExternalStorageException {
		String hst, uid;
		ContentValues initialValues;

		if ((host == null) || (jid == null)) {
			return;
		}

		hst = capa(host);
		uid = capa(jid);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		initialValues = new ContentValues();
		initialValues.put(KEY_SOUND_STATE, BLOCKED);
		// if success update returns number of colums affected
		// if no entry previously must create new
		try {
			if (update(TABLE_SOUNDS, initialValues, KEY_JID + " = ? AND " + KEY_HOST + " = ?", new String[] {uid, hst}) == 0) {
				// no entry: create new
				initialValues.put(KEY_HOST, hst);
				initialValues.put(KEY_JID, uid);
				initialValues.put(KEY_SOUND, "");
				insertOrThrow(TABLE_SOUNDS, null, initialValues);
			}
		} catch (SQLiteException e) {
		}
	}

	/**
	 * add a silence entry to data base.
	 * 
	 * @param host
	 *            the host that has the jid.
	 * @param jid
	 *            the jid to add as silenced.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void addSilenceEntry (String host, String jid) throws SQLException, NoExternalStorageException {
		String hst, uid;
		ContentValues initialValues;

		if ((host == null) || (jid == null)) {
			return;
		}

		hst = capa(host);
		uid = capa(jid);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		initialValues = new ContentValues();
		initialValues.put(KEY_SOUND_STATE, SILENCE);
		// if success update returns number of colums affected
		// if no entry previously must create new
		try {
			if (update(TABLE_SOUNDS, initialValues, KEY_JID + " = ? AND " + KEY_HOST + " = ?", new String[] {uid, hst}) == 0) {
				// no entry: create new
				initialValues.put(KEY_HOST, hst);
				initialValues.put(KEY_JID, uid);
				initialValues.put(KEY_SOUND, "");
				insertOrThrow(TABLE_SOUNDS, null, initialValues);
			}
		} catch (SQLiteException e) {
		}
	}

	/**
	 * removes a jid, that belongs to an specific account, from data base.
	 * 
	 * @param host
	 *            the account that has the jid.
	 * @param jid
	 *            the jid to remove from blocked list.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void removeBlockedEntry (String host, String jid) throws NoExternalStorageException {
		String hst, uid;

		if ((host == null) || (jid == null)) {
			return;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		hst = capa(host);
		uid = capa(jid);

		try {
			delete(TABLE_SOUNDS, KEY_JID + " = ? AND " + KEY_HOST + " = ? AND " + KEY_SOUND_STATE + " = " + BLOCKED,
					new String[] {uid, hst});
		} catch (SQLiteException e) {
		}
	}

	/**
	 * removes a jid, that belongs to an specific account, from silenced list, if it's present.
	 * 
	 * @param host
	 *            the host that has the jid.
	 * @param jid
	 *            the jid to remove from silenced list.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void removeSilenceEntry (String host, String jid) throws NoExternalStorageException {
		String hst, uid;

		if ((host == null) || (jid == null)) {
			return;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		hst = capa(host);
		uid = capa(jid);

		try {
			delete(TABLE_SOUNDS, KEY_JID + " = ? AND " + KEY_HOST + " = ? AND " + KEY_SOUND_STATE + " = " + SILENCE,
					new String[] {uid, hst});
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Determinates if a given jid, belongs to an account, is in the blocked list.
	 * 
	 * @param host
	 *            the account that has the jid.
	 * @param jid
	 *            the jid to check.
	 * @return true if the jid is in the blocked list, otherwise false.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public boolean getBlockedEntryByJid (String host, String jid) throws SQLException, NoExternalStorageException {
		String hst, uid;

		if ((host == null) || (jid == null)) {
			return false;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		hst = capa(host);
		uid = capa(jid);

		Cursor aux = null;

		try {
			aux =
					rawQuery("SELECT " + KEY_ID + ", " + KEY_JID + " FROM " + TABLE_SOUNDS + " WHERE " + KEY_JID + " = ? AND "
							+ KEY_HOST + " = ? AND " + KEY_SOUND_STATE + " = " + BLOCKED, new String[] {uid, hst});

			if ((aux != null) && aux.moveToFirst()) {
				try {
					aux.close();
				} catch (NoSuchElementException e) {
				}

				return true;
			} else {
				if (aux != null) {
					aux.close();
				}
			}
		} catch (SQLiteException e) {
			if (aux != null) {
				aux.close();
			}
		}
		// if there are no results this method returns false
		return false;
	}

	/**
	 * Determinates if a given jid, belongs to an account, is in the silenced list.
	 * 
	 * @param host
	 *            the account that has the jid.
	 * @param jid
	 *            the jid to check.
	 * @return true if the jid is in the silenced list, otherwise false.
	 * @throws SQLException
	 *             if a problem has ocurred while querying the data base
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public boolean getSilenceEntryByJid (String host, String jid) throws SQLException, NoExternalStorageException {
		String hst, uid;

		if ((host == null) || (jid == null)) {
			return false;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		hst = capa(host);
		uid = capa(jid);

		Cursor aux = null;

		try {
			aux =
					rawQuery("SELECT " + KEY_ID + ", " + KEY_JID + " FROM " + TABLE_SOUNDS + " WHERE " + KEY_JID + " = ? AND "
							+ KEY_HOST + " = ? AND " + KEY_SOUND_STATE + " = " + SILENCE, new String[] {uid, hst});

			if ((aux != null) && aux.moveToFirst()) {
				try {
					aux.close();
				} catch (NoSuchElementException e) {
				}

				return true;
			} else {
				if (aux != null) {
					aux.close();
				}
			}
		} catch (SQLiteException e) {
			if (aux != null) {
				aux.close();
			}
		}
		// if there are no results this method returns false
		return false;
	}

	/**
	 * update a blocked entry.
	 * 
	 * @param host
	 *            the host that has the entry.
	 * @param jid
	 *            the jid to update.
	 * @param blocked
	 *            true if the jid is blocked, otherwise false.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	@Override
	public void updateBlockedEntry (String host, String jid, boolean blocked) throws NoExternalStorageException {
		String hst, uid;

		if ((host == null) || (jid == null)) {
			return;
		}

		hst = capa(host);
		uid = capa(jid);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		if (blocked) {
			addBlockedEntry(hst, uid);
		} else {
			removeBlockedEntry(hst, uid);
		}
	}

	/**
	 * update a silence entry.
	 * 
	 * @param host
	 *            the host that has the entry.
	 * @param jid
	 *            the jid to update.
	 * @param silence
	 *            true if the jid is silenced, otherwise false.
	 * @throws NoExternalStorageException
	 *             if there isn't any external storage available.
	 */
	public void updateSilenceEntry (String host, String jid, boolean silence) throws NoExternalStorageException {
		String hst, uid;

		if ((host == null) || (jid == null)) {
			return;
		}

		hst = capa(host);
		uid = capa(jid);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		if (silence) {
			addSilenceEntry(hst, uid);
		} else {
			removeSilenceEntry(hst, uid);
		}
	}

	/**
	 * Removes all blocked entries related to a specific account on database
	 * 
	 * @param account
	 *            the account that has the entries to remove.
	 * @throws NoExternalStorageException
	 * */
	public void removeAllBlocked (String account) throws NoExternalStorageException {
		String host;
		host = capa(account);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		try {
			delete(TABLE_SOUNDS, KEY_HOST + " = ? AND " + KEY_SOUND_STATE + " = " + BLOCKED,
					new String[] {String.valueOf(host)});
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Removes all silence entries related to a specific account on database
	 * 
	 * @param account
	 *            the account that has the entries to remove.
	 * @throws NoExternalStorageException
	 * */
	public void removeAllSilence (String account) throws NoExternalStorageException {
		String host;
		host = capa(account);

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		try {
			delete(TABLE_SOUNDS, KEY_HOST + " = ? AND " + KEY_SOUND_STATE + " = " + SILENCE,
					new String[] {String.valueOf(host)});
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Gets the first part of a String assuming it'll be a GTalk ID or Jabber ID
	 * 
	 * @param id
	 *            A String that WILL be a GTalk ID or Jabber ID
	 * @return The first part of a String assuming it'll be a GTalk ID or Jabber ID
	 */
	@Override
	public String capa (String id) {
		String result;

		if (id == null) {
			result = null;
		} else {
			int finId = id.indexOf('/');
			if (finId != -1) {
				result = (id.substring(0, finId));
			} else {
				result = (id);
			}
		}
		return result;
	}

	@Override
	protected SQLiteDatabase getDb () {
		if (mDb == null) {
			try {
				open();
			} catch (NoExternalStorageException e) {
				e.printStackTrace();
			}
		}
		return mDb;
	}

	@Override
	public void updateLogEntryUpload (String account, String idConv, String url, String idUpload) throws NoExternalStorageException {
		ContentValues args = new ContentValues();
		args.put(KEY_ID_UPLOAD, idUpload);
		args.put(KEY_INFO, url);

		update(TABLE_LOGS,
				args,
				KEY_HOST + " = ? AND " + KEY_ID_CONV + " = ? AND " + KEY_ID_UPLOAD + " = ?",
				new String[] {String.valueOf(account), String.valueOf(idConv), String.valueOf(idUpload)});
	}

	private void addUploadIdColumn () {
		mDb.execSQL(ADD_UPLOAD_ID_COLUMN);
	}

	private void addMessageTypeColumn () {
		mDb.execSQL(ADD_MESSAGE_TYPE_COLUMN);
	}

	@Override
	public int getFavoriteCount (String host) throws SQLException, NoExternalStorageException {

		int result = 0;
		if (host == null) {
			throw new SQLException();
		}

		// Makes sure that the external storage is available
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new NoExternalStorageException();
		}

		Cursor mCursor = rawQuery("SELECT COUNT(*) FROM " + TABLE_FAVORITE + " WHERE " + KEY_HOST + " = ?",
				new String[] {capa(host)});

		if (mCursor != null && mCursor.moveToFirst()) {
			result = mCursor.getInt(0);
			mCursor.close();
		} else if (mCursor != null) {
			try {
				mCursor.close();
			} catch (NoSuchElementException e) {
			}
		}

		return result;

	}

}
