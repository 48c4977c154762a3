/*
 * Runs as a plain Java program that hands a single JUnit test to the Robolectric runner. main
 * passes the chosen entry on through a system property. The test reads that property, queries the
 * package manager for the app's launcher activities and starts each match. For each match it walks
 * the view tree to print it and draws the decor view into a PNG. The exit status tells whether the
 * run succeeded.
 */
package cloud.torviria.mohamedkastali;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher does, under Robolectric: each MAIN/LAUNCHER entry of the manifest
 * (or only the one named by the first argument), printing what its screen shows and saving a
 * screenshot to target/screen-NAME.png. Run with: mvn -q test-compile exec:java [-Dexec.args=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * A system property is the only channel here, since JUnitCore creates the test instance itself
     * and takes no arguments for it.
     */
    public static void main(String[] args) {
        System.setProperty("launch.entry", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(AppLauncher.class);
        // Failures are printed in full because the process then exits without JUnit's own report.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Filtering by package keeps only this app's activities that declare MAIN with LAUNCHER.
     */
    static List<ResolveInfo> launcherEntries() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
    }

    /**
     * The cast is unchecked because the class is loaded by name from the manifest entry.
     */
    @SuppressWarnings("unchecked")
    static Activity launch(ResolveInfo entry) throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        return Host.launch((Class<Activity>) Class.forName(entry.activityInfo.name), intent);
    }

    @Test
    public void start() throws Exception {
        String pick = System.getProperty("launch.entry", "");
        for (ResolveInfo entry : launcherEntries()) {
            // An empty pick matches every name, so with no argument every launcher entry is
            // started.
            if (!entry.activityInfo.name.endsWith(pick)) {
                continue;
            }
            Activity activity = launch(entry);
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + entry.activityInfo.name + ": " + activity.getTitle());
            print(root, "");
            // createBitmap rejects a zero width or height, so a view not laid out yet still yields
            // a 1x1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                    Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named after the activity's class, so two entries launching the same class overwrite
            // one file.
            String file = "target/screen-" + activity.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
        }
    }

    /**
     * Prints one line per visible view, indented two spaces per level, with its class, id name,
     * bounds and text.
     */
    private static void print(View view, String indent) {
        // Skipping a non-visible view also skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resource package, are looked up by name;
        // other ids print without one.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // The bounds are relative to the parent view, not the screen.
        System.out.println(indent + view.getClass().getSimpleName() + id + " [" + view.getLeft()
                + "," + view.getTop() + "-" + view.getRight() + "," + view.getBottom() + "]" + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
