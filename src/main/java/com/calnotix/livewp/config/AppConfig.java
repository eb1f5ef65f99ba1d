/*
 * Keeps app settings and session values in one private SharedPreferences file named by PREF_NAME,
 * plus a process-wide log threshold. Each setter opens the file, writes one key and calls apply().
 * apply() updates the in-memory copy at once and writes to disk in the background, so a getter
 * called right after a setter already sees the new value. Getters return fixed defaults when a key
 * is absent: null for strings, true for the three boolean flags and 0 for version check times.
 */
package com.calnotix.livewp.config;

import android.content.Context;

public class AppConfig {
    public static final String PREF_NAME = "pref_app";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_AUTH_TOKEN = "authToken";
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_CHANNEL_KEY = "channelKey";
    public static final String KEY_AUTH_ID = "authId";
    public static final String KEY_AUDIO_MUTED = "audioMuted";
    public static final String KEY_AUDIO_LOCKED = "audioLocked";
    public static final String KEY_PAGE_SWITCH_GUIDE = "page_switch_guide";

    public static final int LOG_NONE = 0;
    public static final int LOG_ERROR = 1;
    public static final int LOG_WARN = 2;
    public static final int LOG_DEBUG = 3;
    public static final int LOG_INFO = 4;
    public static final int LOG_ALL = 5;
    /**
     * Threshold read by isLogEnabled; it starts at LOG_NONE (0), which is below every named level
     * from LOG_ERROR up.
     */
    public static int sLogLevel = LOG_NONE;

    /**
     * A level passes when it is at or below the threshold. With sLogLevel set to LOG_WARN (2),
     * LOG_ERROR (1) and LOG_WARN pass, while LOG_DEBUG (3) does not.
     */
    public static boolean isLogEnabled(int level) {
        return sLogLevel >= level;
    }

    public static void setDeviceId(Context context, String id) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_DEVICE_ID, id).apply();
    }

    public static String getDeviceId(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_DEVICE_ID, null);
    }

    public static void setAuthToken(Context context, String token) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_AUTH_TOKEN, token).apply();
    }

    public static String getAuthToken(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_AUTH_TOKEN, null);
    }

    public static void setAuthId(Context context, String id) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_AUTH_ID, id).apply();
    }

    public static String getAuthId(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_AUTH_ID, null);
    }

    public static void setFileName(Context context, String name) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_FILE_NAME, name).apply();
    }

    public static String getFileName(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_FILE_NAME, null);
    }

    public static void setChannelKey(Context context, String key) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CHANNEL_KEY, key).apply();
    }

    public static String getChannelKey(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_CHANNEL_KEY, null);
    }

    public static void setAudioMuted(Context context, boolean muted) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUDIO_MUTED, muted).apply();
    }

    /**
     * An absent key reads as true, so muted is reported until setAudioMuted(false) has been
     * stored.
     */
    public static boolean getAudioMuted(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUDIO_MUTED, true);
    }

    public static void setAudioLocked(Context context, boolean locked) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUDIO_LOCKED, locked).apply();
    }

    /**
     * Like the mute flag, an unset lock flag reads as true.
     */
    public static boolean getAudioLocked(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUDIO_LOCKED, true);
    }

    /**
     * The version string itself is the key, so each version keeps its own timestamp in the same
     * file as the fixed keys above.
     */
    public static void setVersionCheckTime(Context context, String version, long time) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putLong(version, time).apply();
    }

    /**
     * Returns 0 for a version that was never stored.
     */
    public static long getVersionCheckTime(Context context, String version) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong(version, 0);
    }

    /**
     * Reads true until setSwipeGuide(false) has been stored.
     */
    public static boolean getSwipeGuide(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PAGE_SWITCH_GUIDE, true);
    }

    public static void setSwipeGuide(Context context, boolean enable) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PAGE_SWITCH_GUIDE, enable).apply();
    }
}
