package cloud.torviria.mohamedkastali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list and episode screens as the user goes between them: open, up and share. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void noPlaylistYet() {
        Podcast26488_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Clicks the list's second row and starts the screen that the click asks for. */
    private Activity openSecondEpisode() {
        Activity list = Host.launch(Podcast26488.class, new Intent());
        ViewGroup rows = (ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(1).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26488_Episode.class.getName(), started.getComponent().getClassName());
        return Host.launch(Podcast26488_Episode.class, started);
    }

    @Test
    public void clickingAnEpisodeRowOpensItsScreen() {
        Activity episode = openSecondEpisode();
        String title = episode.getResources().getStringArray(R.array.Podcast26488_track_titles)[1];
        assertEquals(title, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void upFromAnEpisodeReturnsToItsList() {
        Activity episode = openSecondEpisode();
        assertTrue((episode.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(episode).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast26488.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void shareSendsTheEpisodesText() {
        Activity episode = openSecondEpisode();
        assertNotNull(shadowOf(episode).getOptionsMenu().findItem(R.id.share));

        shadowOf(episode).clickMenuItem(R.id.share);

        Intent chooser = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String title = episode.getResources().getStringArray(R.array.Podcast26488_track_titles)[1];
        String uri = episode.getResources().getStringArray(R.array.Podcast26488_track_files)[1];
        assertEquals(episode.getString(R.string.listening_to, title + " " + uri),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
