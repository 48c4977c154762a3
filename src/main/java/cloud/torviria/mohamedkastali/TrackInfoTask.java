package cloud.torviria.mohamedkastali;

import android.os.AsyncTask;

/**
 * Common type of the background reads behind the track info dialog, so a screen can hold and
 * cancel whichever one is running.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
