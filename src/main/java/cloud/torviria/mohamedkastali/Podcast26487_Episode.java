/*
 * Episode detail screen for one track of a podcast playlist. It shows the track's title, position
 * in the list, date and description, plus a play/pause control, a seek bar and the download or
 * cache status. In onStart it binds AudioService for playback and AudioCacheService for saved
 * positions, cache states and downloads, and it registers local broadcast receivers. onStop undoes
 * all of this. Both bindings complete asynchronously, so nearly every method checks audioService
 * and audioCacheService for null before using them. The shared state is playlist plus trackIndex,
 * which loadTrack sets, and all status, menu and seek-bar updates are computed from that pair.
 */
package cloud.torviria.mohamedkastali;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cloud.torviria.mohamedkastali.AudioService.PlaybackState;

import java.util.Date;

public class Podcast26487_Episode extends AndromoActivity {
  /**
   * Ids for context menu entries. addMenuItem adds them and onContextItemSelected dispatches on
   * them; the options menu uses R.id values instead.
   */
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM = 14;
  private static final int MENU_PLAY = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;
  /**
   * Static, so every instance shares it. The download entries in the context menu and in
   * onPrepareOptionsMenu are shown only while it is true.
   */
  private static boolean downloadsEnabled = true;
  /**
   * A value of -1 means the id has not been resolved yet; onCreate looks it up once.
   */
  int activityId = -1;
  /**
   * The episode on screen, as an index into playlist. A value of -1 means nothing is loaded. Only
   * loadTrack changes it, and only after the item is found. It is saved under "Track" in
   * onSaveInstanceState.
   */
  private int trackIndex = -1;
  /**
   * Visibility the blinker applies on its next tick. The tick flips it right after applying it.
   */
  private boolean blinkVisible;
  /**
   * Taken from Podcast26487_PlaylistManager. When the bound service already holds an equal
   * playlist, it is replaced by the service's own instance so both read the same current index.
   */
  private Playlist playlist;
  private View buttonsView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView totalTimeText;
  private TextView currentTimeText;
  private SeekBar seekBar;
  private TextView statusText;
  private ProgressBar downloadProgress;
  /**
   * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
   * item.
   */
  private boolean shareEnabled = true;
  static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * References captured in onCreateOptionsMenu. They stay null until the menu exists, so every
   * visibility update checks them first.
   */
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private int toolbarColor;
  /**
   * Tint for the control icons and texts until applyToolbarColor replaces it, either from the
   * theme or from the toolbar swatch.
   */
  private int tintColor = 0xDFFFFFFF;
  /**
   * Mode used by the play button and the Play context entry. onStart overwrites it with the
   * preference value each time.
   */
  private PlayMode playbackMode = PlayMode.STREAM;
  /**
   * Created with the activity, so posted runnables run on its thread. It is used to restore the
   * status text after a delete.
   */
  private final Handler handler = new Handler();
  // Play/pause button

  private PlayClickListener playClickListener = new PlayClickListener();
  /**
   * updatePlayPauseButtons assigns the shared buttons view to either this listener or
   * playClickListener, depending on the play state.
   */
  private PauseClickListener pauseClickListener = new PauseClickListener();
  // Data
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Set in onServiceConnected. It becomes null again on disconnect or in onStop, so it can be null
   * at any callback.
   */
  private AudioService audioService;
  private boolean audioServiceConnected;
  /**
   * Set before bindService so onStart does not bind twice while a connection is still pending.
   * onStop unbinds when either this or the connected flag is set.
   */
  private boolean audioBindPending;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceConnected;
  /**
   * Same pending-bind guard as audioBindPending, but for the cache service.
   */
  private boolean cacheBindPending;
  // Broadcast receivers
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver is non-null only while registered. onStart registers it when null, and onStop
   * unregisters it and clears it.
   */
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  // Service Connections
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Reconciles this screen's playlist with the service's playlist. If the service already holds
    // an equal playlist, that instance is adopted. If it holds a different one that is preparing,
    // playing or paused, it is left alone so current playback is not replaced. Otherwise, and
    // whenever the service holds nothing, this playlist is installed with player type 2. If the
    // screen has no playlist yet, it adopts the service's playlist when that one was created for
    // this activity class.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();

      if (audioService == null) {
        return;
      }

      // Marked only after a non-null service reference is obtained. An empty reference returns
      // early and leaves the pending flag set.
      audioServiceConnected = true;
      setupSeekBar(); // Update the seek bar now that the service is available

