package cloud.torviria.mohamedkastali;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Theme look-ups for the screens' colours. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resourceId is 0 when the attribute holds a plain value rather than a resource.
        return value.resourceId;
    }

    /** The primary colour of a style (such as the toolbar theme), white if it has none. */
    public static int resolveColor(Context context, int styleId) {
        TypedArray values = context.obtainStyledAttributes(styleId, new int[] {android.R.attr.colorPrimary});
        // The colour is read before recycle, since the array must not be used after it.
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    public static int getContrastColor(int color) {
        // Channels are weighted, then scaled from 0..255 to 0..1. Pure red gives 0.299, which is
        // dark, so the result is white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
