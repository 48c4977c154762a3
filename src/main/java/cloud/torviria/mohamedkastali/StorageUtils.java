package cloud.torviria.mohamedkastali;

import android.os.Environment;

public final class StorageUtils {
	private StorageUtils() {
	}

	/** True when shared external storage is mounted for reading and writing. */
	public static boolean isExternalStorageAvailable() {
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
