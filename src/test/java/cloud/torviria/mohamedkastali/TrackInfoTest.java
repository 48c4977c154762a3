/*
 * Checks the Track info dialog that the list screens open from a row's context menu. trackInfo
 * launches a screen, finds the row showing a title, builds that row's context menu, selects the
 * item titled audio_context_menu_track_info, runs the fetch inline and idles the main looper, then
 * returns the latest dialog. The episode tests register artist, album and year tags for the
 * episode url with ShadowMediaMetadataRetriever. The live stream tests compare the dialog with the
 * stream server running and with no server started. Any server a test starts is stopped after it.
 */
package cloud.torviria.mohamedkastali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The list screens' context menu item Track info, for an episode and for the live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Index of the live stream in the Podcast26488 track arrays.
     */
    private static final int LIVE_STREAM = 3;
    /**
     * Multi-line dialog texts are joined with the platform line separator, so expected strings use
     * it too.
     */
    private static final String LS = System.getProperty("line.separator");

    /**
     * Resolved when the test instance is built; titles and descriptions share the row index.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    private final String[] titles = res.getStringArray(R.array.Podcast26488_track_titles);
    private final String[] descriptions = res.getStringArray(R.array.Podcast26488_track_descriptions);
    /**
     * Stays null in tests that start no server, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen, long-presses the row showing title and picks Track info from its menu. */
    private static Dialog trackInfo(Class<? extends Activity> screen, String title) {
        Activity activity = Host.launch(screen, new Intent());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu on the row's view asks the screen to fill the menu; a title with no
        // matching row makes find return null and this call throw.
        find(activity.findViewById(R.id.recycler), title).createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matched by title text; if several items match, the last one wins, and with none
            // trackInfo stays null.
            if (activity.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle())) {
                trackInfo = menu.getItem(i);
            }
        }
        // The fetch runs on the calling thread; its result still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.onContextItemSelected(trackInfo);
        // Delivers the fetch's result posted to the main looper, which shows the dialog read next.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search that returns the first TextView, in pre-order, whose text equals text;
     * the loop condition stops at views that are not groups.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of a row of the dialog, or null when the row is hidden. */
    private static String row(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden and give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void tag(String url, String artist, String album, String year) {
        // Tags are keyed by the exact url string, so they apply only when the retriever is given
        // that same url.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void feedEpisodeShowsTitleAndTags() throws IOException {
        server = Host.serveWww(path -> false);
        tag("http://localhost:8765/podcast26487/episode1.mp3", "Garden Club", "Spring Talks", "2026");

        Dialog dialog = trackInfo(Podcast26487.class, "Seeds in Spring");

        assertEquals("Seeds in Spring", row(dialog, R.id.title_text));
        assertEquals("Garden Club", row(dialog, R.id.artist_text));
        assertEquals("Spring Talks", row(dialog, R.id.album_text));
        assertEquals("2026", row(dialog, R.id.year_text));
        assertEquals("Which seeds to sow first when the ground warms up.", row(dialog, R.id.description_text));
    }

    @Test
    public void plainEpisodeShowsTitleAndTags() {
        // No server is started here, so the tags come only from the metadata registered with the
        // shadow.
        tag("http://localhost:8765/podcast26488/episode1.mp3", "Harbour Folk", "Tides", "2021");

        Dialog dialog = trackInfo(Podcast26488.class, titles[0]);

        assertEquals(titles[0], row(dialog, R.id.title_text));
        assertEquals("Harbour Folk", row(dialog, R.id.artist_text));
        assertEquals("Tides", row(dialog, R.id.album_text));
        assertEquals("2021", row(dialog, R.id.year_text));
        assertEquals(descriptions[0], row(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsListenerStatsFromItsServer() throws IOException {
        server = Host.serveWww(path -> false);

        Dialog dialog = trackInfo(Podcast26488.class, titles[LIVE_STREAM]);

        // The title row holds the track title, an empty line, then "Harbour Evening News"; with a
        // line separator of "\n" that is title + "\n\nHarbour Evening News".
        assertEquals(titles[LIVE_STREAM] + LS + LS + "Harbour Evening News", row(dialog, R.id.title_text));
        // Five lines in fixed order: status, current and unique listeners, peak, maximum and
        // bitrate.
        assertEquals("Server is online" + LS + "Listeners: 3 (3 unique)" + LS + "Peak listeners: 17" + LS
                + "Maximum listeners: 100" + LS + "Bitrate: 128 kbps", row(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamWithItsServerDownShowsInfoWithoutStats() {
        // With no server started the stats fetch gets no answer, so the title stays plain, the
        // stats row is hidden and the description still shows.
        Dialog dialog = trackInfo(Podcast26488.class, titles[LIVE_STREAM]);

        assertEquals(titles[LIVE_STREAM], row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        assertEquals(descriptions[LIVE_STREAM], row(dialog, R.id.description_text));
    }
}
