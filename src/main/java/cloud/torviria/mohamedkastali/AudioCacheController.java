package cloud.torviria.mohamedkastali;

import android.app.PendingIntent;

/**
 * What the screens and adapters use of the audio cache: one entry per audio uri, with its state,
 * play progress, keep (downloaded) flag and the path of its cached file.
 */
public interface AudioCacheController {
	/** Selects the cache file that the entries are loaded from and saved to. */
	void setCurrentFile(String file);
	/** Loads another cache file, merges its entries into the current cache and deletes it. */
	void loadAndMerge(String file);

	/**
	 * keep is the downloaded flag. AudioCacheMap never drops kept entries when it trims.
	 */
	void setKeep(String uri, boolean keep);
	void setState(String uri, CacheItem.CacheState state);
	void setProgress(String uri, int progress);
	void setProgressAndState(String uri, int progress, CacheItem.CacheState state);

	/**
	 * AudioCacheMap answers an unknown uri with NONE, 0, an empty item or "" rather than null.
	 */
	CacheItem.CacheState getState(String uri);
	int getProgress(String uri);
	CacheItem getCacheItem(String uri);
	boolean isInCache(String uri);
	boolean hasFile(String uri);
	String getFilePath(String uri);
	String getFileName(String uri);
	String getCacheDirectory();

	boolean download(String uri, boolean autoplay);
	boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String uri);
	boolean deleteCachedFile(String uri);
}
