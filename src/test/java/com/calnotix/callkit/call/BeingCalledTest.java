/*
 * Plays the callee side of a call. A second IM party sends CHANNEL_INVITE signals to the logged-in
 * user, and the tests check the session state, the ringtone and vibration, the signals sent back,
 * the call screen and the server's Store. One test runs a whole sequence: a ring, a busy refusal
 * of a second caller, a reject, then a new invite that is accepted and hung up. The other rebuilds
 * the session from a saved login to show that bringing MainActivity to the foreground reconnects
 * IM, so an invite still rings.
 */
package com.calnotix.callkit.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.ChatInfo;
import com.calnotix.callkit.flow.CallKitSessionTest;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.livewp.main.MainActivity;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;

import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An invite rings, a second invite is refused as busy, the callee rejects, then accepts and hangs up. */
@RunWith(RobolectricTestRunner.class)
public class BeingCalledTest extends CallTests {

    @Test
    public void answersAnInvite() throws Exception {
        login("u1000", "cred-u1000");
        RongIMClient.Peer caller = peer("u2002");
        // nanoTime makes the channel unique, so Store records from earlier tests are never
        // matched.
        String ch = "u2002_u1000_" + System.nanoTime();
        send(caller, "u2002", "CHANNEL_INVITE", ch, inviter("u2002", "小鹿"));
        BaseCallSession session = (BaseCallSession) CallManager.getCurrentSession();
        assertEquals(ch, session.getChannelName());
        assertEquals(CallState.RINGING, session.getState());
        // The ringtone must be the raw default1 tone registered in login, and vibration runs at
        // the same time.
        assertEquals(tone("default1"), shadowOf(session.mediaPlayer).getDataSource());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Receiving an invite makes the app answer the caller with INVITE_RECEIVE, then
        // INVITE_RESPOND.
        assertEquals("INVITE_RECEIVE INVITE_RESPOND", codes());
        // The ringing session starts CallActivity; nextStarted takes that intent, and open builds
        // the screen from it.
        CallActivity call = open(CallActivity.class, nextStarted());
        assertEquals("小鹿", ((android.widget.TextView) call.findViewById(R.id.nickname)).getText().toString());

        // busy: a second caller is refused with the reason its session reads
        RongIMClient.Peer other = peer("u2003");
        send(other, "u2003", "CHANNEL_INVITE", "u2003_u1000_1", inviter("u2003", "阿杰"));
        // The refusal to the second caller is the last message the IM party received.
        CommandMessage refusal = (CommandMessage) inbox.get(inbox.size() - 1);
        assertEquals("INVITE_REFUSE", refusal.code);
        ChatInfo reason = JsonUtils.fromJson(refusal.details, ChatInfo.class);
        // The details hold a ChatInfo of type 1 naming the refused channel with the reason
        // BUSYING, while the first session stays current.
        assertEquals(1, reason.type);
        assertEquals("u2003_u1000_1", reason.channel);
        assertEquals("BUSYING", reason.message);
        assertEquals(session, CallManager.getCurrentSession());

        // rejected: the caller hears the refusal, the server records it
        inbox.clear();
        // While the call is ringing, hangup rejects it: only INVITE_REFUSE goes out, the screen
        // finishes, the session is cleared and vibration stops.
        call.findViewById(R.id.hangup).performClick();
        Screens.settle(500);
        assertEquals("INVITE_REFUSE", codes());
        assertTrue(call.isFinishing());
        assertNull(CallManager.getCurrentSession());
        assertTrue(!shadowOf(vibrator).isVibrating());
        synchronized (store()) {
            // The server keeps refusals in order, so the last one must name this channel.
            assertEquals(ch, store().refusals.get(store().refusals.size() - 1).get("channelName").getAsString());
        }

        // invited again and accepted: in call; hanging up here ends it for the caller too
        inbox.clear();
        // A new channel name keeps the server's call entry for this attempt apart from the refused
        // one.
        ch = ch + "b";
        send(caller, "u2002", "CHANNEL_INVITE", ch, inviter("u2002", "小鹿"));
        call = open(CallActivity.class, nextStarted());
        call.findViewById(R.id.accept).performClick();
        Screens.settle(1000);
        assertEquals("INVITE_RECEIVE INVITE_RESPOND INVITE_ACCEPT", codes());
        View hangup = call.findViewById(R.id.btn_hangup);
        synchronized (store()) {
            // Accepting makes the server record a start time for the call.
            assertTrue(store().calls.get(ch).start > 0);
        }
        // btn_hangup is the in-call button, not the ringing screen's hangup. It sends
        // CHANNEL_LEAVE, and the server marks the call ended.
        hangup.performClick();
        Screens.settle(500);
        assertEquals("INVITE_RECEIVE INVITE_RESPOND INVITE_ACCEPT CHANNEL_LEAVE", codes());
        assertTrue(call.isFinishing());
        // No further screen is started once the call ends.
        assertNull(nextStarted());
        synchronized (store()) {
            assertTrue(store().calls.get(ch).ended);
        }
    }

    /** After a new start with a saved login: coming to the foreground connects IM, so an invite rings. */
    @Test
    public void restoredLoginIsCalled() throws Exception {
        // the session is made once per process: made anew here on this test's app
        Application app = StandIn.start();
        // Relaunching first builds the session on this test's application before login saves the
        // user.
        CallKitSessionTest.relaunch(app);
        login("u1000", "cred-u1000");
        // a new process: nothing connected, the session made anew restores the saved user
        RongIMClient.getInstance().logout();
        CallManager.logout();
        UserInfo.MINE = new UserInfo("", null);
        CallKitSessionTest.relaunch(app);
        assertEquals("u1000", UserInfo.MINE.user_id);
        // Opening MainActivity brings the app to the foreground, which reconnects IM; the settle
        // gives the connection time to complete.
        open(MainActivity.class, new Intent(app, MainActivity.class));
        Screens.settle(1000);

        RongIMClient.Peer caller = peer("u2002");
        send(caller, "u2002", "CHANNEL_INVITE", "u2002_u1000_r", inviter("u2002", "小鹿"));
        BaseCallSession session = (BaseCallSession) CallManager.getCurrentSession();
        assertEquals("u2002_u1000_r", session.getChannelName());
        assertEquals(CallState.RINGING, session.getState());
        assertEquals("INVITE_RECEIVE INVITE_RESPOND", codes());
    }
}
