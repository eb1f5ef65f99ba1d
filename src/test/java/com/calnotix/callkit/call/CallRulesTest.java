/*
 * Checks the rules calls rest on, mostly without screens: how CallSignalController routes each
 * signal, what a caller reports when refused, the ring, invite and random-match timeouts, the
 * billing start and the gift balance checks. Timeouts use a TestScheduler installed as RxJava's
 * computation scheduler, so tick moves time forward in exact seconds and then lets the main looper
 * run. Log records every controller callback as a short string, so a whole signal sequence is
 * checked with one list comparison. The shared login, peer, send and record steps come from
 * CallTests, whose tearDown removes the scheduler hook.
 */
package com.calnotix.callkit.call;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.event.ChatStartEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.ChatInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.call.gift.GiftMenuDialog;
import com.calnotix.callkit.call.model.CallModel;
import com.calnotix.callkit.call.model.CallPeerListener;
import com.calnotix.callkit.call.model.CallSignalController;
import com.calnotix.callkit.call.model.ICallListener;
import com.calnotix.callkit.call.view.RandomSelectFragment;
import com.calnotix.callkit.message.CallMessage;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.livewp.testing.Screens;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the calls rest on: signal branches, refusals, timeouts, billing start, gift balance checks. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest extends CallTests {

    /** Records what a controller tells its session and its listener. */
    static class Log implements CallPeerListener, ICallListener {
        /**
         * Entries are appended in callback order.
         */
        final List<String> log = new ArrayList<>();
        public void onInstantMessage(String msg) { log.add("instant:" + msg); }
        public void onPeerAccepted() { log.add("accepted"); }
        public void onPeerRefused() { log.add("refused"); }
        public void onPeerEnded() { log.add("ended"); }
        public void onInviteFailed() { log.add("failed"); }
        public void onSessionClosed(CallModel model) { log.add("closed"); }
        /**
         * Records the channel and the extra, so a null extra appears as "null".
         */
        public void onInviteReceived(CallModel model, String channel, String account, String extra) {
            log.add("invite:" + channel + ":" + extra);
        }
    }

    @Test
    public void signalBranches() {
        UserInfo.MINE = new UserInfo("u1000", "u1000");
        Log log = new Log();
        CallSignalController c = new CallSignalController(log);
        // The session is with u2001 on channel ch, so signals naming other channels are checked
        // against it.
        c.startSession(log, "u2001", "ch");
        String[] signals = {"CHANNEL_JOINE ch", "INVITE_ACCEPT other", "INVITE_ACCEPT ch", "MESSAGE_INSTANT ch",
            "INVITE_RESPOND other", "INVITE_RESPOND ch", "CHANNEL_INVITE ch2", "INVITE_REFUSE ch", "INVITE_ACCEPT ch"};
        for (String s : signals) {
            c.onCommand(new CommandMessage(s.split(" ")[0], s.split(" ")[1], "u2001", "x"));
        }
        // The whole list is compared, so any change in which signals are dropped shows up. The
        // final INVITE_ACCEPT adds nothing, because INVITE_REFUSE has already closed the session.
        assertEquals("[accepted, instant:x, invite:ch:null, invite:ch2:x, instant:x, refused, closed]", log.log.toString());
        log.log.clear();
        // Each ending signal gets a fresh session. REFUSE gives refused, FAILED gives failed,
        // REVOKE and LEAVE both give ended, and every one closes the session.
        for (String code : new String[]{"INVITE_REFUSE", "INVITE_FAILED", "INVITE_REVOKE", "CHANNEL_LEAVE"}) {
            c.startSession(log, "u2001", "ch");
            c.onCommand(new CommandMessage(code, "ch", "u2001", ""));
        }
        assertEquals("[refused, closed, failed, closed, ended, closed, ended, closed]", log.log.toString());
    }

    @Test
    public void callerReadsRefusals() throws Exception {
        login("u1000", "cred-u1000");
        RongIMClient.Peer callee = peer("u2003");
        record();
        // busy: the reason comes first, the caller reports the missed call
        CallSession busy = dial("u2003");
        send(callee, "u2003", "INVITE_REFUSE", busy.getChannelName(), JsonUtils.toJson(new ChatInfo(1, busy.getChannelName(), "BUSYING")));
        assertEquals("[BUSYING]", events.toString());
        // The party saw the invite plus one non-command message, shown as "call" by codes(). That
        // CallMessage carries code 1000 here, 1001 for the plain refusal below and 1003 after the
        // timeout.
        assertEquals("CHANNEL_INVITE call", codes());
        assertEquals(1000, ((CallMessage) inbox.get(1)).code);
        assertNull(CallManager.getCurrentSession());
        // The session was already cleared by the refusal; end is still called, and must not throw.
        busy.end();
        Screens.settle(300);

        // refused while ringing back
        inbox.clear();
        events.clear();
        CallSession refused = dial("u2003");
        // INVITE_RESPOND first puts the caller into ringing back; a refusal with empty details is
        // then reported as REFUSE.
        send(callee, "u2003", "INVITE_RESPOND", refused.getChannelName(), "");
        send(callee, "u2003", "INVITE_REFUSE", refused.getChannelName(), "");
        assertEquals("[REFUSE]", events.toString());
        assertEquals(1001, ((CallMessage) inbox.get(1)).code);
        refused.end();
    }

    @Test
    public void timeouts() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler timer now runs on clock, so nothing fires until tick
        // advances it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        login("u1000", "cred-u1000");
        RongIMClient.Peer peer = peer("u2007");
        record();
        // callee: no answer in 60 s, the caller is told and refused
        send(peer, "u2007", "CHANNEL_INVITE", "t1", inviter("u2007", "可可"));
        // At 59 s nothing has been posted; the 60th second triggers the callee's ring timeout.
        tick(clock, 59);
        assertTrue(events.isEmpty());
        tick(clock, 1);
        assertEquals("[TIMEOUT]", events.toString());
        assertEquals("INVITE_RECEIVE INVITE_RESPOND MESSAGE_INSTANT INVITE_REFUSE", codes());
        // inbox.get(2) is the MESSAGE_INSTANT, whose details are a ChatInfo with message TIMEOUT.
        assertEquals("TIMEOUT", JsonUtils.fromJson(((CommandMessage) inbox.get(2)).details, ChatInfo.class).message);
        assertNull(CallManager.getCurrentSession());

        // caller: a hint at 15 s, the invite fails at 30 s, the call times out at 60 s
        inbox.clear();
        events.clear();
        CallSession normal = dial("u2007");
        // Ticks of 15, 15 and 30 s reach 15, 30 and 60 s after dialing. That gives the hint, then
        // a message with FAILED, then TIMEOUT.
        tick(clock, 15);
        tick(clock, 15);
        tick(clock, 30);
        assertEquals("[对方手机可能不在身边，建议多等一会哦, 对方暂时无法接通, FAILED, TIMEOUT]", events.toString());
        assertEquals(1003, ((CallMessage) inbox.get(1)).code);
        normal.end();

        // random: the next one after 20 s, back to the choice
        PeerInfo match = JsonUtils.fromJson(inviter("u2007", "可可"), PeerInfo.class);
        // A random match shows a countdown from 20 in the prompt. After 20 s with no answer the
        // screen returns to RandomSelectFragment and the session is dropped.
        CallManager.dial(match, CallSession.CallType.RANDOM);
        CallActivity call = open(CallActivity.class, new Intent(RuntimeEnvironment.getApplication(), CallActivity.class));
        assertEquals("正在为你匹配…20", ((TextView) call.findViewById(R.id.prompt)).getText().toString());
        tick(clock, 20);
        assertTrue(RandomCallTest.current(call) instanceof RandomSelectFragment);
        assertNull(CallManager.getCurrentSession());
    }

    /** The ring timer (60 s) and the invite timer (30 s) fire on a timer thread; their work runs on the main thread. */
    @Test
    public void timersCallBackOnMain() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Here the clock is advanced on a separate thread, so the callbacks must move back to the
        // main looper themselves.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        login("u1000", "cred-u1000");
        List<String> seen = new ArrayList<>();
        Log log = new Log() {
            @Override public void onInviteFailed() { seen.add("failed:" + onMain()); }
        };
        CallSignalController ring = new CallSignalController(log) {
            // Overriding sendInstantMessage captures the ring timeout, which the callee session
            // reports through its controller.
            @Override public void sendInstantMessage(String message) { seen.add("timeout:" + onMain()); }
        };
        // Constructing the session alone starts its 60 s ring timer; the instance is not kept.
        new BaseCallSession(RuntimeEnvironment.getApplication(), ring, "m" + System.nanoTime(),
                JsonUtils.fromJson(inviter("u2001", "晴天"), PeerInfo.class), JsonUtils.fromJson(inviter("u1000", "me"), PeerInfo.class), CallSession.CallType.NORMAL);
        CallSignalController invite = new CallSignalController(log);
        invite.startSession(log, "u2001", "ch");
        // inviteUser starts the 30 s invite timer on the second controller.
        invite.inviteUser("x");
        Screens.settle(100);
        // Advancing 60 s on another thread fires both timers there. failed is recorded first
        // because its timer is due earlier, and both must report running on main.
        Thread timer = new Thread(() -> clock.advanceTimeBy(60, SECONDS));
        timer.start();
        timer.join();
        Screens.settle(300);
        assertEquals("[failed:true, timeout:true]", seen.toString());
    }

    private static boolean onMain() {
        // True only when called on the main looper's thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Test
    public void billingStart() throws Exception {
        login("u1000", "cred-u1000");
        synchronized (store()) {
            // Payer balances for the three cases: 500 covers the charge, 5 does not, and "nobody"
            // has no record at all.
            store().users.get("u2006").balance = 500;
            store().users.get("u2008").balance = 5;
        }
        long mine = store().users.get("u1000").balance;
        record();
        BaseCallSession paid = billed("u2006");
        ChatStartEvent start = (ChatStartEvent) events.get(0);
        // The paying caller u2006 loses 10 (500 to 490), the callee u1000 gains 10 and the deal is
        // 10, which matches a rate of 10 per minute.
        assertEquals(490, start.balance);
        assertEquals(mine + 10, start.calledBalance);
        assertEquals(10, start.deal);
        assertEquals(10f, paid.getRatePerMinute(), 0);
        events.clear();
        billed("u2008");
        // With a balance of 5 the charge of 10 fails: a balance message is posted, then FAILED.
        assertEquals("[余额不足，请充值, FAILED]", events.toString());
        events.clear();
        billed("nobody");
        // An unknown payer gives a different message, followed by FAILED.
        assertEquals("[网络连接失败，请检查网络, FAILED]", events.toString());
    }

    @Test
    public void giftChecks() throws Exception {
        login("u1000", "cred-u1000");
        CallActivity host = open(CallActivity.class, new Intent(RuntimeEnvironment.getApplication(), CallActivity.class));
        List<String> log = new ArrayList<>();
        GiftMenuDialog menu = new GiftMenuDialog(host, new GiftMenuDialog.GiftMenuListener() {
            public void onTopUp() { log.add("top-up"); }
            public void onGiftConfirm(GiftInfo info) { log.add(info.giftNo + "x" + info.count); }
            public void onClosed() { }
            public void onBalanceInsufficient() { log.add("short"); }
        });
        // Two gifts priced 10 and 50, against a balance of 10.
        menu.setGifts(Arrays.asList(JsonUtils.fromJson("[{giftNo:'1',price:10},{giftNo:'2',price:50}]", GiftInfo[].class)));
        UserInfo.MINE.total_balance = 10;
        menu.show();
        Screens.settle(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.rv);
        View confirm = sheet.findViewById(R.id.tv_confirm);
        // Confirming with nothing selected only shows a toast and calls no listener.
        confirm.performClick();
        assertEquals("请至少选择一种礼物", ShadowToast.getTextOfLatestToast());
        // Gift 1 at 10 fits the balance of 10, so confirm reports 1x1. Selecting gift 2 at 50 then
        // exceeds it and reports short, and the top-up button reports top-up.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        confirm.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        confirm.performClick();
        sheet.findViewById(R.id.btn_top_up).performClick();
        assertEquals("[1x1, short, top-up]", log.toString());

        // the server checks the balance too: a refused gift is only a message
        synchronized (store()) {
            // The server balance is 10 against gift 2 at 50, so the server refuses the send and
            // the session only posts the balance message.
            store().users.get("u1000").balance = 10;
        }
        record();
        BaseCallSession s = new BaseCallSession(host, new CallSignalController(new Log()), "g" + System.nanoTime(),
                JsonUtils.fromJson(inviter("u2001", "晴天"), PeerInfo.class), JsonUtils.fromJson(inviter("u1000", "me"), PeerInfo.class), CallSession.CallType.NORMAL);
        s.sendGift(JsonUtils.fromJson("{giftNo:'2',count:1}", GiftInfo.class));
        Screens.settle(1000);
        s.end();
        assertEquals("[余额不足，请充值]", events.toString());
    }

    /** The callee's session of a call from payer, moved on to billing as the in-call screen does. */
    private BaseCallSession billed(String payer) throws Exception {
        // The caller is payer and self is u1000, so u1000 is the callee; the channel ends in
        // nanoTime to stay unique.
        PeerInfo caller = JsonUtils.fromJson(inviter(payer, payer), PeerInfo.class);
        PeerInfo self = JsonUtils.fromJson(inviter("u1000", "me"), PeerInfo.class);
        BaseCallSession s = new BaseCallSession(RuntimeEnvironment.getApplication(), new CallSignalController(new Log()), payer + System.nanoTime(), caller, self, CallSession.CallType.NORMAL);
        // startBilling asks the server to charge the payer; the settle lets the reply arrive
        // before the session is ended and returned.
        s.startBilling();
        Screens.settle(1000);
        s.end();
        return s;
    }

    private static CallSession dial(String userId) throws Exception {
        // Places a normal call through CallManager and returns the session it made, or null if
        // none exists after a second.
        CallManager.startCall(userId, null, userId, null, (ok, msg) -> { });
        Screens.settle(1000);
        return CallManager.getCurrentSession();
    }

    private static void tick(TestScheduler clock, long seconds) throws Exception {
        // Advances clock by whole seconds, then lets the main looper run the work the timers
        // posted.
        clock.advanceTimeBy(seconds, SECONDS);
        Screens.settle(300);
    }
}
