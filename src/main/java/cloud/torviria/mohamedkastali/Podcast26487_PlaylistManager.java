/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist from a file (header first, then the tracks if it is recent enough), EXPAND rebuilds the
 * current playlist from string-array resources, and SAVE writes the current playlist to a file.
 * Results go out as in-process local broadcasts that carry a filename, a playlist id or a status
 * name. A playlist that loads or expands becomes the static current playlist, which later EXPAND
 * and SAVE requests use. Each status change is kept in a field and in private shared preferences,
 * so the static helpers can read it with only a context. A CANCEL is handled in onStartCommand on
 * the main thread.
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

public class Podcast26487_PlaylistManager extends IntentService {
    /**
     * Builder for the running EXPAND; it is volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.Builder playlistExpander;
    /**
     * Store of the latest LOAD or SAVE, replaced on each; the main thread cancels it through its
     * state field.
     */
    private volatile Playlist.PlaylistStore playlistLoader;

    /**
     * Static, so it outlives any one service instance; set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; broadcasts send its name, and setStatus also persists it
     * for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so it holds for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Podcast26487_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super(Podcast26487_PlaylistManager.class.getSimpleName());
    }

    /**
     * Matches the start of every action and broadcast name used here; the extra keys use a shorter
     * prefix without the Podcast26487 part.
     */
    public static String getKeyPrefix() {
        return "cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so callers without a service reference can query it; returns
     * UNKNOWN when no status is stored yet, and valueOf throws if the stored text is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and key that saveStatus writes.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the persisted status shows a load or an expansion in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance and stays inside the app's
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is not cancelled here; otherwise an active load or
        // save is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
            if (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()) {
                this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        if (this.playlistExpander != null) {
            // Cancels the builder only when it has started or is still running.
            if (this.playlistExpander.isStarted() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays null unless a load or an expansion produces a playlist.
        Playlist playlist = null;

        if (intent != null) {
            String action = intent.getAction();

            if ("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME");
                // Defaults to one day; a value of zero or less means any age is accepted.
                long maxAgeMilliseconds = intent.getLongExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // a load that was cancelled on the way is reported as an error
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;

                            playlistLoadedIntent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedIntent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the header read stopped without
                            // throwing.
                            playlistNotLoadedIntent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", filename);

                            localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        // The status must be set before broadcastError, which sends the current
                        // status name.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the whole expansion works from one source even if
                // setCurrentPlaylist runs meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    String playlistId;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    String filename;
                    boolean saveAfterExpanding;

                    // Kept apart so error broadcasts can name the playlist even when no new one is
                    // built.
                    playlistId = sourcePlaylist.id;
                    filesResId = intent.getIntExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off whatever the flag says; a null filename
                    // leaves it to the flag, and savePlaylist then sets ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point skips building the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The new builder keeps the source's id and title, and the lines
                                // below copy its other header fields, so only the tracks come from
                                // resources.
                                playlistExpander = new Playlist.Builder(sourcePlaylist.id,
                                        sourcePlaylist.title);

                                if (playlistExpander != null) {
                                    // Each array is read with the resource id from the matching
                                    // intent extra.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.link = sourcePlaylist.link;
                                    playlistExpander.detailActivityClassName = sourcePlaylist.activityClassName;

                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // an expander cancelled on the way is reported as an error; a cancel seen
                    // above has been reported already
                    if (!cancelled && playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast goes out and before any save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the source playlist, so a later SAVE writes the expanded
                            // one.
                            currentPlaylist = playlist;

                            playlistExpandedIntent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static current playlist; savePlaylist sets ERROR_SAVING if it is null
                // or the filename is null or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME"));
            } else if ("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing is left to do on the worker thread, because onStartCommand handled the
                // cancel when the intent arrived.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the intent is queued for
        // onHandleIntent, so a CANCEL takes effect while the worker is still busy with an earlier
        // request.
        if (intent != null) {
            String action = intent.getAction();

            if ("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass queues every intent for the worker thread, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        Context context = this;

        // Kept in the field so a CANCEL or onDestroy can mark it cancelled during the load.
        playlistLoader = new Playlist.PlaylistStore();

        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long dateNow = System.currentTimeMillis();

                // the header holds the time the playlist was saved; the tracks are read only
                // when the playlist is not too old
                playlistLoader.loadHeader(context, filename);

                // stop here if reading the header was cancelled or failed
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }

                long playlistAge = dateNow - playlistLoader.timestamp;

                // Example: with a maximum age of 86,400,000 ms (one day) and a header saved
                // 3,600,000 ms ago, the age is 3,600,000, so the tracks load and the status is
                // FRESH; a negative age, from a timestamp ahead of the clock, counts as STALE
                // unless the maximum is 0 or less.
                if (maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
                    playlist = playlistLoader.loadTracks(context);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // The tracks are not read, so the null playlist leads onHandleIntent to send
                    // PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it; a
                // missing file gives NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true, so every path that does not finish a save ends in ERROR_SAVING.
        boolean error = true;

        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // The store that wraps the playlist replaces the field, so a CANCEL or onDestroy
                // can reach it.
                playlistLoader = new Playlist.PlaylistStore(playlist);

                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);

                        // SAVED is stored before the saved broadcast goes out.
                        setStatus(PlaylistStatus.SAVED);

                        broadcastPlaylistSaved(filename);

                        error = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = true;
                    }
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, and broadcastError then leaves that extra out.
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistSavedIntent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The filename and id extras are added only when non-null; the status extra is always sent,
     * read from the field at send time.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistErrorIntent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(playlistErrorIntent);
    }

    /**
     * Builds a LOAD intent with 0 as the maximum age, so the saved playlist is used however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.action.LOAD", null, context, Podcast26487_PlaylistManager.class);

        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
}
