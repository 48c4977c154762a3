package cloud.torviria.mohamedkastali;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track. Any of them is null when the file does not carry it.
 */
final class TrackMetadata {
    final String title;
    final String album;
    final String artist;
    final String year;

    /** Reads the tags of the retriever's data source. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
