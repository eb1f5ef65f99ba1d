/*
 * Drives the kit's public entry calls against the server started through StandIn, and checks both
 * the callback result and the server's Store. Result keeps the value handed to onCompleted, and
 * await lets the main looper run for two seconds before reading it, so each call must finish
 * inside that window. One test walks a user through bind, fetch, two kinds of update and unbind in
 * that order, because each step relies on the server record the previous step made. The other
 * covers the online count, the latest moments and the two settings switches.
 */
package com.calnotix.callkit.api;

import static org.junit.Assert.*;

import android.app.Application;
import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.user.MomentInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.flow.CallActions;
import com.calnotix.callkit.theme.ThemeResources;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.stubserver.Store;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The kit's entry calls (after init, which StandIn.start runs as the app does) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CallKitContextTest {

    /**
     * Keeps the last value passed to onCompleted; value stays null if the call never completes.
     */
    static class Result<T> extends CallKitCallback<T> {
        T value;

        @Override
        public void onCompleted(T result) {
            value = result;
        }
    }

    /**
     * Settles pending work for 2000 ms, then returns whatever the callback stored, or null if
     * nothing arrived in time.
     */
    private static <T> T await(Result<T> r) throws InterruptedException {
        Screens.settle(2000);
        return r.value;
    }

    /** bindUser as a woman, fetchUserInfo, both updateUserInfo, unbind. */
    @Test
    public void bindFetchUpdateUnbind() throws Exception {
        Store store = StandIn.server().store();
        StandIn.start();
        String name = "ctx-" + UUID.randomUUID();
        Result<Boolean> bound = new Result<>();
        CallKitContext.bindUser(name, "13900000001", null, null, true, bound);
        assertEquals(true, await(bound));
        Store.User server;
        synchronized (store) {
            // The id that bindUser set on UserInfo.MINE is the key of the user's server record.
            server = store.users.get(UserInfo.MINE.user_id);
        }
        assertEquals(name, server.credential);
        // Passing true as the fifth bindUser argument gives gender 2 on the server.
        assertEquals(2, server.gender);
        assertFalse(UserInfo.MINE.isGuest());

        // Resets MINE to only id and name, so the fetch below must fill nickname and user_no from
        // the server.
        UserInfo.MINE = new UserInfo(server.user_id, name);
        // await reads the returned object, so this relies on fetchUserInfo returning the callback
        // it was given.
        assertEquals(true, await((Result<Boolean>) CallKitContext.fetchUserInfo(new Result<>())));
        assertEquals(name, UserInfo.MINE.nickname);
        assertEquals(server.user_no, UserInfo.MINE.user_no);

        UserInfo.MINE.nickname = "Neo";
        // The one-argument update sends the local MINE fields, here the changed nickname, and
        // reports "ok".
        assertEquals("ok", await((Result<String>) CallKitContext.updateUserInfo(new Result<>())));
        // server still refers to the Store's record object, so server-side changes show up without
        // another lookup.
        assertEquals("Neo", server.nickname);
        Result<Boolean> updated = new Result<>();
        // The three-argument form takes the avatar and nickname directly and sets both locally and
        // on the server.
        CallKitContext.updateUserInfo("avatar/neo.png", "Trinity", updated);
        assertEquals(true, await(updated));
        assertEquals("Trinity", UserInfo.MINE.nickname);
        assertEquals("avatar/neo.png", UserInfo.MINE.avatar);
        assertEquals("Trinity", server.nickname);
        assertEquals("avatar/neo.png", server.avatar);

        // bindUser left the user online on the server; unbind must clear that and turn MINE back
        // into a guest.
        assertTrue(server.online);
        CallKitContext.unbind();
        Screens.settle(2000);
        assertTrue(UserInfo.MINE.isGuest());
        assertFalse(server.online);
    }

    /** fetchOnlineUserCount, fetchOnlineUserMoments, setShareEnabled, setNightMode. */
    @Test
    public void queriesAndSettings() throws Exception {
        Store store = StandIn.server().store();
        Application app = StandIn.start();
        List<Long> moments = new ArrayList<>();
        // Counts online users and collects the create_time of each one's first moment, all under
        // the store lock.
        int online = 0;
        synchronized (store) {
            for (Store.User u : store.users.values()) {
                if (u.online) {
                    online++;
                    if (!u.moments.isEmpty()) moments.add(u.moments.get(0).create_time);
                }
            }
        }
        // Sorted newest first, to match the order the kit returns.
        moments.sort((a, b) -> Long.compare(b, a));
        Result<Integer> count = new Result<>();
        String id = UserInfo.MINE.user_id;
        UserInfo.MINE.user_id = null; // no user id yet: the request still goes out
        CallKitContext.fetchOnlineUserCount(count);
        // The count must equal the number of online users counted in the store above.
        assertEquals(Integer.valueOf(online), await(count));
        UserInfo.MINE.user_id = id;
        Result<List<MomentInfo>> latest = new Result<>();
        CallKitContext.fetchOnlineUserMoments(latest);
        List<Long> shown = new ArrayList<>();
        for (MomentInfo m : await(latest)) shown.add(m.create_time);
        // At most ten moments come back: with 14 online users who have moments, only the ten
        // latest first-moment times are compared.
        assertEquals(moments.subList(0, Math.min(10, moments.size())), shown);

        CallKitContext.setShareEnabled(true);
        // setShareEnabled is observed through CallActions.getGuestMode, which follows its value.
        assertTrue(CallActions.getGuestMode());
        CallKitContext.setShareEnabled(false);
        assertFalse(CallActions.getGuestMode());

        List<Object> events = new ArrayList<>();
        // Subscribing before the switch captures the ThemeResources object the kit posts.
        Disposable d = EventBus.source().subscribe(events::add);
        try {
            CallKitContext.setNightMode(app, true);
            Screens.settle(100);
            assertEquals(R.style.CallKitTheme_Night, ThemeResources.themeStyle);
            assertTrue(events.get(0) instanceof ThemeResources);
        } finally {
            // Runs in finally so day mode is restored even when an assertion fails, leaving the
            // default theme for later tests.
            CallKitContext.setNightMode(app, false);
            d.dispose();
        }
        assertEquals(R.style.CallKitTheme_Day, ThemeResources.themeStyle);
    }
}
