package cloud.torviria.mohamedkastali;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad, and a screen
 * that waits for an interstitial goes on at once.
 */
public final class AdManager {

    /**
     * Only static members; there are no instances.
     */
    private AdManager() {
    }

    /** Shows no banner. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Shows no interstitial and starts the screen at once. */
    public static void launchActivity(Activity activity, ActivityLauncher launcher) {
        // The launcher runs synchronously, so the caller's next lines run after startActivity has
        // been called.
        launcher.launch();
    }

    public static void onRestart() {
    }

    public static void releaseAds(Activity activity) {
    }
}
