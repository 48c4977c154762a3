/*
 * Exercises the two podcasts' PlaylistManager IntentServices: building playlists from the served
 * feed or from resource arrays, saving and reloading them, expiring old files, reporting feed
 * errors and cancellation, and handing an expanded list to AudioService. Each test starts a www/
 * server whose answers can all be forced to 404 through feedMissing. A single local receiver
 * records every manager broadcast, so a test can read the latest outcome. Intents reach a manager
 * through startService and Host.run, which runs each IntentService on the test thread and idles
 * the main looper, so broadcasts arrive before the assertions run.
 */
package cloud.torviria.mohamedkastali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowToast;

/** Playlists from the feed and from the arrays, their managers' load, save and errors. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The feed's address on the local server that Host starts.
     */
    private static final String FEED = "http://localhost:8765/podcast26487/feed.xml";
    private static final String PREFIX = "cloud.torviria.mohamedkastali.";
    /**
     * Extra keys carry no podcast name and are shared by both managers; action and broadcast names
     * do carry the podcast prefix.
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    private static final String[] PODCASTS = {"Podcast26487", "Podcast26488"};

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it through the predicate while the test
     * thread sets it.
     */
    private volatile boolean feedMissing;
    /**
     * Appended in delivery order, so the last element is the most recent outcome.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void serveWww() throws Exception {
        // While feedMissing is true every path answers 404, not only the feed.
        server = Host.serveWww(path -> feedMissing);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String podcast : PODCASTS) {
            // Five outcome names for each podcast, so one receiver hears both managers.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(PREFIX + podcast + ".PlaylistManager.broadcast." + name);
            }
        }
        // Registered with LocalBroadcastManager, so it only sees broadcasts sent through that same
        // local manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The managers keep their current playlist in static state, which would otherwise carry
        // over from one test to the next.
        Podcast26487_PlaylistManager.setCurrentPlaylist(null);
        Podcast26488_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        // The server stays null if serveWww threw; stopping it frees the fixed port for the next
        // test.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void feedPodcastListShowsTheFeedsEpisodes() {
        // Launching runs the feed download and the expansion through Host.run, so the list is
        // filled when this returns.
        Activity activity = Host.launch(Podcast26487.class, new Intent());
        List<String> shown = texts(activity.findViewById(R.id.recycler));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
                "Seeds in Spring", "Watering Well", "Herbs on the Windowsill")));
        // After a first successful launch, the expanded playlist has been saved, so the status
        // reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Podcast26487_PlaylistManager.readStatus(activity));
    }

    @Test
    public void refreshReadsTheFeedAgain() {
        Activity activity = Host.launch(Podcast26487.class, new Intent());
        // Set only after the launch, so the first fetch succeeds and only the refresh meets a 404.
        feedMissing = true;

        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.run();

        // The latest broadcast is the refresh's own result.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "Podcast26487.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savedPlaylistLoadsTheSame() {
        // A playlist whose single entry is the feed address, typed PODCAST_FEED, with an empty
        // title and description.
        Playlist saved = new Playlist.Builder("feed", "Feed")
                .addTracks(new String[] {FEED}, new String[] {""}, new String[] {""}, new String[] {"PODCAST_FEED"})
                .build();
        // A non-zero index, so the round trip shows that the current position is stored.
        saved.setCurrentIndex(1);
        Podcast26487_PlaylistManager.setCurrentPlaylist(saved);
        run(new Intent(PREFIX + "Podcast26487.PlaylistManager.action.SAVE", null, context, Podcast26487_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Podcast26487_playlist.json"));
        // Cleared so that LOAD has to read the file instead of reusing the object in memory.
        Podcast26487_PlaylistManager.setCurrentPlaylist(null);
        run(new Intent(PREFIX + "Podcast26487.PlaylistManager.action.LOAD", null, context, Podcast26487_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Podcast26487_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));

        Playlist loaded = Podcast26487_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Podcast26487_PlaylistManager.readStatus(context));
        // A distinct object shows that LOAD built the playlist from the file.
        assertNotSame(saved, loaded);
        assertEquals(Arrays.asList(saved.id, saved.title, saved.author, saved.imageUrl, saved.description, saved.link, 1),
                Arrays.asList(loaded.id, loaded.title, loaded.author, loaded.imageUrl, loaded.description, loaded.link,
                        loaded.getCurrentIndex()));
        // saved began with only the feed entry, so matching three items and the feed's author here
        // requires SAVE to have expanded the feed in that same object.
        assertEquals("Garden Club", loaded.author);
        assertEquals(3, loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(describe(saved.getItem(i)), describe(loaded.getItem(i)));
        }
        // The first episode's fields in describe's order, as they come from the feed.
        assertEquals("[http://localhost:8765/podcast26487/episode1.mp3, Seeds in Spring, "
                + "Which seeds to sow first when the ground warms up., Garden Club, Sowing the first seeds, Tue, 01 Dec 2026 08:00:00 GMT, 5, EPISODE]", describe(loaded.getItem(0)));
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        // Built from resource arrays, so no feed or server is involved.
        Podcast26488_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(context)
                .addTracks(context, R.array.Podcast26488_track_files, R.array.Podcast26488_track_titles,
                        R.array.Podcast26488_track_descriptions, R.array.Podcast26488_track_types)
                .build());
        run(new Intent(Podcast26488_PlaylistManager.action_save, null, context, Podcast26488_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Podcast26488_playlist.json"));
        // Sleeping 50 ms makes the file older than the 10 ms maximum age passed to LOAD below.
        Thread.sleep(50);
        run(new Intent(Podcast26488_PlaylistManager.action_load, null, context, Podcast26488_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Podcast26488_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        Intent notLoaded = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Podcast26488_PlaylistManager.broadcast_playlist_not_loaded, notLoaded.getAction());
        // A file past its maximum age is reported as NOT_LOADED with status STALE rather than
        // loaded.
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void failingFeedGivesErrorAndNoPlaylist() {
        // Set before the launch, so the very first feed fetch fails.
        feedMissing = true;
        Activity activity = Host.launch(Podcast26487.class, new Intent());

        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "Podcast26487.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // Clicked without Host.run; with no playlist, the screen shows a toast instead of starting
        // playback.
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertFalse(texts(activity.findViewById(R.id.recycler)).contains("Seeds in Spring"));
    }

    @Test
    public void expandingHandsTheAudioServiceTheExpandedPlaylist() {
        // Expected sizes per podcast: three episodes from the feed for Podcast26487 and four array
        // tracks for Podcast26488.
        int[] sizes = {3, 4};
        Host.service(AudioCacheService.class);
        for (int i = 0; i < 2; i++) {
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            String podcast = PODCASTS[i];
            // An empty playlist with the podcast's id prefix, which EXPAND fills.
            setCurrentPlaylist(podcast, new Playlist.Builder(podcast + "/list", "").build());
            run(expand(podcast));
            assertEquals(podcast, sizes[i], audio.getPlaylist().size());
        }
    }

    @Test
    public void anExpandQueuedBehindACancelIsReportedOnceAsCancelled() throws Exception {
        for (String podcast : PODCASTS) {
            setCurrentPlaylist(podcast, new Playlist.Builder(podcast + "/list", "").build());
            Class<? extends IntentService> manager = Class.forName(PREFIX + podcast + "_PlaylistManager").asSubclass(IntentService.class);
            // The controller holds EXPAND as its intent but has not handled it yet.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expand(podcast)).create();
            // CANCEL goes through onStartCommand before the queued EXPAND is handled, just as it
            // would if it arrived while EXPAND was waiting.
            controller.get().onStartCommand(new Intent(PREFIX + podcast + ".PlaylistManager.action.CANCEL"), 0, 1);
            // Earlier broadcasts are dropped, so only what handling EXPAND sends gets counted.
            broadcasts.clear();
            controller.handleIntent();
            // Idling the main looper lets the local broadcasts reach the receiver before the count
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(podcast, 1, broadcasts.size());
            assertEquals(PREFIX + podcast + ".PlaylistManager.broadcast.ERROR", broadcasts.get(0).getAction());
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            // The cancelled status is also stored under STATUS in the manager's own shared
            // preferences.
            assertEquals("CANCELLED_EXPANDING", context.getSharedPreferences(PREFIX + podcast + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    /** The EXPAND that the podcast's screen sends, of its resource arrays. */
    private Intent expand(String podcast) {
        // Action and target class follow the PREFIX plus podcast naming, so one helper serves both
        // managers.
        Intent intent = new Intent(PREFIX + podcast + ".PlaylistManager.action.EXPAND").setClassName(context, PREFIX + podcast + "_PlaylistManager");
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < extras.length; i++) {
            // Each extra, such as FILES_RES_ID, gets the id of the array found by name, such as
            // Podcast26488_track_files; getIdentifier gives 0 when no array has that name.
            intent.putExtra(EXTRA + extras[i] + "_RES_ID", context.getResources().getIdentifier(podcast + "_track_" + arrays[i], "array", context.getPackageName()));
        }
        return intent;
    }

    private static void setCurrentPlaylist(String podcast, Playlist playlist) {
        // Any podcast other than the first is routed to Podcast26488's manager.
        if (podcast.equals(PODCASTS[0])) {
            Podcast26487_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Podcast26488_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    /** Hands the intent to its manager as the system would, then delivers what it broadcasts. */
    private void run(Intent intent) {
        // startService only queues the intent; Host.run then handles it and delivers its
        // broadcasts.
        context.startService(intent);
        Host.run();
    }

    private static String describe(AudioItem item) {
        // The fields are put in a fixed order, so one list comparison checks them all and prints
        // every field when an assertion fails.
        return Arrays.asList(item.uri, item.title, item.description, item.author, item.subtitle, item.pubDate, item.durationSeconds, item.type)
                .toString();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        LaunchTest.texts(view, out);
        return out;
    }
}
