package android.support.v7.preference;

/**
 * Stand-in for the Android Support Library class of the same name. It wraps a
 * framework {@link android.preference.ListPreference}.
 */
public class ListPreference extends Preference {
    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** The shown text of the selected value, or null when no value is set. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
