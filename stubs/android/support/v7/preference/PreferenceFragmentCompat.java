package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Stand-in for the Android Support Library class of the same name. It is a framework
 * {@link Fragment} whose view is a {@link ListView}; the installed preference screen
 * (mPreferenceManager.mPreferenceScreen) is shown in it through the framework's
 * {@link android.preference.PreferenceScreen#bind}.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /** Created in onCreate, before onCreatePreferences runs. */
    public PreferenceManager mPreferenceManager;
    /** Set once a screen has been installed. */
    public boolean mHavePrefs;
    /** Set once the list view exists, so a newly installed screen has to be bound by message 1. */
    public boolean mInitDone;
    /** Message 1 binds the installed screen to the list. */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    /** Installs the screen; called from onCreate. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity());
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This shows a ListView, while the support library lists preferences in a RecyclerView.
        return new ListView(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager.mPreferenceScreen;
    }

    /** The preference with this key in the installed screen. */
    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    private void bindPreferences() {
        ListView list = (ListView) getView();
        if (list != null) {
            getPreferenceScreen().screen().bind(list);
        }
    }
}
