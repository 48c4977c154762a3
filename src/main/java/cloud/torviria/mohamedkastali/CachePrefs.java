package cloud.torviria.mohamedkastali;

/** Audio cache settings. The app has no setting for them, so they have fixed values. */
public final class CachePrefs {
	/**
	 * No instances; only the static getters are used.
	 */
	private CachePrefs() {
	}

	/** Downloads are allowed and downloaded files are used. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Entries left queued are downloaded without being asked again. */
	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
