/*
 * Shows one audio playlist, drives a bound player service and a bound cache service, and keeps the
 * on-screen controls in step with them. On creation it either builds the playlist from
 * string-array resources or asks the playlist manager service to load a saved copy, and the result
 * arrives later as a local broadcast handled by PlaylistManagerReceiver, which replaces the
 * playlist and hands it to the player. onStart binds both services and registers three local
 * receivers; onStop saves the playlist, unbinds and unregisters, so every binding and receiver
 * lives only between those two calls. Button taps and context-menu picks become intents sent to
 * the player, cache or ringtone services, while the player's broadcasts update the seek bar,
 * title, play/pause buttons and list highlighting. Track details go through managed dialog 3 (a
 * progress dialog that starts a loader task) and then dialog 2 (the info view), with their fields
 * kept in the instance state bundle across recreation.
 */
package com.lorrelin.musikdjasmara;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's track-click and context-menu callbacks and the plain click listener, so
 * list rows and every transport button report back to this one activity.
 */
public class Audio605213 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sInitialized = true;
    /**
     * Static, so the ad check in isAdSupported runs once while the class is loaded and every later
     * instance reuses the cached checked/supported pair.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();
    /**
     * Set by applyColors only when a real color (not -1) is passed, and then painted onto the
     * music controls bar.
     */
    private int layoutBackgroundColor;
    /**
     * Last text handed to setTrackTitle; restored from the bundle in onCreate and compared with
     * the no_track string in refreshPlaybackUi to decide whether the title still needs filling in.
     */
    private String statusText;

    /**
     * Index of this class inside activity_000_classes, found in onCreate; it stays -1 when no
     * entry matches and is passed to ActivityNames.getName for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Sound kind waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 for none.
     * The same number is used as the runtime permission request code, so
     * onRequestPermissionsResult can map the answer back.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index paired with pendingRingtoneType; both are reset to -1 whenever a request
     * finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * Created lazily by showToast and reused, so a quick run of mode changes replaces the visible
     * text rather than queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for enabled controls; applyColorTheme replaces it from the toolbar theme or
     * from an explicit color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyColorTheme derives it
     * from activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected for the player service.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is requested and cleared in onStop; together with serviceBound it stops
     * onStart and playTrack from binding twice and tells onStop a binding must be released.
     */
    private boolean bindingInProgress = false;
    /**
     * Cache-service counterparts of serviceBound and bindingInProgress, maintained by
     * cacheConnection and onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindingInProgress;
    /**
     * Obtained in onCreate; all three receivers below are registered with it, so they only see
     * broadcasts sent inside this app.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Feature switches read by onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu to
     * decide which entries exist and whether picks are acted on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Toggled by pausedBlinker on each run to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it by showTrackInfo
     * and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 if no default display was returned.
     */
    private int initialRotation = -1;
    private CacheListener cacheListener;
    private AudioCacheService audioCacheService;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; played once the service
     * connects or the playlist view is refreshed, then reset to -1 so it plays only once.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Refresh action item kept from onCreateOptionsMenu so its action view can be swapped for a
     * spinner; null when the menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu item existed; onCreateOptionsMenu checks
     * it and starts the spinner then. Saved in the bundle under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever a saved playlist
     * exists.
     */
    private boolean needRefreshAction;

    // Track info dialog state, saved in the instance state bundle.
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog and onSaveInstanceState
     * can reach its child views; null until that dialog is first built.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; captured in onSaveInstanceState and
     * applied by updateTrackInfoViews after layout, and reset to 0 for each new item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Audio item waiting for a metadata fetch.
    AudioItem pendingInfoItem;
    // In-progress track info task; cancelled in onDestroy and onCancel.
    TrackInfoLoader trackInfoTask;
    /**
     * Saved and restored under the "LastBad7Html" key and read by isNewTrackInfoUrl to decide
     * whether a live stream's stats need fetching again; volatile so a read from another thread
     * sees the latest write.
     */
    volatile String lastTrackInfoUrl;

    // Cache state sync task; cancelled in onStop.
    private CacheSyncTask cacheSyncTask;


    // Playlist expansion/refresh state
    private boolean playlistExpandable;         // true if this playlist can be refreshed (expanded) or saved/restored
    /**
     * Consumed by the service connection and refreshPlaylistView, which both clear it after
     * acting; onCreate starts it as false.
     */
    private boolean startFromFirstTrack;        // if true, start playback at first track after expanding/loading

    // List
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; savePlaybackPosition reads the first fully visible row from it and
     * refreshPlaylistView scrolls it back.
     */
    protected LinearLayoutManager layoutManager;

    // Data
    private boolean retainingInstance;  // true while the instance is retained across a configuration change
    /**
     * The list shown on screen; replaced by the playlist manager's result on load or expand, and
     * by the service's copy when both describe the same list.
     */
    private Playlist playlist;

    // Player controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime and setTotalTime; the blinker and stopProgressUpdates
     * only act once currentTimeView has been found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause sit in the same place; updatePlayPauseButtons shows exactly one of them,
     * pause only while this playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;


    // Audio Service
    private AudioService audioService;          // Reference to the audio service, if we have bound to one (null if not)
    /**
     * Player binding callbacks. On connect it refreshes the controls, reconciles the two playlists
     * and starts any playback requested before the service was available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries the service through its reference field; every later use of
            // audioService in this callback is guarded by a null check.
            audioService = (AudioService) ((LocalBinder) service).reference.get();
            serviceBound = true;
            refreshPlaybackUi();
            shouldPollProgress();
            // A paused player of this playlist is shown by blinking the current-time label.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if ( playlist != null && audioService != null ) {

                // Three cases follow: service list same as ours, so we adopt the service's
                // instance; service list empty or absent, so we hand ours over; service playing
                // some other list, so nothing is replaced.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {

                    // Both have a playlist but we may be referencing an older loaded
                    // copy. Replace it to ensure proper functioning
                    if ( playlist.isSameAs( servicePlaylist )) {
                        // Adopting the service's own object means index and state changes made by
                        // the player are what the adapter displays, instead of a stale loaded
                        // copy.
                        playlist = servicePlaylist;
                        // This pair of calls, playlistIndex 0 and auto start off, is made
                        // everywhere the activity hands a playlist to or takes one from the
                        // service.
                        audioService.playlistIndex = 0;
                        audioService.setAutoStart( false );
                        updateCacheStatus();
                        // The adapter still points at the old object, so it must be given the
                        // adopted one or rows would show stale state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( servicePlaylist );
                    }
                }

                // Service doesn't have a playlist but we do. Restore it.
                else {
                    // Returning to the screen after the service lost its list puts ours back
                    // without starting playback.
                    audioService.setPlaylist( playlist );
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart( false );
                }
                updateCacheStatus();

                // An explicit track from the launch intent wins over starting at the first track;
                // both flags are cleared so a reconnect does not replay.
                if ( pendingAutoPlayTrack >= 0 ) {
                    playTrack( pendingAutoPlayTrack );
                    pendingAutoPlayTrack = -1;
                    startFromFirstTrack = false;
                }
                else if ( startFromFirstTrack ) {
                    playTrack( 0 );
                    startFromFirstTrack = false;
                }
            }

            // Make sure playback mode indicators are set correctly.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, and onStop still unbinds
            // because the binding stays registered.
            serviceBound = false;
        }
    };

    /**
     * Cache binding callbacks: select the shared default cache file, then queue a merge of this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Stored first so the cache menu actions and CacheSyncTask can call the service
            // directly instead of sending intents.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).reference.get();
            cacheServiceBound = true;

            // Select the default cache, saving and closing any other cache that is currently open.
            AudioCacheService cacheService = audioCacheService;
            // Worked cases: no cache open selects the default with false; a cache open with a null
            // or empty name selects the default with true; a cache open under "other.dat" is
            // saved, closed, then the default selected with false; the default already open is
            // left alone.
            if ( "audio_cache.dat".length() > 0 ) {
                if ( cacheService.cache != null ) {
                    if ( !"audio_cache.dat".equals( cacheService.currentFilename )) {
                        if ( cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0 ) {
                            cacheService.selectCache( "audio_cache.dat", true );
                        }
                        else {
                            cacheService.saveCache( cacheService.currentFilename );
                            cacheService.closeCache( cacheService.currentFilename );
                            cacheService.selectCache( "audio_cache.dat", false );
                        }
                    }
                }
                else {
                    cacheService.selectCache( "audio_cache.dat", false );
                }
            }

            // Merge this activity's own cache into the default one, unless its loader is
            // already active or it is the current cache.
            AudioCacheService mergeService = audioCacheService;
            // The merge runs through AudioCacheLoader with MERGE_AND_DELETE set, and is skipped
            // when that loader is already active for the file or the file is itself the current
            // cache, so repeated connects start it at most once at a time.
            if ( "Audio605213_cache.dat".length() > 0 &&
                    !AudioCacheService.isLoaderActive( mergeService, "Audio605213_cache.dat" ) &&
                    !"Audio605213_cache.dat".equals( mergeService.currentFilename )) {
                Intent intent = new Intent( mergeService, AudioCacheLoader.class );
                intent.putExtra( "com.lorrelin.musikdjasmara.extra.FILENAME", "Audio605213_cache.dat" );
                intent.putExtra( "com.lorrelin.musikdjasmara.extra.MERGE_AND_DELETE", true );
                mergeService.startService( intent );
            }
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The listener is dropped with the service; audioCacheService itself keeps its
            // reference, so callers still check cacheServiceBound-independent nulls on their own.
            cacheServiceBound = false;
            cacheListener = null;
            updateCacheStatus();
        }
    };


    /**
     * Resolves the repeat mode, preferring the stored preference. With preferences present the
     * result is the stored name or OFF, since valueOf never returns null; the playlist, service
     * and OFF fallbacks run only when getSharedPreferences returns null. A stored name that
     * matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same resolution as getRepeatMode for shuffle: stored PLAYLIST_MODE name or SEQUENTIAL when
     * unset, with the later fallbacks reached only when preferences are null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getDefaultPlaylistMode();
            }
            else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE; written by setRepeatMode and
     * setShuffleMode and read by the two getters above.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.lorrelin.musikdjasmara.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the list scroll row and, when a playlist exists, its player state name and current
     * index in this activity's own preferences; called from onPause and before a refresh.
     */
    private void savePlaybackPosition() {

        if ( layoutManager != null ) {

            // Save the current playlist position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0 so refreshPlaylistView always scrolls to a valid start.
            if ( index == RecyclerView.NO_POSITION )
                index = 0;
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", index );
                    if ( playlist != null ) {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * True only when the service is bound and holds a playlist that isSameAs ours, whether
     * playing, paused or stopped; most controls use it to choose between commanding the player and
     * moving the local cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs( audioService.getPlaylist());
    }


    /**
     * Treats the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        if ( tm != null) {
            int phoneType = tm.getPhoneType();
            if ( phoneType == TelephonyManager.PHONE_TYPE_NONE )
                isPhone = false;
        }
        return isPhone;
    }


    /**
     * Writing system settings needs a user grant only from Android M on; earlier releases always
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }


    /**
     * Yields "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Redraws seek bar, times, title and play/pause from the service. The seek bar is looked up
     * again on every call because onStop clears the field; when the view is absent nothing
     * changes.
     */
    private void refreshPlaybackUi() {

        // Refresh the playback SeekBar, but only if playback is currently running within
        // this playlist.
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            if ( audioService != null &&
                    isPlayingThisPlaylist() ) {

                seekBar.setEnabled( true );

                // Without a loaded track the bar stays enabled but at 0 and the times and title
                // are left as they were.
                if ( audioService.hasTrack() ) {
                    seekBar.setMax( audioService.getDuration() );

                    // Update the title if it has not yet been properly initialized.
                    if ( trackTitleView == null ||
                            statusText == null ||
                            statusText.equals( getString( R.string.no_track ))) {

                        setTrackTitle( audioService.getTitle());
                    }

                    // The service reports -1 for an unknown position; that shows as "0:00" with
                    // the bar at 0.
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress( seekTime );
                        setCurrentTime( TimeFormatter.format( seekTime ));
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1) {
                        setTotalTime( TimeFormatter.format( duration ));
                    }
                    else {
                        setTotalTime( "0:00" );
                    }
                    // Starts the once-a-second progressUpdater loop, which keeps reposting itself
                    // only while the service reports playing.
                    if ( audioService.isPlaying() ) {
                        // Update the progress bar after a brief delay
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else {
                    seekBar.setProgress( 0 );
                }

                // Hook the SeekBar up to the service
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                        if ( fromUser ) {
                            if ( audioService != null ) {
                                if ( isPlayingThisPlaylist() )
                                    audioService.seekTo( progress );
                                setCurrentTime( TimeFormatter.format( progress ));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar ) { }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar ) { }
                });


                // Update the transport controls
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else {
                // Idle display for when another playlist or no service is active: disabled bar,
                // play button, zero times, placeholder title and no blinking.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ));
                stopProgressUpdates();

                // Force list to redisplay
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }


    // -------------------------------------------------------------------------
    //  Event Handlers
    // -------------------------------------------------------------------------


    // This is called by the contained PlaylistAdapter when a track is clicked
    @Override
    public void onTrackClick( int index ) {

        // Start playback at the clicked track
        if ( index < 0 )
            return;

        // Negative indexes return before this call; the analytics-style lines after it only
        // evaluate values.
        playTrack( index );

        getEventKey();
        getString( R.string.Audio605213_activity_title );
    }


    // This is called by the contained PlaylistAdapter to build a track's context menu
    @Override
    public void onCreateTrackMenu( ContextMenu menu, int trackIndex ) {

        // No menu at all for an invalid index or missing playlist, so every item added below
        // carries a valid track index.
        if ( ( playlist == null ) || !playlist.isValidIndex( trackIndex )) {
            return;
        }

        // Get the full track record. If available, add it to the title area.
        AudioItem item = playlist.getItem( trackIndex );

        if ( item != null ) {
            menu.setHeaderTitle( item.title );
            // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm,
            // 4 share) and its item id carries the track index; onContextItemSelected decodes
            // both.
            menu.add( 6, trackIndex, 0, R.string.audio_context_menu_track_info );
        }

        else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // Ringtone is offered only on devices that report a phone radio, matching the check
        // setAsSound makes again later.
        if ( showRingtoneMenu && isPhoneCapable()) {
            menu.add( 1, trackIndex, 0, R.string.audio_context_menu_ringtone );
        }

        if ( showNotificationMenu ) {
            menu.add( 2, trackIndex, 0, R.string.audio_context_menu_notification_sound );
        }

        if ( showAlarmMenu ) {
            menu.add( 3, trackIndex, 0, R.string.audio_context_menu_alarm_sound );
        }

        if ( showShareMenu ) {
            menu.add( 4, trackIndex, 0, R.string.audio_context_menu_share );
        }
    }


    /**
     * Decodes a context pick: item id is the track index, group id the action. Every case that
     * breaks falls through to the final return true, so only the -1 id and unknown groups reach
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {

        // Get the track index from the MenuItem ID
        int trackIndex = menuItem.getItemId();
        // Items added without a track index (id -1) are not ours.
        if ( trackIndex == -1 ) {
            return super.onContextItemSelected( menuItem );
        }

        // Track info
        int group = menuItem.getGroupId();
        // Stores the item and opens the progress dialog; onPrepareDialog for id 3 then starts the
        // loader that fills in the details.
        if ( group == 6 ) {
            if ( playlist != null ) {

                // Query the item list and get the item data
                AudioItem item = playlist.getItem( trackIndex );
                if ( item != null ) {

                    // Record the item and show the Progress dialog.
                    item.kind.isLiveStream();
                    pendingInfoItem = item;
                    showDialog( 3 );
                }
            }
            return true;
        }

        switch ( group ) {

            // Groups 1 to 3 share one flow: if system settings are writable go straight to the
            // storage-permission step, otherwise ask the user to grant write-settings first and
            // resume in onActivityResult with code 50.
            case 1: // Ringtone
                if ( showRingtoneMenu ) {
                    if ( canWriteSettings()) {
                        setRingtoneWithPermission( 1, trackIndex );
                    }
                    else {
                        requestWriteSettingsPermission( 1, trackIndex );
                    }
                    return true;
                }
                break;

            case 2: // Notification sound
                if ( showNotificationMenu ) {
                    if ( canWriteSettings()) {
                        setRingtoneWithPermission( 2, trackIndex );
                    }
                    else {
                        requestWriteSettingsPermission( 2, trackIndex );
                    }
                    return true;
                }
                break;

            case 3: // Alarm sound
                if ( showAlarmMenu ) {
                    if ( canWriteSettings()) {
                        setRingtoneWithPermission( 3, trackIndex );
                    }
                    else {
                        requestWriteSettingsPermission( 3, trackIndex );
                    }
                    return true;
                }
                break;

            // Builds a plain-text share intent for the picked track, falling back to a generic
            // "listening to" line naming this screen when the built text is empty.
            case 4: // Share
                if ( showShareMenu ) {
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String shareText = buildListeningText(item);
                            if ( shareText.length() == 0 ) {
                                shareText = getString( R.string.listening_to, ActivityNames.getName( this, activityIndex ));
                            }
                            shareIntent = new Intent( Intent.ACTION_SEND);
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                        }
                        else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    // When no intent was built a toast has already explained why, and the break
                    // still reports the pick as handled.
                    if ( shareIntent != null ) {
                        startActivity( shareIntent );
                        return true;
                    }
                }
                break;

            // Queues a download that starts playback when it finishes. The completion
            // PendingIntent plays the picked track and carries a second PendingIntent that reloads
            // the saved playlist file.
            case 11: // Download and play
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( trackIndex );
                    // Live streams and items the cache refuses cannot be downloaded, so such picks
                    // fall through unhandled to the final return.
                    if (item != null && item.isCacheable() && !item.kind.isLiveStream()) {
                        int id = NotificationIds.nextId();
                        String title = item.title;

                        // Request the download with autoplay. The play intent carries a
                        // PendingIntent that reloads the playlist.
                        Intent playBackIntent = new Intent( "com.lorrelin.musikdjasmara.audio.action.PLAY", null, this, AudioService.class );
                        playBackIntent.putExtra( "com.lorrelin.musikdjasmara.extra.TRACK_INDEX", trackIndex );
                        playBackIntent.putExtra( "com.lorrelin.musikdjasmara.extra.PLAYER_TYPE", 0 );
                        if ( playlist != null )
                            playBackIntent.putExtra( "com.lorrelin.musikdjasmara.extra.PLAYLIST_ID", playlist.id );
                        playBackIntent.putExtra( "com.lorrelin.musikdjasmara.extra.PLAYLIST_MANAGER_PREFIX", Audio605213_PlaylistManager.getActionPrefix() );
                        if ( title != null && !title.isEmpty()) {
                            playBackIntent.putExtra( "com.lorrelin.musikdjasmara.extra.TITLE", title );
                        }

                        Intent playlistIntent = Audio605213_PlaylistManager.createLoadIntent( this, "Audio605213_playlist.json" );
                        playBackIntent.putExtra( "com.lorrelin.musikdjasmara.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, NotificationIds.nextId(), playlistIntent, 0 ));
                        PendingIntent pendingIntent = PendingIntent.getService( this, id, playBackIntent, 0);

                        if (pendingIntent != null) {
                            // Calls the bound cache service directly when available; otherwise the
                            // same request goes out as a DOWNLOAD intent carrying the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {

                                // Interactively request the download and specify autoplay
                                audioCacheService.download( item.url, false, true, pendingIntent );
                            } else {

                                // The cache service isn't bound, so start an ordinary download.
                                Intent downloadIntent = new Intent( "com.lorrelin.musikdjasmara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.lorrelin.musikdjasmara.extra.FROM_URI", item.url );
                                downloadIntent.putExtra( "com.lorrelin.musikdjasmara.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.lorrelin.musikdjasmara.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( downloadIntent );
                            }
                            getEventKey();
                            getString( R.string.Audio605213_activity_title );
                            return true;
                        }

                        // Reached only when getService returned null.
                        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        return true;
                    }
                }
                break;

            // Plain download without autoplay, by direct call when the cache service is bound or
            // by DOWNLOAD intent otherwise.
            case 12: // Download
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( trackIndex );
                    if (item != null && item.isCacheable() && !item.kind.isLiveStream()) {
                        if (audioCacheService != null) {

                            // We have the binder. Invoke it directly and return true.
                            audioCacheService.downloadFile( item.url );
                            return true;
                        } else {
                            // Fire the service.
                            Intent intent = new Intent("com.lorrelin.musikdjasmara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorrelin.musikdjasmara.extra.FROM_URI", item.url);
                            intent.putExtra("com.lorrelin.musikdjasmara.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // Cancels only a download the cache lists as QUEUED or DOWNLOADING; the cancel intent
            // goes to FileDownloader with the URL, the current time and the current cache file
            // name.
            case 13: // Cancel download
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem item = playlist.getItem( trackIndex );
                    if (item != null) {
                        AudioCacheService cacheService = audioCacheService;

                        // If the item is queued or downloading, request cancellation.
                        // Otherwise do nothing.
                        String url = item.url;
                        if (cacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.CacheItemState itemStatus = cacheService.cache.getCacheState( url );
                            if (itemStatus == CacheItem.CacheItemState.QUEUED || itemStatus == CacheItem.CacheItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.lorrelin.musikdjasmara.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.lorrelin.musikdjasmara.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.lorrelin.musikdjasmara.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.lorrelin.musikdjasmara.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 both just play the picked track.
            case 14: // Play
            case 15:
                playTrack( trackIndex );
                getEventKey();
                getString( R.string.Audio605213_activity_title );
                return true;

            // Pause and stop act only when our playlist is the one in the player and the picked
            // track is playable; the command itself is the service's generic pause or stop action,
            // not tied to the track index.
            case 16: // Pause
                if ( audioService != null &&
                        playlist != null &&
                        playlist.isSameAs( audioService.getPlaylist()) &&
                        playlist.isPlayable( trackIndex )) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart( false );
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
                    startService( intent );
                    return true;
                }
                break;

            case 17: // Stop
                if ( audioService != null &&
                        playlist != null &&
                        playlist.isSameAs( audioService.getPlaylist()) &&
                        playlist.isPlayable( trackIndex )) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart( false );
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                    startService( intent );
                    return true;
                }
                break;

            // Resets saved progress for the track to 0 in the cache; if this playlist is in the
            // player the player also seeks to 0. Without a cache service and with another playlist
            // playing nothing changes.
            case 18: // Mark as not started
                if ( audioService != null && playlist != null ) {
                    boolean handled = false;
                    if ( playlist.isSameAs( audioService.getPlaylist()) &&
                            playlist.isPlayable( trackIndex )) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoStart( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null ) {
                            audioCacheService.setItemProgress( playlist.getFileName( trackIndex ) , 0 );
                        }
                        handled = true;
                    }
                    else if ( audioCacheService != null ) {
                        audioCacheService.setItemProgress( playlist.getFileName( trackIndex ) , 0 );
                        handled = true;
                    }
                    if ( handled ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Removes the downloaded file, by direct call when bound or by DELETE intent
            // otherwise.
            case 19: // Delete
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( trackIndex );
                    if (item != null) {
                        if (audioCacheService != null) {

                            // We have the binder. Invoke it directly and return true.
                            audioCacheService.deleteDownload( item.url );
                            return true;
                        } else {
                            // Fire the service.
                            Intent intent = new Intent("com.lorrelin.musikdjasmara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorrelin.musikdjasmara.extra.FROM_URI", item.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // Groups not listed above are left to the superclass.
            default:
                return super.onContextItemSelected( menuItem );
        }

        return true;
    }


    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop need the bound service;
     * prev and next fall back to moving the local cursor when another playlist or none is in the
     * player.
     */
    @Override
    public void onClick( View view ) {

        if ( view != null ) {
            int viewId = view.getId();

            Intent intent = null;
            // Play always hands this playlist to the player first, then starts at its current
            // index, or 0 when there is no playlist.
            if ( viewId == R.id.play ) {
                if ( audioService != null ) {

                    // Hand this activity's playlist to the player and start playback.
                    audioService.setPlaylist( playlist );
                    audioService.playlistIndex = 0;
                    intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra( "com.lorrelin.musikdjasmara.extra.TRACK_INDEX", ( playlist != null ? playlist.getCurrentIndex() : 0 ));
                    intent.putExtra( "com.lorrelin.musikdjasmara.extra.PLAYER_TYPE", 0 );
                    startService(intent);

                    getEventKey();
                    getString( R.string.Audio605213_activity_title );
                }
            }

            else if ( viewId == R.id.pause ) {
                if ( audioService != null ) {
                    // Pause the player
                    intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if ( viewId == R.id.stop ) {
                if ( audioService != null ) {
                    // Stop the player
                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if ( viewId == R.id.prev ) {
                // With the player on our list, the service moves tracks; otherwise only the
                // playlist's current index moves and the list is redrawn to show the new
                // highlight.
                if ( isPlayingThisPlaylist() ) {

                    // Move the player to the previous track
                    intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }

            else if ( viewId == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {

                    // Advance the player to the next track
                    intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null ) {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }

            else if ( viewId == R.id.indicator_shuffle) {

                // Toggle the shuffle mode and save the result.
                if ( getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.PlaylistMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
                }
                else {
                    setShuffleMode( Playlist.PlaylistMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
                }
            }

            else if ( viewId == R.id.indicator_repeat) {

                // Cycle the repeat mode and save the result.
                // Transitions: none -> one -> all -> none
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Three-step cycle: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS,
                // ALL_TRACKS returns to OFF, each with its own toast.
                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    /**
     * -1 as background leaves the controls bar color unchanged; the text color is always passed to
     * applyColorTheme, where -1 means take it from the toolbar theme.
     */
    @Override
    protected void applyColors( int backgroundColor, int textColor ) {
        if ( backgroundColor != -1 ) {
            layoutBackgroundColor = backgroundColor;
            LinearLayout layout= (LinearLayout)findViewById(R.id.music_controls);
            if ( layout != null )
                layout.setBackgroundColor( layoutBackgroundColor );
        }

        // Colorize the activity
        applyColorTheme( textColor );
    }


    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }


    @Override
    protected String getActivityType() {
        return "Audio";
    }


    @Override
    protected String getActivityTitle() {
        return getString( R.string.Audio605213_activity_title );
    }


    /**
     * Computed on first call and cached in static adState. The first operand compares two equal
     * literals and is false, so the cached answer is whether AdConfig.load returned non-null.
     */
    @Override
    protected boolean isAdSupported() {
        AndromoActivity.AdState state = Audio605213.adState;
        if ( !state.checked ) {
            state.supported = !"none".equals( "none" ) || AdConfig.load( this ) != null;
            state.checked = true;
        }
        return state.supported;
    }


    @Override
    protected void setActivityContentView() {
        setContentView( R.layout.audio_main );
    }


    @Override
    public void refreshAds() {
        super.refreshAds();
        // Reattaches the ad view to this screen's ad container after the superclass refresh.
        AdManager.attach( this, (LinearLayout)findViewById( R.id.contentAdLayout ));
    }


    // -------------------------------------------------------------------------
    //  Lifecycle Methods
    // -------------------------------------------------------------------------

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate( Bundle icicle ) {
        // Setup order matters: views and list first, then saved state, then the playlist, since
        // loading or building the playlist calls refreshPlaylistView, which needs recyclerView and
        // layoutManager.
        super.onCreate(icicle);

        // Get a reference to the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance( this );

        // Configure the Toolbar.
        ActionBar actionBar = getSupportActionBar();
        // Shows the action bar titled with this screen's name when the theme supplies one.
        if ( actionBar != null ) {
            actionBar.show();
            actionBar.setTitle( R.string.Audio605213_activity_title );
        }

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        // Inflates the music controls from the stub; if inflation yields nothing the stub is
        // hidden instead.
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // With NO_ID the inflated layout keeps the id set in its own root.
            stub.setInflatedId( View.NO_ID );
            // With NO_ID set above, the controls keep their own root id, which is why applyColors
            // can find them as R.id.music_controls.
            if ( stub.inflate() == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // Hook up the transport controls
        if ( playButton == null ) {
            // Buttons are cached in fields because updatePlayPauseButtons toggles their visibility
            // often; prev, next, shuffle and repeat are only wired here.
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }
        ImageButton nextButton = (ImageButton)findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }
        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener( this );
        }
        ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener( this );
        }

        // Set up the list
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        // Rows are added and removed only through the adapter, so the list's own size is treated
        // as fixed.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Finds this class in activity_000_classes by comparing full names, for example
        // "com.lorrelin.musikdjasmara." + "Audio605213". It stays -1 when no entry matches.
        if (activityIndex == -1) {
            final String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            final String classBase = getClass().getName();
            final String packageName = getPackageName() + ".";
            for (int i = 0; i < activityNames.length; i++) {
                if (classBase.equals(packageName + activityNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restore the saved state, if any
        boolean isRotation;
        // isRotation becomes true when a track info dialog was open or a metadata fetch was still
        // pending, and later makes the playlist load accept only a fresh copy.
        if ( icicle != null ) {
            isRotation = icicle.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = isRotation;
            // Restoring the last fetched URL stops a live stream's stats from being fetched again
            // for the same address after recreation.
            lastTrackInfoUrl = icicle.getString( "LastBad7Html" );
            pendingInfoItem = icicle.getParcelable( "GettingTrackInfo" );
            if ( pendingInfoItem != null )
                isRotation = true;
            trackInfoTitle = icicle.getString( "TrackInfoTitle" );
            trackInfoAlbum = icicle.getString( "TrackInfoAlbum" );
            trackInfoArtist = icicle.getString( "TrackInfoArtist" );
            trackInfoYear = icicle.getString( "TrackInfoYear" );
            trackInfoShoutcast = icicle.getString( "TrackInfoShoutcast" );
            trackInfoDescription = icicle.getString( "TrackInfoDescription" );
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0 );
            statusText = icicle.getString( "StatusText" );
            if ( statusText != null )
                setTrackTitle( statusText );
            // Restored so onCreateOptionsMenu can restart the refresh spinner on the new menu.
            refreshAnimating = icicle.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = icicle.getBoolean( "NeedRefreshAction" );
            playlistExpandable = icicle.getBoolean( "PlaylistIsExpandable" );
        }
        else {
            isRotation = false;
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 when the launching intent did not ask for a track.
            pendingAutoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // Nothing in onCreate itself asks to start at the first track.
        startFromFirstTrack = false;

        // When the manager is mid-expansion its broadcast will bring the playlist, so the activity
        // neither loads nor builds one here.
        if (!Audio605213_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist( this );
            if (playlistExpandable) {
                // Keeps the refresh action; the load that follows asks for a saved copy at most
                // 86400000 ms (one day) old on a fresh start, and passes 0 while restoring an open
                // dialog or pending fetch.
                needRefreshAction = true;

                // Load the saved playlist. The manager posts a broadcast when the load is complete.
                loadPlaylist(!showingTrackInfo && !isRotation ? 86400000L : 0L );
            }
            else {

                // No saved playlist, we will build one
                Playlist.Builder builder = new Playlist.Builder( this );
                // No saved playlist: build one straight from the four track string arrays, using
                // the stored shuffle and repeat modes, and show it at once.
                builder.path = "Audio605213/playlist_1044968_893159_605213";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray( R.array.Audio605213_track_files ),
                        resources.getStringArray( R.array.Audio605213_track_titles ),
                        resources.getStringArray( R.array.Audio605213_track_descriptions ),
                        resources.getStringArray( R.array.Audio605213_track_types )
                );
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                // Creates the adapter on first display and restores the saved scroll row.
                refreshPlaylistView();
            }
        }
        else {

            // Manager will handle saving/restoring if necessary
            if (icicle == null) {
                // Only on a first creation; after recreation both flags already came from the
                // bundle.
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist( this );
            }

            // Manager is already running; animate the refresh action while it loads.
            if (Audio605213_PlaylistManager.isLoadingOrExpanding( this )) {
                // Shows the spinner, or defers it until the menu exists.
                startRefreshAnimation();
            }
        }

        // Set default audio output to STREAM_MUSIC
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.attach(this, (LinearLayout)findViewById( R.id.contentAdLayout ));

        // Determine the current screen orientation
        WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        // Only the rotation is taken from the display, for initialRotation.
        Display display = windowManager.getDefaultDisplay();
        if ( display != null ) {
            // Stays -1 when no display is available.
            initialRotation = display.getRotation();
        }

        // Colorize the activity
        applyColorTheme( -1 );
    }


    /**
     * Managed dialogs: 2 shows track details, 3 is the progress dialog while details load. Each is
     * built once per id until removeDialog discards it; onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {

        switch ( id ) {

            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops recording
            // the dialog as open and it is not reopened after recreation.
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
                return new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Indeterminate progress while a loader runs; cancelling stops the task and removes
            // the dialog so the next showDialog(3) builds a new one.
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ));
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running leaves the item and dialog as they were.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog( id );
        }
    }


    /**
     * Builds the options menu, promoting or removing share and keeping or removing refresh
     * according to the flags; the final result comes from the superclass helper.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        // Add the menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( showShareAction ) {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null ) {
                // Share is pinned to the action bar with its icon when the share action is
                // enabled.
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareMenuItem != null ) {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        // Keep a reference to the refresh item so that it can be animated when necessary;
        // remove it if the playlist can't be refreshed.
        if ( needRefreshAction ) {
            // The item is kept for startRefreshAnimation; a spinner requested before the menu
            // existed starts here.
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshAnimating ) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.createOptionsMenu( inflater, menu );
    }


    /**
     * Stops a running metadata task and drops the pending item so no result arrives after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {

        // Stop any active track info task
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        // The player reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }


    /**
     * Handles the options menu. Items that leave handled false go to the superclass, and the
     * method returns its answer or false.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        boolean handled = false;
        int itemId = item.getItemId();
        if ( itemId == R.id.goto_current_track ) {
            handled = true;
            // The current track comes from the player's playlist when it is ours, else from the
            // local list, else -1; -1 shows a toast instead of scrolling.
            int index = isPlayingThisPlaylist() ? audioService.getPlaylist().getCurrentIndex() : ( playlist != null ? playlist.getCurrentIndex() : -1 );
            if ( index >= 0 )
                layoutManager.scrollToPosition( index );
            else
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        }

        else if ( itemId == R.id.shuffle_mode_off ) {
            // Shuffle picks apply the mode but leave handled false, so the superclass still sees
            // the item.
            handled = false;
            setShuffleMode( Playlist.PlaylistMode.SEQUENTIAL, null );
        }

        else if ( itemId == R.id.shuffle_mode_on ) {
            handled = false;
            setShuffleMode( Playlist.PlaylistMode.SHUFFLE, null );
        }

        else if ( itemId == R.id.repeat_mode_off ) {
            // Repeat picks apply only when a playlist exists, and count as handled only then.
            handled = false;
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                handled = true;
            }
        }

        else if ( itemId == R.id.repeat_mode_single ) {
            handled = false;
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
            }
        }

        else if ( itemId == R.id.repeat_mode_all ) {
            handled = false;
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
            }
        }

        else if ( itemId == R.id.refresh ) {
            // Expand and (if successful) save.
            savePlaybackPosition();
            // Saves the scroll position first so the rebuilt list can come back to it, then asks
            // the manager to expand and save.
            expandPlaylist();

            getEventKey();
            getString( R.string.Audio605213_activity_title );
            handled = true;
        }

        else if ( itemId == R.id.stop ) {
            // Stop the player
            if ( audioService != null ) {
                // Stop goes straight to the service and counts as handled even when no service is
                // bound.
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                startService( intent );
            }
            handled = true;
        }

        else if ( itemId == R.id.share ) {
            // Share text prefers the player's current title (unless it is the placeholder) plus
            // the item URL when the item shows it, then the list's current item, then a generic
            // line naming this screen.
            String shareText = "";
            if ( audioService != null && audioService.hasTrack() ) {
                String title = audioService.getTitle();
                if ( title != null && title.length() > 0 &&
                        !title.equals( getString( R.string.no_track ) )) {
                    shareText = getString( R.string.listening_to, title );
                }
                AudioItem item1 = audioService.getCurrentItem();
                if ( item1 != null && item1.showsUrl()) {
                    if ( shareText.length() > 0 )
                        shareText += " ";
                    shareText += item1.url;
                }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                shareText = buildListeningText( playlist.getCurrentItem());
            }
            if ( shareText.length() == 0 ) {
                shareText = getString( R.string.listening_to, ActivityNames.getName( this, activityIndex ));
            }
            Intent shareIntent = new Intent( Intent.ACTION_SEND);
            shareIntent.setType( "text/plain" );
            shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
            startActivity( shareIntent );
            handled = true;
        }

        // Only unhandled items fall back to the superclass.
        if ( !handled ) {
            if ( super.onOptionsItemSelected( item ) ) {
                return true;
            }
        }

        return handled;
    }


    /**
     * Applies a shuffle mode to our list and the player's list, updates the icon, stores the mode
     * and shows an optional toast; null or empty messages show nothing.
     */
    private void setShuffleMode( Playlist.PlaylistMode mode, String message ) {

        if ( playlist != null ) {
            // Shuffling our list first lets its order be copied to the service below so both show
            // the same sequence.
            playlist.playlistMode = mode;
            if ( mode == Playlist.PlaylistMode.SHUFFLE )
                playlist.shuffle();
        }

        // Apply the mode to the service's playlist as well.
        Playlist servicePlaylist = null;
        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null ) {

            // Set the shuffle mode
            servicePlaylist.playlistMode = mode;

            // Shuffle the list. If we have a playlist and a valid shuffle order, copy
            // that to the service.
            if ( mode == Playlist.PlaylistMode.SHUFFLE ) {
                boolean shuffled = false;
                // The order is copied when the service list is empty or has the same length.
                // Example: 12 items in both copy the order; 12 against 14 makes the service
                // shuffle on its own.
                if ( playlist != null && playlist.shuffleOrder != null ) {
                    if ( servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>( playlist.shuffleOrder );
                        shuffled = true;
                    }
                }
                if ( !shuffled )
                    servicePlaylist.shuffle();
            }
        }

        // Set the UI
        updateShuffleIcon( mode );

        // Save the mode to the preferences.
        SharedPreferences prefs = getPlayerPreferences();
        // Stored so the getters, the icons and any rebuilt playlist pick the same mode.
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a message if requested.
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }


    /**
     * Shuffle off gets the plain icon in the inactive tint; on keeps the icon and uses the active
     * tint; any other value is treated as off.
     */
    private void updateShuffleIcon( Playlist.PlaylistMode mode ) {

        ImageButton shuffleIcon = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleIcon != null ) {
            int color;
            switch ( mode ) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    shuffleIcon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            shuffleIcon.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }


    /**
     * Applies a repeat mode to the service and our playlist, updates the icon, stores it and shows
     * an optional toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message ) {

        // Apply the mode to the audio service and to the playlist
        if ( audioService != null )
            audioService.setRepeatMode( mode );
        if ( playlist != null )
            playlist.repeatMode = mode;

        // Set the UI
        updateRepeatIcon( mode );

        // Save the mode to the preferences.
        SharedPreferences prefs = getPlayerPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a message if requested.
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }


    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
     * the plain icon active; the final tint is SRC_IN with the chosen color.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode ) {

        ImageView repeatIcon = (ImageView)findViewById( R.id.indicator_repeat );
        if ( repeatIcon != null ) {
            int color;
            switch ( mode ) {
                case OFF:
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    repeatIcon.setColorFilter( ThemeUtils.getThemeColor( this, R.attr.colorPrimary ));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    repeatIcon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            repeatIcon.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Saves the scroll row and track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        // Clear the retain flag for the next time the activity is recreated.
        retainingInstance = false;
    }


    /**
     * Runs on each show of a managed dialog: dialog 2 gets its fields filled, dialog 3 starts the
     * loader for pendingInfoItem now that the progress dialog is on screen.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                updateTrackInfoViews();
            }
        }

        // If a task is pending, start it now. The ProgressDialog should be active by now.
        else if ( id == 3 ) {
            // Without a pending item the progress dialog has nothing to wait for, so an error
            // runnable is posted instead.
            if ( pendingInfoItem != null ) {
                if ( pendingInfoItem.kind.isLiveStream()) {

                    // Fetch the stream info unless it was already fetched for this URL.
                    if ( isNewTrackInfoUrl( pendingInfoItem.url )) {
                        // Live streams get listener stats from ShoutcastInfoLoader; if the URL
                        // matches the last fetch, the dialog is rebuilt from empty stats without a
                        // request.
                        AudioItem item = pendingInfoItem;
                        ShoutcastStatsListener listener = new ShoutcastStatsListener( this, item );
                        trackInfoTask = new ShoutcastInfoLoader( listener );
                        ( (ShoutcastInfoLoader)trackInfoTask ).execute(pendingInfoItem.url);
                    }
                    else {

                        // The info source is unchanged. Just rebuild the dialog.
                        showTrackInfo( pendingInfoItem, ListenerStats.empty());
                    }
                }
                else {
                    // Files either come from the app's assets, read through a file descriptor, or
                    // from a remote URL; both paths report to the same TrackInfoCallback.
                    AudioItem item = pendingInfoItem;
                    TrackInfoCallback callback = new TrackInfoCallback( this, item );
                    if ( pendingInfoItem.isAsset()) {
                        trackInfoTask = new AssetTrackInfoLoader(callback);
                        try {
                            // Handle an optional asset folder
                            String assetPath = pendingInfoItem.url;
                            // An asset playlist may live in a folder, for example folder "songs"
                            // and url "a.mp3" opens "songs/a.mp3"; null or empty folders open the
                            // url as it is.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            ((AssetTrackInfoLoader) trackInfoTask).execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // A missing asset clears the task and pending item and posts a
                            // TrackInfoRunnable for the item so the UI still gets an answer.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        trackInfoTask = new RemoteTrackInfoLoader(callback);
                        ( (RemoteTrackInfoLoader)trackInfoTask ).execute(pendingInfoItem.url);
                    }
                }
            }
            else {
                if ( handler != null ) {
                    handler.post( new TrackInfoErrorRunnable( this ));
                }
            }
        }
    }


    /**
     * Clears the track info fields of the last item before a new item's are set.
     */
    void clearTrackInfo() {
        // Empty strings, not null, so updateTrackInfoViews hides each section.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }


    /**
     * Makes the info dialog ready for a new item: it opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        // A new item's details open scrolled to the top.
        trackInfoScrollY = 0;
    }


    /**
     * Puts the track info fields into the info dialog's views, when the dialog exists.
     */
    void updateTrackInfoViews() {
        // Each of the five sections (artist, album, year, stream stats, description) shows its
        // heading, divider and text only when its field is non-empty, and hides all three
        // otherwise; a missing title shows the track_has_no_title string.
        if ( trackInfoView != null ) {
            TextView titleTextView = (TextView)trackInfoView.findViewById( R.id.title_text );
            if ( titleTextView != null ) {
                titleTextView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ));
            }

            View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
            View artistLine = trackInfoView.findViewById( R.id.artist_line );
            TextView artistTextView = (TextView)trackInfoView.findViewById( R.id.artist_text );
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                if ( artistHeading != null )
                    artistHeading.setVisibility(View.VISIBLE);
                if ( artistLine != null )
                    artistLine.setVisibility(View.VISIBLE);
                if ( artistTextView != null ) {
                    artistTextView.setText( trackInfoArtist );
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if ( artistHeading != null )
                    artistHeading.setVisibility(View.GONE);
                if ( artistLine != null )
                    artistLine.setVisibility(View.GONE);
                if ( artistTextView != null )
                    artistTextView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById( R.id.album_heading );
            View albumLine = trackInfoView.findViewById( R.id.album_line );
            TextView albumTextView = (TextView)trackInfoView.findViewById( R.id.album_text );
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                if ( albumHeading != null )
                    albumHeading.setVisibility(View.VISIBLE);
                if ( albumLine != null )
                    albumLine.setVisibility(View.VISIBLE);
                if ( albumTextView != null ) {
                    albumTextView.setText( trackInfoAlbum );
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if ( albumHeading != null )
                    albumHeading.setVisibility(View.GONE);
                if ( albumLine != null )
                    albumLine.setVisibility(View.GONE);
                if ( albumTextView != null )
                    albumTextView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById( R.id.year_heading );
            View yearLine = trackInfoView.findViewById( R.id.year_line );
            TextView yearTextView = (TextView)trackInfoView.findViewById( R.id.year_text );
            if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                if ( yearHeading != null )
                    yearHeading.setVisibility(View.VISIBLE);
                if ( yearLine != null )
                    yearLine.setVisibility(View.VISIBLE);
                if ( yearTextView != null ) {
                    yearTextView.setText( trackInfoYear );
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if ( yearHeading != null )
                    yearHeading.setVisibility(View.GONE);
                if ( yearLine != null )
                    yearLine.setVisibility(View.GONE);
                if ( yearTextView != null )
                    yearTextView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
            View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                if ( shoutcastHeading != null )
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if ( shoutcastLine != null )
                    shoutcastLine.setVisibility(View.VISIBLE);
                if ( shoutcastTextView != null ) {
                    shoutcastTextView.setText( trackInfoShoutcast );
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if ( shoutcastHeading != null )
                    shoutcastHeading.setVisibility(View.GONE);
                if ( shoutcastLine != null )
                    shoutcastLine.setVisibility(View.GONE);
                if ( shoutcastTextView != null )
                    shoutcastTextView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
            View descriptionLine = trackInfoView.findViewById( R.id.description_line );
            TextView descriptionTextView = (TextView)trackInfoView.findViewById( R.id.description_text );
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                if ( descriptionHeading != null )
                    descriptionHeading.setVisibility(View.VISIBLE);
                if ( descriptionLine != null )
                    descriptionLine.setVisibility(View.VISIBLE);
                if ( descriptionTextView != null ) {
                    descriptionTextView.setText( trackInfoDescription );
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved scroll is applied in a posted runnable because the scroll view has
                    // no laid-out content to scroll until after this pass.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY );
                            }
                        });
                    }
                }
            }
            else {
                if ( descriptionHeading != null )
                    descriptionHeading.setVisibility(View.GONE);
                if ( descriptionLine != null )
                    descriptionLine.setVisibility(View.GONE);
                if ( descriptionTextView != null )
                    descriptionTextView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any repeat value other than the two listed checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem subItem = shuffleMenu.findItem( menuItemId );
                if ( subItem != null )
                    subItem.setChecked( true );
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = repeatMenu.findItem( repeatMenuItemId );
                if ( subItem != null)
                    subItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }


    /**
     * Request codes 1, 2 and 3 are the sound kinds used by setRingtoneWithPermission; a grant
     * continues with the stored track index, a denial does nothing, and either way the pending
     * request is cleared.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        switch (requestCode) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Clear the pending request
        pendingRingtoneType = -1;
        // Cleared for every request code, including ones passed to the superclass.
        pendingTrackIndex = -1;
    }


    /**
     * Coming back to a stopped screen redoes the last manager result: an expanded list is expanded
     * again, a saved one reloaded if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reexpand/reload this playlist if required
        if ( playlistExpandable ) {
            AdManager.refresh();

            PlaylistStatus status = Audio605213_PlaylistManager.readStatus(this);
            // Any other status leaves the current list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist( 86400000L );
            }
        }
    }


    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Marks the retain; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Mark that the instance is being retained
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Records the dialog, pending fetch, track info fields, refresh flags and title so onCreate
     * can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        if ( pendingInfoItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingInfoItem );
        // Kept under "LastBad7Html" and read back by onCreate for isNewTrackInfoUrl.
        outState.putString( "LastBad7Html", lastTrackInfoUrl );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                // The live scroll offset is only available while the dialog view exists and is
                // showing; otherwise the last stored value is saved.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }


    /**
     * Binds the services and registers receivers for the visible lifetime; onStop undoes each
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on each start so preference changes made elsewhere apply.
        playbackSource = PodcastPreferences.getPlaybackSource( this );

        // Bind to the player service.
        if ( !serviceBound && !bindingInProgress ) {
            // Flag set before binding so a second onStart or playTrack before the connection
            // completes does not bind again.
            bindingInProgress = true;
            Intent intent = new Intent( "com.lorrelin.musikdjasmara.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.lorrelin.musikdjasmara.extra.PLAYER_TYPE", 0 );
            // The START intent with player type 0 is what the service sees when bound;
            // BIND_AUTO_CREATE creates the service if needed.
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }
        if ( !cacheServiceBound ) {
            cacheBindingInProgress = true;
            // The cache service is bound with a plain intent; its connection callbacks select and
            // merge cache files.
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Register the local receivers.
        if ( audioServiceReceiver == null ) {
            // Player broadcasts: state, now-playing text, position, track change and errors.
            IntentFilter audioPlaybackFilter = new IntentFilter( "com.lorrelin.musikdjasmara.broadcast.STATE_CHANGED" );
            audioPlaybackFilter.addAction( "com.lorrelin.musikdjasmara.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioPlaybackFilter.addAction( "com.lorrelin.musikdjasmara.broadcast.POSITION_CHANGED" );
            audioPlaybackFilter.addAction( "com.lorrelin.musikdjasmara.broadcast.TRACK_CHANGED" );
            audioPlaybackFilter.addAction( "com.lorrelin.musikdjasmara.broadcast.ERROR" );
            audioPlaybackFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver( audioServiceReceiver, audioPlaybackFilter );
            }
        }

        if ( setRingtoneReceiver == null ) {
            // Results of SetRingtoneService.
            IntentFilter audioRingtoneFilter = new IntentFilter( "com.lorrelin.musikdjasmara.SetRingtoneService.RINGTONE_SET" );
            audioRingtoneFilter.addAction( "com.lorrelin.musikdjasmara.SetRingtoneService.ERROR" );
            audioRingtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver( setRingtoneReceiver, audioRingtoneFilter );
            }
        }

        if ( playlistManagerReceiver == null ) {
            // Playlist manager results; these drive the whole load, expand and save cycle.
            IntentFilter filter = new IntentFilter( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Reflect the current player state in the UI.
        refreshPlaybackUi();
    }


    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * sync task, unbinds both services and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless a save is already pending
        if ( playlistExpandable && !Audio605213_PlaylistManager.isSavingOrExpanding( this )) {
            savePlaylist();
        }
        // Cancelling on stop keeps the background task from touching services that are about to be
        // unbound.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if ( serviceBound || bindingInProgress ) {
            // Also unbound while the connection is pending or after the service disconnected: the
            // binding stays registered until unbindService.
            unbindService( playerConnection );
            // Both flags reset so the next onStart binds again.
            serviceBound = false;
            bindingInProgress = false;
        }
        if ( cacheServiceBound || cacheBindingInProgress ) {
            unbindService( cacheConnection );
            cacheServiceBound = false;
            cacheBindingInProgress = false;
        }

        // Unregister local broadcasts.
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Cleared so the next start finds the views again; the spinner is also stopped and will
        // not restart by itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Records the request, then asks the user whether to open the system write-settings screen.
     * Only the positive button opens it with result code 50; negative, other buttons and cancel
     * clear the request.
     */
    private void requestWriteSettingsPermission( int type, int trackIndex ) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.lorrelin.musikdjasmara"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * Second permission step: with storage permission granted it hands the sound straight to
     * setAsSound; otherwise it asks for WRITE_EXTERNAL_STORAGE with the sound kind as request
     * code, first explaining why when the platform says a rationale should be shown.
     */
    private void setRingtoneWithPermission( int type, int trackIndex ) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=  PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored sound kind, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio605213.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
            }
        }
        else {
            // Maps 1, 2, 3 to ringtone, notification and alarm; other values do nothing before the
            // request is cleared.
            switch ( type ) {
                case 1:
                    setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }

            // Clear the pending request
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Code 50 returns from the write-settings screen. If writing is now allowed and a request is
     * still pending, the storage-permission step runs; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
            case 50: // Write settings permission
                if ( canWriteSettings()) {
                    if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 ) {
                        setRingtoneWithPermission( pendingRingtoneType, pendingTrackIndex );
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The superclass also receives every result, including code 50.
        super.onActivityResult( requestCode, resultCode, data );
    }


    // -------------------------------------------------------------------------
    //  Local Methods
    // -------------------------------------------------------------------------

    private  void playTrack( int index ) {

        // Moves our list's cursor first so the highlight and later saves match the track being
        // played.
        if ( playlist != null ) {
            playlist.setCurrentIndex( index );
        }

        // Get the selected track data from the list adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter's playlist; with no adapter, no adapter playlist or no
        // item at that index nothing is played.
        AudioItem item = ( adapter != null ? ( adapter.playlist != null ? adapter.playlist.getItem( index ) : null ) : null );
        if ( item != null ) {

            // Tell the player service to use this playlist and play the track.
            if ( audioService != null ) {
                // The player gets this playlist each time, so a tap here always switches the
                // player to this list.
                audioService.setPlaylist( playlist );
                audioService.playlistIndex = 0;
                audioService.setAutoStart( false );

                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra("com.lorrelin.musikdjasmara.extra.TRACK_INDEX", index);
                startService( intent );

                // Dropped so the next setTrackTitle finds the title view again.
                trackTitleView = null;

                // If the service reference exists but the binding was lost, playTrack rebinds with
                // the same play intent; otherwise the controls are refreshed at once.
                if ( !serviceBound ) {
                    bindingInProgress = true;
                    bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }


    /**
     * Builds "listening to" text for an item. Present details follow the title in parentheses,
     * joined by commas. Examples: artist A, album B, year 2001 gives "T (A, B, 2001)"; album and
     * year give "T (B, 2001)"; year alone gives "T (2001)". Items that show their URL get it
     * appended after a space. With no title the URL alone is used, and with neither the text is
     * empty.
     */
    private String buildListeningText( AudioItem item ) {
        String text = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append "(artist, album, year)" with whichever parts are present
                if ( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";
                    if ( hasArtist ) {
                        details = details + artist;
                        if ( hasAlbum )
                            details = details + ", " + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    else if ( !hasAlbum ) {
                        if ( hasYear )
                            details = details + year;
                    }
                    else {
                        details = details + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.showsUrl() ? ( title.length() > 0 ? title + " " : title ) + item.url : title;
            }
            else {
                String url = item.url;
                if ( url != null && url.length() > 0 ) {
                    text = item.url;
                }
            }
        }
        // The result always goes through the listening_to format string, even when the text is
        // empty.
        return getString( R.string.listening_to, text );
    }


    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than the given age;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.action.LOAD", null, this,
                Audio605213_PlaylistManager.class );
        intent.putExtra( "com.lorrelin.musikdjasmara.PlaylistManager.extra.FILENAME", "Audio605213_playlist.json" );
        intent.putExtra( "com.lorrelin.musikdjasmara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }


    /**
     * Fills the dialog fields from an item and optional stream stats. Non-empty stats add the
     * current song under the title after a blank line, for example "Station" then "Song", and
     * build a five-line block of status, listeners, peak, maximum and bitrate.
     */
    private void setTrackInfo( AudioItem item, ListenerStats stats ) {
        String shoutcastText;
        if ( stats != null && stats != ListenerStats.empty() ) {
            String separator = System.getProperty( "line.separator" );
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append( getString( stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline )).append( separator )
                    .append( getString( R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners )).append( separator )
                    .append( getString( R.string.metadata_peak_listeners,
                            stats.peakListeners )).append( separator )
                    .append( getString( R.string.metadata_max_listeners,
                            stats.maxListeners )).append( separator )
                    .append( getString( R.string.metadata_bitrate,
                            stats.bitrate )).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so those sections stay hidden for items
        // shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Clears the task and pending item at once; the dialog swap from progress (3) to details (2)
     * runs later on the handler's thread.
     */
    void showTrackInfo( final AudioItem item, final ListenerStats stats ) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog so the next fetch builds a new one
                    // with its cancel listener.
                    removeDialog( 3 );
                    setTrackInfo( item, stats );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewTrackInfoUrl( item.url );
                }
            });
        }
    }


    /**
     * One listener serves both buttons; the which argument tells positive from negative.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }


    /**
     * Exactly one of play and pause is visible; pause appears only when playing is true and this
     * playlist is in the player.
     */
    private void updatePlayPauseButtons( boolean playing ) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility( View.VISIBLE );
                return;
            }
            pauseButton.setVisibility( View.GONE );
        }
    }


    /**
     * A cache file counts only when the cache service is bound, the name is non-empty and the file
     * exists at the service's cache path.
     */
    private boolean cacheFileExists( String filename ) {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File( audioCacheService.getCachePath( filename )).exists();
    }


    /**
     * A null URL is never new; any other URL is new unless it equals the last one recorded.
     */
    private boolean isNewTrackInfoUrl( String url ) {
        return url != null && !url.equals( lastTrackInfoUrl );
    }


    // Hand a newly loaded playlist to the player service, keeping the current track if possible.
    private void syncServicePlaylist( Playlist loadedPlaylist ) {
        // Before handing over a newly loaded list, keeps the player on its current track when the
        // player still holds an equivalent list.
        if ( audioService != null && loadedPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                // Called before comparing, for every service that already has a playlist.
                Playlist.resetState();
                Playlist current = playlist;
                boolean configMatches = true;
                // Our list and the service's list count as matching when they are the same object
                // or agree on all ten listed fields, compared null-safely.
                if ( current != servicePlaylist ) {
                    if ( current instanceof Playlist ) {
                        if ( !ObjectUtils.equal( servicePlaylist.name, current.name ) ||
                                !ObjectUtils.equal( servicePlaylist.id, current.id ) ||
                                !ObjectUtils.equal( servicePlaylist.sourcePath, current.sourcePath ) ||
                                !ObjectUtils.equal( servicePlaylist.folder, current.folder ) ||
                                !ObjectUtils.equal( servicePlaylist.playlistMode, current.playlistMode ) ||
                                !ObjectUtils.equal( servicePlaylist.expansionMode, current.expansionMode ) ||
                                !ObjectUtils.equal( servicePlaylist.repeatMode, current.repeatMode ) ||
                                !ObjectUtils.equal( servicePlaylist.className, current.className ) ||
                                !ObjectUtils.equal( servicePlaylist.items, current.items ) ||
                                !ObjectUtils.equal( servicePlaylist.shuffleOrder, current.shuffleOrder ) ) {
                            configMatches = false;
                        }
                    }
                    else {
                        configMatches = false;
                    }
                }
                // On a mismatch, a service list that is not the same as the loaded one is left
                // alone and the method returns without handing anything over.
                if ( !configMatches ) {
                    if ( !servicePlaylist.isSameAs( loadedPlaylist )) {
                        return;
                    }

                    // Make sure the current index still refers to the track the player has.
                    // If not, look the track up by item and then by URL.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ( currentIndex == -1 || !AudioItem.isSameTrack( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if ( currentItem != null ) {
                            if ( loadedPlaylist.items != null ) {
                                int size = loadedPlaylist.items.size();
                                for ( int i = 0; i < size; i++ ) {
                                    if ( currentItem.equals( loadedPlaylist.items.get( i ))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if ( currentIndex == -1 ) {
                                String url = currentItem.url;
                                if ( loadedPlaylist.items != null && url != null ) {
                                    int size = loadedPlaylist.items.size();
                                    for ( int i = 0; i < size; i++ ) {
                                        if ( url.equalsIgnoreCase( loadedPlaylist.items.get( i ).url )) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that could not be found stays -1 and leaves the loaded list's own
                    // index untouched.
                    if ( loadedPlaylist.isValidIndex( currentIndex )) {
                        loadedPlaylist.setCurrentIndex( currentIndex );
                    }
                }

                // Set the playlist state from the player
                loadedPlaylist.playerState = audioService.getState();
            }
            // Handed over whether or not the service already had a list.
            audioService.setPlaylist( loadedPlaylist );
            audioService.playlistIndex = 0;
        }
    }


    /**
     * Ignores null or empty text; otherwise reuses one toast so only the latest message shows.
     */
    private void showToast( String message ) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }


    /**
     * Tints the controls: -1 takes the active color from the toolbar theme's primary text color,
     * any other value is used directly; the inactive color is the theme's secondary text color, or
     * the active one when no toolbar theme exists.
     */
    private void applyColorTheme( int color ) {
        if ( color == -1 ) {
            int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 ) {
                color = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        // Starts equal to activeColor so a theme without a toolbar style still has a usable
        // inactive tint.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ), activeColor );
        }
        ImageView playView = (ImageView)findViewById( R.id.play );
        if ( playView != null ) {
            playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseView = (ImageView)findViewById( R.id.pause );
        if ( pauseView != null ) {
            pauseView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView titleView = (TextView)findViewById( R.id.track_title );
        if ( titleView != null ) {
            titleView.setTextColor( activeColor );
        }
        TextView currentView = (TextView)findViewById( R.id.time_current );
        if ( currentView != null ) {
            currentView.setTextColor( activeColor );
        }
        ImageView prevView = (ImageView)findViewById( R.id.prev );
        if ( prevView != null ) {
            prevView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView nextView = (ImageView)findViewById( R.id.next );
        if ( nextView != null ) {
            nextView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffleView = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( shuffleView != null ) {
            shuffleView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatView = (ImageView)findViewById( R.id.indicator_repeat );
        if ( repeatView != null ) {
            repeatView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        TextView totalView = (TextView)findViewById( R.id.time_total );
        if ( totalView != null ) {
            totalView.setTextColor( activeColor );
        }
    }


    /**
     * Validates and hands a track to SetRingtoneService. Checks run in order: external storage
     * mounted, playlist present, valid index with an item, not a live stream, and phone capability
     * for ringtones; each failure shows its own toast and stops.
     */
    private void setAsSound( int trackIndex, int type ) {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )) {
            if ( playlist != null ) {
                AudioItem item;
                if ( playlist.isValidIndex( trackIndex )) {
                    item = playlist.getItem( trackIndex );
                }
                else {
                    item = null;
                }
                if ( item != null ) {
                    if ( item.kind.isLiveStream()) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type )), Toast.LENGTH_LONG ).show();
                        return;
                    }
                    if ( !isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }
                    // The service gets the item, the playlist folder for asset paths, and the
                    // RingtoneManager type.
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.lorrelin.musikdjasmara.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "com.lorrelin.musikdjasmara.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.lorrelin.musikdjasmara.SetRingtoneService.RINGTONE_TYPE", type );
                    startService( intent );
                    return;
                }
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type )), Toast.LENGTH_LONG ).show();
    }


    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int type ) {
        int resId;
        switch ( type ) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( resId );
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio605213_PlaylistManager.class );
        Playlist.Builder builder = new Playlist.Builder( this );
        builder.path = "Audio605213/playlist_1044968_893159_605213";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The template is passed through a static slot on the manager rather than in the intent;
        // the track arrays travel as resource ids.
        Audio605213_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra( "com.lorrelin.musikdjasmara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605213_track_files );
        intent.putExtra( "com.lorrelin.musikdjasmara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605213_track_titles );
        intent.putExtra( "com.lorrelin.musikdjasmara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605213_track_descriptions );
        intent.putExtra( "com.lorrelin.musikdjasmara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605213_track_types );
        intent.putExtra( "com.lorrelin.musikdjasmara.PlaylistManager.extra.FILENAME", "Audio605213_playlist.json" );
        intent.putExtra( "com.lorrelin.musikdjasmara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        // The spinner stops when the expanded or error broadcast arrives.
        startRefreshAnimation();
    }


    /**
     * Attaches or updates the adapter, restores the saved scroll row, then starts any requested
     * playback once both a playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if ( recyclerView == null ) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            // The first call creates the adapter with this activity as all three callback targets;
            // later calls only swap its playlist.
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( index );
            }
        }

        // Start any requested playback
        if ( playlist != null && audioService != null ) {
            // && binds tighter than ||, so playback starts when the player is stopped, or when it
            // is paused on another list. Example: paused on this same list leaves it paused; the
            // request is dropped either way.
            if ( pendingAutoPlayTrack >= 0 ) {
                boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                    playTrack( pendingAutoPlayTrack );
                }
                pendingAutoPlayTrack = -1;
            }
            else {
                // Without a request nothing plays, and startFromFirstTrack is left as it was.
                if ( !startFromFirstTrack ) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                    playTrack( 0 );
                }
            }
            startFromFirstTrack = false;
        }
    }


    /**
     * Finds the seek bar if onStop cleared it, then zeroes bar and current-time label.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar)findViewById( R.id.seekbar );
        }
        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }
        setCurrentTime( "0:00" );
    }


    /**
     * Schedules the blink runnable once; the running flag stops a second schedule while one is
     * pending.
     */
    private void startBlinking() {
        if ( pausedBlinker != null ) {
            BlinkController blinker = pausedBlinker;
            if ( !blinker.running ) {
                blinker.handler.postDelayed( blinker.runnable, blinker.interval );
                blinker.running = true;
            }
        }
    }


    /**
     * Both icons follow the stored preference values, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon( getShuffleMode() );
        updateRepeatIcon( getRepeatMode() );
    }


    /**
     * With the menu item available the spinner replaces its view now; otherwise refreshAnimating
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView( new android.widget.ProgressBar( this ));
            refreshAnimating = false;
        }
        else {
            // Start once the menu item is available
            refreshAnimating = true;
        }
    }


    /**
     * Clears the request flag even when the menu item is missing.
     */
    private void stopRefreshAnimation() {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView( null );
        }
        refreshAnimating = false;
    }


    /**
     * Hands the current list to the manager through its static slot and asks it to write the JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.action.SAVE", null, this,
                Audio605213_PlaylistManager.class );
        intent.putExtra( "com.lorrelin.musikdjasmara.PlaylistManager.extra.FILENAME", "Audio605213_playlist.json" );
        Audio605213_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }


    // Fixed-result hooks
    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean shouldPollProgress() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean updateCacheStatus() {
        return false;
    }


    /**
     * Looks the view up lazily and ignores the call when the layout has no such view.
     */
    private void setTotalTime( String time ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( time );
        }
    }


    private void setCurrentTime( String time ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( time );
        }
    }


    /**
     * Removes the pending blink and leaves the label visible. It only acts once currentTimeView
     * has been found, which setCurrentTime does.
     */
    private void stopProgressUpdates() {
        if ( pausedBlinker != null && currentTimeView != null ) {
            BlinkController blinker = pausedBlinker;
            blinker.handler.removeCallbacks( blinker.runnable );
            blinker.running = false;

            // Make sure the "current time" view is left visible.
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }


    /**
     * Always records the text in statusText, even when the view cannot be found.
     */
    private void setTrackTitle( String title ) {
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }


    /**
     * Flips the current-time label between visible and invisible on each run while the player is
     * paused; startBlinking schedules it after the controller's interval.
     */
    private BlinkController pausedBlinker = new BlinkController( new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second: copies the position to the seek bar and label, and reposts
     * itself only while playing, so the loop stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress( seekTime );
                        setCurrentTime( TimeFormatter.format( seekTime ));
                    } else {
                        seekBar.setProgress( seekTime );
                        setCurrentTime( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                    return;
                }
                shouldPollProgress();
            }
        }
    };



    // -------------------------------------------------------------------------
    //  Local Classes
    // -------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if ( !"com.lorrelin.musikdjasmara.SetRingtoneService.RINGTONE_SET".equals( action )) {
                "com.lorrelin.musikdjasmara.SetRingtoneService.ERROR".equals( action );
            }
        }
    }


    /**
     * Reacts to playlist manager results: loaded and expanded lists replace ours, a failed load
     * triggers an expand, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {

                // Only hand the playlist to the service if it is bound and not playing another playlist.
                boolean audioIsSame = true;
                // Computed before our playlist is replaced, so it compares against the old list.
                // It is false when there is no service or when the service holds a different list;
                // a service with no list counts as same.
                if ( audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ))
                    audioIsSame = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager passes its result through the static current-playlist slot; a null
                // result changes nothing.
                Playlist loadedPlaylist = Audio605213_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {

                    // Use the loaded list and apply the saved shuffle and repeat settings.
                    playlist = loadedPlaylist;
                    // The saved preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist( playlist );

                    // Redisplay the list and the player.
                    refreshPlaylistView();
                    updateModeIcons();
                    // Written back at once so the file carries the preference modes just applied.
                    savePlaylist();

                    // Only a player already on this list, or one with no list, gets the new
                    // object.
                    if ( audioIsSame ) {
                        audioService.setPlaylist( playlist );
                        audioService.playlistIndex = 0;
                    }
                    shouldRefreshOnPlay();
                    refreshPlaybackUi();
                    shouldPollProgress();

                    // Blink the progress display for a player that is paused
                    if ( audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused ) {
                        // A paused player of this list gets the blinking time label right away.
                        startBlinking();
                    }
                    updateCacheStatus();
                }
                return;
            }

            // No usable saved copy: rebuild from resources instead.
            if ( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {

                // No saved playlist could be loaded; expand it instead.
                expandPlaylist();
                return;
            }

            // Same handover as a load, without saving again since the expand request already asked
            // the manager to save.
            if ( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

                boolean audioIsSame = true;
                if ( audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ))
                    audioIsSame = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio605213_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {

                    // Use the expanded list and apply the saved shuffle and repeat settings.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist( playlist );

                    // Redisplay the list and the player.
                    refreshPlaylistView();
                    updateModeIcons();

                    if ( audioIsSame ) {
                        audioService.setPlaylist( playlist );
                        audioService.playlistIndex = 0;
                    }
                    updateCacheStatus();
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts are handled; saved notices need no action.
            if ( !"com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
                    "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.broadcast.ERROR".equals( action ) ) {

                String statusString = intent.getStringExtra( "com.lorrelin.musikdjasmara.PlaylistManager.extra.STATUS" );
                if ( statusString != null ) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch ( status ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:

                            // The refresh failed; stop the refresh animation.
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }


    /**
     * Any cache broadcast triggers a status update.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            updateCacheStatus();
        }
    }


    /**
     * Applies player broadcasts to the controls, but only while the player holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            // If we aren't playing this playlist, we don't care about state messages
            if ( !isPlayingThisPlaylist()) {
                // State for another list would otherwise overwrite this screen's controls.
                return;
            }

            if ( "com.lorrelin.musikdjasmara.broadcast.STATE_CHANGED".equals( action )) {
                String stateName = intent.getStringExtra( "com.lorrelin.musikdjasmara.extra.STATE" );
                intent.getIntExtra( "com.lorrelin.musikdjasmara.extra.PLAYER_TYPE", 0 );

                // The broadcast must carry a STATE extra naming a PlayerState constant; a missing
                // or unknown name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf( stateName );
                switch ( state ) {
                    // Preparing shows the new title and the pause button and zeroes the progress
                    // before any position arrives.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getTitle() );
                        updatePlayPauseButtons( true );
                        stopProgressUpdates();
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and shows play; a real track title is replaced by an
                    // empty string, while the no_track placeholder is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons( false );
                        stopProgressUpdates();

                        // Clear any track-based status text
                        if (statusText != null && !statusText.equals( getString( R.string.no_track ))) {
                            setTrackTitle( "" );
                        }
                        break;

                    // Playing redraws everything from the service, which also restarts the
                    // once-a-second progress loop, and stops any pause blinking.
                    case Playing:
                        shouldRefreshOnPlay();
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        stopProgressUpdates();
                        break;

                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the (highlighted) current list item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates move the bar and label only when the seek bar is currently known.
            if ( "com.lorrelin.musikdjasmara.broadcast.POSITION_CHANGED".equals( action )) {

                // Update the player progress display (SeekBar)
                if ( seekBar != null ) {
                    int position = intent.getIntExtra( "com.lorrelin.musikdjasmara.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                shouldPollProgress();
                return;
            }

            // Empty or missing text shows the no_track placeholder; while the player is stopped a
            // shown track title is blanked instead.
            if ( "com.lorrelin.musikdjasmara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
                shouldShowNowPlaying();
                String trackTitle = intent.getStringExtra( "com.lorrelin.musikdjasmara.extra.NOW_PLAYING_TEXT" );
                if ( trackTitle == null || trackTitle.length() == 0 ) {
                    trackTitle = getString( R.string.no_track );
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped ) {

                    // While stopped, clear any track-based status instead of showing the text.
                    if ( statusText != null && !statusText.equals( getString( R.string.no_track ))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle( trackTitle );
                return;
            }

            // Only ERROR broadcasts reach this branch; a non-null message becomes the title.
            if ( !"com.lorrelin.musikdjasmara.broadcast.TRACK_CHANGED".equals( action ) &&
                    "com.lorrelin.musikdjasmara.broadcast.ERROR".equals( action )) {
                String title = intent.getStringExtra( "com.lorrelin.musikdjasmara.extra.ERROR_MESSAGE" );
                if ( title != null ) {
                    setTrackTitle( title );
                }
            }
        }
    }


    /**
     * Reconciles cache records with files on storage and with the player's state, off the main
     * thread. Its activity field must be set before execute, since doInBackground reads everything
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio605213 activity;

        @Override
        protected Object doInBackground( Object[] objects) {
            // Returns true when any cache record changed, so onPostExecute knows whether to
            // redraw.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if ( playlist != null && activity.audioCacheService != null ) {

                boolean storageMounted;
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts as mounted, because files only need to be found,
                // not written.
                if ( !Environment.MEDIA_MOUNTED.equals( storageState ) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals( storageState )) {
                    storageMounted = false;
                }
                else {
                    storageMounted = true;
                }
                boolean autoDownload = CacheSettings.isAutoDownload();

                // With a player bound, each item's cache state is also matched against what the
                // player is doing.
                if ( activity.audioService != null ) {

                    // Reconcile each item's cache state, including the state of the item being played.
                    boolean playlistIsPlaying = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem currentItem;
                    if ( playlistIsPlaying ) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When another list is playing, a placeholder item stands in for the
                        // current item so no row is treated as current.
                        currentItem = AudioItem.placeholder();
                    }
                    int size = activity.playlist.size();
                    for ( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String link = item.url;
                            boolean isCurrentItem;
                            // URLs are normalized and compared case-insensitively; a null URL on
                            // either side means not current.
                            if ( currentItem != null && item.url != null && currentItem.url != null ) {
                                isCurrentItem = AudioItem.normalizeUrl( item.url ).equalsIgnoreCase( AudioItem.normalizeUrl( currentItem.url ));
                            }
                            else {
                                isCurrentItem = false;
                            }

                            // Only downloaded entries have files to check.
                            if ( activity.audioCacheService.isDownloaded( link ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( link );
                                // A record marked missing is confirmed missing unless storage is
                                // mounted and the file is back; the unchanged case does not set
                                // changed.
                                if ( cacheItem.missing ) {
                                    if ( !( storageMounted && activity.cacheFileExists( cacheItem.filename ))) {
                                        activity.audioCacheService.setItemCached( link, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheItemState.DOWNLOADED ) {
                                    // A downloaded record is marked cached when its file is
                                    // present, or reset to NONE when storage or file is gone.
                                    if ( storageMounted && activity.cacheFileExists( cacheItem.filename )) {
                                        activity.audioCacheService.setItemCached( link, true );
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus( link, CacheItem.CacheItemState.NONE );
                                    }
                                    changed = true;
                                }

                                // Start queued downloads when auto download is on; stop items
                                // shown as playing that are no longer current.
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto download on, queued cacheable non-live items start
                                // downloading; otherwise a record still marked playing or
                                // streaming for an item no longer current is set to STOPPED.
                                if ( autoDownload && state == CacheItem.CacheItemState.QUEUED ) {
                                    if ( item.isCacheable() && !item.kind.isLiveStream()) {
                                        activity.audioCacheService.downloadFile( item.url );
                                    }
                                }
                                else if ( ( state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING ) &&
                                        ( !playlistIsPlaying || !isCurrentItem )) {
                                    activity.audioCacheService.setItemStatus( link, CacheItem.CacheItemState.STOPPED );
                                    changed = true;
                                }
                            }

                            // Reflect the player's state on the current item
                            if ( playlistIsPlaying && isCurrentItem ) {
                                // For the player's current item the record follows the player:
                                // STREAMING or PLAYING while playing, PAUSED while paused; any
                                // other player state leaves it untouched.
                                CacheItem.CacheItemState newState;
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                }
                                else {
                                    if ( !activity.audioService.isPaused() ) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus( link, newState );
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only file presence is reconciled; play-related states are
                    // left as they are.
                    int size = activity.playlist.size();
                    for ( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String link = item.url;
                            if ( activity.audioCacheService.isDownloaded( link )) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( link );
                                if ( cacheItem.missing ) {
                                    if ( storageMounted && activity.cacheFileExists( cacheItem.filename )) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached( link, false );
                                }
                                else {
                                    if ( cacheItem.state != CacheItem.CacheItemState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( storageMounted && activity.cacheFileExists( cacheItem.filename )) {
                                        activity.audioCacheService.setItemCached( link, true );
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus( link, CacheItem.CacheItemState.NONE );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished uncancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected void onPostExecute( Object obj ) {
            Boolean changed = (Boolean)obj;
            if ( !isCancelled() && changed && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
