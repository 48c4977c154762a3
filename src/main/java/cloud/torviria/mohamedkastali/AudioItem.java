/*
 * Holds one playlist track's uri, text fields, duration and type, and passes it between components
 * as a Parcelable. Identity rests on the uri alone: items with equal uris are the same track, and
 * an item without a uri matches only itself through areSame. The uri's prefix decides whether the
 * track is remote, local, an asset or a resource.
 */
package cloud.torviria.mohamedkastali;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a podcast episode, a live stream or (before expansion) a podcast feed.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        EPISODE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String author;
    public String subtitle;
    public String pubDate;
    public int durationSeconds;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no uri, which is the same item as none in a playlist. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.EPISODE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b makes two nulls, or one item passed twice, the same even without a uri; a null a
        // with a non-null b is never the same.
        return a == b || (a != null && a.isSameItem(b));
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocal() {
        // An asset uri also starts with file:, so assets are taken out here and isLocal and
        // isAsset never both hold.
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:")) && !isAsset();
    }

    public boolean isAsset() {
        return uri != null && uri.startsWith("file:///android_asset/");
    }

    public boolean isResource() {
        return uri != null && uri.startsWith("android.resource:");
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel field by field; a new
        // field goes at the same place in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(author);
        out.writeString(subtitle);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set last, because its name is the last value in the
            // parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.author = in.readString();
            item.subtitle = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            // valueOf throws for a name that is not one of the constants.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
