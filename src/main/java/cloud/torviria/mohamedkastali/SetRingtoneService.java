package cloud.torviria.mohamedkastali;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an episode the default ringtone, notification or alarm sound. The list screens start it
 * with AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE (1, 2 or 4, the RingtoneManager types). The
 * episode's audio is copied into the shared Ringtones, Notifications or Alarms folder (into its
 * subfolder AUDIO_FOLDER when the playlist names one), from the cache when it has the file, else
 * from the episode's URL. The copy is entered in the MediaStore with the flag of the type and set
 * as that default. The result is shown as a toast and sent as a RINGTONE_SET or ERROR local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "cloud.torviria.mohamedkastali.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone. Any value other than alarm or notification is also
        // handled as ringtone, both here and in the folder and flag choices.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        try {
            File file = copyAudio(item, folder, type);
            String title = item.title != null && item.title.length() > 0 ? item.title : file.getName();
            Uri uri = addToMediaStore(file, title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(new Intent(PREFIX + "RINGTONE_SET"), getString(R.string.sound_set, typeName, title));
        } catch (IOException | SecurityException e) {
            // valueOf turns a null message into the text "null".
            String message = getString(R.string.unable_to_set_sound, typeName, String.valueOf(e.getMessage()));
            finish(new Intent(PREFIX + "ERROR"), message);
        }
    }

    /** Writes the audio under the last segment of the episode's URL. */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        String typeDir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // With a null folder, the file goes directly into the type's shared folder.
        File dir = new File(Environment.getExternalStoragePublicDirectory(typeDir), folder != null ? folder : "");
        // mkdirs also creates missing parents. The call fails only when the path is still not a
        // directory.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null ? name : "audio");
        InputStream in;
        // The cache is tried first so an episode already on the device is not downloaded again.
        File cached = findCachedFile(item.uri);
        if (cached != null) {
            in = new FileInputStream(cached);
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Only 200 is accepted, so a 204 or 206 also fails.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + item.uri);
            }
            in = connection.getInputStream();
        }
        // Both streams are closed when the copy ends, also when it fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        return file;
    }

    /**
     * The cache's copy of the episode, or null when it has none. AudioCacheService downloads each
     * uri to the path its map generates, and a file appears there only once the download is whole.
     */
    private File findCachedFile(String uri) {
        File file = new File(AudioCacheMap.EMPTY.generateFilePath(uri));
        // A missing path and a directory are both treated as not cached.
        return file.isFile() ? file : null;
    }

    /**
     * An entry for the same path is updated with the type's flag, so setting one file as several
     * sounds keeps one entry; otherwise a new entry is inserted.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String flag = type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.Media.IS_ALARM
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION
                : MediaStore.Audio.Media.IS_RINGTONE;
        String path = file.getAbsolutePath();
        // Picks the internal or external audio table from the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();
        // Only the type's flag is set, so flags already on an existing entry stay as they were.
        values.put(flag, true);
        try (Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
            // If the path was entered more than once, the first matching row is used.
            if (cursor != null && cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                getContentResolver().update(uri, values, null, null);
                return uri;
            }
        }
        // Path, title and mime type are given only to a new entry; an existing one keeps its own.
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        // A name the platform cannot map falls back to audio/mpeg, for example a file named
        // "audio" with no extension.
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null insert result is turned into an IOException and so takes the ERROR path.
        if (uri == null) throw new IOException("MediaStore insert failed for " + path);
        return uri;
    }

    /** Toasts the message on the main thread and sends the result broadcast. */
    private void finish(Intent broadcast, final String message) {
        // onHandleIntent runs on the service's worker thread, so the toast is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used because the service may stop before the toast
                // shows.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        // An intent matches only filters that list all of its categories, so receivers must list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers in this process get a local broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
