/*
 * Turns ViewPager's horizontal paging vertical without touching its paging logic. Touch
 * coordinates are mapped across the axes before ViewPager sees them, and the page transformer
 * cancels the horizontal offset and moves pages by their height instead.
 */
package com.calnotix.livewp.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages vertically: pages are moved from the horizontal to the vertical axis and
 * touches have their axes swapped
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Cancels the horizontal slide and slides vertically instead
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        // ViewPager's overscroll glow belongs to its horizontal edges, which no longer match the
        // direction of the drag.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Scales each coordinate into the other axis's range. On a 1080x1920 view, a touch at y =
        // 960 becomes x = 960 / 1920 * 1080 = 540, so a vertical drag reads as a horizontal one.
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Restores the event for the children
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event is not swapped back here, because it ends in this view and is not passed on to
        // the children.
        return super.onTouchEvent(swapXY(ev));
    }
}
