package android.support.v7.app;

/**
 * Stand-in for the Android Support Library class of the same name, with its shortened method
 * names. Each method hands on to the framework {@link android.app.ActionBar} it wraps.
 */
public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** show() */
    public void a() {
        actionBar.show();
    }

    /** isShowing() */
    public boolean b() {
        return actionBar.isShowing();
    }

    /** setDisplayShowHomeEnabled(boolean) */
    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    /** setDisplayHomeAsUpEnabled(boolean) */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setDisplayShowTitleEnabled(boolean) */
    public void b(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /** setTitle(int) */
    public void a(int resId) {
        actionBar.setTitle(resId);
    }
}
