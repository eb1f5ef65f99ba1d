/*
 * Owns the app's SQLite file data.db and a single shared helper that the download DAO classes
 * reach through INSTANCE once init has set it. It defines two tables keyed by url, one for videos
 * and one for images. Both are created on a fresh install, and the image table is added when
 * upgrading from version 1.
 */
package com.calnotix.livewp.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLDbHelper extends SQLiteOpenHelper {
    public static final String TABLE_VIDEO_DLINFO = "video_dlinfo";
    public static final String TABLE_IMAGE_DLINFO = "image_dlinfo";

    /**
     * The DAO classes spell these column names as string literals, so renaming a column means
     * changing those literals as well.
     */
    public static final String COL_URL = "url";
    public static final String COL_TITLE = "title";
    public static final String COL_UID = "uid";
    public static final String COL_COVER = "cover";
    public static final String COL_PATH = "path";
    public static final String COL_SIZE = "size";
    public static final String COL_WIDTH = "width";
    public static final String COL_HEIGHT = "height";
    public static final String COL_BYTES = "bytes";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_DURATION = "duration";
    public static final String COL_VOICE = "voice";

    public static final String DB_NAME = "data.db";
    /**
     * Raising this runs onUpgrade with the old version on the next open; the schema changes only
     * if onUpgrade has a case for that old version.
     */
    public static final int DB_VERSION = 2;

    private static final String CREATE_TABLE_VIDEO = "CREATE TABLE IF NOT EXISTS " + TABLE_VIDEO_DLINFO + " (url TEXT PRIMARY KEY, uid TEXT, title TEXT, path TEXT, cover TEXT, size INTEGER, bytes INTEGER, duration INTEGER, timestamp INTEGER, voice INTEGER)";
    public static final String CREATE_TABLE_IMAGE = "CREATE TABLE IF NOT EXISTS " + TABLE_IMAGE_DLINFO + " (url TEXT PRIMARY KEY, uid TEXT, title TEXT, path TEXT, size INTEGER, bytes INTEGER, width INTEGER, height INTEGER, timestamp INTEGER)";

    /**
     * Null until init runs; init keeps the first helper it creates and ignores later calls.
     */
    static SQLiteOpenHelper INSTANCE;

    public SQLDbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    public static void init(Context ctx) {
        if (INSTANCE == null) {
            // The application context is kept so the helper does not hold on to the Activity or
            // Service that called init.
            INSTANCE = new SQLDbHelper(ctx.getApplicationContext());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_VIDEO);
        db.execSQL(CREATE_TABLE_IMAGE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases at version 1 have only the video table; IF NOT EXISTS in the statement makes a
        // repeat run harmless.
        switch (oldVersion) {
            case 1:
                db.execSQL(CREATE_TABLE_IMAGE);
                break;
        }
    }
}
