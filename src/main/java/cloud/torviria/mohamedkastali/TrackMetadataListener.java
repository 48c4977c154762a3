package cloud.torviria.mohamedkastali;

/**
 * Told on the main thread when a RemoteInfoTask or AssetMetadataTask ends.
 */
interface TrackMetadataListener {
    /** metadata is null when the track could not be read. */
    void onTrackMetadata(TrackMetadata metadata);
}
