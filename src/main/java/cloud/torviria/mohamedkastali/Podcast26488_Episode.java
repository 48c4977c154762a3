/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, elapsed and
 * total time, a status line and download menu items, and sends the user's actions to the playback
 * service and the audio cache service. The playlist comes from Podcast26488_PlaylistManager, and
 * the episode shown is the field trackIndex, which showTrack sets from saved state, the
 * TRACK_INDEX intent extra, the menu or a TRACK_CHANGED broadcast. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds and unregisters
 * them, so the service references are only usable between those two calls. Most refresh methods
 * compare the service's playlist and current track index with this screen's playlist and
 * trackIndex. Only when both match do they show live position and pause state; otherwise they fall
 * back to the progress stored in the cache for the episode's uri.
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

import cloud.torviria.mohamedkastali.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode. Actions are offered both in the options menu and in a
 * context menu on the play, pause and buttons views, and several actions (download, delete,
 * rewind, stop) run the same steps from either menu.
 */
public class Podcast26488_Episode extends AndromoActivity {
	/**
	 * Stays -1 until onCreate looks it up with AppUtils.getActivityId; it is only looked up while
	 * still -1.
	 */
	int podcastId = -1;
  
	/**
	 * Index into playlist of the episode on screen, or -1 before showTrack has accepted an index
	 * whose item exists. Every uri lookup (getCurrentUri) and every "is the service on this
	 * episode" test is keyed on it, and it is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	/**
	 * When true the share item is forced into the toolbar with its icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareEnabled = true;
	/**
	 * Mode used by the play button and by context item 15; onStart replaces it with the user's
	 * default from PodcastPreferences, while context item 14 always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	/**
	 * Set only after onServiceConnected obtains a non-null service; onStop clears it together with
	 * audioServiceBinding.
	 */
	private boolean audioServiceConnected;
	/**
	 * Set as soon as bindService is requested, so onStart does not bind a second time while a
	 * connection is still pending; onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBinding;

	/**
	 * Unlike the audio flag, this becomes true in onServiceConnected even when the binder yields
	 * no service, which also stops onStart from binding again.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver fileDownloadReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Flipped on every blink tick; the value decides whether the next tick shows or hides the
	 * elapsed time.
	 */
	private boolean statusBlinkVisible;
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * Static switch that gates all download menu items in both menus.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Main-thread handler used to restore the status line some seconds after a file was deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * ARGB colour for icons and texts, white with alpha 0xdf until applyTint sets a theme or
	 * swatch colour.
	 */
	private int tintColor = 0xdfffffff;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * One listener instance each is shared by the play button, the pause button and the buttons
	 * container, so updatePlayButtons can swap the container's listener without allocating.
	 */
	private Podcast26488_Episode.PlayClickListener playClickListener = new Podcast26488_Episode.PlayClickListener();
	private Podcast26488_Episode.PauseClickListener pauseClickListener = new Podcast26488_Episode.PauseClickListener();
  
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// When the reference yields no service the callback stops here, leaving
			// audioServiceConnected false, so the other code keeps treating the service as absent.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioServiceConnected = true;
			// Refreshes the seek bar straight away, now that position and duration can be read
			// from the service.
			updateSeekBar();
			// With a playlist already on screen, this decides whose playlist wins: if the service
			// holds the same playlist, its instance is adopted so the current index is shared; if
			// it holds another one that is not preparing, playing or paused, or holds none or an
			// empty one, this screen's playlist is handed over with player type 2. A different
			// playlist that is still active is left alone.
			if (playlist != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Podcast26488_Episode.this.playlist.isSamePlaylist(playlist)) {
						Podcast26488_Episode.this.playlist = playlist;
					} else if (playlist.playbackState != AudioService.PlaybackState.Preparing && playlist.playbackState != AudioService.PlaybackState.Playing && playlist.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(Podcast26488_Episode.this.playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(Podcast26488_Episode.this.playlist);
					audioService.playerType = 2;
				}
				// Forces onPrepareOptionsMenu to run again, since the goto item's visibility
				// depends on the service that has just become available.
				supportInvalidateOptionsMenu();
				// If the service is paused on the very episode shown, the elapsed time starts
				// blinking again, as it does after a Paused broadcast.
				if (audioService != null && Podcast26488_Episode.this.playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = Podcast26488_Episode.this.playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist only if
				// the service plays for player type 2 and the playlist was created for this
				// activity, by exact class name or by suffix; the service's current track is then
				// shown.
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityName = Podcast26488_Episode.this.getClass().getName();
					if (activityName.equals(playlist.activityClassName) || activityName.contains(playlist.activityClassSuffix)) {
						Podcast26488_Episode.this.playlist = playlist;
						showTrack(Podcast26488_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Both fields are cleared so no later code calls into a service that has gone away.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Bound state is recorded before the null check, so a connection that yields no
			// service still counts as bound.
			Podcast26488_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Podcast26488_Episode.this.cacheServiceBound = true;
			if (Podcast26488_Episode.this.cacheService != null) {
				// The cache service is pointed at "audio_cache.dat" and then
				// "Podcast26488_cache.dat" is merged into it; onStart repeats the same pair when
				// it is already bound, and the LOADED broadcast for either name refreshes the
				// download menu.
				Podcast26488_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
				Podcast26488_Episode.this.cacheService.loadAndMerge("Podcast26488_cache.dat");
				if (Podcast26488_Episode.this.playlist != null) {
					AudioItem item = Podcast26488_Episode.this.playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						// True only when the audio service exists, holds the same playlist and
						// sits on trackIndex; in that case the seek bar already follows the
						// service, so the stored progress is applied only when this is false.
						boolean onThisTrack = audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex ? false : true;
						if (!onThisTrack) {
							restoreSeekProgress(item.uri);
						}
					}
					// Download, cancel and delete visibility depend on cache state, which can only
					// be read now that the cache service is present.
					updateDownloadMenu();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	// Toggles the elapsed time on each tick so it blinks while paused.
	private BlinkHandler statusBlinker = new BlinkHandler(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag is flipped after being applied; it starts false, so the first tick
				// hides the text and the second shows it again.
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while audio plays and copies the position into the seek bar.
	 * It is started from updateSeekBar and posts itself again only while isPlaying, so after a
	 * pause it runs one last time and stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// Without this check, the position of another episode or playlist that the service
				// is playing would be written into this episode's seek bar; the loop still goes on
				// while the service plays anything.
				boolean onThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex ? true : false;
				if (onThisTrack) {
					int position = audioService.getPosition();
					// A position of 0 or less is shown as 0:00 instead of being formatted.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Adds a context item only if its id is not in the menu yet, so a branch that repeats an id
	 * cannot add it twice; all items use group 0 and order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}
	/**
	 * A value of -1 means no swatch text colour: the tint is then derived as the contrast colour
	 * of the toolbar theme attribute, and if that attribute cannot be resolved the previous
	 * tintColor stays. The result is applied to both button icons with SRC_IN, which keeps the
	 * icon shapes and replaces their colour, and to five text views.
	 */
	private void applyTint(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				tintColor = ThemeUtils.getContrastColor(ThemeUtils.resolveColor(this, attrId));
			}
		} else {
			tintColor = swatchTextColor;
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(tintColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26488_activity_title);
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
	 * Looks the seek bar up lazily, because onStop clears the field and it must be found again
	 * afterwards.
	 */
	private SeekBar getSeekBar() {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Names of the activity classes that count as parents of this screen, read from a string array
    // resource.
    return Podcast26488_Episode.this.getResources().getStringArray(R.array.activity_000_classes);
  }

	/**
	 * An empty uri is rejected first because getCurrentUri returns "" when there is no playlist or
	 * item, and an empty broadcast value would otherwise match that fallback.
	 */
	private boolean isCurrentFile(String uri) {
    if (uri == null) {
      return false;
    }
    if (uri.length() <= 0) {
      return false;
    }
    if (uri.equals(getCurrentUri())) {
      return true;
    }
    return false;
  }

  /**
   * Returns "" without a playlist or when trackIndex has no item; otherwise the item's uri as
   * stored.
   */
  private String getCurrentUri() {
    String result = "";
    if (playlist == null) {
      return result;
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item == null) {
      return result;
    }
    return item.uri;
  }

  /**
   * Without the cache service every uri reads as NONE.
   */
  private CacheState getCacheStatus(String uri) {

    if (cacheService == null) {
      return CacheState.NONE;
    }
    return cacheService.getState(uri);
  }

  private boolean isDownloading(String uri) {

    if (cacheService == null) {
      return false;
    }
    return cacheService.getState(uri) == CacheState.DOWNLOADING;
  }

  /**
   * The cache state wins unless it is NONE, in which case the given default is returned. Example:
   * the service plays a DOWNLOADED file, so the label shows DOWNLOADED rather than PLAYING; for a
   * uri unknown to the cache the default PLAYING is shown.
   */
  private CacheState resolveCacheStatus(String uri, CacheState defaultCacheState) {

    CacheState cacheState = CacheState.NONE;
    if (cacheService != null) {
      cacheState = cacheService.getState(uri);
    }
    if (cacheState != CacheState.NONE) {
      defaultCacheState = cacheState;
    }
    return defaultCacheState;
  }

  /**
   * True for QUEUED or DOWNLOADING; the context menu and onPrepareOptionsMenu use it for the
   * cancel item, while updateDownloadMenu only checks DOWNLOADING.
   */
  private boolean isQueuedOrDownloading(String uri) {
    
    if (cacheService == null) {
      return false;
    }
    CacheState cacheState = cacheService.getState(uri);
    boolean result;
    if ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING)) {
      result = true;
    } else {
      result = false;
    }
    return result;
  }

  /**
   * True when the service holds this playlist, whichever track it is on.
   */
  private boolean isPlaylistActive() {

    boolean result;
    if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()))) {
      result = false;
    } else {
      result = true;
    }
    return result;
  }

  /**
   * Compares only the playlist's own current index with trackIndex and does not look at the
   * service.
   */
  private boolean isCurrentTrack() {
    if ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)) {
      return false;
    }
    return true;
  }

  /**
   * True whenever the service holds this playlist and is positioned on this episode, whether
   * playing, paused or stopped; callers test isPlaying or isPaused separately.
   */
  private boolean isCurrentTrackPlaying() {
    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
      return true;
    }
    return false;
  }

  /**
   * A download is offered only with a bound cache service and when the uri is not QUEUED,
   * DOWNLOADING, DOWNLOADED or PLAYING; any other state, such as NONE or STREAMING, allows it.
   */
  private boolean canDownload(String uri) {
    if (cacheService == null) {
      return false;
    }
    CacheState cacheState = cacheService.getState(uri);
    if (cacheState == CacheState.QUEUED)
    {
      return false;
    }
    if (cacheState == CacheState.DOWNLOADING)
    {
      return false;
    }
    if (cacheState == CacheState.DOWNLOADED)
    {
      return false;
    }
    if (cacheState == CacheState.PLAYING)
    {
      return false;
    }
    return true;
  }

  @Override
  public void onBackPressed()
  {
    // The activity is finished before the default back handling runs.
    finish();
    super.onBackPressed();
  }

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. Cases 14 and 15 break out of the
	 * switch to the shared ending, and every other handled case returns true itself.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {
		// Download and play: a play PendingIntent for this episode is built with a fresh request
		// code, so it is not merged with an earlier one, and handed to the cache service to fire
		// once the download finishes. Without a bound service the same request is sent as a
		// DOWNLOAD intent with the AUTOPLAY extras.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					int requestCode = RequestCodeGenerator.nextRequestCode();
					PendingIntent pendingIntent = Podcast26488.createPlayPendingIntent(
							Podcast26488_Episode.this,
							playlist,
							trackIndex,
							audioItem.title,
							requestCode);
					if (cacheService != null) {
						cacheService.downloadFile(getCurrentUri(), false, true, pendingIntent);
						break;
					}
					intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", getCurrentUri());
					intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", true);
					intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
					break;
				}
			}
			// Reached also when there is no playlist or the track has no item, in which case
			// nothing is started.
			return true;
		// Download only: same as item 11 but with autoplay false and no PendingIntent.
		case 12:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false);
			} else {
				intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", getCurrentUri());
				intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Cancelling needs the bound service; with no binding nothing is sent.
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		// Streams regardless of the preferred mode, whereas item 15 uses playMode.
		case 14:
			playTrack(PlayMode.STREAM);
			break;
		case 15:
			playTrack(playMode);
			break;
		// Pause is only sent when the service is on this episode; see pausePlayback.
		case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		// Stop goes to the service as a STOP intent via startService, and only when the service
		// holds this playlist.
		case 17:
			if (isPlaylistActive()) {
				intent = new Intent("cloud.torviria.mohamedkastali.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Rewind seeks the service to 0 and clears the stored progress of the playlist's current
		// item, the one actually playing. The seek bar is reset only if that item is also the
		// episode shown.
		case 18:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Delete goes through the bound service, or otherwise as a DELETE intent that starts the
		// cache service.
		case 19:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			} else {
				intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the episode controls into the music_controls stub, wires the play, pause and
	 * buttons views to their click listeners and the shared context menu, resolves podcastId and
	 * the track to show, then loads the banner and applies the theme tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		ViewStub stub;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast26488_activity_title);
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated layout keep its own root id instead of being given the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityId(this, "cloud.torviria.mohamedkastali.Podcast26488");
		}
		if (savedInstanceState != null) {
			// Restores the index saved by onSaveInstanceState; onStart later shows it once a
			// playlist is known.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = (Podcast26488_PlaylistManager.getCurrentPlaylist());
				showTrack(trackIndex);
			}
		}
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys adjust the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyTint(-1);
	}

	/**
	 * Builds the context menu for the play, pause and buttons views from the current cache and
	 * playback state. The header is set before the early return, so without a cache service or
	 * playlist only the header and any items from the superclass appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if ((cacheService == null) || (playlist == null)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		// This branch covers a remote episode that is not cached: it offers download, cancel and
		// stream depending on cache state, and pause or stop when the service is on this episode;
		// a plain Play item is not added here.
		if ((item != null) && (item.isRemote()) && (!cacheService.hasFile(getCurrentUri()))) {
			if ((downloadEnabled) && (canDownload(getCurrentUri()))) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			String uri = getCurrentUri();
			boolean showStream = false;
			if (cacheService != null) {
				CacheState state = cacheService.getState(uri);
				// Stream is offered only when the uri is in none of the states STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, e.g. NONE or QUEUED.
				if ((state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING) && (state != CacheState.PAUSED)) {
					showStream = true;
				}
			}
			if (showStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered only when the seek bar is known and past 0; after onStop the field is
		// null until something looks it up again.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete is offered whenever a cached file exists for the uri, in every branch.
		if (cacheService.hasFile(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the options menu and keeps references to the goto, download, cancel and delete
	 * items, which onPrepareOptionsMenu, updateDownloadMenu and updateGotoItem later show or hide.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Passes the inflater and true to the superclass variant, which adds its own items to the
		// same menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called when the activity is reused for a new intent: the intent is stored so a later onStart
	 * reads its extras, the manager's current playlist replaces the old one if there is one, and a
	 * TRACK_INDEX other than -1 is shown, e.g. 3 switches the screen to the fourth episode if it
	 * exists.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);
			Playlist currentPlaylist = Podcast26488_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Options that open another screen (preferences, share) break out of the switch and reach the
	 * final startActivity; every other handled option returns on its own.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			} else {
				intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI",
						getCurrentUri());
				startService(intent);
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false);
			} else {
				intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY",
						false);
				startService(intent);
			}
			return true;
		// Jumps to the playlist's current track, with a toast when there is none (-1) or when
		// there is no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
					return true;
				}
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();

				return true;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		// Same rewind steps as context item 18.
		case R.id.rewind:
			if (isPlaylistActive()) {

				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

			}
			return true;
		// The share text starts as the window title and, when the episode exists, becomes its
		// title followed by the available author, subtitle and abbreviated date in parentheses,
		// comma-separated, and then the uri. Example: title T, author A, no subtitle and a
		// parsable date D give "T (A, D) U".
		case R.id.share:
			String shareText = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					shareText = audioItem.title;
					String author = audioItem.author;
					String subtitle = audioItem.subtitle;
					String isoDate = audioItem.pubDate;
					boolean hasAuthor = (author != null)
							&& (author.length() > 0);
					boolean hasSubtitle = (subtitle != null)
							&& (subtitle.length() > 0);
					boolean hasIsoDate = (isoDate != null)
							&& (isoDate.length() > 0);
					if ((hasAuthor) || (hasSubtitle) || (hasIsoDate)) {
						shareText = shareText + " (";
						if (hasAuthor) {
							shareText = shareText + author;
							if (hasSubtitle) {
								shareText = shareText + ", " + subtitle;
							}
							if (hasIsoDate) {
								Date parsedDate = DateParser.parse(isoDate);
								if (parsedDate != null) {
									shareText = shareText
											+ ", "
											+ DateUtils
													.formatDateTime(
															this,
															parsedDate
																	.getTime(),
															DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasSubtitle) {
							shareText = shareText + subtitle;
							if (hasIsoDate) {
								Date parsedDate = DateParser.parse(isoDate);
								if (parsedDate != null) {
									shareText = shareText
											+ ", "
											+ DateUtils
													.formatDateTime(
															this,
															parsedDate
																	.getTime(),
															DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasIsoDate) {
							Date parsedDate = DateParser.parse(isoDate);
							if (parsedDate != null) {
								shareText = shareText
										+ DateUtils
												.formatDateTime(
														this,
														parsedDate.getTime(),
														DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						shareText = shareText + ")";
					}
					shareText = shareText + " " + audioItem.uri;

				} else {
					// A playlist whose track has no item shares an empty text, while no playlist
					// at all keeps the window title.
					shareText = "";
				}

			}
			// A plain-text ACTION_SEND is wrapped in a system chooser with no title; the text is
			// inserted into the listening_to string resource.
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareText));
			intent = Intent.createChooser(intent, null);
			break;
		// Same stop action as context item 17.
		case R.id.stop:
			if (isPlaylistActive()) {


				intent = new Intent("cloud.torviria.mohamedkastali.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);


			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility just before the menu is shown. The goto item appears only when the
	 * service holds this playlist, it has a current track and that track is not the one shown:
	 * shown 2 and current 5 gives visible, current 2 gives hidden. The download items follow the
	 * same rules as updateDownloadMenu, except that cancel also shows for QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if ((playlist == null) || (audioService == null)) {
				gotoCurrentTrackItem.setVisible(false);
			} else {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem
						.setVisible((playlistActive)
								&& (currentTrack != -1)
								&& (currentTrack != trackIndex));
			}
		}
		if ((downloadEnabled) && (cacheService != null)
				&& (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean allowDownload = (currentItem != null)
					&& (currentItem.isRemote())
					&& (!cacheService.hasFile(uri));
			if (downloadItem != null) {
				downloadItem.setVisible((allowDownload)
						&& (canDownload(uri)));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible((allowDownload)
						&& (isQueuedOrDownloading(uri)));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.hasFile(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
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

	/**
	 * Saves the shown index under "Track", which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Picks the playlist and track to show, reads the default play mode, binds the audio and cache
	 * services, registers the three broadcast receivers and refreshes the seek bar. Service
	 * references and receivers are released in onStop, so each start acquires them again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast26488_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int trackIndex;
			// A trackIndex already set (saved state or an earlier start) takes precedence over the
			// intent extra, which is only consulted while it is still -1.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if ((!audioServiceConnected) && (!audioServiceBinding)) {
			audioServiceBinding = true;
			Intent intent = new Intent("cloud.torviria.mohamedkastali.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
			// The START action and player type 2 travel with the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if ((!cacheServiceBound) && (!cacheServiceBinding)) {
			cacheServiceBinding = true;
			Intent intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started before binding, so it keeps running as a started
			// service after onStop unbinds, and BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		} else if ((cacheServiceBound) && (cacheService != null)) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast26488_cache.dat");
		}

		// Receivers are registered only when their field is null; onStop clears the fields, so
		// each start registers exactly one of each.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.mohamedkastali.broadcast.STATE_CHANGED");
			filter.addAction("cloud.torviria.mohamedkastali.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.torviria.mohamedkastali.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.torviria.mohamedkastali.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.torviria.mohamedkastali.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (fileDownloadReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"cloud.torviria.mohamedkastali.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.mohamedkastali.FileDownloader.broadcast.PROGRESS");
			filter.addAction("cloud.torviria.mohamedkastali.FileDownloader.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.mohamedkastali.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null) {
				broadcastManager.registerReceiver(fileDownloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR");
			filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.LOADED");
			filter.addAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// Right after onStop the audio service is null, so this only takes effect when the service
		// was already connected; otherwise onServiceConnected calls it again.
		updateSeekBar();
	}

	/**
	 * The cache is saved first, while cacheService is still set; then each service is unbound only
	 * if a bind was requested, its fields are reset, all receivers are unregistered, and the
	 * status and seek bar views are forgotten so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.saveCache(this, cacheService);
		if (audioServiceConnected || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloadReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	/**
	 * Looks the download progress bar up lazily and hides it entirely, taking no layout space.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Checks with the shared helper whether a parent screen can be reached, passing
		// "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background of -1 means the swatch has no colour, so the controls and header keep their
	 * backgrounds; the tint is applied in either case, and a text colour of -1 makes applyTint
	 * fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int text) {
		if (background != -1) {
			toolbarColor = background;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeaderView = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderView != null) {
				episodeHeaderView.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(text);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Pauses only when the service is on this episode; the cache state is set to PAUSED first,
	 * then the PAUSE action is sent to the service through startService.
	 */
	private void pausePlayback() {
		if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (audioService.currentTrackIndex != trackIndex)) {
			return;
		}
		if (cacheService != null) {
			cacheService.setState(getCurrentUri(), CacheState.PAUSED);
		}
		Intent intent = new Intent("cloud.torviria.mohamedkastali.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Starts this episode according to its source and the given mode. The playlist is first handed
	 * to the service with player type 2 and playback requested. Local and resource items play
	 * directly; remote items that are not live streams play from the cached file if there is one,
	 * else stream in STREAM mode, or otherwise start a download that plays once complete.
	 */
	private void playTrack(PlayMode playMode) {
		if ((playlist == null) || (!playlist.hasItem(trackIndex))) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaybackRequested(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		if ((!audioItem.isLocal()) && (!audioItem.isResource())) {
			if ((!audioItem.isLiveStream()) && (audioItem.isRemote()))
			{
				if (cacheService != null) {
					if (cacheService.hasFile(audioItem.uri)) {
						Intent intent = new Intent("cloud.torviria.mohamedkastali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
						// Playback starts at the seek bar position, which holds the restored or
						// dragged progress in milliseconds; e.g. a bar at 90000 sends SEEK_TO
						// 90000, i.e. 1:30, and the same value is stored as the episode's
						// progress.
						int seekPosition = getSeekPosition();
						intent.putExtra("cloud.torviria.mohamedkastali.extra.SEEK_TO", seekPosition);
						cacheService.setProgress(audioItem.uri, seekPosition);
						// The label says STREAMING only if the service is already streaming this
						// same uri; otherwise PLAYING is shown for the cached file.
						boolean streaming = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming());
						setStatusForState(streaming ? CacheState.STREAMING : CacheState.PLAYING);
						startAndBind(intent);
					} else {
						if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("cloud.torviria.mohamedkastali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("cloud.torviria.mohamedkastali.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(audioItem.uri, seekPosition);
							// Conversely, STREAMING is shown unless the service is already playing
							// this uri from the cache.
							boolean fromCache = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingFromCache());
							setStatusForState(fromCache ? CacheState.PLAYING : CacheState.STREAMING);
							startAndBind(intent);
						} else {
							// In download mode nothing happens when the uri is already queued,
							// downloading, downloaded or playing.
							if (canDownload(audioItem.uri)) {
								String uri = audioItem.uri;
								if ((uri != null) && (uri.length() > 0)) {
									if (StorageUtils.isExternalStorageAvailable()) {
										cacheService.setProgress(audioItem.uri, getSeekPosition());
										// The true flag requests playback when the download
										// completes; a false result means the download could not
										// start and a toast tells the user.
										if (!cacheService.download(uri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				} else {
					// Remote episodes cannot be handled at all without the cache service.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Intent intent = new Intent("cloud.torviria.mohamedkastali.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("cloud.torviria.mohamedkastali.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.setProgress(audioItem.uri, seekPosition);
			}
			setStatusForState(CacheState.PLAYING);
			startAndBind(intent);
		}
	}

	/**
	 * Shows the start of the track: bar at 0 and 0:00, looking the bar up if needed.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Milliseconds, since the bar's maximum is set either from getDuration or as durationSeconds
	 * times 1000; 0 when no seek bar is found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Only a positive stored progress is applied; 0 leaves the bar as it was.
	 */
	private void restoreSeekProgress(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if ((progress > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Always looks the seek bar up again. When the service is ready and on this episode, the bar
	 * takes the live duration and position, the total time is shown and the once-a-second poller
	 * starts if playing; otherwise the bar shows the progress stored in the cache. It then
	 * installs the drag listener and sets the play or pause icon.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar == null) || (audioService == null)) {
			return;
		}
		boolean sameService = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);

		if ((audioService.isReady()) && (sameService)) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			// A duration of 0 or less, e.g. while the source length is unknown, is shown as 0:00.
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormatter.formatMillis(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

			if ((cacheService != null) && (audioItem != null)) {
				int progress = cacheService.getProgress(audioItem.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// With no cache service or item the bar goes to 0 but the elapsed text is left
				// unchanged.
				seekBar.setProgress(0);
			}
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// Only user drags are handled, so the poller's own setProgress calls do not seek
				// the service back.
				if ((fromTouch) && (audioService != null)) {
					boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);

					// A drag on an episode the service is not playing only updates the time text
					// and the stored progress, which then becomes the start position the next time
					// it plays.
					if (samePlaylist) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatMillis(progress));
					if (cacheService != null) {
						cacheService.setProgress(getCurrentUri(), progress);
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The pause icon shows only when the service is playing this very episode.
		boolean showPauseIcon = audioService.isPlaying() && (sameService);
		updatePlayButtons(showPauseIcon);
	}

	/**
	 * STOPPED and READY leave the status line empty; every other state shows its label.
	 */
	private void setStatusForState(CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((state == CacheState.STOPPED) || (state == CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Shows a free text message such as buffering, byte progress or an error instead of a state
	 * label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * The intent is always started, so the service keeps running beyond the binding. If not
	 * connected yet, binding triggers onServiceConnected, which refreshes the seek bar; if
	 * connected, the seek bar is refreshed directly.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private void startBlinking() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}

	/**
	 * Stopping also forces the elapsed time visible, so it is not left hidden halfway through a
	 * blink.
	 */
	private void stopBlinking() {
		if ((statusBlinker == null) || (currentTimeText == null)) {
			return;
		}
		statusBlinker.stop();
		currentTimeText.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows or hides the three download items and invalidates the menu only when a visibility
	 * really changed. Without cache service or playlist all three are hidden; otherwise download
	 * needs a remote, uncached item that canDownload allows, cancel needs a remote, uncached item
	 * that is DOWNLOADING, and delete needs a cached file. Example: while downloading, download
	 * hides and cancel shows.
	 */
	private void updateDownloadMenu() {
		boolean changed = false;
		if ((cacheService == null) || (playlist == null)) {
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				deleteItem.setVisible(false);
				changed = true;
			}
		} else {
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean allowDownload = (currentItem != null) && (currentItem.isRemote()) && (!cacheService.hasFile(uri));

			if (downloadItem != null) {
				boolean show = (allowDownload) && (canDownload(uri));
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean show = (allowDownload) && (isDownloading(uri));
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean show = cacheService.hasFile(getCurrentUri());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The goto item shows when the service holds this playlist and the playlist's current index
	 * differs from the shown trackIndex; the menu is invalidated only on a change.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean showGoto = gotoCurrentTrackItem.isVisible();
			boolean showGotoNew = (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack());
			if (showGoto != showGotoNew) {
				gotoCurrentTrackItem.setVisible(showGotoNew);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause and points the buttons container's click at the matching
	 * action, so a tap anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying) {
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
	 * Fills the whole screen for the given index. An index without an item, e.g. -1 from a missing
	 * extra, is ignored and trackIndex keeps its old value. After the texts it refreshes status,
	 * download progress, stored position, duration, goto and download items, and the play state.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		this.trackIndex = trackIndex;
		String title = audioItem.title;
		String description = audioItem.description;
		String date = audioItem.pubDate;
		String artist = "";
		if ((date != null) && (date.length() > 0)) {
			Date parsedDate = DateParser.parse(date);
			Date currentDate = new Date();
			if (parsedDate != null) {
				// A parsable date becomes an abbreviated relative span at minute resolution (for
				// example "3 days ago"); an unparsable one is shown as stored.
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = audioItem.pubDate;
			}
		}
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if ((this.trackIndex != -1) && (playlist != null)) {
			// The label is 1-based: index 0 in a playlist of 12 gives 1 and 12 for x_of_y.
			String trackLabel = getString(R.string.x_of_y, new Object[] { Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size()) });
			if (trackText != null) {
				trackText.setText(trackLabel);

				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
			if (dateText != null) {
				dateText.setText(date);

				dateText.setVisibility(View.VISIBLE);
			}
		} else if (dateText != null) {
			dateText.setVisibility(View.GONE);
		}
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
		}
		TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		// artist is always "", so the artist heading, line and text are hidden.
		if (artist.length() > 0) {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		updateStatusFor(audioItem.uri);
		// The download progress bar stays only while this uri is DOWNLOADING, since
		// FileDownloaderReceiver keeps updating it.
		if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreSeekProgress(audioItem.uri);
		// A known duration sets the total time and the bar's maximum in milliseconds, e.g. 125
		// seconds gives 2:05 and a maximum of 125000; with 0 both keep their old values until the
		// service reports a duration.
		if (audioItem.durationSeconds > 0) {
			setTotalTime(TimeFormatter.formatSeconds(audioItem.durationSeconds));
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.durationSeconds * 1000);
			}
		}
		updateGotoItem();
		updateDownloadMenu();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getActivityName(this,
				podcastId)).append(")");
	}

	/**
	 * Reads the service's current state and applies the same UI as a STATE_CHANGED broadcast:
	 * Playing refreshes the bar and shows the cache or PLAYING label, Paused blinks, Stopped
	 * resets the bar, Preparing shows buffering for remote uncached items. It only runs with a
	 * connected service.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		updatePlayButtons(audioService.isPlaying());
		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			String uri = getCurrentUri();
			setStatusForState(resolveCacheStatus(uri, CacheState.PLAYING));
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlinking();
			setStatusForState(CacheState.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			String uri = getCurrentUri();
			setStatusForState(resolveCacheStatus(uri, CacheState.STOPPED));
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem != null) && (audioItem.isRemote()) && ((cacheService == null) || (!cacheService.hasFile(audioItem.uri)))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private void updateStatusFor(String uri) {
		if (cacheService != null) {
			CacheState state = cacheService.getState(uri);
			setStatusForState(state);
		}
	}

	/**
	 * The play button uses the user's preferred play mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			Podcast26488_Episode.this.playTrack(Podcast26488_Episode.this.playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			Podcast26488_Episode.this.pausePlayback();
		}

		private PauseClickListener() {
		}
	}

	/**
	 * Follows playback broadcasts from the audio service: state changes, position updates, track
	 * changes and errors. Each kind is applied to the screen only when it concerns this episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.mohamedkastali.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.STATE");
				int playerType = intent.getIntExtra("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("cloud.torviria.mohamedkastali.extra.CURRENT_ITEM");
				// The state is applied only when the broadcast comes from player type 2, the
				// playlist's current index is the shown episode and the broadcast item matches
				// that playlist entry.
				boolean hasTrack = (playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameItem(playlist.getCurrentItem()));

				if (hasTrack) {
					// The STATE extra must be the exact name of a PlaybackState constant;
					// Enum.valueOf throws for any other name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;

					updatePlayButtons(isPlaying);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						String uri = getCurrentUri();
						setStatusForState(resolveCacheStatus(uri, CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusForState(CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						String uri = getCurrentUri();
						setStatusForState(resolveCacheStatus(uri, CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if ((audioItem != null) && (audioItem.isRemote()) && ((cacheService == null) || (!cacheService.hasFile(audioItem.uri)))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					playbackState = AudioService.PlaybackState.valueOf(state);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
				}
			} else if ("cloud.torviria.mohamedkastali.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions apply only to the uri shown; they move the bar and are stored in the
				// cache as the episode's progress, so the place is kept after leaving.
				String fileName = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILE");
				if (isCurrentFile(fileName)) {
					int position = intent.getIntExtra("cloud.torviria.mohamedkastali.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(fileName, position);
					}
				}
			} else if ("cloud.torviria.mohamedkastali.broadcast.TRACK_CHANGED".equals(action)) {

				// A track change for a different index switches the screen to it; showTrack
				// ignores -1 and indexes without an item.
				int trackIndex = intent.getIntExtra("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast26488_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if (("cloud.torviria.mohamedkastali.broadcast.ERROR".equals(action)) && (audioService != null)) {
				setStatusForState(CacheState.ERROR);
			}
		}
	}

	/**
	 * Follows download broadcasts (progress, cancellation, error) for the uri shown and ignores
	 * those for other uris.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					long progress = intent.getLongExtra("cloud.torviria.mohamedkastali.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("cloud.torviria.mohamedkastali.extra.TOTAL_BYTES", 0L);
					// With a known total, the message shows both sizes and the bar is scaled by
					// TimeFormatter.bytesToKb for both values, so max and progress share one unit;
					// e.g. 512 of 1024 keeps the bar visible and 1024 of 1024 hides it. A total of
					// 0 shows only the bytes received and leaves the bar untouched.
					if (total > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressKb = TimeFormatter.bytesToKb(progress);
						int totalKb = TimeFormatter.bytesToKb(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);

							downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytesProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenu();
				}
			} else if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					setStatusForState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			} else if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					String errorMessage = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE");
					// The service's error text is preferred; without one the generic ERROR label
					// is shown.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
					} else {
						setStatusForState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}

	/**
	 * Follows cache broadcasts: file loads, download start and finish, deletion, cancellation,
	 * errors and state changes. All but LOADED act only when the uri equals the one shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
				if (filename != null) {
					// Only loads of the two cache files that this screen selects refresh the menu.
					if ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast26488_cache.dat"))) {
						updateDownloadMenu();
					}
				}
			} else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					updateDownloadMenu();
				}
			} else if (("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("cloud.torviria.mohamedkastali.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					// A finished or already cached download hides the progress bar, switches the
					// items to delete and shows DOWNLOADED.
					hideDownloadProgress();
					updateDownloadMenu();
					setStatusForState(CacheState.DOWNLOADED);
					if ((uri != null) && (cacheService != null) && (playlist != null)) {
						// The playback position of this episode is stored together with the
						// DOWNLOADED state. A value of -1 marks that there is no audio service or it
						// holds another episode, and then only the state is set.
						int progress = -1;
						if (audioService != null && uri.equals(audioService.getCurrentItem().uri)) {
							progress = audioService.getPosition();
						}
						if (progress != -1) {
							cacheService.setProgressAndState(uri, progress, CacheState.DOWNLOADED);
						} else {
							cacheService.setState(uri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					// A deletion first shows a "deleted" message; 4.5 seconds later the status
					// returns to the play state or cache state and the menu is refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								// The delayed task checks for null services again because it may
								// run after onStop; with neither service it only refreshes the
								// menu.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusForState(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusForState(CacheState.PAUSED);
									} else if (cacheService != null) {
										setStatusForState(cacheService.getState(getCurrentUri()));
									}
								} else if (cacheService != null) {
									setStatusForState(cacheService.getState(getCurrentUri()));
								}
								updateDownloadMenu();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast26488_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					setStatusForState(CacheState.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					String errorMessage = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
					} else {
						setStatusForState(CacheState.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the uri in the FILE extra, not FROM_URI, and the STATUS
				// extra must be the exact name of a CacheState constant or valueOf throws.
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILE");
				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					String state = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.STATUS");
					if (state != null) {
						CacheState cacheState = CacheState.valueOf(state);
						setStatusForState(cacheState);
						updateDownloadMenu();
					}
				}
			}}
	}
}