      if (playlist != null) {
        Playlist current = audioService.getPlaylist();

        if ((current != null) && (current.size() != 0)) {
          if (playlist.isSamePlaylist(current)) {
            playlist = current;
          } else if ((current.playbackState != PlaybackState.Preparing)
              && (current.playbackState != PlaybackState.Playing)
              && (current.playbackState != PlaybackState.Paused)) {
            audioService.setPlaylist(playlist);
            // Player type 2 is the same value that the PLAY intents send and that
            // AudioServiceReceiver requires before it reacts to state changes.
            audioService.playerType = 2;
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        // Lets onPrepareOptionsMenu recompute the go-to-current item now that the service's
        // playlist is known.
        supportInvalidateOptionsMenu(); // Refresh the options menu

        if (audioService != null) {
          // After a reconnect, a paused episode that is both the playlist's current track and the
          // service's current item starts blinking again, so the paused state is visible.
          if ((playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState
              == PlaybackState.Paused)) {
            AudioItem item = playlist.getCurrentItem();

            if (item != null) {
              if (item.isSameItem(audioService.getCurrentItem())) {
                startBlinking();
              }
            }
          }
        }
      } else {
        Playlist current = audioService.getPlaylist();

        if ((current != null) && (current.size() > 0)) {
          if (audioService.getPlayerType() == 2) {
            String activityName = Podcast26487_Episode.this.getClass().getName();

            // Matches either the exact class name or a name that contains the stored suffix, so
            // only playlists started from this activity are taken over.
            if (activityName.equals(current.activityClassName) || activityName.contains(current.activityClassSuffix)) {
              // The playlist is for this activity
              playlist = current;
              // The playlist's current index is shown, so the screen follows whatever track the
              // service is on.
              loadTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    // Only the connected state is cleared here. audioBindPending stays as it is until onStop.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioServiceConnected = false;
      audioService = null;
    }
  };
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    // Marks the cache connected before checking the reference, so a null reference still blocks
    // rebinding in onStart until onStop clears the flag. When the service is present, it loads the
    // shared cache file, merges this podcast's file, and then refreshes status, saved progress and
    // the download menu for the shown track.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceConnected = true;

      if (audioCacheService != null) {
        // Selects the shared cache file first, then merges this podcast's file into it. onStart
        // repeats the same pair when the service is already connected.
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.loadAndMerge("Podcast26487_cache.dat");

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);

          if (item != null) {
            updateStatusFor(item.uri);

            boolean isPlayingThisTrack =
                ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                    && (audioService.currentTrackIndex == trackIndex));

            // While the service is playing this exact track, its live position wins. The stored
            // position is applied only when this track is not the one playing.
            if (!isPlayingThisTrack) {
              restoreProgress(item.uri);
            }
          }

          updateDownloadMenu();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceConnected = false;
      audioCacheService = null;
    }
  };
  /**
   * Lazy lookup. onStop clears seekBar, so the next call finds the view again.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    return seekBar;
  }
  // Toggles the current time text on each tick
  private BlinkHandler blinker = new BlinkHandler(new Runnable() {
    // Each tick applies blinkVisible and then inverts it. Starting from false, the first tick
    // hides the current time text and the next one shows it again.
    @Override
    public void run() {
      if (currentTimeText != null) {
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private Runnable progressUpdater = new Runnable() {
    // Refreshes the seek bar and current time about once a second, but only for this screen's
    // track. It reposts itself only while the service is playing. A paused service gets one final
    // update, and no further updates are scheduled until setupSeekBar posts it again. A position
    // of 0 or less shows 0:00.
    @Override
    public void run() {
      if ((seekBar != null) && (audioService != null) && (audioService.isPlaying()
          || audioService.isPaused())) {
        boolean isPlayingThisTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
            && (audioService.currentTrackIndex == trackIndex);

        if (isPlayingThisTrack) {
          int position = audioService.getPosition();

          if (position > 0) {
            getSeekBar().setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          } else {
            getSeekBar().setProgress(0);
            setCurrentTimeText("0:00");
          }
        }

        // The repost does not depend on which track is playing, so the loop keeps running while
        // the service plays another track, but the bar is not touched.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000L);
        }
      }
    }
  };
  /**
   * Returns the cache state for the URI, with defaultState in place of NONE or of an unbound
   * cache. For example, with the default PLAYING, NONE becomes PLAYING, while a stored STREAMING
   * is returned as it is.
   */
  private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultState) {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;

    if (audioCacheService != null) {
      status = audioCacheService.getState(uri);
    }

    if (status == CacheItem.CacheState.NONE) {
      status = defaultState;
    }

    return status;
  }
  private void applyToolbarColor(int color) {
    // A color of -1 asks for the theme's toolbar color, and the tint becomes its contrast color.
    // If the attribute does not resolve (id 0), the previous tintColor is kept.
    if (color == -1) {
      int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (id != 0) {
        tintColor = ThemeUtils.getContrastColor(ThemeUtils.resolveColor(this, id));
      }
    } else {
      tintColor = color;
    }

    ImageView view = (ImageView) findViewById(R.id.play);

    if (view != null) {
      // SRC_IN keeps the icon's shape and replaces its pixels with the tint.
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.pause);

    if (view != null) {
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView) findViewById(R.id.time_current);

    if (tv != null) {
      tv.setTextColor(tintColor);
    }

    tv = (TextView) findViewById(R.id.status_text);

    if (tv != null) {
      tv.setTextColor(tintColor);
    }

    tv = (TextView) findViewById(R.id.time_total);

    if (tv != null) {
      tv.setTextColor(tintColor);
    }

    tv = (TextView) findViewById(R.id.track_text);

    if (tv != null) {
      tv.setTextColor(tintColor);
    }

    tv = (TextView) findViewById(R.id.date_text);

    if (tv != null) {
      tv.setTextColor(tintColor);
    }
  }
  private void startAudioService(Intent intent) {
    // startService delivers the PLAY intent to the service. Binding is requested only when no
    // connection exists; an already bound service just gets the seek bar refreshed.
    startService(intent);

    if (!audioServiceConnected) {
      audioBindPending = true;
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    } else {
      setupSeekBar();
    }
  }
  /**
   * Adds the entry only if its id is not already in the menu, so repeated calls do not create
   * duplicates. Every entry uses order 0, so entries appear in the order they were added.
   */
  private static void addMenuItem(ContextMenu menu, int id, int textId) {
    MenuItem item = menu.findItem(id);

    if (item == null) {
      item = menu.add(Menu.NONE, id, 0, textId);
    }
  }
  private void updateStatusText(CacheItem.CacheState state) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }

    if (statusText != null) {
      // STOPPED and READY clear the status line; every other state shows its own label.
      if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
        statusText.setText("");
      } else {
        statusText.setText(state.getLabel(this));
      }
    }
  }
  private void startPlayback(PlayMode mode) {
    // Does nothing without a playlist or with an index the playlist rejects.
    if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
      return;
    }

    if (audioService != null) {
      // The service gets this playlist and a playback request before any intent is sent, so the
      // TRACK_INDEX in the intent refers to this playlist.
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setPlaybackRequested(true);
    }

    AudioItem item = playlist.getItem(trackIndex);

    if (item == null) {
      return;
    }

    if (item.isLocal() || item.isResource()) {
      // Played directly without the cache
      Intent intent = new Intent("cloud.torviria.mohamedkastali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      // The PLAY intent carries the track index, player type 2 and SEEK_TO. SEEK_TO is the seek
      // bar position in milliseconds, so playback resumes where the bar stands.
      intent.putExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
      int position = getSeekPosition();
      intent.putExtra("cloud.torviria.mohamedkastali.extra.SEEK_TO", position);

      if (audioCacheService != null) {
        // The start position is saved to the cache as well, so it survives if the screen is
        // recreated before playback reports its position.
        audioCacheService.setProgress(item.uri, position);
      }

      updateStatusText(CacheItem.CacheState.PLAYING);
      startAudioService(intent);
      return;
    }

    // Only remote, non-live items go past this point. Live streams and anything that is neither
    // local, resource nor remote are ignored.
    if (item.isLiveStream() || !item.isRemote()) {
      return;
    }

    // Every remaining path needs the cache, to check for a cached copy or to download.
    if (audioCacheService == null) {
      Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      return;
    }

    if (audioCacheService.hasFile(item.uri)) {
      // Play the cached copy
      Intent intent = new Intent("cloud.torviria.mohamedkastali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
      int position = getSeekPosition();
      intent.putExtra("cloud.torviria.mohamedkastali.extra.SEEK_TO", position);
      audioCacheService.setProgress(item.uri, position);
      // Shows STREAMING only when the service is already streaming this same URI; otherwise
      // PLAYING.
      updateStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
          && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
      startAudioService(intent);
      return;
    }

    // Stream mode plays from the network without downloading.
    if (mode == PlayMode.STREAM) {
      Intent intent = new Intent("cloud.torviria.mohamedkastali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
      int position = getSeekPosition();
      intent.putExtra("cloud.torviria.mohamedkastali.extra.SEEK_TO", position);
      audioCacheService.setProgress(item.uri, position);
      // Shows PLAYING if the service already plays this URI from the cache; otherwise STREAMING.
      updateStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
          && audioService.isPlayingFromCache()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
      startAudioService(intent);
      return;
    }

    // Any mode other than STREAM downloads first. If canDownload refuses, for example because the
    // item is already QUEUED or DOWNLOADING, nothing happens.
    if (canDownload(item.uri)) {
      // Download first, then play
      String uri = item.uri;

      if ((uri != null) && (uri.length() > 0)) {
        if (StorageUtils.isExternalStorageAvailable()) {
          // The seek position is stored before the download starts, so playback after the download
          // can resume from it.
          audioCacheService.setProgress(item.uri, getSeekPosition());

          // Passes true where the plain Download entry passes false, in line with the AUTOPLAY
          // extra its intent fallback sends. A false return shows an error toast.
          if (!audioCacheService.download(uri, true)) {
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  /**
   * Play and pause are never visible together. The container's click is routed to pause while
   * playing and to play otherwise, so a tap anywhere on it toggles playback.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }

    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }
  /**
   * Refuses when the cache is unbound, and for an item that is QUEUED, DOWNLOADING, DOWNLOADED or
   * PLAYING. Any other state, such as NONE or CANCELLED, allows a download.
   */
  private boolean canDownload(String uri) {
    boolean forDownload = true;

    if (audioCacheService == null) {
      forDownload = false;
    } else {
      CacheItem.CacheState status = audioCacheService.getState(uri);

      if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)
          || (status == CacheItem.CacheState.DOWNLOADED)
          || (status == CacheItem.CacheState.PLAYING)) {
        forDownload = false;
      }
    }

    return forDownload;
  }
  /**
   * Shows the episode at index. If there is no playlist or no item at that index, nothing changes,
   * including trackIndex. After the text fields it refreshes status, download progress, saved
   * position, duration, menus and playback state, so calling it is the single way to switch
   * episodes.
   */
  private void loadTrack(int index) {
    if (playlist == null) {
      return;
    }

    AudioItem item = playlist.getItem(index);

    if (item == null) {
      return;
    }

    trackIndex = index;

    String title = item.title;
    String description = item.description;
    String date = "";

    if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
      // A parseable date is shown relative to now, abbreviated to the minute, for example "3 days
      // ago". An unparseable date is shown as raw text.
      Date parsedDate = DateParser.parse(item.pubDate);
      Date now = new Date();

      if (parsedDate != null) {
        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      } else {
        date = item.pubDate;
      }
    }

    TextView tv = (TextView) findViewById(R.id.title_text);

    if (tv != null) {
      tv.setText(title);
    }

    tv = (TextView) findViewById(R.id.track_text);

    if ((trackIndex != -1) && (playlist != null)) {
      // The index is shown one-based. Index 0 in a playlist of 12 passes 1 and 12 to the x_of_y
      // string.
      String track =
          getString(R.string.x_of_y, trackIndex + 1, playlist.size());

      if (tv != null) {
        tv.setText(track);
        tv.setVisibility(View.VISIBLE);
      }
    } else {
      if (tv != null) {
        tv.setVisibility(View.GONE);
      }
    }

    tv = (TextView) findViewById(R.id.date_text);

    if ((date != null) && (date.length() > 0)) {
      if (tv != null) {
        tv.setText(date);
        tv.setVisibility(View.VISIBLE);
      }
    } else {
      if (tv != null) {
        tv.setVisibility(View.GONE);
      }
    }

    tv = (TextView) findViewById(R.id.description_text);

    if (tv != null) {
      // Only null is replaced with the no_description text; an empty description is shown as is.
      tv.setText((description == null) ? getString(R.string.no_description)
          : description);
    }

    // Author not supported
    TextView heading = (TextView) findViewById(R.id.artist_heading);
    View line = findViewById(R.id.artist_line);
    tv = (TextView) findViewById(R.id.artist_text);

    String author = "";

    // Author is fixed to an empty string, so this branch is skipped and the heading, line and text
    // for the artist are always hidden.
    if (author.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }

      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }

      if (tv != null) {
        tv.setText(author);
        tv.setVisibility(View.VISIBLE);
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }

      if (line != null) {
        line.setVisibility(View.GONE);
      }

      if (tv != null) {
        tv.setVisibility(View.GONE);
      }
    }

    updateStatusFor(item.uri);

    boolean isDownloading = (getCacheStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);

    // The download progress bar stays visible while a download is running, so
    // FileDownloaderReceiver can keep updating it.
    if (!isDownloading) {
      hideDownloadProgress();
    }

    restoreProgress(item.uri);

    if (item.durationSeconds > 0) {
      // Duration is in seconds and the seek bar works in milliseconds. An item of 125 seconds gets
      // a max of 125000, which matches the positions the service reports.
      setTotalTimeText(TimeFormatter.formatSeconds(item.durationSeconds));

      if (getSeekBar() != null) {
        seekBar.setMax(item.durationSeconds * 1000);
      }
    }

    updateMenuVisibility();
    updateDownloadMenu();
    // Runs after the menus, so the buttons, seek bar and status reflect what the service is doing
    // right now.
    syncWithService();

    getActivityTitleForAnalytics();
    String screenName = "Podcast (" + AppUtils.getActivityName(this, activityId) + ")";
  }
  /**
   * True when the service holds this playlist, whatever track it is on.
   */
  private boolean isPlaylistActive() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  /**
   * Checks DOWNLOADING only, not QUEUED. updateDownloadMenu uses it for the cancel item, while
   * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
   */
  private boolean isDownloading(String uri) {
    boolean downloading = false;

    if (audioCacheService != null) {
      downloading = (audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING);
    }

    return downloading;
  }
  /**
   * Compares the playlist's own current index with the shown track and does not consult the
   * service.
   */
  private boolean isCurrentTrack() {
    return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
  }
  private boolean isQueuedOrDownloading(String uri) {
    boolean result = false;

    if (audioCacheService != null) {
      CacheItem.CacheState status = audioCacheService.getState(uri);

      if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
        result = true;
      }
    }

    return result;
  }
  /**
   * Means the service is positioned on this playlist and track; it says nothing about whether
   * audio is actually playing.
   */
  private boolean isPlayingCurrentTrack() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
        && (audioService.currentTrackIndex == trackIndex);
  }
  /**
   * Null or empty URIs never match, so broadcasts without a file are ignored.
   */
  private boolean isCurrentFile(String uri) {
    return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri());
  }
  private CacheItem.CacheState getCacheStatus(String uri) {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;

    if (audioCacheService != null) {
      status = audioCacheService.getState(uri);
    }

    return status;
  }
  private void pausePlayback() {
    // Pausing applies only when the service is on this playlist and track; otherwise nothing
    // happens.
    if (!((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
        && (audioService.currentTrackIndex == trackIndex))) {
      return;
    }

    if (audioCacheService != null) {
      // The cache is marked PAUSED before the PAUSE intent is sent, so the stored state is updated
      // even before the service broadcasts its new state.
      audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
    }

    Intent intent = new Intent("cloud.torviria.mohamedkastali.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    startService(intent);
  }
  /**
   * The seek bar's progress in milliseconds, or 0 when the bar is missing.
   */
  private int getSeekPosition() {
    int position = 0;

    if (getSeekBar() != null) {
      position = seekBar.getProgress();
    }

    return position;
  }
  /**
   * Writes free text such as buffering or error messages, while updateStatusText maps cache states
   * to labels.
   */
  private void showStatus(String status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }

    if (statusText != null) {
      statusText.setText(status);
    }
  }
  private String getCurrentUri() {
    // Empty when nothing is loaded. Receivers compare against it only after checking that their
    // own URI is non-empty, so an empty URI never matches.
    String uri = "";

    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);

      if (item != null) {
        uri = item.uri;
      }
    }

    return uri;
  }
  private void updateStatusFor(String uri) {
    if (audioCacheService != null) {
      updateStatusText(audioCacheService.getState(uri));
    }
  }
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }
  /**
   * Only positive saved positions are applied. A saved 0 leaves the bar as it is.
   */
  private void restoreProgress(String uri) {
    if (audioCacheService != null) {
      int pos = audioCacheService.getProgress(uri);

      if ((pos > 0) && (getSeekBar() != null)) {
        seekBar.setProgress(pos);
        setCurrentTimeText(TimeFormatter.formatMillis(pos));
      }
    }
  }
  private void updateMenuVisibility() {
    // Is there an active playlist?
    if (gotoCurrentTrackItem != null) {
      boolean oldState = gotoCurrentTrackItem.isVisible();
      // Go-to-current is offered only when a track is shown, the service holds this playlist, and
      // the playlist's current track is a different one. The menu is invalidated only when
      // visibility actually flips.
      boolean newState = ((audioService != null) && (trackIndex != -1)
          && isPlaylistActive() && !isCurrentTrack());

      if (oldState != newState) {
        gotoCurrentTrackItem.setVisible(newState);
        supportInvalidateOptionsMenu();
      }
    }
  }
  private void setTotalTimeText(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }
  /**
   * Download-related items need a bound cache service and a playlist; download and cancel also a
   * downloadable episode without a cached file, delete a cached file. With no cache service or no
   * playlist, all three are hidden.
   * Invalidation happens once, and only if something changed.
   */
  private void updateDownloadMenu() {
    if ((audioCacheService != null) && (playlist != null)) {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      // For example, a remote episode with no cached file gives show = true; once the file is
      // cached, download and cancel both hide and delete appears.
      boolean show = (item != null) && item.isRemote() && !audioCacheService.hasFile(uri);
      boolean needRefresh = false;

      if (downloadItem != null) {
        boolean oldState = downloadItem.isVisible();
        boolean newState = (show && canDownload(uri));

        if (oldState != newState) {
          downloadItem.setVisible(newState);
          needRefresh = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean oldState = cancelDownloadItem.isVisible();
        // Only an active download counts here, so a merely queued item does not show cancel in
        // this pass.
        boolean newState = (show && isDownloading(uri));

        if (oldState != newState) {
          cancelDownloadItem.setVisible(newState);
          needRefresh = true;
        }
      }

      if (deleteItem != null) {
        boolean oldState = deleteItem.isVisible();
        // Delete depends only on a cached file, not on show, so it also appears for cached items.
        boolean newState = audioCacheService.hasFile(getCurrentUri());

        if (oldState != newState) {
          deleteItem.setVisible(newState);
          needRefresh = true;
        }
      }

      if (needRefresh) {
        supportInvalidateOptionsMenu();
      }
    } else {
      boolean needRefresh = false;

      if ((downloadItem != null) && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        needRefresh = true;
      }

      if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        needRefresh = true;
      }

      if ((deleteItem != null) && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        needRefresh = true;
      }

      if (needRefresh) {
        supportInvalidateOptionsMenu();
      }
    }
  }
  private void setCurrentTimeText(String time) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }
  /**
   * Mirrors the service's current state on screen. Playing refreshes the seek bar and uses the
   * cache state with PLAYING as fallback. Paused blinks and shows PAUSED. Stopped resets to 0:00.
   * Preparing shows buffering for a remote item without a cached copy and leaves the status line
   * as it is otherwise. Any other state changes only the buttons.
   */
  private void syncWithService() {
    if (audioService != null) {
      updatePlayPauseButtons(audioService.isPlaying());

      PlaybackState state = audioService.getPlaybackState();
      CacheItem.CacheState cacheState;

      if (state == PlaybackState.Playing) {
        setupSeekBar();
        stopBlinking();
        cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
      } else if (state == PlaybackState.Paused) {
        startBlinking();
        cacheState = CacheItem.CacheState.PAUSED;
      } else if (state == PlaybackState.Stopped) {
        resetProgress();
        stopBlinking();
        cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
      } else if (state == PlaybackState.Preparing) {
        stopBlinking();

        if (playlist == null) {
          return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if ((item != null) && item.isRemote()) {
          if ((audioCacheService == null) || !audioCacheService.hasFile(item.uri)) {
            showStatus(getString(R.string.buffering));
          }
        }

        return;
      } else {
        return;
      }

      updateStatusText(cacheState);
    }
  }
  /**
   * Zeroes the bar and shows 0:00. It does not clear the position stored in the cache.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTimeText("0:00");
  }
  private void setupSeekBar() {
    // The view is looked up again each time instead of reusing the field, so the listener below
    // attaches to the current view.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if ((seekBar == null) || (audioService == null)) {
      return;
    }

    boolean isPlayingThisTrack =
        (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
            && (audioService.currentTrackIndex == trackIndex);

    // When the service is ready on this track, the bar's max becomes the service's duration in
    // milliseconds. For example, 180000 ms means dragging to 90000 seeks halfway. If the service
    // is playing, the per-second updater is started.
    if (audioService.isReady() && isPlayingThisTrack) {
      seekBar.setMax(audioService.getDuration());

      int position = audioService.getPosition();

      if (position > 0) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.formatMillis(position));
      } else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }

      int duration = audioService.getDuration();

      if (duration > 0) {
        setTotalTimeText(TimeFormatter.formatMillis(duration));
      } else {
        setTotalTimeText("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    } else {
      // Check for saved position
      AudioItem item = null;

      if (playlist != null) {
        item = playlist.getItem(trackIndex);
      }

      if ((audioCacheService != null) && (item != null)) {
        int position = audioCacheService.getProgress(item.uri);

        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatMillis(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      } else {
        // With no cache or item, only the bar is reset; the time text keeps its previous value.
        seekBar.setProgress(0);
      }
    }

    // Setup seek bar listener
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Only drags by the user act. The service seeks only if it is on this track, but the time
      // text and the cached position are updated in every case. That way a later Play passes the
      // dragged position as SEEK_TO.
      @Override
      public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if (fromUser && (audioService != null)) {
          boolean isPlayingThisTrack = (playlist != null)
              && playlist.isSamePlaylist(audioService.getPlaylist())
              && (audioService.currentTrackIndex == trackIndex);

          if (isPlayingThisTrack) {
            audioService.seekTo(progress);
          }

          setCurrentTimeText(TimeFormatter.formatMillis(progress));

          if (audioCacheService != null) {
            audioCacheService.setProgress(getCurrentUri(), progress);
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {}

      @Override
      public void onStopTrackingTouch(SeekBar bar) {}
    });

    // The pause button appears only when the service is both playing and on this track.
    boolean isPlaying = audioService.isPlaying() && isPlayingThisTrack;
    updatePlayPauseButtons(isPlaying);
  }
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }
  /**
   * Blinking can stop with the text hidden, so the text is made visible again. Without the time
   * view, the blinker is not stopped either.
   */
  private void stopBlinking() {
    if ((blinker != null) && (currentTimeText != null)) {
      blinker.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast26487_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  /**
   * Possible parent activities come from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity() {
    return true;
  }
  /**
   * Uses the shared static checker with the "material" argument.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }
  /**
   * Handles context menu entries on the play controls. Download and delete fall back to start
   * intents when the cache service is not bound. Cancel needs the bound service and does nothing
   * otherwise. Stop, rewind and pause act only when the service is on this playlist or track.
   * Unknown ids go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    Intent intent;

    switch (item.getItemId()) {
      case MENU_DELETE: {
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUri());
        } else {
          intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }

        break;
      }
      case MENU_CANCEL_DOWNLOAD: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }

        break;
      }
      case MENU_STOP: {
        if (isPlaylistActive()) {
          intent = new Intent("cloud.torviria.mohamedkastali.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }

        break;
      }
      case MENU_REWIND: {
        // Rewind seeks the service to 0 and clears the saved position of the playlist's current
        // item, which can differ from the shown episode. The bar is reset only when the shown
        // episode is the one in the service.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null) {
            if (playlist != null) {
              AudioItem currentItem = playlist.getCurrentItem();

              if (currentItem != null) {
                audioCacheService.setProgress(currentItem.uri, 0);
              }
            }
          }

          if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }

        break;
      }
      case MENU_PAUSE: {
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }

        break;
      }
      case MENU_PLAY: {
        startPlayback(playbackMode);
        getActivityTitleForAnalytics();
        break;
      }
      case MENU_STREAM: {
        startPlayback(PlayMode.STREAM);
        getActivityTitleForAnalytics();
        break;
      }
      case MENU_DOWNLOAD: {
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false);
        } else {
          intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", getCurrentUri());
          intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", false);
          startService(intent);
        }

        break;
      }
      case MENU_DOWNLOAD_AND_PLAY: {
        if (playlist == null) {
          // Missing playlist or item still counts as handled, with nothing started.
          return true;
        }

        AudioItem episode = playlist.getItem(trackIndex);

        if (episode == null) {
          return true;
        }

        // A fresh request code keeps this PendingIntent from being merged with ones created
        // earlier for other episodes.
        int requestCode = RequestCodeGenerator.nextRequestCode();
        PendingIntent playIntent = Podcast26487.createServicePendingIntent(this, playlist, trackIndex, episode.title, requestCode);

        if (audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentUri(), false, true, playIntent);
        } else {
          // The fallback intent carries AUTOPLAY true and the same PendingIntent, so the cache
          // service can start playback when the download completes.
          intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", getCurrentUri());
          intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", true);
          intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY_INTENT", playIntent);

          startService(intent);
        }

        getActivityTitleForAnalytics();
        break;
      }
      default: {
        handled = super.onContextItemSelected(item);
        break;
      }
    }

    return handled;
  }
  /**
   * Builds the controls and registers long-press menus. It restores the saved track, although
   * loading only happens here when a playlist is already set; onStart performs the normal load. It
   * then loads the banner and routes volume keys to the music stream.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast26487_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      // NO_ID keeps the ids from episode_controls, so lookups such as R.id.play and R.id.buttons
      // find the inflated views.
      stub.setInflatedId(View.NO_ID);

      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Registered for a context menu, so a long press on play, pause or the container opens
      // onCreateContextMenu.
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (activityId == -1) {
      activityId = AppUtils.getActivityId(this, "cloud.torviria.mohamedkastali.Podcast26487");
    }

    if (savedInstanceState != null) {
      // Bundle.getInt returns 0 when the key is missing, but onSaveInstanceState always writes
      // this key.
      trackIndex = savedInstanceState.getInt("Track");

      if ((playlist != null) && (trackIndex != -1)) {
        loadTrack(trackIndex);
      }
    }

    if ((playlist != null) && (trackIndex == -1)) {
      Intent intent = getIntent();

      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);

        playlist = Podcast26487_PlaylistManager.getCurrentPlaylist();
        loadTrack(index);
      }
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadBanner(this, adLayout);
    // Hardware volume keys adjust media volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // The theme-derived tint is applied before any toolbar swatch arrives.
    applyToolbarColor(-1); // Make sure that the color tints are correct
  }
  /**
   * Entries depend on the cache service and a playlist; without both, the menu has only its title.
   * A remote episode without a cached file offers download, cancel, stream, pause and stop as its
   * states allow. A cached or non-remote episode offers play, pause and stop. Rewind needs a
   * position above 0, and delete needs a cached file.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if ((audioCacheService != null) && (playlist != null)) {
      AudioItem item = playlist.getItem(trackIndex);
      boolean showItems =
          (item != null) && item.isRemote() && !audioCacheService.hasFile(getCurrentUri());

      if (showItems) {
        // Downloadable episode
        if (downloadsEnabled && canDownload(getCurrentUri())) {
          addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentUri())) {
          addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }

        boolean canStream = true;
        String uri = getCurrentUri();

        if (audioCacheService != null) {
          CacheItem.CacheState status = audioCacheService.getState(uri);

          // Streaming is not offered while the item is already streaming, downloading, downloaded,
          // playing or paused.
          if ((status == CacheItem.CacheState.STREAMING)
              || (status == CacheItem.CacheState.DOWNLOADING)
              || (status == CacheItem.CacheState.DOWNLOADED)
              || (status == CacheItem.CacheState.PLAYING)
              || (status == CacheItem.CacheState.PAUSED)) {
            canStream = false;
          }
        }

        if (canStream) {
          addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
        }

        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
          addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
        }

        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
        }
      } else {
        // Not downloadable or already cached
        if (audioService == null) {
          // Audio service not bound
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
          }
        } else {
          // Audio service bound
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
          }

          if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
          }

          if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
          }
        }
      }

      if ((seekBar != null) && (seekBar.getProgress() > 0)) {
        addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
      }

      if (audioCacheService.hasFile(getCurrentUri())) {
        addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // The items are kept so visibility can change later without another inflate.
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        // The share item is pinned to the toolbar with the share icon.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  @Override
  public void onDelayedAdLoad() {
    // A delayed ad load places the banner into the same layout used in onCreate.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }
  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  /**
   * setIntent makes later getIntent calls, including in onStart, see the new extras. The manager's
   * current playlist replaces the one held here, and a TRACK_INDEX other than -1 loads that
   * episode at once.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);

      Playlist current = Podcast26487_PlaylistManager.getCurrentPlaylist();

      if (current != null) {
        playlist = current;
      }

      int index = intent.getIntExtra("TRACK_INDEX", -1);

      if (index != -1) {
        loadTrack(index);
      }
    }
  }
  /**
   * Cases that only act return true directly. Preferences and share build an intent and fall
   * through to the startActivity call below the switch. Unknown ids go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;

    switch (item.getItemId()) {
      case R.id.cancel_download: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }

        return true;
      }
      case R.id.delete: {
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUri());
        } else {
          intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }

        return true;
      }
      case R.id.download: {
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false);
        } else {
          intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", getCurrentUri());
          intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", false);
          startService(intent);
        }

        return true;
      }
      case R.id.goto_current_track: {
        if (playlist != null) {
          // A current index of -1 means the playlist has no current track, so a toast is shown
          // instead of loading.
          int index = playlist.getCurrentIndex();

          if (index != -1) {
            loadTrack(index);
            return true;
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      case R.id.preferences: {
        intent = new Intent(this, PodcastPreferences.class);
        break;
      }
      case R.id.rewind: {
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null) {
            if (playlist != null) {
              AudioItem currentItem = playlist.getCurrentItem();

              if (currentItem != null) {
                audioCacheService.setProgress(currentItem.uri, 0);
              }
            }
          }

          if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }

        return true;
      }
      case R.id.share: {
        AudioItem itemInfo;
        String shareText = "";
        // The activity title is used for sharing only when there is no playlist; with a playlist
        // it is replaced by shareText.
        String theTitle = getTitle().toString();

        if (playlist != null) {
          itemInfo = playlist.getItem(trackIndex);

          if (itemInfo != null) {
            String title = itemInfo.title;
            String author = itemInfo.author;
            String coAuthor = itemInfo.subtitle;
            String pubDate = itemInfo.pubDate;
            boolean hasAuthor = (author != null) && (author.length() > 0);
            boolean hasCoAuthor = (coAuthor != null) && (coAuthor.length() > 0);
            boolean hasDate = (pubDate != null) && (pubDate.length() > 0);

            // With title T, author A, subtitle S, parsed date D and uri U, the text is "T (A, S,
            // D) U". Missing parts are skipped, so title, date and uri alone give "T (D) U". A
            // date that cannot be parsed is dropped. With that as the only part, the text is "T ()
            // U".
            if (hasAuthor || hasCoAuthor || hasDate) {
              title += " (";

              Date parsedDate;

              if (hasAuthor) {
                title += author;

                if (hasCoAuthor) {
                  title += ", " + coAuthor;
                }

                if (hasDate) {
                  parsedDate = DateParser.parse(pubDate);

                  if (parsedDate != null) {
                    String formattedDate =
                        DateUtils.formatDateTime(this, parsedDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    title += ", " + formattedDate;
                  }
                }
              } else if (hasCoAuthor) {
                title += coAuthor;

                if (hasDate) {
                  parsedDate = DateParser.parse(pubDate);

                  if (parsedDate != null) {
                    String formattedDate =
                        DateUtils.formatDateTime(this, parsedDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    title += ", " + formattedDate;
                  }
                }
              } else if (hasDate) {
                parsedDate = DateParser.parse(pubDate);

                if (parsedDate != null) {
                  String formattedDate =
                      DateUtils.formatDateTime(this, parsedDate.getTime(),
                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  title += formattedDate;
                }
              }

              title += ")";
            }

            title += " ";
            title += itemInfo.uri;
            shareText = title;
          }

          // When the item is missing, shareText is still empty and that empty text is what gets
          // shared.
          theTitle = shareText;
        }

        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
            getString(R.string.listening_to, theTitle));
        // The chooser has no title of its own.
        intent = Intent.createChooser(intent, null);
        break;
      }
      case R.id.stop: {
        if (isPlaylistActive()) {
          intent = new Intent("cloud.torviria.mohamedkastali.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }

        return true;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
     }

    // Reached only from preferences and share, the two cases that break out of the switch.
    startActivity(intent);

    return true;
  }
  @Override
  public void onPause() {
    super.onPause();
  }
  /**
   * Runs each time the options menu is shown, so visibility here overrides earlier updates.
   * Go-to-current needs the service on this playlist and a current track other than the shown one.
   * Download items also need downloadsEnabled. Here cancel counts queued items too.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Update goto to current menu item
    if (gotoCurrentTrackItem != null) {
      if ((playlist == null) || (audioService == null)) {
        gotoCurrentTrackItem.setVisible(false);
      } else {
        boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        gotoCurrentTrackItem.setVisible(activePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
      }
    }

    // Update download menu items
    if (!downloadsEnabled || (audioCacheService == null) || (playlist == null)) {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }

      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    } else {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean show = (item != null) && item.isRemote() && !audioCacheService.hasFile(uri);

      if (downloadItem != null) {
        downloadItem.setVisible(show && canDownload(uri));
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(show && isQueuedOrDownloading(uri));
      }

      if (deleteItem != null) {
        deleteItem.setVisible(audioCacheService.hasFile(getCurrentUri()));
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  public void onResume() {
    super.onResume();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the shown index so onCreate can read it back.
    outState.putInt("Track", trackIndex);
  }
  /**
   * Loads the manager's playlist if none is held. It reloads the shown track, or the intent's
   * TRACK_INDEX on first start, and reads the play mode preference. It then binds the audio
   * service and starts and binds the cache service. Finally it registers the three receivers and
   * shows the seek bar from saved progress until the services connect.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (playlist == null) {
      playlist = Podcast26487_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      int index;

      // A retained trackIndex wins over the intent, so returning to the screen keeps the episode
      // the user was on.
      if (trackIndex != -1) {
        index = trackIndex;
        loadTrack(index);
      } else {
        Intent intent = getIntent();

        if (intent != null) {
          index = intent.getIntExtra("TRACK_INDEX", -1);

          if (index != -1) {
            loadTrack(index);
          }
        }
      }
    }

    playbackMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!audioServiceConnected && !audioBindPending) {
      audioBindPending = true;

      // Binding alone does not start playback. The START action and player type 2 travel in the
      // bind intent.
      Intent audioIntent = new Intent("cloud.torviria.mohamedkastali.audio.action.START", null, getApplicationContext(), AudioService.class);
      audioIntent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    if (!cacheServiceConnected && !cacheBindPending) {
      cacheBindPending = true;

      Intent cacheIntent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is also started, so it keeps running on its own after onStop unbinds.
      // BIND_IMPORTANT raises its priority while bound.
      startService(cacheIntent);
      bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else if (cacheServiceConnected && (audioCacheService != null)) {
      // If the service is still bound from earlier, the cache files are reloaded, as on a fresh
      // connection.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast26487_cache.dat");
    }

    // Register broadcast receivers
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("cloud.torviria.mohamedkastali.broadcast.STATE_CHANGED");
      filter.addAction("cloud.torviria.mohamedkastali.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("cloud.torviria.mohamedkastali.broadcast.POSITION_CHANGED");
      filter.addAction("cloud.torviria.mohamedkastali.broadcast.TRACK_CHANGED");
      filter.addAction("cloud.torviria.mohamedkastali.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("cloud.torviria.mohamedkastali.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("cloud.torviria.mohamedkastali.FileDownloader.broadcast.PROGRESS");
      filter.addAction("cloud.torviria.mohamedkastali.FileDownloader.broadcast.CANCELLED");
      filter.addAction("cloud.torviria.mohamedkastali.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new FileDownloaderReceiver();

      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
      }
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.DELETED");
      filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.CANCELLED");
      filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR");
      filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.LOADED");
      filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();

      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
      }
    }

    // Services are usually not yet connected here, so this shows saved progress only.
    // onServiceConnected calls it again once the audio service is available.
    setupSeekBar();
  }
  @Override
  public void onStop() {
    super.onStop();

    // The cache is saved before unbinding, while audioCacheService still refers to the service.
    AudioCacheService.saveCache(this, audioCacheService);

    // The flags and references are cleared together, so onStart sees a clean state and binds
    // again.
    if (audioServiceConnected || audioBindPending) {
      unbindService(audioServiceConnection);
      audioServiceConnected = false;
      audioBindPending = false;
      audioService = null;
    }

    if (cacheServiceConnected || cacheBindPending) {
      unbindService(audioCacheServiceConnection);
      cacheServiceConnected = false;
      cacheBindPending = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Cached view references are dropped, so later lookups find the views afresh.
    statusText = null;
    seekBar = null;
  }
  @Override
  protected void onToolbarSwatchReady(int color, int tintColor) {
    // A color of -1 leaves the backgrounds unchanged. The tint still goes through
    // applyToolbarColor, where -1 means "derive from the theme".
    if (color != -1) {
      toolbarColor = color;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }

      layout = (LinearLayout) findViewById(R.id.episode_header);

      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(tintColor);
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }
  /**
   * Reacts to playback broadcasts. Position changes update the bar and stored progress for the
   * shown file only. State changes drive buttons, blinking and status, but only for this screen's
   * episode. Track changes load the new index. Errors show the error state while the service is
   * bound.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("cloud.torviria.mohamedkastali.broadcast.POSITION_CHANGED".equals(action)) {
        // Position changed
        String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILE");

        if (!isCurrentFile(uri)) {
          return;
        }

        int position = intent.getIntExtra("cloud.torviria.mohamedkastali.extra.SEEK_POSITION", 0);

        if (getSeekBar() != null) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatMillis(position));
        }

        if (audioCacheService != null) {
          audioCacheService.setProgress(uri, position);
        }
      } else if ("cloud.torviria.mohamedkastali.broadcast.STATE_CHANGED".equals(action)) {
        // Play state changed
        String state = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.STATE");
        int playerType = intent.getIntExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("cloud.torviria.mohamedkastali.extra.CURRENT_ITEM");

        // Each check must pass for the state to apply: player type 2, a playlist, an item in the
        // broadcast, this track being the playlist's current one, and the same item. Otherwise the
        // screen is reset to not playing.
        if ((playerType != 2) || (playlist == null) || (item == null)
            || (playlist.getCurrentIndex() != trackIndex) || !item.isSameItem(playlist.getCurrentItem())) {
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();

          return;
        }

        // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf throws
        // for any other name or for null.
        PlaybackState playbackState = PlaybackState.valueOf(state);
        updatePlayPauseButtons(playbackState == PlaybackState.Playing);

        if (playbackState == PlaybackState.Playing) {
          setupSeekBar();
          stopBlinking();

          String uri = getCurrentUri();
          CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
          updateStatusText(cacheState);
        } else if (playbackState == PlaybackState.Paused) {
          startBlinking();

          updateStatusText(CacheItem.CacheState.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
          resetProgress();
          stopBlinking();

          String uri = getCurrentUri();
          CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
          updateStatusText(cacheState);
        } else if (playbackState == PlaybackState.Preparing) {
          stopBlinking();

          if (playlist == null) {
            return;
          }

          AudioItem episode = playlist.getItem(trackIndex);

          if ((episode != null) && episode.isRemote()) {
            if ((audioCacheService == null) || !audioCacheService.hasFile(episode.uri)) {
              showStatus(getString(R.string.buffering));
            }
          }
        }

        // The go-to-current item is rechecked only when playback starts.
        if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
          updateMenuVisibility();
        }
      } else if ("cloud.torviria.mohamedkastali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Now playing text changed
      } else if ("cloud.torviria.mohamedkastali.broadcast.TRACK_CHANGED".equals(action)) {
        // Track changed
        int index = intent.getIntExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", -1);

        // Only a different index is loaded, so repeated broadcasts for the shown track do nothing.
        if (index != trackIndex) {
          loadTrack(index);
        }
      } else if ("cloud.torviria.mohamedkastali.broadcast.ERROR".equals(action)) {
        // Error
        if (audioService == null) {
          return;
        }

        updateStatusText(CacheItem.CacheState.ERROR);
      }
    }
  }
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      startPlayback(playbackMode);
      getActivityTitleForAnalytics();
    }
  }
  /**
   * Reacts to cache broadcasts, each filtered to the shown episode's URI, except LOADED, which is
   * filtered by the two cache file names loaded on connect. Downloaded, cancelled, error, deleted
   * and status-change events update the status text and download menu.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");

        if ((filename != null) && (filename.equals("audio_cache.dat")
            || filename.equals("Podcast26487_cache.dat"))) {
          updateDownloadMenu();
        }
      } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          if (uri.equals(getCurrentUri())) {
            updateDownloadMenu();
          }
        }
      } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
          || "cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          if (uri.equals(getCurrentUri())) {
            hideDownloadProgress();
            updateDownloadMenu();
            updateStatusText(CacheItem.CacheState.DOWNLOADED);

            // When the service is bound to this episode, its position is stored along with the
            // DOWNLOADED state. -1 marks "unbound or another episode", and then only the state is set.
            if ((audioCacheService != null) && (playlist != null)) {
              // audioService.getCurrentItem().uri is compared with the broadcast URI before the
              // service's position is taken.
              int position = (audioService != null && uri.equals(audioService.getCurrentItem().uri)) ? audioService.getPosition() : -1;

              if (position != -1) {
                audioCacheService
                    .setProgressAndState(uri, position, CacheItem.CacheState.DOWNLOADED);
              } else {
                audioCacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          if (uri.equals(getCurrentUri())) {
            showStatus(context.getString(R.string.status_deleted));

            // The "deleted" text stays for 4.5 seconds. After that, the status is rebuilt from
            // playback (playing or paused) or else from the cache state, and the menu is
            // refreshed.
            if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      updateStatusText(CacheItem.CacheState.PLAYING);
                    } else if (audioService.isPaused()) {
                      updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (audioCacheService != null) {
                      updateStatusText(audioCacheService.getState(getCurrentUri()));
                    }
                  } else if (audioCacheService != null) {
                    updateStatusText(audioCacheService.getState(getCurrentUri()));
                  }

                  updateDownloadMenu();
                }
              }, 4500L);
            }

            Toast.makeText(Podcast26487_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          if (uri.equals(getCurrentUri())) {
            updateStatusText(CacheItem.CacheState.CANCELLED);
            updateDownloadMenu();
          }
        }
      } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          if (uri.equals(getCurrentUri())) {
            String message = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE");

            if ((message != null) && (message.length() > 0)) {
              showStatus(context.getString(R.string.error_message, message));
            } else {
              updateStatusText(CacheItem.CacheState.ERROR);
            }

            updateDownloadMenu();
          }
        }
      } else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // This action names its file with the FILE extra, not FROM_URI. The STATUS extra must be
        // the name of a CacheState constant.
        String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILE");

        if ((uri != null) && (uri.length() > 0)) {
          if (uri.equals(getCurrentUri())) {
            String state = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.STATUS");

            if (state != null) {
              updateStatusText(CacheItem.CacheState.valueOf(state));
              updateDownloadMenu();
            }
          }
        }
      }
    }
  }
  /**
   * Reacts to raw downloader broadcasts for the shown URI. Progress updates the status text and
   * progress bar. Cancel and error hide the bar and refresh the download menu.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          if (uri.equals(getCurrentUri())) {
            long progress = intent.getLongExtra("cloud.torviria.mohamedkastali.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("cloud.torviria.mohamedkastali.extra.TOTAL_BYTES", 0);

            // With a known total, both values go through TimeFormatter.bytesToKb so the bar's max
            // and progress share one unit. The bar hides once progress reaches the total. An
            // unknown total (0) shows the byte count only.
            if (total > 0) {
              showStatus(TimeFormatter.formatProgress(context, progress, total,
                  context.getString(R.string.downloading_x_of_y_bytesize)));

              int progressKb = TimeFormatter.bytesToKb(progress);
              int totalKb = TimeFormatter.bytesToKb(total);

              if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }

              if (downloadProgress != null) {
                downloadProgress.setMax(totalKb);
                downloadProgress.setProgress(progressKb);
                // The bar stays visible while progressKb is below totalKb and hides once they are
                // equal, for example at the final progress broadcast.
                downloadProgress.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
              }
            } else {
              showStatus(TimeFormatter.formatBytesProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
            }

            updateDownloadMenu();
          }
        }
      } else if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          if (uri.equals(getCurrentUri())) {
            updateStatusText(CacheItem.CacheState.CANCELLED);
            hideDownloadProgress();
            updateDownloadMenu();
          }
        }
      } else if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          if (uri.equals(getCurrentUri())) {
            String message = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE");

            if ((message != null) && (message.length() > 0)) {
              // A non-empty message is shown through the error_message format; otherwise the
              // generic ERROR label is used.
              showStatus(context.getString(R.string.error_message, message));
            } else {
              updateStatusText(CacheItem.CacheState.ERROR);
            }

            hideDownloadProgress();
            updateDownloadMenu();
          }
        }
      }
    }
  }
}
