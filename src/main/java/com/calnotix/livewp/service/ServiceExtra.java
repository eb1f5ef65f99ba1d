/*
 * Saves wallpaper settings through AppConfig, passes each one to LiveWallpaperService as a start
 * intent tagged with an action code, and reports the change as an analytics event. The setting is
 * saved before the intent is sent. A service created by that intent therefore reads the new file
 * name in onCreate and the mute flag in the VideoPlayer constructor.
 */
package com.calnotix.livewp.service;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.umeng.analytics.MobclickAgent;
import com.calnotix.callkit.utils.LogCat;
import com.calnotix.livewp.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Description:传递给{@link LiveWallpaperService}的附加数据
 */
public class ServiceExtra {
    public static final String KEY_ACTION = "action";
    public static final String KEY_FILE_PATH = "filePath";
    public static final String KEY_MUTE_AUDIO = "muteAudio";
    public static final String KEY_LOCK_AUDIO = "lockAudio";

    public static final int ACTION_CHANGE_FILE = 0x01;
    public static final int ACTION_MUTE_AUDIO = 0x02;
    public static final int ACTION_LOCK_AUDIO = 0x03;

    /**
     * Opens the system live-wallpaper picker for this service, then points the service at the
     * file. If the service was not running, onCreate already starts this file, so
     * VideoPlayer.start skips the ACTION_CHANGE_FILE intent while the player exists. A from of 0
     * is reported as local; any other value is reported as download.
     */
    public static void setWallpaper(Activity activity, String filePath, int from, String id) {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(activity, LiveWallpaperService.class));
        activity.startActivity(intent);
        AppConfig.setFileName(activity, filePath);
        activity.startService(new Intent(activity, LiveWallpaperService.class)
                .putExtra(KEY_FILE_PATH, filePath)
                .putExtra(KEY_ACTION, ACTION_CHANGE_FILE));
        onEvent(activity, "set_wallpaper", "from", from == 0 ? "local" : "download", "id", id);
    }


    public static void muteAudio(Context context, boolean mute) {
        AppConfig.setAudioMuted(context, mute);
        context.startService(new Intent(context, LiveWallpaperService.class)
                .putExtra(KEY_MUTE_AUDIO, mute)
                .putExtra(KEY_ACTION, ACTION_MUTE_AUDIO));
        onEvent(context, "mute_audio", "muteAudio", String.valueOf(mute));
    }

    public static void lockAudio(Context context, boolean lock) {
        AppConfig.setAudioLocked(context, lock);
        context.startService(new Intent(context, LiveWallpaperService.class)
                .putExtra(KEY_LOCK_AUDIO, lock)
                .putExtra(KEY_ACTION, ACTION_LOCK_AUDIO));
        onEvent(context, "lock_audio", KEY_LOCK_AUDIO, String.valueOf(lock));
    }

    // 以下是umeng的工具方法
    public static void onEvent(Context context, String event, String... extras) {
        // 写入控制台
        LogCat.d("Event", event);
        // Extras are read as key, value pairs: ("from", "local", "id", "7") becomes {from=local,
        // id=7}. An odd count, such as three strings, sends the event with no parameters. A
        // repeated key keeps its last value.
        if (extras != null && extras.length > 0 && extras.length % 2 == 0) {
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < extras.length; i += 2) {
                map.put(extras[i], extras[i + 1]);
            }
            MobclickAgent.onEvent(context, event, map);
        } else {
            MobclickAgent.onEvent(context, event);
        }
    }
}
