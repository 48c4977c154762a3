package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the Android Support Library's MenuItemCompat under its shortened name; hands on to
 * {@link MenuItemCompat}.
 */
public class g {
    public static void a(MenuItem item) {
        MenuItemCompat.a(item);
    }

    public static void b(MenuItem item) {
        MenuItemCompat.b(item);
    }
}
