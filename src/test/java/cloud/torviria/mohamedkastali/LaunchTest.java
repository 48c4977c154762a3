/*
 * Serves www/ locally and starts each launcher entry through AppLauncher, then checks that every
 * screen's list shows at least three rows. For Podcast26488 it also checks that every title in its
 * resource array appears among the shown texts. The texts helper collects the text of every
 * TextView below a view, in child order, and PlaylistTest reuses it.
 */
package cloud.torviria.mohamedkastali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void eachLauncherEntryListsItsEpisodes() throws Exception {
        // The predicate answers false for every path, so any file present under www/ is served.
        HttpServer server = Host.serveWww(path -> false);
        try {
            List<ResolveInfo> entries = AppLauncher.launcherEntries();
            // The loop below relies on the app declaring exactly two launcher entries.
            assertEquals(2, entries.size());
            for (ResolveInfo entry : entries) {
                Activity activity = AppLauncher.launch(entry);
                ViewGroup list = activity.findViewById(R.id.recycler);
                List<String> shown = new ArrayList<>();
                texts(list, shown);
                assertTrue(entry.activityInfo.name + " lists " + shown,
                        ((ViewGroup) list.getChildAt(0)).getChildCount() >= 3);
                if (activity instanceof Podcast26488) {
                    assertTrue(shown.containsAll(Arrays.asList(
                            activity.getResources().getStringArray(R.array.Podcast26488_track_titles))));
                }
            }
        } finally {
            // Stopped in finally so that the fixed port Host.serveWww binds is free for the next
            // test, even after an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Recurses depth first; views that are neither TextView nor ViewGroup add nothing.
     */
    static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
