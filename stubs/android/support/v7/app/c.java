package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for the Android Support Library's AlertDialog under its shortened name: {@code c.a_2} is
 * its Builder, the same as {@link AlertDialog.Builder}.
 */
public class c {
    private c() {
    }

    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context) {
            super(context);
        }
    }
}
