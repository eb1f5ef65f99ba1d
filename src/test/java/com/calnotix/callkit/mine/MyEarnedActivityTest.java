/*
 * Exercises the account page and its order history against the stub server, with a fresh non-guest
 * account bound before each method and unbound after. Balances and orders are made directly in the
 * server's store through credit, and the screens are checked against the store's own numbers. The
 * recharge path goes from the account page into the embedded web page and back. The page's delayed
 * refresh after return must pick up a balance that changed in the meantime.
 */
package com.calnotix.callkit.mine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.WrapAdapter;
import com.calnotix.callkit.api.CallKitCallback;
import com.calnotix.callkit.api.CallKitContext;
import com.calnotix.callkit.base.WebEmbedActivity;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.stubserver.Store;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The account page and its order history, for a fresh account bound through the kit. */
@RunWith(RobolectricTestRunner.class)
public class MyEarnedActivityTest {
    /**
     * Stub server store, read and written here only under its own lock.
     */
    private Store store;

    @Before
    public void bind() throws Exception {
        store = StandIn.server().store();
        StandIn.start();
        // nanoTime makes the name unique, so each method gets a new account with no earlier
        // balance or orders.
        CallKitContext.bindUser("earn-" + System.nanoTime(), null, null, null, false, new CallKitCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
            }
        });
        Screens.settle(2000);
        // A guest here would mean binding failed, and every later check would run for the wrong
        // user.
        assertFalse(UserInfo.MINE.isGuest());
    }

    @After
    public void unbind() throws Exception {
        // Unbinding after each method leaves no bound user before the next bind.
        CallKitContext.unbind();
        Screens.settle(1000);
    }

    /**
     * Credits 5 to the current user, times times, under the store lock, and returns the resulting
     * balance, so the expected figure is exactly what the server holds.
     */
    private long credit(int times) {
        synchronized (store) {
            for (int i = 0; i < times; i++) store.credit(UserInfo.MINE.user_id, 5);
            return store.users.get(UserInfo.MINE.user_id).balance;
        }
    }

    /** Balance from the server; recharge opens the recharge page and refreshes on return; details. */
    @Test
    public void balanceRechargeDetails() throws Exception {
        long balance = credit(2);
        MyEarnedActivity earned = Robolectric.buildActivity(MyEarnedActivity.class).setup().get();
        TextView balanceView = earned.findViewById(R.id.earn_tv_mine_money);
        // The balance comes from the server after the page is created, so the text is checked only
        // after settling.
        Screens.settle(2000);
        assertEquals(String.valueOf(balance), balanceView.getText().toString());

        earned.findViewById(R.id.cash_btn_recharge).performClick();
        ShadowActivity.IntentForResult recharge = shadowOf(earned).getNextStartedActivityForResult();
        assertEquals(WebEmbedActivity.class.getName(), recharge.intent.getComponent().getClassName());
        // The pay URL travels in the "video_url" extra. The check requires the server's pay page
        // and a userNo parameter followed by "&", so a longer number starting with the same digits
        // would not pass.
        String url = recharge.intent.getStringExtra("video_url");
        assertTrue(url, url.startsWith(StandIn.server().baseUrl() + "/static/pay/aliPay.html?")
                && url.contains("userNo=" + UserInfo.MINE.user_no + "&"));
        WebEmbedActivity web = Robolectric.buildActivity(WebEmbedActivity.class, recharge.intent).setup().get();
        WebView webView = web.findViewById(R.id.callkit_web_view);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Going back finishes the web page with RESULT_OK, the result the account page receives.
        web.onBackPressed();
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // Credited after the page first loaded, so only a refresh triggered by the returned result
        // can show it.
        balance = credit(1);
        shadowOf(earned).receiveResult(recharge.intent, Activity.RESULT_OK, null);
        Screens.settle(30000); // the page waits 2.5 s before it asks again
        assertEquals(String.valueOf(balance), balanceView.getText().toString());

        earned.findViewById(R.id.toolbar_tv_more).performClick();
        // The more button opens the order details page.
        assertEquals(OrderDetailActivity.class.getName(),
                shadowOf(earned).getNextStartedActivity().getComponent().getClassName());
    }

    /** The order history: the first page, then the next by the last row's time, then the end. */
    @Test
    public void orderHistoryPages() throws Exception {
        // 22 credits create orders for this user. expected lists their target_time from the newest
        // store entry to the oldest, skipping other users' orders.
        credit(22);
        List<Long> expected = new ArrayList<>();
        synchronized (store) {
            for (int i = store.orders.size() - 1; i >= 0; i--) {
                if (UserInfo.MINE.user_id.equals(store.orders.get(i).get("user_id").getAsString())) {
                    expected.add(store.orders.get(i).get("target_time").getAsLong());
                }
            }
        }
        OrderDetailActivity orders = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        Screens.settle(2000);
        RecyclerView rv = orders.findViewById(R.id.rv);
        // After the first load, the wrapped adapter reports 21 items.
        assertEquals(21, rv.getAdapter().getItemCount());
        // Each large scroll reaches the bottom and asks for the next page; after the second, the
        // footer shows that there is no more data.
        rv.scrollBy(0, 100000);
        Screens.settle(2000);
        rv.scrollBy(0, 100000);
        Screens.settle(2000);
        assertEquals(orders.getString(R.string.no_more_data),
                ((TextView) rv.findViewById(R.id.wrap_footer_text)).getText().toString());
        // The inner adapter is reached by reflection on WrapAdapter's "inner" field, so its rows
        // can be read without the footer.
        Field f = WrapAdapter.class.getDeclaredField("inner");
        f.setAccessible(true);
        OrderDetailAdapter adapter = (OrderDetailAdapter) f.get(rv.getAdapter());
        List<Long> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) shown.add(adapter.itemAt(i).target_time);
        // All pages together must equal the store's orders, newest first, with none lost or
        // repeated where pages join.
        assertEquals(expected, shown);
    }
}
