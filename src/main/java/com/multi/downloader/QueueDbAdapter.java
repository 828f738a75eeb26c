/*
 * Wraps one SQLite table of url and type text rows. open must be called before any other method,
 * because it sets mDb, and close ends the connection. Rows are added by createNote and found or
 * removed by exact url, so fetchNote returns and deleteNote removes every row with that url.
 */
package com.multi.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

/**
 * The urls of the downloads that were queued, kept in an SQLite table.
 */
public class QueueDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_URL = "url";
    public static final String KEY_TYPE = "type";

    private static final String DATABASE_NAME = "queue.db";
    private static final String DATABASE_TABLE = "queue";
    private static final int DATABASE_VERSION = 1;

    private final Context mContext;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Autoincrement ids are never reused after deletes; url is required, while type may be
            // null.
            db.execSQL("create table " + DATABASE_TABLE + " (" + KEY_ROWID
                    + " integer primary key autoincrement, " + KEY_URL + " text not null, "
                    + KEY_TYPE + " text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table with all its queued urls and creates it empty.
            db.execSQL("drop table if exists " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    public QueueDbAdapter(Context context) {
        mContext = context;
    }

    public QueueDbAdapter open() throws SQLException {
        try {
            mDb = new DatabaseHelper(mContext).getWritableDatabase();
        } catch (SQLiteException e) {
            // Turns the unchecked Android exception into the checked java.sql.SQLException, so
            // callers have to handle a database that cannot be opened.
            throw new SQLException(e.getMessage(), e);
        }
        return this;
    }

    public long createNote(String url, String type) {
        ContentValues values = new ContentValues();
        values.put(KEY_URL, url);
        values.put(KEY_TYPE, type);
        // Returns the new row id, or -1 when SQLite rejects the row, as it does for a null url.
        return mDb.insert(DATABASE_TABLE, null, values);
    }

    public Cursor fetchNote(String url) {
        // The caller owns the returned cursor and must close it; it has no rows when no row has
        // the url.
        return mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_URL, KEY_TYPE},
                KEY_URL + " = ?", new String[]{url}, null, null, null);
    }

    public boolean deleteNote(String url) {
        // True when at least one row was removed.
        return mDb.delete(DATABASE_TABLE, KEY_URL + " = ?", new String[]{url}) > 0;
    }

    public void close() {
        mDb.close();
    }
}
