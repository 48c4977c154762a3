/*
 * Keeps a list of audio items with a current index that next and previous move according to
 * playOrder and repeatMode. Builder assembles a playlist from parallel string arrays, downloading
 * and parsing any RSS feed entry on the calling thread, and can be stopped from another thread
 * through volatile flags and by disconnecting the open connection. PlaylistStore saves one
 * playlist with a timestamp to a private JSON file and reads it back in two calls, loadHeader and
 * then loadTracks, which share the JSON that loadHeader parsed.
 */
package cloud.torviria.mohamedkastali;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, a play order and a repeat mode.
 */
public class Playlist {

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { MANUAL }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * One generator shared by all playlists, used only for shuffle.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String audioFolder;
    /** Detail screen of the tracks: full class name and simple name. */
    public String activityClassName;
    public String activityClassSuffix;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistStore.save, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Held as given, not copied: a playlist from Builder.build shares the builder's own list.
     */
    private final List<AudioItem> items;
    /** -1 until a track is chosen. */
    private int currentIndex = -1;

    /**
     * Called only by Builder.build and PlaylistStore.loadTracks.
     */
    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: any value is kept, and getCurrentItem then returns null for one outside
        // the list.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean hasItem(int index) {
        return isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // The first item with an equal uri wins; -1 when none matches.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, possibly another instance of it: same id. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, even against another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same instance. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Moves to the next track by play order and repeat mode; ONE_TRACK holds the index only for a
     * track that ended (AUTOMATIC). Returns false, leaving the index as it was, when repeat is OFF
     * and the end is passed, or when the playlist is empty.
     */
    public boolean next(AdvanceMode mode) {
        return move(1, mode);
    }

    /** Like next(MANUAL), backwards. */
    public boolean previous() {
        return move(-1, AdvanceMode.MANUAL);
    }

