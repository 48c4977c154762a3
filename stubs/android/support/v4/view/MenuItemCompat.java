package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the Android Support Library class of the same name; hands on to the framework
 * {@link MenuItem}.
 */
public class MenuItemCompat {
    /** Shows the view in place of the item's icon; null shows the icon again. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    /** Shows the layout, inflated with the menu's context, in place of the item's icon. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
