/*
 * Formats epoch-millisecond timestamps as Chinese labels for lists and media players. The label
 * methods take now as a parameter rather than reading the clock. Day comparisons go through
 * startOfDay and daysBetween in the device's default time zone, whereas the minute, hour and day
 * buckets of getDateDiff use raw millisecond differences.
 */
package com.calnotix.callkit.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times are epoch milliseconds.
 */
public class TimeUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Day label of a timeline entry: today, yesterday, month and day this year, else the full date.
     */
    public static String getTimeline(long time, long now) {
        // This counts calendar days, not 24-hour spans. For example, 23:50 yesterday compared with
        // 00:10 now is 1 day, even though the times are only 20 minutes apart.
        int days = daysBetween(time, now);
        if (days == 0) {
            return "今天";
        } else if (days == 1) {
            return "昨天";
        }
        // A time later than now gives a negative day count and also ends up here.
        return formatDateTime(time, sameYear(time, now) ? "M月d日" : "yyyy年M月d日");
    }

    /**
     * How long ago: just now, minutes, hours, days (under 30), else the date.
     */
    public static String getDateDiff(long time, long now) {
        // Integer division floors each bucket: 119 minutes shows 1 hour, and 29.9 days shows 29
        // days. A future time gives a negative diff and shows as just now.
        long diff = now - time;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 30 * DAY) {
            return diff / DAY + "天前";
        }
        return formatDateTime(time, "yyyy-MM-dd");
    }

    /**
     * Like getDateDiff within the hour, then the day with its time of day.
     */
    public static String getDateTimeDiff(long time, long now) {
        // Within the hour this defers to getDateDiff, so 23:50 seen at 00:20 reads as 30 minutes
        // ago rather than yesterday.
        if (now - time < HOUR) {
            return getDateDiff(time, now);
        }
        int days = daysBetween(time, now);
        if (days == 0) {
            return "今天 " + formatDateTime(time, "HH:mm");
        } else if (days == 1) {
            return "昨天 " + formatDateTime(time, "HH:mm");
        }
        return formatDateTime(time, sameYear(time, now) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm");
    }

    public static String formatDateTime(long millis, String pattern) {
        // A new SimpleDateFormat is created on each call, because instances keep mutable state. It
        // uses the default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Player position as "m:ss", e.g. 75000 gives "1:15".
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        // Minutes are not capped at 59: 3725000 ms is 3725 s, which gives "62:05".
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static int daysBetween(long time, long now) {
        // Rounded, so a day shortened or lengthened by a clock change still counts as one.
        return (int) Math.round((startOfDay(now) - startOfDay(time)) / (double) DAY);
    }

    private static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Uses the default time zone, so one instant can fall on different days on devices set to
        // different zones.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static boolean sameYear(long time, long now) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(time);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(now);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }
}
