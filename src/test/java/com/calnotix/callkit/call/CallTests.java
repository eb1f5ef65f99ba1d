/*
 * Holds the steps every call test shares. These are starting the app and logging a user in,
 * connecting second IM parties whose received messages collect in inbox, sending signals from
 * them, recording EventBus posts and opening screens. Each helper settles the main looper after
 * acting, so a test can assert right after a call. tearDown undoes a test's setup in order: it
 * disposes the subscription, destroys opened screens, ends any live session, disconnects the
 * parties, logs out IM and CallManager and resets RxJava hooks, so no state reaches the next test.
 */
package com.calnotix.callkit.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.content.Intent;

import com.calnotix.callkit.api.CallKitCallback;
import com.calnotix.callkit.api.CallKitContext;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.stubserver.Store;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Shared steps of the call tests: the app's user logged in, a second party on the IM stand-in. */
abstract class CallTests {
    /** What the second party received. */
    final List<MessageContent> inbox = new ArrayList<>();
    /** What the app posted on EventBus since record(). */
    final List<Object> events = new ArrayList<>();
    /**
     * Kept only so tearDown can disconnect each party.
     */
    private final List<RongIMClient.Peer> peers = new ArrayList<>();
    private Disposable bus;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    static Store store() throws Exception {
        return StandIn.server().store();
    }

    /** Starts the app and logs the user in as the login screen does (fetchUserInfo, then online). */
    static void login(String id, String credential) throws Exception {
        StandIn.start();
        // Registers the two raw tones with ShadowMediaPlayer, each 1000 ms long, so sessions can
        // prepare and play them.
        ShadowMediaPlayer.addMediaInfo(tone("call_wait"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(tone("default1"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // MINE must be set before fetchUserInfo, which loads the rest of the user from the server
        // by this id.
        UserInfo.MINE = new UserInfo(id, credential);
        CallKitContext.fetchUserInfo(new CallKitCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean ok) {
            }
        });
        Screens.settle(2000);
    }

    static DataSource tone(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + name));
    }

    /** A second party under userId; what it receives from now on goes to inbox. */
    RongIMClient.Peer peer(String userId) throws Exception {
        // Messages delivered to this party are added to inbox; the callback's second argument is
        // not used.
        RongIMClient.Peer p = RongIMClient.connectPeer(userId, (m, left) -> inbox.add(m.getContent()));
        peers.add(p);
        Screens.settle(100);
        inbox.clear(); // left for it by earlier tests
        return p;
    }

    /** The kit's signal as the other app instance sends it. */
    static void send(RongIMClient.Peer from, String fromId, String code, String channel, String details) throws Exception {
        // Addressed to UserInfo.MINE.user_id, so login must have run first; the 500 ms settle lets
        // the app handle the signal before the test looks.
        from.send(UserInfo.MINE.user_id, new CommandMessage(code, channel, fromId, details));
        Screens.settle(500);
    }

    /** The invite's extra: the inviter's PeerInfo as its app sends it. */
    static String inviter(String id, String nickname) {
        PeerInfo p = new PeerInfo();
        p.userId = id;
        p.nickname = nickname;
        p.callType = "NORMAL";
        return JsonUtils.toJson(p);
    }

    /** The codes of the signals the second party received, in order. */
    String codes() {
        StringBuilder b = new StringBuilder();
        for (MessageContent m : inbox) {
            // Non-command messages appear as "call"; for example, an invite followed by a
            // CallMessage gives "CHANNEL_INVITE call".
            b.append(m instanceof CommandMessage ? ((CommandMessage) m).code : "call").append(' ');
        }
        return b.toString().trim();
    }

    void record() {
        // Collects every EventBus post from now until tearDown disposes the subscription.
        bus = EventBus.source().subscribe(events::add);
    }

    static Intent nextStarted() {
        // Takes the next intent started on the application, or null when none was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        // setup runs create, start and resume; the controller is kept so tearDown can destroy the
        // screen.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        Screens.settle(500);
        return c.get();
    }

    @After
    public void tearDown() {
        if (bus != null) {
            bus.dispose();
        }
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy(); // no screen of this test hears the next one's events
        }
        // Ends any session the test left open, so the next test starts without one.
        CallSession session = CallManager.getCurrentSession();
        if (session != null) {
            session.end();
        }
        for (RongIMClient.Peer p : peers) {
            p.disconnect();
        }
        RongIMClient.getInstance().logout();
        CallManager.logout();
        // Removes the TestScheduler hook that the timeout tests install.
        RxJavaPlugins.reset();
    }
}
