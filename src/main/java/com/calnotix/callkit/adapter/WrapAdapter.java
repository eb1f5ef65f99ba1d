/*
 * Decorates an inner BaseAdapter for a paged list. Inner items come first at their own positions,
 * followed by one extra row. That row is a footer while items exist, or an empty/error row when
 * there are none and a message or error is set. The load-state flags live here, and every setter
 * calls notifyDataSetChanged so the extra row redraws. Creation and binding dispatch on view type
 * or holder class, and both own holders forward clicks to the inner adapter's mListener.
 */
package com.calnotix.callkit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.theme.ThemeResources;

/**
 * Wraps a BaseAdapter and adds a footer row after its items, or an empty row when it has none.
 * View types 0 (footer) and 1 (empty) are the wrapper's own full-width rows; inner types are
 * shifted by 2. Inner items keep their positions.
 */
@SuppressWarnings("unchecked")
public class WrapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_FOOTER = 0;
    private static final int TYPE_EMPTY = 1;
    /**
     * Inner types are shifted by this so they never collide with the two own types: inner type 0
     * becomes 2, and onCreateViewHolder subtracts it again.
     */
    private static final int TYPE_OFFSET = 2;

    private final BaseAdapter inner;
    /**
     * Set by setLoadError; gives the footer its error text, or makes the empty row appear when
     * there are no items.
     */
    private boolean loadError;
    private boolean noMoreData;
    /**
     * Null means no empty message; with no items and no error, the list then shows no row at all.
     */
    private String emptyText;
    /**
     * 0 means no image was set, and the empty row falls back to ThemeResources.errorImage.
     */
    private int emptyImage;

    public WrapAdapter(BaseAdapter inner) {
        this.inner = inner;
        // Inner positions may not match rows (a header row), so any inner change redraws all.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Clears the error, no-more-data and empty states.
     */
    public void reset() {
        // Clearing all flags puts a fresh first page back in the loading state, with the footer
        // showing progress once items arrive.
        loadError = false;
        noMoreData = false;
        emptyText = null;
        emptyImage = 0;
        notifyDataSetChanged();
    }

    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
        notifyDataSetChanged();
    }

    public void setNoMoreData() {
        // Only reset clears this again; until then canLoadMore stays false.
        noMoreData = true;
        notifyDataSetChanged();
    }

    /**
     * Shown in the empty row while the inner adapter has no items.
     */
    public void setEmptyInfo(String message, int imageRes) {
        // A null message with loadError unset makes an empty list show no row again.
        emptyText = message;
        emptyImage = imageRes;
        notifyDataSetChanged();
    }

    /**
     * True while the footer shows loading: there are items, and neither an error nor the end is set.
     */
    public boolean canLoadMore() {
        return inner.getItemCount() > 0 && !loadError && !noMoreData;
    }

    /**
     * The empty row appears only for a set message or a failed load; otherwise an empty list shows
     * zero rows.
     */
    private boolean showEmpty() {
        return emptyText != null || loadError;
    }

    @Override
    public int getItemCount() {
        // Example: 5 inner items give 6 rows (items 0–4, footer at 5). 0 items with an error give
        // 1 row. 0 items and neither message nor error give 0.
        int count = inner.getItemCount();
        if (count > 0) {
            return count + 1;
        }
        return showEmpty() ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        int count = inner.getItemCount();
        // Any position at or past the inner count is the extra row: with count 3, position 3 is
        // the footer; with count 0, position 0 is the empty row.
        if (position < count) {
            return inner.getItemViewType(position) + TYPE_OFFSET;
        }
        return count > 0 ? TYPE_FOOTER : TYPE_EMPTY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_FOOTER:
                return new FooterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.callkit_wrap_footer, parent, false));
            case TYPE_EMPTY:
                return new EmptyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.callkit_wrap_empty, parent, false));
            default:
                // Every other type belongs to the inner adapter, which gets its own type back with
                // the offset removed.
                return inner.onCreateViewHolder(parent, viewType - TYPE_OFFSET);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class, not the position, picks the binding; inner holders get the same
        // position because inner items are never shifted.
        if (holder instanceof FooterHolder) {
            ((FooterHolder) holder).updateViewInfo();
        } else if (holder instanceof EmptyHolder) {
            ((EmptyHolder) holder).updateViewInfo();
        } else {
            // Every holder the inner adapter creates must be an ItemViewHolder for this cast to
            // hold.
            inner.onBindViewHolder((ItemViewHolder) holder, position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Only inner holders are passed on, so the inner adapter never sees the wrapper's own
        // rows.
        if (!(holder instanceof FooterHolder) && !(holder instanceof EmptyHolder)) {
            inner.onViewDetachedFromWindow((ItemViewHolder) holder);
        }
    }

    /**
     * Loading, no more data, or error; only the error state reports a click (id footer_view).
     */
    class FooterHolder extends ItemViewHolder<Object> {
        final View progressView;
        final TextView textView;

        FooterHolder(View itemView) {
            // Uses the inner adapter's listener so footer clicks reach the same handler as item
            // clicks; data stays null.
            super(itemView, inner.mListener);
            progressView = itemView.findViewById(R.id.wrap_footer_progress);
            textView = itemView.findViewById(R.id.wrap_footer_text);
            // The whole row listens; onClick below decides whether the click is forwarded.
            itemView.setOnClickListener(this);
        }

        @Override
        public void updateViewInfo() {
            // The spinner shows only while loading (no error and not at the end); for the text,
            // the error wins over no-more-data.
            progressView.setVisibility(loadError || noMoreData ? View.GONE : View.VISIBLE);
            textView.setText(loadError ? R.string.callkit_wrap_load_error
                    : noMoreData ? R.string.no_more_data : R.string.callkit_wrap_loading);
        }

        @Override
        public void onClick(View v) {
            // Clicks while loading or at the end are dropped; only an error click is forwarded,
            // with null data and the row's view id.
            if (loadError) {
                super.onClick(v);
            }
        }
    }

    /**
     * Text and image of setEmptyInfo, or the load error; a click reports id empty_view.
     */
    class EmptyHolder extends ItemViewHolder<Object> {
        final TextView textView;
        final ImageView imageView;

        EmptyHolder(View itemView) {
            // Same shared listener as the footer, but this holder keeps the base onClick, so every
            // click is forwarded whatever the state.
            super(itemView, inner.mListener);
            textView = itemView.findViewById(R.id.wrap_empty_text);
            imageView = itemView.findViewById(R.id.wrap_empty_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void updateViewInfo() {
            // A set message takes priority; otherwise the row can only be showing because of
            // loadError, so the error text is used.
            if (emptyText != null) {
                textView.setText(emptyText);
            } else {
                textView.setText(R.string.callkit_wrap_load_error);
            }
            imageView.setImageResource(emptyImage != 0 ? emptyImage : ThemeResources.errorImage);
        }
    }
}
