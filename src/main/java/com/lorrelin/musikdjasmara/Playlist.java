package com.lorrelin.musikdjasmara;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes that decide which
 * track follows, and the folder its asset tracks live in.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    enum ExpansionMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a press of next; TRACK_ENDED is the player reaching the end of a track.
     */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    String id;
    String name;
    String folder;
    String sourcePath;
    String sourceName;
    String sourceUrl;
    Builder.Source sourceType;
    String className;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that loader read from its file.
     */
    Playlist( PlaylistLoader loader, Context context ) throws IOException {
        try {
            JSONObject json = loader.json;
            id = json.optString( "id", null );
            name = json.optString( "name", null );
            folder = json.optString( "folder", null );
            sourcePath = json.optString( "sourcePath", null );
            sourceName = json.optString( "sourceName", null );
            sourceUrl = json.optString( "sourceUrl", null );
            sourceType = json.has( "sourceType" ) ? Builder.Source.valueOf( json.getString( "sourceType" )) : null;
            className = json.optString( "className", null );
            playlistMode = PlaylistMode.valueOf( json.getString( "playlistMode" ));
            repeatMode = RepeatMode.valueOf( json.getString( "repeatMode" ));
            expansionMode = ExpansionMode.valueOf( json.getString( "expansionMode" ));
            playerState = AudioService.PlayerState.valueOf( json.getString( "playerState" ));
            JSONArray array = json.getJSONArray( "items" );
            for ( int i = 0; i < array.length(); i++ ) {
                JSONObject o = array.getJSONObject( i );
                AudioItem item = new AudioItem( o.optString( "title" ), o.optString( "description" ), o.getString( "url" ),
                        AudioItem.Kind.valueOf( o.getString( "kind" )));
                item.artist = o.optString( "artist", null );
                item.album = o.optString( "album", null );
                item.year = o.optString( "year", null );
                items.add( item );
            }
            JSONArray order = json.optJSONArray( "shuffleOrder" );
            if ( order != null ) {
                shuffleOrder = new ArrayList<>();
                for ( int i = 0; i < order.length(); i++ )
                    shuffleOrder.add( order.getInt( i ));
            }
            currentIndex = json.optInt( "currentIndex", -1 );
        }
        catch ( JSONException | IllegalArgumentException e ) {
            throw new IOException( "Damaged playlist file", e );
        }
    }

    /**
     * True when this screen has saved its playlist: the file is "<screen class>_playlist.json" in
     * the app's private files.
     */
    static boolean hasSavedPlaylist( Context context ) {
        return context.getFileStreamPath( context.getClass().getSimpleName() + "_playlist.json" ).exists();
    }

    /**
     * Playlists share no state between instances, so there is nothing to reset.
     */
    static void resetState() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex( int index ) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem( int index ) {
        return isValidIndex( index ) ? items.get( index ) : null;
    }

    AudioItem getCurrentItem() {
        return getItem( currentIndex );
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex( int index ) {
        currentIndex = index;
    }

    boolean isPlayable( int index ) {
        AudioItem item = getItem( index );
        return item != null && item.url != null && item.url.length() > 0;
    }

    /**
     * The last part of the track's URL, for example "a.mp3" for "http://host/music/a.mp3".
     */
    String getFileName( int index ) {
        AudioItem item = getItem( index );
        if ( item == null || item.url == null )
            return "";
        return item.url.substring( item.url.lastIndexOf( '/' ) + 1 );
    }

    /**
     * Two playlists are the same when they have the same id, even if one is an older copy.
     */
    boolean isSameAs( Playlist other ) {
        return other != null && ObjectUtils.equal( id, other.id );
    }

    /**
     * Puts the tracks in a new random order, with the current track first.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for ( int i = 0; i < items.size(); i++ )
            order.add( i );
        Collections.shuffle( order );
        if ( isValidIndex( currentIndex )) {
            order.remove( Integer.valueOf( currentIndex ));
            order.add( 0, currentIndex );
        }
        shuffleOrder = order;
    }

    /**
     * The playing order: shuffleOrder in shuffle mode, shuffled first when it does not cover the
     * tracks, else the list order.
     */
    private List<Integer> playOrder() {
        if ( playlistMode == PlaylistMode.SHUFFLE ) {
            if ( shuffleOrder == null || shuffleOrder.size() != items.size() )
                shuffle();
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for ( int i = 0; i < items.size(); i++ )
            order.add( i );
        return order;
    }

    /**
     * Moves to the track that follows. At the end of a track, ONE_TRACK stays on it, and past the
     * last track OFF stops (returns false) while ALL_TRACKS starts again; a manual next always
     * wraps to the first track.
     */
    boolean advance( AdvanceReason reason ) {
        if ( items.isEmpty() )
            return false;
        if ( reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex( currentIndex ))
            return true;
        List<Integer> order = playOrder();
        int position = order.indexOf( currentIndex );
        if ( position + 1 < order.size() ) {
            currentIndex = order.get( position + 1 );
            return true;
        }
        if ( reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ) {
            currentIndex = order.get( 0 );
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one in the playing order, from the first to the last.
     */
    boolean previous() {
        if ( items.isEmpty() )
            return false;
        List<Integer> order = playOrder();
        int position = order.indexOf( currentIndex );
        currentIndex = order.get( position > 0 ? position - 1 : order.size() - 1 );
        return true;
    }

    private static List<AudioItem> makeItems( String[] files, String[] titles, String[] descriptions, String[] types ) {
        List<AudioItem> items = new ArrayList<>();
        for ( int i = 0; i < files.length; i++ ) {
            items.add( new AudioItem( i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                    files[i], AudioItem.Kind.fromType( i < types.length ? types[i] : "" )));
        }
        return items;
    }

    /**
     * Builds a playlist from a path in the app's assets and the track arrays. The path's last part
     * is the playlist's name; the folder before it holds the asset tracks.
     */
    static class Builder {
        enum Source { RESOURCES }

        String path;
        Source source;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        private List<AudioItem> items = new ArrayList<>();

        Builder( Context context ) {
        }

        void setTracks( String[] files, String[] titles, String[] descriptions, String[] types ) {
            items = makeItems( files, titles, descriptions, types );
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            int slash = path.lastIndexOf( '/' );
            playlist.id = path;
            playlist.name = path.substring( slash + 1 );
            playlist.folder = slash >= 0 ? path.substring( 0, slash ) : "";
            playlist.sourcePath = path;
            playlist.sourceType = source;
            playlist.expansionMode = expansionMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.items = new ArrayList<>( items );
            return playlist;
        }
    }

    /**
     * Expands a playlist from the track arrays on the playlist manager's worker thread. cancel may
     * be called from another thread while expand runs.
     */
    static class PlaylistBuilder {
        enum BuildState { WAITING, RUNNING, FINISHED, CANCELLED }

        volatile BuildState state = BuildState.WAITING;
        final String id;
        final String name;
        String folder;
        String sourceName;
        String sourceUrl;
        Builder.Source sourceType;
        private List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder( String id, String title ) {
            this.id = id;
            this.name = title;
        }

        PlaylistBuilder expand( String[] files, String[] titles, String[] descriptions, String[] types ) {
            if ( state == BuildState.WAITING ) {
                state = BuildState.RUNNING;
                items = makeItems( files, titles, descriptions, types );
                if ( state == BuildState.RUNNING )
                    state = BuildState.FINISHED;
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.sourceName = sourceName;
            playlist.sourceUrl = sourceUrl;
            playlist.sourceType = sourceType;
            playlist.items = new ArrayList<>( items );
            return playlist;
        }

        void cancel() {
            state = BuildState.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file as JSON text, with the time it was saved. state may be set
     * to CANCELLED from another thread while a load runs.
     */
    static class PlaylistLoader {
        enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile LoadState state = LoadState.IDLE;
        long savedAtMillis;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader( Playlist playlist ) {
            json = toJson( playlist );
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it cannot be
         * read or parsed. A cancelled load returns with nothing read.
         */
        void load( Context context, String fileName ) throws IOException {
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try ( InputStream in = context.openFileInput( fileName )) {
                byte[] buffer = new byte[8192];
                int n;
                while ( state != LoadState.CANCELLED && ( n = in.read( buffer )) > 0 )
                    bytes.write( buffer, 0, n );
            }
            if ( state == LoadState.CANCELLED )
                return;
            try {
                json = new JSONObject( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ));
                savedAtMillis = json.getLong( "savedAtMillis" );
                new Playlist( this, context );
            }
            catch ( JSONException | IOException e ) {
                state = LoadState.FAILED;
                throw new IOException( "Damaged playlist file " + fileName, e );
            }
            if ( state == LoadState.LOADING )
                state = LoadState.LOADED;
        }

        void write( DataOutputStream output ) throws IOException {
            try {
                savedAtMillis = System.currentTimeMillis();
                json.put( "savedAtMillis", savedAtMillis );
            }
            catch ( JSONException e ) {
                throw new IOException( e );
            }
            output.write( json.toString().getBytes( StandardCharsets.UTF_8 ));
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        private static JSONObject toJson( Playlist playlist ) {
            try {
                JSONObject json = new JSONObject();
                json.put( "id", playlist.id );
                json.put( "name", playlist.name );
                json.put( "folder", playlist.folder );
                json.put( "sourcePath", playlist.sourcePath );
                json.put( "sourceName", playlist.sourceName );
                json.put( "sourceUrl", playlist.sourceUrl );
                if ( playlist.sourceType != null )
                    json.put( "sourceType", playlist.sourceType.name() );
                json.put( "className", playlist.className );
                json.put( "playlistMode", playlist.playlistMode.name() );
                json.put( "repeatMode", playlist.repeatMode.name() );
                json.put( "expansionMode", playlist.expansionMode.name() );
                json.put( "playerState", playlist.playerState.name() );
                json.put( "currentIndex", playlist.currentIndex );
                JSONArray items = new JSONArray();
                for ( AudioItem item : playlist.items ) {
                    JSONObject o = new JSONObject();
                    o.put( "title", item.title );
                    o.put( "description", item.description );
                    o.put( "url", item.url );
                    o.put( "artist", item.artist );
                    o.put( "album", item.album );
                    o.put( "year", item.year );
                    o.put( "kind", item.kind.name() );
                    items.put( o );
                }
                json.put( "items", items );
                if ( playlist.shuffleOrder != null )
                    json.put( "shuffleOrder", new JSONArray( playlist.shuffleOrder ));
                return json;
            }
            catch ( JSONException e ) {
                throw new IllegalStateException( e );
            }
        }
    }
}
