/*
 * Turns touches on a view into an image transform: drag panning, pinch zoom, fling, double-tap
 * stepping through fixed scales, and an animated return to 1x when a release leaves the image
 * smaller. The transform is baseMatrix, derived when setImageRect runs, followed by suppMatrix,
 * which every gesture edits; computeDisplayMatrix joins them in displayMatrix. After a change,
 * center() pulls the mapped image back against viewRect and Listener.onMatrixChanged lets the
 * owner redraw from getDisplayMatrix. setViewRect and setImageRect must be called before centring
 * and flinging give meaningful results.
 */
package com.calnotix.callkit.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

public class PhotoGesture implements View.OnTouchListener {

    private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final View view;
    private final GestureDetector gestureDetector;
    private final TouchTracker touchTracker;
    private final Matrix baseMatrix = new Matrix();
    /**
     * Scratch result rewritten on each computeDisplayMatrix call; getDisplayMatrix hands out this
     * same object, so a caller's reference changes with later gestures.
     */
    private final Matrix displayMatrix = new Matrix();
    /**
     * Accumulated user zoom and pan, applied after baseMatrix.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Reused by getMappedRect, so a returned rect is overwritten by the next mapping.
     */
    private final RectF tempRect = new RectF();
    private final float[] matrixValues = new float[9];
    private Listener listener;
    /**
     * Which horizontal edges center() last found at the view border; starting at EDGE_BOTH lets
     * the parent intercept drags until the first centring.
     */
    private int edgeState = EDGE_BOTH;
    private final RectF viewRect = new RectF();
    private final RectF imageRect = new RectF();
    private PhotoGesture.FlingRunnable flingRunnable;
    /**
     * Must stay ascending for the double-tap search to pick the next larger level.
     */
    private final float[] scaleLevels = new float[]{1.0F, 1.75F, 3.0F};
    private static final int EDGE_NONE = 0;
    private static final int EDGE_LEFT = 1;
    private static final int EDGE_RIGHT = 2;
    private static final int EDGE_BOTH = 3;

    public Matrix getDisplayMatrix() {
        return computeDisplayMatrix();
    }

    public void pan(float dx, float dy) {
        // Drag deltas are ignored while a pinch is in progress so the two gestures do not fight.
        if (!touchTracker.isScaling()) {
            suppMatrix.postTranslate(dx, dy);
            refresh();
            ViewParent parent = view.getParent();
            if (parent != null) {
                // Let the parent take over when the image already touches the edge in the drag direction
                boolean disallow = true;
                // Deltas under one pixel never release the parent; with EDGE_LEFT, dx = 5 lets the
                // parent intercept while dx = -5 keeps the touch here.
                if (edgeState == EDGE_BOTH
                        || (edgeState == EDGE_LEFT && dx >= 1.0F)
                        || (edgeState == EDGE_RIGHT && dx <= -1.0F)) {
                    disallow = false;
                }
                parent.requestDisallowInterceptTouchEvent(disallow);
            }
        }
    }

    public float getScale() {
        // Scale of suppMatrix alone, as the length of its first column, so a pure 2x scale gives
        // sqrt(2² + 0²) = 2; baseMatrix is not included.
        return (float) Math.sqrt((float) Math.pow(getMatrixValue(suppMatrix, Matrix.MSCALE_X), 2.0D) + (float) Math.pow(getMatrixValue(suppMatrix, Matrix.MSKEW_Y), 2.0D));
    }


    public void zoom(float zoom, float x, float y) {
        // Zooming out is always applied but zooming in stops once scale reaches 3; one step can
        // pass the cap, e.g. 2.9 times 1.1 gives 3.19.
        if (getScale() < 3.0F || zoom < 1.0F) {
            suppMatrix.postScale(zoom, zoom, x, y);
            refresh();
        }
    }

    public void fling(float startX, float startY, float velocityX, float velocityY) {
        // A new runnable replaces the field each time, and the scroller bounds come from the
        // viewRect size.
        flingRunnable = new FlingRunnable(view.getContext());
        flingRunnable.startFling((int) viewRect.width(), (int) viewRect.height(), (int) velocityX, (int) velocityY);
        view.post(flingRunnable);
    }

