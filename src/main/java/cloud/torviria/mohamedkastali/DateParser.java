package cloud.torviria.mohamedkastali;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of podcast feeds: RFC 822 dates (RSS pubDate) and ISO 8601 dates. */
public final class DateParser {

    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm zzz",
        "d MMM yyyy HH:mm:ss zzz",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** Returns null when the text is none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        // Tried in order; the first pattern that takes in the whole text wins.
        for (String pattern : PATTERNS) {
            // A new format each time, as SimpleDateFormat is not thread-safe; Locale.US so English
            // day and month names parse on any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // A pattern that matches only a prefix, such as yyyy-MM-dd on a full timestamp, is
            // rejected here.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
