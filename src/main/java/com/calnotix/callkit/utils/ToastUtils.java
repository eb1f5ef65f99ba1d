package com.calnotix.callkit.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows nothing for a null text or a missing or finishing context.
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        if (text != null && isAlive(context)) {
            Toast.makeText(context, text, duration).show();
        }
    }

    public static void showToast(Context context, int resId, int duration) {
        if (isAlive(context)) {
            Toast.makeText(context, resId, duration).show();
        }
    }

    private static boolean isAlive(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }
}
