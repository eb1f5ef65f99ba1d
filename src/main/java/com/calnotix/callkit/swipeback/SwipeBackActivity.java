/*
 * Base activity that sends every touch first to a SwipeBackHelper for its window, created on the
 * first event. Unconsumed events go on to normal dispatch, and subclasses can return false from
 * isSwipeEnabled to skip the helper.
 */
package com.calnotix.callkit.swipeback;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

public class SwipeBackActivity extends AppCompatActivity {

    private SwipeBackHelper swipeHelper;

    protected boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isSwipeEnabled()) {
            return super.dispatchTouchEvent(ev);
        }

        if (swipeHelper == null) {
            swipeHelper = new SwipeBackHelper(getWindow());
        }
        return swipeHelper.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }
}
