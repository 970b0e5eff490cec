/*
 * Binds a Playlist to RecyclerView rows. The row count is the playlist's size, and each bound row
 * shows the track's title, description and a status taken from the playlist's current index, its
 * player state and the cache api. The adapter does not watch either source: setPlaylist and
 * setCacheApi redraw every row, but other changes, such as a new current index or player state,
 * show only after the owner notifies the adapter. Row taps and context menus are passed on with
 * the position captured when the row was bound.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a podcast list screen: each episode's title, description and status. Taps and row
 * context menus are handed to the screen by row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told about a tap on a row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView descriptionText;
        final TextView statusText;

        /**
         * Looks the three views up once per inflated row; the layout must hold title_text,
         * description_text and status_text.
         */
        RowHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title_text);
            descriptionText = itemView.findViewById(R.id.description_text);
            statusText = itemView.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int layoutRes;
    /**
     * Null shows no rows, so onBindViewHolder is never asked for a row while it is null.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, AudioCacheApi cacheApi,
            int layoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
        this.layoutRes = layoutRes;
    }

    /** Shows another playlist (null for none) and redraws all rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache whose states the rows show; null shows none. Redraws all rows. */
    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    /** The AudioItem at a row, or null. */
    public Object getItem(int position) {
        // Typed as Object, so callers cast it to AudioItem.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // the layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        // Positions stay below getItemCount, so the item is never null here.
        AudioItem item = playlist.getItem(position);
        holder.titleText.setText(item.title);
        holder.descriptionText.setText(item.description);
        holder.statusText.setText(getStatusLabel(item, position));
        // Listeners are set anew on every bind, so a recycled view reports its current row, not
        // the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Both listeners must be non-null by the time a row is tapped or long-pressed.
                menuListener.onCreateContextMenu(menu, position);
            }
        });
    }

    /**
     * The current row shows "Playing" or "Paused" while the player is in that state; any other
     * row, or the current one in another state, shows "Downloaded" when its file is cached, else
     * its cache state ("" for none).
     */
    private String getStatusLabel(AudioItem item, int position) {
        // Only Playing and Paused override; a current row in any other player state falls through
        // to the cache labels.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.PlayerState.Playing) {
                return CacheItem.CacheState.PLAYING.getLabel(context);
            }
            if (playlist.playerState == AudioService.PlayerState.Paused) {
                return CacheItem.CacheState.PAUSED.getLabel(context);
            }
        }
        if (cacheApi == null) {
            return "";
        }
        // Checked before getStatus, so a cached file shows Downloaded whatever status the cache
        // reports.
        if (cacheApi.isCached(item.uri)) {
            return CacheItem.CacheState.DOWNLOADED.getLabel(context);
        }
        return cacheApi.getStatus(item.uri).getLabel(context);
    }
}
