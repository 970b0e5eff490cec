/*
 * Static string formatters for playback times and byte sizes, plus a conversion from bytes to
 * whole kilobytes.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Clock strings for playback times and byte-size strings for download progress.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatMillis(int millis) {
        // Integer division drops partial seconds, so 59999 ms shows as "0:59".
        return formatSeconds(millis / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on; a negative value shows as "0:00". */
    public static String formatSeconds(int seconds) {
        int total = Math.max(seconds, 0);
        int hours = total / 3600;
        // For example, 3725 s gives hours 1, minutes 62 % 60 = 2 and secs 5, so "1:02:05"; 125 s
        // gives "2:05".
        int minutes = (total / 60) % 60;
        int secs = total % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        // Minutes are not padded, so under an hour there may be one or two digits before the
        // colon.
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a format with two %s places ("%1$s of %2$s") with the read and total sizes. */
    public static String formatByteProgress(Context context, long readBytes, long totalBytes, String format) {
        // formatShortFileSize uses the context's locale and unit strings, so the sizes can differ
        // from device to device.
        return String.format(format, Formatter.formatShortFileSize(context, readBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills a format with one %s place with the size. */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Whole kilobytes (1024 bytes), the unit of the download progress bar. */
    public static int toKilobytes(long bytes) {
        // Truncates, so 2047 bytes gives 1.
        return (int) (bytes / 1024);
    }
}
