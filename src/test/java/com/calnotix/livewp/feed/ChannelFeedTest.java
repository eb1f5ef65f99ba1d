package com.calnotix.livewp.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.WrapAdapter;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.main.MainActivity;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.livewp.video.VideoInfoActivity;
import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelFeedTest {
    /**
     * Set inside the test before any helper uses it.
     */
    private RecyclerView list;

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /** The wallpaper ids shown, in order (the header and the footer left out). */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof ItemViewHolder && ((ItemViewHolder<?>) h).data instanceof FeedInfo) {
                ids.add(((FeedInfo) ((ItemViewHolder<?>) h).data).id);
            }
        }
        return ids;
    }

    private void scrollToEnd() throws InterruptedException {
        // The last adapter position is the footer. Bringing it into view starts the next page
        // load, and the settle gives the reply time to arrive.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Screens.settle(1500);
    }

    private String footer() {
        // findViewByPosition returns null for a row that is not laid out, so this helper is only
        // called right after scrolling to the end.
        View last = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
        return ((TextView) last.findViewById(R.id.wrap_footer_text)).getText().toString();
    }

    /** The "scenery" channel page: latest, load more to the end, hot, refresh, retry, a tap. */
    @Test
    public void channelFeed() throws Exception {
        StandIn.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle(1500);
        FeedFragment feed = null;
        // The FeedFragment is a child of the "fragment:main" home fragment. If several match, the
        // last one is kept.
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("fragment:main")
                .getChildFragmentManager().getFragments()) {
            if (f instanceof FeedFragment) feed = (FeedFragment) f;
        }
        // the page next to "fine" is built and loaded with it
        main.<android.support.v4.view.ViewPager>findViewById(R.id.remote_list).setCurrentItem(2);
        Screens.settle(1500);
        list = feed.getView().findViewById(R.id.item_list);
        WrapAdapter wrap = (WrapAdapter) list.getAdapter();
        // 11 scenery wallpapers, newest first, 10 a page
        assertEquals(12, wrap.getItemCount());
        assertEquals("w01", ids().get(0));

        // load more: the next page starts after the last one shown, then the end
        scrollToEnd();
        assertEquals(13, wrap.getItemCount());
        assertEquals("w27", ids().get(ids().size() - 1));
        scrollToEnd();
        // Scrolling to the end once everything is loaded must not load again.
        assertFalse(wrap.canLoadMore());
        assertEquals(main.getString(R.string.no_more_data), footer());

        // hot: the front card switches to the most viewed first
        feed.getView().findViewById(R.id.latest).performClick();
        Screens.settle(1500);
        list.scrollToPosition(0);
        Screens.settle(100);
        assertEquals("w09", ids().get(0));
        assertTrue(wrap.canLoadMore());
        scrollToEnd();
        // The hot order also ends at 11 wallpapers, 13 rows.
        assertEquals(13, wrap.getItemCount());
        assertEquals("w01", ids().get(ids().size() - 1)); // the least viewed

        // refresh: back to the first page
        list.scrollToPosition(0);
        Screens.settle(100);
        // (Robolectric does not end the spinner's view animation that calls the listener after a pull)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feed.getView().findViewById(R.id.swipe))).onRefresh();
        Screens.settle(1500);
        assertEquals(12, wrap.getItemCount());

        // a failed load more offers a retry in the footer
        RxJavaPlugins.setOnObservableAssembly(o -> o.getClass().getName().startsWith("retrofit2")
                ? Observable.error(new IOException("offline")) : o);
        scrollToEnd();
        assertFalse(wrap.canLoadMore());
        assertEquals(main.getString(R.string.callkit_wrap_load_error), footer());
        // The hook is removed before the footer is clicked, so the retry reaches the server and
        // brings back the 13 rows.
        RxJavaPlugins.reset();
        list.getLayoutManager().findViewByPosition(wrap.getItemCount() - 1).performClick();
        Screens.settle(1500);
        assertEquals(13, wrap.getItemCount());

        // a tap opens the detail pager at that wallpaper
        list.scrollToPosition(0);
        Screens.settle(100);
        // Adapter position 3 is the third wallpaper after the header, so the detail pager opens at
        // index 2 with all 11 loaded wallpapers.
        list.getLayoutManager().findViewByPosition(3).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("index", -1));
        assertEquals("scenery", next.getStringExtra("page"));
        List<FeedInfo> passed = next.getParcelableArrayListExtra("video");
        assertEquals(11, passed.size());
        assertEquals(ids().get(2), passed.get(2).id);
    }
}
