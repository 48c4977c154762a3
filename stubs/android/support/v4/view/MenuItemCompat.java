package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Stand-in for the Android Support Library class of the same name: shows and removes an
 * indeterminate {@link ProgressBar} as the item's action view.
 */
public class MenuItemCompat {
    /** Stops the spinner: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the spinner in place of the item's icon. */
    public static void b(MenuItem item) {
        // A MenuItem hands out no Context, but setActionView(int) inflates with the menu's own
        // context, so a plain framework layout is inflated first and its context builds the spinner.
        Context context = item.setActionView(android.R.layout.simple_list_item_1)
                .getActionView().getContext();
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }
}
