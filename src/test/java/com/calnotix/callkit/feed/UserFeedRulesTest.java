/*
 * Checks the user feed's display rules under Robolectric. It covers which moments become the
 * recommend row, how a reused item holder switches between video, audio and pictures, and how
 * audio length sets the shown seconds and the bubble width. It also covers how the nine-grid sizes
 * and places pictures, how the report dialog's free-text footer is checked and sent, and that the
 * audio player keeps only one clip playing. Moments come from a helper that gives every picture
 * the same size, and the grid adapter draws nothing, so no image is ever loaded. The report check
 * talks to the stub server and reads its store afterwards.
 */
package com.calnotix.callkit.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.bean.ImageInfo;
import com.calnotix.callkit.bean.user.MomentInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.widgets.audio.AudioPlayer;
import com.calnotix.callkit.widgets.ninegrid.NineGridAdapter;
import com.calnotix.callkit.widgets.ninegrid.NineGridImageView;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.stubserver.Store;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the user page rests on: moment item types, grid image counts, the report footer, one audio at a time. */
@RunWith(RobolectricTestRunner.class)
public class UserFeedRulesTest {
    /**
     * Application from StandIn.start(), used as the base context for views built directly here.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = StandIn.start();
    }

    /**
     * Builds a moment with the given audio length in milliseconds and picture count. Zero or less
     * leaves audio null, so the item shows no audio frame. Every picture is a 160 x 120 entry, a
     * 4:3 aspect that the single-picture grid check relies on.
     */
    private static MomentInfo moment(long audioMillis, int images) {
        MomentInfo m = new MomentInfo();
        m.content = "m";
        if (audioMillis > 0) {
            m.audio = new MomentInfo.Audio();
            m.audio.audio_url = "files/voice1.wav";
            m.audio.duration = audioMillis;
        }
        m.images = new ArrayList<>();
        for (int i = 0; i < images; i++) {
            ImageInfo info = new ImageInfo();
            info.url = "files/moment1.jpg";
            info.width = 160;
            info.height = 120;
            m.images.add(info);
        }
        return m;
    }

    /**
     * Grid adapter whose onDisplayImage does nothing, so grids get their child views without any
     * image loading.
     */
    private static NineGridAdapter<ImageInfo> images() {
        return new NineGridAdapter<ImageInfo>() {
            @Override
            protected void onDisplayImage(Context context, ImageView imageView, ImageInfo info) {
            }
        };
    }

