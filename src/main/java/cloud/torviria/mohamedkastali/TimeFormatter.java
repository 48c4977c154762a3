package cloud.torviria.mohamedkastali;

import android.content.Context;
import android.text.format.Formatter;

/** Play times as "m:ss" or "h:mm:ss", and download sizes for the status line. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatMillis(int millis) {
        // Integer division drops the fraction, so 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours take the rest. For example, 3725 s is "1:02:05", and
        // 125 s is "2:05".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /** Fills format's two places with the downloaded and the total size. */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills format's place with the downloaded size. */
    public static String formatBytesProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    public static int bytesToKb(long bytes) {
        // Rounds down. Sizes past about 2 TiB overflow the int.
        return (int) (bytes / 1024);
    }
}
