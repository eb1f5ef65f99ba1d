/*
 * A plain view whose background is a left-to-right gradient drawable, so the shadow stretches to
 * whatever size the view is given.
 */
package com.calnotix.callkit.swipeback;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Shadow cast on the left edge of the sliding page: clear on the left, darker towards the page.
 */
public class ShadowView extends View {

    public ShadowView(Context context) {
        super(context);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00000000, 0x40000000}));
    }
}
