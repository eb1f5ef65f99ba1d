/*
 * Tests the user page (`UserFeedActivity`), started with the extras the online-users feed puts in,
 * against the `Store` of `StandIn.server()`. `start()` builds the page from a store user, and
 * `open()` also waits for the first moment row. `until()` runs the looper until the server's
 * answers arrive. The moments list's row 0 is the recommended users and moments begin at row 1.
 * The tests cover the header and call button, paging, text folding and picture grids, audio and
 * video, the full-screen photo viewer's gestures, the ratings, gifts and report tabs, and the
 * event log. Every `MediaPlayer` created is collected in `players`, in creation order, so tests
 * can reach the shadow of the one a tap made.
 */
package com.calnotix.callkit.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.call.CallSession;
import com.calnotix.callkit.utils.LogCat;
import com.calnotix.callkit.widgets.PhotoView;
import com.calnotix.callkit.widgets.spannable.ExpandTextView;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.stubserver.Store;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of the user page, started as the online-users feed starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class UserFeedActivityTest {
    private Application app;
    private Store store;
    private ActivityController<UserFeedActivity> controller;
    private UserFeedActivity activity;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = StandIn.start();
        store = StandIn.server().store();
        // Registered before the page starts, so `players.get(0)` is the first player the page
        // creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Starts the page with the extras the online-users feed puts in. */
    private Store.User start(String userId) {
        Store.User u;
        synchronized (store) {
            u = store.users.get(userId);
        }
        // The same extras as the feed sends, read from the store, so the header can be compared
        // with the stored user.
        Intent intent = new Intent(app, UserFeedActivity.class).putExtra("nickname", u.nickname)
                .putExtra("avatar", u.avatar).putExtra("role_id", u.role_id).putExtra("banner", u.banner)
                .putExtra("user_no", u.user_no).putExtra("user_id", u.user_id);
        controller = Robolectric.buildActivity(UserFeedActivity.class, intent).setup();
        activity = controller.get();
        return u;
    }

    /** Starts the page and waits for the first moment under the recommended users. */
    private void open(String userId) throws Exception {
        start(userId);
        RecyclerView rv = list(R.id.rv);
        // View type 3 at position 0 is the recommended-users row. Row 1 being bound means the
        // first page of moments has been laid out.
        until(() -> rv.getAdapter().getItemViewType(0) == 3 && rv.findViewHolderForAdapterPosition(1) != null);
    }

    /** Runs the main looper until the server's answers have made the condition true (at most 30 s of looper time). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 100 ms; it returns without failing if the condition never holds,
        // leaving the assertions that follow to report it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Screens.settle(100);
        }
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    /** The view of an adapter position of a list (the moments list: row 0 lists recommended users). */
    private static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** What a pull-down calls once its spinner has run (the spinner's view animation does not end here). */
    private void pullToRefresh() throws Exception {
        // The refresh listener is read from `SwipeRefreshLayout`'s private field and called
        // directly.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(activity.findViewById(R.id.refresh))).onRefresh();
    }

    @Test
    public void headerWithBriefInfoAndCallButton() throws Exception {
        Store.User u = start("u2004");
        assertEquals(u.nickname, text(R.id.toolbar_tv_title));
        assertEquals(u.nickname, text(R.id.tv_nickname));
        assertEquals(activity.getString(R.string.callkit_lailiao_id, u.user_no), text(R.id.tv_user_no));
        // gender and call state come with the brief info only
        until(() -> activity.findViewById(R.id.tv_call_state).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_gender).getVisibility());
        assertEquals(activity.getString(R.string.callkit_call_state_living), text(R.id.tv_call_state));

        // The guest is kept and restored in `finally`, along with ending any session the call
        // created, so later tests start as a guest.
        UserInfo guest = UserInfo.MINE;
        synchronized (store) {
            store.users.get("u1000").balance = 1000; // enough for the call
        }
        UserInfo.MINE = new UserInfo("u1000", "cred-u1000");
        UserInfo.MINE.user_no = "100100";
        try {
            activity.findViewById(R.id.call).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The call button shows a progress dialog until the server answers; its closing means
            // the session exists.
            until(() -> !progress.isShowing());
            assertTrue(CallManager.getCurrentSession().getChannelName().startsWith("u1000_u2004_"));
        } finally {
            CallSession session = CallManager.getCurrentSession();
            if (session != null) {
                session.end();
                Screens.settle(500);
            }
            UserInfo.MINE = guest;
        }
    }

    @Test
    public void momentsPageByCreateTimeAndRefresh() throws Exception {
        Store.User u = new Store.User();
        u.user_id = "u7001";
        u.nickname = "pager";
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 25; i++) {
            Store.Moment m = new Store.Moment();
            m.user_id = u.user_id;
            m.content = "p" + i;
            // Each moment is one minute older than the one before: p0 at t0, p24 at t0 minus 24
            // minutes.
            m.create_time = t0 - i * 60000L;
            u.moments.add(m);
        }
        synchronized (store) {
            store.users.put(u.user_id, u);
        }
        try {
            open(u.user_id);
            RecyclerView rv = list(R.id.rv);
            // recommended users, a page of 20, the footer
            until(() -> rv.getAdapter().getItemCount() == 22);
            assertEquals(22, rv.getAdapter().getItemCount());
            // the next page starts after the last moment's create_time
            rv.scrollBy(0, 100000);
            // The second page holds the 5 remaining moments: 22 + 5 = 27.
            until(() -> rv.getAdapter().getItemCount() == 27);
            rv.scrollBy(0, 100000);
            String end = activity.getString(R.string.no_more_data);
            // A third load finds nothing, so the footer at position 26 shows `no_more_data`. Row
            // 25 is the oldest moment, p24.
            until(() -> rv.findViewHolderForAdapterPosition(26) != null && end.equals(text(row(rv, 26), R.id.wrap_footer_text)));
            assertEquals(end, text(row(rv, 26), R.id.wrap_footer_text));
            assertEquals("p24", text(row(rv, 25), R.id.tv_content));

            rv.scrollToPosition(0);
            pullToRefresh();
            // A refresh replaces the paged list with the first page again, so the count returns to
            // 22 and row 1 is the newest moment, p0.
            until(() -> rv.getAdapter().getItemCount() == 22);
            Screens.settle(300);
            assertEquals(22, rv.getAdapter().getItemCount());
            assertEquals("p0", text(row(rv, 1), R.id.tv_content));
        } finally {
            synchronized (store) {
                store.users.remove(u.user_id);
            }
        }
    }

    @Test
    public void momentsFoldTextAndShowPictureGrids() throws Exception {
        open("u2001");
        RecyclerView rv = list(R.id.rv);
        ExpandTextView content = row(rv, 1).findViewById(R.id.tv_content);
        // A tap switches the content between 4 lines and no limit, and another tap folds it back.
        assertEquals(4, content.getMaxLines());
        content.performClick();
        assertEquals(Integer.MAX_VALUE, content.getMaxLines());
        content.performClick();
        assertEquals(4, content.getMaxLines());
        assertEquals(3, ((ViewGroup) row(rv, 1).findViewById(R.id.miv_images)).getChildCount());
        assertEquals(1, ((ViewGroup) row(rv, 3).findViewById(R.id.miv_images)).getChildCount());
        assertEquals(View.VISIBLE, row(rv, 2).findViewById(R.id.frame_audio).getVisibility());
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.frame_audio).getVisibility());
    }

    @Test
    public void audioPlaysAndStopsOnTap() throws Exception {
        String url = StandIn.server().baseUrl() + "/files/voice1.wav";
        // A duration of 3000 ms is registered for the URL so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        open("u2001");
        View audio = row(list(R.id.rv), 2).findViewById(R.id.frame_audio);
        audio.performClick();
        Screens.settle(300);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        audio.performClick();
        // A tap while playing releases the player, leaving it in `END` rather than paused.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // The next player that loads this URL throws, and the page shows the play-error toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("gone"));
        audio.performClick();
        Screens.settle(200);
        assertEquals(activity.getString(R.string.callkit_user_play_error), ShadowToast.getTextOfLatestToast());
    }

    /** Tells the surface's callbacks that it went away, if gone, and then that it is there. */
    private static void surface(ShadowSurfaceView.FakeSurfaceHolder holder, boolean gone) {
        // Iterates a copy, so a callback that changes the holder's list while it runs does not
        // break the loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            if (gone) {
                c.surfaceDestroyed(holder);
            }
            c.surfaceCreated(holder);
        }
    }

    @Test
    public void videoStopsWithThePagePlaysAgainAndEnds() throws Exception {
        String url = StandIn.server().baseUrl() + "/files/clip1.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        open("u2002");
        View item = row(list(R.id.rv), 1);
        item.findViewById(R.id.sdv_cover).performClick();
        Screens.settle(500);
        // Set only after the cover tap, because that tap is what creates `players.get(0)`.
        players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device
        SurfaceView surface = item.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        surface(holder, false);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Pausing and stopping the page stops the player.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());

        // the page and its surface come back: the video plays again; so it does on a tap after a stop
        controller.restart().resume();
        // Destroying and recreating the surface after the page resumes starts the video again.
        surface(holder, true);
        Screens.settle(200);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        controller.pause().stop().restart().resume();
        item.findViewById(R.id.sdv_cover).performClick();
        Screens.settle(200);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // played to its end, it gives way to the cover
        Screens.settle(10500);
        assertEquals(View.GONE, ((View) surface.getParent()).getVisibility());
    }

    /** Sends the photo one event of pointers given as id, x pairs (all at y 600), t ms after the first. */
    private static void touch(View v, long t, int action, int... idX) {
        // `idX` holds id, x pairs, so 2k ints make k pointers. The down time is fixed and the
        // event time is offset by `t`, which is how double-tap timing is measured.
        int n = idX.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = idX[2 * i];
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = idX[2 * i + 1];
            pc[i].y = 600;
        }
        long t0 = 100000;
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static float matrix(PhotoView photo, int index) {
        float[] values = new float[9];
        // Fills the nine values of the photo's display matrix and returns one by its index, such
        // as `MSCALE_X`.
        photo.getDisplayMatrix().getValues(values);
        return values[index];
    }

    @Test
    public void picturesFullScreenZoomPanAndPage() throws Exception {
        open("u2001");
        ViewGroup grid = row(list(R.id.rv), 1).findViewById(R.id.miv_images);
        grid.getChildAt(1).performClick();
        Screens.settle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = dialog.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // Tapping the second picture opens the pager at index 1, shown as picture 2 of 3.
        assertEquals(activity.getString(R.string.callkit_user_photo_index, 2, 3), text(dialog.getWindow().getDecorView(), R.id.tv_index));
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one on screen.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = pager.getChildAt(i);
            }
        }
        PhotoView photo = page.findViewById(R.id.photo_view);

        // double tap: 1.75 around the centre of the 320 px wide view
        touch(photo, 0, MotionEvent.ACTION_DOWN, 0, 160);
        touch(photo, 50, MotionEvent.ACTION_UP, 0, 160);
        touch(photo, 150, MotionEvent.ACTION_DOWN, 0, 160);
        touch(photo, 200, MotionEvent.ACTION_UP, 0, 160);
        assertEquals(1.75f, matrix(photo, Matrix.MSCALE_X), 0.001f);
        // Scaling by 1.75 about x 160 moves the left edge to 160 - 1.75 × 160 = -120.
        assertEquals(-120f, matrix(photo, Matrix.MTRANS_X), 0.5f);

        // fingers 0 and 1 down, 0 lifts and comes back, then 1 (index 1) lifts: finger 0 pans 30 px twice
        touch(photo, 1000, MotionEvent.ACTION_DOWN, 0, 100);
        // `1 << 8` puts pointer index 1 in the action's index bits. Finger 0 lifting and returning
        // checks that the pan keeps following it by id.
        touch(photo, 1010, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 0, 100, 1, 300);
        touch(photo, 1020, MotionEvent.ACTION_POINTER_UP, 0, 100, 1, 300);
        touch(photo, 1030, MotionEvent.ACTION_POINTER_DOWN, 0, 100, 1, 300);
        touch(photo, 1040, MotionEvent.ACTION_POINTER_UP | 1 << 8, 0, 100, 1, 300);
        touch(photo, 2000, MotionEvent.ACTION_MOVE, 0, 130);
        touch(photo, 3000, MotionEvent.ACTION_MOVE, 0, 160);
        touch(photo, 4000, MotionEvent.ACTION_UP, 0, 160);
        // Two moves of 30 px shift -120 to -60.
        assertEquals(-60f, matrix(photo, Matrix.MTRANS_X), 0.5f);

        // pinch: the span grows from 240 to 300 px
        touch(photo, 5000, MotionEvent.ACTION_DOWN, 0, 60);
        touch(photo, 5010, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 0, 60, 1, 260);
        touch(photo, 5020, MotionEvent.ACTION_MOVE, 0, 40, 1, 280);
        touch(photo, 5030, MotionEvent.ACTION_MOVE, 0, 10, 1, 310);
        touch(photo, 5040, MotionEvent.ACTION_POINTER_UP | 1 << 8, 0, 10, 1, 310);
        touch(photo, 5050, MotionEvent.ACTION_UP, 0, 10);
        // The span grows from 240 to 300, a factor of 1.25, which multiplies the 1.75 from the
        // double tap.
        assertEquals(1.75f * 1.25f, matrix(photo, Matrix.MSCALE_X), 0.001f);

        // paging a quarter page to the left shrinks the page and shifts its photo
        pager.beginFakeDrag();
        pager.fakeDragBy(-80);
        // 80 px is a quarter of the 320 px page, so the page shrinks by 0.03 × 0.25 and the photo
        // shifts by 0.4 × 80 = 32 px.
        assertEquals(1 - 0.03f * 0.25f, page.getScaleX(), 0.001f);
        assertEquals(0.4f * 80, photo.getTranslationX(), 0.5f);
        pager.endFakeDrag();
        Screens.settle(1000);

        // a single tap closes the pictures
        touch(photo, 9000, MotionEvent.ACTION_DOWN, 0, 160);
        touch(photo, 9050, MotionEvent.ACTION_UP, 0, 160);
        // The settle outlasts the double-tap wait, so the lone tap counts as a single tap.
        Screens.settle(500);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void ratingsOthersGave() throws Exception {
        open("u2001");
        activity.findViewById(R.id.tab_ratings).performClick();
        RecyclerView ratings = list(R.id.rv_ratings);
        until(() -> ratings.findViewHolderForAdapterPosition(1) != null);
        // Two ratings and one more row. The second rating has no text, so it shows the no-comment
        // string with its 4 stars.
        assertEquals(3, ratings.getAdapter().getItemCount());
        assertEquals("聊得很开心", text(row(ratings, 0), R.id.tv_content));
        assertEquals(activity.getString(R.string.callkit_no_evaluate), text(row(ratings, 1), R.id.tv_content));
        assertEquals(4f, ((RatingBar) row(ratings, 1).findViewById(R.id.rating)).getRating(), 0f);
    }

    @Test
    public void giftsReceived() throws Exception {
        open("u2001");
        activity.findViewById(R.id.tab_gifts).performClick();
        RecyclerView gifts = list(R.id.rv_gifts);
        until(() -> gifts.findViewHolderForAdapterPosition(1) != null);
        // The gifts tab hides the moments' refresh layout.
        assertEquals(View.GONE, activity.findViewById(R.id.refresh).getVisibility());
        assertEquals("玫瑰", text(row(gifts, 0), R.id.tv_desc));
        assertEquals("3", text(row(gifts, 0), R.id.tv_count));
        assertEquals("星星", text(row(gifts, 1), R.id.tv_desc));
        assertEquals("1", text(row(gifts, 1), R.id.tv_count));
    }

    @Test
    public void reportSendsTheChosenReasons() throws Exception {
        open("u2003");
        activity.findViewById(R.id.toolbar_tv_more).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rv = dialog.findViewById(R.id.rv);
        // the reasons, then the footer
        until(() -> rv.findViewHolderForAdapterPosition(5) != null);
        // Five reasons plus the footer. Row 1 is the reason the server records as `ad`.
        assertEquals(6, rv.getAdapter().getItemCount());
        row(rv, 1).performClick();
        dialog.findViewById(R.id.ok).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.callkit_user_report_success), ShadowToast.getTextOfLatestToast());
        synchronized (store) {
            JsonObject r = store.reports.get(store.reports.size() - 1);
            assertEquals("u2003", r.get("userId").getAsString());
            assertEquals("[\"ad\"]", r.get("reasons").toString());
        }
    }

    @Test
    public void trackerReportsRefreshLoadMorePictureAndAudio() throws Exception {
        String url = StandIn.server().baseUrl() + "/files/voice1.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Debug level lets `EventLogger`'s messages reach `ShadowLog`; the old level is put back
        // in `finally`.
        int level = LogCat.sLogLevel;
        LogCat.sLogLevel = LogCat.LOG_DEBUG;
        try {
            open("u2001");
            RecyclerView rv = list(R.id.rv);
            ((ViewGroup) row(rv, 1).findViewById(R.id.miv_images)).getChildAt(0).performClick();
            ShadowDialog.getLatestDialog().dismiss();
            row(rv, 2).findViewById(R.id.frame_audio).performClick();
            row(rv, 2).findViewById(R.id.frame_audio).performClick();
            pullToRefresh();
            List<String> events = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
                // Only the user-page events and the picture and audio events are kept. The first
                // five must appear in the order the actions above caused them.
                if (item.msg.startsWith("sdk_user_") || item.msg.contains("_picture") || item.msg.contains("_audio")) {
                    events.add(item.msg);
                }
            }
            assertEquals("[sdk_user_more, sdk_click_picture, sdk_play_audio, sdk_stop_audio, sdk_user_ptrd]", events.subList(0, 5).toString());
        } finally {
            LogCat.sLogLevel = level;
        }
    }
}
