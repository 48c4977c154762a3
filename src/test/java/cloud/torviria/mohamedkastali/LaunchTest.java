package cloud.torviria.mohamedkastali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void eachLauncherEntryShowsItsEpisodeTitles() throws Exception {
        List<ResolveInfo> entries = AppLauncher.launcherEntries();
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            Activity activity = AppLauncher.launch(entry);
            int titlesId = activity.getResources().getIdentifier(
                    activity.getClass().getSimpleName() + "_track_titles", "array", activity.getPackageName());
            List<String> shown = new ArrayList<>();
            texts(activity.getWindow().getDecorView(), shown);
            for (String title : activity.getResources().getStringArray(titlesId)) {
                assertTrue(entry.activityInfo.name + " shows " + title, shown.contains(title));
            }
        }
    }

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
