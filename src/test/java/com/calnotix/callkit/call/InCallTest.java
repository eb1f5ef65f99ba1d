/*
 * Plays an incoming call on the callee's side. u2005 invites u1000, u1000 accepts, and then the
 * video switch and gifts are exercised in both directions. Instant messages travel as `ChatInfo`
 * JSON in a `CommandMessage`'s `details`. Type 1 carries the video words `VIDEOFF`/`VIDEOON`, and
 * type 2 carries a `GiftInfo`. `chat(i)` decodes u1000's i-th sent message and `pick()` chooses a
 * gift from the menu dialog. Balances are set in the store first, so the local balance and the
 * server balance can be followed through each gift.
 */
package com.calnotix.callkit.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.base.WebEmbedActivity;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.ChatInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.livewp.testing.Screens;

import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** In the call, the peer's name, the video switch both ways, gifts both ways, a gift beyond the balance. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest extends CallTests {

    @Test
    public void switchesVideoAndSendsGifts() throws Exception {
        synchronized (store()) {
            // With 60 each, the first gift (which costs 10) can be paid, but the gift at position
            // 2 cannot.
            store().users.get("u1000").balance = 60;
            store().users.get("u2005").balance = 60;
        }
        login("u1000", "cred-u1000");
        RongIMClient.Peer caller = peer("u2005");
        // `nanoTime` keeps the channel name unique, so an earlier run's call record in the store
        // is never reused.
        String ch = "u2005_u1000_" + System.nanoTime();
        send(caller, "u2005", "CHANNEL_INVITE", ch, inviter("u2005", "大卫"));
        CallActivity call = open(CallActivity.class, nextStarted());
        call.findViewById(R.id.accept).performClick();
        Screens.settle(1000);
        assertEquals("大卫", text(call, R.id.peer_nickname));
        // the callee's balance from ChatStartEvent: 60 and the first minute it earned
        assertEquals(70, UserInfo.MINE.total_balance);

        // Cleared so that `chat(0)` is the first message sent after the call began.
        inbox.clear();
        call.findViewById(R.id.btn_video).performClick();
        Screens.settle(300);
        assertEquals("VIDEOFF", chat(0).message);
        // The peer's `VIDEOFF` shows the video-state label, and its `VIDEOON` hides it again.
        send(caller, "u2005", "MESSAGE_INSTANT", ch, JsonUtils.toJson(new ChatInfo(1, ch, "VIDEOFF")));
        assertEquals(View.VISIBLE, call.findViewById(R.id.tv_video_state).getVisibility());
        send(caller, "u2005", "MESSAGE_INSTANT", ch, JsonUtils.toJson(new ChatInfo(1, ch, "VIDEOON")));
        assertEquals(View.GONE, call.findViewById(R.id.tv_video_state).getVisibility());

        // a gift: list from the server, the balance shown, sent and seen by the peer
        call.findViewById(R.id.btn_gift).performClick();
        Screens.settle(1000);
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu shows the balance as it stands after the call began.
        assertEquals("70", ((TextView) menu.findViewById(R.id.tv_rest_money)).getText().toString());
        pick(menu, 0);
        Screens.settle(1000);
        assertEquals(2, chat(1).type);
        assertEquals("1", JsonUtils.fromJson(chat(1).message, GiftInfo.class).giftNo);
        assertEquals("你送出了 玫瑰 ×1", text(call, R.id.tv_gift));
        // 70 - 60 = 10 is the rose's price, taken both in `UserInfo.MINE` and on the server.
        assertEquals(60, UserInfo.MINE.total_balance);
        synchronized (store()) {
            assertEquals(60, store().users.get("u1000").balance);
        }
        GiftInfo star = new GiftInfo();
        star.gift = "星星";
        star.count = 2;
        // A received gift is shown with the peer's gift name and count, not looked up by number.
        send(caller, "u2005", "MESSAGE_INSTANT", ch, JsonUtils.toJson(new ChatInfo(2, ch, JsonUtils.toJson(star))));
        assertEquals("对方送你 星星 ×2", text(call, R.id.tv_gift));

        // beyond the balance: recharge instead of sending
        call.findViewById(R.id.btn_gift).performClick();
        Screens.settle(500);
        pick(ShadowDialog.getLatestDialog(), 2);
        assertEquals(WebEmbedActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Only the `VIDEOFF` and the rose were sent; the refused gift sent nothing.
        assertEquals(2, inbox.size());
    }

    /**
     * Clicks the chosen row and then confirms. The row's view holder must already be laid out,
     * which the caller's settle provides.
     */
    private static void pick(Dialog menu, int position) throws Exception {
        RecyclerView list = menu.findViewById(R.id.rv);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        menu.findViewById(R.id.tv_confirm).performClick();
    }

    /**
     * Decodes the `details` of u1000's i-th sent message as a `ChatInfo`.
     */
    private ChatInfo chat(int i) {
        return JsonUtils.fromJson(((CommandMessage) inbox.get(i)).details, ChatInfo.class);
    }

    private static String text(CallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }
}
