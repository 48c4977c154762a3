/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, caching, ringtone setting
 * and sharing for those episodes. The activity gets its playlist in one of two ways: it asks the
 * playlist-manager service to load a saved JSON playlist, or to expand one from resource arrays,
 * and takes the result from broadcasts; when the playlist is not expandable it builds the list
 * directly from the arrays. onStart binds the audio service and the cache service and registers
 * four local broadcast receivers; onStop undoes all of this, saves the playlist and cancels the
 * cache sync. Context-menu group ids select the action and item ids carry the row position.
 * Ringtone requests pass through a write-settings step and then a storage-permission step, with
 * the request parked in pendingPermissionType and pendingTrackPosition between steps. A background
 * CacheSyncTask brings cache keep flags and play states into line with the playlist and the
 * service's current item.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

// The list of podcast episodes

public class Podcast26488
	extends AndromoActivity
	implements View.OnClickListener,
			PodcastAdapter.EpisodeClickListener,
			PodcastAdapter.EpisodeContextMenuListener
{
	/**
	 * Maximum playlist age passed to the manager on load: 86400 × 1000 = 86,400,000 ms. onCreate
	 * passes 0 instead while a track-info dialog is showing or being fetched, and onRestart passes
	 * this value when the manager reports SAVED.
	 */
	private static final long autoRefreshMillisecs = 86400 * 1000L; // 24 hrs
	/**
	 * File the playlist manager reads and writes for load, expand and save requests. It is also
	 * carried by the load PendingIntent embedded in every play intent built by createPlayIntent.
	 */
	private static final String playlistFilename = "Podcast26488_playlist.json";
	/**
	 * Passed to the cache service's setCurrentFile on connect and again in onStart when already
	 * bound. A LOADED broadcast naming this file or the next one triggers a new cache sync.
	 */
	private static final String playlistCacheName = "audio_cache.dat";
	/**
	 * Passed to the cache service's loadAndMerge, always right after setCurrentFile with the
	 * shared cache name.
	 */
	private static final String playlistCacheName_Podcast26488NameToUse = "Podcast26488_cache.dat";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * parked ringtone request.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 50;

	/**
	 * Static switch read when building the context menu; when false, the download and
	 * download-and-play entries are left out.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker ();

	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and put back through
	 * setTrackTitle in onCreate, so the title survives recreation.
	 */
	private String			statusText;
	private AudioService	audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean			cacheBound;
	private boolean			cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Task from the most recent startCacheSync call; onStop cancels it through this reference and
	 * clears it.
	 */
	private CacheSyncTask	cacheSyncTask;
	private View			trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live view,
	 * postTrackInfo resets it to 0 for a new track, and onPrepareDialog scrolls back to it after
	 * layout.
	 */
	int						trackInfoScrollY;
	/**
	 * The trackInfo strings hold the track-info dialog's contents. setTrackInfo fills them and
	 * instance state carries them across recreation; onPrepareDialog hides any section whose
	 * string is null or empty.
	 */
	String					trackInfoTitle;
	String					trackInfoAlbum;
	String					trackInfoArtist;
	String					trackInfoYear;
	String					trackInfoShoutcast;
	String					trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
	 * pick a fetch task, and cleared when results post or the progress dialog is cancelled. It is
	 * also saved as a parcelable so a fetch restarts after recreation.
	 */
	AudioItem				pendingTrack;
	/**
	 * Running info task; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask			pendingTask;
	/**
	 * Compared with a live stream's URI in isNewHtml; when they are equal, onPrepareDialog skips
	 * the listener-stats fetch and posts empty stats instead. It is saved and restored with
	 * instance state.
	 */
	volatile String			lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager has to expand. It gates the
	 * load path in onCreate, saving in onStop and the reload in onRestart.
	 */
	private boolean			playlistExpandable;
	/**
	 * When set, track 0 starts once the service connects or the list refreshes; both places clear
	 * it after use. An autoPlayTrackIndex of 0 or more takes precedence over it.
	 */
	private boolean			playFirstOnConnect;
	private boolean			configRetained;
	protected RecyclerView	recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem		refreshMenuItem;
	/**
	 * Records that the refresh spinner is wanted before the refresh menu item exists;
	 * onCreateOptionsMenu shows the spinner once the item is found.
	 */
	private boolean			refreshSpinnerActive;
	/**
	 * Decides whether the refresh menu item is kept; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean			needsRefresh;
	/**
	 * True while the track-info dialog (id 2) is open. OK and cancel clear it, and it is saved so
	 * the dialog's state is known after recreation.
	 */
	boolean					showingTrackInfo;
	private Playlist		playlist;
	private AudioCacheController playlistLoader;
	private SeekBar			seekBar;
	private TextView		currentTimeView;
	private TextView		trackTitleView;
	private int				toolbarColor;
	/**
	 * -1 marks "not yet computed"; onCreate fills it from AppUtils on first creation.
	 */
	int						defaultColor = -1;
	/**
	 * -1 means no parked request. Values 1, 2 and 3 stand for ringtone, notification and alarm.
	 * The value doubles as the permission request code, so onRequestPermissionsResult can switch
	 * on it.
	 */
	private int				pendingPermissionType = -1;
	private int				pendingTrackPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode		playerType = PlayMode.STREAM;
	private Toast			toast = null;
	private int				defaultFlagsA = 0xDFFFFFFF;
	private int				defaultFlagsB = 0xDFFFFFFF;
	private boolean			serviceBound = false;
	private boolean			serviceBindRequested = false;
	private boolean			ringtoneEnabled = true;
	private boolean			notificationEnabled = true;
	private boolean			alarmEnabled = true;
	private boolean			shareEnabled = true;
	private boolean			shareMenuEnabled = true;
	private boolean			blinkVisible = false;
	/**
	 * Created with the activity, so the runnables it posts (track-info results and their error
	 * cases) run on the thread that built the activity.
	 */
	private final Handler	handler = new Handler ();
	private int				displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. Whichever
	 * comes first, service connection or refreshList, plays it and resets it to -1.
	 */
	private int				autoPlayTrackIndex = -1;

	/**
	 * Adopts the bound audio service and reconciles its playlist with the activity's list, then
	 * runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection () {
			@Override
			public final void onServiceConnected (ComponentName name, IBinder binder) {
				// The binder holds the service through serviceRef, so the result can be null; the
				// null check below guards every later use.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get ();
				serviceBound = true;

				hasPlayerControls ();

				if (playlist != null && audioService != null) {
					final Playlist currentList = audioService.getPlaylist ();
					if (currentList != null && currentList.size () != 0) {
						// When the service already holds this playlist, the activity adopts the
						// service's instance so both share one object for the current index, order
						// and playback state. A service holding a different non-empty playlist is
						// left untouched.
						if (playlist.isSamePlaylist (currentList)) {
							playlist = currentList;

							// The value 2 is written to playerType at every hand-over, and the
							// same 2 goes in the PLAYER_TYPE extra of play intents.
							audioService.playerType = 2;
							audioService.setUseCache (isCacheEnabled ());
							isCacheEnabled ();

							final PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter ();
							if (adapter != null) {
								adapter.setPlaylist (currentList);
							}
						}
					} else {
						// The service had no playlist or an empty one, so it takes this activity's
						// list.
						audioService.setPlaylist (playlist);
						audioService.playerType = 2;
						audioService.setUseCache (isCacheEnabled ());
					}

					isCacheEnabled ();

					// The sync runs after the hand-over so the cache states for the playing item
					// follow the service's current track.
					startCacheSync (Podcast26488.this);

					// Start the track requested by the launching intent, if any
					if (autoPlayTrackIndex >= 0) {
						playTrack (autoPlayTrackIndex);
						// Both autoplay triggers are cleared here so refreshList does not start
						// the track a second time.
						autoPlayTrackIndex = -1;
						playFirstOnConnect = false;
					} else if (playFirstOnConnect) {
						playTrack (0);
						playFirstOnConnect = false;
					}
				}

				// Invalidating the menu makes onPrepareOptionsMenu recompute whether "go to
				// current track" is visible now that the service is known.
				supportInvalidateOptionsMenu ();
			}

			@Override
			public final void onServiceDisconnected (ComponentName name) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};

	private ServiceConnection cacheServiceConnection =
		new ServiceConnection () {
			@Override
			public final void onServiceConnected (ComponentName name, IBinder binder) {
				// Adopts the cache service: points it at the shared cache file, merges this
				// podcast's file into it, and attaches it to the adapter.
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get ();
				cacheBound = true;

				// setCurrentFile comes before loadAndMerge so the merge targets the shared cache
				// file. Load completion comes back as a LOADED broadcast, which triggers another
				// sync.
				audioCacheService.setCurrentFile (playlistCacheName);
				audioCacheService.loadAndMerge (playlistCacheName_Podcast26488NameToUse);

				isCacheEnabled ();

				// Cache use is switched on in the audio service only when the service is playing
				// this podcast's list.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist (audioService.getPlaylist ())) {
					audioService.setUseCache (true);
				}

				// The adapter needs the controller to show each row's download and progress state.
				final PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter ();
				if (adapter != null) {
					adapter.setCacheController (audioCacheService);
				}

				// This sync covers the case where the audio service connected before the cache
				// did, because a sync run without the cache service does nothing.
				startCacheSync (Podcast26488.this);
			}

			@Override
			public final void onServiceDisconnected (ComponentName name) {
				// Clears the binding, then detaches the controller from the adapter so rows stop
				// reading from a dead service.
				cacheBound = false;
				// The service reference is dropped with the connection, so nothing uses a
				// controller from a dead service.
				audioCacheService = null;

				isCacheEnabled ();

				final PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter ();
				if (adapter != null) {
					adapter.setCacheController (null);
				}
			}
		};

	/**
	 * Each run applies blinkVisible to the current-time view and then flips it, so successive runs
	 * alternate between visible and invisible. Nothing happens before the view has been looked up.
	 */
	private BlinkHandler blinkTask = new BlinkHandler (
		new Runnable () {
			@Override
			public final void run () {
				if (currentTimeView != null) {
					currentTimeView.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Moves the seek bar and time text to the service's position. It reschedules itself every 1000
	 * ms only while the service is playing, so a pause or stop ends the loop after one final
	 * update.
	 */
	private Runnable progressUpdater =
		new Runnable () {
			@Override
			public final void run () {
				if (audioService != null) {
					if (seekBar != null) {
						final int position = audioService.getPosition ();
						// A position of -1 from the service resets the bar and shows 0:00 instead
						// of formatting -1.
						if (position != -1) {
							seekBar.setProgress (position);
							setCurrentTimeText (Podcast26488.this, formatTime (position));
						} else {
							// Reset the progress
							seekBar.setProgress (position);
							setCurrentTimeText (Podcast26488.this, "0:00");
						}

						if (audioService.isPlaying ()) {
							seekBar.postDelayed (progressUpdater, 1000L);
						}

						return;
					}

					// With no seek bar there is nothing to update, and the loop is not
					// rescheduled.
					hasPlayerControls ();
				}
			}
		};

	/**
	 * Wraps the play intent for getService. The caller supplies a distinct request code because
	 * PendingIntents whose intents differ only in extras would otherwise collapse into one, losing
	 * the track index.
	 */
	static PendingIntent createPlayPendingIntent (Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService (context, requestCode, createPlayIntent (context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds an explicit PLAY intent for the audio service with the track index, player type 2,
	 * the playlist id when there is a playlist, the manager prefix, the title when non-empty, and
	 * a PendingIntent that loads playlistFilename.
	 */
	private static Intent createPlayIntent (Context context, Playlist playlist, int trackIndex, String title) {
		final Intent intent = new Intent ("cloud.torviria.mohamedkastali.audio.action.PLAY", null, context,
			AudioService.class);
		intent.putExtra ("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", trackIndex);
		intent.putExtra ("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra ("cloud.torviria.mohamedkastali.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra ("cloud.torviria.mohamedkastali.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast26488_PlaylistManager.getPrefix ());
		if (title != null && !title.isEmpty ()) {
			intent.putExtra ("cloud.torviria.mohamedkastali.extra.TITLE", title);
		}

		final Intent loadIntent = Podcast26488_PlaylistManager.createLoadIntent (context, playlistFilename);
		intent.putExtra ("cloud.torviria.mohamedkastali.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService (context, RequestCodeGenerator.nextRequestCode (), loadIntent, 0));

		return intent;
	}

	/**
	 * Builds a share line. Example: title "Ep 1", author absent, subtitle "S2", no date gives "Ep
	 * 1 (S2) " plus the URI. With an empty title only the URI is used, and a null item yields an
	 * empty message. The result is always wrapped in the listening_to string.
	 */
	private String describeItem (AudioItem item) {
		String message = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length () > 0) {
				final String artist = item.author;
				final String album = item.subtitle;
				final String date = item.pubDate;

				final boolean hasArtist = (artist != null && artist.length () > 0);
				final boolean hasAlbum = (album != null && album.length () > 0);
				final boolean hasDates = (date != null && date.length () > 0);

				// The parenthesised part joins whichever of author, subtitle and formatted date
				// are present, separated by ", " and in that order.
				if (hasArtist || hasAlbum || hasDates) {
					name += " (";
					if (hasArtist) {
						name += artist;

						if (hasAlbum) {
							name += ", " + album;
						}

						if (hasDates) {
							// The publication date is parsed by DateParser and shown as an
							// abbreviated date in the device's locale format.
							name +=
								", " + DateUtils.formatDateTime (this,
									DateParser.parse (date).getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasAlbum) {
							name += album;

							if (hasDates) {
								name +=
									", " + DateUtils.formatDateTime (this,
										DateParser.parse (date).getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasDates) {
								name +=
									DateUtils.formatDateTime (this,
										DateParser.parse (date).getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}

					name += ")";
				}

				if (name.length () > 0) {
					name += " ";
				}

				message = name + item.uri;
			} else {
				final String url = item.uri;
				if (url != null && url.length () > 0) {
					message = item.uri;
				}
			}
		}

		return getString (R.string.listening_to, message);
	}

	/**
	 * Second step of setting a sound: checks the storage permission. If it is missing, the code
	 * either shows a rationale or asks for the permission directly, and the request resumes in
	 * onRequestPermissionsResult. If it is granted, type 1, 2 or 3 becomes a RingtoneManager type
	 * and the sound is applied at once.
	 */
	private void setRingtoneWithPermission (int type, int trackIndex) {
		// Parked first so that onRequestPermissionsResult and the dialog callbacks can reach the
		// request after this method returns.
		pendingPermissionType = type;
		pendingTrackPosition = trackIndex;

		if (ContextCompat.checkSelfPermission (this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// The rationale dialog returns at once; the button the user picks decides whether
				// the request goes on or the parked values are cleared.
				showPermissionRationale (getString (R.string.file_save_permission_request),
					new DialogInterface.OnClickListener () {
						@Override
						public final void onClick (DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingPermissionType = -1;
									pendingTrackPosition = -1;

									return;
								}

								case DialogInterface.BUTTON_POSITIVE: {
									// pendingPermissionType serves as the request code, so the
									// result callback sees 1, 2 or 3 and knows which sound to set.
									ActivityCompat.requestPermissions (Podcast26488.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);

									return;
								}

								default: {
									pendingPermissionType = -1;
									pendingTrackPosition = -1;

									return;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener () {
						@Override
						public final void onCancel (DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackPosition = -1;
						}
					});

				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions (this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);

			// The pending values are kept here; onRequestPermissionsResult consumes them and then
			// clears them.
			return;
		}

		switch (type) {
			case 1: {
				applyAsSound (trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				applyAsSound (trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				applyAsSound (trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default: {
				break;
			}
		}

		// Cleared after a direct apply so a later activity or permission result cannot repeat it.
		pendingPermissionType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file no older than age ms. The answer
	 * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one leads to
	 * expandPlaylist.
	 */
	private void startPlaylistLoad (long age) {
		final Intent intent =
			new Intent ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.action.LOAD", null, this,
				Podcast26488_PlaylistManager.class);

		intent.putExtra ("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra ("cloud.torviria.mohamedkastali.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

		startService (intent);
	}

	/**
	 * Delivers a track-info result. The pending markers are cleared at once so cancelling or
	 * saving state no longer sees a fetch in progress, and the dialog work is posted to the
	 * handler so it runs on the activity's thread.
	 */
	void postTrackInfo (final AudioItem item, final ListenerStats stats) {
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post (new Runnable () {
				@Override
				public final void run () {
					// The progress dialog is discarded before the info dialog is filled and shown;
					// trackInfoScrollY is reset so a new track opens at the top.
					removeDialog (3);

					setTrackInfo (Podcast26488.this, item, stats);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog (2);

					isNewHtml (item.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and to the local playlist, then persists its enum
	 * name under REPEAT_MODE in a private preferences file. A non-empty message is shown through
	 * one reused Toast, so quick taps replace the text instead of queueing toasts.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode (repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs =
			getSharedPreferences ("cloud.torviria.mohamedkastali.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null) {
				editor.putString ("REPEAT_MODE", repeatMode.name ());
				// commit writes synchronously, so the mode is on disk before the toast shows.
				editor.commit ();
			}
		}

		if (toastMessage != null && toastMessage.length () > 0 && toastMessage != null && toastMessage.length () > 0) {
			if (toast == null) {
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText (toastMessage);
				toast.show ();
			}
		}
	}

	/**
	 * Changes only the activity's playlist object; the service sees the change when it holds this
	 * same object, as set up in the connect callback or in playTrack. A null message shows no
	 * toast.
	 */
	private void setPlayOrder (Playlist.PlayOrder playOrder, String toastMessage) {
		if (playlist != null) {
			playlist.playOrder = playOrder;
		}

		if (toastMessage != null) {
			Toast.makeText (this, toastMessage, Toast.LENGTH_SHORT).show ();
		}
	}

	/**
	 * Fills the dialog fields. Real stats (anything other than the ListenerStats.empty() instance,
	 * compared by reference) add the stream's song title after a blank line and build five status
	 * lines: online or offline, current and unique listeners, peak, max and bitrate. Artist, album
	 * and year are always set to empty, so those sections stay hidden.
	 */
	static void setTrackInfo (Podcast26488 podcast, AudioItem item, ListenerStats stats) {
		final String statusText;
		if (stats != null && stats != ListenerStats.empty ()) {
			final String lineSeparator = System.getProperty ("line.separator");

			podcast.trackInfoTitle = stats.getSongTitle ().length () > 0
				? item.title + lineSeparator + lineSeparator + stats.getSongTitle ()
				: item.title;

			statusText = new StringBuilder ()
				.append (podcast.getString (stats.serverStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append (lineSeparator)
				.append (podcast.getString (R.string.metadata_current_listeners,
					Integer.valueOf (stats.currentListeners), Integer.valueOf (stats.uniqueListeners))).append (lineSeparator)
				.append (podcast.getString (R.string.metadata_peak_listeners,
					Integer.valueOf (stats.peakListeners))).append (lineSeparator)
				.append (podcast.getString (R.string.metadata_max_listeners,
					Integer.valueOf (stats.maxListeners))).append (lineSeparator)
				.append (podcast.getString (R.string.metadata_bitrate,
					Integer.valueOf (stats.bitrate))).toString ();
		} else {
			podcast.trackInfoTitle = item.title;
			statusText = "";
		}

		podcast.trackInfoShoutcast = statusText;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.description;
	}

	private void showPermissionRationale (String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; callers tell them apart by the which argument.
		new AlertDialog.Builder (this).setMessage (message).setPositiveButton (android.R.string.ok, listener).setNegativeButton (android.R.string.cancel, listener).setOnCancelListener (cancelListener).create ().show ();
	}

	private static boolean hasPlayerControls () {
		return false;
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file exists.
	 * CacheSyncTask calls it from its background thread.
	 */
	static boolean isCachedFileOnDisk (Podcast26488 podcast, String path) {
		return podcast.audioCacheService != null && path != null && path.length () > 0
			&& new File (path).exists ();
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to decide
	 * whether to fetch live-stream stats.
	 */
	private boolean isNewHtml (String trackUrl) {
		return trackUrl != null && !trackUrl.equals (lastBadHtml);
	}

	static String formatTime (int position) {
		return TimeFormatter.formatMillis (position);
	}

	/**
	 * First step when the app may not change system settings: parks the request and explains why.
	 * Confirming opens the system write-settings screen for this package, and onActivityResult
	 * picks up the request when the screen closes.
	 */
	private void requestWriteSettings (int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackPosition = trackIndex;

		showPermissionRationale (getString (R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener () {
				@Override
				public final void onClick (DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingPermissionType = -1;
							pendingTrackPosition = -1;

							return;
						}

						case DialogInterface.BUTTON_POSITIVE: {
							final Intent intent =
								new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData (Uri.parse ("package:cloud.torviria.mohamedkastali"));

							startActivityForResult (intent, REQUEST_CHECK_SETTINGS);

							return;
						}

						default: {
							pendingPermissionType = -1;
							pendingTrackPosition = -1;

							return;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener () {
				@Override
				public final void onCancel (DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackPosition = -1;
				}
			});
	}

	/**
	 * Hands a freshly loaded list to the service while keeping its place. If the service holds a
	 * list that is not the activity's current object and not the same playlist, nothing is
	 * replaced. Otherwise the current index moves to the new list and the playback state is copied
	 * over.
	 */
	static void replacePlaylistInService (Podcast26488 podcast, Playlist newPlaylist) {
		if (podcast.audioService != null && newPlaylist != null) {
			final Playlist oldPlaylist = podcast.audioService.getPlaylist ();
			if (oldPlaylist != null) {
				Playlist.checkConsistency ();

				if (!oldPlaylist.isSameAs (podcast.playlist)) {
					if (!oldPlaylist.isSamePlaylist (newPlaylist)) {
						return;
					}

					// The old index is kept while its item still matches what the service plays.
					// Otherwise the item is looked up in the new list, first by equality and then
					// by URI. Example: old index 3 but the service plays URI X, found at 5 in the
					// new list, gives 5.
					int index = oldPlaylist.getCurrentIndex ();
					if (index == -1 || !AudioItem.areSame (oldPlaylist.getItem (index), podcast.audioService.getCurrentItem ())) {
						final AudioItem item = podcast.audioService.getCurrentItem ();
						if (item != null) {
							// Try to find current audio item in new list
							index = newPlaylist.indexOf (item);
							if (index == -1) {
								index = newPlaylist.indexOfUri (item.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one past the new list's end is not applied, so the new
					// list keeps its own current index.
					if (newPlaylist.isValidIndex (index)) {
						newPlaylist.setCurrentIndex (index);
					}
				}

				newPlaylist.playbackState = podcast.audioService.getPlaybackState ();
			}

			// When the service had no playlist, the new one is set without any index carry-over.
			podcast.audioService.setPlaylist (newPlaylist);
			podcast.audioService.playerType = 2;
		}
	}

	/**
	 * Records the text for instance state and shows it in the title view. The view lookup is
	 * cached; playTrack and onStop clear the cache so the next call looks the view up again.
	 */
	private void setTrackTitle (String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById (R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText (text);
		}
	}

	private static boolean hasNowPlayingText () {
		return false;
	}

	/**
	 * Starts playing the track at index through the service. The item comes from the adapter, so
	 * nothing starts without an adapter, an item at that index or a bound service.
	 */
	private void playTrack (int index) {
		if (playlist != null) {
			playlist.setCurrentIndex (index);
		}

		final PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter ();
		final AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem (index);
		} else {
			item = null;
		}

		if (item != null && audioService != null) {
			// Before the play command the service receives this playlist with cache use on, so the
			// index in the intent refers to this list.
			audioService.setPlaylist (playlist);
			audioService.playerType = 2;
			audioService.setUseCache (true);

			final Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			intent.putExtra ("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", index);

			// Resume from the position saved in the cache
			if (audioCacheService != null) {
				// A saved progress of 0 or more becomes a SEEK_TO extra, so playback resumes where
				// the cache last recorded it.
				final int progress = audioCacheService.getProgress (item.uri);
				if (progress >= 0) {
					intent.putExtra ("cloud.torviria.mohamedkastali.extra.SEEK_TO", progress);
				}
			}

			// Starting the service before binding keeps it running after the activity unbinds in
			// onStop.
			startService (intent);

			trackTitleView = null;

			// The flag keeps onStart from binding a second time while this bind is still pending.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage is mounted, the position is a valid playlist index, the
	 * item is not a live stream, and (for ringtones) the device has a phone radio. Each failure
	 * shows its own toast. On success the item, folder and type go to SetRingtoneService.
	 */
	private void applyAsSound (int position, int type) {
		if (!isExternalStorageMounted ()) {
			Toast.makeText (this,
				getString (R.string.unable_to_set_no_external_storage,
					getSoundTypeName (type)), Toast.LENGTH_LONG).show ();

			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex (position)) {
				item = playlist.getItem (position);
			}

			if (item != null) {
				if (item.type.isLiveStream ()) {
					Toast.makeText (this,
						getString (R.string.unable_to_set_live_stream,
							getSoundTypeName (type)), Toast.LENGTH_LONG).show ();

					return;
				}

				// Only the ringtone type needs a phone radio; notification and alarm sounds pass
				// this check on any device.
				if (!hasPhoneRadio () && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();

					return;
				}
			} else {
				Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();

				return;
			}

			// Toast message is displayed by Ringtone service
			final Intent intent =
				new Intent (this, SetRingtoneService.class);
			intent.putExtra ("cloud.torviria.mohamedkastali.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra ("cloud.torviria.mohamedkastali.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
			intent.putExtra ("cloud.torviria.mohamedkastali.SetRingtoneService.RINGTONE_TYPE", type);

			startService (intent);
		} else {
			Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
		}
	}

	private static boolean isCacheEnabled () {
		return true;
	}

	static Playlist.RepeatMode getDefaultRepeatMode () {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException; the callers here pass only those three.
	 */
	private String getSoundTypeName (int type) {
		final int nameId;

		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE: {
					nameId = R.string.ringtone;
					break;
				}

				case RingtoneManager.TYPE_NOTIFICATION: {
					nameId = R.string.notification_sound;
					break;
				}

				default: {
					throw new IllegalArgumentException ("Invalid type: ".concat (String.valueOf (type)));
				}
			}
		} else {
			nameId = R.string.alarm_sound;
		}

		return getString (nameId);
	}

	private static boolean showsPlaylistLoadedMessage () {
		return false;
	}

	/**
	 * Gives "podcast_event".
	 */
	private static String getAnalyticsEventName () {
		return "Podcast".toLowerCase () + "_event";
	}

	/**
	 * Publishes a fresh playlist shell (id, manual expand policy, current order, repeat off) as
	 * the manager's current playlist, then sends EXPAND with the resource array ids. The spinner
	 * stays up until PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING, hides
	 * it.
	 */
	private void expandPlaylist () {
		final Intent intent =
			new Intent ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.action.EXPAND", null,
				getApplicationContext (), Podcast26488_PlaylistManager.class);

		final Playlist.Builder builder = new Playlist.Builder (this);
		builder.id = "Podcast26488/podcast_playlist_1";
		builder.expandPolicy = Playlist.ExpandPolicy.MANUAL;
		builder.playOrder = getPlaylistOrder ();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "cloud.torviria.mohamedkastali.Podcast26488_Episode";

		Podcast26488_PlaylistManager.setCurrentPlaylist (builder.build ());

		intent.putExtra ("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast26488_track_files);
		intent.putExtra ("cloud.torviria.mohamedkastali.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast26488_track_titles);
		intent.putExtra ("cloud.torviria.mohamedkastali.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast26488_track_descriptions);
		intent.putExtra ("cloud.torviria.mohamedkastali.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast26488_track_types);

		intent.putExtra ("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", playlistFilename);

		// With this flag the manager also saves the expanded list to playlistFilename, so the next
		// launch can load it.
		intent.putExtra ("cloud.torviria.mohamedkastali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService (intent);

		showRefreshSpinner ();
	}

	/**
	 * Creates the adapter on the first call; later calls swap in the current playlist and cache
	 * controller. Afterwards it restores the scroll position and runs any pending autoplay.
	 */
	private void refreshList () {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter () == null) {
			recyclerView.setAdapter (
				new PodcastAdapter (this,
					this, this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast26488));
		} else {
			final PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter ();
			if (adapter != null) {
				adapter.setPlaylist (playlist);

				if (audioCacheService != null) {
					adapter.setCacheController (audioCacheService);
				}
			}
		}

		restoreListPosition ();

		if (playlist == null || audioService == null) {
			return;
		}

		// A requested track starts only when the service is stopped, or paused on another
		// playlist. A track paused on this list is left paused, but the request is still consumed.
		if (autoPlayTrackIndex >= 0) {
			final boolean isCurrentList =
				playlist.isSamePlaylist (audioService.getPlaylist ());

			if (audioService.isStopped () ||
					(audioService.isPaused () && !isCurrentList)) {
				playTrack (autoPlayTrackIndex);
			}

			autoPlayTrackIndex = -1;
		} else {
			// Without autoplay pending there is nothing more to do, and playFirstOnConnect stays
			// as it is.
			if (!playFirstOnConnect) {
				return;
			}

			final boolean isCurrentList =
				playlist.isSamePlaylist (audioService.getPlaylist ());

			if (audioService.isStopped () ||
					(audioService.isPaused () && !isCurrentList)) {
				playTrack (0);
			}
		}

		// Reached only after an autoplay decision, so either trigger fires at most once.
		playFirstOnConnect = false;
	}

	/**
	 * Precedence: the local playlist's order, then the service's order, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.PlayOrder getPlaylistOrder () {
		Playlist.PlayOrder playOrder = null;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playOrder;
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder ();
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return playOrder;
	}

	/**
	 * Scrolls to the listIndex saved by saveListPosition, or to 0 when none was saved.
	 */
	private void restoreListPosition () {
		final SharedPreferences prefs = getPreferences (MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt ("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition (listIndex);
			}
		}
	}

	static void setCurrentTimeText (Podcast26488 podcast, String text) {
		if (podcast.currentTimeView == null) {
			podcast.currentTimeView = (TextView) podcast.findViewById (R.id.time_current);
		}

		if (podcast.currentTimeView != null) {
			podcast.currentTimeView.setText (text);
		}
	}

	/**
	 * Saves the first fully visible row under listIndex, using 0 when no row is fully visible
	 * (NO_POSITION). When a playlist exists it also saves the playback state name and the current
	 * index.
	 */
	private void saveListPosition () {
		if (layoutManager != null) {
			int listIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition ();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences (MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit ();
				if (editor != null) {
					editor.putInt ("listIndex", listIndex);

					if (playlist != null) {
						editor.putString ("playerState", playlist.playbackState.name ());
						editor.putInt ("currentTrack", playlist.getCurrentIndex ());
					}

					editor.commit ();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist () {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist (audioService.getPlaylist ());
	}

	/**
	 * Before API 23 (M) the write-settings permission has no runtime check, so the answer is true.
	 */
	private boolean canWriteSettings () {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
			Settings.System.canWrite (this) : true;
	}

	/**
	 * Each call starts a new task and stores it so onStop can cancel it. Several triggers (both
	 * service connections and the cache LOADED broadcast) can start one.
	 */
	static void startCacheSync (Podcast26488 podcast) {
		podcast.cacheSyncTask = podcast.new CacheSyncTask ();
		if (podcast.cacheSyncTask != null) {
			podcast.cacheSyncTask.execute (new Void[0]);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a radio, so ringtones are not blocked on that
	 * ground.
	 */
	private boolean hasPhoneRadio () {
		final TelephonyManager tm =
			(TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		return (tm == null ? true : (tm.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted () {
		return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());
	}

	/**
	 * When the menu item exists, its action view becomes the progress view and the deferred flag
	 * is cleared. When it does not, the flag makes onCreateOptionsMenu show the spinner later.
	 */
	private void showRefreshSpinner () {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView (refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinnerActive = false;
		} else {
			refreshSpinnerActive = true;
		}
	}

	private void hideRefreshSpinner () {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView (refreshMenuItem, null);
		}

		refreshSpinnerActive = false;
	}

	/**
	 * Publishes the current playlist to the manager through its static slot, then asks it to write
	 * playlistFilename. Completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist () {
		final Intent intent =
			new Intent ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.action.SAVE", null, this,
				Podcast26488_PlaylistManager.class);

		intent.putExtra ("cloud.torviria.mohamedkastali.PlaylistManager.extra.FILENAME", playlistFilename);

		Podcast26488_PlaylistManager.setCurrentPlaylist (playlist);

		startService (intent);
	}

	/**
	 * Opens the episode screen for a row. Negative indices are ignored, the playlist is shared
	 * through the manager's static slot, and the launch goes through AdManager. CLEAR_TOP brings
	 * back an existing episode screen instead of stacking a new one.
	 */
	@Override
	public final void onEpisodeClick (int index) {
		if (index < 0) {
			return;
		}

		final Intent intent = new Intent (this, Podcast26488_Episode.class);
		intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra ("TRACK_INDEX", index);

		Podcast26488_PlaylistManager.setCurrentPlaylist (playlist);

		AdManager.launchActivity (this, new ActivityLauncher (this, intent));
	}

	/**
	 * Builds a row's menu. Each group id names the action and each item id is the row position,
	 * which onContextItemSelected reads back. Remote items without a local copy or cached file get
	 * download and stream entries; all others get play controls based on the playlist's stored
	 * playback state.
	 */
	@Override
	public final void onCreateEpisodeContextMenu (ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex (position)) {
			final AudioItem item = playlist.getItem (position);
			if (item != null) {
				menu.setHeaderTitle (item.title);
			} else {
				menu.setHeaderTitle (R.string.audio_context_menu_title);
			}

			// Playback and cache entries need the cache service; without it only the sound, share
			// and info entries are added.
			if (audioCacheService != null) {
				boolean isCurrentTrack = true;

				if (item != null && item.isRemote () && !item.isLocal () && !audioCacheService.hasFile (item.uri)) {
					if (downloadEnabled) {
						final CacheItem.CacheState state;
						// Downloading is offered only when the item is not already queued,
						// downloading, downloaded or playing. Download-and-play is also hidden
						// while the item streams.
						final boolean canDownload = audioCacheService != null
							&& (state = audioCacheService.getState (item.uri)) != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;

						if (canDownload) {
							if (audioCacheService.getState (item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add (11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add (12, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService != null && audioCacheService.getState (item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add (13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					final CacheItem.CacheState streamState;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					final boolean canStream = audioCacheService != null
						&& (streamState = audioCacheService.getState (item.uri)) != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING;

					if (canStream) {
						menu.add (14, position, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// A row counts as the current track only when the service holds this playlist
					// and the row is the playlist's current index.
					if (!(audioService != null && playlist.isSamePlaylist (audioService.getPlaylist ())) || !playlist.isCurrentIndex (position)) {
						isCurrentTrack = false;
					}

					// Show pause and stop for whatever track is playing
					if (isCurrentTrack && audioService.isPlaying ()) {
						menu.add (16, position, Menu.NONE, R.string.audio_context_menu_pause);
					}

					// The current track gets stop when playing or paused, and rewind once its
					// position is past 0. Any other row gets rewind when the cache holds saved
					// progress above 0.
					if (isCurrentTrack && (audioService.isPlaying () || audioService.isPaused ())) {
						menu.add (17, position, Menu.NONE, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition () > 0) {
							menu.add (18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress (item.uri) > 0) {
						menu.add (18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist (audioService.getPlaylist ())) || !playlist.isCurrentIndex (position)) {
						isCurrentTrack = false;
					}

					// This branch reads the playback state stored on the playlist (copied from the
					// service by replacePlaylistInService) instead of querying the service.
					final AudioService.PlaybackState info = playlist.playbackState;

					// Play is hidden only when this row is the current track and already playing.
					if (!isCurrentTrack || info != AudioService.PlaybackState.Playing) {
						menu.add (15, position, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack) {
						if (info == AudioService.PlaybackState.Playing ||
								info == AudioService.PlaybackState.Preparing) {
							menu.add (16, position, Menu.NONE, R.string.audio_context_menu_pause);
						}

						if (info != AudioService.PlaybackState.Stopped) {
							menu.add (17, position, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition () > 0) {
							menu.add (18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress (item.uri) > 0) {
						menu.add (18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when the cache holds a file for the item.
					if (item != null && audioCacheService.hasFile (item.uri)) {
						menu.add (19, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			// Groups 1 to 3 are the sound types handled in onContextItemSelected.
			if (ringtoneEnabled) menu.add (1, position, Menu.NONE, R.string.audio_context_menu_set_ringtone);
			if (notificationEnabled) menu.add (2, position, Menu.NONE, R.string.audio_context_menu_set_notification);
			if (alarmEnabled) menu.add (3, position, Menu.NONE, R.string.audio_context_menu_set_alarm);

			// Group 4 shares the item's description; group 6 shows the track-info dialog.
			if (shareEnabled) {
				menu.add (4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			menu.add (6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString (R.string.Podcast26488_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	/**
	 * Uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable () {
		return parentChecker.isReachable (this, "material");
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	/**
	 * Runs after the system write-settings screen. If the permission was granted and a request is
	 * parked, it moves on to the storage-permission step; otherwise the parked request is dropped.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHECK_SETTINGS) {
			if (canWriteSettings ()) {
				if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
					setRingtoneWithPermission (pendingPermissionType, pendingTrackPosition);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed ();
	}

	/**
	 * Handles the player control buttons. Play, pause and stop go to the service as start
	 * commands. Previous and next are forwarded only when the service holds this playlist;
	 * otherwise they move the local index and redraw the list.
	 */
	@Override
	public void onClick (View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId ();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist (playlist);
				audioService.playerType = 2;

				final Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());

				// Play resumes this playlist's current index, or index 0 when no playlist exists.
				intent.putExtra ("cloud.torviria.mohamedkastali.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex () : 0);
				intent.putExtra ("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);

				startService (intent);

				getAnalyticsEventName ();
				getActivityTitleForAnalytics ();
			}

			return;
		}

		if (id == R.id.pause) {
			if (audioService != null) {
				startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
			}

			return;
		}

		if (id == R.id.stop) {
			if (audioService != null) {
				startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
			}

			return;
		}

		if (id == R.id.prev) {
			if (isPlayingThisPlaylist ()) {
				startService (new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ()));
			} else if (playlist != null) {
				// With no service on this list, stepping changes only the local index; the adapter
				// redraw moves the highlight.
				playlist.previous ();

				final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter ();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged ();
				}
			} else {
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			}

			return;
		}

		if (id == R.id.next) {
			if (isPlayingThisPlaylist ()) {
				startService (new Intent (audioService.getNextAction (), null, this, audioService.getClass ()));
			} else if (playlist != null) {
				playlist.next (Playlist.AdvanceMode.MANUAL);

				final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter ();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged ();
				}
			} else {
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			}

			return;
		}

		// Toggles between SEQUENTIAL and SHUFFLE based on the order getPlaylistOrder reports, so
		// the service's order is used when there is no local playlist.
		if (id == R.id.indicator_shuffle) {
			if (getPlaylistOrder () == Playlist.PlayOrder.SEQUENTIAL) {
				setPlayOrder (Playlist.PlayOrder.SHUFFLE, getString (R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder (Playlist.PlayOrder.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
			}

			return;
		}

		// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each. Without a playlist the
		// cycle starts from OFF, so the first tap selects ONE_TRACK.
		if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
						getString (R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
						getString (R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode (Playlist.RepeatMode.OFF,
						getString (R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the row position set in
	 * onCreateEpisodeContextMenu. An id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		final int position = item.getItemId ();
		if (position != -1) {
			switch (item.getGroupId ()) {
				case 1: {
					if (ringtoneEnabled) {
						// Sound setting runs in two steps: write-settings access first, then
						// storage permission inside setRingtoneWithPermission.
						if (canWriteSettings ()) {
							setRingtoneWithPermission (1, position);
						} else {
							requestWriteSettings (1, position);
						}
					}

					break;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings ()) {
							setRingtoneWithPermission (2, position);
						} else {
							requestWriteSettings (2, position);
						}
					}

					break;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings ()) {
							setRingtoneWithPermission (3, position);
						} else {
							requestWriteSettings (3, position);
						}
					}

					break;
				}

				case 4: {
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem (position);
							if (audioItem != null) {
								String message = describeItem (audioItem);
								// describeItem wraps its text in listening_to; the app-name
								// fallback is used only when that text comes out empty.
								if (message.length () == 0) {
									message = getString (R.string.listening_to, AppUtils.getAppName (this, defaultColor));
								}

								sendIntent = new Intent (Intent.ACTION_SEND);
								sendIntent.setType ("text/plain");
								sendIntent.putExtra (Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
							}
						} else {
							Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
						}

						if (sendIntent != null) {
							startActivity (Intent.createChooser (sendIntent, null));
						}
					}

					break;
				}

				// Showing dialog 3 makes onPrepareDialog start the fetch for pendingTrack.
				case 6: { // Show track info
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem (position);
						if (audioItem != null) {
							pendingTrack = audioItem;

							showDialog (3);
						}
					}

					break;
				}

				// Only remote, non-live items can be downloaded. The play PendingIntent gets a
				// fresh request code, and the cache service fires it once the file is ready.
				// Without a bound cache service the same request goes by intent.
				case 11: { // Download and Play
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem (position);
						if (audioItem != null && audioItem.isRemote () && !audioItem.type.isLiveStream ()) {
							final int requestCode = RequestCodeGenerator.nextRequestCode ();
							final PendingIntent playIntent =
								createPlayPendingIntent (this, playlist, position, audioItem.title, requestCode);
							if (playIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile (audioItem.uri, false, true, playIntent);
								} else {
									final Intent downloadIntent =
										new Intent ("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD", null,
											getApplicationContext (), AudioCacheService.class);

									downloadIntent.putExtra ("cloud.torviria.mohamedkastali.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra ("cloud.torviria.mohamedkastali.extra.AUTOPLAY", true);
									downloadIntent.putExtra ("cloud.torviria.mohamedkastali.extra.AUTOPLAY_INTENT", playIntent);

									startService (downloadIntent);
								}

								getAnalyticsEventName ();
								getActivityTitleForAnalytics ();
							} else {
								Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
							}
						}
					}

					break;
				}

				case 12: { // Download
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem (position);
						if (audioItem != null && audioItem.isRemote () && !audioItem.type.isLiveStream ()) {
							// When unbound, the download request goes to the cache service as a
							// start intent instead of a direct call.
							if (audioCacheService == null) {
								final Intent intent =
									new Intent ("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD", null,
										getApplicationContext (), AudioCacheService.class);

								intent.putExtra ("cloud.torviria.mohamedkastali.extra.FROM_URI", audioItem.uri);
								intent.putExtra ("cloud.torviria.mohamedkastali.extra.AUTOPLAY", false);

								startService (intent);
							} else {
								audioCacheService.download (audioItem.uri, false);
							}
						}
					}

					break;
				}

				case 13: { // Cancel Download
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem (position);
						if (audioItem != null) {
							audioCacheService.cancelDownload (audioItem.uri);
						}
					}

					break;
				}

				// Stream and play share one path; playTrack hands over the playlist with cache use
				// on and resumes from saved progress.
				case 14: // Stream
				case 15: { // Play
					playTrack (position);

					getAnalyticsEventName ();
					getActivityTitleForAnalytics ();

					break;
				}

				// Pause and stop act only on the row that is the service's current track in this
				// playlist; other rows are ignored.
				case 16: { // Pause
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position)) {
						audioService.playerType = 2;
						audioService.setUseCache (true);

						startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
					}

					break;
				}

				case 17: { // Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position)) {
						audioService.playerType = 2;
						audioService.setUseCache (true);

						startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
					}

					break;
				}

				// On the current track the service seeks to 0 and the saved progress is reset. On
				// any other row only the saved progress is reset, which requires the cache
				// service.
				case 18: { // Rewind
					if (audioService != null && playlist != null) {
						boolean rewindDone = false;

						if (playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position)) {
							audioService.playerType = 2;
							audioService.setUseCache (true);

							audioService.seekTo (0);

							if (audioCacheService != null) {
								audioCacheService.setProgress (playlist.getUri (position), 0);
							}

							rewindDone = true;
						} else if (audioCacheService != null) {
							// Resetting stored progress is what makes the next playTrack start at
							// 0, because playTrack seeks only to a progress of 0 or more.
							audioCacheService.setProgress (playlist.getUri (position), 0);

							rewindDone = true;
						}

						// Refresh list so resume icon appropriately appears and disappears
						if (rewindDone) {
							final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter ();
							if (recyclerViewAdapter != null) {
								recyclerViewAdapter.notifyDataSetChanged ();
							}
						}
					}

					break;
				}

				// Deletes the item's cached file, directly when the cache service is bound and by
				// start intent otherwise.
				case 19: { // Delete cached file
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem (position);
						if (audioItem != null) {
							if (audioCacheService == null) {
								final Intent intent =
									new Intent ("cloud.torviria.mohamedkastali.AudioCache.action.DELETE", null,
										getApplicationContext (), AudioCacheService.class);

								intent.putExtra ("cloud.torviria.mohamedkastali.extra.FROM_URI", audioItem.uri);

								startService (intent);
							} else {
								audioCacheService.deleteCachedFile (audioItem.uri);
							}
						}
					}

					break;
				}

				default: {
					return super.onContextItemSelected (item);
				}
			}

			return true;
		}

		return super.onContextItemSelected (item);
	}

	/**
	 * Sets up the list, restores dialog and refresh state, reads the autoplay index, and then gets
	 * a playlist. If the manager is idle, an expandable playlist is loaded (and expanded if no
	 * saved copy exists) while a fixed one is built from the arrays. If the manager is already
	 * busy, its broadcast will deliver the list.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance (this);

		setToolbarTitle (R.string.Podcast26488_activity_title);

		recyclerView = (RecyclerView) findViewById (R.id.recycler);
		recyclerView.setHasFixedSize (true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppUtils.getDefaultColor (this);
		}

		boolean isFetchingTrackInfo;
		if (savedInstanceState != null) {
			isFetchingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			showingTrackInfo = isFetchingTrackInfo;
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");

			// A saved pendingTrack means a fetch was in progress, so the recreated activity counts
			// as fetching track info.
			pendingTrack = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
			if (pendingTrack != null) {
				isFetchingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString ("StatusText");
			// Restored through setTrackTitle so the title view shows the saved text right away.
			if (statusText != null) {
				setTrackTitle (statusText);
			}

			refreshSpinnerActive = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		} else {
			isFetchingTrackInfo = false;
		}

		final Intent intent = getIntent ();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra ("AutoPlayTrack", -1);
			intent.getBooleanExtra ("fromNotification", false);
		}

		playFirstOnConnect = false;

		// A load or expand already in progress is not repeated; its result arrives through the
		// receiver registered in onStart.
		if (!Podcast26488_PlaylistManager.isLoadingOrExpanding (this)) {
			playlistExpandable = Playlist.isExpandable (
				this, R.array.Podcast26488_track_types, R.array.Podcast26488_track_files);

			if (playlistExpandable) {
				// Try to load any saved playlist first
				needsRefresh = true;

				// needsRefresh keeps the refresh menu item. The load uses a maximum age of 0 while
				// the info dialog is shown or being fetched, and 24 hours otherwise.
				startPlaylistLoad (!showingTrackInfo && !isFetchingTrackInfo ? autoRefreshMillisecs : 0L);
			} else {
				// Fixed playlists are built straight from the four resource arrays and shown at
				// once; no manager round trip is needed.
				final Playlist.Builder builder = new Playlist.Builder (this);
				builder.id = "Podcast26488/podcast_playlist_1";

				final Playlist.Builder tracksBuilder = builder.addTracks (this,
					R.array.Podcast26488_track_files,
					R.array.Podcast26488_track_titles,
					R.array.Podcast26488_track_descriptions,
					R.array.Podcast26488_track_types);

				tracksBuilder.expandPolicy = Playlist.ExpandPolicy.MANUAL;
				tracksBuilder.playOrder = getPlaylistOrder ();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.detailActivityClassName = "cloud.torviria.mohamedkastali.Podcast26488_Episode";

				playlist = tracksBuilder.build ();

				refreshList ();
			}
		} else {
			// On a fresh start during a manager operation, expandability is recomputed and also
			// decides the refresh item. After recreation the saved values are kept.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable (
					this, R.array.Podcast26488_track_types, R.array.Podcast26488_track_files);
			}

			if (Podcast26488_PlaylistManager.isExpanding (this)) {
				showRefreshSpinner ();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		AdManager.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));

		final Display defaultDisplay = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation ();
		}
	}

	/**
	 * Creates dialog 2 (track info) and dialog 3 (indeterminate progress while info loads). Dialog
	 * 2's view is kept in trackInfoView for onPrepareDialog and for reading the scroll offset when
	 * state is saved.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;

		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from (this).
					inflate (R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder (this)
					.setTitle (R.string.track_info_dialog_title)
					.setView (trackInfoView)
					.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
						@Override
						public final void onClick (DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener (new DialogInterface.OnCancelListener () {
						@Override
						public final void onCancel (DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create ();

				break;
			}

			case 3: {
				final ProgressDialog dlg = new ProgressDialog (this);
				dialog = dlg;
				dlg.setMessage (getString (R.string.getting_track_info));
				dlg.setIndeterminate (true);
				// Cancelling the progress dialog cancels the running fetch, drops the pending
				// markers and discards the dialog.
				dlg.setOnCancelListener (new DialogInterface.OnCancelListener () {
					@Override
					public final void onCancel (DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel (true);
							pendingTask = null;
							pendingTrack = null;

							removeDialog (3);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog (id);

				break;
			}
		}

		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar when enabled. The refresh item is kept only when
	 * needsRefresh is set, and a spinner deferred by showRefreshSpinner is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		final MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem (R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem (R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem (R.id.refresh);
			if (refreshSpinnerActive) {
				showRefreshSpinner ();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad ();

		AdManager.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy () {
		if (pendingTask != null) {
			pendingTask.cancel (true);
			pendingTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy ();
	}

	/**
	 * Returns true for handled items; anything else goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;

		switch (item.getItemId ()) {
			case R.id.goto_current_track: {
				handled = true;

				if (playlist != null && audioService != null) {
					final boolean isCurrentList = playlist.isSamePlaylist (audioService.getPlaylist ());
					final int currentTrackIndex = playlist.getCurrentIndex ();

					// The episode screen opens only when the service holds this playlist and an
					// index is current; otherwise a no_current_track toast is shown.
					if (isCurrentList && currentTrackIndex != -1) {
						final Intent intent = new Intent (this, Podcast26488_Episode.class);
						intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra ("TRACK_INDEX", currentTrackIndex);

						Podcast26488_PlaylistManager.setCurrentPlaylist (playlist);

						startActivity (intent);

						break;
					}
				}

				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();

				break;
			}

			case R.id.preferences: {
				final Intent intent = new Intent (this, PodcastPreferences.class);
				startActivity (intent);

				handled = true;

				break;
			}

			case R.id.refresh: {
				saveListPosition ();
				// The scroll position is saved first because the expanded list replaces the
				// adapter's data and refreshList restores the saved position.
				expandPlaylist ();

				getAnalyticsEventName ();
				getActivityTitleForAnalytics ();

				handled = true;

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.share: {
				// The service's now-playing text is used unless it is empty or equals the no_track
				// string, and the current URI is appended. Without a current service track, the
				// playlist's current item is described. An empty result falls back to the app
				// name.
				String message = "";
				if (audioService != null && audioService.hasCurrentTrack ()) {
					final String nowPlayingText = audioService.getNowPlayingText ();
					if (nowPlayingText != null && nowPlayingText.length () > 0
							&& !nowPlayingText.equals (getString (R.string.no_track))) {
						message = getString (R.string.listening_to, nowPlayingText);
					}

					final AudioItem currentItem = audioService.getCurrentItem ();
					if (currentItem != null) {
						if (message.length () > 0) {
							message += " ";
						}

						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex () != -1) {
					message = describeItem (playlist.getCurrentItem ());
				}

				final String text = message.length () == 0
					? getString (R.string.listening_to, AppUtils.getAppName (this, defaultColor))
					: message;

				final Intent sendIntent = new Intent (Intent.ACTION_SEND);
				sendIntent.setType ("text/plain");
				sendIntent.putExtra (Intent.EXTRA_TEXT, text);

				startActivity (Intent.createChooser (sendIntent, null));

				handled = true;

				break;
			}

			// The shuffle items leave handled false, so super.onOptionsItemSelected also runs for
			// them.
			case R.id.shuffle_mode_off: {
				setPlayOrder (Playlist.PlayOrder.SEQUENTIAL, null);

				break;
			}

			case R.id.shuffle_mode_on: {
				setPlayOrder (Playlist.PlayOrder.SHUFFLE, null);

				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
				}

				handled = true;

				break;
			}

			default: {
				break;
			}
		}

		return handled || super.onOptionsItemSelected (item);
	}

	@Override
	public void onPause () {
		super.onPause ();

		saveListPosition ();

		// Cleared here and set again by onRetainCustomNonConfigurationInstance when a
		// configuration change recreates the activity.
		configRetained = false;
	}

	/**
	 * Dialog 2 gets its title plus the artist, album, year, status and description sections, each
	 * hidden when empty. Dialog 3 starts the fetch for pendingTrack: listener stats for a new
	 * live-stream URI, metadata from the asset file for an asset, or a remote info task for
	 * anything else.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog (id, dialog);

		switch (id) {
			case 2: {
				// Filled only while showingTrackInfo is set, so a dialog rebuilt during recreation
				// shows the restored fields.
				if (showingTrackInfo && trackInfoView != null) {
					final TextView titleView = (TextView) trackInfoView.findViewById (R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length () > 0) {
							titleView.setText (trackInfoTitle);
						} else {
							titleView.setText (getString (R.string.track_has_no_title));
						}
					}

					View container = trackInfoView.findViewById (R.id.artist_heading);
					View line = trackInfoView.findViewById (R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById (R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length () > 0) {
						if (container != null) {
							container.setVisibility (View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility (View.VISIBLE);
						}
						if (textView != null) {
							textView.setText (trackInfoArtist);
							textView.setVisibility (View.VISIBLE);
						}
					} else {
						if (container != null) {
							container.setVisibility (View.GONE);
						}
						if (line != null) {
							line.setVisibility (View.GONE);
						}
						if (textView != null) {
							textView.setVisibility (View.GONE);
						}
					}

					container = trackInfoView.findViewById (R.id.album_heading);
					line = trackInfoView.findViewById (R.id.album_line);
					textView = (TextView) trackInfoView.findViewById (R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length () > 0) {
						if (container != null) {
							container.setVisibility (View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility (View.VISIBLE);
						}
						if (textView != null) {
							textView.setText (trackInfoAlbum);
							textView.setVisibility (View.VISIBLE);
						}
					} else {
						if (container != null) {
							container.setVisibility (View.GONE);
						}
						if (line != null) {
							line.setVisibility (View.GONE);
						}
						if (textView != null) {
							textView.setVisibility (View.GONE);
						}
					}

					container = trackInfoView.findViewById (R.id.year_heading);
					line = trackInfoView.findViewById (R.id.year_line);
					textView = (TextView) trackInfoView.findViewById (R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length () > 0) {
						if (container != null) {
							container.setVisibility (View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility (View.VISIBLE);
						}
						if (textView != null) {
							textView.setText (trackInfoYear);
							textView.setVisibility (View.VISIBLE);
						}
					} else {
						if (container != null) {
							container.setVisibility (View.GONE);
						}
						if (line != null) {
							line.setVisibility (View.GONE);
						}
						if (textView != null) {
							textView.setVisibility (View.GONE);
						}
					}

					container = trackInfoView.findViewById (R.id.shoutcast_heading);
					line = trackInfoView.findViewById (R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0) {
						if (container != null) {
							container.setVisibility (View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility (View.VISIBLE);
						}
						if (textView != null) {
							textView.setText (trackInfoShoutcast);
							textView.setVisibility (View.VISIBLE);
						}
					} else {
						if (container != null) {
							container.setVisibility (View.GONE);
						}
						if (line != null) {
							line.setVisibility (View.GONE);
						}
						if (textView != null) {
							textView.setVisibility (View.GONE);
						}
					}

					container = trackInfoView.findViewById (R.id.description_heading);
					line = trackInfoView.findViewById (R.id.description_line);
					textView = (TextView) trackInfoView.findViewById (R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length () > 0) {
						if (container != null) {
							container.setVisibility (View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility (View.VISIBLE);
						}
						if (textView != null) {
							textView.setText (trackInfoDescription);
							textView.setVisibility (View.VISIBLE);

							// Restore the scroll position once laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would clamp to the unmeasured height.
							if (scrollView != null) {
								scrollView.post (new Runnable () {
									@Override
									public final void run () {
										scrollView.scrollTo (0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (container != null) {
							container.setVisibility (View.GONE);
						}
						if (line != null) {
							line.setVisibility (View.GONE);
						}
						if (textView != null) {
							textView.setVisibility (View.GONE);
						}
					}
				}

				break;
			}

			case 3: {
				final AudioItem track = pendingTrack;
				if (track != null) {
					// A live-stream URI equal to lastBadHtml skips the network fetch, and empty
					// stats are posted so the dialog shows only title and description.
					if (track.type.isLiveStream ()) {
						if (isNewHtml (track.uri)) {
							pendingTrack = track;

							final Podcast26488StatsListener callbacks = new Podcast26488StatsListener (this, track);
							final ListenerStatsTask task = new ListenerStatsTask (callbacks);
							pendingTask = task;
							task.execute (new String[]{track.uri});

							break;
						}

						postTrackInfo (track, ListenerStats.empty ());

						break;
					}

					pendingTrack = track;

					final Podcast26488TrackInfoListener callbacks = new Podcast26488TrackInfoListener (this, track);

					// Asset tracks are read from the app's assets; the other tracks get a remote
					// info task on their URI.
					if (track.isAsset ()) {
						final AssetMetadataTask task = new AssetMetadataTask (callbacks);
						pendingTask = task;

						try {
							final String uri = track.uri;
							final String folder = playlist != null ? playlist.audioFolder : null;
							// Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a
							// null or empty folder opens the URI as is.
							final String asset = folder != null && !"".equals (folder) ? folder + "/" + uri : uri;

							task.execute (new AssetFileDescriptor[]{getAssets ().openFd (asset)});
						} catch (IOException e) {
							e.printStackTrace ();

							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post (new Podcast26488TrackInfoWithoutMetadata (this, track));
							}
						}

						break;
					}

					final RemoteInfoTask task = new RemoteInfoTask (callbacks);
					pendingTask = task;
					task.execute (new String[]{track.uri});

					break;
				}

				// Dialog 3 shown without a pending track posts the error runnable.
				if (handler != null) {
					handler.post (new Podcast26488TrackInfoError (this));
				}

				break;
			}
		}
	}

	/**
	 * "Go to current track" is visible only when the service holds this playlist and an index is
	 * current.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		final MenuItem gotoCurrentTrackMenuItem = menu.findItem (R.id.goto_current_track);
		if (gotoCurrentTrackMenuItem != null) {
			boolean isPlaying = false;
			if (playlist != null && audioService != null) {
				final boolean isCurrentList = playlist.isSamePlaylist (audioService.getPlaylist ());
				final int currentTrackIndex = playlist.getCurrentIndex ();

				if (isCurrentList && currentTrackIndex != -1) {
					isPlaying = true;
				}
			}

			gotoCurrentTrackMenuItem.setVisible (isPlaying);
		}

		return super.onPrepareOptionsMenu (menu);
	}

	/**
	 * The request code is the parked sound type (1, 2 or 3). A grant applies that sound to the
	 * parked position; a denial or an empty result (cancelled request) does nothing.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAsSound (pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAsSound (pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAsSound (pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);

				break;
			}
		}

		// The parked request is cleared after every result, including codes passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * When returning to an expandable playlist, EXPANDED status re-runs the expansion and SAVED
	 * status reloads the file with the 24-hour age limit.
	 */
	@Override
	protected void onRestart () {
		super.onRestart ();

		if (playlistExpandable) {
			AdManager.onRestart ();

			final PlaylistStatus status = Podcast26488_PlaylistManager.getStatus (this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist ();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad (autoRefreshMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	public void onResume () {
		super.onResume ();
	}

	/**
	 * Marks a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance ();
	}

	/**
	 * Saves the fetch marker, the dialog fields, the refresh flags and the title. The scroll
	 * offset is read from the live dialog view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);

		if (pendingTrack != null) {
			outState.putParcelable ("GettingTrackInfo", pendingTrack);
		}
		outState.putString ("LastBad7Html", lastBadHtml);
		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById (R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY ();
				outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString ("TrackInfoTitle", trackInfoTitle);
		outState.putString ("TrackInfoAlbum", trackInfoAlbum);
		outState.putString ("TrackInfoArtist", trackInfoArtist);
		outState.putString ("TrackInfoYear", trackInfoYear);
		outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString ("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean ("StartProgressWhenActionReady", refreshSpinnerActive);
		outState.putBoolean ("NeedRefreshAction", needsRefresh);

		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);

		outState.putString ("StatusText", statusText);
	}

	/**
	 * Binds the audio service (BIND_AUTO_CREATE creates it if needed) and starts and binds the
	 * cache service. The bound and requested flags keep a reconnect in progress from being
	 * duplicated. Each local receiver is registered only when onStop has cleared it.
	 */
	@Override
	public void onStart () {
		super.onStart ();

		// The player type is read from preferences on each start so a change made in
		// PodcastPreferences takes effect on return.
		playerType = PodcastPreferences.getDefaultPlayMode (this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			final Intent intent =
				new Intent ("cloud.torviria.mohamedkastali.audio.action.START", null, this, AudioService.class);
			intent.putExtra ("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 2);

			bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			final Intent intent =
				new Intent ("cloud.torviria.mohamedkastali.AudioCache.action.START", null,
					getApplicationContext (), AudioCacheService.class);

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			startService (intent);

			bindService (intent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// Already bound: the cache files are reloaded so entries changed while stopped are
			// picked up.
			audioCacheService.setCurrentFile (playlistCacheName);
			audioCacheService.loadAndMerge (playlistCacheName_Podcast26488NameToUse);
		}

		if (audioCacheReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter ("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.AudioCache.broadcast.DELETED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.AudioCache.broadcast.LOADED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

			audioCacheReceiver =
				new AudioCacheServiceReceiver ();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver (audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter ("cloud.torviria.mohamedkastali.broadcast.STATE_CHANGED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.broadcast.POSITION_CHANGED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.broadcast.TRACK_CHANGED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

			audioServiceReceiver =
				new AudioServiceReceiver ();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver (audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter ("cloud.torviria.mohamedkastali.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.SetRingtoneService.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

			ringtoneReceiver =
				new SetRingtoneReceiver ();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver (ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

			playlistReceiver =
				new PlaylistManagerReceiver ();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver (playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves the expandable playlist unless the manager is busy, cancels the sync, unbinds both
	 * services and unregisters all four receivers. Cached views are dropped so they are looked up
	 * again after restart.
	 */
	@Override
	public void onStop () {
		super.onStop ();

		if (playlistExpandable && !Podcast26488_PlaylistManager.isSavingOrExpanding (this)) {
			savePlaylist ();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService (audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter loses its controller before the cache service reference is dropped, so rows
		// never read from an unbound service.
		final PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter ();
		if (adapter != null) {
			adapter.setCacheController (null);
		}

		// The cache is saved before unbinding, while the service reference is still set.
		AudioCacheService.saveCache (this, audioCacheService);

		if (cacheBound || cacheBindRequested) {
			unbindService (cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;

			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver (audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver (playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		hideRefreshSpinner ();
	}

	/**
	 * A color of -1 leaves the stored toolbar color unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady (int color, int swatchIndex) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected void setContentView () {
		setContentView (R.layout.audio_main);
	}

	// Broadcast receivers
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();

			if (!"cloud.torviria.mohamedkastali.SetRingtoneService.RINGTONE_SET".equals (action)) {
				"cloud.torviria.mohamedkastali.SetRingtoneService.ERROR".equals (action);
			}
		}
	}

	/**
	 * Reacts to playlist-manager results. A loaded or expanded list replaces the local one, goes
	 * to the service and refreshes the list; a missing saved list starts expansion; an expansion
	 * error hides the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();

			if ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				// wasPlaying is computed against the old list before the replacement. It becomes
				// false when there is no service or the service holds a different non-null
				// playlist, and stays true when the service has no playlist at all.
				boolean wasPlaying = true;
				if (audioService == null
						|| audioService.getPlaylist () != null && !audioService.getPlaylist ().isSamePlaylist (playlist)) {
					wasPlaying = false;
				}

				final Playlist.RepeatMode repeatMode = getDefaultRepeatMode ();
				// The order is read before playlist is replaced, so the new list keeps the old
				// order. Repeat mode goes back to the default OFF.
				final Playlist.PlayOrder playOrder = getPlaylistOrder ();

				final Playlist newPlaylist = Podcast26488_PlaylistManager.getCurrentPlaylist ();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					replacePlaylistInService (Podcast26488.this, playlist);
					refreshList ();
					// A loaded list is saved again right away; the expanded path skips this
					// because the manager saves after expanding.
					savePlaylist ();

					if (wasPlaying) {
						audioService.setPlaylist (playlist);
						audioService.playerType = 2;
					}

					showsPlaylistLoadedMessage ();
					hasPlayerControls ();
					isCacheEnabled ();

					supportInvalidateOptionsMenu ();
				}

				return;
			}

			if ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist ();

				return;
			}

			if ("cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
				boolean wasPlaying = true;
				if (audioService == null
						|| audioService.getPlaylist () != null && !audioService.getPlaylist ().isSamePlaylist (playlist)) {
					wasPlaying = false;
				}

				final Playlist.RepeatMode repeatMode = getDefaultRepeatMode ();
				final Playlist.PlayOrder playOrder = getPlaylistOrder ();

				final Playlist newPlaylist = Podcast26488_PlaylistManager.getCurrentPlaylist ();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					replacePlaylistInService (Podcast26488.this, playlist);
					refreshList ();

					if (wasPlaying) {
						audioService.setPlaylist (playlist);
						audioService.playerType = 2;
					}

					isCacheEnabled ();

					supportInvalidateOptionsMenu ();
				}

				// Hidden even when the manager returns no playlist, so the spinner never stays up
				// after an expansion finishes.
				hideRefreshSpinner ();

				return;
			}

			if (!"cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)
					&& "cloud.torviria.mohamedkastali.Podcast26488.PlaylistManager.broadcast.ERROR".equals (action)) {
				final String statusName = intent.getStringExtra ("cloud.torviria.mohamedkastali.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					final PlaylistStatus status = PlaylistStatus.valueOf (statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner ();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts. Status changes redraw the list, deletions of this playlist's
	 * items show a toast, and a LOADED broadcast for either cache file resyncs and redraws. Errors
	 * show the message when it is non-empty.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			isCacheEnabled ();

			final String action = intent.getAction ();

			if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.STATUS_CHANGE".equals (action)) {
				final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter ();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged ();
				}

				return;
			}

			if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADED".equals (action) ||
					"cloud.torviria.mohamedkastali.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action)) {
				final String uri = intent.getStringExtra ("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if (uri != null && uri.length () > 0 && playlist != null) {
					playlist.indexOfUri (uri);
				}

				return;
			}

			if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.DELETED".equals (action)) {
				final String cacheKey = intent.getStringExtra ("cloud.torviria.mohamedkastali.extra.FROM_URI");
				// The toast appears only when the deleted URI belongs to this playlist, so
				// deletions made for other podcasts stay silent.
				if (cacheKey != null && cacheKey.length () > 0 && playlist != null && playlist.indexOfUri (cacheKey) != -1) {
					Toast.makeText (Podcast26488.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show ();
				}

				return;
			}

			// Only this screen's two cache files trigger a resync, because other podcasts' cache
			// loads do not affect these rows.
			if ("cloud.torviria.mohamedkastali.AudioCache.broadcast.LOADED".equals (action)) {
				final String cacheFileName = intent.getStringExtra ("cloud.torviria.mohamedkastali.extra.FILENAME");
				if (cacheFileName != null && (cacheFileName.equals (playlistCacheName)
						|| cacheFileName.equals (playlistCacheName_Podcast26488NameToUse))) {
					startCacheSync (Podcast26488.this);

					final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter ();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged ();
					}
				}

				return;
			}

			if (!"cloud.torviria.mohamedkastali.AudioCache.broadcast.CANCELLED".equals (action)
					&& "cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR".equals (action)) {
				final String message = intent.getStringExtra ("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE");
				if (message != null && message.length () > 0) {
					Toast.makeText (Podcast26488.this, message, Toast.LENGTH_LONG).show ();
				}
			}
		}
	}

	/**
	 * Reacts to audio-service broadcasts, but only while the service holds this playlist. State
	 * changes redraw the list, position changes move the seek bar, and text changes and errors
	 * update the title.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();

			// While another playlist is loaded in the service, every broadcast is ignored, so this
			// screen's title and rows are not changed by it.
			if (!isPlayingThisPlaylist ()) {
				return;
			}

			if ("cloud.torviria.mohamedkastali.broadcast.STATE_CHANGED".equals (action)) {
				final String stateName = intent.getStringExtra ("cloud.torviria.mohamedkastali.extra.STATE");
				final int playerType = intent.getIntExtra ("cloud.torviria.mohamedkastali.extra.PLAYER_TYPE", 0);

				final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter ();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged ();
				}

				return;
			}

			// With no seek bar the position is dropped; nothing else reacts to it.
			if ("cloud.torviria.mohamedkastali.broadcast.POSITION_CHANGED".equals (action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra ("cloud.torviria.mohamedkastali.extra.SEEK_POSITION", 0);

					seekBar.setProgress (seekPosition);

					setCurrentTimeText (Podcast26488.this, formatTime (seekPosition));

					return;
				}

				hasPlayerControls ();

				return;
			}

			if ("cloud.torviria.mohamedkastali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
				setTrackTitle (audioService.getNowPlayingText ());

				return;
			}

			if (!"cloud.torviria.mohamedkastali.broadcast.TRACK_CHANGED".equals (action)
					&& "cloud.torviria.mohamedkastali.broadcast.ERROR".equals (action)) {
				final String message = intent.getStringExtra ("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle (message);
				}
			}
		}
	}

	// Task to do a one-time sync of cache with playlist
	final class CacheSyncTask
		extends AsyncTask
	{
		public CacheSyncTask () {
		}

		// Runs on background thread
		@Override
		protected final Object doInBackground (Object[] args) {
			// Reports whether any cache entry changed, returned as a Boolean so onPostExecute can
			// decide whether to redraw.
			boolean somethingChanged = false;
			// onStop may clear the field while this runs, so one reference is read here
			final AudioCacheService audioCacheService = Podcast26488.this.audioCacheService;

			// With no playlist or no bound cache service, the task changes nothing and reports
			// false.
			if (playlist != null && audioCacheService != null) {
				final boolean useCache = CachePrefs.isCacheEnabled ();
				final boolean autoDownload = CachePrefs.isAutoDownloadEnabled ();

				if (audioService != null) {
					final boolean isCurrentList =
						playlist.isSamePlaylist (audioService.getPlaylist ());
					// When another playlist is loaded in the service, the empty item stands in as
					// current. No item in this list then matches isSameItem, so none is treated as
					// the one playing.
					final AudioItem currentItem = isCurrentList ? audioService.getCurrentItem () : AudioItem.empty ();

					final int count = playlist.size ();
					// Cancellation is checked before each item, so onStop stops the loop within
					// one item.
					for (int position = 0; position < count && !isCancelled (); position++) {
						final AudioItem item = playlist.getItem (position);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						// Compared against the service's current item, or against the empty item
						// when another list is playing.
						final boolean isCurrent = item.isSameItem (currentItem);

						if (audioCacheService.isInCache (uri)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem (uri);

							// A cached item marked keep loses the flag unless caching is on and
							// its file is still on disk. A keep flag therefore survives this pass
							// only while both conditions hold.
							if (cacheItem.keep) {
								// Remove keep flag if file not on file system
								if (!(useCache && isCachedFileOnDisk (Podcast26488.this, cacheItem.filePath))) {
									audioCacheService.setKeep (uri, false);
									somethingChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Set keep flag if file on file system
								if (useCache && isCachedFileOnDisk (Podcast26488.this, cacheItem.filePath)) {
									// Example: a DOWNLOADED entry whose file exists with caching
									// on gains keep. If the file is gone or caching is off, it
									// drops to NONE so the row shows it as not downloaded.
									audioCacheService.setKeep (uri, true);
								} else {
									audioCacheService.setState (uri, CacheItem.CacheState.NONE);
								}

								somethingChanged = true;
							}

							// The state is read from the CacheItem taken before any setKeep or
							// setState call above.
							final CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, an entry left QUEUED from an earlier
							// session is queued again. Only remote, non-live items are queued,
							// because a live stream has no finite file to cache.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								// Example: an item QUEUED from an earlier session is requested
								// again when auto-download is on, unless it is local or a live
								// stream.
								if (item.isRemote () && !item.type.isLiveStream ()) {
									audioCacheService.download (item.uri, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrent)) {
								// Set state to STOPPED if media no longer playing
								audioCacheService.setState (uri, CacheItem.CacheState.STOPPED);
								// A PLAYING or STREAMING entry that is not the service's current
								// item in this list becomes STOPPED.
								somethingChanged = true;
							}
						}

						// The current item's state follows the service whether or not it was
						// already in the cache: STREAMING or PLAYING while playing, PAUSED while
						// paused. A stopped service changes nothing here.
						if (isCurrentList && isCurrent) {
							if (audioService.isPlaying ()) {
								if (audioService.isStreaming ()) {
									audioCacheService.setState (uri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setState (uri, CacheItem.CacheState.PLAYING);
								}

								somethingChanged = true;
							} else if (audioService.isPaused ()) {
								audioCacheService.setState (uri, CacheItem.CacheState.PAUSED);
								somethingChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only keep flags are reconciled; no play states
					// change.
					final int count = playlist.size ();
					for (int position = 0; position < count && !isCancelled (); position++) {
						final AudioItem item = playlist.getItem (position);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						if (!audioCacheService.isInCache (uri)) {
							continue;
						}

						final CacheItem cacheItem = audioCacheService.getCacheItem (uri);

						// This branch mirrors the keep rule in the bound case. Keep is cleared
						// unless caching is on and the file exists.
						if (cacheItem.keep) {
							// Remove keep flag if file not on file system
							if (useCache && isCachedFileOnDisk (Podcast26488.this, cacheItem.filePath)) {
								continue;
							}

							// Reached only when keep is set and the file is missing or caching is
							// off.
							audioCacheService.setKeep (uri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}

							// Set keep flag if file on file system
							if (useCache && isCachedFileOnDisk (Podcast26488.this, cacheItem.filePath)) {
								audioCacheService.setKeep (uri, true);
							} else {
								audioCacheService.setState (uri, CacheItem.CacheState.NONE);
							}
						}

						somethingChanged = true;
					}
				}
			} else if (playlist != null) {
				final AudioCacheService service = audioCacheService;
			}

			return somethingChanged;
		}

		// Runs on foreground thread
		@Override
		protected final void onCancelled () {
		}

		// Runs on foreground thread
		@Override
		protected final void onPostExecute (Object result) {
			// The list is redrawn only when something changed and the task was not cancelled; a
			// cancelled task leaves the adapter alone.
			final Boolean somethingChanged = (Boolean) result;

			if (!isCancelled () && somethingChanged && recyclerView != null) {
				final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter ();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged ();
				}
			}
		}
	}
}
