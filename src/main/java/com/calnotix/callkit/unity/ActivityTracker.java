/*
 * Tracks whether any of the app's activities is visible and remembers the most recently resumed
 * one, using the Application activity lifecycle callbacks. init must run once with the Application
 * before getInstance returns anything. Construction registers the callbacks and, while the stored
 * approved version is below 2, fetches the server domain configuration. Started and stopped
 * callbacks keep a count of visible activities. The move into foreground logs a non-guest user
 * back in and checks the IM client, while refreshDomain applies the fetched policy to HttpContext,
 * CallKitPrefs and GlobalState.
 */
package com.calnotix.callkit.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.calnotix.callkit.bean.DomainInfo;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpContext;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.message.IMManager;
import com.calnotix.callkit.prefs.CallKitPrefs;
import com.calnotix.callkit.utils.LogCat;

import io.reactivex.disposables.Disposable;
import io.rong.imlib.RongIMClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Set only by init; getInstance returns null until init has run.
     */
    private static ActivityTracker instance;
    private final Context appContext;
    /**
     * Counts activities between onActivityStarted and onActivityStopped; reaching zero is the only
     * signal for going to background.
     */
    private int startedCount;
    private boolean inForeground;
    private int createdCount;
    /**
     * Weak, so a finished activity can still be garbage collected; getCurrentActivity may
     * therefore yield null.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * The in-flight domain request, disposed before a new one is started.
     */
    private Disposable domainSubscription;

    private ActivityTracker(Application application) {
        appContext = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
        // A response with policy 0 stores approved version 2, so later launches skip this fetch;
        // any other outcome leaves it below 2 and the fetch repeats on the next launch.
        if (CallKitPrefs.getApprovedVersion(application) < 2) {
            refreshDomain(application);
        }
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    public static void init(Application application) {
        instance = new ActivityTracker(application);
    }

    /**
     * Repeated calls with the same value do nothing, so only the first resume of a foreground
     * period runs the login and IM checks; leaving foreground only clears the flag.
     */
    private void updateForeground(boolean inForeground) {
        if (this.inForeground != inForeground) {
            this.inForeground = inForeground;
            if (this.inForeground) {
                // Login runs only for a non-guest user who is not already logged in.
                if (!UserInfo.MINE.isGuest() && !CallManager.isLoggedIn()) {
                    CallManager.login();
                    IMManager.isConnected(appContext);
                }
                // When the IM client has lost its handler, kill the IM service process and set it up again
                try {
                    // Any reflection failure, such as the field being absent, is caught below so
                    // the foreground switch still completes.
                    Field field = RongIMClient.class.getDeclaredField("mLibHandler");
                    field.setAccessible(true);
                    if (field.get(RongIMClient.getInstance()) == null) {
                        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                        // Integer.MAX_VALUE asks for every running service; only the first one
                        // whose class name matches is killed.
                        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                            if (serviceInfo.service.getClassName().equals("io.rong.imlib.ipc.RongService")) {
                                android.os.Process.killProcess(serviceInfo.pid);
                                break;
                            }
                        }
                        IMManager.init(appContext);
                        IMManager.connectIfLoggedIn(appContext);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void refreshDomain(Context context) {
        // Disposing drops the earlier request so its response can no longer overwrite the result
        // of this newer one.
        if (domainSubscription != null) {
            domainSubscription.dispose();
        }
        // Only the application context is captured, so the pending callback holds no reference to
        // an activity passed in.
        final Context applicationContext = context.getApplicationContext();
        domainSubscription = HttpCallback.apply(DataService.API.getDomain())
                .subscribeWith(new HttpCallback<RespInfo<DomainInfo, Object>>() {
                    @Override
                    protected void onCompleted(RespInfo<DomainInfo, Object> t, HttpError error) {
                        handleDomain(t, error);
                    }

                    protected void handleDomain(RespInfo<DomainInfo, Object> resp, HttpError error) {
                        // A response counts only when data, result and a non-empty ip_list are all
                        // present; the error argument is not consulted, and on any failure every
                        // flag and preference stays as it was.
                        if (resp != null && resp.data != null && resp.data.result != null
                                && resp.data.result.ip_list.size() > 0) {
                            GlobalState.domainPending = false;
                            if (resp.data.result.policy == 0) {
                                GlobalState.domainForced = true;
                                CallKitPrefs.setApprovedVersion(applicationContext, 2);
                            }
                            // The policy value serves as the domain index and is switched and
                            // persisted only when it differs; for example a current index of 1 and
                            // a policy of 0 call switchDomain(0) and store 0.
                            if (HttpContext.getDomainIndex() != resp.data.result.policy) {
                                HttpContext.switchDomain(resp.data.result.policy);
                                CallKitPrefs.setDomainIndex(applicationContext, resp.data.result.policy);
                            }
                        }
                    }
                });
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogCat.d(getClass(), "onActivityCreated : " + activity.getClass().getSimpleName());
        if (++createdCount == 1) {
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogCat.d(getClass(), "onActivityDestroyed : " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogCat.d(getClass(), "onActivityPaused : " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogCat.d(getClass(), "onActivityResumed : " + activity.getClass().getSimpleName());
        updateForeground(true);
        currentActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogCat.d(getClass(), "onActivityStarted : " + activity.getClass().getSimpleName());
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogCat.d(getClass(), "onActivityStopped : " + activity.getClass().getSimpleName());
        // Moving from activity A to B, B starts before A stops, so the count goes 1, 2, 1 and
        // never hits zero; only stopping the last visible activity reaches 0.
        startedCount--;
        if (startedCount == 0) {
            updateForeground(false);
        }
    }

}
