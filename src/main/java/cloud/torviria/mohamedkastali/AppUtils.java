package cloud.torviria.mohamedkastali;

import android.content.Context;
import android.util.TypedValue;

/** The app's name and colour, and the ids of its screens in R.array.activity_000_classes. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The app's label; the colour the screens pass does not change it. */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's primary colour, or -1 when the theme has none. */
    public static int getDefaultColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a colour given as a resource reference resolves to its value.
        if (!context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)) {
            return -1;
        }
        // A white primary colour is 0xFFFFFFFF, which equals -1, so callers read it as none.
        return value.data;
    }

    /** The index of a screen's class name in activity_000_classes, -1 if it is not there. */
    public static int getActivityId(Context context, String className) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // A linear scan; if a name is listed twice, the first index wins.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The simple class name of the screen with that id, "" for an unknown id. */
    public static String getActivityName(Context context, int activityId) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityId < 0 || activityId >= names.length) {
            return "";
        }
        // With no dot, lastIndexOf gives -1, and +1 keeps the whole name; "a.b.Podcast26487" gives
        // "Podcast26487".
        return names[activityId].substring(names[activityId].lastIndexOf('.') + 1);
    }
}
