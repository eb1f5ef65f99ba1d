/*
 * Tests LabelActivity, a tag page with a latest and a hottest list in a view pager under a
 * collapsing header. They cover loading, paging to the end, pull-to-refresh, the header fade, a
 * tap into details, and the same behaviour after recreation. The shared helpers find a page by its
 * pager tag, read an item by scrolling to it, synthesize touch drags, and poll until a condition
 * holds. AccountTest also uses until().
 */
package com.calnotix.livewp.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.WrapAdapter;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.livewp.video.VideoInfoActivity;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LabelPageTest {

    /** A tag's latest and hottest pages, load more to the end, pull to refresh, the header fade. */
    @Test
    public void tagPage() throws Exception {
        // StandIn.start returns the application, which serves as the intent's context.
        Intent intent = new Intent(StandIn.start(), LabelActivity.class).putExtra("id", "治愈");
        try (ActivityController<LabelActivity> c = Robolectric.buildActivity(LabelActivity.class, intent).setup()) {
            LabelActivity a = c.get();
            RecyclerView latest = page(a, 0), hottest = page(a, 1);
            // Both pages load on their own, so the test waits for both before reading.
            until(() -> latest.getAdapter().getItemCount() > 0 && hottest.getAdapter().getItemCount() > 0);
            // 11 walls carry the tag (two of them pictures); pages of 10 plus the footer row
            assertEquals(11, latest.getAdapter().getItemCount());
            assertEquals("w01", item(latest, 0).id);
            assertEquals("w09", item(hottest, 0).id);
            // Selecting hottest and then latest again leaves the latest page in front for paging.
            a.findViewById(R.id.hotest).performClick();
            assertTrue(a.findViewById(R.id.hotest).isSelected());
            a.findViewById(R.id.latest).performClick();

            // Position 10 is the footer. Showing it loads the next page, which adds the 11th wall:
            // 12 rows, with w26 last at 10.
            latest.scrollToPosition(10);
            until(() -> latest.getAdapter().getItemCount() > 11);
            assertEquals(12, latest.getAdapter().getItemCount());
            assertEquals("w26", item(latest, 10).id);
            // The footer is now at 11. Reaching it finds nothing more.
            latest.scrollToPosition(11);
            until(() -> !((WrapAdapter) latest.getAdapter()).canLoadMore());
            assertFalse(((WrapAdapter) latest.getAdapter()).canLoadMore());

            // pull down at the top: back to the first page, paging open again
            latest.scrollToPosition(0);
            Screens.settle(200);
            SwipeRefreshLayout swipe = pull(a);
            assertEquals(11, latest.getAdapter().getItemCount());
            assertTrue(((WrapAdapter) latest.getAdapter()).canLoadMore());

            // dragging the header up by half its height fades the big title half out
            View title = a.findViewById(R.id.tag_title);
            // With a 200 px header, half is 100. drag(…, 200, -40) goes down at 200, moves to 140,
            // then to 100, so the finger travels up exactly half the header height.
            int half = ((View) title.getParent()).getHeight() / 2;
            // (no child takes a touch on the header, so it follows the finger from the down on)
            drag(a.findViewById(R.id.scrollView), 200, 60 - half);
            // The tolerance of 0.02 absorbs pixel rounding in the alpha.
            assertEquals(0.5f, title.getAlpha(), 0.02f);
            assertEquals(0.5f, a.findViewById(R.id.toolbar).getAlpha(), 0.02f);

            assertEquals("w03", item(latest, 1).id);
            latest.findViewHolderForAdapterPosition(1).itemView.performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(VideoInfoActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1, next.getIntExtra("index", -1));
        }
    }

    /** Turned, the activity is built anew with the pages the pager restores: header scroll and refresh use them. */
    @Test
    public void tagPageRecreated() throws Exception {
        Intent intent = new Intent(StandIn.start(), LabelActivity.class).putExtra("id", "治愈");
        try (ActivityController<LabelActivity> c = Robolectric.buildActivity(LabelActivity.class, intent).setup()) {
            // recreate destroys the activity and builds a new one whose pager restores the old
            // page fragments.
            c.recreate();
            LabelActivity a = c.get();
            RecyclerView latest = page(a, 0);
            until(() -> latest.getAdapter().getItemCount() > 0);
            // The header must scroll with the restored page, not a new one.
            assertSame(latest, a.getScrollableView());
            pull(a);
            assertEquals(11, latest.getAdapter().getItemCount());
        }
    }

    /** Pulls down to refresh and waits for the reply. */
    static SwipeRefreshLayout pull(LabelActivity a) throws Exception {
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe);
        // Starts at 300 and moves down past the 60 px step to 960.
        drag(swipe, 300, 600);
        // Robolectric draws no frames, so the spinner's legacy animation never ends by itself
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(swipe.getChildAt(1)); // the spinner
        until(() -> !swipe.isRefreshing());
        return swipe;
    }

    /** Settles until the condition holds, at most 10 s: the stand-in server answers on other threads. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times at 100 ms. On timeout it returns quietly, and the assertions
        // that follow report the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Screens.settle(100);
        }
    }

    static RecyclerView page(LabelActivity a, int i) {
        // "android:switcher:<pager id>:<i>" is the tag the pager adapter gives page i, and that
        // page's view is the RecyclerView itself.
        return (RecyclerView) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i).getView();
    }

    @SuppressWarnings("unchecked")
    static FeedInfo item(RecyclerView list, int position) throws InterruptedException {
        // Scrolling and settling first makes sure the holder exists before it is cast.
        list.scrollToPosition(position);
        Screens.settle(100);
        return ((ItemViewHolder<FeedInfo>) list.findViewHolderForAdapterPosition(position)).data;
    }

    /** A finger down at y0, past the touch slop, then dy further, and up. */
    static void drag(View v, float y0, float dy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // x is the view's centre. The first move goes 60 px in the direction of dy to pass the
        // touch slop, then dy further. For example, y0 300 and dy 600 give moves to 360 and 960.
        float x = v.getWidth() / 2f, mid = y0 + Math.signum(dy) * 60, y1 = mid + dy;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, mid, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y1, 0));
        Screens.settle(300);
    }
}
