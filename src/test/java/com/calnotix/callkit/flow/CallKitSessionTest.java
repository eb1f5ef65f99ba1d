/*
 * Runs one session life cycle against the stub server. It binds a uniquely named user, restarts
 * the session as a new launch would, and checks that the user is restored and its info refetched.
 * It then goes online and logs out. Events posted on the kit's EventBus are collected in order and
 * checked by index, so any extra post in between would shift them. relaunch is public so that
 * other classes can restart the session the same way.
 */
package com.calnotix.callkit.flow;

import static org.junit.Assert.*;

import android.app.Application;
import com.calnotix.callkit.api.CallKitCallback;
import com.calnotix.callkit.api.CallKitContext;
import com.calnotix.callkit.bean.event.NotifyEvent;
import com.calnotix.callkit.bean.event.UserInfoEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.prefs.CallKitPrefs;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.stubserver.Store;
import io.reactivex.disposables.Disposable;
import io.rong.imlib.RongIMClient;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallKitSessionTest {

    /** A new start of the session, as at a new launch of the app (its manager is made once per process). */
    public static void relaunch(Application app) throws Exception {
        // Clearing the static sessionManager by reflection makes init build a new manager, as it
        // would in a fresh process.
        Field f = CallKitSession.class.getDeclaredField("sessionManager");
        f.setAccessible(true);
        f.set(null, null);
        CallKitSession.init(app);
    }

    /** Restores the last user, fetches its info, goes online, logs out. */
    @Test
    public void restoreFetchOnlineLogout() throws Exception {
        Store store = StandIn.server().store();
        Application app = StandIn.start();
        relaunch(app);
        // A random name makes each run a new account on the shared stub server.
        String name = "session-" + UUID.randomUUID();
        CallKitContext.bindUser(name, null, null, null, false, new CallKitCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
            }
        });
        // bindUser completes asynchronously, so settling lets it finish before MINE's id is read.
        Screens.settle(2000);
        String id = UserInfo.MINE.user_id;

        List<Object> events = new ArrayList<>();
        Disposable d = EventBus.source().subscribe(events::add);
        try {
            // Clearing MINE first shows that the relaunch restores the user from what was saved,
            // with the bound name as its credential.
            UserInfo.MINE = null;
            relaunch(app);
            assertEquals(id, UserInfo.MINE.user_id);
            assertEquals(name, UserInfo.MINE.credential);
            Screens.settle(2000);
            // The first event after relaunch is the user info fetched from the server, which
            // arrives only after settling.
            UserInfoEvent fetched = (UserInfoEvent) events.get(0);
            assertEquals(id, fetched.user.user_id);
            assertTrue(fetched.fromServer);

            CallKitSession.goOnline();
            Screens.settle(2000);
            // goOnline posts two notify events, 10009 then 10002, and the call manager then
            // reports logged in.
            assertEquals(10009, ((NotifyEvent) events.get(1)).code);
            assertEquals(10002, ((NotifyEvent) events.get(2)).code);
            assertTrue(CallManager.isLoggedIn());

            CallKitSession.logout();
            Screens.settle(2000);
            // Logout falls back to a guest whose id is the device id, also saved as the last user.
            // The server marks the old account offline, and both the call and IM connections drop.
            String device = CallKitPrefs.getDeviceId(app);
            assertEquals(device, UserInfo.MINE.user_id);
            assertTrue(UserInfo.MINE.isGuest());
            assertEquals(device, CallKitPrefs.getLastUserId(app, null));
            synchronized (store) {
                assertFalse(store.users.get(id).online);
            }
            assertFalse(CallManager.isLoggedIn());
            assertNotEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED,
                    RongIMClient.getInstance().getCurrentConnectionStatus());
        } finally {
            // Disposing ends the subscription so later events don't reach this list.
            d.dispose();
        }
    }
}
