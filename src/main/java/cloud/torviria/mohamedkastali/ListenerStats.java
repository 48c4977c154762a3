package cloud.torviria.mohamedkastali;

/**
 * The figures a stream server reports about its listeners.
 */
final class ListenerStats {
    /**
     * All zeros and an empty title. Callers compare by reference, so another all-zero
     * ListenerStats does not count as empty.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream has a source and is on the air. */
    final int serverStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * The argument order is not the order of the fields on the stats page; ListenerStatsTask maps
     * one to the other.
     */
    ListenerStats(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners,
                  int maxListeners, int bitrate, String songTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no stats"; callers compare with it by reference. */
    static ListenerStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
