/*
 * Keeps, for each locked file, the path it came from, in one SQLite table keyed by the file's path
 * in the vault. A row can be found, rekeyed or dropped by that path. addFile writes a row when a
 * file is locked. moveFile and deleteFile change or remove a row by its locked path. getFiles
 * reads the whole table back as a map, which MyApplication copies into mImageMap.
 */
package com.video.locker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * One row per locked file: its path in the vault and the path it was locked from.
 */
public class DBManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "locker.db";
    private static final String TABLE = "locked_files";
    private static final String COL_PATH = "path";
    private static final String COL_ORIGINAL = "original_path";

    public DBManager(Context context) {
        // Schema version 1: the helper runs onCreate the first time the database is opened, and
        // runs onUpgrade only if this number is raised.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The locked path is the primary key, so one vault file has at most one row.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COL_PATH + " TEXT PRIMARY KEY, " + COL_ORIGINAL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addFile(String path, String originalPath) {
        ContentValues values = new ContentValues();
        values.put(COL_PATH, path);
        values.put(COL_ORIGINAL, originalPath);
        // With CONFLICT_REPLACE, a second add for the same locked path overwrites the earlier
        // original path instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void moveFile(String oldPath, String newPath) {
        ContentValues values = new ContentValues();
        // Only the key column changes, so the original path stays with the row; an old path with
        // no row updates nothing.
        values.put(COL_PATH, newPath);
        getWritableDatabase().update(TABLE, values, COL_PATH + " = ?", new String[]{oldPath});
    }

    public void deleteFile(String path) {
        getWritableDatabase().delete(TABLE, COL_PATH + " = ?", new String[]{path});
    }

    /** Every row, as locked path -> original path. */
    public HashMap<String, String> getFiles() {
        HashMap<String, String> files = new HashMap<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COL_PATH, COL_ORIGINAL},
                null, null, null, null, null);
        while (cursor.moveToNext())
            files.put(cursor.getString(0), cursor.getString(1));
        cursor.close();
        return files;
    }
}
