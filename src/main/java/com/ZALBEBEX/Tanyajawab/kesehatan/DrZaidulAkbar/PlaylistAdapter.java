package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The rows of a screen's playlist. Each row shows its track's title and description; the current
 * track's row is highlighted and names the playlist's playback state; a row without one names its
 * track's state in the screens' audio cache (downloading, downloaded), which the rows follow while
 * the list is in a window. A tap goes to the click listener and a long press opens the row's
 * context menu, which the menu listener fills; both get the row's position
 * (RecyclerView.NO_POSITION, -1, for a row no longer bound).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** A row of the screen's row layout, which holds these three text views. */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            state = (TextView) row.findViewById(R.id.track_row_state);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private final Map<RecyclerView, View.OnAttachStateChangeListener> attachListeners = new HashMap<>();
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    /** playlist may be null: the list stays empty until setPlaylist. */
    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist, or the same one after a change. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** @return The track at position, null where there is none */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /** Listens to AudioCacheService's state changes while the list is in a window. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView list) {
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                IntentFilter filter = new IntentFilter("com.example.healthqa.AudioCache.broadcast.STATUS_CHANGE");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
            }
        };
        list.addOnAttachStateChangeListener(listener);
        attachListeners.put(list, listener);
        if (list.isAttachedToWindow()) {
            listener.onViewAttachedToWindow(list);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView list) {
        View.OnAttachStateChangeListener listener = attachListeners.remove(list);
        if (listener != null) {
            list.removeOnAttachStateChangeListener(listener);
            if (list.isAttachedToWindow()) {
                listener.onViewDetachedFromWindow(list);
            }
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(
                LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setBackgroundColor(current
                ? ThemeUtils.getThemeColor(context, R.attr.colorControlHighlight) : Color.TRANSPARENT);
        int state = 0;
        if (current) {
            switch (playlist.playbackState) {
                case Preparing:
                    state = R.string.track_state_preparing;
                    break;
                case Playing:
                    state = R.string.track_state_playing;
                    break;
                case Paused:
                    state = R.string.track_state_paused;
                    break;
                default:
                    break;
            }
        }
        if (state == 0) {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
            state = cached.available ? R.string.track_state_downloaded
                    : cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING
                    ? R.string.track_state_downloading : 0;
        }
        holder.state.setText(state != 0 ? context.getString(state) : "");
        holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
    }
}
