/*
 * Null-tolerant wrappers around Toast.makeText.
 */
package com.calnotix.callkit.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows nothing for a null text or context. Shown through the application context, so a result
     * toast still shows after its activity finishes.
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        if (text != null && context != null) {
            Toast.makeText(context.getApplicationContext(), text, duration).show();
        }
    }

    /**
     * This variant checks only the context. An unknown resId makes makeText throw
     * Resources.NotFoundException.
     */
    public static void showToast(Context context, int resId, int duration) {
        if (context != null) {
            Toast.makeText(context.getApplicationContext(), resId, duration).show();
        }
    }
}
