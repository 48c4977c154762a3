/*
 * Closes dialog 3 once metadata arrives, clears the pending task and track, fills the podcast's
 * track-info fields from the audio item and the metadata, and opens dialog 2 scrolled to the top.
 */
package cloud.torviria.mohamedkastali;

final class Podcast26488TrackInfoListener implements TrackMetadataListener {
    final AudioItem audioItem;
    final Podcast26488 podcast;

    Podcast26488TrackInfoListener(Podcast26488 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata)
    {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.trackInfoTitle = audioItem.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (trackMetadata != null)
        {
            podcast.trackInfoArtist = trackMetadata.artist;
            podcast.trackInfoAlbum = trackMetadata.album;
            podcast.trackInfoYear = trackMetadata.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrack = null;
        podcast.showDialog(2);
    }
}
