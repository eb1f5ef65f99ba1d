/*
 * Application class that gives activities a shared Android context and a shared thread pool, and
 * guards startup for the first activity. onCreate stores the application context and registers
 * itself for activity lifecycle callbacks. Whenever an activity is created while MainLoader is not
 * yet initialized, it either initializes MainLoader at once or first shows a permission notice. On
 * API 23 and above, that notice appears only when MainLoader reports permissions still to request.
 * On low memory it drops Fresco's in-memory image caches if Fresco has been set up.
 */
package com.calnotix.livewp.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.calnotix.callkit.utils.LogCat;
import com.calnotix.livewp.R;
import com.calnotix.livewp.main.MainLoader;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyApplication extends MultiDexApplication implements
        Application.ActivityLifecycleCallbacks {
    /**
     * Keeps one core thread and has no real upper bound. A SynchronousQueue holds no tasks, so
     * each submit either goes to an idle thread or starts a new one. Extra threads end after 60
     * idle seconds.
     */
    public static final ExecutorService THREAD_POOL = new ThreadPoolExecutor(
            1,
            Integer.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>()
    );
    /**
     * Holds the application context. It stays null until onCreate runs.
     */
    public static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // Registering here makes onActivityCreated run for every activity the app creates,
        // including the launcher activity.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Returns true only when a running process entry matches both this process's pid and the
     * package name. Other processes of the app run under suffixed names and so yield false.
     */
    private boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        String pkgName = getPackageName();
        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
        boolean result = false;
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == pid && info.processName.equals(pkgName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // This check repeats on every activity creation for as long as MainLoader.sInitialized
        // stays false.
        if (!MainLoader.sInitialized) {
            // Below API 23, permissions are granted at install time, so no runtime request is
            // needed before init.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = MainLoader.getPermissions(this);
                // An empty array means nothing is left to request, so init runs directly.
                // Otherwise the dialog comes first and init is not called here.
                if (permissions.length > 0) {
                    showPermissionNote(activity, permissions);
                } else {
                    MainLoader.init(this);
                }
            } else {
                MainLoader.init(this);
            }
        }
    }

    @TargetApi(23)
    private void showPermissionNote(final Activity activity, final String[] permissions) {
        // The dialog cannot be cancelled, so the user must either accept, which requests the
        // permissions with request code 0 on that activity, or refuse, which finishes it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_note)
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skips the request if the activity is already finishing when the button
                        // is tapped.
                        if (!activity.isFinishing()) {
                            activity.requestPermissions(permissions, 0);
                        }
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
        dialog.setOwnerActivity(activity);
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

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only touches the pipeline once Fresco has been initialized. Any exception from clearing
        // is printed and swallowed so the callback always completes.
        if (Fresco.hasBeenInitialized()) {
            try {
                Fresco.getImagePipeline().clearMemoryCaches();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (LogCat.isEnabled(LogCat.LOG_DEBUG)) {
            LogCat.d(getClass(), "onLowMemory");
        }
    }
}
