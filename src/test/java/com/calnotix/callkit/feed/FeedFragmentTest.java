/*
 * Tests the online-users feed inside `MainActivity`'s "fragment:main" as a guest, against the
 * `Store` of `StandIn.server()`. `open()` builds main, waits for loading, and keeps the feed's
 * `RecyclerView` in `rv`. The adapter always holds one extra row for the empty or footer view, so
 * a count of 1 means no users and 21 means a page of 20. `online()` computes the order the server
 * is expected to page in, and `shownNames()` reads what the list shows, so the two can be
 * compared. Users a test adds or changes in the store are put back in `finally`, because the store
 * is shared by the other tests.
 */
package com.calnotix.callkit.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.api.CallKitContext;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.mine.MyEarnedActivity;
import com.calnotix.callkit.prefs.CallKitPrefs;
import com.calnotix.callkit.theme.ThemeResources;
import com.calnotix.livewp.auth.LoginActivity;
import com.calnotix.livewp.main.MainActivity;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.stubserver.Store;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The online-users feed as MainFragment hosts it for the "smlt" channel. */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {
    private MainActivity main;
    private RecyclerView rv;

    /**
     * Uses the device id as both fields of `UserInfo`, the shape these tests treat as a guest.
     */
    private static void guest(Application app) {
        String device = CallKitPrefs.getDeviceId(app);
        UserInfo.MINE = new UserInfo(device, device);
    }

    private FeedFragment open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time let the first page request answer before the fragment is
        // searched for.
        Screens.settle(2000);
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("fragment:main")
                .getChildFragmentManager().getFragments()) {
            if (f instanceof FeedFragment) {
                rv = f.getView().findViewById(R.id.rv);
                return (FeedFragment) f;
            }
        }
        // Reached only when the main fragment hosts no `FeedFragment`.
        throw new AssertionError("no feed page");
    }

    /** Nicknames of the online users, newest first, as the server pages them. */
    private static List<String> online(Store store) {
        List<Store.User> list = new ArrayList<>();
        synchronized (store) {
            for (Store.User u : store.users.values()) if (u.online) list.add(u);
        }
        // Descending `target_time`: a user with time 113 comes before one with 100, and the user
        // with time 1 comes last.
        list.sort((a, b) -> Long.compare(b.target_time, a.target_time));
        List<String> names = new ArrayList<>();
        for (Store.User u : list) names.add(u.nickname);
        return names;
    }

    private static Store.User user(Store store, String id, long time) {
        Store.User u = new Store.User();
        // One id serves as user id, number, credential and nickname, so a nickname in the list
        // names the store key.
        u.user_id = u.user_no = u.credential = u.nickname = id;
        u.online = true;
        u.target_time = time;
        synchronized (store) {
            store.users.put(id, u);
        }
        return u;
    }

    private String text(int id) {
        return ((TextView) rv.findViewById(id)).getText().toString();
    }

    /**
     * Stops one short of the count to skip the footer row. Each position is scrolled to first so
     * its holder is bound before it is read.
     */
    private List<String> shownNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount() - 1; i++) {
            rv.scrollToPosition(i);
            Screens.settle(100);
            TextView tv = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_nickname);
            names.add(tv.getText().toString());
        }
        return names;
    }

    /** Refresh error -> empty view retry; pages of 20 by cursor; load-more error -> footer retry; the end. */
    @Test
    public void pagesAndRetries() throws Exception {
        Store store = StandIn.server().store();
        guest(StandIn.start());
        // With `target_time` 1 this user is the oldest, so it falls on the first page as long as
        // fewer than 20 other users are online.
        Store.User bad = user(store, "zz-bad", 1);
        bad.moments = null; // the server fails on any page holding it
        List<String> extra = new ArrayList<>();
        try {
            open();
            assertEquals(1, rv.getAdapter().getItemCount());
            assertEquals(main.getString(R.string.server_error_msg), text(R.id.wrap_empty_text));

            // Fourteen newer users (times 100 to 113) push the failing user out of the first 20.
            // The retry then loads a full page, giving 20 + footer = 21.
            for (int i = 0; i < 14; i++) extra.add(user(store, "zz-feed" + i, 100 + i).user_id);
            rv.findViewById(R.id.empty_view).performClick();
            Screens.settle(2000);
            assertEquals(21, rv.getAdapter().getItemCount());

            // Scrolling to the end asks for the page holding the failing user, so the footer shows
            // the load error instead of more rows.
            rv.scrollBy(0, 100000);
            Screens.settle(2000);
            assertEquals(main.getString(R.string.callkit_wrap_load_error), text(R.id.wrap_footer_text));

            synchronized (store) {
                store.users.remove("zz-bad");
            }
            // With the failing user gone, the footer click retries that same page. The next scroll
            // then finds no more, and the full list must match `online()`.
            rv.findViewById(R.id.footer_view).performClick();
            Screens.settle(2000);
            rv.scrollBy(0, 100000);
            Screens.settle(2000);
            assertEquals(main.getString(R.string.no_more_data), text(R.id.wrap_footer_text));
            assertEquals(online(store), shownNames());
        } finally {
            synchronized (store) {
                store.users.remove("zz-bad");
                for (String id : extra) store.users.remove(id);
            }
        }
    }

    /** Pull to refresh (empty, then filled), the account button for a guest and a user, the night theme. */
    @Test
    public void refreshAccountAndTheme() throws Exception {
        Store store = StandIn.server().store();
        guest(StandIn.start());
        FeedFragment feed = open();
        // `onRefresh` is called directly through the private `mListener`, since a pull gesture is
        // not driven here.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh =
                (SwipeRefreshLayout.OnRefreshListener) f.get(feed.getView().findViewById(R.id.refresh));
        List<Store.User> was = new ArrayList<>();
        // Every online user is set offline so the refresh returns nothing. `finally` restores them
        // even if the refresh throws.
        synchronized (store) {
            for (Store.User u : store.users.values()) if (u.online) was.add(u);
            for (Store.User u : was) u.online = false;
        }
        try {
            refresh.onRefresh();
            Screens.settle(2000);
        } finally {
            synchronized (store) {
                for (Store.User u : was) u.online = true;
            }
        }
        assertEquals(1, rv.getAdapter().getItemCount());
        // An empty refresh shows `no_more_data` in the empty view, not an error.
        assertEquals(main.getString(R.string.no_more_data), text(R.id.wrap_empty_text));
        refresh.onRefresh();
        Screens.settle(2000);
        // The second refresh sees all online users again, plus the footer row, with the newest
        // shown first.
        assertEquals(online(store).size() + 1, rv.getAdapter().getItemCount());
        assertEquals(online(store).get(0), ((TextView) rv.findViewById(R.id.tv_nickname)).getText().toString());

        View account = feed.getView().findViewById(R.id.account);
        account.performClick();
        // The account button follows `UserInfo.MINE`: a guest goes to login, a logged-in user to
        // `MyEarnedActivity`.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        UserInfo.MINE = new UserInfo("u1000", "cred-u1000");
        account.performClick();
        assertEquals(MyEarnedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TextView moments = rv.findViewById(R.id.tv_moments);
        int day = moments.getCurrentTextColor();
        // Night mode changes `ThemeResources.itemText3Color` and recolours the bound moments text.
        // It is switched back in `finally`, since the setting outlives the test.
        CallKitContext.setNightMode(main, true);
        Screens.settle(200);
        try {
            assertNotEquals(day, ThemeResources.itemText3Color);
            assertEquals(ThemeResources.itemText3Color, ((TextView) rv.findViewById(R.id.tv_moments)).getCurrentTextColor());
        } finally {
            CallKitContext.setNightMode(main, false);
        }
    }
}
