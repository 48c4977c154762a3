package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Android Support Library class of the same name. Hands on to
 * {@link Context#checkSelfPermission} and {@link Context#startForegroundService}.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Always the foreground call, unlike the library, which uses startService before API 26.
        context.startForegroundService(intent);
    }
}
