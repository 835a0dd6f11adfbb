/*
 * Defines the storage contract for the chat client's local SQLite data: roster contacts, per-user
 * config values, aliases, avatars, message logs, blocked hosts, favorite, silenced and collapsed
 * conversations, and cleared-log times. Subclasses supply the live database through getDb() and
 * reopen it through open(). The protected helpers wrap the common SQLiteDatabase calls so that an
 * IllegalStateException (the database object is closed or unusable) triggers one open() and a
 * single retry of the same call. The public column-name constants let callers read the cursors
 * these methods return.
 */
package com.brivaria.gochat.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.brivaria.gochat.NoExternalStorageException;

import java.util.ArrayList;

public abstract class DBContacts {

    /**
     * Column names shared by the tables; callers use them to look up cursor columns by name.
     */
    public static final String KEY_JID = "jid";
    public static final String KEY_NAME = "name";
    public static final String KEY_STATUS = "status";
    public static final String KEY_INFO = "info";
    public static final String KEY_GROUPS = "groups";
    public static final String KEY_USER = "user";
    public static final String KEY_KEY = "key";
    public static final String KEY_DATA = "data";
    private static final String KEY_ALIAS = "alias";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_HASH_AVATAR = "hash_avatar";
    /**
     * Uses Android's standard "_id" column name, which cursor-backed list adapters expect to find.
     */
    public static final String KEY_ID = BaseColumns._ID;
    public static final String KEY_ID_UPLOAD = "id_upload";
    public static final String KEY_SENDER = "sender";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DATE = "date";
    private static final String KEY_HOST = "host";
    /**
     * The stored column name is "ind_conv"; any query built by hand must use that exact spelling.
     */
    public static final String KEY_ID_CONV = "ind_conv";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_SOUND_STATE = "state";
    /**
     * Public sentinel of -1 that callers can compare returned values against.
     */
    public final static int NO_DATA = -1;
    private static final int BLOCKED = 1;
    private static final int SILENCE = 2;

    /**
     * Must return the current database handle; each helper below calls it again after open(), so
     * it has to reflect whatever open() set up.
     */
    protected abstract SQLiteDatabase getDb();

    /**
     * On an IllegalStateException, reopens and retries once; a second failure is not caught and
     * reaches the caller, and open() can throw NoExternalStorageException, which is why every
     * helper declares it.
     */
    protected void delete(String table, String whereClause, String[] whereArgs)
            throws NoExternalStorageException {
        try {
            getDb().delete(table, whereClause, whereArgs);
        } catch (IllegalStateException e) {
            open();
            getDb().delete(table, whereClause, whereArgs);
        }
    }

    /**
     * Returns the affected-row count from SQLiteDatabase.update, so 0 means no row matched
     * whereClause, for example an entry that was never added.
     */
    protected int update(String table, ContentValues args, String whereClause, String[] whereArgs)
            throws NoExternalStorageException {
        int n;
        try {
            n = getDb().update(table, args, whereClause, whereArgs);
        } catch (IllegalStateException e) {
            open();
            n = getDb().update(table, args, whereClause, whereArgs);
        }
        return n;
    }

    /**
     * Only IllegalStateException is retried; a constraint violation surfaces as SQLException from
     * insertOrThrow and is not caught, so a duplicate insert fails straight to the caller.
     */
    protected void insertOrThrow(String table, String nullColumnHack, ContentValues values)
            throws NoExternalStorageException {
        try {
            getDb().insertOrThrow(table, nullColumnHack, values);
        } catch (IllegalStateException e) {
            open();
            getDb().insertOrThrow(table, nullColumnHack, values);
        }
    }

    /**
     * The returned cursor belongs to the caller, who must close it; reopening affects only the
     * database handle, not cursors obtained earlier.
     */
    protected Cursor rawQuery(String sql, String[] selectionArgs)
            throws NoExternalStorageException {
        Cursor c;
        try {
            c = getDb().rawQuery(sql, selectionArgs);
        } catch (IllegalStateException e) {
            open();
            c = getDb().rawQuery(sql, selectionArgs);
        }
        return c;
    }

