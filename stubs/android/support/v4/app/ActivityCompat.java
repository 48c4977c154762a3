package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the Android Support Library class of the same name. Hands on to the framework's
 * runtime permission methods of {@link Activity}.
 */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23, unlike the library, which falls back on older releases.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