    public PhotoGesture(View view, Listener listener) {
        this.view = view;
        this.listener = listener;
        Context ctx = this.view.getContext();
        touchTracker = new TouchTracker(ctx);
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Step to the next scale level, wrapping back to the first
                float scale = getMatrixValue(suppMatrix, Matrix.MSCALE_X);
                int i = 0;
                int len = scaleLevels.length;
                // Finds the first level strictly above the current scale: 1.0 steps to 1.75, 1.75
                // to 3.0, 0.8 to 1.0, and anything at or above 3.0 runs off the end and wraps to
                // 1.0.
                while (i < len) {
                    if (scale < scaleLevels[i]) {
                        break;
                    }
                    i++;
                }
                i = i >= len ? 0 : i;
                float scaleTo = scaleLevels[i];

                // Resetting first discards any pan, so the new scale is applied about the tap
                // point from a clean matrix before center() clamps it.
                suppMatrix.reset();
                suppMatrix.postScale(scaleTo, scaleTo, event.getX(), event.getY());
                center();
                listener.onMatrixChanged();

                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap becomes a view click, so the view's OnClickListener still
                // fires.
                return view.performClick();
            }
        });
        this.view.setOnTouchListener(this);
    }

    public RectF getDisplayRect() {
        // center() runs first, so this call can move suppMatrix; the returned rect is the shared
        // tempRect.
        center();
        return getMappedRect(computeDisplayMatrix());
    }

    private float getMatrixValue(Matrix matrix, int index) {
        matrix.getValues(matrixValues);
        return matrixValues[index];
    }

    private RectF getMappedRect(Matrix matrix) {
        tempRect.set(imageRect);
        matrix.mapRect(tempRect);
        return tempRect;
    }

    private void updateBaseMatrix() {
        // imageRect is transformed in place by the current displayMatrix, which then becomes
        // baseMatrix; an empty rect leaves both unchanged.
        if (!imageRect.isEmpty()) {
            displayMatrix.mapRect(imageRect);
            baseMatrix.set(displayMatrix);
        }
    }

    private void stopFling() {
        if (flingRunnable != null) {
            flingRunnable.cancel();
            flingRunnable = null;
        }

    }

    private void refresh() {
        center();
        listener.onMatrixChanged();
    }


    public void setViewRect(RectF rect) {
        viewRect.set(rect);
    }

    public void setImageRect(RectF rect) {
        imageRect.set(rect);
        updateBaseMatrix();
    }

    // Centres the image when it is smaller than the view, else keeps it against the view edges, and records which edges are reached
    private void center() {
        // Vertically: view height 1000, image height 600, top 100 gives deltaY = (1000 - 600) / 2
        // - 100 = 100; an image 1200 high with top 50 gives -50, and with top -300 its bottom is
        // 900, giving 100.
        RectF rect = getMappedRect(computeDisplayMatrix());
        float deltaX = 0.0F;
        float deltaY = 0.0F;
        float height = rect.height();
        float width = rect.width();
        float viewHeight = viewRect.height();
        if (height <= viewHeight) {
            deltaY = (viewHeight - height) / 2.0F - rect.top;
        } else if (rect.top > 0.0F) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        // Horizontally the same rules apply and edgeState records the case: a fitting width means
        // BOTH, a gap on the left LEFT, a gap on the right RIGHT, and overflow past both sides
        // NONE.
        float viewWidth = viewRect.width();
        if (width <= viewWidth) {
            deltaX = (viewWidth - width) / 2.0F - rect.left;
            edgeState = EDGE_BOTH;
        } else if (rect.left > 0.0F) {
            edgeState = EDGE_LEFT;
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
            edgeState = EDGE_RIGHT;
        } else {
            edgeState = EDGE_NONE;
        }

        suppMatrix.postTranslate(deltaX, deltaY);
    }

    public Matrix computeDisplayMatrix() {
        // postConcat applies suppMatrix after baseMatrix, so user pans and zoom focus points are
        // in view coordinates.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        ViewParent parent = view.getParent();

        // getAction() is not masked, so secondary-pointer events match none of these cases; they
        // still reach TouchTracker below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Example: releasing at scale 0.6 posts a 200 ms animation from 0.6 back to 1.0
                // about the image centre.
                if (getScale() < 1.0F) {
                    RectF rect = getDisplayRect();
                    if (rect != null) {
                        view.post(new ZoomRunnable(getScale(), 1.0F, rect.centerX(), rect.centerY()));
                        handled = true;
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (parent != null) {
                    // The view claims the gesture on touch-down; pan() may hand it back to the
                    // parent once an edge is reached.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                stopFling();
                break;
        }

        // Both the touch tracker and the gesture detector always receive the event
        boolean trackerHandled = touchTracker.handleTouch(event) || handled;
        // handleTouch always returns true, so onTouch always reports the event consumed.
        return gestureDetector.onTouchEvent(event) || trackerHandled;

    }

    /**
     * Notified after each change to suppMatrix so the owner can redraw with getDisplayMatrix.
     */
    public interface Listener {
        void onMatrixChanged();
    }

    private class ZoomRunnable implements Runnable {

        private final long startTime;
        private final float focusX;
        private final float focusY;
        private final float startScale;
        private final float targetScale;

        public ZoomRunnable(float startScale, float targetScale, float focusX, float focusY) {
            this.focusX = focusX;
            this.focusY = focusY;
            this.startTime = System.currentTimeMillis();
            this.startScale = startScale;
            this.targetScale = targetScale;
        }

        private float getProgress() {
            long dt = System.currentTimeMillis() - startTime;
            // Linear progress over 200 ms, capped at 1, then eased: at 100 ms the raw 0.5 stays
            // 0.5 on the symmetric curve.
            float percent = Math.min(1.0F, (float) dt * 1.0F / 200.0F);
            return interpolator.getInterpolation(percent);
        }

        @Override
        public void run() {
            float progress = getProgress();
            // Divides the wanted absolute scale by the current one so postScale lands on it: from
            // 0.6 to 1.0 at progress 0.5 the target is 0.8, so with current scale 0.6 the factor
            // is about 1.33.
            float scale = (startScale + (targetScale - startScale) * progress) / getScale();
            suppMatrix.postScale(scale, scale, focusX, focusY);
            refresh();

            if (progress < 1.0F) {
                // postOnAnimation exists only from API 16, so older devices re-post after 20 ms
                // instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.postDelayed(this, 20L);
                } else {
                    view.postOnAnimation(this);
                }
            }

        }
    }

    private class FlingRunnable implements Runnable {
        private final OverScroller scroller;
        private int lastFlingX;
        private int lastFlingY;

        public FlingRunnable(Context context) {
            scroller = new OverScroller(context);
        }

        public void cancel() {
            // Forcing the scroller finished makes the next run() return without re-posting.
            scroller.forceFinished(true);
        }

        void startFling(int width, int height, int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            if (rect != null) {
                // Scroller positions are the image's offset from the view's left edge: an image
                // 1500 wide in a 1000 view with left -200 starts at 200 with range 0 to 500; a
                // narrower image gets a zero-width range and no horizontal movement.
                int startX = Math.round(-rect.left);
                int minX;
                int maxX;
                if (width < rect.width()) {
                    minX = 0;
                    maxX = Math.round(rect.width() - width);
                } else {
                    maxX = startX;
                    minX = startX;
                }

                int startY = Math.round(-rect.top);
                int minY;
                int maxY;
                if (height < rect.height()) {
                    minY = 0;
                    maxY = Math.round(rect.height() - height);
                } else {
                    maxY = startY;
                    minY = startY;
                }

                lastFlingX = startX;
                lastFlingY = startY;

                if (startX != maxX || startY != maxY) {
                    scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
                }
            }
        }

        @Override
        public void run() {
            if (!scroller.isFinished() && scroller.computeScrollOffset()) {
                int currentX = scroller.getCurrX();
                int currentY = scroller.getCurrY();
                // The offset grows as the image moves left, so the translation is its negative:
                // lastFlingX 200 and currentX 230 translate by -30.
                int newDeltaX = lastFlingX - currentX;
                int newDeltaY = lastFlingY - currentY;
                suppMatrix.postTranslate(newDeltaX, newDeltaY);
                // center() is not called here; the scroller range alone keeps the image covering
                // the view during the fling.
                listener.onMatrixChanged();
                lastFlingX = currentX;
                lastFlingY = currentY;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.postDelayed(this, 20L);
                } else {
                    view.postOnAnimation(this);
                }
            }
        }

    }

    /**
     * Handles pinch through a ScaleGestureDetector and single-pointer drags with slop and
     * velocity, calling back into zoom, pan and fling.
     */
    private class TouchTracker {
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        private int activePointerIndex = 0;
        float lastX;
        float lastY;
        final float touchSlop;
        final float minFlingVelocity;
        private final ScaleGestureDetector scaleDetector;
        private boolean dragging;
        private VelocityTracker velocityTracker;

        public TouchTracker(Context context) {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            touchSlop = configuration.getScaledTouchSlop();
            scaleDetector = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.OnScaleGestureListener() {

                        @Override
                        public boolean onScaleBegin(ScaleGestureDetector detector) {
                            return true;
                        }

                        @Override
                        public void onScaleEnd(ScaleGestureDetector detector) {

                        }

                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            float factor = detector.getScaleFactor();
                            // A NaN or infinite factor is skipped; returning false makes the
                            // detector keep accumulating the change into its next event.
                            if (!Float.isNaN(factor) && !Float.isInfinite(factor)) {
                                zoom(factor, detector.getFocusX(), detector.getFocusY());
                                return true;
                            }
                            return false;
                        }
                    }
            );
        }

        public boolean isScaling() {
            return scaleDetector.isInProgress();
        }

        /**
         * If the stored index is invalid, such as -1 from findPointerIndex, the first pointer's
         * coordinate is used instead.
         */
        float getPointerX(MotionEvent event) {
            float xx;
            try {
                xx = event.getX(activePointerIndex);
            } catch (Exception ex) {
                xx = event.getX();
            }
            return xx;
        }

        float getPointerY(MotionEvent event) {
            float yy;
            try {
                yy = event.getY(activePointerIndex);
            } catch (Exception ex) {
                yy = event.getY();
            }
            return yy;
        }

        public boolean handleTouch(MotionEvent event) {
            // The scale detector sees every event before the drag logic, so isScaling already
            // reflects this event when pan() checks it.
            scaleDetector.onTouchEvent(event);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    activePointerIndex = event.findPointerIndex(activePointerId);
                    velocityTracker = VelocityTracker.obtain();
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }

                    lastX = getPointerX(event);
                    lastY = getPointerY(event);
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The index is looked up again on each move because pointer indices shift as
                    // fingers are added or lifted.
                    activePointerIndex = event.findPointerIndex(activePointerId == MotionEvent.INVALID_POINTER_ID ? 0 : activePointerId);
                    final float x = getPointerX(event);
                    final float y = getPointerY(event);
                    final float dx = x - lastX;
                    final float dy = y - lastY;

                    // Until slop is crossed lastX and lastY stay at the down point, so movement
                    // accumulates: with slop 8, a move of (6, 6) measures 8.49 and starts the
                    // drag, and that move is panned in full.
                    if (!dragging) {
                        dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                    }

                    if (dragging) {
                        pan(dx, dy);
                        lastX = x;
                        lastY = y;
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    activePointerIndex = event.findPointerIndex(0);
                    if (dragging && velocityTracker != null) {
                        lastX = getPointerX(event);
                        lastY = getPointerY(event);
                        velocityTracker.addMovement(event);
                        // Units of 1000 give pixels per second, the unit of minFlingVelocity.
                        velocityTracker.computeCurrentVelocity(1000);
                        final float vX = velocityTracker.getXVelocity();
                        final float vY = velocityTracker.getYVelocity();

                        // Either axis reaching minFlingVelocity starts a fling; the velocities are
                        // negated because scroller offsets run opposite to finger movement.
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                            fling(lastX, lastY, -vX, -vY);
                        }
                    }

                    // The tracker is recycled on every up, fling or not, and a new one is obtained
                    // on the next down.
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Pointer up: hand tracking over to the other pointer when the active one lifts
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // The replacement is index 1 when index 0 lifts and index 0 otherwise.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                        // Restarting from the new pointer's position keeps the next move from
                        // jumping by the distance between the fingers.
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
