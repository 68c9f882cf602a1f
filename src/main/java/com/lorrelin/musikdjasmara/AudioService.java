/*
 * Drives one MediaPlayer at a time through the Stopped, Preparing, Playing and Paused states. Each
 * change is broadcast and copied into the held playlist. onStartCommand turns the control actions
 * into calls to play, pause, stop, or the playlist's advance and previous. play releases the old
 * player, picks the data source and starts asynchronous preparation, and onPrepared, onCompletion
 * and onError take it from there. A PLAY for a playlist not yet held is parked in
 * pendingPlaylistId and pendingTrackIndex. It runs when the playlist manager's static callbacks
 * hand back a matching playlist, which reaches the live instance on the main thread through the
 * weak reference.
 */
package com.lorrelin.musikdjasmara;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a Playlist with MediaPlayer. Screens bind to it through LocalBinder and send it the
 * actions below; it reports through local broadcasts. Asset tracks play from the playlist's
 * folder in the assets, tracks in the download cache from their file, others from their URL.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. hasTrack counts only Playing and Paused
     * as having a usable player.
     */
    enum PlayerState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.lorrelin.musikdjasmara.audio.action.START";
    static final String ACTION_PLAY = "com.lorrelin.musikdjasmara.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.lorrelin.musikdjasmara.audio.action.PAUSE";
    static final String ACTION_STOP = "com.lorrelin.musikdjasmara.audio.action.STOP";
    static final String ACTION_PREV = "com.lorrelin.musikdjasmara.audio.action.PREV";
    static final String ACTION_NEXT = "com.lorrelin.musikdjasmara.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.lorrelin.musikdjasmara.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.lorrelin.musikdjasmara.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lorrelin.musikdjasmara.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The cache file whose registered map getCachedPath consults. Only downloads recorded in that
     * map are played from local files.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running instance, for the playlist manager's static callbacks.
     */
    private static WeakReference<AudioService> instance = new WeakReference<>( null );

    int playlistIndex;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set by play, and true only when the data source is the track's URL.
     */
    private boolean streaming;
    private boolean autoStart;
    // A PLAY request for a playlist that this service does not hold yet
    private String pendingPlaylistId;
    /**
     * -1 means nothing is waiting. It is reset together with pendingPlaylistId when the track is
     * finally played.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
        // The static callbacks reach the service through this weak reference, which does not keep
        // a destroyed instance alive.
        instance = new WeakReference<>( this );
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance's reference is left in place.
        if ( instance.get() == this )
            instance.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return new LocalBinder<>( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // With a null intent the action is null, no branch matches, and the call only returns.
        String action = intent != null ? intent.getAction() : null;
        if ( ACTION_PLAY.equals( action )) {
            // Without an index extra, the playlist's current index is used, or 0 when no playlist
            // is held.
            int index = intent.getIntExtra( EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0 );
            String playlistId = intent.getStringExtra( EXTRA_PLAYLIST_ID );
            // A named playlist that differs from the held one, or any named playlist when none is
            // held, has to be loaded first.
            if ( playlistId != null && ( playlist == null || !playlistId.equals( playlist.id ))) {
                // Ask the playlist manager for the playlist; onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent the request still waits, and either callback delivering a
                // matching playlist can complete it.
                PendingIntent loadIntent = intent.getParcelableExtra( EXTRA_PLAYLIST_LOAD_INTENT );
                if ( loadIntent != null ) {
                    try {
                        loadIntent.send();
                    }
                    catch ( PendingIntent.CanceledException e ) {
                        // A cancelled load intent drops the pending id, so a later delivery does
                        // not start playback.
                        pendingPlaylistId = null;
                    }
                }
            }
            else if ( state == PlayerState.Paused && playlist != null && playlist.getItem( index ) == currentItem ) {
                player.start();
                setState( PlayerState.Playing );
            }
            else {
                // With no current track yet (-1), play starts where next would: the first in the playing order.
                play( index == -1 && playlist != null && playlist.advance( Playlist.AdvanceReason.MANUAL ) ? playlist.getCurrentIndex() : index );
            }
        }
        else if ( ACTION_PAUSE.equals( action )) {
            // Pausing is ignored unless the player is Playing, so a track that is still preparing
            // cannot be paused.
            if ( state == PlayerState.Playing ) {
                player.pause();
                setState( PlayerState.Paused );
            }
        }
        else if ( ACTION_STOP.equals( action )) {
            stop();
        }
        else if ( ACTION_PREV.equals( action )) {
            // Plays only if previous actually moved the playlist; otherwise playback is left as it
            // was.
            if ( playlist != null && playlist.previous() )
                play( playlist.getCurrentIndex() );
        }
        else if ( ACTION_NEXT.equals( action )) {
            // advance chooses the next track by the playlist's own rules. A false result leaves
            // playback unchanged.
            if ( playlist != null && playlist.advance( Playlist.AdvanceReason.MANUAL ))
                play( playlist.getCurrentIndex() );
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager, on its worker thread, with a playlist it loaded.
     */
    static void onPlaylistLoaded( Playlist playlist ) {
        deliver( playlist );
    }

    /**
     * Called by the playlist manager with the base of a playlist it expanded.
     */
    static void onPlaylistExpanded( Playlist playlist ) {
        deliver( playlist );
    }

    /**
     * Posts to the main looper because the manager may call from a worker thread, while all player
     * state is handled on the main thread. A playlist that arrives with no live service, or a null
     * playlist, is dropped.
     */
    private static void deliver( final Playlist playlist ) {
        final AudioService service = instance.get();
        if ( service != null && playlist != null ) {
            new Handler( Looper.getMainLooper() ).post( new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived( playlist );
                }
            });
        }
    }

    /**
     * Plays the track that a PLAY request was waiting for, once its playlist holds it.
     */
    private void playlistArrived( Playlist arrived ) {
        // The playlist must match the pending id and already hold the pending index. Otherwise the
        // request keeps waiting, for example until an expanded version of the playlist is
        // delivered.
        if ( pendingPlaylistId != null && pendingPlaylistId.equals( arrived.id ) && arrived.isPlayable( pendingTrackIndex )) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            // The arrived playlist replaces the held one before play reads from it.
            playlist = arrived;
            play( index );
        }
    }

    private void play( int index ) {
        // The previous player is released first, so its late callbacks fail the mp == player
        // checks below.
        releasePlayer();
        // A missing playlist or an unplayable index ends in Stopped, with no error broadcast.
        if ( playlist == null || !playlist.isPlayable( index )) {
            setState( PlayerState.Stopped );
            return;
        }
        // The current index is set before preparing, so next and previous work from this track
        // even if preparation fails.
        playlist.setCurrentIndex( index );
        currentItem = playlist.getItem( index );
        player = new MediaPlayer();
        player.setAudioStreamType( AudioManager.STREAM_MUSIC );
        player.setOnPreparedListener( this );
        player.setOnCompletionListener( this );
        player.setOnErrorListener( this );
        try {
            String cachedPath = getCachedPath( currentItem );
            streaming = false;
            if ( currentItem.isAsset() ) {
                String folder = playlist.folder;
                // The asset path sits inside the playlist's folder when it has one: folder "songs"
                // and url "a.mp3" open "songs/a.mp3".
                String assetPath = folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor afd = getAssets().openFd( assetPath );
                player.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            }
            else if ( cachedPath != null ) {
                player.setDataSource( cachedPath );
            }
            else {
                // Only this URL case counts as streaming; a cached download plays from its file.
                streaming = true;
                player.setDataSource( currentItem.url );
            }
            // Preparing and the track change are broadcast before prepareAsync, so listeners see
            // them before onPrepared reports Playing.
            setState( PlayerState.Preparing );
            broadcast( new Intent( "com.lorrelin.musikdjasmara.broadcast.TRACK_CHANGED" ));
            broadcast( new Intent( "com.lorrelin.musikdjasmara.broadcast.NOW_PLAYING_TEXT_CHANGED" )
                    .putExtra( "com.lorrelin.musikdjasmara.extra.NOW_PLAYING_TEXT", currentItem.title ));
            player.prepareAsync();
        }
        catch ( IOException | RuntimeException e ) {
            // Failures from opening the asset or setting the source end here, and fail stops
            // playback and reports the title.
            fail();
        }
    }

    /**
     * The file of a track in the default download cache, or null when it is not downloaded.
     */
    static String getCachedPath( AudioItem item ) {
        // Only the default cache counts, and only once its map is registered with
        // AudioCacheService.
        AudioCacheMap cache = AudioCacheService.getCacheMap( DEFAULT_CACHE_FILENAME );
        if ( cache != null && item.url != null && cache.isInCache( item.url )) {
            String path = cache.getPath( item.url );
            // An entry can be marked cached while its file is gone, so the file itself is checked
            // too. A missing file means the track streams from its URL.
            if ( new File( path ).exists() )
                return path;
        }
        return null;
    }

    @Override
    public void onPrepared( MediaPlayer mp ) {
        // Callbacks from an earlier, released player are ignored by comparing them with the
        // current one.
        if ( mp == player ) {
            player.start();
            setState( PlayerState.Playing );
        }
    }

    @Override
    public void onCompletion( MediaPlayer mp ) {
        if ( mp == player ) {
            // TRACK_ENDED lets the playlist decide whether another track follows. When it
            // declines, the player is released and the state becomes Stopped.
            if ( playlist != null && playlist.advance( Playlist.AdvanceReason.TRACK_ENDED ))
                play( playlist.getCurrentIndex() );
            else
                stop();
        }
    }

    @Override
    public boolean onError( MediaPlayer mp, int what, int extra ) {
        if ( mp == player )
            fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then reports the track that could not be played.
     */
    private void fail() {
        // The failed track's title fills the unable_to_play message, or stays empty when no track
        // was set.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast( new Intent( "com.lorrelin.musikdjasmara.broadcast.ERROR" )
                .putExtra( "com.lorrelin.musikdjasmara.extra.ERROR_MESSAGE", getString( R.string.unable_to_play, title )));
    }

    private void stop() {
        releasePlayer();
        setState( PlayerState.Stopped );
    }

    private void releasePlayer() {
        if ( player != null ) {
            player.release();
            player = null;
        }
    }

    private void setState( PlayerState newState ) {
        state = newState;
        // The state is copied into the playlist's playerState, where holders of the playlist can
        // read it.
        if ( playlist != null )
            playlist.playerState = newState;
        broadcast( new Intent( "com.lorrelin.musikdjasmara.broadcast.STATE_CHANGED" )
                .putExtra( "com.lorrelin.musikdjasmara.extra.STATE", newState.name() ));
    }

    private void broadcast( Intent intent ) {
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastManager.sendBroadcast( intent );
    }

    PlayerState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto start on, a playlist handed over while stopped starts playing at its current track.
     */
    void setPlaylist( Playlist playlist ) {
        this.playlist = playlist;
        // Playback starts at the current index when it is valid, else at 0. A playlist handed over
        // while playing or paused only replaces the held one.
        if ( autoStart && playlist != null && state == PlayerState.Stopped )
            play( playlist.isValidIndex( playlist.getCurrentIndex() ) ? playlist.getCurrentIndex() : 0 );
    }

    void setAutoStart( boolean autoStart ) {
        this.autoStart = autoStart;
    }

    /**
     * True once a track is prepared, while it plays or is paused.
     */
    boolean hasTrack() {
        // Preparing is excluded because the player exists but may not give a duration or position
        // yet.
        return player != null && ( state == PlayerState.Playing || state == PlayerState.Paused );
    }

    String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    int getDuration() {
        // -1 means there is no usable track, and getPosition uses the same convention.
        return hasTrack() ? player.getDuration() : -1;
    }

    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    void seekTo( int millis ) {
        if ( hasTrack() ) {
            // The broadcast carries the requested position, not the one the player actually lands
            // on.
            player.seekTo( millis );
            broadcast( new Intent( "com.lorrelin.musikdjasmara.broadcast.POSITION_CHANGED" )
                    .putExtra( "com.lorrelin.musikdjasmara.extra.SEEK_POSITION", millis ));
        }
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the current track plays from its URL rather than from a local file.
     */
    boolean isStreaming() {
        return streaming;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode( Playlist.RepeatMode mode ) {
        // With no playlist held, the mode is dropped rather than stored.
        if ( playlist != null )
            playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    Playlist.PlaylistMode getDefaultPlaylistMode() {
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    String getPlayAction() {
        // These getters expose the action strings that onStartCommand accepts, so callers can
        // build matching intents.
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
