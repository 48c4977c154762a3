package cloud.torviria.mohamedkastali;

import android.os.Handler;

/** Runs its Runnable every half second between start() and stop(), to make a view blink. */
public class BlinkHandler {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable toggle;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // Posts itself again, so the toggling goes on until stop() removes it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        // Removing first keeps a second start() from running two blink loops at once.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
