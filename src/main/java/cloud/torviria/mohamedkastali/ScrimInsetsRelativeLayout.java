/*
 * Lays out children as a RelativeLayout and paints the insetForeground drawable over the regions
 * covered by system window insets. fitSystemWindows records the insets and schedules a redraw, and
 * draw then fills the top, bottom, left and right bands on top of the children. Drawing stays off
 * until both the insets and a drawable are present.
 */
package cloud.torviria.mohamedkastali;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * Reset for each of the four bands in every draw, so no rectangles are allocated per frame.
     */
    private Rect bounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    /**
     * Attributes come from the ScrimInsetsFrameLayout styleable. An early return on a null
     * TypedArray leaves the scrim null, and the array is recycled once the drawable is read.
     */
    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (styledAttributes == null) {
            return;
        }
        scrim = styledAttributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        styledAttributes.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the bands cover them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ((insets != null) && (scrim != null)) {

            int saveCount = canvas.save();
            // The scroll offset is applied so the bands stay at the view's visible edges rather
            // than moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Right
            bounds.set(
                    width - insets.right,
                    insets.top,
                    width,
                    height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);

        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy of the insets is kept. Not calling super leaves the padding as it is, and
        // returning true consumes the insets.
        this.insets = new Rect(insets);
        // Drawing is enabled only when a drawable exists.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering the view as the callback lets the drawable request redraws while the view is
        // attached; the callback is cleared on detach.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public static interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
