package cloud.torviria.mohamedkastali;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by audio uri. When more than maxSize entries are held, the oldest entry that
 * is not kept is dropped and its file deleted. Cache files hold the entries as a serialized map.
 */
public class AudioCacheMap {
	public interface CacheListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0, every entry that is not kept is dropped as soon as it is added.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Folder of the downloaded files; set by AudioCacheService when it is created. */
	static String cacheDirectory = "";

	public StatusListener statusListener;
	public CacheListener cacheListener;
	private final int maxSize;
	/**
	 * Insertion order: trim drops the oldest insert first, and setting an existing uri again does
	 * not move it.
	 */
	final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxSize, CacheListener cacheListener) {
		this.maxSize = maxSize;
		this.cacheListener = cacheListener;
	}

	public synchronized boolean isInCache(String uri) {
		return items.containsKey(uri);
	}
	public synchronized boolean hasFile(String uri) {
		CacheItem item = items.get(uri);
		// A file counts only when the entry is kept and has a path; a path on an unkept entry does
		// not.
		return item != null && item.keep && item.filePath.length() > 0;
	}
	public synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}
	public synchronized int getProgress(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.progress : 0;
	}
	public synchronized CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		// Never null, so callers need no check.
		return item != null ? item : CacheItem.empty();
	}
	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.filePath : "";
	}
	public String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}
	public String getCacheDirectory() {
		return cacheDirectory;
	}

	/** A file name in the cache folder that differs for uris ending in the same name. */
	public String generateFilePath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(cacheDirectory, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}
	public synchronized void setFilePath(String uri, String path) {
		itemFor(uri).filePath = path;
	}

	public void setKeep(String uri, boolean keep) {
		CacheItem item;
		synchronized (this) {
			item = itemFor(uri);
			// An unchanged value notifies nobody; listeners hear only real changes.
			if (item.keep == keep) return;
			item.keep = keep;
		}
		// The listener runs outside the lock, so the map is not held while the listener works.
		changed(uri, item.state);
	}
	public void setState(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = itemFor(uri);
			if (item.state == state) return;
			item.state = state;
		}
		changed(uri, state);
	}
	public synchronized void setProgress(String uri, int progress) {
		// Progress changes notify nobody.
		itemFor(uri).progress = progress;
	}
	public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = itemFor(uri);
			item.progress = progress;
			item.state = state;
		}
		// Unlike setState, this notifies even when the state is unchanged.
		changed(uri, state);
	}

	/** Takes over all entries of other; its entries replace those under the same uri. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// other is copied under its own lock and merged under this one, so the two locks are never
		// held together.
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
			trim();
		}
	}

	private void changed(String uri, CacheItem.CacheState state) {
		// Read once, so a listener cleared by another thread between the check and the call is not
		// called on null.
		StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(uri, state);
	}

	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
			// Every new entry may evict the oldest unkept one.
			trim();
		}
		return item;
	}

	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		// Stops at maxSize or when only kept entries remain, so kept entries can hold the map
		// above maxSize.
		while (items.size() > maxSize && it.hasNext()) {
			Map.Entry<String, CacheItem> entry = it.next();
			if (entry.getValue().keep) continue;
			it.remove();
			String path = entry.getValue().filePath;
			File file = new File(path);
			// An entry with no path, or whose file is already gone, is dropped without telling
			// cacheListener.
			if (path.length() > 0 && file.exists()) {
				boolean ok = file.delete();
				if (cacheListener != null) cacheListener.onFileDeleted(entry.getKey(), path, ok);
			}
		}
	}

	/** Reads the map saved in the app's file of that name. */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(Context context, String file) throws IOException, ClassNotFoundException {
		// A map read from file gets the default size and no listener. putAll bypasses itemFor, so
		// it is not trimmed on load.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file))) {
			map.items.putAll((Map<String, CacheItem>) in.readObject());
		}
		return map;
	}

	/** Saves the map to the app's file of that name. */
	void write(Context context, String file) throws IOException {
		LinkedHashMap<String, CacheItem> copy;
		synchronized (this) {
			// Snapshot under the lock; the slow file write runs without holding it.
			copy = new LinkedHashMap<>(items);
		}
		// MODE_PRIVATE replaces the whole file.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE))) {
			out.writeObject(copy);
		}
	}
}
