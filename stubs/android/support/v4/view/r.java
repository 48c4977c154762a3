package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the Android Support Library's ViewCompat under its shortened name; hands on to
 * {@link View#postInvalidateOnAnimation}.
 */
public class r {
    /** Redraws the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
