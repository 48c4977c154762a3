/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by intent
 * action: load reads a stored playlist through a Playlist.PlaylistStore, expand rebuilds the
 * current playlist from string-array resources with a Playlist.Builder, and save writes the
 * current playlist to a file. The last loaded or expanded playlist is kept in a static field that
 * callers reach through getCurrentPlaylist and setCurrentPlaylist. Each status change is also
 * written to private shared preferences, so other components can read it with getStatus without
 * binding to the service. A cancel request is handled in onStartCommand on the main thread before
 * it is queued, by setting a flag and cancelling the active store and builder.
 */
package cloud.torviria.mohamedkastali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26488_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate, which runs before any onHandleIntent, and used for all outgoing
     * broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile. It is
     * mirrored to preferences by setStatus, and its name goes into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance. It is the source for expand and save, and it
     * is replaced by a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced for every load and save, and kept in a field so that onStartCommand and onDestroy
     * on the main thread can mark it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Replaced for every expand, and kept so that onStartCommand and onDestroy can cancel it while
     * it is adding tracks.
     */
    private volatile Playlist.Builder expander;
    /**
     * Set only in onStartCommand and never cleared, so every later load or expand in the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast26488_PlaylistManager() {
        super("Podcast26488_PlaylistManager");
    }

    /**
     * Keeps the field and the stored preference in step, so getStatus callers see the same value
     * the service uses.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Reads the status written by saveStatusPref, from any context. It returns UNKNOWN when
     * nothing has been stored yet. A stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Action and broadcast names start with this string; the extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.";
    }

    /**
     * Actions handled by onHandleIntent. action_cancel is acted on in onStartCommand, before it
     * reaches the queue.
     */
    public static final String action_load =
            "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.action.LOAD";
    public static final String action_save =
            "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.action.SAVE";
    public static final String action_expand =
            "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.action.EXPAND";
    public static final String action_cancel =
            "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.action.CANCEL";

    /**
     * Keys for request and broadcast extras. A missing resource-ID extra reads as 0.
     */
    public static final String extra_filename =
            "cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME";
    public static final String extra_playlist_id =
            "cloud.torviria.mohamedkastali.PlaylistManager.extra.PLAYLIST_ID";
    public static final String extra_files_resid =
            "cloud.torviria.mohamedkastali.PlaylistManager.extra.FILES_RES_ID";
    public static final String extra_titles_resid =
            "cloud.torviria.mohamedkastali.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extra_descriptions_resid =
            "cloud.torviria.mohamedkastali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extra_track_types_resid =
            "cloud.torviria.mohamedkastali.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String extra_status =
            "cloud.torviria.mohamedkastali.PlaylistManager.extra.STATUS";
    public static final String extra_save =
            "cloud.torviria.mohamedkastali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String extra_max_age_millisecs =
            "cloud.torviria.mohamedkastali.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must register
     * with the same manager.
     */
    public static final String broadcast_playlist_expanded =
            "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String broadcast_playlist_loaded =
            "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String broadcast_playlist_not_loaded =
            "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String broadcast_playlist_saved =
            "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String broadcast_error =
            "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.ERROR";

    /**
     * A max age of 0 makes loadPlaylist accept the file at any age. Without this extra,
     * onHandleIntent would use a limit of one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(action_load, null, context, Podcast26488_PlaylistManager.class);
        intent.putExtra(extra_filename, filename);
        intent.putExtra(extra_max_age_millisecs, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, a running store is left alone. In any other state, a loading or
        // saving store is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extra_filename);
                // Defaults to DateUtils.DAY_IN_MILLIS (86,400,000 ms) when the extra is absent.
                // Zero or a negative value turns off the age check.
                long maxAgeMS = intent.getLongExtra(extra_max_age_millisecs, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is rejected before any store is created. The error
                // broadcast then carries status ERROR_LOADING and no filename when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Any of the three cancel signals overrides the load result, even when a
                    // playlist was read.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status extra tells why nothing was loaded: NOT_FOUND, STALE,
                        // ERROR_LOADING, FRESH when loadTracks gave null, or LOADING when the
                        // header read failed without an exception.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcast_playlist_not_loaded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(extra_status, status.name());
                            broadcastIntent.putExtra(extra_filename, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // playlist != null
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcast_playlist_loaded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(extra_filename, filename);
                            broadcastIntent.putExtra(extra_playlist_id, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist sourcePlaylist = Podcast26488_PlaylistManager.currentPlaylist;
                // Captured once, so the cancel and error broadcasts below can name the source
                // playlist.
                String sourcePlaylistID = (sourcePlaylist == null) ?
                        null : sourcePlaylist.id;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // All four IDs must name string arrays. A missing extra gives 0, which is not
                    // a valid resource, and getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    int filesResID = intent.getIntExtra(extra_files_resid, 0);
                    int titlesResID = intent.getIntExtra(extra_titles_resid, 0);
                    int descriptionsResID = intent.getIntExtra(extra_descriptions_resid, 0);
                    int trackTypesResID = intent.getIntExtra(extra_track_types_resid, 0);
                    String filename = intent.getStringExtra(extra_filename);
                    // A missing filename still gives true when the extra is set; savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(extra_save, false);
                    // A cancel that arrived before building starts is reported here, and the
                    // builder is never created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before adding tracks, so a cancel from the
                            // main thread can reach it during the build.
                            expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Copies the source playlist's metadata, so the expanded playlist
                                // keeps it; only the tracks come from resources.
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.link = sourcePlaylist.link;
                                expander.detailActivityClassName = sourcePlaylist.activityClassName;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The builder may have been cancelled from onStartCommand while it was adding
                    // tracks. A cancel seen above has been reported already.
                    if (!cancelled && (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    } else if (!cancelled) {
                        // A null result, for example when getResources returned null, is reported
                        // as ERROR_EXPANDING.
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistID);
                        } else {
                            // Order: status, AudioService notice, current playlist, expanded
                            // broadcast, then an optional save. A saved or save-error broadcast
                            // therefore always follows the expanded broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(broadcast_playlist_expanded);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                this.currentPlaylist = playlist;
                                broadcastIntent.putExtra(extra_playlist_id, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving overwrites the stored status EXPANDED with SAVING, then with
                            // SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                }
            } else if (action_save.equals(action)) {
                // Saves whatever the static current playlist holds. A null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist, // playlistToSave
                        intent.getStringExtra(extra_filename));
            } else if (action_cancel.equals(action)) {
                // no-op: the service sets the cancelled boolean to true in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            String action = intent.getAction();
            if (action_cancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called, and shared by all
     * service instances in the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored preference, not the field, so they work when no service
     * instance exists. A process killed mid-request leaves LOADING, EXPANDING or SAVING stored
     * until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null on cancel, failure, a stale or missing file, or an I/O error. The reason is
     * left in status, and only the FRESH path notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the header is read, so the age is measured from the
                // start of the request.
                long now = System.currentTimeMillis();
                loader.loadHeader(this, filename);
                // This path leaves the status at LOADING; onHandleIntent then reports either the
                // cancel or a not-loaded broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Stop processing if cancelled.
                    return playlist; // null
                }
                // Example: with a one-day limit, a header written 2 hours ago gives an age of
                // 7,200,000 ms and is loaded. A timestamp in the future gives a negative age and
                // counts as STALE unless the limit is 0 or less.
                long age = now - loader.timestamp;
                if ((maxAgeMS <= 0L) || ((age >= 0L) && (age <= maxAgeMS))) {
                    playlist = loader.loadTracks(this);
                    setStatus(PlaylistStatus.FRESH);
                    // FRESH is set even if loadTracks returns null.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates the inputs, wraps the playlist in a new store held in loader so a cancel can mark
     * it, and writes it. It ends with status SAVED plus a saved broadcast, or with ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status name is always included. The filename and playlist ID are added only when
     * non-null, so receivers must check for them.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast_error);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_status, status.name());
        if (filename != null)
            broadcastIntent.putExtra(extra_filename, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(extra_playlist_id, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast_playlist_saved);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_filename, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before setStatus returns and before
     * any broadcast that follows it.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
