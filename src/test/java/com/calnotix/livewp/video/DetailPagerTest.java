/*
 * Robolectric test of VideoInfoActivity's vertical pager, opened on one video as the list opens
 * it. scenery() fetches a wallpaper through DataService. The create listener records every
 * MediaPlayer in players, so player() can find one by its url. shownPage() picks the page that is
 * on screen, and swipeUp() drags the pager and runs its scroll by hand. The test then checks, in
 * order: the preview and its guide, the tag link, sharing, a picture page, and a video with sound
 * that pauses with the activity.
 */
package com.calnotix.livewp.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.config.AppConfig;
import com.calnotix.livewp.feed.LabelActivity;
import com.calnotix.livewp.http.DataService;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.livewp.widgets.VerticalViewPager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DetailPagerTest {
    /**
     * Filled by the ShadowMediaPlayer create listener in detailPager, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** A "scenery" wallpaper as the fine list passes it. */
    public static FeedInfo scenery(String id) {
        // blockingFirst waits for the first result of the request, so the list is complete before
        // it is searched.
        for (FeedInfo f : DataService.API.readLabelVideoList("data", "scenery", -1, "DOWN").blockingFirst().data.result) {
            if (f.id.equals(id)) {
                // Type 0 is a video: the feed id is copied into the video or the image, depending
                // on which one the item holds.
                if (f.type == 0) f.video.id = f.id; else f.image.id = f.id;
                return f;
            }
        }
        throw new AssertionError(id);
    }

    private static View shownPage(VideoInfoActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Takes the VideoInfoFragment whose user-visible hint is set, which is the page the
            // pager shows.
            if (f instanceof VideoInfoFragment && f.getUserVisibleHint()) return f.getView();
        }
        return null;
    }

    private MediaPlayer player(String url) {
        for (MediaPlayer p : players) {
            // The shadow keeps its source as a DataSource, so the url is converted the same way
            // before comparing.
            if (DataSource.toDataSource(url).equals(shadowOf(p).getDataSource())) return p;
        }
        throw new AssertionError(url);
    }

    private static void swipeUp(View pager) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: DOWN at y 400, nine MOVEs, UP at y 100 (400 - 10 * 30), a 300
        // px drag upward over 200 ms.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, 400 - i * 30, 0));
        }
        for (int i = 0; i < 10; i++) {
            Screens.settle(100);
            // Ten rounds of 100 ms let the fling finish and settle on the next page.
            pager.computeScroll(); // as drawing would: Robolectric does not draw
        }
    }

    /** The detail pager opened on one video as the fine list opens it. */
    @Test
    public void detailPager() throws Exception {
        StandIn.start();
        // Every source lasts 10000 ms and prepares with no delay, so players reach PREPARED at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        FeedInfo w13 = scenery("w13");
        ArrayList<FeedInfo> one = new ArrayList<>();
        one.add(w13);
        ActivityController<VideoInfoActivity> c = Robolectric.buildActivity(VideoInfoActivity.class,
                new Intent().putParcelableArrayListExtra("video", one).putExtra("index", 0).putExtra("page", "scenery"));
        VideoInfoActivity a = c.setup().get();
        // Gives the pager time to load the items that follow w13.
        Screens.settle(2000);
        VerticalViewPager pager = a.findViewById(R.id.view_pager);
        // datahot after w13: w17 (a picture), w20, w22, w24, w25, w26, w27
        assertEquals(8, pager.getAdapter().getCount());
        // Opening the detail counts one more view on the server, which shows in a fresh read.
        assertEquals(w13.pv + 1, scenery("w13").pv);

        // the video preview with its guide; the cover goes once the stream is prepared
        View page = shownPage(a);
        assertEquals("海浪拍岸", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // The cover is hidden because the player was prepared with no delay.
        assertEquals(View.GONE, page.findViewById(R.id.cover).getVisibility());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player(w13.video.url)).getState());
        assertFalse(page.findViewById(R.id.audio).isClickable()); // no sound in this one
        View guide = page.findViewById(R.id.guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // One touch hides the guide and stores in AppConfig that it has been seen.
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(AppConfig.getSwipeGuide(a));

        // a tag opens its tag page
        ViewGroup tags = page.findViewById(R.id.tags);
        assertEquals(1, tags.getChildCount());
        tags.getChildAt(0).performClick();
        Intent label = shadowOf(a).getNextStartedActivity();
        assertEquals(LabelActivity.class.getName(), label.getComponent().getClassName());
        assertEquals("海边", label.getStringExtra("id"));

        // share through the sheet to the platform's share stand-in
        page.findViewById(R.id.share).performClick();
        // The share sheet's button leads to OnekeyShare.show, which starts a chooser around an
        // ACTION_SEND intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_wx).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text carries the wallpaper's link, which holds its id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=w13"));

        // swipe to the picture: no audio, no play button
        swipeUp(pager);
        // One swipe moves to index 1, w17, the picture.
        assertEquals(1, pager.getCurrentItem());
        page = shownPage(a);
        assertEquals(View.GONE, page.findViewById(R.id.audio).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(a.getString(R.string.download_pic), ((TextView) page.findViewById(R.id.download)).getText().toString());

        // the next video has sound: the audio switch, and going to the background pauses it
        swipeUp(pager);
        page = shownPage(a);
        assertEquals("湖面倒影", ((TextView) page.findViewById(R.id.title)).getText().toString());
        MediaPlayer w20 = player(scenery("w20").video.url);
        TextureView surface = page.findViewById(R.id.video_view);
        // Robolectric draws nothing, so no surface appears on its own; calling the listener stands
        // for that and starts playback.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        assertTrue(w20.isPlaying());
        // A new player starts with volume 0; the audio switch sets it to 1 below and stores the
        // choice in AppConfig.
        assertEquals(0f, shadowOf(w20).getLeftVolume(), 0f); // muted until switched on
        page.findViewById(R.id.audio).performClick();
        assertTrue(page.findViewById(R.id.audio).isSelected());
        assertFalse(AppConfig.getAudioMuted(a));
        assertEquals(1f, shadowOf(w20).getLeftVolume(), 0f);
        // Pausing the activity pauses the player, and resuming starts it again.
        c.pause();
        assertFalse(w20.isPlaying());
        c.resume();
        assertTrue(w20.isPlaying());
    }
}
