/*
 * Freezes another view into a bitmap and paints that bitmap in its own place. cacheView renders
 * the given view once into a bitmap of the same size and invalidates, and onDraw paints the bitmap
 * at the origin. Until a snapshot exists, nothing is drawn.
 */
package com.calnotix.callkit.swipeback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Shows a snapshot of the previous page after its real view has been handed back.
 */
public class PreviousPageView extends View {

    private Bitmap snapshot;

    public PreviousPageView(Context context) {
        super(context);
    }

    public void cacheView(View view) {
        // A view that has not been laid out has nothing to draw.
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            // Each successful call replaces the earlier snapshot with a new bitmap.
            snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(snapshot));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (snapshot != null) {
            canvas.drawBitmap(snapshot, 0, 0, null);
        }
    }
}
