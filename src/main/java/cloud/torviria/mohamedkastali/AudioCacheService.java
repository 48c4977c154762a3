/*
 * Keeps an in-memory map of audio cache entries, keyed by source URI, for the currently selected
 * cache file, and runs separate downloader, saver, loader and updater services through local
 * broadcasts. Clients call the controller methods, which start those services with intents. Four
 * inner receivers take the replies, update the live map and rebroadcast results for the UI. Shared
 * state links every step: the live map, the current, loading, saving and pending file names, the
 * set of pending downloads and the download counter, while the static map store hands maps to and
 * from the saver and loader by file name. A save is due whenever a status change has been stamped
 * after the last save began.
 */
package cloud.torviria.mohamedkastali;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through onStartCommand actions, and as a bound service, through
 * the controller interface. In both cases the live map in the cache field is the single place
 * where entry state is read and changed.
 */
public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Attached to every map this service adopts, so a deletion result from any of them reaches the
	 * UI as a DELETED broadcast, or as an ERROR broadcast carrying the key and a message naming
	 * the path.
	 */
	private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built when the object is constructed and holds only the deletion listener at that point.
	 * onCreate attaches the status listener, and useCacheFor later replaces this map with a stored
	 * map or a fresh one.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
	/**
	 * The size argument given to every map this service creates.
	 */
	static int getDefaultCacheSize() { return 1024; }
	/**
	 * Name of the cache file whose map is live. It stays empty until setCurrentFile runs, and it
	 * tags each download so replies can be routed back to the right map.
	 */
	private String currentFile = "";
	/**
	 * Name of the file whose loader reply is awaited. It starts out null and onCreate sets it to
	 * empty. Cancel, error and not-found replies for any other name are ignored.
	 */
	private String loadingFile;
	/**
	 * savingFile names the file whose save is in flight, and startSaver refuses a second save of
	 * that same name while it is set. When pendingFile is non-empty, every saver reply for
	 * savingFile starts a loader for it and then clears it.
	 */
	private String savingFile, pendingFile = "";
	/**
	 * A preference key made of the prefix plus a file name, stored as true, records that the
	 * loader found no such file. loadAndMerge reads that key and skips the file.
	 */
	private static final String
			CACHE_PREFS = "AudioCacheService",
			PREF_NOT_FOUND = "notfound_";

	/**
	 * Optional second receiver of status changes. When it is non-null it is called after the
	 * status broadcast has been sent.
	 */
	private StatusListener listener;

	/**
	 * Attached to every adopted map. Each state change stamps lastSaveRequestTime, so isSaveNeeded
	 * becomes true until a save that started after this moment finishes.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state) {
			lastSaveRequestTime = System.currentTimeMillis(); // mark the cache as changed
			// sending updated data to the status listener
			AudioCacheService.this.broadcastStatus(key, state);
			if (listener != null) listener.onStatusChanged(key, state);
		}
	};

	// broadcasts to provide updates for the UI
	final void broadcastStatus(String file, CacheItem.CacheState state) {
		// The state travels as its enum name, a plain string, next to the cache key.
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.STATUS", state.name());
		intent.putExtra("cloud.torviria.mohamedkastali.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * No message is attached and FROM_URI is empty, so the error is not tied to any entry.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Carries both a readable message and the key the error concerns.
	 */
	final void broadcastErrorFor(String file, String error) {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE", error);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", file);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Reports that a save or load of this file was cancelled.
	 */
	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", file);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Reports that a cache file has been loaded or merged.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * from is the source URI and to is the local path where the download was written.
	 */
	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", from);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Uses the same extras as the download broadcast. to is the path of the file that was removed.
	 */
	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", from);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sent when a download request finds the file already on disk, in place of any download.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", fromUri);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	// receiver for broadcasts from FileDownloader
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Each action is matched on its own. A reply is applied to the live map only when it was
		 * started under the current file, or when its URI is already in the live map.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The cache-file name that downloadFile or cancelDownload put in the intent. It may be
			// null if the extra is missing, and in that case isCurrent is false.
			String file = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (file != null) && file.equals(currentFile);
			boolean isLoadedOrCurrent;

			// Marks the entry as downloading and tracks it as pending, so the later DOWNLOADED,
			// CANCELLED or ERROR reply ends the foreground notice.
			if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// Example: a download starts under file a and the user switches to file b.
					// isCurrent is now false, but if b's map also holds the URI, its state is
					// still updated there.
					isLoadedOrCurrent = isCurrent || cache.isInCache(uri);
					if (isLoadedOrCurrent) {
						String path = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.TO_PATH");
						cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
						trackPendingDownload(uri);
						broadcastDownloading(uri, path); // notify UI
					}
				}
			}

			if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					isLoadedOrCurrent = isCurrent || cache.isInCache(uri);
					if (isLoadedOrCurrent) {
						String path = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.TO_PATH");
						// Both calls go through the status listener, so each one stamps a save
						// request for the live map.
						cache.setKeep(uri, true);
						cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
						// if autoplay -> call the intent
						boolean autoplay = intent.getBooleanExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", false);
						// A PendingIntent that was cancelled in the meantime is ignored.
						if (autoplay) {
							PendingIntent intentToCall = intent.getParcelableExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY_INTENT");
							if (intentToCall != null) {
								try {
									intentToCall.send();
								} catch (PendingIntent.CanceledException e) {
									// pending intent canceled
								}
							}
						}

						// update UI if manual download or current file
						boolean updateUI = isCurrent || isPendingDownload(uri);
						removePendingDownload(uri);
						broadcastDownloaded(uri, path);
						if (updateUI) onDownloadFinished();
					}
					// not the current cache file: let the updater record the download
					if (!isCurrent) {
						String path = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.TO_PATH");
						AudioCacheService.this.startUpdater(file, uri, path, intent);
					}
				}
			}

			if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					isLoadedOrCurrent = isCurrent || cache.isInCache(uri);
					if (isLoadedOrCurrent) {
						// Missing extras default to 0. A total of 0 gives the progress bar a
						// maximum of 0.
						long downloadBytes = intent.getLongExtra("cloud.torviria.mohamedkastali.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("cloud.torviria.mohamedkastali.extra.TOTAL_BYTES", 0);

						String notificationContent = "";
						String path = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.TO_PATH");
						if (path != null) notificationContent = getFileNameFromPath(path);
						// setProgress takes ints, so byte counts above Integer.MAX_VALUE wrap when
						// they are cast.
						Notification notification = getNotificationBuilder()
								.setContentText(notificationContent)
								.setProgress((int) totalBytes, (int) downloadBytes, false)
								.build();
						// It uses the same id as the foreground notice, so it replaces that
						// notice's text and bar in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			// The state is always set to CANCELLED. The pending entry and the counter are changed
			// only when the current file or a tracked request was waiting on this URI.
			if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					isLoadedOrCurrent = isCurrent || cache.isInCache(uri);
					if (isLoadedOrCurrent) {
						cache.setState(uri, CacheItem.CacheState.CANCELLED);
						boolean updateUI = isCurrent || isPendingDownload(uri);
						if (updateUI) {
							removePendingDownload(uri);
							onDownloadFinished();
						}
					}
				}
			}

			// The downloader's message is forwarded when it is non-empty. Otherwise a generic
			// error with no key is sent.
			if ("cloud.torviria.mohamedkastali.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					isLoadedOrCurrent = isCurrent || cache.isInCache(uri);
					if (isLoadedOrCurrent) {
						cache.setState(uri, CacheItem.CacheState.ERROR);
						String message = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							AudioCacheService.this.broadcastError(message);
						} else {
							AudioCacheService.this.broadcastError();
						}
						boolean updateUI = isCurrent || isPendingDownload(uri);
						if (updateUI) {
							removePendingDownload(uri);
							onDownloadFinished();
						}
					}
				}
			}
		}
	}
	/**
	 * Only a reply naming savingFile counts. Each outcome (saved, cancelled or error) clears
	 * savingFile and then starts any load waiting in pendingFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("cloud.torviria.mohamedkastali.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
				// Example: the save starts at 100 ms, a change is stamped at 150 and SAVED arrives
				// at 200. lastSaveTime becomes 100, so 150 > 100 keeps isSaveNeeded true.
				if (file != null && file.equals(savingFile)) {
					lastSaveTime = saveStartTime; // changes made while it ran are still to save
					Intent savedIntent = new Intent();
					savedIntent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("cloud.torviria.mohamedkastali.extra.FILENAME", file);
					localBroadcastManager.sendBroadcast(savedIntent);
					// Cleared before the pending load starts, so a later save of the same name is
					// not refused.
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) { // load after save
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}

			if ("cloud.torviria.mohamedkastali.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) { // load if waiting
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}

			if ("cloud.torviria.mohamedkastali.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) { // load if waiting
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	/**
	 * Handles two kinds of load: plain loads that were started for the current file, and
	 * merge-and-delete loads that were started by loadAndMerge.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("cloud.torviria.mohamedkastali.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
				if (file != null && file.length() > 0) {
					// A merge load folds another file into the live map. LOADED is broadcast only
					// if a stored map was found and merged.
					boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.mohamedkastali.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (mergeAndDelete(file)) {
							lastSaveRequestTime = System.currentTimeMillis(); // save cache time
							broadcastLoaded(file);
						}
					} else {
						// A plain load is used only if its file is still current. setCurrentFile
						// clears loadingFile when the user leaves, so a late reply for an old file
						// does nothing.
						if (file.equals(currentFile)) {
							// Passes true so that entries put into the live map while loading are
							// merged into the loaded map before it becomes live.
							useCacheFor(file, true);
							if (file.equals(pendingFile)) pendingFile = ""; // prevent re-loading, pending file(s)
							lastSaveRequestTime = System.currentTimeMillis(); // save cache time
							broadcastLoaded(file);
							// Cleared last, so a later startLoader for the same name is not
							// refused as a duplicate.
							loadingFile = "";
						}
					}
				}
				return;
			}

			if ("cloud.torviria.mohamedkastali.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}
				return;
			}

			// For a merge request, the missing file is only flagged so it is never asked for
			// again. A plain load reports an error only when it is the one awaited, and the fresh
			// empty map stays live.
			if ("cloud.torviria.mohamedkastali.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.mohamedkastali.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, file);
				} else {
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
				return;
			}

			// Errors from merge loads are not reported. Plain load errors are handled the same way
			// as not-found.
			if ("cloud.torviria.mohamedkastali.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.mohamedkastali.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
	// receiver for broadcasts from AudioCacheUpdater
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Replies from the updater, which records downloads belonging to other cache files.
		 * DOWNLOADED is broadcast for every saved key, and the pending bookkeeping is done only
		 * for tracked URIs.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.mohamedkastali.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.PATH");
					// if autoplay -> call the intent
					boolean autoplay = intent.getBooleanExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent intentToCall = intent.getParcelableExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY_INTENT");
						if (intentToCall != null) {
							try {
								intentToCall.send();
							} catch (PendingIntent.CanceledException e) {
								// pending intent canceled
							}
						}
					}
					// send details to localBroadcastManager
					boolean updateUI = isPendingDownload(uri);
					if (updateUI) {
						removePendingDownload(uri);
						broadcastDownloaded(uri, path);
						onDownloadFinished();
					} else {
						// The same broadcast as above, but it does not change the counter, because
						// nothing here was waiting on this URI.
						broadcastDownloaded(uri, path);
					}
				}
				return;
			}
			// Cancel and error replies only release a tracked download. No broadcast is sent for
			// them.
			if ("cloud.torviria.mohamedkastali.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.KEY");
				if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
					removePendingDownload(uri);
					onDownloadFinished();
				}
				return;
			}
			if ("cloud.torviria.mohamedkastali.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.KEY");
				if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
					removePendingDownload(uri);
					onDownloadFinished();
				}
			}
		}
	}

	/**
	 * Set in onCreate. Every broadcast helper uses it, so none of them can run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;
	/**
	 * Created once on first use and then reused. Each progress update changes its text and bar
	 * before building.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Null whenever it is empty. It is created by the first call to trackPendingDownload.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * All values are wall-clock milliseconds. A save is needed when lastSaveRequestTime is greater
	 * than lastSaveTime, and saveStartTime is copied into lastSaveTime when the matching SAVED
	 * reply arrives.
	 */
	private long lastSaveTime, lastSaveRequestTime, saveStartTime;
	/**
	 * Raised once by each downloadFile call that gets past the pending check. onDownloadFinished
	 * lowers it and never lets it drop below zero.
	 */
	private int activeDownloads; // counter

