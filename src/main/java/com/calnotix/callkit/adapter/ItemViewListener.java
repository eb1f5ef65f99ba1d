/*
 * Target of ItemViewHolder.onClick; one listener serves every clickable view of a row, told apart
 * by viewId.
 */
package com.calnotix.callkit.adapter;

import android.view.View;

/**
 * Receives clicks from item holders: the clicked view, the adapter position, the view id and the
 * bound item.
 */
public interface ItemViewListener {
    void onItemClicked(View view, int position, int viewId, Object data);
}
