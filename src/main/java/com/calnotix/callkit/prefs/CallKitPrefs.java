/*
 * Wraps the private "pref_callkit" SharedPreferences file with typed getters and setters for SDK
 * settings. These cover an approved version number, device id, per-user Agora and Rong tokens,
 * prompt flags, a domain index, last known location and the last user id. Each call looks the file
 * up again. Setters use apply(), so disk writes are queued, while a read made right after still
 * sees the new in-memory value.
 */
package com.calnotix.callkit.prefs;

import android.content.Context;

public class CallKitPrefs {

    public static int getApprovedVersion(Context context) {
        // Defaults to 0 when no version has been stored.
        return context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).getInt("approved_version", 0);
    }

    public static String getAgoraToken(Context context, String userId) {
        // Tokens are keyed per user by appending userId to the prefix, so user "42" maps to
        // "agora_token_42". An unknown user yields an empty string, not null.
        return context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).getString("agora_token_" + userId, "");
    }

    public static void setApprovedVersion(Context context, int version) {
        context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).edit().putInt("approved_version", version).apply();
    }

    public static void setDeviceId(Context context, String val) {
        context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).edit().putString("device_id", val).apply();
    }

    public static String getDeviceId(Context context) {
        // Unlike the tokens, a missing device id comes back as null.
        return context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).getString("device_id", null);
    }

    public static void setAgoraToken(Context context, String userId, String val) {
        context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).edit().putString("agora_token_" + userId, val).apply();
    }

    public static void setRongToken(Context context, String userId, String val) {
        context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).edit().putString("rong_token_" + userId, val).apply();
    }

    public static String getRongToken(Context context, String userId) {
        // Uses the same per-user keying as the Agora token, under the "rong_token_" prefix.
        return context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).getString("rong_token_" + userId, "");
    }

    public static boolean getShowCallPrompt(Context context) {
        // Both prompt flags default to false until they are set.
        return context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).getBoolean("show_call_prompt", false);
    }

    public static void setShowCallPrompt(Context context, boolean showCallPrompt) {
        context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).edit().putBoolean("show_call_prompt", showCallPrompt).apply();
    }

    public static boolean getHasXdPrompted(Context context) {
        return context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).getBoolean("has_xd_prompted", false);
    }

    public static void setHasXdPrompted(Context context, boolean hasXdPrompted) {
        context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).edit().putBoolean("has_xd_prompted", hasXdPrompted).apply();
    }

    public static int getDomainIndex(Context context) {
        // Defaults to 0 when never set.
        return context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).getInt("domain_index", 0);
    }

    public static void setDomainIndex(Context context, int val) {
        context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).edit().putInt("domain_index", val).apply();
    }

    public static void setLongitude(Context context, double longitude) {
        // Stored as a string because SharedPreferences has no double type. String.valueOf keeps
        // enough digits for the getter to parse back the same value.
        context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).edit().putString("longitude", String.valueOf(longitude)).apply();
    }

    public static double getLongitude(Context context) {
        // A missing key parses "0" to 0.0, and Double.valueOf throws NumberFormatException if the
        // stored text is not a number.
        return Double.valueOf(context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).getString("longitude", "0"));
    }

    public static void setLatitude(Context context, double latitude) {
        context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).edit().putString("latitude", String.valueOf(latitude)).apply();
    }

    public static double getLatitude(Context context) {
        return Double.valueOf(context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).getString("latitude", "0"));
    }

    public static String getLastUserId(Context context, String defaultUid) {
        // Returns defaultUid until setLastUserId has stored a value.
        return context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).getString("last_user_id", defaultUid);
    }

    public static void setLastUserId(Context context, String userId) {
        context.getSharedPreferences("pref_callkit", Context.MODE_PRIVATE).edit().putString("last_user_id", userId).apply();
    }
}
