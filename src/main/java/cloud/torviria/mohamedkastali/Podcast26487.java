/*
 * Shows one podcast's episode list and lets the user play, download, share, inspect and set
 * episodes as ringtone, notification or alarm sounds. onCreate either builds the playlist from
 * four resource arrays or, for an expandable playlist, asks the playlist manager service to load a
 * saved copy and falls back to expanding it; results arrive as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers four
 * receivers, and onStop undoes all of it. Once the audio service holds a playlist with this
 * screen's identity, the screen adopts that instance. Context menu entries carry their action as
 * group id and the track index as item id.
 */
package cloud.torviria.mohamedkastali;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the transport buttons and as the adapter's listener for row
 * clicks and row context menus, so every user action on the list or the player controls comes back
 * into this activity's methods.
 */
public class Podcast26487 extends AndromoActivity implements View.OnClickListener,
        PodcastAdapter.EpisodeClickListener, PodcastAdapter.EpisodeContextMenuListener {

    /**
     * Ids for the managed dialog API (showDialog, onCreateDialog, onPrepareDialog). The progress
     * dialog is shown first while metadata is fetched, then removed and replaced by the track info
     * dialog once a result arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Identity of this screen's playlist. Playlist.isSamePlaylist compares against what the audio service
     * holds, so changing it makes an already-playing service look like it has a different
     * playlist.
     */
    private static final String PLAYLIST_ID = "Podcast26487/podcast_playlist_0";
    /**
     * Stored as detailActivityClassName on every playlist built here. It names the per-episode screen the
     * service can open for a track.
     */
    private static final String AUDIO_TRACK_ACTIVITY = "cloud.torviria.mohamedkastali.Podcast26487_Episode";

    /**
     * Passed as the FILENAME extra to every load, expand and save request sent to the playlist
     * manager, and to createLoadIntent, so all of them work on the same saved playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast26487_playlist.json";
    /**
     * This screen's own cache record, merged into the cache service after setCurrentFile selects
     * the shared cache file; AudioCacheServiceReceiver reacts to a LOADED broadcast that names
     * either file.
     */
    private static final String CACHE_FILENAME = "Podcast26487_cache.dat";

    /**
     * Gates the download and download-and-play entries of the episode context menu; the cancel,
     * stream, pause, stop and rewind entries do not depend on it.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text put in the track title view; saved in onSaveInstanceState and written back to the
     * view in onCreate after recreation.
     */
    private String statusText;

    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils, and it is passed to getAppName
     * when the share text falls back to the app's name.
     */
    int defaultColor = -1;

    /**
     * Together with permissionTrackIndex, records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track a ringtone request is waiting on while permission dialogs, the system
     * settings screen and permission callbacks run. -1 means nothing pending, and every outcome
     * path resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * the audio connection callback or refreshAdapter first finds both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True only between the audio service connecting and either a disconnect or onStop.
     */
    private boolean audioBound = false;
    /**
     * Set once a bind has been issued but may not have connected yet, so onStart and playTrack do
     * not bind a second time; onStop unbinds when either this or audioBound is set.
     */
    private boolean audioBindRequested = false;
    /**
     * These four flags decide whether the ringtone, notification, alarm and share entries are
     * added to the context menu, and onContextItemSelected checks them again before acting on
     * groups 1 to 4.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareMenuVisible = true;
    private boolean timeVisible = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it from track-info callbacks run where views and dialogs can be touched.
     */
    private final Handler handler = new Handler();

    private int sentinelX = -536870913;
    private int sentinelY = -536870913;

    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;

    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * This screen's playlist. It is replaced by the service's instance when that has the same
     * identity, and by the playlist manager's result when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Keeps the last real swatch color; a callback with -1 leaves the previous value.
     */
    private int toolbarColor;

    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cache service reference; it is set only while the cache service is bound and is cleared in
     * onStop and on disconnect, so every use checks it for null.
     */
    private AudioCacheController cacheSource;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Most recently started reconciliation task; each startCacheUpdate call replaces it, and
     * onStop cancels the one it holds.
     */
    private CacheUpdateTask cacheTask;
    private boolean cacheBound;
    /**
     * Set when onStart has started and bound the cache service, before the connection arrives, so
     * a second onStart does not repeat the bind.
     */
    private boolean cacheStarted;

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows. They are saved in the instance state
     * so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable, and onPrepareDialog for the progress dialog reads it to start the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata or listener-stats task, kept so cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose listener-stats fetch reported an error; volatile so a write
     * from the task's error callback is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be showing; saved across recreation and cleared by
     * its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist comes from the playlist manager, loaded or expanded, rather than built
     * directly from resources; it drives onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Refresh action captured in onCreateOptionsMenu; it stays null until the menu exists or when
     * the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks for the refresh spinner to start as soon as the refresh item exists, for expansions
     * begun before the options menu was built.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh action in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Requests playback of track 0 once a playlist and the service are both ready; autoPlayTrack
     * takes precedence over it.
     */
    private boolean needsAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * When the audio service connects, adopts the service's playlist if it has this screen's
     * identity, or gives the service this playlist if it has none. A service holding a different,
     * non-empty playlist is left alone, and the screen keeps its own instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service; if get() yields null, the playlist
            // branch below is skipped and only the flag and menu are updated.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Example: the service is already playing this podcast from an earlier visit.
                    // Its playlist replaces the screen's new copy, so the list shows the service's
                    // current index and playback state.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // The service already has this playlist, save a reference to it
                        playlist = serviceList;
                        // Uses the same value the play intents carry as the PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist, set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Runs the cache reconciliation again now that the service's current item can be
                // matched against list rows.
                startCacheUpdate();
                // An explicit track from the intent wins over the generic request to play track 0.
                // Both are cleared here so refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // Re-prepares the options menu so goto_current_track reflects the service that has
            // just connected.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * When the cache service connects, loads its cache files, enables cache use for playback only
     * if the service is on this playlist, gives the adapter the cache controller, and reconciles
     * cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this screen's file is merged into it.
            // onStart repeats the same pair when the service is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Turns cache use on only if the service is playing this screen's
                // playlist.
                audioService.setUseCache(true);
            }
            // The adapter exists only after refreshAdapter has run, which needs the playlist, so
            // it can still be null here while an expandable playlist is loading.
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(cacheService);
            }

            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache controller as well, so rows stop showing cache state
            // until a reconnect.
            cacheBound = false;
            cacheService = null;

            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    // Toggles the visibility of the current time view
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playPosition = audioService.getPosition();
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(playPosition));
                    } else {
                        seekBar.setProgress(playPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps a play intent for one track as a service PendingIntent, used as the cache service's
     * autoplay action after a download. Android treats pending intents with the same request code
     * and an equal intent (extras ignored) as one, and flags 0 keeps the existing extras, so
     * callers pass a fresh request code to keep each track index.
     */
    static PendingIntent createServicePendingIntent(Context context, Playlist playlist,
                                                    int trackIndex, String title,
                                                    int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for the audio service: track index, player type, playlist id when
     * known, the manager's key prefix and an optional title. It also attaches a pending intent
     * that starts the playlist manager's load of PLAYLIST_FILENAME, so whoever handles the play
     * intent can start that load.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                           String title) {
        Intent playIntent = new Intent("cloud.torviria.mohamedkastali.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast26487_PlaylistManager.getKeyPrefix());
        // An empty or null title adds no TITLE extra at all, rather than an empty string.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("cloud.torviria.mohamedkastali.extra.TITLE", title);
        }
        Intent loadIntent = Podcast26487_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The load pending intent gets its own fresh request code as well, for the same reason as
        // createServicePendingIntent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodeGenerator.nextRequestCode(), loadIntent, 0);
        playIntent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds the share sentence for one track from title, author, subtitle and date, wrapped in
     * the listening_to string. Example: title T, author A, empty subtitle, a date D gives "T (A,
     * formatted D) " followed by the uri. With no title, only the uri is used, and a null item
     * passes an empty string to listening_to.
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.author;
                String album = item.subtitle;
                String year = item.pubDate;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part appears only when at least one of author, subtitle or
                // date is present; the separators below depend on which ones come first.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = itemTitle + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            // Dates are shown abbreviated and without time, in the device's
                            // locale.
                            details = details + ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date yearDate = DateParser.parse(year);
                        details = details + DateUtils.formatDateTime(this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    itemTitle = details + ")";
                }
                title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets a sound once storage write permission is available. It records the request so the
     * permission callbacks can resume it. Without permission it shows the rationale dialog when
     * the platform asks for one, otherwise it requests the permission directly, and
     * onRequestPermissionsResult finishes the job. With permission it acts at once and clears the
     * pending request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldProvideRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, because the dialog answer arrives after
                                // this method has returned.
                                ActivityCompat.requestPermissions
                                        (Podcast26487.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining, or any other button, drops the pending request so a
                                // later permission result for it does nothing.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button counts as declining.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions
                        (this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after acting, so a later callback cannot repeat the same request.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillisecs limits
     * how old the saved file may be. Callers pass DateUtils.DAY_IN_MILLIS normally and 0 while
     * track info is pending or showing. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.action.LOAD", null,
                this, Podcast26487_PlaylistManager.class);
        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        // The load runs in the playlist manager service; this call returns before any result
        // exists.
        startService(intent);
    }

    /**
     * Ends a pending fetch and shows its result. The task fields are cleared at once, and the
     * dialog work is posted to the main-thread handler because the listener may be called off that
     * thread. The posted step removes the progress dialog, fills the fields, resets the scroll to
     * the top and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the playlist, and stores its name under
     * REPEAT_MODE in a fixed preferences file. A non-empty message is shown through one reused
     * toast, so quick repeated taps replace the text instead of queueing toasts; the options menu
     * passes null and gets no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("cloud.torviria.mohamedkastali.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Changes the play order only on this screen's playlist; the service is not called and nothing
     * is persisted. getPlaybackOrder reads the playlist first, so the shuffle toggle sees the new
     * value next time. A null message shows no toast.
     */
    private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the info dialog fields for a stream or a track without tag metadata. Stats are
     * compared to ListenerStats.empty() by reference, not content. With real stats, a non-empty
     * song title is appended to the track title after two line breaks, and a five-line status
     * block is built. Artist, album and year are cleared so the dialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;
        if (stats != null && stats != ListenerStats.empty()) {
            String ls = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + ls + ls + stats.getSongTitle()
                    : item.title;
            // A serverStatus of 0 picks the offline text; any other value picks online.
            shoutcast = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + ls +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + ls +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + ls +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument; the
     * cancel listener covers back-press and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A file counts as cached only while the cache service is bound, so reconciliation treats
     * files as missing when it is not. A null or empty path gives false without touching the file
     * system.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * True when the uri differs from the last stream whose stats fetch failed; a null uri gives
     * false. onPrepareDialog uses it to skip a new fetch for a stream that just failed.
     */
    private boolean hasChangedHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needed from Android 6 onward, where changing system sounds requires the write-settings
     * grant. It records the pending request, explains it in a dialog and, on OK, opens the system
     * screen for this package. onActivityResult with code 50 resumes through
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:cloud.torviria.mohamedkastali"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Gives the service a new copy of its playlist and carries over the current track and playback
     * state. If the service has no playlist, it is simply set. If the service's playlist has
     * another identity, the method returns and the service is left as it is. If it is a different
     * instance of the same playlist, the current index is recovered first. In every case where it
     * proceeds, the playback state is copied.
     */
    private void setPlaylistOnService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                if (!oldPlaylist.isSameAs(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Trusts the old index only if it still points at the item the service is
                    // playing. Otherwise it looks for that item in the new list, first by item and
                    // then by uri. Example: old index 3, but the service is playing uri X, which
                    // is row 5 in the new list, so the new list's index becomes 5.
                    int oldTrack = oldPlaylist.getCurrentIndex();
                    if (oldTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldTrack = playlist.indexOf(audioItem);
                            if (oldTrack == -1) {
                                oldTrack = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index unchanged.
                    if (playlist.isValidIndex(oldTrack)) {
                        playlist.setCurrentIndex(oldTrack);
                    }
                }
                // Copied so rows built from this playlist show the same play or pause state as the
                // service.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Looks the view up lazily and caches it; playTrack and onStop clear the cached field, so the
     * next call looks it up again.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each call starts a new reconciliation task and keeps only the newest in cacheTask;
     * connections, the LOADED broadcast and audio connect all call it.
     */
    private void startCacheUpdate() {
        cacheTask = new CacheUpdateTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Plays one track through the service. It needs the adapter to return the row, so nothing
     * plays before refreshAdapter has run or without the service. The service is started before it
     * is bound, so it keeps running after this screen unbinds. Example: cache progress 90000 for
     * the track adds SEEK_TO 90000; a negative value adds no seek and playback starts from the
     * beginning.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist index is moved even when playback cannot start below.
            playlist.setCurrentIndex(trackIndex);
        }
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(track.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("cloud.torviria.mohamedkastali.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);
            trackTitleView = null;
            // A play requested before the connection exists issues the bind itself; the connection
            // callback then adopts or sets the playlist.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * ringtoneType is a RingtoneManager type accepted by getRingtoneTypeName. Any other value
     * throws from that method on the error paths. The checks run in this order: storage mounted,
     * playlist present, valid item, not a live stream, then telephony for the ringtone type. Each
     * failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem track = null;
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The work runs in SetRingtoneService with the item, its audio folder and the
                // type; its outcome is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("cloud.torviria.mohamedkastali.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("cloud.torviria.mohamedkastali.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("cloud.torviria.mohamedkastali.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted, writable state counts; read-only media fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getAnalyticsEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. An empty
     * template with id, manual expand policy, current play order, repeat off and the episode
     * screen class is put in the manager's static holder before the service starts. The intent
     * names the four arrays and asks for a save afterwards, and the result comes back as
     * PLAYLIST_EXPANDED. The refresh spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26487_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.expandPolicy = Playlist.ExpandPolicy.MANUAL;
        builder.playOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = AUDIO_TRACK_ACTIVITY;
        Podcast26487_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26487_track_files);
        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26487_track_titles);
        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26487_track_descriptions);
        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26487_track_types);

        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and, after that, swaps in the current playlist and
     * cache controller. It then restores the scroll position and handles pending auto-play.
     * Playback starts only if the service is stopped, or paused on another playlist. Example: the
     * service is paused on this playlist, so autoPlayTrack is dropped without playing. If the
     * playlist or the service is still missing, both requests stay pending for the audio
     * connection.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Set up a new RecyclerView adapter
                recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast26487));
            } else {
                // Refresh the existing adapter
                PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCacheController(cacheService);
                    }
                }
            }

            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean startPlaying = audioService.isStopped() ||
                            (audioService.isPaused() && !playlistIsCurrent);
                    if (startPlaying) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (needsAutoPlay) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean startPlaying = audioService.isStopped() ||
                            (audioService.isPaused() && !playlistIsCurrent);
                    if (startPlaying) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so needsAutoPlay is already false and the reset below
                    // is not needed.
                    return;
                }
                needsAutoPlay = false;
            }
        }
    }

    /**
     * Play order used when building and reloading the playlist: the playlist's, else the
     * service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaybackOrder() {
        Playlist.PlayOrder result = null;
        // Result is always null here, so the playlist, service and default chain below always
        // runs.
        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            } else {
                if (audioService != null) {
                    result = audioService.getPlayOrder();
                } else {
                    result = Playlist.PlayOrder.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Scrolls to the row index saved as listIndex by saveListState, defaulting to the top.
     * Preferences from getPreferences belong to this activity class only.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index, in this activity's private preferences; called from
     * onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int top_position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top_position == -1) { // No row completely visible, fall back to the top
                top_position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", top_position);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds a playlist with this screen's identity, not that it is
     * playing. It is also true while paused or stopped, and false when either side is null.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6 there is no separate write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Assumes telephony when no TelephonyManager is available. Only a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, makes setRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Replaces the refresh action with an indeterminate progress view. If the options menu has not
     * been built yet, it sets a flag instead, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            // Not ready yet so set flag to show it later
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clears the deferred flag too, so a menu built later does not start a spinner for a
        // finished expansion.
        startProgressWhenActionReady = false;
    }

    /**
     * Puts the current playlist into the manager's static holder and starts a SAVE to
     * PLAYLIST_FILENAME; the manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.action.SAVE", null,
                this, Podcast26487_PlaylistManager.class);
        intent.putExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast26487_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a row; a negative index such as -1 does nothing. The playlist
     * goes through the manager's static holder, not the intent, and CLEAR_TOP reuses an episode
     * screen already on the stack. The launch goes through AdManager.
     */
    @Override
    public void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast26487_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast26487_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launchActivity(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row; each entry's group id names the action and its item
     * id is the track index. With the cache service bound there are two branches: remote,
     * non-local tracks without a cached file get download and stream entries chosen by cache
     * state, and all others get play, pause and stop chosen by the playlist's playback state.
     * Without the cache service only sound, share and info entries are added.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean haveSameTrack;
                if (item != null && item.isRemote() && !item.isLocal() && !cacheService.hasFile(item.uri)) {
                    if (cacheMenuEnabled) {
                        String uri = item.uri;
                        boolean showDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getState(uri);
                            // Example: state NONE or STOPPED offers download; QUEUED, DOWNLOADING,
                            // DOWNLOADED and PLAYING do not.
                            showDownload =
                                    cacheState != CacheItem.CacheState.QUEUED &&
                                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                                            cacheState != CacheItem.CacheState.PLAYING;
                        }
                        if (showDownload) {
                            // Download-and-play is left out while the track is streaming, leaving
                            // only plain download.
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    // Cancel appears only for an active download, not for a queued one.
                    boolean isDownloading = cacheService != null
                            && cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    boolean showStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState itemState = cacheService.getState(uri);
                        // Streaming is offered unless the track is already streaming, downloading,
                        // downloaded or playing, so a queued track can still be streamed.
                        showStream = itemState != CacheItem.CacheState.STREAMING &&
                                itemState != CacheItem.CacheState.DOWNLOADING &&
                                itemState != CacheItem.CacheState.DOWNLOADED &&
                                itemState != CacheItem.CacheState.PLAYING;
                    }
                    if (showStream) {
                        menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // True only when the service holds this playlist and this row is its current
                    // index.
                    haveSameTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (haveSameTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused. Rewind appears when the live position
                    // is past 0 for the current track, or when a saved cache progress above 0
                    // exists for any other track.
                    if (haveSameTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    haveSameTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    // This branch reads the playback state stored on the playlist, copied from or
                    // shared with the service, rather than asking the service directly.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is the current one and Playing; a Preparing
                    // track therefore shows both play and pause.
                    if (!haveSameTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (haveSameTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for any state other than Stopped, including Preparing.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache service holds a file for the track.
                    if (item != null && cacheService.hasFile(item.uri)) {
                        menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Groups 1 to 3 are the sound types handled in onContextItemSelected.
            if (ringtoneAllowed) menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_set_ringtone);
            if (notificationAllowed) menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_set_notification);
            if (alarmAllowed) menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_set_alarm);
            if (shareAllowed) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Track info is offered for every valid row, whatever its cache or playback state.
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and with the
     * player's state, off the main thread. It returns whether anything changed, and onPostExecute
     * then refreshes the list. With the audio service it also marks the current track as playing,
     * streaming or paused, and stops stale markers; without it, only files and keep flags are
     * checked.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

        public CacheUpdateTask() {
        }

        /**
         * Reads the playlist and audio service fields directly from the worker thread; only the
         * cache service reference is copied first.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean somethingChanged = false;
            // onStop may clear the field while this runs, so one reference is read here
            final AudioCacheService cacheService = Podcast26487.this.cacheService;
            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    AudioCacheService dummyCache = cacheService;
                }
            } else {
                // Update the state of cache items for the adapter
                int count;
                // When the cache is disabled, hasFile below is false for every item, so kept items
                // lose their keep flag and downloaded ones go back to NONE.
                boolean useCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() replaces its
                    // item, and every later use also requires isCurrentPlaylist, so no row of this
                    // list is treated as current.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    count = playlist.size();
                    // Stops early when cancelled, for example by onStop; changes made so far
                    // remain.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentItem);

                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A kept item must still have its file, or it loses keep. A
                                // downloaded item that is not kept becomes kept if its file
                                // exists, and otherwise returns to NONE. Example: a DOWNLOADED
                                // record whose file was deleted becomes NONE and the row changes.
                                if (cacheItem.keep) {
                                    boolean hasFile = useCache && isCachedFilePresent(cacheItem.filePath);
                                    if (!hasFile) {
                                        cacheService.setKeep(uri, false);
                                        somethingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = useCache && isCachedFilePresent(cacheItem.filePath);
                                    if (hasFile) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued remote item that is not a live
                                // stream starts downloading here; live streams stay queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!(isCurrentPlaylist && isCurrentTrack)) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }

                            // The current track's marker follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // marker as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    cacheService.setState(uri, audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    somethingChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    boolean hasFile = useCache && isCachedFilePresent(cacheItem.filePath);
                                    if (!hasFile) {
                                        cacheService.setKeep(uri, false);
                                        somethingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = useCache && isCachedFilePresent(cacheItem.filePath);
                                    if (hasFile) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return somethingChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Results from a cancelled task are ignored; otherwise any change triggers a full list
            // rebind.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so cache events that happen while the
     * screen is stopped are not seen here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change in any cache record refreshes the whole list, because the broadcast
            // is not mapped to a row.
            if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.torviria.mohamedkastali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        playlist != null) {
                    int trackIndex = playlist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast26487.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
                // Only reloads of the two files this screen merges trigger a new reconciliation
                // and a list refresh.
                if (filename != null && (
                        filename.equals("audio_cache.dat")
                                || filename.equals(CACHE_FILENAME))) {
                    startCacheUpdate();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR".equals(action)) {
                // An error without a message is ignored.
                String message = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast26487.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int percentage) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected java.lang.String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26487_activity_title);
    }

    @Override
    protected java.lang.String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the fixed argument it uses here, whether a parent screen
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens are listed in a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // When the user returns from the write-settings screen with the grant, the request
            // resumes with the storage permission step. Both pending fields must still be set.
            // Without the grant, the request is dropped.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores track-info and menu state from a saved bundle, reads the
     * auto-play extra, and starts getting a playlist. If the manager is already loading or
     * expanding, as after a rotation, nothing new is started and the result arrives through
     * PlaylistManagerReceiver once onStart registers it. Non-expandable playlists are built and
     * shown here directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager is for communication between this activity and its services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26487_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        // Read the saved state controlling the activity's behaviour
        boolean trackInfoPending;
        // A saved pending fetch item makes trackInfoPending true, so the saved playlist is loaded
        // with max age 0 further down instead of one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check calling intent for extras
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing; consumed by refreshAdapter or the audio connection.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;
        if (!Podcast26487_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist must be expanded by the manager is decided from the track type
            // and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26487_track_types, R.array.Podcast26487_track_files);
            if (playlistExpandable) { // This playlist needs to be expanded
                // Keeps the refresh action in the menu so the user can start a new expansion.
                needRefreshAction = true;
                // A saved file older than a day is treated as not loaded, which leads to a fresh
                // expansion.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Built with the same id, expand policy, repeat mode and episode screen as
                // expandPlaylist's template, so the service treats it as the same playlist as an
                // expanded one.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_ID;
                Playlist.Builder resBuilder = builder.addTracks(this, R.array.Podcast26487_track_files,
                        R.array.Podcast26487_track_titles, R.array.Podcast26487_track_descriptions,
                        R.array.Podcast26487_track_types);
                resBuilder.expandPolicy = Playlist.ExpandPolicy.MANUAL;
                // The playlist is still null and the audio service is bound only in onStart, so on
                // a new instance this yields SEQUENTIAL.
                resBuilder.playOrder = getPlaybackOrder();
                resBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resBuilder.detailActivityClassName = AUDIO_TRACK_ACTIVITY;
                playlist = resBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a new launch the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast26487_track_types, R.array.Podcast26487_track_files);
            }

            // An expansion already in progress shows the spinner again, deferred until the menu
            // exists if necessary.
            if (Podcast26487_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView,
     * and OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels the fetch,
     * clears the pending item and removes the dialog, so the next showDialog builds a new one and
     * onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // removeDialog, not dismiss, discards the managed instance.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and clears the pending item before the base class tears down; the
     * audio reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs every time a managed dialog is shown, including when the system shows it again after
     * recreation, which is why the fetch for the progress dialog starts here. For the info dialog
     * it fills five sections; each section's heading, divider and text are shown only when its
     * text is non-empty and are GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // A null or empty title shows the track_has_no_title string instead.
                            titleView.setText(
                                    trackInfoTitle != null && trackInfoTitle.length() > 0
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after layout; scrolling before the
                                    // description is measured would have no effect.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS: {
                // The pending item is read from the field, so a restored bundle resumes the fetch
                // after recreation.
                final AudioItem item = gettingTrackInfoItem;
                // Get the track info again
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Streams fetch listener stats, unless this uri's last fetch failed, in
                        // which case the dialog opens at once with empty stats and shows only
                        // title and description.
                        if (hasChangedHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            ListenerStatsTask.Listener statsListener = new ListenerStatsTask.Listener() {
                                @Override
                                public void onListenerStats(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remembers the failing uri so the next info request for it
                                    // skips the fetch.
                                    lastBadHtml = item.uri;
                                }
                            };
                            ListenerStatsTask statsTask = new ListenerStatsTask(statsListener);
                            trackInfoTask = statsTask;
                            statsTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackMetadataListener infoListener = new TrackMetadataListener() {
                            @Override
                            public void onTrackMetadata(TrackMetadata metadata) {
                                // Null metadata counts as failure; the progress dialog is removed
                                // without showing the info dialog.
                                if (metadata != null) {
                                    onTrackInfoLoaded(metadata.title, metadata.album, metadata.artist, metadata.year);
                                } else {
                                    onTrackInfoFailed();
                                }
                            }

                            public void onTrackInfoLoaded(final String title, final String album,
                                                          final String artist, final String year) {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            // An empty tag title falls back to the playlist's
                                            // title; the description always comes from the
                                            // playlist item.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public void onTrackInfoFailed() {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.audioFolder : null;
                                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3";
                                // a null or empty folder opens the uri as given.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                // openFd throws for a missing asset, or one stored compressed,
                                // which leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Podcast26487.this,
                                                    R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, the progress dialog is removed and an error toast is
                    // shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Podcast26487.this,
                                        R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Saves the scroll position and current track each time the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For expandable playlists only, re-reads the manager's stored status on return. EXPANDED
     * starts a new expansion, SAVED reloads the file with a one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Podcast26487_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being carried across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate restores under the same keys. The info dialog's scroll offset is
     * read from the live view and saved only while that dialog is showing; otherwise the key is
     * left out and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Inflates the list menu. Share is shown as an always-visible icon or removed. The refresh
     * item is captured for the spinner only when needRefreshAction is set, and removed otherwise.
     * A spinner deferred by startRefreshAnimation is started here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu; entries that set result to false, including the shuffle and repeat
     * entries, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemID = item.getItemId();

        switch (itemID) {
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text plus the current uri, even if
                // the service is playing another screen's playlist. Otherwise it is built from
                // this playlist's current item, and if still empty it names the app.
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildShareText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(Intent.createChooser(sendIntent, null));
                break;
            }
            case R.id.goto_current_track:
                // Opens the episode screen only for the service's current track on this playlist;
                // otherwise the break is skipped and the no_current_track toast is shown.
                if (playlist != null && audioService != null) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playlistIsCurrent && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast26487_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast26487_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off: {
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Without a playlist, the repeat choice is passed to the base class instead of
                    // being applied.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The go-to-current-track entry is visible only when the service holds this playlist and has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoTrackMenuItem != null) {
            boolean currentPlaylist = false;
            if (playlist != null && audioService != null) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                currentPlaylist = playlistIsCurrent && currentTrack != -1;
            }
            gotoTrackMenuItem.setVisible(currentPlaylist);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the audio service with the START action once per start. It starts and then binds the
     * cache service, so the service keeps running after this screen unbinds; if the cache service
     * is already bound, its files are reloaded instead. Each of the four receivers is registered
     * only if onStop has cleared it, so a repeated onStart never registers one twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read at every start so a change in PodcastPreferences applies on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("cloud.torviria.mohamedkastali.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent startIntent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Reload the cache files
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        // Register for service state changes
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("cloud.torviria.mohamedkastali.broadcast.STATE_CHANGED");
            audioFilter.addAction("cloud.torviria.mohamedkastali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("cloud.torviria.mohamedkastali.broadcast.POSITION_CHANGED");
            audioFilter.addAction("cloud.torviria.mohamedkastali.broadcast.TRACK_CHANGED");
            audioFilter.addAction("cloud.torviria.mohamedkastali.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("cloud.torviria.mohamedkastali.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("cloud.torviria.mohamedkastali.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, and the reconciliation task is cancelled. Unbinding covers a bind that never
     * connected, because bindService had already registered the connection. The cache is saved
     * before its service reference is cleared. Cached views are dropped and the spinner is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast26487_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        // Called while cacheService still holds the bound service, before the unbind just below
        // clears it.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The pending track index comes from the field, because the callback carries only the request
     * code; codes other than 1 to 3 go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, as in
        // setRingtoneWithPermission. A denial or an empty result does nothing. Either way, the
        // pending request is cleared.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Dispatches the transport and mode buttons. Play always hands this playlist to the service
     * and plays its current index, or 0 without a playlist. Previous and next go through the
     * service when it holds this playlist; otherwise they only move the local index and refresh
     * the list. The shuffle and repeat indicators toggle the mode and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", track);
                    playIntent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewID == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update play/pause state in list
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update play/pause state in list
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                Playlist.PlayOrder newOrder;
                String orderText;
                // Example: the order is SEQUENTIAL, so it becomes SHUFFLE with the shuffle-on
                // text, and any other order goes back to SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    newOrder = Playlist.PlayOrder.SHUFFLE;
                    orderText = getString(R.string.audio_shuffle_is_on);
                } else {
                    newOrder = Playlist.PlayOrder.SEQUENTIAL;
                    orderText = getString(R.string.audio_shuffle_is_off);
                }
                setPlayOrder(newOrder, orderText);
            } else if (viewID == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF. Without a playlist it counts
                // as OFF, so the service and preferences are still set to ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the entries built in onCreateEpisodeContextMenu: the item id is the track index, and
     * -1 or an unknown group goes to the base class. All handled groups return true even when
     * nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == -1) {
            return super.onContextItemSelected(item);
        }

        int groupID = item.getGroupId();
        // Group ids are the ones assigned in onCreateEpisodeContextMenu. Groups 1 to 3 additionally need
        // the matching allowed flag, or they are silently ignored.
        switch (groupID) {
            case 1: // set as ringtone
                if (ringtoneAllowed) {
                    // Sound types pass two gates in order: write-settings access on Android 6 and
                    // later, then storage permission. Example: without the settings grant, group 2
                    // opens the settings screen, and a successful return continues with
                    // setRingtoneWithPermission(2, track).
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemID);
                    } else {
                        requestWriteSettingsPermission(1, itemID);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemID);
                    } else {
                        requestWriteSettingsPermission(2, itemID);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemID);
                    } else {
                        requestWriteSettingsPermission(3, itemID);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        // Uses the tapped row's track, unlike the toolbar share, which follows the
                        // service's current track.
                        AudioItem track = playlist.getItem(itemID);
                        if (track != null) {
                            String title = buildShareText(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(Intent.createChooser(intent, null));
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemID);
                    if (track != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // starts the actual fetch.
                        gettingTrackInfoItem = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemID);
                    if (track != null && track.isRemote() &&
                            !track.type.isLiveStream()) {
                        // A fresh request code keeps this track's autoplay pending intent separate
                        // from ones made for earlier downloads.
                        int requestCode = RequestCodeGenerator.nextRequestCode();
                        PendingIntent autoPlayIntent = createServicePendingIntent(this, playlist, itemID, track.title, requestCode);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri, false, true, autoPlayIntent);
                            } else {
                                // Without a bound cache service, the same download-with-autoplay
                                // request is sent as a DOWNLOAD intent that starts the service.
                                Intent intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", track.uri);
                                intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", true);
                                intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemID);
                    if (track != null && track.isRemote() &&
                            !track.type.isLiveStream()) {
                        // Plain download goes through the bound service when possible, otherwise
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", track.uri);
                            intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(track.uri, false);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemID);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14: // stream
            // Stream and play both use playTrack, which seeks to any saved cache progress.
            case 15: // play
                playTrack(itemID);
                getAnalyticsEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when this row is the service's current track on this
                // playlist; otherwise nothing happens.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: { // rewind
                // For the current track, playback seeks to 0 and the saved progress is reset. For
                // any other track only the saved progress is reset, which needs the cache service.
                // The list refreshes only if one of the two happened.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID);
                    boolean rewindComplete = false;
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemID), 0);
                        }
                        rewindComplete = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemID), 0);
                        rewindComplete = true;
                    }
                    if (rewindComplete) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemID);
                    if (track != null) {
                        // Without a bound cache service, the delete is sent as a DELETE intent;
                        // the service's DELETED broadcast then leads to the toast in
                        // AudioCacheServiceReceiver.
                        if (cacheService == null) {
                            Intent intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Updates the list and the title from audio service broadcasts. Every broadcast is ignored
     * unless the service holds this playlist, which also covers a null service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Any state change rebinds the whole list so each row's play or pause icon follows the
            // service.
            if ("cloud.torviria.mohamedkastali.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.STATE");
                int playerType = intent.getIntExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Update play/pause state in list
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.mohamedkastali.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int playPosition = intent.getIntExtra("cloud.torviria.mohamedkastali.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(playPosition));
                }
            } else if ("cloud.torviria.mohamedkastali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Reads the new text from the bound service; the broadcast itself carries none.
                setTrackTitle(audioService.getNowPlayingText());
            } else if ("cloud.torviria.mohamedkastali.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("cloud.torviria.mohamedkastali.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Playback errors replace the track title text instead of showing a toast.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.mohamedkastali.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("cloud.torviria.mohamedkastali.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces this screen's
     * playlist, gets repeat OFF and the current play order, is handed to the service and shown in
     * the list. A failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the previous playlist before it is replaced: the service must be
                // empty or already on this playlist, or it keeps whatever it is playing.
                boolean shouldStartPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field changes, so the order from the old playlist or the service
                // carries over to the loaded one.
                Playlist.PlayOrder playOrder = getPlaybackOrder();
                // The result is read from the manager's static holder, not from the broadcast.
                Playlist parcelLoadedPlaylist = Podcast26487_PlaylistManager.getCurrentPlaylist();
                if (parcelLoadedPlaylist != null) {
                    playlist = parcelLoadedPlaylist;
                    // Apply playback options
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    setPlaylistOnService(playlist);

                    refreshAdapter();

                    // After a load the playlist is saved again; the expansion path does not need
                    // this, because it asked the manager to save after expanding.
                    savePlaylist();
                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldStartPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaybackOrder();
                Playlist parcelLoadedPlaylist = Podcast26487_PlaylistManager.getCurrentPlaylist();
                if (parcelLoadedPlaylist != null) {
                    playlist = parcelLoadedPlaylist;
                    // Apply playback options
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    setPlaylistOnService(playlist);

                    refreshAdapter();

                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner even when the holder returned no playlist.
                stopRefreshAnimation();
            } else if ("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("cloud.torviria.mohamedkastali.Podcast26487.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("cloud.torviria.mohamedkastali.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorCode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
