/*
 * A task that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package cloud.torviria.mohamedkastali;

import android.widget.Toast;

final class Podcast26488TrackInfoError implements Runnable {
    final Podcast26488 podcast;

    Podcast26488TrackInfoError(Podcast26488 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