    private boolean move(int step, AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK after a track ended returns true without moving, so the caller replays the
        // same track; with no valid index yet it falls through to a normal move.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int index;
        // Shuffle ignores step and the list's ends, so previous also jumps at random and this
        // branch returns true even with repeat OFF. Redrawing until the index differs picks evenly
        // among the other tracks: with 3 tracks and index 1 it ends on 0 or 2, and from -1 the
        // first draw is kept. A single track falls through to the sequential branch.
        if (playOrder == PlayOrder.SHUFFLE && count > 1) {
            do {
                index = random.nextInt(count);
            } while (index == currentIndex);
        } else {
            // From -1, next gives 0, the first track.
            index = currentIndex + step;
            if (!isValidIndex(index)) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // Wraps around: with 5 tracks, next from 4 gives 5 and then 0; previous from 0
                // gives -1 and then 4.
                index = index < 0 ? count - 1 : 0;
            }
        }
        currentIndex = index;
        return true;
    }

    /** Kept for callers: playlists share no state that could disagree. */
    public static void checkConsistency() {
    }

    /** True when the arrays hold a podcast feed, which expansion turns into its episodes. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Any PODCAST_FEED entry in types makes it true; files only limits how many entries are
        // looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.PODCAST_FEED.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the track arrays (files, titles, descriptions, track types). A
     * PODCAST_FEED track is fetched and replaced by the feed's episodes; the feed's channel gives
     * the playlist's author, image, description and link.
     */
    public static class Builder {
        /**
         * These public fields are copied onto the playlist by build; a feed read by addTracks can
         * overwrite author, description, imageUrl and link with the channel's values.
         */
        public String id;
        public ExpandPolicy expandPolicy = ExpandPolicy.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String author;
        public String description;
        public String imageUrl;
        public String link;

        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel and the is-methods may run on another thread than addTracks.
         */
        private volatile boolean started;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /**
         * id and title stay null here; id can be set afterwards, title cannot.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // isStarted is true from here until build.
            started = true;
            // Cancel is checked before each entry, so a cancel during a feed read stops the loop
            // after that entry.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // types, titles and descriptions are indexed like files and must be at least as
                // long; a name that is not a TrackType throws IllegalArgumentException.
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.PODCAST_FEED) {
                    try {
                        // Network access on the calling thread, which therefore cannot be the main
                        // thread.
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // Later entries are still read, but build will return null; a cancel that
                        // cuts the connection may also end up here.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /** Returns null when a feed could not be read or the builder was cancelled. */
        public Playlist build() {
            started = false;
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, items);
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityClassName;
            if (detailActivityClassName != null) {
                // For example "a.b.DetailActivity" gives "DetailActivity"; a name with no dot is
                // kept whole because lastIndexOf returns -1.
                playlist.activityClassSuffix = detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1);
            }
            return playlist;
        }

        /** May be called from another thread; a feed download in progress is cut off. */
        public void cancel() {
            cancelled = true;
            // Read into a local because readFeed may set the field to null between the check and
            // the call.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        /** True while a feed is being downloaded. */
        public boolean isRunning() {
            return connection != null;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before getInputStream, so cancel can disconnect a connect or read that is
            // blocking.
            connection = c;
            try (InputStream in = c.getInputStream()) {
                parseFeed(in);
            } finally {
                // Cleared before disconnect, so isRunning turns false as soon as the feed is done.
                connection = null;
                c.disconnect();
            }
        }

        /** RSS 2.0 with the iTunes podcast tags. */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed tags such as "itunes:author" keep their prefix in
            // getName and match the case labels below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            AudioItem item = null;
            boolean inImage = false;
            // A cancel ends the parse early; items added so far stay in the list, but build
            // returns null anyway.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // Episodes without an enclosure url are dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(name)) {
                    item = new AudioItem(null, null, null, AudioItem.TrackType.EPISODE);
                } else if (item != null) {
                    switch (name) {
                        case "enclosure": item.uri = parser.getAttributeValue(null, "url"); break;
                        case "title": item.title = parser.nextText(); break;
                        case "description": item.description = parser.nextText(); break;
                        case "pubDate": item.pubDate = parser.nextText(); break;
                        case "itunes:author": item.author = parser.nextText(); break;
                        case "itunes:subtitle": item.subtitle = parser.nextText(); break;
                        case "itunes:duration": item.durationSeconds = parseDuration(parser.nextText()); break;
                        default: break;
                    }
                } else if (inImage) {
                    if ("url".equals(name)) {
                        imageUrl = parser.nextText();
                    }
                } else {
                    switch (name) {
                        case "image": inImage = true; break;
                        // Whichever of image/url and itunes:image comes later sets imageUrl.
                        case "itunes:image": imageUrl = parser.getAttributeValue(null, "href"); break;
                        case "itunes:author": author = parser.nextText(); break;
                        case "description": description = parser.nextText(); break;
                        case "link": link = parser.nextText(); break;
                        default: break;
                    }
                }
            }
        }

        /** "hh:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            // Each part shifts the total by 60: "1:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723, "90"
            // gives 90, and "1:30.5" or an empty text gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files folder with the time it was saved, and
     * reads it back: loadHeader reads the file and its timestamp, loadTracks then gives the
     * playlist.
     */
    public static class PlaylistStore {
        public enum StoreState { STOPPED, LOADING, SAVING, FAILED, CANCELLED }

        /**
         * From the file after loadHeader, or the save time after save.
         */
        public long timestamp;
        public volatile StoreState state = StoreState.STOPPED;

        private Playlist playlist;
        /**
         * Set by loadHeader; loadTracks reads it, so loadHeader must have succeeded first.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void loadHeader(Context context, String filename) throws IOException {
            setState(StoreState.LOADING);
            // A missing file throws FileNotFoundException, an IOException, and leaves the store
            // FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // UTF-8 on both sides, matching save.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without timestamp is a JSONException and fails the load.
                timestamp = json.getLong("timestamp");
                setState(StoreState.STOPPED);
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        public Playlist loadTracks(Context context) throws IOException {
            setState(StoreState.LOADING);
            try {
                JSONObject playlistJson = json.getJSONObject("playlist");
                JSONArray array = playlistJson.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemJson = array.getJSONObject(i);
                    // Android's JSONObject.put drops a key whose value is null, so save leaves
                    // null fields out and optString with a null fallback restores them as null.
                    AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                            itemJson.optString("description", null), AudioItem.TrackType.valueOf(itemJson.getString("type")));
                    item.author = itemJson.optString("author", null);
                    item.subtitle = itemJson.optString("subtitle", null);
                    item.pubDate = itemJson.optString("pubDate", null);
                    // 0 when missing.
                    item.durationSeconds = itemJson.optInt("durationSeconds");
                    items.add(item);
                }
                playlist = new Playlist(playlistJson.optString("id", null), playlistJson.optString("title", null), items);
                playlist.author = playlistJson.optString("author", null);
                playlist.description = playlistJson.optString("description", null);
                playlist.imageUrl = playlistJson.optString("imageUrl", null);
                playlist.link = playlistJson.optString("link", null);
                playlist.activityClassName = playlistJson.optString("activityClassName", null);
                playlist.activityClassSuffix = playlistJson.optString("activityClassSuffix", null);
                // playOrder, repeatMode and currentIndex are required; a missing one fails the
                // load.
                playlist.playOrder = PlayOrder.valueOf(playlistJson.getString("playOrder"));
                playlist.repeatMode = RepeatMode.valueOf(playlistJson.getString("repeatMode"));
                // Restored as saved without a range check; -1 means no track chosen.
                playlist.currentIndex = playlistJson.getInt("currentIndex");
                setState(StoreState.STOPPED);
                return playlist;
            } catch (JSONException e) {
                throw fail(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(StoreState.SAVING);
            // MODE_PRIVATE replaces any earlier file of that name rather than appending.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                // playlist is null after the no-argument constructor until loadTracks sets it.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("author", item.author).put("subtitle", item.subtitle)
                            .put("pubDate", item.pubDate).put("durationSeconds", item.durationSeconds));
                }
                JSONObject playlistJson = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("link", playlist.link)
                        .put("activityClassName", playlist.activityClassName)
                        .put("activityClassSuffix", playlist.activityClassSuffix)
                        .put("playOrder", playlist.playOrder.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                // Taken just before the write; loadHeader later returns this same value.
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlistJson).toString().getBytes("UTF-8"));
                setState(StoreState.STOPPED);
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        /** Marks the store FAILED; gives the error as an IOException. */
        private IOException fail(Exception e) {
            setState(StoreState.FAILED);
            // JSONException is wrapped so callers handle a single exception type.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        /** A cancel set from another thread is kept. */
        private void setState(StoreState newState) {
            // state is public, so another thread may set CANCELLED directly; no later load or save
            // step replaces it.
            if (state != StoreState.CANCELLED) {
                state = newState;
            }
        }
    }
}
