package cloud.torviria.mohamedkastali;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files whose paths it is given, off the main thread, and reports whether all went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleted(boolean ok);
	}

	private final FileDeleteCallback callback;

	public FileDeleter(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that does not exist counts as deleted; only a failed delete of an existing
			// file makes the result false.
			if (file.exists() && !file.delete()) ok = false;
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		// With a null callback the result is dropped.
		if (callback != null) callback.onDeleted(ok);
	}
}
