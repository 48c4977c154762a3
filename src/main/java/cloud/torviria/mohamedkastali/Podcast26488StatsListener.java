package cloud.torviria.mohamedkastali;

/**
 * Forwards listener stats for one audio item to the podcast screen and keeps the text of certain
 * failures.
 */
final class Podcast26488StatsListener implements RemoteInfoTask2.Listener {
    final AudioItem audioItem;
    final Podcast26488 podcast;

    Podcast26488StatsListener(Podcast26488 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        audioItem = audioitem;
    }

    @Override
    public final void onListenerStats(ListenerStats stats)
    {
        podcast.postTrackInfo(audioItem, stats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            podcast.lastBadHtml = s;
        }
    }
}
