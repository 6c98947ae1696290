package com.zenmetro.laguindonesiatimur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing audio playlists in a background thread.
 */
public class Audio590897_PlaylistManager extends IntentService {

	/*
	 * Intent, broadcast and preference string constants
	 */
	
	private static final String PREFIX = "com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.";
	/**
	 * Extras are keyed on KEY while actions and broadcasts use PREFIX, so getActionPrefix()
	 * matches actions only. Senders and receivers must both use these constants.
	 */
	private static final String KEY = "com.zenmetro.laguindonesiatimur.PlaylistManager.";
	
	// Intent actions
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// Broadcast actions
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Intent extras
	public static final String EXTRA_TITLES_RES_ID = KEY + "extra.TITLES_RES_ID";
	public static final String EXTRA_FILENAME = KEY + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = KEY + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = KEY + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = KEY + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = KEY + "extra.STATUS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = KEY + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = KEY + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = KEY + "extra.DESCRIPTIONS_RES_ID";
	
	
	// Default maximum age for cached playlists
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/*
	 * The playlist that is currently loaded or last loaded.
	 */
	private static Playlist currentPlaylist;
		
	/*
	 * The status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These are written on the worker thread and read on the main thread in onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives it stays true for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Builds an intent to load a playlist.
	 * 
	 * @param context Context to use when creating the intent.
	 * @param filename Absolute path of file containing playlist to load.
	 * 
	 * @return an intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio590897_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * This constructor required by the OS.
	 */
	public Audio590897_PlaylistManager() {
		super("Audio590897_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread while onHandleIntent processes intents one at a time on the worker
	 * thread. A cancel must act here to reach an operation that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// Received command to cancel one or more operations that are underway.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// onDestroy follows, which ends the worker queue, so intents still queued are not
				// handled.
				stopSelf();
			}
		}

