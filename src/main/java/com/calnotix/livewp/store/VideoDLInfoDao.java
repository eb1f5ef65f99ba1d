/*
 * Stores download records for videos in the video_dlinfo table, one row per url, through
 * SQLDbHelper.INSTANCE, which SQLDbHelper.init must set first. addInfo writes or replaces the full
 * row and stamps it with the current time. readInfo and updateInfo read or change a few columns of
 * the row for a url, deleteInfo removes it, and readVideoList turns rows into feed entries, newest
 * first. Each method catches and prints any exception, so a failure shows only as an unchanged
 * object, no write, or an empty list.
 */
package com.calnotix.livewp.store;

import android.content.ContentValues;
import android.database.Cursor;

import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoDLInfoDao {
    public static void addInfo(final VideoInfo info) {
        try {
            ContentValues value = new ContentValues();
            value.put("url", info.url);
            value.put("title", info.title);
            value.put("uid", info.id);
            value.put("cover", info.cover);
            value.put("size", info.size);
            value.put("bytes", info.bytes);
            value.put("duration", info.duration);
            // The timestamp is written both into the row and back into info; readVideoList orders
            // and pages on it.
            value.put("timestamp", info.timestamp = System.currentTimeMillis());
            value.put("voice", info.voice);
            value.put("path", info.path);
            // Because url is the primary key, replace swaps out an existing row for the same url
            // rather than adding a second one.
            SQLDbHelper.INSTANCE.getWritableDatabase().replace(SQLDbHelper.TABLE_VIDEO_DLINFO, null, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies path, size and bytes from the row for info.url into info; other fields, and all
     * fields when no row exists, are left as they are.
     */
    public static void readInfo(VideoInfo info) {
        Cursor cursor = null;
        try {
            cursor = SQLDbHelper.INSTANCE.getReadableDatabase().query(SQLDbHelper.TABLE_VIDEO_DLINFO, null, "url=?", new String[]{info.url}, null, null, null);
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

    public static void updateInfo(final VideoInfo info) {
        try {
            ContentValues value = new ContentValues();
            // Only bytes is rewritten, matched by url; a url with no row changes nothing.
            value.put("bytes", info.bytes);
            SQLDbHelper.INSTANCE.getWritableDatabase().update(SQLDbHelper.TABLE_VIDEO_DLINFO, value, "url=?", new String[]{info.url});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteInfo(final String url) {
        try {
            SQLDbHelper.INSTANCE.getWritableDatabase().delete(SQLDbHelper.TABLE_VIDEO_DLINFO, "url=?", new String[]{url});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects rows older than the timestamp, newest first, limited to 10 when nextPage is true.
     * Example: with rows at times 100, 200 and 300, a timestamp of 250 gives the entries for 200,
     * then 100.
     */
    public static List<FeedInfo> readVideoList(long timestamp, boolean nextPage) {
        List<FeedInfo> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = SQLDbHelper.INSTANCE.getReadableDatabase().query(SQLDbHelper.TABLE_VIDEO_DLINFO, null, "timestamp<" + timestamp, null, null, null, "timestamp DESC", nextPage ? "0,10" : null);
            while (cursor.moveToNext()) {
                FeedInfo feedInfo = new FeedInfo();
                VideoInfo video = new VideoInfo();
                video.url = cursor.getString(cursor.getColumnIndex("url"));
                video.id = cursor.getString(cursor.getColumnIndex("uid"));
                video.title = cursor.getString(cursor.getColumnIndex("title"));
                video.cover = cursor.getString(cursor.getColumnIndex("cover"));
                video.path = cursor.getString(cursor.getColumnIndex("path"));
                video.size = cursor.getLong(cursor.getColumnIndex("size"));
                video.bytes = cursor.getLong(cursor.getColumnIndex("bytes"));
                video.duration = cursor.getLong(cursor.getColumnIndex("duration"));
                video.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                video.voice = cursor.getInt(cursor.getColumnIndex("voice"));
                // The feed entry takes the video's id; its type is not set here, while image
                // entries get 1.
                feedInfo.id = video.id;
                feedInfo.video = video;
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
