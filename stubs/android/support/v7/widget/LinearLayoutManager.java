package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the Android Support Library class of the same name. The rows of the
 * {@link RecyclerView} it is set on are always a vertical list; this class scrolls that list and
 * reports its first fully shown row.
 */
public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // The row always goes to the top here; the real class scrolls only as far as needed.
        recyclerView.scrollToRow(position);
    }

    /** NO_POSITION until the list is laid out, or when no row fits fully in view. */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView.firstCompletelyVisibleRow();
    }
}
