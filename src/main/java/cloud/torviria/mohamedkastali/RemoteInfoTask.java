package cloud.torviria.mohamedkastali;

import java.util.HashMap;

/**
 * Reads the tags of a remote track. execute takes the track's URL.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    RemoteInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // The variant with headers is the one that accepts http URLs.
        return TrackMetadata.read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadata(metadata);
    }
}
