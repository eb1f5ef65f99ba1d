/*
 * Covers the home pager's "fine" page of channel cards. The first test checks the four cards,
 * opening one cover, and the "more" button switching the pager to that channel. The second test
 * checks that the list is refilled when its view is destroyed while the first load is still
 * waiting, and again when the home fragment is detached and attached.
 */
package com.calnotix.livewp.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.main.MainActivity;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.livewp.video.VideoInfoActivity;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FineListTest {

    /** The "fine" page: channel cards, a cover opens its detail page, "more" jumps to the channel. */
    @Test
    public void fineList() throws Exception {
        StandIn.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle(2000);
        ViewPager pager = main.findViewById(R.id.remote_list);
        // The pager opens on item 1, the fine page.
        assertEquals(1, pager.getCurrentItem());
        RecyclerView list = main.findViewById(R.id.fine_list);
        // scenery 9 covers, anime 6, pets 5, city 3
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 0 is the scenery card, and its name is checked against the channel title.
        FineAdapter.ChannelHolder card = (FineAdapter.ChannelHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("风景", card.name.getText().toString());
        assertEquals(9, card.images.length);

        // A single cover opens the detail page with just that wallpaper, at index 0, and the
        // wallpaper carries its own video entry with the same id.
        card.images[4].performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), next.getComponent().getClassName());
        List<FeedInfo> passed = next.getParcelableArrayListExtra("video");
        assertEquals(1, passed.size());
        assertEquals("w20", passed.get(0).id);
        assertEquals("w20", passed.get(0).video.id);
        assertEquals(0, next.getIntExtra("index", -1));
        assertEquals("scenery", next.getStringExtra("page"));

        // Row 1 may not be laid out yet, and findViewHolderForAdapterPosition returns null until
        // it is.
        list.scrollToPosition(1);
        Screens.settle(100);
        card = (FineAdapter.ChannelHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(6, card.images.length);
        card.itemView.findViewById(R.id.video_more).performClick();
        Screens.settle(1500);
        // "more" only moves the pager to the anime page. No activity is started.
        assertEquals("动漫", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The page's view goes while its first load waits, or the home page's view is built anew: the list comes back. */
    @Test
    public void fineListComesBack() throws Exception {
        StandIn.start();
        // A never-advanced TestScheduler keeps the first load pending while the page's view is
        // destroyed.
        RxJavaPlugins.setIoSchedulerHandler(s -> new TestScheduler()); // requests wait
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle(500);
        ViewPager pager = main.findViewById(R.id.remote_list);
        pager.setCurrentItem(3, false); // two pages away: the fine page's view is destroyed
        Screens.settle(500);
        assertNull(main.findViewById(R.id.fine_list));
        // Passing null restores the default IO scheduler, so the load made on coming back
        // completes.
        RxJavaPlugins.setIoSchedulerHandler(null);
        pager.setCurrentItem(1, false);
        Screens.settle(2000);
        assertEquals(4, main.<RecyclerView>findViewById(R.id.fine_list).getAdapter().getItemCount());

        FragmentManager fm = main.getSupportFragmentManager();
        Fragment home = fm.findFragmentByTag("fragment:main");
        // commitNow runs each transaction at once. Detaching and attaching rebuilds the home
        // fragment's whole view tree.
        fm.beginTransaction().detach(home).commitNow();
        fm.beginTransaction().attach(home).commitNow();
        Screens.settle(500);
        assertEquals(4, main.<RecyclerView>findViewById(R.id.fine_list).getAdapter().getItemCount());
    }
}
