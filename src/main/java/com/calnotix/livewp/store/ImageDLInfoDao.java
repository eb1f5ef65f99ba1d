/*
 * Records downloaded images in the image_dlinfo table of the shared SQLite helper, keyed by url.
 * Each image that addInfo adds is also registered with the device media store. readInfo and
 * updateInfo read or change a few columns of the row found by url, deleteInfo removes it, and
 * readImageList pages rows into feed entries, newest first. Every method uses
 * SQLDbHelper.INSTANCE, so SQLDbHelper.init must run first; otherwise the call fails inside its
 * try block, prints the stack trace and does nothing or returns an empty list.
 */
package com.calnotix.livewp.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;

import com.calnotix.livewp.app.MyApplication;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class ImageDLInfoDao {
    public static void addInfo(final ImageInfo info) {
        try {
            ContentValues value = new ContentValues();
            value.put("url", info.url);
            value.put("title", info.title);
            value.put("uid", info.id);
            value.put("size", info.size);
            value.put("bytes", info.bytes);
            value.put("width", info.width);
            // The same clock value is stored in the row and written back into info, so the
            // caller's object and the row share the time that readImageList sorts and pages on.
            value.put("timestamp", info.timestamp = System.currentTimeMillis());
            value.put("height", info.height);
            value.put("path", info.path);
            // Because url is the primary key, replace deletes any row with the same url and
            // inserts this one, so adding an image twice leaves one row with the newer timestamp.
            SQLDbHelper.INSTANCE.getWritableDatabase().replace(SQLDbHelper.TABLE_IMAGE_DLINFO, null, value);
            // Runs after the row is written; if this insert throws, the row stays and the
            // exception is only printed.
            MediaStore.Images.Media.insertImage(
                    MyApplication.sContext.getContentResolver(),
                    info.path, info.title, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills path, size and bytes from the row matching info.url; with no such row, info keeps its
     * current values.
     */
    public static void readInfo(ImageInfo info) {
        Cursor cursor = null;
        try {
            cursor = SQLDbHelper.INSTANCE.getReadableDatabase().query(SQLDbHelper.TABLE_IMAGE_DLINFO, null, "url=?", new String[]{info.url}, null, null, null);
            if (cursor.moveToNext()) {
                info.path = cursor.getString(cursor.getColumnIndex("path"));
                info.size = cursor.getLong(cursor.getColumnIndex("size"));
                info.bytes = cursor.getLong(cursor.getColumnIndex("bytes"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void updateInfo(final ImageInfo info) {
        try {
            ContentValues value = new ContentValues();
            // Only the bytes column changes; with no row for the url nothing is written.
            value.put("bytes", info.bytes);
            SQLDbHelper.INSTANCE.getWritableDatabase().update(SQLDbHelper.TABLE_IMAGE_DLINFO, value, "url=?", new String[]{info.url});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteInfo(final String url) {
        try {
            SQLDbHelper.INSTANCE.getWritableDatabase().delete(SQLDbHelper.TABLE_IMAGE_DLINFO, "url=?", new String[]{url});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns rows with timestamp strictly below the given value, newest first; with nextPage only
     * the first 10 come back, otherwise all of them. Passing the timestamp of the last entry
     * returned yields the next older rows.
     */
    public static List<FeedInfo> readImageList(long timestamp, boolean nextPage) {
        List<FeedInfo> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = SQLDbHelper.INSTANCE.getReadableDatabase().query(SQLDbHelper.TABLE_IMAGE_DLINFO, null, "timestamp<" + timestamp, null, null, null, "timestamp DESC", nextPage ? "0,10" : null);
            while (cursor.moveToNext()) {
                FeedInfo feedInfo = new FeedInfo();
                ImageInfo image = new ImageInfo();
                image.url = cursor.getString(cursor.getColumnIndex("url"));
                image.id = cursor.getString(cursor.getColumnIndex("uid"));
                image.title = cursor.getString(cursor.getColumnIndex("title"));
                image.path = cursor.getString(cursor.getColumnIndex("path"));
                image.size = cursor.getLong(cursor.getColumnIndex("size"));
                image.bytes = cursor.getLong(cursor.getColumnIndex("bytes"));
                image.width = cursor.getInt(cursor.getColumnIndex("width"));
                image.height = cursor.getInt(cursor.getColumnIndex("height"));
                image.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                feedInfo.id = image.id;
                feedInfo.image = image;
                // Type 1 marks the entry as an image; readVideoList does not set type.
                feedInfo.type = 1;
                list.add(feedInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
