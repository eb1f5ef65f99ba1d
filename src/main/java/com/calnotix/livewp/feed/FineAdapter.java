/*
 * Shows channel rows, each a category with a fixed grid of 3, 5, 6 or 9 video covers. The number
 * of entries in a channel's modelData picks the view type. The view type in turn picks both the
 * layout and the holder's cover count, so every cover slot has a matching entry. filterItemList
 * drops channels with any other count. Cover clicks report the tapped entry to the listener, while
 * the "more" view goes through the base holder's click handling.
 */
package com.calnotix.livewp.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.DraweeView;
import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.ChannelDetails;

import java.util.List;

public class FineAdapter extends BaseAdapter<FineAdapter.ChannelHolder, ChannelDetails> {
    public FineAdapter(ItemViewListener listener) {
        super(listener);
    }

    @Override
    public int getItemViewType(int position) {
        // 3 entries give type 0, 5 give 1, 6 give 2 and 9 give 3; any other count falls back to
        // the base class's type.
        ChannelDetails detail = mItemList.get(position);
        switch (detail.modelData.length) {
            case 3:
                return 0;
            case 5:
                return 1;
            case 6:
                return 2;
            case 9:
                return 3;
        }
        return super.getItemViewType(position);
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The row index is the view type. Each row holds the layout and its number of cover slots,
        // so type 2 inflates video_cate_view3 with 6 covers. Only types 0 to 3 can index this
        // table.
        int[][] RESOURCES = {
                {R.layout.video_cate_view1, 3}, {R.layout.video_cate_view2, 5},
                {R.layout.video_cate_view3, 6}, {R.layout.video_cate_view4, 9}
        };
        return new ChannelHolder(createView(viewGroup, RESOURCES[viewType][0]), mListener, RESOURCES[viewType][1]);
    }

    /**
     * Removes, in place, every channel whose entry count has no layout, so getItemViewType only
     * meets the four handled counts.
     */
    public void filterItemList(List<ChannelDetails> itemList) {
        for (int i = 0; i < itemList.size(); i++) {
            ChannelDetails detail = itemList.get(i);
            switch (detail.modelData.length) {
                case 3:
                case 5:
                case 6:
                case 9:
                    break;
                default:
                    // i-- keeps the loop on the element that slid into the removed slot. For
                    // counts [3, 4, 9], the 4 at index 1 is removed, and the 9, now at index 1, is
                    // checked next.
                    itemList.remove(i--);
                    break;
            }
        }
    }
    public static class ChannelHolder extends ItemViewHolder<ChannelDetails> {
        public final DraweeView[] images;
        public final TextView name;
        public final TextView desc;

        public ChannelHolder(View itemView, ItemViewListener listener, int size) {
            super(itemView, listener);
            // The first three covers exist in every layout. Sizes above 4 add slots 4 and 5, sizes
            // above 5 add slot 6, and sizes above 8 add slots 7 to 9, so sizes 3, 5, 6 and 9 each
            // fill the array exactly.
            images = new DraweeView[size];
            desc = itemView.findViewById(R.id.video_desc);
            name = itemView.findViewById(R.id.video_cate);
            itemView.findViewById(R.id.video_more).setOnClickListener(this);
            images[0] = itemView.findViewById(R.id.video_item1);
            images[0].setOnClickListener(this);
            images[1] = itemView.findViewById(R.id.video_item2);
            images[1].setOnClickListener(this);
            images[2] = itemView.findViewById(R.id.video_item3);
            images[2].setOnClickListener(this);
            if (size > 4) {
                images[3] = itemView.findViewById(R.id.video_item4);
                images[3].setOnClickListener(this);
                images[4] = itemView.findViewById(R.id.video_item5);
                images[4].setOnClickListener(this);
            } if (size > 5) {
                images[5] = itemView.findViewById(R.id.video_item6);
                images[5].setOnClickListener(this);
            } if (size > 8) {
                images[6] = itemView.findViewById(R.id.video_item7);
                images[6].setOnClickListener(this);
                images[7] = itemView.findViewById(R.id.video_item8);
                images[7].setOnClickListener(this);
                images[8] = itemView.findViewById(R.id.video_item9);
                images[8].setOnClickListener(this);
            }
        }

        @Override
        public void updateViewInfo() {
            super.updateViewInfo();
            // Shows the channel's record count followed by a fixed text suffix.
            desc.setText(data.records + "个视频桌面");
            name.setText(data.name);
            // Each slot i shows the cover of modelData[i]. Because the view type came from the
            // entry count, modelData has exactly as many entries as there are slots.
            for (int i = 0; i < images.length; i++) {
                ImageLoader.loadFromUrl(images[i], data.modelData[i].video.cover);
            }
        }

        @Override
        public void onClick(View v) {
            // index stays -1 for the "more" view and for any unknown id, so no cover event is sent
            // for them.
            int index = -1;
            switch (v.getId()) {
                case R.id.video_more:
                    super.onClick(v);
                    break;
                case R.id.video_item1:
                    index = 0;
                    break;
                case R.id.video_item2:
                    index = 1;
                    break;
                case R.id.video_item3:
                    index = 2;
                    break;
                case R.id.video_item4:
                    index = 3;
                    break;
                case R.id.video_item5:
                    index = 4;
                    break;
                case R.id.video_item6:
                    index = 5;
                    break;
                case R.id.video_item7:
                    index = 6;
                    break;
                case R.id.video_item8:
                    index = 7;
                    break;
                case R.id.video_item9:
                    index = 8;
                    break;
            }
            if (index != -1 && listener != null) {
                // Every cover reports position 0 and item id video_item1, whichever cover was
                // tapped. The tapped entry arrives as arg, so the listener must tell covers apart
                // by it.
                listener.onItemClicked(v, 0, R.id.video_item1, data.modelData[index]);
            }
        }
    }
}
