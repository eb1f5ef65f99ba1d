/*
 * Computes per-item offsets for a RecyclerView so that grid, staggered-grid and linear lists get
 * even gaps. getItemOffsets first takes an optional header out of the position count. It then
 * dispatches on the layout manager type. Both grid kinds share applyGridOffsets, which splits the
 * horizontal spacing across columns, while linear lists get fixed side spacing and vertical gaps.
 * The two setters change flags that are read on the next layout pass.
 */
package com.calnotix.callkit.feed;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing = 0;
    private int topSpacing = 0;
    private boolean includeEdge = false;
    private boolean applyTopToAll;
    private boolean hasHeader;

    /**
     * @param spacing          item-item之间的由spacing平分
     */
    public GridSpacingDecoration(int spacing,int topSpacing, boolean includeEdge) {
        this.spacing = spacing;
        this.topSpacing = topSpacing;
        this.includeEdge = includeEdge;
    }

    /**
     * Splits spacing so that gaps between neighbouring columns come out equal. With includeEdge,
     * spacing 30 and count 3, the columns get left/right 30/10, 20/20 and 10/30. Without it they
     * get 0/20, 10/10 and 20/0. Integer division rounds each term down. Top spacing is skipped for
     * the first row unless applyTopToAll is set. A negative position, as for a view with no
     * adapter position, gets no offsets.
     */
    private void applyGridOffsets(Rect outRect, int position, int column,int count)
    {
        if (position >= 0) {
            if (includeEdge) {
                outRect.left = spacing - column * spacing/count;
                outRect.right = (column + 1) * spacing/count;
            } else {
                outRect.left = column * spacing/count;
                outRect.right = spacing * (count - column - 1)/count;
            }

            if (applyTopToAll || position >= count) {
                outRect.top = topSpacing;
            }
        } else {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }
    }

    public void setApplyTopToAll(boolean flag)
    {
        applyTopToAll = flag;
    }

    public void setHasHeader(boolean flag)
    {
        hasHeader = flag;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // The header at position 0 gets no side or top offset. Later positions are shifted down by
        // one so the column math starts after it.
        if (hasHeader)
        {
            if (position == 0)
            {
                outRect.left = 0;
                outRect.right = 0;
                outRect.top = 0;
                return;
            }
            else if (position > 0)
            {
                position--;
            }
        }
        if(parent.getLayoutManager() instanceof GridLayoutManager){
            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            int column = position % spanCount;
            applyGridOffsets(outRect,position,column,spanCount);
        }
        else if(parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            int spanCount = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getSpanCount();
            // Staggered items don't fill columns in order, so the column comes from the span index
            // in the layout params rather than from position modulo span count.
            int column = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            applyGridOffsets(outRect,position,column,spanCount);
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            outRect.left = spacing;
            outRect.right = spacing;
            // includeEdge gives the first item a top gap and every item a bottom gap. Otherwise
            // only items after the first get a top gap.
            if (includeEdge) {
                if (position == 0) {
                    outRect.top = topSpacing;
                }
                outRect.bottom = topSpacing;
            }else if(position > 0){
                outRect.top = topSpacing;
            }
        }
    }
}
