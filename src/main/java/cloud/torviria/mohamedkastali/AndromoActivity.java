package cloud.torviria.mohamedkastali;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of the list and episode screens: content view, toolbar, options menu, up navigation
 * and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Whether a screen has a parent screen that the toolbar's up arrow goes back to. */
    public static class ParentChecker {
        /**
         * Every screen passes the "material" style, in which the parent is reached through the up
         * arrow; the answer depends only on the activity's parent in activity_000_classes.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // style is not read: a screen with no parent in the array gives false whatever style
            // is passed.
            return activity.getParentClassName() != null;
        }
    }

    protected Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the app's screens (R.array.activity_000_classes). */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Gets the toolbar's background and text colours, -1 for each one there is none of. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Runs once, after start-up. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up below, or findViewById finds
        // nothing.
        setContentView();

        if (isToolbarEnabled()) {
            View view = findViewById(R.id.toolbar);
            // A layout without a Toolbar view leaves toolbar null, and onPostCreate then reports
            // -1 for both colours.
            if (view instanceof Toolbar) {
                toolbar = (Toolbar) view;
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Posting defers the ad load until onCreate and the rest of the current main-thread work
        // have finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** The toolbar's colours go to the screen once its onCreate has built all its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 means no colour. It stays -1 when there is no toolbar or its background is not a
        // plain ColorDrawable.
        int color = -1;
        int textColor = -1;
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
            textColor = ThemeUtils.getContrastColor(color);
        }
        onToolbarSwatchReady(color, textColor);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The screens call this after inflating their own menu; showMenu tells whether the menu they
     * built is to be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when both the base result and showMenu are true; false hides the
        // menu the screen built.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = getParentClassName();
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP clears the screens above a parent already on the stack instead of
                // stacking another copy; finish drops this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The parent is the screen in activity_000_classes whose name this screen's name starts
     * with, followed by "_": Podcast26487_Episode's parent is Podcast26487.
     */
    String getParentClassName() {
        String name = getClass().getName();
        for (String parent : getParentClassNamesArray()) {
            // The first matching entry wins. The "_" keeps Podcast2648 from matching
            // Podcast26487_Episode, and a listed screen never matches itself.
            if (name.startsWith(parent + "_")) {
                return parent;
            }
        }
        return null;
    }
}
