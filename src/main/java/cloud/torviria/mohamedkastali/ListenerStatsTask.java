package cloud.torviria.mohamedkastali;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Reads the listener stats of a live stream from its server. execute takes the stream's URL; the
 * stats page is /7.html on the same host and port, one line of
 * "current,status,peak,max,unique,bitrate,song title", possibly wrapped in HTML tags.
 */
final class ListenerStatsTask extends TrackInfoTask<String, ListenerStats> {

    /**
     * Told on the main thread. A failed read is reported to onError first, and then
     * onListenerStats gets ListenerStats.empty().
     */
    interface Listener {
        void onListenerStats(ListenerStats stats);

        /**
         * url is the stream's URL; code is -1 when the page could not be read, -3 when it holds
         * no stats line.
         */
        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    ListenerStatsTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            URL stream = new URL(url);
            // Keeps protocol, host and port but drops path and query; a port of -1 (none in the
            // URL) means the protocol's default.
            URL statsPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(statsPage.openStream(), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Lines are joined with no separator, so the page's line breaks are gone
                    // before the tags are stripped.
                    page.append(line);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            errorCode = -1;
            return ListenerStats.empty();
        }
        // Tags are removed, then the limit of 7 keeps commas in the song title:
        // "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length == 7) {
                // Page order is current,status,peak,max,unique,bitrate,title; the constructor
                // takes status,current,unique,peak,max,bitrate,title.
                return new ListenerStats(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            }
        } catch (NumberFormatException ignored) {
        }
        // Fewer than 7 fields, or a field that is not a number, gives -3.
        errorCode = -3;
        return ListenerStats.empty();
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // errorCode stays 0 after a good read, so onError is skipped.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onListenerStats(stats);
    }
}
