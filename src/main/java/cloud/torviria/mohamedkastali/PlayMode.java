package cloud.torviria.mohamedkastali;

/**
 * How an episode that is not in the cache is played: streamed from its URL, or downloaded into
 * the cache first and played from there once the download is done.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
