/*
 * The adapter reads titles, descriptions and the current index straight from the shared Playlist
 * at bind time. A change to that playlist therefore shows only after the owner calls setPlaylist
 * or one of RecyclerView's notify methods. Each ViewHolder registers itself for clicks and context
 * menus on its row and forwards them with its adapter position.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each shows its track's title and description, the current
 * track is marked, a tap goes to the ItemClickListener and a long press opens the track's context
 * menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, which shows an empty list; it is replaced only through setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is not null here
        // and getItem returns a track.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The current track is marked through the activated state, which the row layout's
        // background can style; with no current track (-1) no row is marked.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION (-1) while the adapter is updating after a change,
            // so the listener may receive -1 and should check for it.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu for this row; the same -1 case as for a click applies.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
