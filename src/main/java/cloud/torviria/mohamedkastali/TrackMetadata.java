package cloud.torviria.mohamedkastali;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The tags of one track. Any of them is null when the file does not carry it.
 */
final class TrackMetadata {
    final String title;
    final String album;
    final String artist;
    final String year;

    /** Reads the tags of the source that is set on a new retriever; null when it can't be read. */
    static TrackMetadata read(Consumer<MediaMetadataRetriever> source) {
        // A new retriever is made for each read and released in every case.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.accept(retriever);
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release declares IOException. It is ignored so a failed release never replaces
                // the result.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private TrackMetadata(MediaMetadataRetriever retriever) {
        // All four tags are read while the retriever is still open, before read's finally releases
        // it.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
