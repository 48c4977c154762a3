package cloud.torviria.mohamedkastali;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Started with the audio actions and bound by
 * the screens, which hand it their playlist; it broadcasts its state, position and track to them
 * and shows an ongoing notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "cloud.torviria.mohamedkastali.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A fixed id, so each startForeground replaces the same notice.
     */
    private static final int NOTIFICATION_ID = 26480;

    /** The running service, so the playlist managers can hand it the playlists they load. */
    private static volatile AudioService instance;

    public int playerType;
    /**
     * -1 means no track chosen yet; play treats it as the first.
     */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean useCache = true;
    private boolean playbackRequested;
    private boolean streaming;
    private boolean playingFromCache;
    /** Where the track being prepared starts, in ms. */
    private int startPosition;
    /** A PLAY whose playlist is being loaded; it runs when the playlist arrives. */
    private Intent pendingPlay;
    private AudioCacheController cache;
    private LocalBroadcastManager broadcastManager;
    /**
     * The main looper, so posted work runs on the thread that touches the player and the state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cache stays null until the bind completes; every use checks for null and plays
            // without the cache until then.
            cache = (AudioCacheController) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                broadcastPosition();
                // Re-posts itself every second only while playing; setState removes it on every
                // change.
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** Called from the managers' worker threads; the service takes the list on the main thread. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // A list loaded while no service is running is dropped.
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(loaded);
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /**
     * A waiting PLAY for this playlist now runs on it. Otherwise the list is taken only when the
     * service has none, or holds another copy of it while stopped.
     */
    private void onPlaylistReady(Playlist loaded) {
        // Only the list whose id matches the waiting PLAY's PLAYLIST_ID releases it.
        if (pendingPlay != null && loaded.id != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            final Intent intent = pendingPlay;
            pendingPlay = null;
            setPlaylist(loaded);
            // Defaults: the first track, and -1 for no seek.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (playlist == null || (loaded.isSamePlaylist(playlist) && isStopped())) {
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Without the extra, the type from an earlier start is kept.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                final PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                // Without its playlist (a new service, or another list in it), the index means
                // nothing yet: the playlist is loaded first and the PLAY waits for it.
                if (loadIntent != null && (playlist == null || !playlist.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID)))) {
                    pendingPlay = intent;
                    try {
                        // The PLAY runs later, from onPlaylistReady, when this load hands the list
                        // back.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load leaves no PLAY waiting.
                        pendingPlay = null;
                        broadcastError(e.toString());
                    }
                } else {
                    // Without TRACK_INDEX, the list's current track plays. With no list, play
                    // reports no current track.
                    play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0),
                            intent.getIntExtra(EXTRA_SEEK_TO, -1));
                }
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip(true);
            } else if (getPreviousAction().equals(action)) {
                skip(false);
            }
        }
        // Not sticky: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** Nothing to play and nothing asked for: the service ends with its last client. */
    @Override
    public boolean onUnbind(Intent intent) {
        // A pending request from a screen, or a player that is not stopped, keeps the service
        // alive after unbind.
        if (!playbackRequested && isStopped()) {
            stopSelf();
        }
        // false: onRebind is not called when a client binds again.
        return false;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Drops the position updates and any posted onPlaylistReady before the player is released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        // Matches the bindService in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A list that also holds the playing track keeps it playing at its index there; a list
     * without it stops the playback. A stopped service takes the list's current index.
     */
    public void setPlaylist(Playlist playlist) {
        // Storing the same list object again changes nothing. A new list during playback must
        // contain the track, or playback stops.
        if (playlist != this.playlist && !isStopped()) {
            final int index = playlist != null ? playlist.indexOfUri(getCurrentItem().uri) : -1;
            if (index == -1) {
                stop();
            } else {
                playlist.setCurrentIndex(index);
                // The new list takes over the state and the track's new index. For example, index
                // 5 in the old list may be 2 here.
                playlist.playbackState = playbackState;
                currentTrackIndex = index;
            }
        }
        this.playlist = playlist;
        if (playlist != null && isStopped()) {
            currentTrackIndex = playlist.getCurrentIndex();
        }
    }

    /** Never null: the empty item when there is no current track. */
    public AudioItem getCurrentItem() {
        final AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return !isStopped() && playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    public String getNowPlayingText() {
        if (!hasCurrentTrack()) {
            return getString(R.string.no_track);
        }
        final AudioItem item = getCurrentItem();
        // Falls back to the uri when the title is missing or empty.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Plays cached files instead of streaming when the cache has them. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /** A screen has asked for playback that has not started yet, e.g. while its file downloads. */
    public void setPlaybackRequested(boolean playbackRequested) {
        this.playbackRequested = playbackRequested;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The player is prepared: position and duration can be read. */
    public boolean isReady() {
        return isPlaying() || isPaused();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    /** In ms; -1 when no track is prepared. */
    public int getPosition() {
        // MediaPlayer does not allow position and duration calls before it is prepared, hence the
        // isReady guard.
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isReady()) {
            player.seekTo(position);
            broadcastPosition();
        } else {
            // Before prepare, the seek is kept and applied in onPrepared.
            startPosition = position;
        }
    }

    /**
     * Plays the track at index (-1, no track chosen yet: the first) from seekTo ms (-1: from the
     * start, or on from where a paused track stands). The current track only seeks, and resumes
     * if paused.
     */
    private void play(int index, int seekTo) {
        if (index == -1) {
            index = 0;
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.no_current_track));
            return;
        }
        // A real play clears the flag that keeps the service alive on unbind.
        playbackRequested = false;
        // On the same track no new player is made, and seekTo -1 leaves the position as it is.
        if (index == currentTrackIndex && !isStopped()) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index, seekTo);
    }

    /** Prepares the track at index: its cached file if the cache has it, else its uri. */
    private void startTrack(int index, int seekTo) {
        if (!isStopped()) {
            // The old track's cache entry is marked STOPPED first, while currentTrackIndex still
            // points at it.
            updateCacheState(PlaybackState.Stopped);
        }
        releasePlayer();
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        // The cache is checked once per start; a file cached during playback is used from the next
        // start.
        playingFromCache = useCache && cache != null && cache.hasFile(item.uri);
        // Local, asset and cached files never count as streaming.
        streaming = !playingFromCache && item.isRemote();
        startPosition = Math.max(seekTo, 0);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED goes out before preparing, so screens switch even if the source then
        // fails.
        broadcastTrackChanged();
        try {
            player.setDataSource(playingFromCache ? cache.getFilePath(item.uri) : item.uri);
            player.prepareAsync();
            // prepareAsync reports on a later main-thread message, so Preparing is set before
            // onPrepared can set Playing.
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            // On a bad source, the new index stays current, the player is released, and Stopped is
            // broadcast with the error.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage());
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Moves by play order and repeat mode; playback goes on at the new track unless stopped. */
    private void skip(boolean forward) {
        if (playlist == null || !(forward ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous())) {
            return;
        }
        // When stopped, only the index moves and the screens are told; nothing plays.
        if (isStopped()) {
            currentTrackIndex = playlist.getCurrentIndex();
            broadcastTrackChanged();
        } else {
            // A skipped-to track always starts from 0.
            startTrack(playlist.getCurrentIndex(), 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // 0 means from the start, so no seek is made.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist picks the next one; at the end of the list it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next finds no track, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError("MediaPlayer " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
        playingFromCache = false;
    }

    private void setState(PlaybackState state) {
        // The cache state is written only on a real change.
        if (state != playbackState) {
            updateCacheState(state);
        }
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // The updater is removed on every change, so at most one runs.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        if (state == PlaybackState.Stopped) {
            // true also removes the notice.
            stopForeground(true);
        } else {
            // Every state other than Stopped refreshes the notice. These states are reached only
            // through startTrack, so buildNotification has a playlist.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        if (state == PlaybackState.Stopped || state == PlaybackState.Preparing) {
            // These two states change what getNowPlayingText returns: no track, or the new title.
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem()));
    }

    /** The episode lists show the current track's playback state through its cache state. */
    private void updateCacheState(PlaybackState state) {
        // Preparing is skipped, so the entry keeps its old state until playback starts or stops.
        if (cache != null && state != PlaybackState.Preparing && playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            cache.setState(getCurrentItem().uri, state == PlaybackState.Playing
                    ? (streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
                    : state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
        }
    }

    /** Opens the playlist's episode screen at the current track. */
    private Notification buildNotification() {
        // TRACK_INDEX is a plain key here, not PREFIX-ed like the service's own extras.
        final Intent intent = new Intent().setClassName(this, playlist.activityClassName)
                .putExtra("TRACK_INDEX", currentTrackIndex);
        return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private void broadcastTrackChanged() {
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
    }

    private void broadcastPosition() {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", getPosition())
                .putExtra(PREFIX + "extra.FILE", getCurrentItem().uri));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_message, message)));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
