/*
 * Adapter for the gift list that binds each GiftInfo into a row showing price, image and, when the
 * inflated layout has them, description, count and a check mark. The constructor flag fixes which
 * of two row layouts every holder uses. Each row registers its holder as the click listener, so
 * taps go through ItemViewHolder to the ItemViewListener passed in.
 */
package com.calnotix.callkit.call.gift;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.utils.ImageLoader;

public class GiftAdapter extends BaseAdapter<GiftAdapter.GiftViewHolder, GiftInfo> {

    /**
     * Fixed at construction, so one adapter instance never mixes the history and picker layouts.
     */
    private final boolean showHistory;

    public GiftAdapter(ItemViewListener listener, boolean showHistory) {
        super(listener);
        this.showHistory = showHistory;
    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; the layout depends only on showHistory.
        return new GiftViewHolder(createView(parent, showHistory ? R.layout.callkit_item_gift_history : R.layout.callkit_item_gift), mListener);
    }

    public static class GiftViewHolder extends ItemViewHolder<GiftInfo> {

        public final TextView priceText;
        public final TextView descText;
        public final TextView countText;
        public final SimpleDraweeView giftImage;
        public final ImageView checkBox;

        public GiftViewHolder(View itemView, ItemViewListener listener) {
            super(itemView, listener);
            priceText = itemView.findViewById(R.id.tv_price);
            descText = itemView.findViewById(R.id.tv_desc);
            countText = itemView.findViewById(R.id.tv_count);
            giftImage = itemView.findViewById(R.id.sdv_gift);
            checkBox = itemView.findViewById(R.id.cb);

            // Makes the whole row clickable, with the holder itself as the View.OnClickListener.
            itemView.setOnClickListener(this);
        }

        @Override
        public void updateViewInfo() {
            super.updateViewInfo();
            // priceText and giftImage are used without null checks, so both layouts must contain
            // tv_price and sdv_gift.
            priceText.setText(String.valueOf(data.price));
            // findViewById returns null when the inflated layout lacks that id, so these three
            // views are optional per layout.
            if (descText != null) {
                descText.setText(data.gift);
            }
            if (countText != null) {
                countText.setText(String.valueOf(data.count));
            }
            ImageLoader.loadFromUrl(giftImage, data.href);
            if (checkBox != null) {
                // The check mark is hidden with GONE rather than unchecked, so only the selected
                // gift shows it.
                checkBox.setVisibility(data.isChecked ? View.VISIBLE : View.GONE);
            }
        }
    }
}
