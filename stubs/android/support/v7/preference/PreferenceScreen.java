package android.support.v7.preference;

/**
 * Stand-in for the Android Support Library class of the same name. It wraps a
 * framework {@link android.preference.PreferenceScreen}.
 */
public class PreferenceScreen extends Preference {
    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
    }

    android.preference.PreferenceScreen screen() {
        return (android.preference.PreferenceScreen) preference;
    }

    /** The preference with this key anywhere in the screen. */
    public Preference findPreference(CharSequence key) {
        return wrap(screen().findPreference(key));
    }

    /**
     * Releases a screen that is being replaced: its preferences are removed from it, which is the
     * framework's public way to detach them (each one's onPrepareForRemoval runs).
     */
    public void onDetached() {
        // This empties the screen, while the support library keeps the children in their group.
        screen().removeAll();
    }
}
