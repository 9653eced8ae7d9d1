/*
 * Static time helpers: duration and date formatting, deadline arithmetic, and a sleep that turns
 * interruption into an unchecked exception. The two makeTimeString overloads share one formatter,
 * which works in milliseconds.
 */
package com.soltator.util;

import com.soltator.util.exception.RuntimeInterruptedException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeUtils {

    private TimeUtils() {}

    /**
     * Date pattern used by makeDateString, with millisecond precision.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Human-readable duration, for example "250ms", "3s 20ms", "1m 3s" or "2d 4h 1m".
     * Only the two largest non-zero units are shown.
     */
    public static String makeTimeString(long millis) {
        // A negative duration is formatted as its magnitude with a leading "-". For example, -1500
        // gives "-1s 500ms".
        if (millis < 0) return "-"+makeTimeString(-millis);
        if (millis < 1000) return millis+"ms";
        // Each slot holds the count within its unit, from days down to leftover milliseconds. For
        // example, 63,000 ms gives 0, 0, 1, 3 and 0, which prints "1m 3s".
        long[] amounts = {
                millis / TimeUnit.DAYS.toMillis(1),
                millis / TimeUnit.HOURS.toMillis(1) % 24,
                millis / TimeUnit.MINUTES.toMillis(1) % 60,
                millis / 1000 % 60,
                millis % 1000 };
        String[] units = { "d", "h", "m", "s", "ms" };
        StringBuilder result = new StringBuilder();
        int shown = 0;
        // At most two units are printed, so 90,061,000 ms (1d 1h 1m 1s) gives "1d 1h".
        for (int i=0; i<amounts.length && shown<2; i++) {
            if (amounts[i]==0) {
                // once a unit has been shown, a zero next unit ends the string
                if (shown>0) break;
                continue;
            }
            if (result.length()>0) result.append(" ");
            result.append(amounts[i]).append(units[i]);
            shown++;
        }
        return result.toString();
    }

    public static String makeTimeString(long duration, TimeUnit unit) {
        return makeTimeString(unit.toMillis(duration));
    }

    /** Formats a UTC time in millis as a local date and time. */
    public static String makeDateString(long utcMillis) {
        // A new SimpleDateFormat is made on every call because that class is not thread-safe. It
        // uses the JVM's default time zone.
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(utcMillis));
    }

    /** Returns startTime+timeout-now, which is zero or negative once the timeout has passed. */
    public static long timeRemaining(long startTime, long timeout) {
        // For example, a start of 1000, a timeout of 500 and a current time of 1600 give -100.
        return startTime + timeout - System.currentTimeMillis();
    }

    /** Sleeps, rethrowing an interrupt unchecked after restoring the thread's interrupt flag. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The flag is restored before throwing so code further up can still tell the thread
            // was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeInterruptedException(e);
        }
    }
}
