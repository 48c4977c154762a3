package cloud.torviria.mohamedkastali;

/**
 * Shows track info for one audio item with only its title and description, clearing the other
 * fields.
 */
final class Podcast26488Closure17 implements Runnable {
    final AudioItem audioItem;
    final Podcast26488 podcast;

    Podcast26488Closure17(Podcast26488 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast26488.access$4700(podcast);
        Podcast26488.access$4900(podcast);
        // The fields are set after the same two helper calls, in a different order from the
        // metadata path.
        podcast.trackInfoTitle = audioItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        Podcast26488.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