		// The cancel intent is queued too; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Unless a save is under way, cancel a load that is in progress or was interrupted.
		if (status != PlaylistStatus.SAVING) {
			// A save in progress keeps its file state, so destroying the service does not mark the
			// write cancelled.
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel an expansion that is in progress or was interrupted.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			
			//
			// Received command to load a playlist from a cache file.
			//
			if (ACTION_LOAD.equals(intentAction)) {
				// Set first, so isLoadingOrExpanding reports true for the whole load, including
				// the empty-filename exit.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null filename is left out of the error broadcast, since broadcastError skips
				// null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				// If the process was cancelled while the playlist was loading, then notify and tidy up.
				if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If the playlist was loaded successfully, then notify.
				if (playlist != null) {
					// Broadcast the status.
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only by a load that succeeded and was not
						// cancelled.
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(loaded);
					}
				} else {
					// Couldn't load playlist, notify
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);					
					
					// This carries the status left by loadPlaylist: STALE, NOT_FOUND,
					// ERROR_LOADING or CANCELLED_LOADING.
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(notLoaded);
				}
				//
				// Received command to expand a playlist or continue to expand a playlist that has
				// already been partly expanded.
				//
			} else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is read once, so a later setCurrentPlaylist call does not
				// change the playlist being expanded.
				final Playlist playlist = currentPlaylist;
				
				// Currently loaded playlist cannot be expanded, so return.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				final String playlistId = playlist.id;
				
				// All four array IDs must be supplied. A missing one defaults to 0, which is not a
				// valid resource ID and makes getStringArray throw.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty filename. A null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				
				// If the process was cancelled, then notify.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						// Resources used to expand the playlist.
						final Resources resources = getResources();
						
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {
								// Load from the resources the content of the playlist overlay to be applied to metadata in the
								// cache file to create a fully populated Playlist object.
								final String[] playlistFiles = resources.getStringArray(filesResId);
								final String[] playlistTitles = resources.getStringArray(titlesResId);
								final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
								// Playlist-level metadata is copied from the loaded playlist; the
								// overlay supplies the per-track data.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.artworkUrl = playlist.artworkUrl;
								
								// Expand the playlist using the data in the overlay.
								expandedPlaylist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
				}
				
				// If the process was cancelled while the playlist was expanding, then notify and tidy up.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else {
					// If the playlist was expanded successfully, then notify.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify the AudioService that the playlist has been expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							// Broadcast the status.
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(expanded);
						}
						
						// If requested, then save the playlist to a file after expanding it.
						if (save) {
							// savePlaylist sets its own status and broadcasts, so the final status
							// is SAVED or ERROR_SAVING rather than EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Couldn't expand the requested playlist, notify.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				//
				// Received command to save the playlist to a file.
				//
			} else if (ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				
				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(intentAction)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null when the file is cancelled, errored, stale or missing. The status records which
	 * case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// A fresh object on every call, stored in the field so a cancel can mark it.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				// Initialize the PlaylistLoader object with the file containing the cached playlist.
				final long now = System.currentTimeMillis();
				
				// The current time is taken before load(), so time spent opening does not count
				// toward the age.
				playlistFile.load(this, filename);
				
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
					
				// If the playlist file is not older than the permitted maximum age, then load the playlist from it.
				final long age = now - playlistFile.timestamp;
				
				// A max age of 0 or less skips this check. With a max of 86,400,000 and a file
				// written 90,000,000 ms ago, the file is STALE. A negative age, meaning a
				// timestamp in the future, is also treated as stale.
				if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					
					return playlist;
				}

				// Read the playlist from the cache file.
				playlist = playlistFile.read(this);
				// FRESH is set only after read() returns without throwing.
				setStatus(PlaylistStatus.FRESH);
				
				// Pass the loaded playlist to the AudioService.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {	// File not found - set an error notification.
				// FileNotFoundException is a subclass of IOException, so its handler must come
				// first to yield NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {	// Error - set an error notification.
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, with
	 * nothing written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}

		// While the status is SAVING, onDestroy leaves the file state alone during the write.
		setStatus(PlaylistStatus.SAVING);
		
		// This replaces the loaded file object, so a cancel during the save marks this one
		// instead.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile == null) {
			return;
		}
		
		try {
			// Write the playlist to the cache file.
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast the status.
			Intent saved = new Intent();
			saved.setAction(BROADCAST_PLAYLIST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_FILENAME, filename);
			
			broadcaster.sendBroadcast(saved);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Set the current status.
	 * 
	 * @param status Current status
	 */
	private void setStatus(PlaylistStatus status) {
		// Every change is also persisted for readStatus. commit() writes synchronously on the
		// worker thread, so a reader sees the new value as soon as this returns.
		this.status = status;
		
		// Also write the status to shared preferences so that it can be read by readStatus().
		SharedPreferences prefs = getSharedPreferences("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// The enum name is stored and parsed back with valueOf, so renaming a constant
				// makes older stored values unreadable.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Insert error status into a broadcast Intent.
	 * 
	 * @param filename File name, if known, of playlist that triggered the error
	 * @param playlistId Playlist ID, if known, of playlist that triggered the error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so setStatus must be called before broadcastError.
		error.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(error);
	}
	
	/**
	 * Get the status of the currently executing operation, or permanent status of a completed operation.
	 * 
	 * @return the status of the currently executing operation, or permanent status of a completed operation.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN until the first status is stored.
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		
		// Read saved status from the shared preferences.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
	
		return savedStatus;
	}
	
	/**
	 * Is playlist expansion in progress?
	 * 
	 * @param contextWrapper Context to use to retrieve saved status.
	 * 
	 * @return true if playlist expansion is in progress, false if not.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so it works without a service instance and still reports the
		// last state after the service stops.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the current playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is playlist save or expansion in progress?
	 * 
	 * @param contextWrapper Context to use to retrieve saved status.
	 * 
	 * @return true if playlist save or expansion is in progress, false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus savedStatus = readStatus(contextWrapper);
		
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is playlist load or expansion in progress?
	 * 
	 * @param contextWrapper Context to use to retrieve saved status.
	 * 
	 * @return true if playlist load or expansion is in progress, false if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus savedStatus = readStatus(contextWrapper);
		
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the common prefix for all actions supported by the PlaylistManager.
	 * 
	 * @return the common prefix for all actions supported by the PlaylistManager.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Updates the {@link #currentPlaylist} variable.
	 * 
	 * @param playlist The playlist to use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
