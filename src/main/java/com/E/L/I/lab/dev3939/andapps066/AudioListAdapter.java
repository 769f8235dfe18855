/*
 * Reads items, the current index and playerState from the held Playlist each time a row is bound.
 * It does not watch the list, so changes to tracks, current index or player state only show after
 * setPlaylist or a notify call on the adapter. Each ViewHolder sets its click and context-menu
 * handlers once, and they pass the row's position at the time of the event to the listeners.
 */
package com.E.L.I.lab.dev3939.andapps066;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its track's title and description and marks the current track
 * by the player's state. A tap goes to the click listener; a long press opens the row's context
 * menu through the menu listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    private static final int PLAYING_COLOR = 0x6000C853;
    private static final int PAUSED_COLOR = 0x60FFAB00;
    private static final int CURRENT_COLOR = 0x401565C0;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * While this is null there are no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context ctx, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Every row is rebound, since the new list may differ in size and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Without a playlist there is no item, and null is returned.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // An empty title falls back to the uri, so every row shows some text.
        holder.title.setText(item.title.isEmpty() ? item.uri : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row with no description takes no room for it.
        holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // Rows are reused, so the background is reset each time; otherwise a recycled row would
        // keep an earlier row's highlight.
        int color = Color.TRANSPARENT;
        if (current) {
            if (playlist.playerState == AudioService.PlaybackState.Playing) {
                color = PLAYING_COLOR;
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                color = PAUSED_COLOR;
            } else {
                color = CURRENT_COLOR;
            }
        }
        holder.itemView.setBackgroundColor(color);
    }

    /**
     * Not static, so the handlers can reach the adapter's listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects moves made since the row
                    // was bound.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                    // The listener fills the menu for the row's position at the time of the long
                    // press.
                    menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
