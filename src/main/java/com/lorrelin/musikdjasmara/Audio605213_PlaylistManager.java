/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time,
 * and reports each result as a local broadcast. Every step writes a PlaylistStatus both to the
 * volatile field and to private shared preferences, so the static isExpanding-style helpers can
 * read it from any ContextWrapper without a service instance. A successful LOAD or EXPAND stores
 * its playlist in the static currentPlaylist, which EXPAND and SAVE then read, so LOAD or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand: it sets
 * cancelRequested, marks the loader and builder cancelled and stops the service.
 */
package com.lorrelin.musikdjasmara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lorrelin.musikdjasmara.Playlist.PlaylistLoader;
import com.lorrelin.musikdjasmara.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio605213_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = Audio605213_PlaylistManager.getActionPrefix() + "action.LOAD";
	
	public static final String ACTION_EXPAND = Audio605213_PlaylistManager.getActionPrefix() + "action.EXPAND";
	
	public static final String ACTION_SAVE = Audio605213_PlaylistManager.getActionPrefix() + "action.SAVE";
	
	public static final String ACTION_CANCEL = Audio605213_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST = Audio605213_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	public static final String PLAYLIST_EXPANDED_BROADCAST = Audio605213_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = Audio605213_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_SAVED_BROADCAST = Audio605213_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String MANAGER_ERROR_BROADCAST = Audio605213_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra keys are fixed literals and do not use getActionPrefix().
	 */
	public static final String FILENAME_EXTRA = "com.lorrelin.musikdjasmara.PlaylistManager.extra.FILENAME";
	
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.lorrelin.musikdjasmara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String FILES_RES_ID_EXTRA = "com.lorrelin.musikdjasmara.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String TITLES_RES_ID_EXTRA = "com.lorrelin.musikdjasmara.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.lorrelin.musikdjasmara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.lorrelin.musikdjasmara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.lorrelin.musikdjasmara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String PLAYLIST_ID_EXTRA = "com.lorrelin.musikdjasmara.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String STATUS_EXTRA = "com.lorrelin.musikdjasmara.PlaylistManager.extra.STATUS";
	
	/**
	 * Key inside the preferences file that both setStatus and readStatus open.
	 */
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * The loader, builder, status and cancel flag are written on the worker thread but read by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Nothing in this class resets it, so once set it stays true for this service instance.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it outlives one service instance and is shared by every call of the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcast;	
	
	public Audio605213_PlaylistManager() {
		super("Audio605213_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without the extra
	 * gets 24 hours instead.
	 */
	static Intent createLoadIntent(Context packageContext, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio605213_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, fileName);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or hit an IOException. A
	 * cancelled load leaves the status unchanged; a FAILED one is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		// The field is replaced for each load so a concurrent CANCEL marks this load's loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long loadTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				boolean loaded = (!playlistLoader.isCancelled() && playlistLoader.state != PlaylistLoader.LoadState.FAILED);
				if (loaded) {
					// Example: savedAtMillis 10,000 and loadTime 100,000 give age 90,000; with max
					// 60,000 this is STALE, with max 0 it is accepted. A save time after loadTime
					// gives a negative age and is also STALE.
					long loadAge = (loadTime - playlistLoader.savedAtMillis);
					if (maxAgeMillis <= 0 || (loadAge >= 0 && loadAge <= maxAgeMillis)) {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here; onHandleIntent stores it in
						// currentPlaylist afterwards.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.state == PlaylistLoader.LoadState.FAILED) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnf) {
				// Must come before the IOException catch, since FileNotFoundException is its
				// subclass.
				errorStatus = PlaylistStatus.NOT_FOUND;
				playlist = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				playlist = null;
			} finally {
				// Only error outcomes are written here; FRESH and STALE are set inside the
				// try.
				if (errorStatus != null) {
					setStatus(errorStatus);
				}
			}
		}
		return playlist;
	}
	
	/**
	 * With no stored value the result is UNKNOWN; a stored name with no matching constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.lorrelin.musikdjasmara.Audio605213.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(Audio605213_PlaylistManager.STATUS_PREF_KEY)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(Audio605213_PlaylistManager.STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager.";
	}
	
	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, final String fileName) {
		// A null or empty name or a null playlist fails at once without touching any file.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.state = PlaylistLoader.LoadState.SAVING;
				DataOutputStream output = null;
				try {
					// openFileOutput in MODE_PRIVATE writes to the app's private files area,
					// replacing any file of the same name.
					output = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
					playlistLoader.write(output);
					playlistLoader.state = PlaylistLoader.LoadState.SAVED;
				} catch (IOException e) {
					playlistLoader.state = PlaylistLoader.LoadState.FAILED;
					throw e;
				} finally {
					// close sits in a nested finally so the stream is closed even if flush throws;
					// an IOException from either one reaches the outer catch.
					if (output != null) {
						try {
							output.flush();
						} finally {
							output.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA, fileName);
				localBroadcast.sendBroadcast(intent);
				// Returning here keeps the success path out of the error tail below, which only
				// the outer catch reaches.
				return;
			} catch (IOException ioe2) {
				ioe2.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}		
	}
	
	/**
	 * commit writes synchronously, so a readStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.lorrelin.musikdjasmara.Audio605213.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(MANAGER_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so each caller runs setStatus first.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null) {
			intent.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		localBroadcast.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This helper and the next two read the persisted status, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result path broadcasts through it.
		localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader's state is left untouched.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == LoadState.LOADING || playlistLoader.state == LoadState.SAVING)) {
			// Mark an unfinished load or save as cancelled.
		    playlistLoader.state = LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.RUNNING || playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.WAITING)) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread, in arrival
		// order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// Default of 86,400,000 ms applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24L * 60L * 60L * 1000L); // 24 hours
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked before the result, so a cancel wins even if the load
				// finished; a cancelled builder from an earlier EXPAND also counts.
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						localBroadcast.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells receivers why nothing loaded, for example STALE or
					// NOT_FOUND.
					broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
					localBroadcast.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a change during expansion does not affect this
				// run.
				final Playlist basePlaylist = currentPlaylist;
				final String playlistId = basePlaylist != null ? basePlaylist.id : null;
				if (basePlaylist != null){
					Playlist playlist = null;
					Resources resources = null;
					// Missing resource-id extras come back as 0.
					final int fileNamesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String fileName = intent.getStringExtra(FILENAME_EXTRA);
					// An empty name turns saving off; a null name passes this check, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (basePlaylist != null) {
						resources =	getResources();
						if (resources != null) {
							// The builder takes the base playlist's id, name and source fields, so
							// the expanded playlist keeps the same identity.
							playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (playlistBuilder != null) {
								String[] fileNamesArray = resources.getStringArray(fileNamesResId);
		    					String[] titlesArray = resources.getStringArray(titlesResId);
		    					String[] descriptionsArray = resources.getStringArray(descriptionsResId);
		    					String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								playlistBuilder.folder = basePlaylist.folder;
								playlistBuilder.sourceName = basePlaylist.sourceName;
								playlistBuilder.sourceUrl = basePlaylist.sourceUrl;
								playlistBuilder.sourceType = basePlaylist.sourceType;
		    					playlist = playlistBuilder.expand(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// The builder is cancelled from onStartCommand while expand runs.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
				
						// AudioService receives the base playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(basePlaylist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							localBroadcast.sendBroadcast(broadcastIntent);
						}
						// Saving starts only after the EXPANDED broadcast, so the status moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents reach onHandleIntent only after the running one finishes, so cancelling must
		// happen here. The CANCEL intent is still passed to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
