/*
 * Shows each track of a playlist as one title row, with the playlist's current track in bold on an
 * amber background. Rows are inflated here and filled from the playlist by position. Each row's
 * holder passes taps and context-menu requests to one of the two listeners given at construction,
 * with the row's adapter position as the track index. A null playlist gives an empty list, and
 * setPlaylist swaps the playlist and redraws every row.
 */
package com.lorrelin.musikdjasmara;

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
 * Lists a playlist's tracks by title and marks the current one. A tap on a row plays its track;
 * a long press opens the row's context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    interface TrackClickListener {
        void onTrackClick( int index );
    }

    interface ContextMenuListener {
        void onCreateTrackMenu( ContextMenu menu, int trackIndex );
    }

    /**
     * May be null. getItemCount then reports zero rows, so RecyclerView does not ask
     * onBindViewHolder for any row.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;

    PlaylistAdapter( Context context, TrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist ) {
        this.inflater = LayoutInflater.from( context );
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist( Playlist playlist ) {
        this.playlist = playlist;
        // Without this call the list keeps showing rows of the old playlist. Every row is rebound
        // because no finer change is known.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        // The layout's root must be a TextView, because the holder uses it directly as the title
        // view.
        return new TrackViewHolder( (TextView)inflater.inflate( R.layout.audio_list_item, parent, false ));
    }

    @Override
    public void onBindViewHolder( TrackViewHolder holder, int position ) {
        AudioItem item = playlist.getItem( position );
        // The current index is compared on each bind. A row that stops or starts being current
        // changes its look only when it is rebound, for example through setPlaylist.
        boolean current = position == playlist.getCurrentIndex();
        // A missing item shows an empty title rather than the text the recycled row last held.
        holder.titleView.setText( item != null ? item.title : "" );
        holder.titleView.setTypeface( null, current ? Typeface.BOLD : Typeface.NORMAL );
        // Both branches set the style and the colour, so a recycled row that was current does not
        // keep the highlight.
        holder.titleView.setBackgroundColor( current ? 0xffffe082 : Color.TRANSPARENT );
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackViewHolder( TextView titleView ) {
            super( titleView );
            this.titleView = titleView;
            titleView.setOnClickListener( this );
            titleView.setOnCreateContextMenuListener( this );
        }

        @Override
        public void onClick( View view ) {
            // RecyclerView reports NO_POSITION (-1) for a row whose position is not yet known, and
            // that value is passed on as it is.
            clickListener.onTrackClick( getAdapterPosition() );
        }

        @Override
        public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {
            menuListener.onCreateTrackMenu( menu, getAdapterPosition() );
        }
    }
}
