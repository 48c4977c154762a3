/*
 * Shows the podcast settings from an XML preference resource and keeps each list preference's
 * summary equal to its selected entry. onCreatePreferences inflates the screen and installs it on
 * the preference manager directly. onResume sets the play-mode summary and starts listening to the
 * default shared preferences, and onPause stops listening, so summaries update only while the
 * fragment is resumed.
 */
package cloud.torviria.mohamedkastali;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference defaultPlayModePref;

    public PodcastPreferencesFragment() {
        super();
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The manager is created during super.onCreate, so calling this earlier throws.
        if (this.mPreferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        // Inflates into the current screen, which is null on the first call.
        PreferenceScreen prefScreen =
                this.mPreferenceManager.inflateFromResource(getActivity(), R.xml.podcast_preferences,
                        getPreferenceScreen());
        boolean result = false;

        PreferenceManager prefManager = this.mPreferenceManager;
        // The screen is installed only when it differs from the current one, and the old screen is
        // detached first. After that, message 1 is posted to the handler once, unless it is
        // already queued.
        if (prefScreen != prefManager.mPreferenceScreen) {
            if (prefManager.mPreferenceScreen != null) {
                prefManager.mPreferenceScreen.onDetached();
            }
            prefManager.mPreferenceScreen = prefScreen;
            result = true;
        }

        if (result && (prefScreen != null)) {
            mHavePrefs = true;
            if (mInitDone && !mHandler.hasMessages(1)){
                mHandler.obtainMessage(1).sendToTarget();
            }
        }

        // Kept for onResume. The cast requires that the XML entry with this key is a
        // ListPreference.
        defaultPlayModePref = (ListPreference) getPreferenceScreen()
                .findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null) {
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getEntry returns null when the stored value matches no entry, and toString then throws.
        defaultPlayModePref
                .setSummary(defaultPlayModePref
                        .getEntry()
                        .toString());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null) {
            sharedPref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Keys with no preference on this screen give null, which fails the instanceof test and is
        // ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
