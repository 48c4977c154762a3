package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the Android Support Library class of the same name. It is a plain framework
 * {@link Activity}: the support calls hand on to the Activity's own action bar, fragment manager,
 * options menu and non-configuration instance.
 */
public class AppCompatActivity extends Activity {
    /**
     * As with the real class, the window must have no action bar of its own (a NoActionBar theme)
     * for the toolbar to take its place.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** Null when the activity has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public FragmentManager getSupportFragmentManager() {
        // This gives the framework FragmentManager, while the support library returns its own
        // support FragmentManager.
        return getFragmentManager();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** What a subclass returns from onRetainCustomNonConfigurationInstance is what gets retained. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Nothing is retained unless a subclass returns it. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
