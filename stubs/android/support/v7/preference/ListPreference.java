package android.support.v7.preference;

/**
 * Stand-in for the Android Support Library class of the same name, with its shortened method
 * names. It wraps a framework {@link android.preference.ListPreference}.
 */
public class ListPreference extends Preference {
    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** getEntry(): the shown text of the selected value, or null when no value is set. */
    public CharSequence f() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
