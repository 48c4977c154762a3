package cloud.torviria.mohamedkastali;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService has published under FILENAME to the app's file of
 * that name; replies SAVED, CANCELLED (no map published) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	static final String PREFIX = "cloud.torviria.mohamedkastali.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started as a foreground service, so it shows this notice while it runs. */
	static Notification notification(Context context) {
		// On API 26+, this notice shows only if the "audio_cache" channel exists.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.cache_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start, before the request is queued for onHandleIntent.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(PREFIX + "extra.FILENAME");
		// The map comes only from memory. If AudioCacheService no longer holds it, nothing is
		// written and the reply is CANCELLED.
		AudioCacheMap map = AudioCacheService.getCacheMap(file);
		String result = "CANCELLED";
		if (map != null) {
			try {
				map.write(this, file);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is passed back, not the other request extras.
		reply.putExtra(PREFIX + "extra.FILENAME", file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
