/*
 * Logs u1000 in, then connects a second client as the same user through `peer("u1000")`. The first
 * client is then expected to be kicked off: `AlertActivity` starts, a `KickOffEvent` is recorded,
 * and the user falls back to guest and is no longer logged in. Confirming the alert opens
 * `LoginActivity` and closes the alert. `record()` is called before the second connection, so
 * `events.get(0)` is the first event that the connection caused.
 */
package com.calnotix.callkit.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.calnotix.callkit.base.AlertActivity;
import com.calnotix.callkit.bean.event.KickOffEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.livewp.auth.LoginActivity;
import com.calnotix.livewp.testing.Screens;

import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A second login of the same user elsewhere shows the kick-off alert, which logs out; re-login is offered. */
@RunWith(RobolectricTestRunner.class)
public class KickOffTest extends CallTests {

    @Test
    public void secondConnectionKicksOff() throws Exception {
        login("u1000", "cred-u1000");
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED, RongIMClient.getInstance().getCurrentConnectionStatus());
        assertTrue(CallManager.isLoggedIn());
        record();

        // The second connection uses u1000's own id, which is what triggers the kick-off; the
        // settle lets the alert's start go through.
        peer("u1000");
        Screens.settle(300);
        Intent alert = nextStarted();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        AlertActivity activity = open(AlertActivity.class, alert);
        assertTrue(events.get(0) instanceof KickOffEvent);
        // By the time the alert opens, the session is already dropped: `MINE` is a guest and
        // `CallManager` reports logged out.
        assertTrue(UserInfo.MINE.isGuest());
        assertTrue(!CallManager.isLoggedIn());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(100);
        // The positive button leads to login and finishes the alert.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
