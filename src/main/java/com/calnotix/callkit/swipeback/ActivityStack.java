/*
 * Tracks the app's live activities so the swipe-back code can find the page beneath the current
 * one. init registers the single shared instance with the Application. After that, each created
 * activity is appended, each destroyed one is removed, and getPreviousActivity reads the
 * second-to-last entry. Only the created and destroyed callbacks do anything.
 */
package com.calnotix.callkit.swipeback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Live activities in creation order, kept by the lifecycle callbacks that init registers.
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    private static final ActivityStack INSTANCE = new ActivityStack();

    /**
     * The last entry is always the newest. It is read and written only from lifecycle callbacks on
     * the main thread, without locking.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public static void init(Application application) {
        // Unregistered first, so a second init does not count every activity twice.
        application.unregisterActivityLifecycleCallbacks(INSTANCE);
        application.registerActivityLifecycleCallbacks(INSTANCE);
    }

    /**
     * The activity directly below the current (last created) one, or null.
     */
    public Activity getPreviousActivity() {
        int size = activities.size();
        // If A and then B were created, size is 2 and index 0 gives A. With a single activity the
        // result is null.
        return size >= 2 ? activities.get(size - 2) : null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