    @Test
    public void momentItemTypes() {
        MomentInfo recommend = new MomentInfo();
        recommend.userList = Collections.singletonList(new UserInfo());
        MomentInfo video = new MomentInfo();
        video.video = new MomentInfo.Video();
        video.video.video_url = "files/clip1.mp4";
        MomentInfo laterList = new MomentInfo();
        laterList.userList = recommend.userList;
        MomentAdapter adapter = new MomentAdapter(false, images(), null);
        // The list holds a recommend moment first, a video, an audio moment with two pictures, and
        // a second moment at position 3 that also carries a user list.
        adapter.resetList(Arrays.asList(recommend, video, moment(3000, 2), laterList));
        // only position 0 with a user list is the recommend row
        assertEquals(1, adapter.getItemViewType(0));
        // Position 1 is a video, yet the adapter reports 0 for it while the moment's own
        // getItemType() gives 1, so the adapter's view type is not the moment's item type.
        assertEquals(0, adapter.getItemViewType(1));
        assertEquals(0, adapter.getItemViewType(3));
        assertEquals(1, video.getItemType());

        // Views are inflated under the day theme, wrapped around the application.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(app, R.style.CallKitTheme_Day));
        assertTrue(adapter.onCreateViewHolder(parent, 1) instanceof MomentAdapter.RecommendHolder);
        // One type-0 holder is bound twice below, to check that rebinding resets every section
        // rather than keeping the previous moment's visibility.
        ItemViewHolder<MomentInfo> holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.group_video).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.miv_images).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.frame_audio).getVisibility());
        // the same holder reused for an audio moment with pictures hides the video again
        adapter.onBindViewHolder(holder, 2);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.group_video).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.frame_audio).getVisibility());
        assertEquals(2, ((NineGridImageView) holder.itemView.findViewById(R.id.miv_images)).getChildCount());
    }

    @Test
    public void audioLengthRoundsUpToWholeSecondsAndSetsTheWidth() {
        MomentAdapter adapter = new MomentAdapter(false, images(), null);
        // The range passed is 600 and 150, and the expected widths below never leave it.
        adapter.setImageSizeRange(600, 150);
        adapter.resetList(Arrays.asList(moment(2500, 0), moment(3000, 0), moment(18000, 0), moment(45000, 0)));
        ItemViewHolder<MomentInfo> holder = adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(app, R.style.CallKitTheme_Day)), 0);
        // 2500 ms shows "3″", so part seconds round up, while 3000 ms stays at 3; the mark after
        // the number is a double prime, not a quote.
        String[] shown = {"3″", "3″", "18″", "45″"};
        // Both 3-second clips get the lower bound 150, 18 s gets 360, and 45 s is held at the
        // upper bound 600.
        int[] widths = {150, 150, 360, 600};
        for (int i = 0; i < shown.length; i++) {
            // The same holder is rebound for every moment, so the width must be set on each bind,
            // not kept from the one before.
            adapter.onBindViewHolder(holder, i);
            assertEquals(shown[i], ((TextView) holder.itemView.findViewById(R.id.tv_audio_duration)).getText().toString());
            assertEquals(widths[i], holder.itemView.findViewById(R.id.frame_audio).getLayoutParams().width);
        }
    }

    /**
     * Measures at an exact 302 px width with free height, then lays out at the measured size, so
     * child bounds can be read as they would appear on screen.
     */
    private static void layout(NineGridImageView grid) {
        grid.measure(MeasureSpec.makeMeasureSpec(302, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());
    }

    @Test
    public void gridImageCounts() {
        NineGridImageView grid = new NineGridImageView(app);
        grid.setAdapter(images(), 0);
        // Twelve pictures give nine children, because without setMaxSize the grid shows at most
        // nine.
        grid.setImagesData(moment(0, 12));
        assertEquals(9, grid.getChildCount());

        // a single picture keeps its aspect in two thirds of the width
        grid.setImagesData(moment(0, 1));
        layout(grid);
        assertEquals(1, grid.getChildCount());
        // 302 * 2 / 3 = 201.3, kept as 201; the height follows the 160 x 120 aspect, 201 * 120 /
        // 160 = 150.75, rounded to 151.
        assertEquals(201, grid.getChildAt(0).getWidth());
        assertEquals(151, grid.getChildAt(0).getHeight());

        // four pictures: 2 x 2 cells of (302 - 2 gaps of 4) / 3
        grid.setImagesData(moment(0, 4));
        layout(grid);
        // Cells are (302 - 8) / 3 = 98, so two rows are 98 + 4 + 98 = 200 high. The third child
        // starts the second row at left 0, top 98 + 4 = 102.
        assertEquals(200, grid.getMeasuredHeight());
        assertEquals(0, grid.getChildAt(2).getLeft());
        assertEquals(102, grid.getChildAt(2).getTop());

        // five: three columns
        grid.setImagesData(moment(0, 5));
        layout(grid);
        // With five pictures the third child fills the third column at 2 * (98 + 4) = 204, and the
        // fourth wraps to top 102.
        assertEquals(204, grid.getChildAt(2).getLeft());
        assertEquals(102, grid.getChildAt(3).getTop());

        // the latest-moments style: at most three, four never as 2 x 2
        grid.setMaxSize(3);
        grid.setShowStyle(1);
        grid.setImagesData(moment(0, 4));
        layout(grid);
        // Style 1 with a cap of three keeps three children in one row, so the height is a single
        // 98 px cell.
        assertEquals(3, grid.getChildCount());
        assertEquals(98, grid.getMeasuredHeight());
    }

    @Test
    public void reportFooterTakesTrimmedFreeText() throws Exception {
        Store store = StandIn.server().store();
        // The extras name the user whose feed opens; the toolbar's more button on that page opens
        // the report dialog, found as the latest dialog.
        Intent intent = new Intent(app, UserFeedActivity.class).putExtra("user_id", "u2008").putExtra("nickname", "n");
        UserFeedActivity activity = Robolectric.buildActivity(UserFeedActivity.class, intent).setup().get();
        activity.findViewById(R.id.toolbar_tv_more).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rv = dialog.findViewById(R.id.rv);
        // The free-text footer is adapter position 5; this waits until the list has bound it.
        UserFeedActivityTest.until(() -> rv.findViewHolderForAdapterPosition(5) != null);
        View footer = rv.findViewHolderForAdapterPosition(5).itemView;
        EditText edit = footer.findViewById(R.id.et);
        TextView limit = footer.findViewById(R.id.tv_limit);
        String empty = activity.getString(R.string.callkit_user_report_empty);
        int reports;
        // The report count before sending is read under the store's lock, so the new report is
        // then found at index reports.
        synchronized (store) {
            reports = store.reports.size();
        }

        footer.findViewById(R.id.other).performClick();
        assertEquals(View.VISIBLE, footer.findViewById(R.id.edit_area).getVisibility());
        // Whitespace only: the counter counts raw characters, 3 of 300, but OK rejects the text as
        // empty with a toast and keeps the dialog open, so the check runs on trimmed text.
        edit.setText("   ");
        assertEquals("3/300", limit.getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // typed, then unchecked: the text is not sent
        edit.setText("  spam bot  ");
        // "  spam bot  " counts 12 with its spaces.
        assertEquals("12/300", limit.getText().toString());
        // Unchecking hides the edit area. OK then gives a second toast and keeps the dialog open,
        // so with nothing chosen nothing is sent even though text was typed.
        footer.findViewById(R.id.other).performClick();
        assertEquals(View.GONE, footer.findViewById(R.id.edit_area).getVisibility());
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(dialog.isShowing());

        // Rechecking keeps the typed text. OK now closes the dialog, and the third toast arrives
        // once the server has answered.
        footer.findViewById(R.id.other).performClick();
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        UserFeedActivityTest.until(() -> ShadowToast.shownToastCount() == 3);
        synchronized (store) {
            // Exactly one report is stored, with trimmed content and an empty reasons array, since
            // only the free text was chosen.
            assertEquals(reports + 1, store.reports.size());
            JsonObject r = store.reports.get(reports);
            assertEquals("spam bot", r.get("content").getAsString());
            assertEquals(0, r.getAsJsonArray("reasons").size());
        }
    }

    @Test
    public void audioPlaysOneAtATime() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer shadow in creation order, so index 0 is the first clip's
        // player and index 1 the second's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String a = StandIn.server().baseUrl() + "/files/voice1.wav";
        // A query string makes a second, distinct source from the same file.
        String b = a + "?b";
        // Both sources get a 3000 ms duration and no preparation delay, so the shadow players can
        // prepare and play them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioPlayer audio = new AudioPlayer();
        audio.play(a);
        // Settling 100 ms lets the queued start run before the state is read.
        Screens.settle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        audio.play(b);
        // Starting b ends a's player at once, before any settle, and isPlaying then reports only
        // b.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertFalse(audio.isPlaying(a));
        assertTrue(audio.isPlaying(b));
        Screens.settle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        // played to its end: nothing plays
        Screens.settle(3500);
        assertFalse(audio.isPlaying(b));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
