/*
 * Feeds a list of FeedInfo entries into a RecyclerView, with one extra header row at adapter
 * position 0. Counts, view types and binding are all shifted by one, so the header never takes a
 * list item, and the header disappears together with the list when the list is empty. Item rows
 * show either a video entry or an image entry, and video holders are reset when they leave the
 * window.
 */
package com.calnotix.livewp.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.feed.style.VideoViewHolder;
import com.calnotix.livewp.utils.MiscUtils;

public class FeedAdapter extends BaseAdapter<ItemViewHolder<FeedInfo>, FeedInfo> {

    public FeedAdapter(ItemViewListener listener) {
        super(listener);
    }

    @Override
    public int getItemViewType(int position) {
        // View type 2 marks the header; every list item uses type 0.
        return position == 0 ? 2 : 0;
    }

    @Override
    public int getItemCount() {
        int size = mItemList.size();
        // There is no header row without items: 0 items give a count of 0, while 5 items give 6.
        return size == 0 ? 0 : size + 1;
    }

    @Override
    public ItemViewHolder<FeedInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 2 ? new HeaderHolder(createView(parent, R.layout.callkit_header_feed), mListener)
                : new FeedItemHolder(createView(parent, R.layout.feed_item_view), mListener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder<FeedInfo> holder, int position) {
        // The header has no data to bind, and list positions are shifted back by one, so adapter
        // position 3 binds list item 2.
        if (position != 0) {
            super.onBindViewHolder(holder, position - 1);
        }
    }

    @Override
    public void onViewDetachedFromWindow(ItemViewHolder<FeedInfo> holder) {
        super.onViewDetachedFromWindow(holder);
        // Video rows are reset as soon as they scroll out of the window.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).reset();
        }
    }

    public static class HeaderHolder extends ItemViewHolder {

        public HeaderHolder(View view, ItemViewListener itemViewListener) {
            super(view, itemViewListener);
        }
    }

    public static class FeedItemHolder extends VideoViewHolder {

        public final TextView name;
        public final View video;

        public FeedItemHolder(View itemView, ItemViewListener listener) {
            super(itemView, listener);
            name = itemView.findViewById(R.id.name);
            video = itemView.findViewById(R.id.video);
        }

        @Override
        public void updateViewInfo() {
            // Type 0 entries read from the video part and other types read from the image part;
            // the duration text and the video view are filled only for videos.
            ImageLoader.loadFromUrl(cover, data.type == 0 ? data.video.cover : data.image.url);
            if (data.type == 0) {
                duration.setText(MiscUtils.formatTime(data.video.duration));
                name.setText(data.video.title);
            } else {
                duration.setText("");
                name.setText(data.image.title);
            }
            video.setVisibility(data.type == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
