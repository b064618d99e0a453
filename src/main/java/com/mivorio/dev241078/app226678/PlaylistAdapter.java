/*
 * Binds a Playlist to a RecyclerView, building each row from the layout id given at construction
 * and the AudioItem at that position. Each TrackHolder registers for clicks and context menus
 * once, then reads the live adapter position when an event arrives. A null playlist reads as zero
 * rows.
 */
package com.mivorio.dev241078.app226678;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track in the station's row layout; a tap goes to the
 * ItemClickListener, a long press builds the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout used for every row; it must contain TextViews with ids title_text and
     * description_text, which TrackHolder looks up and casts.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // All rows are rebound, since no finer change information is available here; without it
        // the old playlist's rows would stay on screen.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // playlist is non-null here, since getItemCount returns 0 without one and no row is then
        // bound.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, true or false, because recycled rows would otherwise keep the mark of
        // their previous track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed; it is passed on unchecked.
            clickListener.onItemClick(getAdapterPosition());
        }

        /**
         * A track that can be cached gets the cache actions (groups 11, 12, 13 and 19, the item id
         * being the position) before the screen adds its own.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            // The null check runs first so the later calls never touch a missing item; live
            // streams get no cache actions even when isCacheable is true.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && CachePrefs.isCacheEnabled()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
            // Called whether or not cache actions were added, so the screen's own items are always
            // offered.
            menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
