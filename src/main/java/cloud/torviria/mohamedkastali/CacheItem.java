package cloud.torviria.mohamedkastali;

import android.content.Context;

import java.io.Serializable;

/** One entry of the audio cache. */
public class CacheItem implements Serializable {
	/**
	 * Kept at 1 so stored entries still deserialize; changing it makes earlier serialized
	 * CacheItems unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		/**
		 * A label id of 0 marks a state with no text; getLabel checks for it before calling
		 * getText.
		 */
		NONE(0), QUEUED(R.string.cache_state_queued), DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.cache_state_downloaded), CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error), READY(R.string.cache_state_ready),
		PLAYING(R.string.cache_state_playing), STREAMING(R.string.cache_state_streaming),
		PAUSED(R.string.cache_state_paused), STOPPED(R.string.cache_state_stopped);

		private final int labelId;

		CacheState(int labelId) {
			this.labelId = labelId;
		}

		/** The text shown for this state; empty for NONE. */
		public CharSequence getLabel(Context context) {
			return labelId == 0 ? "" : context.getText(labelId);
		}
	}

	public CacheState state = CacheState.NONE;
	/** True once the file has been downloaded and is to be kept. */
	public boolean keep;
	/** Absolute path of the cached file; empty until a download is started. */
	public String filePath = "";
	/** Play position in milliseconds. */
	public int progress;

	/**
	 * A new entry on each call: state NONE, not kept, empty path, position 0.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
