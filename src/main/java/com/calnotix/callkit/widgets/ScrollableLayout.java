/*
 * Lays its children out vertically, measures itself taller by the header height, and scrolls its
 * own content between 0 and maxY so the header slides out of view. Nested scrolling from a child
 * list drives it. When the finger moves up, the header hides first; downward scroll that the list
 * cannot use reveals the header. Touches that begin on the header are intercepted once they pass
 * touch slop and move the layout directly. scrollTo clamps every movement and reports each change
 * to the OnScrollListener, while ScrollableHelper says whether the list is at its top.
 */
package com.calnotix.callkit.widgets;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent2;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Vertical layout whose first child is a header that scrolls away before the list below it
 * scrolls, and comes back once the list is at its top. The list drives it through nested
 * scrolling; drags that start on the header move it directly.
 */
public class ScrollableLayout extends LinearLayout implements NestedScrollingParent2 {

    public interface OnScrollListener {
        void onScroll(int y, int maxY);
    }

    private final ScrollableHelper helper = new ScrollableHelper();
    /**
     * The finger travel needed before a touch on the header counts as a drag.
     */
    private final int touchSlop;
    private OnScrollListener onScrollListener;
    // Header height: the furthest this layout scrolls.
    private int maxY;
    /**
     * The last touch y in view coordinates, used to compute the delta of each move.
     */
    private float lastY;
    /**
     * Whether the current gesture began over the visible part of the header.
     */
    private boolean headerTouched;
    /**
     * Set once the slop is exceeded. From then on this layout takes the gesture away from its
     * children.
     */
    private boolean dragging;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollableHelper getHelper() {
        return helper;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The header is measured with unlimited height, so maxY is its natural height. A 1000 px
        // layout with a 300 px header is measured 1300 px tall.
        View header = getChildAt(0);
        if (header != null) {
            measureChildWithMargins(header, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
            maxY = header.getMeasuredHeight();
        }
        // The children below the header fill the whole height once the header has scrolled away.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reports the starting position once the header height is known.
        if (changed && maxY > 0 && onScrollListener != null) {
            onScrollListener.onScroll(getScrollY(), maxY);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every path, including scrollBy from touches and nested scrolls, ends here and stays
        // within 0..maxY. With maxY 300, scrollTo(0, 450) lands on 300 and scrollTo(0, -20) lands
        // on 0.
        y = Math.max(0, Math.min(y, maxY));
        // Skipping unchanged positions keeps the listener from hearing the same value again and
        // again at a limit.
        if (y != getScrollY()) {
            super.scrollTo(x, y);
            if (onScrollListener != null) {
                onScrollListener.onScroll(y, maxY);
            }
        }
    }

    /**
     * Up is possible while the header is partly hidden or the list is not at its top, so a
     * SwipeRefreshLayout around this only pulls when both are fully down.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return direction < 0 ? getScrollY() > 0 || !helper.isTop() : getScrollY() < maxY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                // The test uses content coordinates. With scrollY 100 and maxY 300, a touch at y
                // 150 sits at 250, which is still on the header.
                headerTouched = ev.getY() + getScrollY() < maxY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (headerTouched && !dragging && Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                    // Resetting lastY when the drag starts keeps the slop distance from being
                    // applied as a jump.
                    lastY = ev.getY();
                }
                break;
        }
        // Returning true hands the rest of the gesture to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A finger moving up gives a positive dy, which scrolls the header away.
            int dy = (int) (lastY - ev.getY());
            // Pulling the header down waits until the list is at its top.
            if (dy > 0 || helper.isTop()) {
                scrollBy(0, dy);
            }
        }
        // Updated on every event, so the next MOVE is measured from this one.
        lastY = ev.getY();
        return true;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        // Accepts every vertical nested scroll, touch or fling, from any descendant.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes, int type) {
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        // Scrolling up hides the header before the list moves.
        if (dy > 0 && getScrollY() < maxY) {
            int before = getScrollY();
            scrollBy(0, dy);
            // Reports only what actually moved. With scrollY 280 of 300 and dy 50, 20 is consumed
            // here and the list scrolls the other 30.
            consumed[1] = getScrollY() - before;
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // What the list cannot scroll down any more brings the header back.
        if (dyUnconsumed < 0) {
            // scrollBy clamps at 0, so once the header is fully shown any further downward
            // remainder is dropped.
            scrollBy(0, dyUnconsumed);
        }
    }
}
