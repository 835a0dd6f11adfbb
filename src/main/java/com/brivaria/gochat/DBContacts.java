/*
 * Defines the column names and the contract for a SQLite store of roster contacts, per-user
 * favorite, blocked and silenced lists, aliases, config entries, avatars, message logs and
 * collapsed groups. Subclasses supply the database handle through getDb() and the open and close
 * lifecycle. The protected helpers wrap the matching SQLiteDatabase calls so that an
 * IllegalStateException, such as one from a closed handle, triggers open() and a single retry.
 * Those helpers rely on open() leaving getDb() pointing at a usable database before the retry
 * runs.
 */
package com.brivaria.gochat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class DBContacts {

	/**
	 * Column names that subclasses and callers use to build ContentValues and read cursors; "_id"
	 * is the row-key name Android's CursorAdapter requires.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_USER = "user";
	public static final String KEY_JID = "jid";
	public static final String KEY_STATUS = "status";
	public static final String KEY_NAME = "name";
	public static final String KEY_GROUPS = "groups";

	private static final String KEY_ALIAS = "alias";

	public static final String KEY_HASH_AVATAR = "hash_avatar";
	public static final String KEY_AVATAR = "avatar";

	public static final String KEY_KEY = "key";
	public static final String KEY_DATA = "data";
	
	
	private static final String KEY_HOST = "host";
	public static final String KEY_TYPE = "type";
	public static final String KEY_INFO = "info";
	

	public static final String KEY_SENDER = "sender";
	public static final String KEY_DATE = "date";
	public static final String KEY_ID_CONV = "ind_conv";

	public static final int NO_DATA = -1;


	private static final String KEY_SOUND = "sound";
	private static final String KEY_SOUND_STATE = "state";

	private static final int SILENCE = 2;
	private static final int BLOCKED = 1;
	
	
	/**
	 * Deletes the matching rows; if the first call throws IllegalStateException, it reopens and
	 * tries once more, and an exception from the second attempt reaches the caller unhandled. The
	 * row count that SQLiteDatabase.delete returns is dropped.
	 */
	protected void delete(String table, String whereClause, String[] whereArgs) throws NoExternalStorageException {
		try{
			getDb().delete(table, whereClause, whereArgs);
		}catch(IllegalStateException e){
			open();
			getDb().delete(table, whereClause, whereArgs);
		}
	}
	
	/**
	 * Returns the number of rows SQLiteDatabase.update changed, using the same
	 * reopen-and-retry-once path as delete; a result of zero means no row matched whereClause.
	 */
	protected int update(String table, ContentValues values,
			String whereClause, String whereArgs) throws NoExternalStorageException {
		try{
			return getDb().update(table, values, whereClause, null);
		}catch(IllegalStateException e){
			open();
			return getDb().update(table, values, whereClause, null);
		}
	}

	/**
	 * Only IllegalStateException leads to a reopen. An SQLException from insertOrThrow, for
	 * instance a constraint violation, passes straight to the caller without a retry.
	 */
	protected void insertOrThrow(String table, String nullColumnHack,
			ContentValues values) throws NoExternalStorageException {
		try{
			getDb().insertOrThrow(table, nullColumnHack, values);
		}catch(IllegalStateException e){
			open();
			getDb().insertOrThrow(table, nullColumnHack, values);
		}
		
	}

	/**
	 * Returns the live Cursor from whichever attempt succeeded; the caller owns it and must close
	 * it, since nothing here does.
	 */
	protected Cursor rawQuery(String sql, String[] selectionArgs) throws NoExternalStorageException {
		try{
			return getDb().rawQuery(sql, selectionArgs);
		}catch(IllegalStateException e){
			open();
			return getDb().rawQuery(sql, selectionArgs);
		}
	}

	/**
	 * Same retry path as rawQuery, forwarding every argument unchanged to SQLiteDatabase.query, so
	 * a null groupBy, having or orderBy simply omits that clause.
	 */
	protected Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) throws NoExternalStorageException {
		try{
			return getDb().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		}catch(IllegalStateException e){
			open();
			return getDb().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		}
	}

	/**
	 * Every helper above goes through this handle. After open() has run it must return the
	 * reopened database, or the retry would hit the same IllegalStateException again.
	 */
	protected abstract SQLiteDatabase getDb();
	
    // ---opens the database---
	public abstract DBContacts open() throws NoExternalStorageException;
	// ---closes the database---
	public abstract void close();
	// ---insert a contact into the database---
	public abstract void addRosterEntry(String nick, String jid, int status,
			String alias, String groups) throws SQLException, NoExternalStorageException;
	public abstract void addFavoriteEntry(String nick, String jid) throws SQLException, NoExternalStorageException;
	public abstract void addBlockedEntry(String nick, String jid) throws SQLException, NoExternalStorageException;
	public abstract void addSilenceEntry(String nick, String jid) throws SQLException, NoExternalStorageException;
	

	public abstract void addConfigEntry(String user, String key, String data)
			throws SQLException, NoExternalStorageException;

	public abstract void updateSilenceEntry(String nick, String jid, boolean enabled) throws NoExternalStorageException;
	public abstract void updateBlockedEntry(String nick, String jid, boolean enabled) throws NoExternalStorageException;
	public abstract void updateFavoriteEntry(String nick, String jid, boolean enabled) throws NoExternalStorageException;

	
	public abstract void updateRosterEntry(String user, String jid, int status,
			String name, String groups) throws NoExternalStorageException;

	public abstract void addAlias(String nick, String jid, String alias) throws SQLException;
	public abstract void removeAlias(String user, String jid) throws NoExternalStorageException;

	public abstract String capa(String jid);
	
	// ---deletes a particular contact---
	public abstract void removeRosterEntry(String jid) throws NoExternalStorageException;
	public abstract void removeFavoriteEntry(String nick, String jid) throws NoExternalStorageException;
	public abstract void removeBlockedEntry(String nick, String jid) throws NoExternalStorageException;
	public abstract void removeSilenceEntry(String nick, String jid) throws NoExternalStorageException;
	public abstract void removeConfigEntry(String user, String key) throws NoExternalStorageException;
	
	public abstract void removeAllFavorites(String user) throws NoExternalStorageException;
	public abstract void removeAllBlocked(String user) throws NoExternalStorageException;
	public abstract void removeAllSilence(String user) throws NoExternalStorageException;
	
	public abstract void removeAllAlias(String user) throws NoExternalStorageException;
	
	public abstract void removeAllLogEntries(String user) throws NoExternalStorageException;
	public abstract void removeLogEntry(String user, String jid) throws NoExternalStorageException;

	// ---retrieves all the contacts---
	public abstract Cursor getAllRosterEntries() throws NoExternalStorageException;

	public abstract String getAliasByID(String user, String Jid) throws SQLException, NoExternalStorageException;
    
	// ---retrieves a particular contact---
	public abstract Cursor getRosterEntryById(String jid) throws SQLException, NoExternalStorageException;
	public abstract Cursor getLogById(String user, String jid) throws NoExternalStorageException;

	public abstract String getConfigEntryByKey(String nick, String key)
			throws SQLException, NoExternalStorageException;

	/**
	 * Each answers whether the given nick's list holds jid as a boolean rather than a Cursor, so
	 * no cursor is left for the caller to close.
	 */
	public abstract boolean getBlockedEntryByJid(String nick, String jid) throws SQLException, NoExternalStorageException;
	public abstract boolean getFavoriteEntryByJid(String nick, String jid) throws SQLException, NoExternalStorageException;
	public abstract boolean getSilenceEntryByJid(String nick, String jid) throws SQLException, NoExternalStorageException;

	public abstract void updateConfigEntry(String nick, String key, String data)
			throws NoExternalStorageException;

	public abstract boolean containsRosterEntry(String jid) throws NoExternalStorageException;
	
	public abstract int updateAvatar(String user, String hash, byte[] avatar);

	public abstract void addAvatar(String user, byte[] avatar, String hash) throws SQLException;
	public abstract Cursor getAvatarByID(String jid) throws SQLException, NoExternalStorageException;
	
	public abstract void removeAvatarId(long id) throws NoExternalStorageException;
	public abstract void removeAllAvatars() throws NoExternalStorageException;
	public abstract void addLogEntry(String nick, String jid, String sender, String data, long date);
	
	public abstract int updateAlias(String user, String jid, String alias);
	public abstract void saveCollapsedGroups() throws NoExternalStorageException;
	/**
	 * Returns the collapsed group names for one user as a list rather than a Cursor, so no cursor
	 * stays open with the caller.
	 */
	public abstract ArrayList<String> getCollapsedGroups(String user) throws SQLException, NoExternalStorageException;
}
