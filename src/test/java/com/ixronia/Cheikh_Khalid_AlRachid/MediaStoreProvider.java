/*
 * Serves content uris from an in-memory SQLite database, one table per collection path. Every call
 * first maps its uri to a table through table(). Query, update and delete also pass through
 * where(), which turns a trailing numeric segment into an _ID condition. collection() does the
 * shared split: a uri ending in digits names a row, and any other uri names a whole collection.
 * Tables are created lazily, so no collection needs registering first.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The phone's media store (authority "media") as an app sees it: each collection uri, such as
 * content://media/external/audio/media, keeps its rows in an in-memory table; an inserted row
 * gets the collection uri with its id appended, and that uri reaches the row again. Only the
 * columns of the audio table that apps write are kept.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Created in onCreate and held only in memory, so all rows vanish when the provider is created
     * again.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** The table of a collection uri (its path without a trailing row id), created on first use. */
    private String table(Uri uri) {
        // The "t" prefix keeps the name a valid identifier even when the hex hash starts with a
        // digit. Paths whose hashCode values are equal map to the same table.
        String name = "t" + Integer.toHexString(collection(uri).getPath().hashCode());
        // Runs on every call, but IF NOT EXISTS makes repeats harmless. Only _ID is typed; as
        // INTEGER PRIMARY KEY it gets a fresh rowid on each insert. Values naming any other column
        // make the insert fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (" + MediaStore.Audio.Media._ID + " INTEGER PRIMARY KEY, "
                + MediaStore.Audio.Media.DATA + ", " + MediaStore.Audio.Media.TITLE + ", " + MediaStore.Audio.Media.IS_RINGTONE
                + ", " + MediaStore.Audio.Media.IS_NOTIFICATION + ", " + MediaStore.Audio.Media.IS_ALARM + ", "
                + MediaStore.Audio.Media.IS_MUSIC + ")");
        return name;
    }

    private static Uri collection(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? uri.buildUpon().path(uri.getPath().substring(0,
                uri.getPath().lastIndexOf('/'))).build() : uri;
    }

    private static String where(Uri uri, String selection) {
        // The identity check works because collection returns its own argument when there is no
        // row id.
        if (collection(uri) == uri) {
            return selection;
        }
        String id = MediaStore.Audio.Media._ID + "=" + ContentUris.parseId(uri);
        // With uri …/media/7 and selection "title=?", the result is "(title=?) AND _id=7"; with a
        // null selection it is just "_id=7".
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null uri instead of a uri
        // carrying a bad id.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
