package cloud.torviria.mohamedkastali;

/** Told when the state or the keep flag of a cache entry has changed. */
public interface StatusListener {
	/**
	 * For a keep-flag change, state may be the same as before.
	 */
	void onStatusChanged(String key, CacheItem.CacheState state);
}
