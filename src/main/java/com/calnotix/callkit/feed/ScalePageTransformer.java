/*
 * Gives a ViewPager a depth and parallax effect by shrinking pages as they move away from the
 * centre and sliding the page's photo view sideways within the page.
 */
package com.calnotix.callkit.feed;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.calnotix.callkit.R;

public class ScalePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // position: (-1., 1.)
        if (position > -1 && position < 1) {
            // Equal to roughly 1 - 0.03·|position|: at 0 the scale is 1, and at ±0.5 it is about
            // 0.985.
            float scale = position < 0 ? 0.029999971f * position + 1 : -0.029999971f * position + 1;
            page.setScaleX(scale);
            page.setScaleY(scale);
            View photoView = page.findViewById(R.id.photo_view);
            // The shift runs against the scroll direction by 40% of the width per unit of
            // position; a 1000 px photo at position 0.5 moves -200 px.
            if (photoView != null) photoView.setTranslationX(-(photoView.getWidth() * position * 0.4f));
        }
    }
}
