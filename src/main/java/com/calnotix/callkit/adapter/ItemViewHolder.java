/*
 * Base row holder for the kit's lists. setViewData stores the item and then calls updateViewInfo,
 * which subclasses override to draw it. onClick sends the clicked view, its id, the row's current
 * position and the stored item to the listener given at construction.
 */
package com.calnotix.callkit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds the bound item and the listener. Subclasses register this holder as the click listener of
 * the views that should report clicks.
 */
public class ItemViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {
    public T data;
    public ItemViewListener listener;

    public ItemViewHolder(View itemView, ItemViewListener listener) {
        super(itemView);
        this.listener = listener;
    }

    public void setViewData(T data) {
        this.data = data;
        updateViewInfo();
    }

    /**
     * Shows data in the views. Empty here.
     */
    public void updateViewInfo() {
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The position is read at click time, so it can be RecyclerView.NO_POSITION while the
            // row is being removed.
            listener.onItemClicked(v, getAdapterPosition(), v.getId(), data);
        }
    }
}
