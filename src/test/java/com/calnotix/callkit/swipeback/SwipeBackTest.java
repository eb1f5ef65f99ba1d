/*
 * Drives an account page and an order details page opened on top of it, and checks the edge swipe
 * that closes a page. The helper sends a horizontal touch sequence to the top activity and lets
 * the animation finish. A short drag must leave the details page open, back at x 0. A long drag
 * must finish it. In both cases the lower page's content view has to stay in its own window.
 */
package com.calnotix.callkit.swipeback;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.calnotix.callkit.mine.MyEarnedActivity;
import com.calnotix.callkit.mine.OrderDetailActivity;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeBackTest {

    /**
     * Sends a down at xs[0], one move per further x at 16 ms steps, and an up at the last x, all
     * at y 200, then settles 1000 ms so the spring-back or close animation ends. For example, (10,
     * 30, 50) gives down 10 at t 0, moves 30 at t 16 and 50 at t 32, and up 50 at t 48.
     */
    private static void swipe(Activity activity, float... xs) throws InterruptedException {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xs[0], 200, 0));
        for (int i = 1; i < xs.length; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, i * 16, MotionEvent.ACTION_MOVE, xs[i], 200, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(0, xs.length * 16, MotionEvent.ACTION_UP, xs[xs.length - 1], 200, 0));
        Screens.settle(1000);
    }

    /** Account page -> details: the page below is found; a short swipe springs back, a long one closes the page. */
    @Test
    public void swipeClosesPage() throws Exception {
        StandIn.start();
        MyEarnedActivity account = Robolectric.buildActivity(MyEarnedActivity.class).setup().get();
        OrderDetailActivity details = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        // Details was built second, so the stack reports the account page as the one below it.
        assertSame(account, ActivityStack.getInstance().getPreviousActivity());
        ViewGroup below = account.findViewById(android.R.id.content);
        View belowPage = below.getChildAt(0);

        // A 40 px drag is short, so the page must spring back instead of closing.
        swipe(details, 10, 30, 50);
        assertFalse(details.isFinishing());
        assertSame(below, belowPage.getParent());
        assertEquals(0f, ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0).getX(), 0f);

        // A 250 px drag is long enough to close the details page, and the lower page's view must
        // still be under its own content view afterwards.
        swipe(details, 10, 100, 200, 260);
        assertTrue(details.isFinishing());
        assertSame(below, belowPage.getParent());
    }
}
