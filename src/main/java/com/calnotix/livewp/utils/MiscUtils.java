/*
 * Formats byte counts and millisecond durations as display strings and checks an input string
 * against a fixed character rule; every method is static.
 */
package com.calnotix.livewp.utils;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MiscUtils {
    private MiscUtils() {
    }

    public static String formatBytes(long bytes) {
        final String BYTE_UNITS[] = {"# B", "#.## KB", "#.## MB", "#.## GB", "#.## TB"};
        double result = bytes;
        int suffix = BYTE_UNITS.length - 1;
        // Each pass divides by 1024 and moves one unit up until the value is under 1024; 1536
        // gives 1.5, shown as "1.5 KB", while 500 stays "500 B".
        for (int i = 0; i < BYTE_UNITS.length; i++) {
            if (result < 1024) {
                suffix = i;
                break;
            }
            result /= 1024;
        }
        return new DecimalFormat(BYTE_UNITS[suffix]).format(result);
    }

    public static String formatDuration(long time) {
        // Input is milliseconds; 3725000 gives min 62 and so the hour form "01:02:05", while 65000
        // gives "01:05".
        long sec = time / 1000, min = sec / 60;
        return (min < 60) ?
                String.format(Locale.ROOT, "%02d:%02d", min, sec % 60)
                : String.format(Locale.ROOT, "%02d:%02d:%02d",
                min / 60, min % 60, sec % 60);
    }

    public static String formatTime(long time) {
        long sec = time / 1000, min = sec / 60;
        // Same arithmetic as formatDuration, but with labels, and a duration under one minute
        // shows seconds alone.
        return min == 0 ?
                String.format(Locale.getDefault(), "时长：%02d秒", sec % 60)
                : min < 60 ? String.format(Locale.getDefault(), "时长：%02d分%02d秒",
                min, sec % 60)
                : String.format(Locale.getDefault(), "时长：%02d时%02d分%02d秒",
                min / 60, min % 60, sec % 60);
    }

    /**
     * 输入只允许6-12位英文数字
     */
    public static boolean checkInput(String str) {
        // matches() requires the whole string to fit, so "abc123" passes while "abc12" and
        // "abc-123" fail.
        Pattern pattern = Pattern.compile("^[A-Za-z0-9]{6,12}$");
        Matcher m = pattern.matcher(str);
        return m.matches();
    }

}
