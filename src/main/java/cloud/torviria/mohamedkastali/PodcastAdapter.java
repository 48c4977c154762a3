/*
 * Binds the episodes of a Playlist to RecyclerView rows inflated from the given layout and hands
 * clicks and long presses back to the screen as row positions. Each row shows the item's title and
 * description. A status line is built from the AudioCacheController's state label and saved
 * position, and is hidden when empty. setPlaylist and setCacheController swap their source and
 * rebind every row. Either source may be null: with no playlist the list is empty, and with no
 * controller the status lines stay hidden.
 */
package cloud.torviria.mohamedkastali;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast's episode list: title, description and the episode's cache state and
 * saved play position. A click opens the episode, a long press opens its context menu.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.EpisodeViewHolder> {

    /**
     * Given the bound position of the clicked row; getItem turns it back into the episode.
     */
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    /**
     * The screen fills the menu for the episode at position when the row is long-pressed.
     */
    public interface EpisodeContextMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeContextMenuListener contextMenuListener;
    /**
     * The layout must contain episode_title, episode_description and episode_status, which each
     * holder looks up once.
     */
    private final int layoutId;
    private Playlist playlist;
    private AudioCacheController cacheController;

    public PodcastAdapter(Context context, EpisodeClickListener clickListener,
            EpisodeContextMenuListener contextMenuListener, Playlist playlist,
            AudioCacheController cacheController, int layoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.layoutId = layoutId;
    }

    /**
     * There is no per-row diff, so every visible row is rebound against the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of failing when no playlist is set.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        // Kept on the holder so that its click and menu handlers report the row it shows now,
        // since holders are reused for other rows.
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);

        // With a label L and a saved position of 75000 ms, the status becomes "L 1:15"; with an
        // empty label it is just "1:15"; a position of 0 adds nothing.
        String status = "";
        if (cacheController != null) {
            status = cacheController.getState(item.uri).getLabel(context).toString();
            int progress = cacheController.getProgress(item.uri);
            if (progress > 0) {
                status = (status.length() > 0 ? status + " " : "") + TimeFormatter.formatMillis(progress);
            }
        }
        holder.statusView.setText(status);
        // GONE rather than INVISIBLE, so a row without status takes no space for it.
        holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder, which reads playlist without a
        // null check, is never called.
        return playlist != null ? playlist.size() : 0;
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;
        /**
         * Written by onBindViewHolder before the row can be clicked.
         */
        int position;

        EpisodeViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.episode_title);
            descriptionView = view.findViewById(R.id.episode_description);
            statusView = view.findViewById(R.id.episode_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onEpisodeClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateEpisodeContextMenu(menu, position);
        }
    }
}
