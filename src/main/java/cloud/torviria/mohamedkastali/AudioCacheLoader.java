package cloud.torviria.mohamedkastali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the app's cache file FILENAME and publishes the map through
 * AudioCacheService.putCacheMap; replies LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	static final String PREFIX = "cloud.torviria.mohamedkastali.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result = "FILE_NOT_FOUND";
		// A missing file is not an error: nothing is published, and the reply is FILE_NOT_FOUND.
		if (getFileStreamPath(file).exists()) {
			try {
				AudioCacheService.putCacheMap(file, AudioCacheMap.read(this, file));
				result = "LOADED";
			} catch (Exception e) { // unreadable or not a cache map
				result = "ERROR";
			}
		}
		// The result is the last part of the action, e.g. "...AudioCacheLoader.broadcast.LOADED".
		Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so the receiver can tell which file the reply is for and
		// whether to merge and delete it.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
