/*
 * Implements swipe-from-left-edge to close an activity. onTouchEvent turns raw touches into
 * messages sent to this Handler, and handleMessage does all view changes in message order. On a
 * press near the edge, it borrows the previous activity's content view from ActivityStack into
 * this window's content layer at index 0 and adds a shadow at index 1, leaving this page's own
 * content above them. Moves shift all three views. On release, the views either animate back and
 * the borrowed view is returned, or they animate off-screen and the activity finishes with no
 * transition. edgeTouched, animating and offsetX are shared between the touch path and the message
 * path.
 */
package com.calnotix.callkit.swipeback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class SwipeBackHelper extends Handler {

    private static final int MSG_HANDLE_TOUCH_DOWN = 1;
    private static final int MSG_HANDLE_TOUCH_MOVE = 2;
    private static final int MSG_HANDLE_TOUCH_UP = 3;
    private static final int MSG_RESTORE_VIEWS = 4;
    private static final int MSG_RESET_FLAGS = 5;
    private static final int MSG_SLIDE_COMPLETELY = 6;
    private static final int MSG_FINISH_ACTIVITY = 7;

    private static final String KEY_CURRENT_X = "currentPointX";
    /**
     * Shadow width in pixels. At rest the shadow sits at -SHADOW_WIDTH, so its right edge meets
     * the left edge of the content.
     */
    private static final int SHADOW_WIDTH = 50;

    /**
     * 手指是否按在屏幕边沿并开始了滑动
     */
    private boolean edgeTouched;

    /**
     * 动画播放期间为 true，此时忽略用户的拖拽行为
     */
    private boolean animating;

    /**
     * 是否启用滑动关闭 ACTIVITY 的功能
     */
    private boolean enabled;

    /**
     * 保存前一次点的位置
     */
    private float lastRawX;

    /**
     * 手指接触页面时，到目前为止手指水平方向滑动的距离
     */
    private float offsetX;

    /**
     * 手指按在屏幕边沿时，能够触发此效果的屏幕边沿宽度
     */
    private int edgeWidth;

    /**
     * 内容 Activity 的窗口对象
     */
    private Window window;

    /**
     * 内容 Activity 的内容 Layer，由此对象提供的父布局来添加或删除子 View
     */
    private final FrameLayout contentLayer;

    /**
     * 上一个页面的视图操作对象
     */
    private SwipeViews views;

    /**
     * 将当前 Activity 的变动的内容抽离成此对象，以便管理
     */
    class SwipeViews {

        /**
         * 前一个页面对应的 ACTIVITY 对象
         */
        private Activity previousActivity;

        /**
         * 从前一个页面借来展示的视图
         */
        private View previousView;

        /**
         * 阴影效果的 view
         */
        private View shadowView;

        /**
         * 取出前一个页面的内容视图，放到当前页面的最底层
         *
         * @return 获取成功标志
         */
        private boolean attachPreviousPage() {
            boolean success = false;

            // Borrows only when this window already has content. It takes child 0 of the previous
            // activity's content layer, which leaves that activity's layer without that view until
            // detachPreviousPage returns it.
            if (contentLayer.getChildCount() == 0) {
                previousActivity = null;
                previousView = null;
            } else {
                previousActivity = ActivityStack.getInstance().getPreviousActivity();

                if (previousActivity != null) {
                    ViewGroup contentViewLayer = findContentLayer(previousActivity.getWindow());
                    if (contentViewLayer != null && contentViewLayer.getChildCount() != 0) {
                        success = true;

                        previousView = contentViewLayer.getChildAt(0);
                        contentViewLayer.removeView(previousView);
                        contentLayer.addView(previousView, 0);
                    } else {
                        previousActivity = null;
                        previousView = null;
                    }
                } else {
                    previousActivity = null;
                    previousView = null;
                }
            }

            return success;
        }

        /**
         * 将借来的视图还给前一个页面。此函数不会执行销毁操作
         */
        private void detachPreviousPage() {
            // Resets x to 0 because the view was shifted while borrowed. It is put back only if
            // the previous activity is not finishing; otherwise it is just removed from this
            // window.
            if (previousView != null) {
                View borrowedView = previousView;
                previousView = null;

                borrowedView.setX(0);
                contentLayer.removeView(borrowedView);

                if (previousActivity != null && !previousActivity.isFinishing()) {
                    Activity activity = previousActivity;
                    previousActivity = null;

                    ViewGroup windowContent = findContentLayer(activity.getWindow());
                    windowContent.addView(borrowedView);
                }
            }
        }

        /**
         * 显示阴影效果
         */
        private void showShadow() {
            if (shadowView == null) {
                // Created once and reused until hideShadow nulls it. It starts at -SHADOW_WIDTH,
                // fully off the left edge.
                shadowView = new ShadowView(getContext());
                shadowView.setX(-SHADOW_WIDTH);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SHADOW_WIDTH, FrameLayout.LayoutParams.MATCH_PARENT);
            // Removing before adding keeps a single copy at index 1, above the borrowed page and
            // below this page's content.
            contentLayer.removeView(shadowView);
            contentLayer.addView(shadowView, 1, params);
        }

        private void hideShadow() {
            if (shadowView != null) {
                // findContentLayer(window) resolves the same android.R.id.content layer held in
                // contentLayer. Nulling the field makes the next drag build a new shadow.
                findContentLayer(window).removeView(shadowView);
                shadowView = null;
            }
        }

        /**
         * Puts a PreviousPageView at index 0 and hands it the borrowed view through cacheView,
         * before that view is returned, so something stays beneath the page as it finishes.
         */
        private void insertPreviousPage() {
            View contentView = previousView;

            PreviousPageView snapshotView = new PreviousPageView(getContext());
            contentLayer.addView(snapshotView, 0);
            snapshotView.cacheView(contentView);
        }

        /**
         * 获取当前之下的一级 view
         */
        private View getBelowView() {
            // The index skips the borrowed page and the shadow when they exist. With both present
            // it is 2, meaning this page's own content; with neither it is 0.
            int index = 0;
            if (views.previousView != null) {
                ++index;
            }
            if (views.shadowView != null) {
                ++index;
            }
            return contentLayer.getChildAt(index);
        }
    }

    public SwipeBackHelper(@NonNull Window window) {
        this(window, true);
    }

    public SwipeBackHelper(@NonNull Window window, boolean enabled) {
        this.window = window;
        this.enabled = enabled;

        // The content layer is looked up once; every borrow, shadow and snapshot is added to it.
        contentLayer = findContentLayer(this.window);

        views = new SwipeViews();
    }

    private final FrameLayout findContentLayer(Window window) {
        if (window == null) {
            return null;
        } else {
            return window.findViewById(android.R.id.content);
        }
    }

    /**
     * 滑动偏移
     *
     * @param currentPointX 当前手指的横坐标
     */
    private synchronized void moveContent(float currentPointX) {
        // Drags follow the finger's raw x. For example, with screenWidth 1080, lastRawX 20 and the
        // finger at 320, offsetX becomes 300: the previous page moves to -360+100=-260, the shadow
        // to 250 and the content to 300. Dragging back past the start point clamps offsetX at 0.
        // If any of the three views is missing, MSG_RESET_FLAGS returns everything instead.
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        View previousView = views.previousView;
        View shadowView = views.shadowView;
        View contentView = views.getBelowView();
        if (previousView == null || contentView == null || shadowView == null) {
            sendEmptyMessage(MSG_RESET_FLAGS);
            return;
        }

        float deltaX = currentPointX - lastRawX;
        lastRawX = currentPointX;
        offsetX = offsetX + deltaX;
        if (offsetX < 0)
            offsetX = 0;
        previousView.setX(-screenWidth / 3 + offsetX / 3);
        shadowView.setX(offsetX - SHADOW_WIDTH);
        contentView.setX(offsetX);
    }

    /**
     * 滑动动画
     *
     * @param backToOrigin 是否回到原位
     */
    private void animateSlide(final boolean backToOrigin) {
        // Each animation starts from the positions moveContent last set. Going back moves the
        // views to -w/3, -SHADOW_WIDTH and 0 over 150 ms; going forward moves them to 0,
        // w+SHADOW_WIDTH and w over 300 ms. animating is set after start, so onTouchEvent swallows
        // events while it runs. The back path resets positions and returns the borrowed view; the
        // forward path posts MSG_FINISH_ACTIVITY and leaves animating true.
        final View previousView = views.previousView;
        final View shadowView = views.shadowView;
        final View contentView = views.getBelowView();
        if (previousView == null || contentView == null) {
            return;
        }

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        DecelerateInterpolator interpolator = new DecelerateInterpolator(2f);

        ObjectAnimator previousAnimator = new ObjectAnimator();
        previousAnimator.setInterpolator(interpolator);
        previousAnimator.setProperty(View.TRANSLATION_X);
        previousAnimator.setFloatValues(offsetX / 3 - screenWidth / 3, backToOrigin ? -screenWidth / 3 : 0);
        previousAnimator.setTarget(previousView);

        ObjectAnimator shadowAnimator = new ObjectAnimator();
        shadowAnimator.setInterpolator(interpolator);
        shadowAnimator.setProperty(View.TRANSLATION_X);
        shadowAnimator.setFloatValues(offsetX - SHADOW_WIDTH, backToOrigin ? -SHADOW_WIDTH : screenWidth + SHADOW_WIDTH);
        shadowAnimator.setTarget(shadowView);

        ObjectAnimator contentAnimator = new ObjectAnimator();
        contentAnimator.setInterpolator(interpolator);
        contentAnimator.setProperty(View.TRANSLATION_X);
        contentAnimator.setFloatValues(offsetX,
                backToOrigin ? 0 : screenWidth);
        contentAnimator.setTarget(contentView);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(backToOrigin ? 150 : 300);
        set.playTogether(previousAnimator, shadowAnimator,
                contentAnimator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (backToOrigin) {
                    animating = false;

                    previousView.setX(0);
                    shadowView.setX(-SHADOW_WIDTH);
                    contentView.setX(0);
                    sendEmptyMessage(MSG_RESET_FLAGS);
                } else {
                    sendEmptyMessage(MSG_FINISH_ACTIVITY);
                }
            }
        });
        set.start();
        animating = true;
    }

    /**
     * Reads the theme's windowBackground as a color and falls back to transparent. The TypedArray
     * is recycled in finally, even if reading fails.
     */
    private int getWindowBackgroundColor() {
        int color = ContextCompat.getColor(getContext(), android.R.color.transparent);
        TypedArray array = null;
        try {
            array = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            color = array.getColor(0, color);
        } finally {
            if (array != null) {
                array.recycle();
            }
        }

        return color;
    }

    public Context getContext() {
        return window == null ? null : window.getContext();
    }

    /**
     * 传入主 View 收到的 MotionEvent
     *
     * @param event 主 View 收到的 MotionEvent
     *
     * @return True 表示 Helper 消耗了此事件，False 表示 Helper 没有消耗此事件，需要主 View 来处理
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;

        if (!enabled) {
            return false;
        }

        // While an animation runs, every event is consumed, so the views underneath receive no
        // touches.
        if (animating) {
            return true;
        }

        // Filled on the first event with Math.min(40, 45), that is 40 px. A press with raw x from
        // 0 to 40 inclusive starts a swipe.
        if (edgeWidth == 0) {
            edgeWidth = Math.min(40, 45);
        }

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        final int pointerIndex = event.getActionIndex();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下屏幕
                lastRawX = event.getRawX();
                // A second press while edgeTouched is still set is only consumed;
                // MSG_HANDLE_TOUCH_DOWN is sent once per gesture.
                if (lastRawX >= 0 && lastRawX <= edgeWidth) {
                    if (edgeTouched) {
                        consumed = true;
                    } else {
                        edgeTouched = true;
                        consumed = true;
                        sendEmptyMessage(MSG_HANDLE_TOUCH_DOWN);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 防止多指下不松手
                if (edgeTouched) {
                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 拖拽页面
                if (edgeTouched && pointerIndex == 0) {
                    // 只处理主要手指的动作事件
                    Message message = obtainMessage();
                    Bundle bundle = new Bundle();
                    float currentPointX = event.getRawX();
                    bundle.putFloat(KEY_CURRENT_X, currentPointX);
                    message.what = MSG_HANDLE_TOUCH_MOVE;
                    message.setData(bundle);
                    sendMessage(message);

                    consumed = true;
                } else if (edgeTouched) {
                    consumed = true;
                }

                break;
            case MotionEvent.ACTION_UP:
            // Lifting the finger at pointer index 0 ends the gesture. Other pointers lifting
            // during an edge swipe are consumed without ending it.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // 手指离开屏幕
                if (edgeTouched && pointerIndex == 0) {
                    edgeTouched = false;
                    consumed = true;
                    sendEmptyMessage(MSG_HANDLE_TOUCH_UP);
                } else if (edgeTouched) {
                    consumed = true;
                }
                break;
            default:
                // Any other action clears edgeTouched and lets the event through unconsumed.
                edgeTouched = false;
                break;
        }

        return consumed;
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the looper of the thread that built the helper, so queued move messages update
        // offsetX in the order they were sent.
        super.handleMessage(msg);
        int width;
        switch (msg.what) {
            case MSG_HANDLE_TOUCH_DOWN:
                // 按下屏幕

                // 收起键盘
                InputMethodManager methodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocusView = window.getCurrentFocus();
                if (currentFocusView != null) {
                    methodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
                }

                // 预取前一个页面内容
                if (views.attachPreviousPage()) {
                    views.showShadow();

                    // With three or more children, the view from getBelowView is this page's
                    // content. It gets the theme background if it has none, so the borrowed page
                    // does not show through it.
                    if (contentLayer.getChildCount() >= 3) {
                        View contentView = views.getBelowView();
                        if (contentView.getBackground() == null) {
                            contentView.setBackgroundColor(getWindowBackgroundColor());
                        }
                    }
                }

                break;
            case MSG_HANDLE_TOUCH_MOVE:
                // 拖动中
                float currentPointX = msg.getData().getFloat(KEY_CURRENT_X);
                moveContent(currentPointX);
                break;
            case MSG_HANDLE_TOUCH_UP:
                // 离开屏幕
                width = getContext().getResources().getDisplayMetrics().widthPixels;
                // offsetX 0 means no drag happened, so the shadow and borrowed view go back at
                // once. Otherwise the threshold is a quarter of the width: at 1080 it is 270, so
                // 300 slides the page out and 200 springs it back.
                if (offsetX == 0) {
                    if (contentLayer.getChildCount() >= 3) {
                        views.hideShadow();
                        views.detachPreviousPage();
                    }
                    return;
                } else if (offsetX > width / 4) {
                    sendEmptyMessage(MSG_SLIDE_COMPLETELY);
                    return;
                } else {
                    sendEmptyMessage(MSG_RESTORE_VIEWS);
                }
                break;
            case MSG_RESTORE_VIEWS:
                // 恢复内容到原位置
                animateSlide(true);
                break;
            case MSG_RESET_FLAGS:
                // 动画结束后，恢复内容并重置 offset
                offsetX = 0;
                edgeTouched = false;
                views.hideShadow();
                views.detachPreviousPage();
                break;
            case MSG_SLIDE_COMPLETELY:
                // 滑动到目标位置
                animateSlide(false);
                break;
            case MSG_FINISH_ACTIVITY:
                // 关闭 ACTIVITY
                // 重新将前一个界面内容放回原来位置
                views.insertPreviousPage();
                views.hideShadow();
                views.detachPreviousPage();

                // The window context may be the Activity itself or a ContextWrapper; only one
                // base-context level is checked for an Activity.
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                } else if (getContext() instanceof ContextWrapper) {
                    Context context = ((ContextWrapper) getContext()).getBaseContext();
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    }
                }

                break;
        }
    }
}
