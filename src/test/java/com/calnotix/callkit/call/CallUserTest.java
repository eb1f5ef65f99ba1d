/*
 * Plays one call from the caller's side, from the user page's call button to the rating screen.
 * The callee's app is played through `send()` on the `callee` handle, one signalling code at a
 * time. Each step checks three things: the state of `CallManager`'s current session, what u1000
 * sent into `inbox`, and the records in the server's `Store`. The steps must run in this order,
 * since each one relies on the session state the previous one left. Every read or write of
 * `store()` holds its monitor, as the other tests do.
 */
package com.calnotix.callkit.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;

import com.calnotix.callkit.R;
import com.calnotix.callkit.base.WebEmbedActivity;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.call.view.WaitFragment;
import com.calnotix.callkit.feed.UserFeedActivity;
import com.calnotix.callkit.message.CallMessage;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.livewp.testing.Screens;

import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The user page's call button, ring back, accept, billing, the peer's hang-up, the rating. */
@RunWith(RobolectricTestRunner.class)
public class CallUserTest extends CallTests {

    @Test
    public void callsUserFromTheUserPage() throws Exception {
        login("u1000", "cred-u1000");
        Intent page = new Intent().putExtra("user_id", "u2001").putExtra("user_no", "200101").putExtra("nickname", "晴天");
        UserFeedActivity feed = open(UserFeedActivity.class, page.setClass(RuntimeEnvironment.getApplication(), UserFeedActivity.class));
        // `callee` is the handle through which `send()` delivers u2001's signalling to u1000's
        // client.
        RongIMClient.Peer callee = peer("u2001");

        // a short balance: the 101 event answers 50003 and recharge is offered
        synchronized (store()) {
            store().users.get("u1000").balance = 5;
        }
        feed.findViewById(R.id.call).performClick();
        Screens.settle(1000);
        // The latest dialog is the recharge offer; its positive button opens `WebEmbedActivity`,
        // and no session is left behind.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(100);
        assertEquals(WebEmbedActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(null, CallManager.getCurrentSession());

        // With 1000 the balance check passes; the accept step below charges 20, leaving 980.
        synchronized (store()) {
            store().users.get("u1000").balance = 1000;
        }
        feed.findViewById(R.id.call).performClick();
        Screens.settle(1000);
        BaseCallSession session = (BaseCallSession) CallManager.getCurrentSession();
        // `inbox` holds what u1000 sent, oldest first, so index 0 is the invite; its `details`
        // carry the caller's `PeerInfo` as JSON.
        CommandMessage invite = (CommandMessage) inbox.get(0);
        assertEquals("CHANNEL_INVITE", invite.code);
        assertEquals(session.getChannelName(), invite.channel);
        PeerInfo caller = JsonUtils.fromJson(invite.details, PeerInfo.class);
        assertEquals("u1000", caller.userId);
        assertEquals("NORMAL", caller.callType);
        CallActivity call = open(CallActivity.class, nextStarted());
        WaitFragment wait = (WaitFragment) call.getSupportFragmentManager().findFragmentById(R.id.call_container);
        // The caller's waiting screen has no accept button; only the callee can answer.
        assertEquals(View.GONE, wait.getView().findViewById(R.id.accept).getVisibility());

        // the callee's app answers the invite: ring back
        send(callee, "u2001", "INVITE_RECEIVE", session.getChannelName(), "");
        // `INVITE_RECEIVE` then `INVITE_RESPOND` brings the session to `RINGING`, and its media
        // player is loaded with the `call_wait` tone.
        send(callee, "u2001", "INVITE_RESPOND", session.getChannelName(), "");
        assertEquals(CallState.RINGING, session.getState());
        assertEquals(tone("call_wait"), shadowOf(session.mediaPlayer).getDataSource());

        // accepted: in call, billing started on the server
        send(callee, "u2001", "INVITE_ACCEPT", session.getChannelName(), "");
        // The settle lets the server answer the start of billing before the fragment and balances
        // are checked.
        Screens.settle(1000);
        assertTrue(call.getSupportFragmentManager().findFragmentById(R.id.call_container) instanceof CallActivity.InCallFragment);
        assertEquals(CallState.BILLING, session.getState());
        synchronized (store()) {
            assertTrue(store().calls.get(session.getChannelName()).start > 0);
            // 1000 - 980 = 20 was taken when billing started, and the local `UserInfo.MINE` total
            // shows the same figure.
            assertEquals(980, store().users.get("u1000").balance);
        }
        assertEquals(980, UserInfo.MINE.total_balance);

        // the callee hangs up: the call ends here and the caller rates it
        send(callee, "u2001", "CHANNEL_LEAVE", session.getChannelName(), "");
        // `CHANNEL_LEAVE` from the peer ends the session at once: the activity finishes, no
        // session is current, and u1000's last message is a `CallMessage` with code 1002.
        assertTrue(call.isFinishing());
        assertEquals(null, CallManager.getCurrentSession());
        assertEquals(1002, ((CallMessage) inbox.get(inbox.size() - 1)).code);
        // The rating screen is the next activity started, and it is told the peer and the channel.
        Intent rating = nextStarted();
        assertEquals("u2001", rating.getStringExtra("user_id"));
        assertEquals(session.getChannelName(), rating.getStringExtra("channel"));
        synchronized (store()) {
            assertTrue(store().calls.get(session.getChannelName()).ended);
        }

        // A rating of 4 submitted here becomes the newest evaluation in the store. `remove()` both
        // reads it and takes it out of the shared store.
        VideoRatingActivity rate = open(VideoRatingActivity.class, rating);
        ((RatingBar) rate.findViewById(R.id.rating)).setRating(4);
        rate.findViewById(R.id.tv_submit).performClick();
        Screens.settle(1000);
        assertTrue(rate.isFinishing());
        synchronized (store()) {
            assertEquals(session.getChannelName(), store().evaluations.remove(store().evaluations.size() - 1).get("channel_name").getAsString());
        }
    }
}
