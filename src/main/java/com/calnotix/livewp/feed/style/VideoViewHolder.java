/*
 * Binds one FeedInfo to a grid cell by loading the video's cover into a Fresco DraweeView and
 * showing its duration as formatted by MiscUtils. The holder itself is the click listener for the
 * whole cell, and it passes taps on to the ItemViewListener.
 */
package com.calnotix.livewp.feed.style;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.DraweeView;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.utils.MiscUtils;

public class VideoViewHolder extends ItemViewHolder<FeedInfo>
{
    public final DraweeView cover;
    public final TextView duration;

    public VideoViewHolder(View itemView, ItemViewListener itemViewListener)
    {
        super(itemView, itemViewListener);
        this.cover = itemView.findViewById(R.id.cover);
        this.duration = itemView.findViewById(R.id.duration);
        itemView.setOnClickListener(this);
    }

    @Override
    public void updateViewInfo()
    {
        // Reads data, the FeedInfo bound by the base class, so its video must be non-null.
        super.updateViewInfo();
        ImageLoader.loadFromUrl(cover, data.video.cover);
        duration.setText(MiscUtils.formatDuration(data.video.duration));
    }

    public void reset()
    {
        // Clearing the controller drops the previous cover, so a recycled cell does not show it
        // while the next one loads.
        cover.setController(null);
    }
}
