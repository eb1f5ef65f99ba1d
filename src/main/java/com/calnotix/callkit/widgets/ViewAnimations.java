/*
 * Animates a view in and out through its ViewPropertyAnimator. show and hide drive the same
 * animator, so the call made last decides the final state.
 */
package com.calnotix.callkit.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Scale-and-fade in and out of a floating view.
 */
public class ViewAnimations {

    private static final long DURATION = 200;

    public static void show(View view) {
        // Ends a running hide first, so its end listener cannot hide the view again.
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        // setListener(null) drops any listener left behind by hide, because the animator keeps its
        // listener for later animations.
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(DURATION).setListener(null).start();
    }

    /**
     * flag[0] is true while the hide animation runs; the view is GONE afterwards.
     */
    public static void hide(final View view, final boolean[] flag) {
        // The one-element array lets the caller read the running state, which is changed in place
        // when the animation ends.
        flag[0] = true;
        view.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared so that later animations on this view do not run this end handler.
                view.animate().setListener(null);
                view.setVisibility(View.GONE);
                flag[0] = false;
            }
        }).start();
    }
}
