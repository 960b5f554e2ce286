/*
 * Day and week boundaries for the dashboard counts, the weekly summary and history's "today":
 * local midnight, and the local week starting Monday 00:00.
 */
package com.velnovio.browser;

import java.util.Calendar;
import java.util.TimeZone;

/** Pure time boundaries in a given time zone. */
public final class DashboardStats {

    private DashboardStats() {}

    /** 00:00 of the day that holds {@code nowMs} in {@code tz}. */
    public static long startOfToday(long nowMs, TimeZone tz) {
        return midnight(nowMs, tz).getTimeInMillis();
    }

    /** Monday 00:00 of the week that holds {@code nowMs} in {@code tz}; Sunday belongs to the week before. */
    public static long startOfWeek(long nowMs, TimeZone tz) {
        Calendar c = midnight(nowMs, tz);
        // DAY_OF_WEEK runs Sunday=1 .. Saturday=7, so Monday is 0 days back and Sunday 6.
        int daysBack = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        return c.getTimeInMillis();
    }

    private static Calendar midnight(long nowMs, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(nowMs);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
