/*
 * Reads device identity values from Android system services.
 */
package com.calnotix.callkit.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class SystemUtils {

    /**
     * ANDROID_ID, or a random UUID when the device has none. Callers store the result and ask
     * again only when nothing is stored.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or empty, every call returns a new random UUID, so two calls on
        // such a device give different ids.
        return TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    /**
     * SIM operator: 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 other or none.
     */
    public static int getOperatorId(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager yields null here, which maps to 0 just like an unknown code.
        String operator = manager == null ? null : manager.getSimOperator();
        if (operator == null) {
            return 0;
        }
        // Matching is on the exact string, so an empty operator string or any code not listed
        // falls to default and yields 0.
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
                return 1;
            case "46001":
            case "46006":
            case "46009":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
            default:
                return 0;
        }
    }
}
