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
 * Stand-in for the Android Support Library class of the same name, with its shortened names. It is
 * a framework {@link Fragment} whose view is a {@link ListView}; the installed preference screen
 * (a.c) is shown in it through the framework's {@link android.preference.PreferenceScreen#bind}.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /** Created in onCreate, before a() runs. */
    public PreferenceManager a;
    /** Set once a screen has been installed. */
    public boolean b;
    /** Set once the list view exists, so a newly installed screen has to be bound by message 1. */
    public boolean c;
    /** Message 1 binds the installed screen to the list. */
    public final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    /** onCreatePreferences: installs the screen; called from onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager(getActivity());
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ListView(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (b) {
            bindPreferences();
        }
        c = true;
    }

    /** getPreferenceScreen() */
    public PreferenceScreen b() {
        return a.c;
    }

    /** findPreference(CharSequence) in the installed screen. */
    public Preference a(String key) {
        PreferenceScreen screen = b();
        return screen == null ? null : screen.c(key);
    }

    private void bindPreferences() {
        ListView list = (ListView) getView();
        if (list != null) {
            b().screen().bind(list);
        }
    }
}
