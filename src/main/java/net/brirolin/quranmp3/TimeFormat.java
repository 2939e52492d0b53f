/*
 * Both time formatters reduce to whole seconds and share formatSeconds. The size formatters render
 * byte counts with the platform's short file-size formatter before inserting them into the
 * caller's format string.
 */
package net.brirolin.quranmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Play times as "m:ss" ("h:mm:ss" from one hour) and download sizes.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String formatTime(int millis) {
        // Integer division truncates, e.g. 61999 ms becomes 61 s and prints 1:01.
        return formatSeconds(millis / 1000L);
    }

    static String formatDuration(int seconds) {
        return formatSeconds(seconds);
    }

    private static String formatSeconds(long seconds) {
        // Negative input is clamped, so it prints 0:00.
        if (seconds < 0)
            seconds = 0;

        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        // Minutes are padded only after hours: 3725 s gives 1:02:05, while 125 s gives 2:05.
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * format takes the done and total sizes as %1$s and %2$s.
     */
    static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatDownloadedBytes(Context context, long doneBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes));
    }

    /**
     * Byte count in KiB as a ProgressBar value: monotonic, never negative, never overflows.
     */
    static int toProgressValue(long bytes) {
        // Negative counts clamp to 0 before dividing; e.g. 5000000 bytes gives 4882.
        return (int) Math.min(Math.max(bytes, 0) / 1024, Integer.MAX_VALUE);
    }
}
