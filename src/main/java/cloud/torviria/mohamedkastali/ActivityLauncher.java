package cloud.torviria.mohamedkastali;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen once an ad (see AdManager) lets the flow go on. */
public class ActivityLauncher {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Called by AdManager.launchActivity once the flow may go on; starts the intent from the
     * activity passed in.
     */
    public void launch() {
        activity.startActivity(intent);
    }
}
