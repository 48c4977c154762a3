package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Android Support Library class of the same name: the framework
 * {@link android.widget.Toolbar}, as used from layout XML.
 */
public class Toolbar extends android.widget.Toolbar {
    /**
     * This extends the framework Toolbar, while the support Toolbar extends ViewGroup.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
