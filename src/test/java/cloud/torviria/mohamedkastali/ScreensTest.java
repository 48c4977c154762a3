/*
 * Walks the list, episode and preferences screens the way a user moves between them. Robolectric
 * records started activities instead of starting them, so each navigation test checks the recorded
 * Intent and then launches the target itself with that intent. Setup clears the current playlist
 * before each test. The last two tests cover the play-mode preference surviving a relaunch, and
 * the bands that ScrimInsetsLinearLayout paints over the system window insets.
 */
package cloud.torviria.mohamedkastali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The list and episode screens as the user goes between them: open, up and share. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void noPlaylistYet() {
        // The playlist is set through a static call, so it is reset here to keep one test's
        // playlist out of the next.
        Podcast26488_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Clicks the list's second row and starts the screen that the click asks for. */
    private Activity openSecondEpisode() {
        Activity list = Host.launch(Podcast26488.class, new Intent());
        // The recycler's first child is taken as the container of rows; child 1 is the second row,
        // matching index 1 of the track arrays.
        ViewGroup rows = (ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(1).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26488_Episode.class.getName(), started.getComponent().getClassName());
        // Launching with the recorded intent gives the episode screen whatever extras the click
        // put on it.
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
        // Up navigation is checked as a bit in the display options, not as equality, since other
        // options may also be set.
        assertTrue((episode.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(episode).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast26488.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to an existing list screen instead of stacking a new one, and the
        // episode screen finishes itself.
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
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String title = episode.getResources().getStringArray(R.array.Podcast26488_track_titles)[1];
        String uri = episode.getResources().getStringArray(R.array.Podcast26488_track_files)[1];
        // The share text is listening_to filled with the title, a space and the file uri of track
        // 1.
        assertEquals(episode.getString(R.string.listening_to, title + " " + uri),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void preferencesShowAndKeepTheDefaultPlayMode() {
        Activity list = Host.launch(Podcast26488.class, new Intent());
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        Activity preferences = Host.launch(PodcastPreferences.class, started);
        List<String> shown = new ArrayList<>();
        LaunchTest.texts(preferences.getWindow().getDecorView(), shown);
        // Before any change the summary shows the stream play mode, and the message prints every
        // collected text on failure.
        assertTrue(shown.toString(), shown.contains(preferences.getString(R.string.play_mode_stream)));

        // The preference list is the first child of podcast_pref_content; row 0 opens the
        // play-mode choice dialog.
        ListView rows = (ListView) ((ViewGroup) preferences.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Advancing the looper lets the click's dialog get shown before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choice 1 of the dialog is the one stored as DOWNLOAD_AND_PLAY, as the next assertion
        // requires.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(preferences));

        shown.clear();
        // The texts are collected again to check that the shown summary follows the new value.
        LaunchTest.texts(preferences.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains(preferences.getString(R.string.play_mode_download_and_play)));

        preferences.finish();
        // Relaunching with the same intent checks the value outlives the activity instance.
        Activity restarted = Host.launch(PodcastPreferences.class, started);
        shown.clear();
        LaunchTest.texts(restarted.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains(preferences.getString(R.string.play_mode_download_and_play)));
    }

    @Test
    public void scrimCoversTheSystemWindowInsets() {
        Activity list = Host.launch(Podcast26488.class, new Intent());
        ScrimInsetsLinearLayout root = (ScrimInsetsLinearLayout) list.findViewById(R.id.toolbar).getParent();
        List<Rect> painted = new ArrayList<>();
        // Records copies of each drawn Rect, because the caller may reuse and change the object it
        // passes.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                painted.add(new Rect(rect));
            }
        };

        // Insets are left 0, top 24, right 0, bottom 10.
        root.fitSystemWindows(new Rect(0, 24, 0, 10));
        root.draw(canvas);

        assertTrue(painted.toString(), painted.contains(new Rect(0, 0, root.getWidth(), 24)));
        // Expected bands are the full-width top strip 0..24 and bottom strip height-10..height;
        // for a height of 800 that is (0, 790, width, 800).
        assertTrue(painted.toString(), painted.contains(new Rect(0, root.getHeight() - 10, root.getWidth(), root.getHeight())));
    }
}
