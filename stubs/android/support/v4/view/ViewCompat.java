package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the Android Support Library class of the same name; hands on to the framework
 * {@link View}.
 */
public class ViewCompat {
    /** Redraws the view on the next animation frame. */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
