/*
 * Drives the random call. Main's random button opens `CallActivity` on `RandomSelectFragment`,
 * which shows the day's remaining tries. Choosing female and starting moves to
 * `RandomWaitFragment` until the server picks an online woman. A caller-side `RANDOM` session then
 * dials her and the screen changes to `WaitFragment`. Hanging up while waiting, after the confirm
 * dialog, revokes the invite and returns to the choice. Two back presses are needed to close the
 * screen. `current()` reads whatever fragment fills the call container at each step.
 */
package com.calnotix.callkit.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.call.view.RandomSelectFragment;
import com.calnotix.callkit.call.view.RandomWaitFragment;
import com.calnotix.callkit.call.view.WaitFragment;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.livewp.main.MainActivity;
import com.calnotix.livewp.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed's random-call button, the choice, waiting for a match, dialling it, back to the choice. */
@RunWith(RobolectricTestRunner.class)
public class RandomCallTest extends CallTests {

    @Test
    public void matchesAndGoesBackToTheChoice() throws Exception {
        synchronized (store()) {
            // A limit of 2 is what the remaining-tries label shows.
            store().users.get("u1000").random_limit = 2;
        }
        login("u1000", "cred-u1000");
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Drains every activity main started on its own, so that the next `nextStarted()` is the
        // random call screen.
        while (nextStarted() != null) {
        }
        main.findViewById(R.id.btn_random_call).performClick();
        CallActivity call = open(CallActivity.class, nextStarted());
        assertTrue(current(call) instanceof RandomSelectFragment);
        assertEquals("今日剩余2次", ((TextView) call.findViewById(R.id.tv_rest_random)).getText().toString());

        // These users connect so they are online and can be matched; the match's gender in the
        // store must be 2.
        for (String female : new String[]{"u2001", "u2002", "u2006", "u2007"}) {
            peer(female);
        }
        call.findViewById(R.id.sel_female).performClick();
        call.findViewById(R.id.btn_start).performClick();
        // Runs the fragment change the start button queued, so the wait fragment can be checked
        // before any match arrives.
        call.getSupportFragmentManager().executePendingTransactions();
        assertTrue(current(call) instanceof RandomWaitFragment);

        // matched: a random session dials the match
        Screens.settle(1000);
        CallSession session = CallManager.getCurrentSession();
        assertEquals(CallSession.CallType.RANDOM, session.getCallType());
        assertTrue(session.isCaller());
        assertTrue(current(call) instanceof WaitFragment);
        String match = session.getPeerInfo().userId;
        synchronized (store()) {
            assertEquals(2, store().users.get(match).gender);
        }
        assertEquals(session.getChannelName(), ((CommandMessage) inbox.get(0)).channel);
        // the match's free time is the caller's, and the invite carries it to the callee
        assertEquals(60, session.getFreeDuration());
        assertEquals(60, JsonUtils.fromJson(((CommandMessage) inbox.get(0)).details, PeerInfo.class).freeDuration);

        // hang up while waiting: confirm, the match hears the revoke, the choice comes back
        call.findViewById(R.id.hangup).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok).performClick();
        Screens.settle(500);
        // `codes()` lists u1000's sent codes; only the invite and its revoke went out.
        assertEquals("CHANNEL_INVITE INVITE_REVOKE", codes());
        assertEquals(null, CallManager.getCurrentSession());
        assertTrue(current(call) instanceof RandomSelectFragment);
        assertFalse(call.isFinishing());

        // back: a prompt first, then the screen closes
        call.onBackPressed();
        // The first back press only shows the exit prompt toast; the second, made while the prompt
        // holds, finishes the screen.
        assertEquals("再按一次退出心动", ShadowToast.getTextOfLatestToast());
        assertFalse(call.isFinishing());
        call.onBackPressed();
        assertTrue(call.isFinishing());
    }

    static Fragment current(CallActivity call) {
        return call.getSupportFragmentManager().findFragmentById(R.id.call_container);
    }
}
