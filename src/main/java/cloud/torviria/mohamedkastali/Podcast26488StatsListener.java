package cloud.torviria.mohamedkastali;

/**
 * Forwards listener stats for one audio item to the podcast screen and keeps the url of certain
 * failures.
 */
final class Podcast26488StatsListener implements ListenerStatsTask.Listener {
    final AudioItem audioItem;
    final Podcast26488 podcast;

    Podcast26488StatsListener(Podcast26488 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onListenerStats(ListenerStats stats)
    {
        // The audio item goes along with the stats so the podcast can tell which item they belong
        // to.
        podcast.postTrackInfo(audioItem, stats);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the url in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1)
        {
            // A later failure with one of these codes replaces the url kept from an earlier one.
            podcast.lastBadHtml = url;
        }
    }
}
