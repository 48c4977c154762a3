/*
 * Lays out children as a FrameLayout and paints a drawable over the areas covered by system window
 * insets. initScrim reads the drawable from the insetForeground attribute, fitSystemWindows
 * records the insets and asks for a redraw, and draw paints the top, bottom, left and right strips
 * over the children. Drawing stays off until insets arrive and a drawable exists.
 */
package cloud.torviria.mohamedkastali;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for all four strips in every frame, so draw allocates no rectangles.
     */
    private Rect bounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrim(context, attrs, defStyleAttr);
    }

    /**
     * If no attributes are returned, this exits early and the scrim stays null, which keeps
     * drawing off. The TypedArray is recycled right after the drawable is read.
     */
    private void initScrim(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (styledAttributes == null) {
            return;
        }
        scrim = styledAttributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        styledAttributes.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super draws the children first, so the strips land on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ((insets != null) && (scrim != null)) {

            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the strips fixed to the view's edges while
            // its content scrolls.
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
        // super is not called, so the view's padding is left unchanged, and returning true
        // consumes the insets.
        this.insets = new Rect(insets);
        // Drawing is turned on only when a scrim drawable exists.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registering the view as the drawable's callback lets the drawable request redraws
            // while the view is attached; the callback is cleared on detach.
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
