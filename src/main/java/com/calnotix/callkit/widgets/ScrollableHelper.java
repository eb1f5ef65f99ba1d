/*
 * Holds whichever container currently owns the scrollable view and answers whether that view is at
 * its top. The view is fetched on every isTop call, so a container that changes its view needs no
 * re-registration.
 */
package com.calnotix.callkit.widgets;

import android.view.View;

/**
 * Tells ScrollableLayout whether the current scrollable view shows its top.
 */
public class ScrollableHelper {

    public interface ScrollableContainer {
        View getScrollableView();
    }

    private ScrollableContainer container;

    public void setCurrentScrollableContainer(ScrollableContainer container) {
        this.container = container;
    }

    /**
     * True when there is no scrollable view or it cannot scroll further up.
     */
    public boolean isTop() {
        View view = container == null ? null : container.getScrollableView();
        // canScrollVertically(-1) is false once the view cannot move any further up.
        return view == null || !view.canScrollVertically(-1);
    }
}
