package cloud.torviria.mohamedkastali;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets. execute takes its open descriptor, which
 * is closed when done.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor file = files[0];
        TrackMetadata metadata = TrackMetadata.read(
                retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        try {
            // A failed close is ignored, since the tags have already been read by then.
            file.close();
        } catch (IOException ignored) {
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadata(metadata);
    }
}