/** Cache maps by file name, handed to the saver and taken from the loader. */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty name is ignored. A null map removes whatever is stored under that name.
	 */
	public static void putCacheMap(String file, AudioCacheMap map) {
		if (file == null || file.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null) return;
		if (map != null) {
			cacheMaps.put(file, map);
		} else {
			cacheMaps.remove(file);
		}
	}
	/**
	 * Returns null for an empty name, when nothing has been stored yet, or when the name has no
	 * entry.
	 */
	public static AudioCacheMap getCacheMap(String file) {
		if (file != null && file.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(file);
		}
		return null;
	}


	/**
	 * With a live instance, the changed check runs directly. Otherwise SAVE_CACHE with
	 * ONLY_IF_CHANGED is sent, and onStartCommand applies the same check.
	 */
	static void saveCache(Context context, AudioCacheService cacheService) {
		if (cacheService != null) {
			cacheService.saveCacheIfChanged();
		} else {
			Intent intent = new Intent("cloud.torviria.mohamedkastali.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("cloud.torviria.mohamedkastali.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}
	/**
	 * Saves only the live map, under the current file's name.
	 */
	private void saveCacheIfChanged() {
		boolean changed = isSaveNeeded();
		// save only if changed
		if (changed) {
			System.currentTimeMillis();
			startSaverFor(currentFile);
		}
	}
	/**
	 * Example: request stamp 500 and last save 400 give true. After a save that began at 450
	 * finishes, 500 > 450 is still true.
	 */
	private boolean isSaveNeeded() { return (lastSaveRequestTime > lastSaveTime); }

	private void startSaverFor(String file) {
		startSaver(file, cache);
	}
	/**
	 * The map is stored under the file name before the saver starts. A request for a name that is
	 * already saving is dropped rather than queued, but its stamp remains, so a later check saves
	 * it. On API 26 and above the saver is started as a foreground service, which must call
	 * startForeground soon after starting.
	 */
	private void startSaver(String file, AudioCacheMap map) {
		if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
			// start the service
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(file, map);
			intent.putExtra("cloud.torviria.mohamedkastali.extra.FILENAME", file);
			// remember the file being saved
			savingFile = file;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A repeat request for a file that is already loading is ignored. When LOADED arrives,
	 * useCacheFor reads the map stored under the name.
	 */
	final void startLoader(String file) {
		if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("cloud.torviria.mohamedkastali.extra.FILENAME", file);
			loadingFile = file;
			startService(intent);
			// prevent loading a pending (not yet loaded) file
			if (file.equals(pendingFile)) pendingFile = "";
		}
	}

	/**
	 * If no map is stored under the name, a fresh empty map becomes live, is stored under that
	 * name, and a loader is started. Its LOADED reply calls this again with merging on. If a map
	 * is stored, it is adopted, and merging is skipped when it is already the live map.
	 */
	private void useCacheFor(String file, boolean mergeExtras) {
		// use the loaded map or create new one
		AudioCacheMap extraCache = AudioCacheService.getCacheMap(file);
		if (extraCache == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
			// listen to status changes
			cache.statusListener = this.statusListener;
			putCacheMap(file, cache);
			startLoader(file);
		} else {
			// Re-attached so that the adopted map reports deletions and status changes to this
			// service.
			extraCache.cacheListener = this.cacheListener;
			extraCache.statusListener = this.statusListener;
			// merge (current map into) extra cache
			if (mergeExtras && cache != null && extraCache != cache) {
				extraCache.merge(cache);
			}
			cache = extraCache;
		}
		// Set only after the map swap, so currentFile always names the map that is now live.
		currentFile = file;
	}

	/**
	 * Runs only for a file other than the current one that has a stored map. The live entries are
	 * merged into that map, which then becomes live under the current name. The source file is
	 * deleted, flagged as not found, and its stored map is dropped. Returns false when no map is
	 * stored.
	 */
	private boolean mergeAndDelete(String file) {
		if (file != null && file.length() > 0 && !file.equals(currentFile)) {
			// use the loaded map or create new one
			AudioCacheMap extraCache = AudioCacheService.getCacheMap(file);
			if (extraCache != null) {
				if (extraCache != null) {
					extraCache.cacheListener = this.cacheListener;
					extraCache.statusListener = this.statusListener;
					// merge (current map into) extra cache
					if (extraCache != cache && cache != null) {
						extraCache.merge(cache);
					}
					cache = extraCache;
					// Stored under the current name so that the next save of the current file
					// writes the merged data.
					putCacheMap(currentFile, cache);
				}

				// delete file
				File doomedFile = this.getFileStreamPath(file);
				final String filePath = doomedFile.getAbsolutePath();
				if (doomedFile.exists()) {
					// delete the file in background
					new FileDeleter(new FileDeleter.FileDeleteCallback() {
						@Override
						public final void onDeleted(boolean ok) {
							if (!ok) broadcastErrorFor(filePath, getString(R.string.unable_to_delete_file, filePath));
						}
					}).execute(filePath);
				}
				// prevent checking existence
				AudioCacheService.markNotFound(AudioCacheService.this, file);
				// destroy the storage map
				if (file != null && file.length() > 0 && cacheMaps != null) cacheMaps.remove(file);
				return true;
			}
		}
		return false;
	}

/**
 * markNotFound
 *
 * Mark a file as non-existing in the user's device file-system to prevent checking again.
 */
	private static void markNotFound(Context context, String file) {
		// The key is the prefix followed by the file name. apply writes to disk asynchronously.
		if (file == null || file.length() <= 0) return;
		final SharedPreferences sp = context.getSharedPreferences(CACHE_PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putBoolean(PREF_NOT_FOUND + file, true);
				editor.apply();
			}
		}
	}

	// downloading

	private NotificationCompat.Builder getNotificationBuilder() {
		// Bound to the channel created in onCreate. It is ongoing, silent after the first alert,
		// and shows no timestamp.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true) // without sound/vibration
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

/**
 * startForegroundNotification
 *
 * Counts an active download and keeps the service in the foreground with the given notification.
 */
	private void startForegroundNotification(Notification notification) {
		// Each call adds one download. Repeated startForeground calls with the same id update a
		// single notice.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	private void stopForegroundNotification() {
		// Passing true also removes the notice from the status bar.
		stopForeground(true);
	}
	/**
	 * Sent once the downloader reports that a transfer for a tracked entry has begun.
	 */
	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", fromUri);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tolerates both a null set and a null uri, returning false for either.
	 */
	final boolean isPendingDownload(String uri) {
		return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
	}
	private void trackPendingDownload(String uri) {
		// An ArraySet ignores a URI that is already present.
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}
	private void removePendingDownload(String uri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			// Dropped to null when it becomes empty, which is the case isPendingDownload checks
			// for.
			if (pendingDownloads.isEmpty()) pendingDownloads = null;
		}
	}
	/**
	 * Example: with two downloads the counter is 2. The first finish leaves 1 and the notice stays
	 * up. The second leaves 0, which saves any changes and leaves the foreground. Extra finish
	 * calls are held at zero.
	 */
	private void onDownloadFinished() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCacheIfChanged();
			stopForegroundNotification();
		}
	}

	/**
	 * Example: "/a/b/song.mp3" gives "song.mp3". A backslash is searched for only when no forward
	 * slash is found, and a path with neither separator is returned unchanged.
	 */
	private static String getFileNameFromPath(String path) {
		if (path == null) return "";
		int slashLocation = path.lastIndexOf('/');
		if (slashLocation < 0) slashLocation = path.lastIndexOf('\\');
		boolean fileNameFound = (slashLocation >= 0);
		if (fileNameFound) {
			path = path.substring(slashLocation + 1);
		}
		return path;
	}
	/**
	 * Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT, then sets the file,
	 * key and path explicitly. The updater receiver reads KEY, PATH and the autoplay extras from
	 * the reply.
	 */
	private void startUpdater(String file, String uri, String to, Intent downloaderIntent) {
		if (file == null || file.isEmpty() || uri == null || uri.isEmpty() || to == null || to.isEmpty()) return;
		Intent intent = new Intent("cloud.torviria.mohamedkastali.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (downloaderIntent != null) intent.putExtras(downloaderIntent.getExtras());
		intent.putExtra("cloud.torviria.mohamedkastali.extra.AUDIO_CACHE_FILENAME", file);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.KEY", uri);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.PATH", to);
		ContextCompat.startForegroundService(this, intent);
	}
	/**
	 * Carries only a message, with no key.
	 */
	final void broadcastError(String text) {
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.mohamedkastali.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.ERROR_MESSAGE", text);
		localBroadcastManager.sendBroadcast(intent);
	}

	// interface

	@Override
	public final void setCurrentFile(String file) {
		// file must not be null, because its length is read first. An empty name does nothing, and
		// so does the file that is already current.
		if (file.length() > 0) {
			if (cache != null) {
				if (file.equals(currentFile)) return;
				// First selection: merging is on, so entries gathered before any file was chosen
				// join that file's map.
				if (currentFile == null || currentFile.length() <= 0) {
					useCacheFor(file, true);
					return;
				}
				// The old map stays stored under its name until its saver finishes, since the live
				// cache is replaced just after. A file still loading keeps the map its loader
				// stores: the live one holds only part of it.
				if (currentFile.equals(loadingFile)) {
					loadingFile = ""; // its reply is dropped unless the file is current again
				} else {
					putCacheMap(currentFile, cache); // keep the old map for the saver
					startSaverFor(currentFile);
				}
			}
			// Switching files: merging is off, so the old file's entries do not leak into the new
			// map.
			useCacheFor(file, false);
		}
	}
	@Override
	public final void loadAndMerge(String file) {
		// Skips files flagged as not found and the current file. The loader is asked with
		// MERGE_AND_DELETE, so its reply goes to mergeAndDelete instead of replacing the live map.
		if (file.length() > 0) {
			boolean notFound = false;
			if (file.length() > 0) {
				final SharedPreferences sp = getSharedPreferences(CACHE_PREFS, MODE_PRIVATE);
				if (sp != null) {
					notFound = sp.getBoolean(PREF_NOT_FOUND + file, false);
				}
			}
			if (!notFound && !file.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("cloud.torviria.mohamedkastali.extra.FILENAME", file);
				intent.putExtra("cloud.torviria.mohamedkastali.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Each controller method forwards to the live map. After onDestroy sets the cache to null,
	 * setters do nothing and getters return NONE, -1, an empty item, false or an empty string.
	 */
	@Override
	public final void setKeep(String uri, boolean keep) {
		if (cache != null) {
			cache.setKeep(uri, keep);
		}
	}
	@Override
	public final void setState(String uri, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(uri, state);
		}
	}
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}
	@Override
	public final void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setProgressAndState(uri, progress, state);
		}
	}
	@Override
	public final CacheItem.CacheState getState(String uri) {
		return (cache != null) ? cache.getState(uri) : CacheItem.CacheState.NONE;
	}
	@Override
	public final int getProgress(String uri) {
		return (cache != null) ? cache.getProgress(uri) : -1;
	}
	@Override
	public final CacheItem getCacheItem(String uri) {
		return cache != null ? cache.getCacheItem(uri) : CacheItem.empty();
	}
	/** Returns true if uri exists in cache. */
	@Override
	public final boolean isInCache(String uri) {
		return (cache != null) && cache.isInCache(uri);
	}

	@Override
	public final boolean hasFile(String uri) {
		return (cache != null) && cache.hasFile(uri);
	}
	@Override
	public final String getFilePath(String uri) {
		return (cache != null) ? cache.getFilePath(uri) : "";
	}
	@Override
	public final String getFileName(String uri) {
		return (cache != null) ? cache.getFileName(uri) : "";
	}
	@Override
	public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}
	/**
	 * Shorthand that never overwrites and has no autoplay intent.
	 */
	@Override
	public final boolean download(String uri, boolean autoplay) {
		return downloadFile(uri, false, autoplay, null);
	}
	/**
	 * An already tracked URI returns true without being counted again. Otherwise the counter is
	 * raised and the service enters the foreground before any checks, so every early exit calls
	 * onDownloadFinished to undo it. Example: with the cache disabled, the counter goes 1 then 0,
	 * a save is checked and the notice is removed.
	 */
	@Override
	public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// a download is already in progress
		if (isPendingDownload(uri)) return true;
		// prepare notification
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		startForegroundNotification(notification);
		// check arguments; a request that ends here ends its notice too
		if (cache == null) { onDownloadFinished(); return false; }
		if (uri == null || uri.length() <= 0) { onDownloadFinished(); return false; }
		// A recorded file that still exists on disk ends the request as READY. A recorded path
		// whose file has gone is downloaded again.
		if (!overwrite && cache.hasFile(uri)) { // handle overwrite
			String path = cache.getFilePath(uri);
			if (new File(path).exists()) {
				cache.setState(uri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(uri, path);
				onDownloadFinished();
				return true;
			}
		}
		if (!CachePrefs.isCacheEnabled()) { onDownloadFinished(); return false; }
		// prepare state
		cache.setState(uri, CacheItem.CacheState.QUEUED);
		File cacheDirectory = new File(cache.getCacheDirectory());
		cacheDirectory.mkdirs();
		// The generated path is recorded before the downloader starts, so getFilePath returns it
		// from this point on.
		String cacheFilePath = cache.generateFilePath(uri);
		cache.setFilePath(uri, cacheFilePath);
		// start downloader (service)
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", uri);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.TO_PATH", cache.getFilePath(uri));
		intent.putExtra("cloud.torviria.mohamedkastali.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", autoplay);
		// The current file tag lets the downloader receiver route the reply either to the live map
		// or to the updater.
		intent.putExtra("cloud.torviria.mohamedkastali.extra.AUDIO_CACHE_FILENAME", currentFile);
		// add timestamp
		intent.putExtra("cloud.torviria.mohamedkastali.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) intent.putExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY_INTENT", autoplayIntent);
		intent.putExtra("cloud.torviria.mohamedkastali.extra.OVERWRITE", false);
		// The excluded MIME types are passed to the downloader as a list.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("cloud.torviria.mohamedkastali.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		// Tracked after the start, so repeat requests for this URI return early until it finishes.
		trackPendingDownload(uri);
		return true;
	}
	@Override
	public final void cancelDownload(String uri) {
		// Only a queued or downloading entry is cancelled. The result comes back as the
		// downloader's CANCELLED broadcast.
		if (cache != null && (uri != null) && (uri.length() > 0)) {
			CacheItem.CacheState state = cache.getState(uri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				// start by a cancel signal
				Intent intent = new Intent("cloud.torviria.mohamedkastali.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("cloud.torviria.mohamedkastali.extra.FROM_URI", uri);
				intent.putExtra("cloud.torviria.mohamedkastali.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("cloud.torviria.mohamedkastali.extra.AUDIO_CACHE_FILENAME", currentFile);
				this.startService(intent);
			}
		}
	}
	@Override
	public final boolean deleteCachedFile(final String uri) {
		// Returns true when the cache is enabled and the entry has a file, even if its path is
		// empty. An existing file is deleted in the background, and an entry whose file is missing
		// is reset to not kept and READY at once.
		if (cache != null && (uri != null) && (uri.length() > 0)) {
			if (CachePrefs.isCacheEnabled() && cache.hasFile(uri)) {
				// delete when it is downloaded
				final String path = cache.getFilePath(uri);
				if (path != null && path.length() > 0) {
					// delete the file
					if (new File(path).exists()) {
						final AudioCacheMap map = cache; // onDestroy may clear the field before the reply
						new FileDeleter(new FileDeleter.FileDeleteCallback() {
							@Override
							public final void onDeleted(boolean ok) {
								if (ok) {
									map.setKeep(uri, false);
									map.setState(uri, CacheItem.CacheState.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						cache.setKeep(uri, false);
						cache.setState(uri, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	// service lifecycle

	@Override
	public void onCreate() {
		// The broadcast manager is set up before anything that can broadcast. The audio directory
		// is then fixed for every map, and on API 26 and above the notification channel is created
		// before any notice uses it.
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// A static field, so all maps share the app cache subdirectory named audio.
		AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getPath();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final String notificationChannelId = "audio_cache";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(
					notificationChannelId, getString(R.string.audio_manager_notification_channel),
					importance
			);
			// Download notices are hidden on the lock screen, with no badge, lights or vibration,
			// at low importance.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The status listener field is initialised after the cache field, so it is attached here
		// instead. A null map or the EMPTY map is replaced with a new one.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
		cache.statusListener = this.statusListener;

		// add intent filter for the file downloader
		if (downloaderReceiver == null) {
			// Each receiver is registered once per instance. onDestroy unregisters it and sets it
			// to null.
			IntentFilter intentFilter = new IntentFilter("cloud.torviria.mohamedkastali.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.torviria.mohamedkastali.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("cloud.torviria.mohamedkastali.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("cloud.torviria.mohamedkastali.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.mohamedkastali.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		// add intent filter for the file saver
		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("cloud.torviria.mohamedkastali.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("cloud.torviria.mohamedkastali.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("cloud.torviria.mohamedkastali.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// Reset together with registration, so no save counts as in flight for this
				// instance.
				savingFile = "";
			}
		}
		// add intent filter for the loader
		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("cloud.torviria.mohamedkastali.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("cloud.torviria.mohamedkastali.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("cloud.torviria.mohamedkastali.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("cloud.torviria.mohamedkastali.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				// Reset the same way, so no load counts as awaited.
				loadingFile = "";
			}
		}

		// add intent filter for the updater
		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("cloud.torviria.mohamedkastali.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("cloud.torviria.mohamedkastali.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("cloud.torviria.mohamedkastali.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START does nothing beyond creating the service, and SET_ITEM is accepted but does
		// nothing. SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given.
		String action = intent.getAction();

		if (!action.equals("cloud.torviria.mohamedkastali.AudioCache.action.START")) {
			if (action.equals("cloud.torviria.mohamedkastali.AudioCache.action.SAVE_CACHE")) {
				String file = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
				// use current if unspecified
				if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) file = currentFile;
				boolean onlyIfChanged = intent.getBooleanExtra("cloud.torviria.mohamedkastali.extra.ONLY_IF_CHANGED", false);
				// Without ONLY_IF_CHANGED the save runs even when nothing has changed.
				if (!onlyIfChanged || isSaveNeeded()) {
					startSaverFor(file);
				}
			} else if (action.equals("cloud.torviria.mohamedkastali.AudioCache.action.LOAD_CACHE")) {
				String file = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FILENAME");
				// use the current file if not specified
				if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) file = currentFile;
				startLoader(file);
			} else if (action.equals("cloud.torviria.mohamedkastali.AudioCache.action.SET_ITEM")) {
			} else if (action.equals("cloud.torviria.mohamedkastali.AudioCache.action.DOWNLOAD")) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("cloud.torviria.mohamedkastali.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.mohamedkastali.extra.AUTOPLAY_INTENT");
				downloadFile(uri, overwrite, autoplay, autoplayIntent);
			} else if (action.equals("cloud.torviria.mohamedkastali.AudioCache.action.DELETE")) {
				String uri = intent.getStringExtra("cloud.torviria.mohamedkastali.extra.FROM_URI");
				deleteCachedFile(uri);
			}
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	@Override
	public boolean onUnbind(Intent intent) { // allow rebinding of the client
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
	@Override
	public void onDestroy() {
		// unregister downloader receiver
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile here means the save below is never refused as a duplicate.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs while the map is still set. Afterwards the listeners are detached and the field is
		// cleared, so controller calls do nothing and pending deletion callbacks use their own
		// captured map.
		saveCacheIfChanged();
		if (cache != null) { cache.statusListener = null; cache.cacheListener = null; }
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
