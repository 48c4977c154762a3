/*
 * Tests setting a track as the ringtone from the context menu of Podcast26488. Setup grants the
 * write permissions, marks external storage mounted, registers one in-memory media provider under
 * two authorities and then launches the screen. The first test downloads episode 1, stops the
 * server, selects the group-1 item for track 0, runs the started SetRingtoneService by hand, and
 * reads the inserted row back through the default ringtone uri. The second test checks that track
 * 3 is refused and that nothing is started or set.
 */
package cloud.torviria.mohamedkastali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone from Podcast26488's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same provider object is registered under both authorities, so whichever uri the code
     * uses, its inserts land in this instance's rows.
     */
    private MediaStandIn media;
    private Podcast26488 screen;

    @Before
    public void start() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_SETTINGS");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider under "media", the authority of MediaStore uris.
        media = Robolectric.setupContentProvider(MediaStandIn.class, "media");
        // RingtoneManager asks for the type under the uri with the user id in its authority.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // Launched last, so the screen starts with the permissions, storage state and provider
        // already in place.
        screen = Host.launch(Podcast26488.class, new Intent());
    }

    @Test
    public void downloadedEpisodeBecomesTheRingtone() throws Exception {
        // The expected bytes are read from the working directory's copy of the file that the
        // server serves.
        byte[] audio = Files.readAllBytes(new File("www/podcast26488/episode1.mp3").toPath());
        HttpServer server = Host.serveWww(path -> false);
        // Built by hand with item id 0 and group 12, and passed straight to onContextItemSelected
        // rather than taken from a built context menu.
        RoboMenuItem download = new RoboMenuItem(0);
        download.setGroupId(12);
        screen.onContextItemSelected(download);
        // Runs before the server stops, so the download completes while the server still answers.
        Host.run();
        // Gone before the ringtone is set, so the audio can only come from the cache.
        server.stop(0);

        screen.onContextItemSelected(contextMenuItem(0, 1));
        // The screen only asks for the service; the test checks the component and then runs that
        // same intent itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
        // Drains work the service posted to the main thread before the checks read its results.
        shadowOf(Looper.getMainLooper()).idle();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The provider numbers rows from 1, so id 1 maps to rows.get(0).
        ContentValues row = media.rows.get((int) ContentUris.parseId(ringtone) - 1);
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The file named in the DATA column must match the served episode byte for byte.
        assertArrayEquals(audio, Files.readAllBytes(new File(row.getAsString(MediaStore.Audio.Media.DATA)).toPath()));
        assertEquals("Boats Coming Home is now the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamIsRefused() {
        screen.onContextItemSelected(contextMenuItem(3, 1));

        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        // Refusal happens in the screen: no service is started and no default ringtone is written.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** The item of that group in the context menu the screen builds for the track. */
    private MenuItem contextMenuItem(int track, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateEpisodeContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        throw new AssertionError("no context menu item of group " + group);
    }

    /** Stand-in for the platform's media provider: keeps the rows inserted, numbered from 1. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Index i holds the row with id i + 1; package-visible so the test can read inserted
         * values.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert returns uri/1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Looks up the row by id and returns its MIME type; an id with no row throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.Audio.Media.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return no cursor, and updates and deletes report zero rows; only insert and
            // getType keep data.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
