package cloud.torviria.mohamedkastali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * in memory if AudioCacheService still holds it, else the one in the file) and saves that file.
 * Replies SAVED, CANCELLED (no such cache) or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	static final String PREFIX = "cloud.torviria.mohamedkastali.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Uses the saver's notice, but under its own id.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result = "CANCELLED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(file);
			// Falls back to the file only when memory holds no map. With neither, the reply is
			// CANCELLED.
			if (map == null && getFileStreamPath(file).exists()) map = AudioCacheMap.read(this, file);
			if (map != null) {
				// Path, then keep, then state: whoever hears of DOWNLOADED sees an entry for which
				// hasFile is already true.
				map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
				map.setKeep(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				// Written even when the map came from memory, so the file matches the download.
				map.write(this, file);
				result = "SAVED";
			}
		} catch (Exception e) { // unreadable or unwritable cache file
			result = "ERROR";
		}
		Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras go back, so the receiver can autoplay with AUTOPLAY_INTENT.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
