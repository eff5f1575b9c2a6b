/*
 * Feeds a RecyclerView from a Playlist: onCreateViewHolder inflates the caller's row layout and
 * wires each row's tap and long press to the two listeners, and onBindViewHolder fills the title
 * and mark from the playlist at that position. setPlaylist can swap the data at any time and
 * rebinds every row. While the playlist is null the list has no rows and getItem returns null. The
 * mark is read from the playlist's playerState at bind time, so a new state shows only once rows
 * are rebound.
 */
package com.mivorio.dev746621.app857611;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each shows its track's title, and the current track a mark
 * of the player's state. A tap goes to the click listener; a long press opens the row's context
 * menu through the context-menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the row's two text views so binding does not look them up again; both ids must exist
     * in the layout rowLayout names.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView mark;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            mark = row.findViewById(R.id.row_mark);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it; null means an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent only
        // supplies layout params.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not when the holder is made, because one
                // holder is reused for many positions; it can be NO_POSITION (-1) while data
                // changes, and the listener gets that value as is.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Same late lookup as the tap, so the menu is built for whatever track the row
                // shows when it is pressed.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here: getItemCount returns 0 for null, so no row is bound then.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Paused and Stopped get their own marks and any other state counts as playing; for
        // example, Stopped on the current row shows row_mark_current.
        if (playlist.isCurrentIndex(position)) {
            holder.mark.setText(playlist.playerState == AudioService.PlayerState.Paused ? R.string.row_mark_paused
                    : playlist.playerState == AudioService.PlayerState.Stopped ? R.string.row_mark_current : R.string.row_mark_playing);
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            // The reset is needed because a reused holder may still show another row's mark;
            // INVISIBLE keeps its space, so titles stay aligned.
            holder.mark.setVisibility(View.INVISIBLE);
        }
    }
}
