/*
 * Each test starts a local HTTP server over the www folder, launches Podcast26488 and takes the
 * AudioCacheService. It opens an episode screen by clicking a row and drives it through its
 * options menu. Host.run settles work queued by the screens and services before the asserts. The
 * server's handler for episode2 sends only the first half of the file until the release latch
 * opens, which keeps a download in flight long enough to cancel it. await polls for results that
 * other threads finish, while the main looper is idled so replies posted to it are delivered.
 */
package cloud.torviria.mohamedkastali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Download, download and play, cancel, delete and the saved cache, from Podcast26488's episode screen. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The tests append 1.mp3, 2.mp3 or 3.mp3 to this to name the three episodes.
     */
    private static final String EPISODE = "http://localhost:8765/podcast26488/episode";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The server holds episode2 after its first half until this opens. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Stopped in stop, after release is opened.
     */
    private HttpServer server;
    private AudioCacheService cache;
    private Podcast26488 list;

    @Before
    public void start() throws Exception {
        // The predicate picks out episode3, which missingEpisodeShowsTheError expects to fail with
        // 404.
        server = Host.serveWww(path -> path.endsWith("episode3.mp3"));
        server.createContext("/podcast26488/episode2.mp3", exchange -> {
            byte[] body = Files.readAllBytes(new File("www/podcast26488/episode2.mp3").toPath());
            // The full length is announced up front, so the client sees a normal response that
            // simply stalls halfway.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                // Flushed so the client receives the first half before the handler blocks.
                out.flush();
                // The wait is capped at 5 seconds, so the handler ends even when no test opens the
                // latch.
                release.await(5, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (IOException | InterruptedException e) {
                // the download was cancelled
            }
        });
        // Each test then starts without a map held over from an earlier test in the same process.
        AudioCacheService.putCacheMap("audio_cache.dat", null); // maps in memory end with the process
        list = Host.launch(Podcast26488.class, new Intent());
        cache = Host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        // Opening the latch lets a handler still blocked on episode2 finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadWritesTheFileAndTheScreenShowsDownloaded() throws Exception {
        Podcast26488_Episode screen = open(0);
        choose(screen, R.id.download);
        Host.run();

        assertArrayEquals(Files.readAllBytes(new File("www/podcast26488/episode1.mp3").toPath()),
                Files.readAllBytes(new File(cache.getFilePath(EPISODE + "1.mp3")).toPath()));
        assertEquals(screen.getString(R.string.cache_state_downloaded), status(screen));
    }

    @Test
    public void downloadAndPlayPlaysTheFile() {
        Podcast26488_Episode screen = open(0);
        // The download and play item is picked through the context-item path with its numeric id.
        screen.onContextItemSelected(new RoboMenuItem(11));
        // Registered at the cache path so ShadowMediaPlayer can prepare the downloaded file; an
        // unregistered source would fail to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(EPISODE + "1.mp3")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.run();

        AudioService player = Host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(0, player.currentTrackIndex);
        assertTrue(player.isPlayingFromCache());
    }

    @Test
    public void playDownloadsFirstInTheDownloadPlayMode() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
        // commit rather than apply, so the preference is written before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast26488_Episode screen = open(0);
        screen.findViewById(R.id.play).performClick();
        Host.run();

        assertTrue(cache.hasFile(EPISODE + "1.mp3"));
        assertEquals(screen.getString(R.string.cache_state_downloaded), status(screen));
    }

    @Test
    public void cancelLeavesNoFileAndShowsCancelled() throws Exception {
        Podcast26488_Episode screen = open(1);
        String uri = EPISODE + "2.mp3";
        choose(screen, R.id.download);
        // Queued to the service's own thread, as the system does, so that the cancel can reach it meanwhile.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
        // The server holds back the second half, so the download stays in this state until release
        // opens.
        await(() -> cache.getState(uri) == CacheItem.CacheState.DOWNLOADING);
        choose(screen, R.id.cancel_download);
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        // Opened only after the cancel is queued, so the download is cancelled while still in
        // progress.
        release.countDown();

        await(() -> screen.getString(R.string.cache_state_cancelled).equals(status(screen)));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the finished file nor the partial .part file may remain after a cancel.
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
        downloader.destroy();
    }

    @Test
    public void missingEpisodeShowsTheError() {
        Podcast26488_Episode screen = open(2);
        choose(screen, R.id.download);
        Host.run();

        assertEquals(screen.getString(R.string.cache_state_error), status(screen));
        // The toast carries the status code and reason phrase of the failed request.
        assertEquals(screen.getString(R.string.download_error_http, 404, "Not Found"), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache.getFilePath(EPISODE + "3.mp3")).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        Podcast26488_Episode screen = open(0);
        choose(screen, R.id.download);
        Host.run();
        File file = new File(cache.getFilePath(EPISODE + "1.mp3"));
        assertTrue(file.exists());

        choose(screen, R.id.delete);
        // Polled because the delete ends on another thread and the status only updates once its
        // reply reaches the main looper.
        await(() -> !file.exists() && screen.getString(R.string.status_deleted).equals(status(screen)));
        assertFalse(cache.hasFile(EPISODE + "1.mp3"));
    }

    @Test
    public void cacheStateSurvivesAServiceRestart() {
        choose(open(0), R.id.download);
        Host.run();
        // Run once more after onDestroy so that work queued during shutdown, such as storing the
        // map, can finish.
        cache.onDestroy();
        Host.run();
        // Dropping the map in memory makes the new service read the entry back from
        // audio_cache.dat.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("audio_cache.dat");
        Host.run();
        assertTrue(restarted.hasFile(EPISODE + "1.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getState(EPISODE + "1.mp3"));
    }

    @Test
    public void askingAgainForADownloadedEpisodeEndsTheDownloadNotice() {
        choose(open(0), R.id.download);
        Host.run();

        // Asked for an episode whose file is already cached, the call reports true and the service
        // must leave the foreground state it entered for the download.
        assertTrue(cache.download(EPISODE + "1.mp3", false));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void switchingAwayFromAFileStillLoadingKeepsItsStoredEntries() {
        choose(open(0), R.id.download);
        Host.run();
        // Switching files and dropping the map makes the next switch back load audio_cache.dat
        // from its file through AudioCacheLoader.
        cache.setCurrentFile("other.dat");
        Host.run();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // read from its file again

        cache.setCurrentFile("audio_cache.dat");
        // the loader has read the file, and its reply is still on the way when the user switches
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        cache.setCurrentFile("other.dat");
        Host.run();
        cache.setCurrentFile("audio_cache.dat");
        // Switching back must still find the stored entry, so the load interrupted by the switch
        // has left the saved file intact.
        Host.run();
        assertTrue(cache.hasFile(EPISODE + "1.mp3"));
    }

    @Test
    public void aDownloadEndingWhileAnotherEpisodePlaysKeepsItsOwnProgress() {
        // The 60000 ms length lets playback run through the 5 seconds idled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + "2.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RoboMenuItem play = new RoboMenuItem(1);
        play.setGroupId(15);
        list.onContextItemSelected(play);
        Host.run();
        // Advancing the clock 5 seconds moves the playing position of episode 2 past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Host.service(AudioService.class).getPosition() > 0);

        choose(open(0), R.id.download);
        Host.run();
        // The saved position of episode 2 must not be recorded against episode 1 when its download
        // ends.
        assertEquals(0, cache.getProgress(EPISODE + "1.mp3"));
    }

    @Test
    public void aDeleteEndingAfterTheServiceStopsStillClearsTheFile() throws Exception {
        Podcast26488_Episode screen = open(0);
        choose(screen, R.id.download);
        Host.run();
        // Taken before the delete, so the check below watches the same map after the service is
        // gone.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");

        choose(screen, R.id.delete);
        // Destroyed right after the delete starts, so the delete ends with no service running.
        cache.onDestroy();
        await(() -> !map.hasFile(EPISODE + "1.mp3"));
        assertFalse(new File(cache.getFilePath(EPISODE + "1.mp3")).exists());
    }

    /** Opens the episode from its row in the list. */
    private Podcast26488_Episode open(int track) {
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(track).performClick();
        // The row click only records the start intent, so the episode activity is launched from it
        // here.
        return Host.launch(Podcast26488_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    /** Picks the item from the screen's options menu, where it must be shown. */
    private static void choose(Podcast26488_Episode screen, int id) {
        // Fails when the item is hidden, so a test cannot pick an action the screen would not
        // offer.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(id).isVisible());
        shadowOf(screen).clickMenuItem(id);
    }

    private static String status(Podcast26488_Episode screen) {
        return ((TextView) screen.findViewById(R.id.status_text)).getText().toString();
    }

    /** The next intent started for that service; others started meanwhile are dropped. */
    private Intent next(Class<?> service) {
        // Consumes started-service intents in start order; any for other services are dropped for
        // good.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so replies
        // posted there are handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails the test instead of passing silently.
        assertTrue(done.getAsBoolean());
    }
}
