/*
 * A Fresco image view that hands zoom and pan to PhotoGesture and draws through that gesture's
 * display matrix. Whenever the view size or the image size changes, updateGesture works out where
 * the fit-centred image lies in view coordinates. It then replaces the gesture with a fresh one
 * configured with the view and image rectangles, which discards any current zoom. PhotoGesture
 * calls back onMatrixChanged to trigger a redraw.
 */
package com.calnotix.callkit.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A picture that zooms, pans and double-taps through PhotoGesture. The image is drawn fit-centre
 * and the gesture's matrix is applied on top of it.
 */
public class PhotoView extends SimpleDraweeView implements PhotoGesture.Listener {
    private PhotoGesture gesture;
    private float imageWidth;
    private float imageHeight;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // Created in the constructor so gesture is never null, even before the first layout.
        gesture = new PhotoGesture(this, this);
    }

    /**
     * The picture's own size; until it is known the whole view counts as the picture.
     */
    public void setImageSize(float width, float height) {
        imageWidth = width;
        imageHeight = height;
        updateGesture();
    }

    public Matrix getDisplayMatrix() {
        return gesture.getDisplayMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGesture();
    }

    private void updateGesture() {
        float w = getWidth();
        float h = getHeight();
        // Before layout the size is zero and there is nothing to fit. onSizeChanged calls this
        // again once the size is known.
        if (w == 0 || h == 0) {
            return;
        }
        RectF imageRect = new RectF(0, 0, w, h);
        if (imageWidth > 0 && imageHeight > 0) {
            // Fit-centre scale: a 1000x500 image in a 500x800 view gives min(0.5, 1.6) = 0.5. The
            // image is then 500x250, with its top at (800 - 250) / 2 = 275.
            float scale = Math.min(w / imageWidth, h / imageHeight);
            float iw = imageWidth * scale;
            float ih = imageHeight * scale;
            imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
        }
        // A new gesture starts from identity matrices, which setImageRect takes as its base.
        gesture = new PhotoGesture(this, this);
        gesture.setViewRect(new RectF(0, 0, w, h));
        gesture.setImageRect(imageRect);
        invalidate();
    }

    @Override
    public void onMatrixChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // The gesture matrix is applied before the superclass draws, so the fit-centred image is
        // transformed as a whole. restoreToCount then undoes it for anything drawn afterwards.
        canvas.concat(getDisplayMatrix());
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
