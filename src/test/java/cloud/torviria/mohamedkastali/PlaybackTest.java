/*
 * Drives AudioService from a Podcast26488 screen. Each step selects a context-menu entry or clicks
 * a control, then calls Host.run so that started intents and main-looper messages are handled
 * before the service state and the screen's texts are asserted. Every track URL is given a 1000 ms
 * length in the shadow media player, so idling the looper past that length ends a track. The tests
 * cover play, next, previous, pause, stop, both repeat modes, shuffle, and a service that receives
 * a play request before it holds a playlist.
 */
package cloud.torviria.mohamedkastali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player controls of a list screen drive AudioService, and the screen follows it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Podcast26488 screen;

    @Before
    public void startScreen() {
        for (String url : app.getResources().getStringArray(R.array.Podcast26488_track_files)) {
            // Without registered media info the shadow MediaPlayer has no data for these URLs;
            // each track gets a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        AudioCacheService.putCacheMap("audio_cache.dat", null); // no files cached by earlier tests
        // Host.launch creates AudioCacheService and AudioService first, so the instance fetched on
        // the next line is the one the screen bound to.
        screen = Host.launch(Podcast26488.class, new Intent());
        audio = Host.service(AudioService.class);
    }

    @Test
    public void playNextPreviousPauseStopFromTheListScreen() {
        // The item's group id carries the action and its item id carries the row position, so this
        // plays the second of the four tracks.
        contextMenu(15, 1); // Play
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(1, audio.currentTrackIndex);
        assertEquals("The Lighthouse Keeper", text(R.id.track_title));
        // The cache map was emptied in startScreen, so the playing row shows the streaming label
        // rather than a cached one.
        assertEquals(CacheItem.CacheState.STREAMING.getLabel(app).toString(), rowStatus(1));

        click(R.id.next);
        assertEquals(2, audio.currentTrackIndex);
        assertEquals("Fog on the Pier", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(CacheItem.CacheState.PAUSED.getLabel(app).toString(), rowStatus(1));
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void theLastTrackEndsPlaybackUnlessAllTracksRepeat() {
        // Row 3 is the last track, so in the default repeat mode its end leaves nothing to play
        // next.
        contextMenu(15, 3);
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

        click(R.id.indicator_repeat); // one track
        click(R.id.indicator_repeat); // all tracks
        // The last track is played again with repeat-all on, so its end wraps around to index 0.
        contextMenu(15, 3);
        endTrack();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(0, audio.currentTrackIndex);
    }

    @Test
    public void repeatOneReplaysAnEndedTrackButNextMovesOn() {
        // Repeat-one is chosen through the options menu here, not through the indicator.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        contextMenu(15, 2);
        endTrack();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        // Repeat-one replays the ended track instead of advancing to index 3.
        assertEquals(2, audio.currentTrackIndex);

        click(R.id.next);
        // An explicit next still moves on under repeat-one.
        assertEquals(3, audio.currentTrackIndex);
    }

    @Test
    public void shuffleOnPlaysTracksOutOfOrder() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlayOrder());
        contextMenu(15, 0);
        boolean outOfOrder = false;
        // Any single step that leaves list order is enough, so twenty steps are taken.
        for (int i = 0; i < 20; i++) {
            int before = audio.currentTrackIndex;
            click(R.id.next);
            // (before + 1) % 4 is the next index in list order across the four tracks; for
            // example, from 3 it is 0.
            outOfOrder |= audio.currentTrackIndex != (before + 1) % 4;
            // Even in shuffle, next never lands on the same track again.
            assertTrue(audio.currentTrackIndex != before);
        }
        assertTrue(outOfOrder);
    }

    @Test
    public void aPlayRequestReachingAServiceWithoutItsPlaylistLoadsThePlaylistFirst() throws Exception {
        // Saves the playlist under the file name that the fresh service reads when it has no list
        // of its own.
        new Playlist.PlaylistStore(audio.getPlaylist()).save(app, "Podcast26488_playlist.json");
        // This service is built outside Host, so it starts without a playlist and is not the one
        // the screen is bound to.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Intent play = shadowOf(Podcast26488.createPlayPendingIntent(app, audio.getPlaylist(), 2, null, 7)).getSavedIntent();
        // Delivered straight to the fresh service; Host.run then runs the loading work the request
        // starts.
        fresh.onStartCommand(play, 0, 1);
        Host.run();
        assertEquals("Podcast26488/podcast_playlist_1", fresh.getPlaylist().id);
        assertEquals(2, fresh.currentTrackIndex);
        assertTrue(fresh.isPlaying());
    }

    private void contextMenu(int action, int position) {
        // The position becomes the item id and the action becomes the group id, matching how the
        // screen reads a selected row.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        Host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    /** Plays the track to its end: the shadow player completes after its 1000 ms. */
    private void endTrack() {
        // 1100 ms passes the 1000 ms duration registered in startScreen, so the shadow player
        // fires its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String rowStatus(int position) {
        // Looks inside the recycler's first child for the rows, then reads the status text of the
        // row at the given child index.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        return ((TextView) rows.getChildAt(position).findViewById(R.id.episode_status)).getText().toString();
    }
}