    /**
     * Same reopen-and-retry rule as rawQuery, with the arguments passed unchanged to
     * SQLiteDatabase.query.
     */
    protected Cursor query(String table, String[] columns, String selection,
                           String[] selectionArgs, String groupBy, String having, String orderBy)
            throws NoExternalStorageException {
        Cursor c;
        try {
            c = getDb().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (IllegalStateException e) {
            open();
            c = getDb().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        return c;
    }

    /**
     * Returns the instance itself, and the helpers rely on getDb() yielding a usable handle once
     * it completes.
     */
    public abstract DBContacts open() throws NoExternalStorageException;

    public abstract void close();

    public abstract Cursor getAllRosterEntries()
            throws NoExternalStorageException;

    public abstract Cursor getRosterEntryById(String jid)
            throws SQLException, NoExternalStorageException;

    public abstract boolean containsRosterEntry(String jid)
            throws NoExternalStorageException;

    public abstract void removeRosterEntry(String jid)
            throws NoExternalStorageException;

    public abstract void addRosterEntry(String jid, String name, int status,
                                        String info, String groups) throws SQLException, NoExternalStorageException;

    public abstract void updateRosterEntry(String jid, String name, int status,
                                           String info, String groups) throws NoExternalStorageException;

    public abstract String getConfigEntryByKey(String user, String key)
            throws SQLException, NoExternalStorageException;

    public abstract void addConfigEntry(String user, String key, String data)
            throws SQLException, NoExternalStorageException;

    public abstract void updateConfigEntry(String user, String key, String data)
            throws NoExternalStorageException;

    public abstract void removeConfigEntry(String user, String key)
            throws NoExternalStorageException;

    /**
     * These add/update methods do not declare NoExternalStorageException, so an implementation
     * cannot pass that checked exception up through the helpers and has to handle it inside the
     * method.
     */
    public abstract void addAlias(String jid, String user, String data)
            throws SQLException;

    public abstract void removeAlias(String jid, String user)
            throws NoExternalStorageException;

    public abstract void removeAllAlias(String user) throws NoExternalStorageException;

    public abstract int updateAlias(String jid, String user, String data);

    public abstract String getAliasByID(String jid, String user)
            throws SQLException, NoExternalStorageException;

    public abstract void addAvatar(String jid, byte[] avatar, String hashAvatar)
            throws SQLException;

    public abstract void removeAvatarId(long id) throws NoExternalStorageException;

    public abstract void removeAllAvatars() throws NoExternalStorageException;

    public abstract int updateAvatar(String jid, String hash, byte[] avatar);

    public abstract Cursor getAvatarByID(String jid) throws SQLException, NoExternalStorageException;

    public abstract void addLogEntry(String sender, String user, String data, String idUpload,
                                     long date, int type, String shortData);

    public abstract void removeLogEntry(String jid, String idUpload, boolean type)
            throws NoExternalStorageException;

    public abstract void updateLogEntryUpload(String idTbl, String idUpload, String jid,
                                              String type) throws NoExternalStorageException;

    public abstract Cursor getLogById(String jid, String id)
            throws NoExternalStorageException;

    public abstract String capa(String jid);

    public abstract void addBlockedEntry(String jid, String host)
            throws SQLException, NoExternalStorageException;

    public abstract void removeBlockedEntry(String jid, String host)
            throws NoExternalStorageException;

    public abstract boolean getBlockedEntryByJid(String jid, String host)
            throws SQLException, NoExternalStorageException;

    public abstract void removeAllBlocked(String user) throws NoExternalStorageException;

    public abstract void updateBlockedEntry(String jid, String host, boolean delete)
            throws NoExternalStorageException;

    public abstract void addFavoriteEntry(String user, String idConv)
            throws SQLException, NoExternalStorageException;

    public abstract void removeFavoriteEntry(String user, String idConv)
            throws NoExternalStorageException;

    public abstract void updateFavoriteEntry(String user, String idConv, boolean delete)
            throws NoExternalStorageException;

    public abstract void removeAllFavorites(String user) throws NoExternalStorageException;

    public abstract int getFavoriteCount(String user) throws SQLException, NoExternalStorageException;

    public abstract boolean getFavoriteEntryByJid(String user, String idConv)
            throws SQLException, NoExternalStorageException;

    public abstract void removeAllLogEntries(String user) throws NoExternalStorageException;

    public abstract void addSilenceEntry(String user, String idConv) throws SQLException, NoExternalStorageException;

    public abstract void updateSilenceEntry(String user, String idConv, boolean blocked) throws NoExternalStorageException;

    public abstract void removeSilenceEntry(String user, String idConv) throws NoExternalStorageException;

    public abstract void removeAllSilence(String user) throws NoExternalStorageException;

    public abstract boolean getSilenceEntryByJid(String user, String idConv) throws SQLException, NoExternalStorageException;

    /**
     * Returns the collapsed groups stored for one user; saveCollapsedGroups takes no arguments, so
     * the implementation chooses what it persists.
     */
    public abstract ArrayList<String> getCollapsedGroups(String user) throws SQLException, NoExternalStorageException;

    public abstract void saveCollapsedGroups() throws NoExternalStorageException;

    public abstract long getClearedLogTimeEntry(String user, String idConv) throws NoExternalStorageException;
}
