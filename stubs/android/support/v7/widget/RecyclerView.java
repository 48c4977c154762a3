package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android Support Library class of the same name: a {@link ScrollView} around a
 * vertical {@link LinearLayout} that holds one row per adapter item. Rows are made with the
 * adapter's onCreateViewHolder and filled with onBindViewHolder; notifyDataSetChanged binds them
 * again. Rows are not recycled while scrolling. A row's context menu is the one its own
 * OnCreateContextMenuListener (set by the adapter) builds, followed by the RecyclerView's own if
 * it is registered for a context menu.
 */
public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private Adapter<?> adapter;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        // A null adapter throws here, while the real class accepts null and clears the list.
        adapter.rows = rows;
        adapter.notifyDataSetChanged();
    }

    /**
     * Only a hint in the real class (a change of rows then does not re-measure the view); the
     * rows here measure themselves, so there is nothing to skip.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    /** The scroll is applied at the next layout, when the rows have their positions. */
    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    int firstCompletelyVisibleRow() {
        if (!isLaidOut()) {
            return NO_POSITION;
        }
        int visibleTop = getScrollY() + getPaddingTop();
        int visibleBottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            int top = rows.getTop() + row.getTop();
            if (top >= visibleTop && top + row.getHeight() <= visibleBottom) {
                return i;
            }
        }
        return NO_POSITION;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition != NO_POSITION && rows.getChildCount() > 0) {
            if (pendingScrollPosition < rows.getChildCount()) {
                scrollTo(0, rows.getTop() + rows.getChildAt(pendingScrollPosition).getTop());
            }
            pendingScrollPosition = NO_POSITION;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<VH> holders = new ArrayList<>();
        private LinearLayout rows;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Binds every row again, making rows for new items and dropping those past the end. */
        public final void notifyDataSetChanged() {
            // Binding happens at once and needs a RecyclerView set (rows is null before that),
            // while the real adapter only notifies its observers and rebinds at the next layout.
            int count = getItemCount();
            while (holders.size() > count) {
                holders.remove(holders.size() - 1);
                rows.removeViewAt(rows.getChildCount() - 1);
            }
            for (int position = 0; position < count; position++) {
                VH holder;
                if (position < holders.size()) {
                    holder = holders.get(position);
                } else {
                    holder = onCreateViewHolder(rows, 0);
                    holders.add(holder);
                    rows.addView(holder.itemView);
                }
                onBindViewHolder(holder, position);
            }
        }
    }
}
