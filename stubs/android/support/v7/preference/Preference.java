package android.support.v7.preference;

/**
 * Stand-in for the Android Support Library class of the same name. It wraps a
 * framework {@link android.preference.Preference}.
 */
public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }

    /** A list preference is wrapped as a ListPreference, any other one as a Preference. */
    static Preference wrap(android.preference.Preference preference) {
        // Each call makes a new wrapper, while the real lookup returns one stored object.
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        return preference == null ? null : new Preference(preference);
    }
}
