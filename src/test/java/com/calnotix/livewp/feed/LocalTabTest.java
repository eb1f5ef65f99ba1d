/*
 * Runs MainActivity's local tab against twelve download records that all point at one 64-byte
 * file, plus a media provider registered under the "media" authority that answers with one device
 * video. It checks both pager lists, then plays the newest download and sets it as live wallpaper.
 * A second play screen deletes it and hands its result back, so the download list shrinks by one.
 * Because every record shares the file, deleting it once leaves eleven records, the newest of
 * which is d10.
 */
package com.calnotix.livewp.feed;

import static com.calnotix.livewp.feed.LabelPageTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.VideoInfo;
import com.calnotix.livewp.config.AppConfig;
import com.calnotix.livewp.main.MainActivity;
import com.calnotix.livewp.service.LiveWallpaperService;
import com.calnotix.livewp.store.VideoDLInfoDao;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.livewp.video.VideoPlayActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocalTabTest {

    /** The device's media store: one video, whose thumbnail row names a file. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores selection and order and returns one row shaped by the Uri. A path containing
         * "thumb" gets an id and a thumbnail path; any other gets id 7, the clip's path, its title
         * and a 5000 ms duration. MatrixCursor.addRow throws unless the row length equals the
         * requested column count, so callers must ask for exactly two or four columns.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(uri.getPath().contains("thumb") ? new Object[]{1, "/sdcard/thumb7.jpg"}
                    : new Object[]{7, "/sdcard/DCIM/clip.mp4", "clip", 5000});
            return c;
        }
        /** MediaStore.scanFile, which a camera's file output goes through: the file's own Uri. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The local tab lists every download and the device's videos; a tap plays, sets, deletes. */
    @Test
    public void localTab() throws Exception {
        File dir = StandIn.start().getFilesDir();
        Robolectric.setupContentProvider(Media.class, "media");
        File file = new File(dir, "v11.mp4");
        Files.write(file.toPath(), new byte[64]);
        // Settling between adds spaces the records in time, and the newest-first order relies on
        // that: d11 comes first, and d10 comes first once d11 is deleted.
        for (int i = 0; i < 12; i++) {
            VideoInfo v = new VideoInfo();
            v.url = "http://x/v" + i;
            v.id = "d" + i;
            v.path = file.getPath();
            v.size = v.bytes = 64;
            VideoDLInfoDao.addInfo(v);
            Screens.settle(100);
        }
        // Gives the shadow player a 5000 ms duration with no preparing delay for this file, so the
        // play screen can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in creation order, so players.get(0) is the one the first play
        // screen creates.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = c.get();
            main.findViewById(R.id.local).performClick();
            Screens.settle(300);
            Fragment local = main.getSupportFragmentManager().findFragmentByTag("fragment:local");
            // Page 0 of the local pager lists downloads and page 1 lists the device's videos.
            RecyclerView downloaded = page(local, 0), device = page(local, 1);
            // The device list is filled asynchronously from Media, so wait for its row before
            // counting.
            until(() -> device.getAdapter().getItemCount() > 0);
            // all twelve downloads, newest first, not only a first page of ten
            assertEquals(12, downloaded.getAdapter().getItemCount());
            assertEquals(1, device.getAdapter().getItemCount());
            VideoInfo clip = holder(device, 0).data.video;
            assertEquals("/sdcard/DCIM/clip.mp4", clip.path);
            assertEquals("file:///sdcard/thumb7.jpg", clip.cover);

            // Tapping a download starts the play screen for a result; the same intent is reused
            // for both play screens below.
            holder(downloaded, 0).itemView.performClick();
            Intent play = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
            assertEquals("d11", play.getStringExtra("id"));
            try (ActivityController<VideoPlayActivity> p = Robolectric.buildActivity(VideoPlayActivity.class, play).setup()) {
                assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
                p.get().findViewById(R.id.wallpaper).performClick();
                Intent chooser = shadowOf(p.get()).getNextStartedActivity();
                assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
                Intent service = shadowOf(p.get()).getNextStartedService();
                assertEquals(LiveWallpaperService.class.getName(), service.getComponent().getClassName());
                assertEquals(file.getPath(), AppConfig.getFileName(p.get()));
                assertTrue(p.get().isFinishing());
            }
            try (ActivityController<VideoPlayActivity> p = Robolectric.buildActivity(VideoPlayActivity.class, play).setup()) {
                View trash = p.get().findViewById(R.id.trash);
                assertEquals(View.VISIBLE, trash.getVisibility());
                trash.performClick();
                assertFalse(file.exists());
                assertEquals(11, VideoDLInfoDao.readVideoList(Long.MAX_VALUE, false).size());
                // Delivers the play screen's result to main as the answer to the play request; the
                // download list is only checked to have shrunk after this.
                shadowOf(main).receiveResult(play, Activity.RESULT_OK, shadowOf(p.get()).getResultIntent());
            }
            Screens.settle(100);
            assertEquals(11, downloaded.getAdapter().getItemCount());
            assertEquals("d10", holder(downloaded, 0).data.id);
        }
    }

    /**
     * Child fragments of a FragmentPagerAdapter carry the tag android:switcher:<pager
     * id>:<position>, and each page's root view is its RecyclerView. A page not yet created gives
     * a null fragment, and this throws a NullPointerException.
     */
    static RecyclerView page(Fragment local, int i) {
        return (RecyclerView) local.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.local_pager + ":" + i).getView();
    }

    @SuppressWarnings("unchecked")
    static ItemViewHolder<FeedInfo> holder(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        Screens.settle(100);
        return (ItemViewHolder<FeedInfo>) list.findViewHolderForAdapterPosition(position);
    }
}
