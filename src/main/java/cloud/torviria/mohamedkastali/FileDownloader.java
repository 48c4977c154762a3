/*
 * Runs queued download requests one at a time on the IntentService worker thread, while
 * onStartCommand sees each intent on the main thread as it arrives. The concurrent cancelled set
 * they share lets a CANCEL reach a download already in progress. A request is checked against that
 * set, an existing target, the HTTP status and the content type before any bytes go to the .part
 * file.
 */
package cloud.torviria.mohamedkastali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. The data goes to a ".part"
 * file that takes the final name only when complete. A CANCEL request for a uri stops its download
 * whether it is running or still queued.
 */
public class FileDownloader extends IntentService {
	/**
	 * Actions, broadcasts and extras are all named from this prefix, for example PREFIX +
	 * "extra.FROM_URI", so senders and receivers must build the same strings.
	 */
	static final String PREFIX = "cloud.torviria.mohamedkastali.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

	/**
	 * Uris to cancel. A uri stays here until its own CANCEL intent reaches onHandleIntent, so each
	 * request for it handled before then is reported CANCELLED.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Seen here at once, not after the running download; queued as well so that the service
		// stops only after it.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Queue order decides the effect: requests for this uri queued ahead of the CANCEL and
			// not finished when it arrived have been stopped by now, and one queued after it
			// downloads normally.
			cancelled.remove(uri);
			return;
		}
		File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		if (cancelled.contains(uri)) {
			send("CANCELLED", intent);
			return;
		}
		// An existing target counts as downloaded unless OVERWRITE is set, and no connection is
		// made.
		if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
			send("DOWNLOADED", intent);
			return;
		}
		send("DOWNLOADING", intent);
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Anything but 200, such as 206 or 404, becomes ERROR with the code and the server's
			// message.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
			// charset=x" is looked up as "audio/mpeg".
			if (type != null && refused != null
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				sendError(intent, getString(R.string.download_error_type, type));
				return;
			}
			// -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0, lastReport = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked after each read, so a cancel stops the copy within one buffer, and
					// the bytes just read are not written.
					if (cancelled.contains(uri)) break;
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// Sends at most one PROGRESS every 250 ms; lastReport starts at 0, so the
					// first chunk is always reported, but the last bytes may go unreported before
					// DOWNLOADED.
					if (now - lastReport >= 250) {
						lastReport = now;
						sendProgress(intent, done, total);
					}
				}
			}
			// Reached after the streams are closed, so the part file is complete before it is
			// renamed or deleted.
			if (cancelled.contains(uri)) {
				part.delete();
				send("CANCELLED", intent);
			} else if (!part.renameTo(target)) {
				part.delete();
				sendError(intent, getString(R.string.unable_to_save_file, target.getPath()));
			} else {
				send("DOWNLOADED", intent);
			}
		} catch (IOException e) {
			// A malformed uri also lands here as an IOException; the part file may not exist yet.
			part.delete();
			sendError(intent, e.toString());
		} finally {
			// Runs on every path, including the early returns for a bad status or type.
			if (connection != null) connection.disconnect();
		}
	}

	private void sendProgress(Intent request, long bytes, long total) {
		Intent progress = broadcast("PROGRESS", request);
		progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
		progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
	}

	private void sendError(Intent request, String message) {
		Intent error = broadcast("ERROR", request);
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}

	private void send(String name, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(name, request));
	}

	/** The broadcast carries all extras of the request: FROM_URI, TO_PATH, AUTOPLAY and the rest. */
	private static Intent broadcast(String name, Intent request) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
