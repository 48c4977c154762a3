/*
 * Checks that DateParser reads every pubDate in the sample feed and an ISO string with an offset,
 * and rejects free text, and that TimeFormatter switches from minutes to hours.
 */
package cloud.torviria.mohamedkastali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Feed dates and play times as the screens show them. */
public class DateTimeTest {

    @Test
    public void readsTheFeedsDatesAndRejectsABadOne() throws Exception {
        // The path is relative to the working directory, so the test must run from the repository
        // root where www/ lives.
        String feed = new String(Files.readAllBytes(Paths.get("www/podcast26487/feed.xml")), "UTF-8");
        // The group is non-greedy, so each pubDate element matches on its own rather than one
        // match running to the last closing tag.
        Matcher pubDate = Pattern.compile("<pubDate>(.*?)</pubDate>").matcher(feed);
        List<Instant> dates = new ArrayList<>();
        while (pubDate.find()) {
            dates.add(DateParser.parse(pubDate.group(1)).toInstant());
        }
        assertEquals(Instant.parse("2026-12-01T08:00:00Z"), dates.get(0));
        assertEquals(3, dates.size());
        // The +01:00 offset is subtracted, so nine o'clock local time is the same instant as eight
        // o'clock UTC.
        assertEquals(Instant.parse("2026-12-01T08:00:00Z"), DateParser.parse("2026-12-01T09:00:00+01:00").toInstant());
        assertNull(DateParser.parse("Tuesday morning"));
    }

    @Test
    public void formatsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.formatMillis(0));
        assertEquals("1:05", TimeFormatter.formatMillis(65_000));
        // 3,725,000 ms is 3725 s, which is 1 h, 2 min and 5 s; once hours appear, the minutes are
        // padded to two digits too.
        assertEquals("1:02:05", TimeFormatter.formatMillis(3_725_000));
        assertEquals("1:02:05", TimeFormatter.formatSeconds(3725));
    }
}
