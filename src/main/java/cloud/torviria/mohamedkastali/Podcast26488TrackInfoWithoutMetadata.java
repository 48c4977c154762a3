package cloud.torviria.mohamedkastali;

/**
 * Shows track info for one audio item with only its title and description, clearing the other
 * fields.
 */
final class Podcast26488TrackInfoWithoutMetadata implements Runnable {
    final AudioItem audioItem;
    final Podcast26488 podcast;

    Podcast26488TrackInfoWithoutMetadata(Podcast26488 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Ends in the same state as the listener's null-metadata branch, without reading any tags.
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.pendingTrack = null;
        // Both pending fields are cleared before the info fields are set, in a different order
        // from the metadata path.
        podcast.trackInfoTitle = audioItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        // Each dialog opened this way starts scrolled to the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
