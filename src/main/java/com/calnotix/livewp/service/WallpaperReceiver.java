/*
 * Stores the file path extra of each received broadcast in a static field and logs it with the
 * action.
 */
package com.calnotix.livewp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Description:设置动态壁纸的广播接收器
 */

public class WallpaperReceiver extends BroadcastReceiver {
    /**
     * Null until a broadcast arrives. A broadcast without the filePath extra sets it back to null.
     */
    public static String fileName;

    @Override
    public void onReceive(Context context, Intent intent) {
        fileName = intent.getStringExtra(ServiceExtra.KEY_FILE_PATH);
        Log.d(getClass().getSimpleName(), "intent action=" + intent.getAction() + "; file name=" + fileName);
    }
}
