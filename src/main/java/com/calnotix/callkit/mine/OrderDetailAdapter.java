/*
 * Binds OrderDetail records to rows built from callkit_item_order_detail. BaseAdapter supplies the
 * list, createView and mListener. Each holder finds its four text views once in its constructor
 * and fills them from its data in updateViewInfo.
 */
package com.calnotix.callkit.mine;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.bean.OrderDetail;
import com.calnotix.callkit.theme.ThemeResources;
import com.calnotix.callkit.utils.TimeUtils;

public class OrderDetailAdapter extends BaseAdapter<OrderDetailAdapter.OrderDetailViewHolder, OrderDetail> {

    public static class OrderDetailViewHolder extends ItemViewHolder<OrderDetail> {
        public final TextView titleView;
        public final TextView statusView;
        public final TextView moneyView;
        public final TextView timeView;

        public OrderDetailViewHolder(View view, ItemViewListener listener) {
            super(view, listener);
            titleView = view.findViewById(R.id.tv_title);
            statusView = view.findViewById(R.id.tv_status);
            moneyView = view.findViewById(R.id.tv_money);
            timeView = view.findViewById(R.id.tv_time);
        }

        @Override
        public void updateViewInfo() {
            super.updateViewInfo();

            // publish_time is the time shown, formatted as year/month/day and 24-hour time; paging
            // in the activity uses target_time instead.
            timeView.setText(TimeUtils.formatDateTime(data.publish_time, "yyyy/MM/dd HH:mm:ss"));
            moneyView.setText(String.valueOf(data.fee_reward));
            // Negative amounts use the theme's itemText3Color, and zero or positive amounts use
            // money_plus. For example, -10 gets itemText3Color and 0 gets money_plus.
            moneyView.setTextColor(data.fee_reward < 0 ? ThemeResources.itemText3Color : moneyView.getResources().getColor(R.color.money_plus));

            // Visibility is set in both branches because holders are reused, and a row would
            // otherwise keep the previous record's hidden or shown status. A null or empty
            // style_desc hides the view.
            if (TextUtils.isEmpty(data.style_desc)) {
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(data.style_desc);
            }

            titleView.setText(data.trade_title);
        }
    }

    public OrderDetailAdapter(ItemViewListener listener) {
        super(listener);
    }

    @Override
    public OrderDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrderDetailViewHolder(createView(parent, R.layout.callkit_item_order_detail), mListener);
    }
}
