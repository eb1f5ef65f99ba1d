/*
 * Binds FeedInfo items to VideoViewHolder rows inflated from video_item_view, and hands each
 * holder the adapter's listener.
 */
package com.calnotix.livewp.feed;

import android.view.ViewGroup;

import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.feed.style.VideoViewHolder;

public class VideoAdapter extends BaseAdapter<VideoViewHolder, FeedInfo> {

    public VideoAdapter(ItemViewListener listener) {
        super(listener);
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same layout and holder.
        return new VideoViewHolder(createView(parent, R.layout.video_item_view), mListener);
    }

}
