package android.support.v7.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Android Support Library class of the same name. It hands on to a
 * framework {@link android.preference.PreferenceManager}, which inflates the preference XML and
 * stores the values in the default shared preferences.
 */
public class PreferenceManager {
    /** The screen currently installed; PreferenceFragmentCompat shows this one. */
    public PreferenceScreen mPreferenceScreen;

    private final android.preference.PreferenceManager manager;

    PreferenceManager(Activity activity) {
        // 100 is the first request code the framework's own PreferenceFragment gives its manager.
        manager = new android.preference.PreferenceManager(activity, 100);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the XML preferences into root, or into a new screen when root is null, and returns
     * that screen. The screen is not installed.
     */
    public PreferenceScreen inflateFromResource(Context context, int xmlResId,
            PreferenceScreen root) {
        android.preference.PreferenceScreen screen = manager.inflateFromResource(context, xmlResId,
                root == null ? null : root.screen());
        return (root != null && root.screen() == screen) ? root : new PreferenceScreen(screen);
    }
}
