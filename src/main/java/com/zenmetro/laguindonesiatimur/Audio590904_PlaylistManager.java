/*
 * Runs playlist loading, expanding and saving as an IntentService, one request at a time on its
 * worker thread, and reports each outcome through local broadcasts. A LOAD request reads a file
 * through PlaylistLoader and may reject it by age; an accepted result becomes the static current
 * playlist. EXPAND builds a new playlist from the current one plus four string-array resources and
 * can save it afterwards; SAVE writes whatever playlist is current. Every step records a status,
 * both in a volatile field and in SharedPreferences, where the static query helpers read it.
 * CANCEL takes effect in onStartCommand, which flags the active loader and expander.
 */
package com.zenmetro.laguindonesiatimur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmetro.laguindonesiatimur.Playlist.PlaylistExpander;
import com.zenmetro.laguindonesiatimur.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio590904_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request; it is read by the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio590904_PlaylistManager() {
	super("Audio590904_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// The loader is not marked cancelled while saving, so a save in progress keeps its state when
	// the service is destroyed.
	if (status != PlaylistStatus.SAVING && loader != null
		&& (loader.isRunning() || loader.isPending())) {
	    loader.state = PlaylistLoader.LoaderState.CANCELLED;
	}

	if (expander != null && (expander.isPending() || expander.isRunning())) {
	    expander.cancel();
	}
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent == null) { return; }
	
	final String action = intent.getAction();
	
	// Every failing branch below calls setStatus before broadcastError, because the error
	// broadcast reports whatever the status field holds at that moment.
	if (ACTION_LOAD.equals(action)) {
	    setStatus(PlaylistStatus.LOADING);
	    
	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    // With no extra, the limit is one day (86,400,000 ms); a value of 0 turns the age check
	    // off.
	    final long maxAgeMillisecs = intent.getLongExtra(
		    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

	    if (filename == null || "".equals(filename)) {
		// filename arg must not be null or empty String
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
		return;
	    }

	    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    boolean wasSuccessful = false;

	    // Cancellation counts whether it was flagged by onStartCommand or marked on the loader or
	    // the expander.
	    if (!(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander
		    .isCancelled()))) {
		// playlist is null if it wasn't successfully loaded, is bad, or
		// is too old
		if (playlist != null) {
		    // Playlist was loaded successfully
		    wasSuccessful = true;

		    // Broadcast success and name of newly-loaded playlist
		    if (wasSuccessful) {
		    	Intent broadcast = new Intent();
		    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	// The current playlist is replaced before the broadcast goes out, so a receiver
		    	// that calls getCurrentPlaylist sees the new one.
		    	setCurrentPlaylist(playlist);
		    	broadcast.putExtra(EXTRA_FILENAME, filename);
		    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    	broadcastManager.sendBroadcast(broadcast);
		    }
		    return;
		}
	    } else {
		// Cancelled before playlist was loaded
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
		return;
	    }
	    
	    // either not successful or too old
	    Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_STATUS, status.name());
	    broadcast.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcast);
	    
	    
	} else if (ACTION_EXPAND.equals(action)) {
	    setStatus(PlaylistStatus.EXPANDING);

	    // Expansion always starts from the playlist that LOAD or a previous EXPAND stored.
	    final Playlist playlist = currentPlaylist;
	    if (playlist == null) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	    }
	    final String originalPlaylistId = playlist.id;

	    // Each array id is 0 when its extra is absent, so the caller must supply all four ids.
	    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    final int descsArrayId = intent.getIntExtra(
		    EXTRA_DESCRIPTIONS_RES_ID, 0);
	    final int trackTypesArrayId = intent.getIntExtra(
		    EXTRA_TRACK_TYPES_RES_ID, 0);

	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    // A null filename still enables saving when the flag is set; savePlaylist then rejects it
	    // and broadcasts ERROR_SAVING.
	    final boolean saveAfterExpanding = (!"".equals(filename) && intent
		    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	    Playlist expandedPlaylist = null;

	    if (cancelRequested) {
		// Cancelled before playlist could be expanded
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlist.id);
		return;
	    } else if (playlist != null) {
		final Resources r = getResources();
		if (r != null) {
		    expander = new PlaylistExpander(playlist.id,
			    playlist.name);
		    if (expander != null) {
			// Expand playlist
			final String[] files = r
				.getStringArray(filesArrayId);
			final String[] titles = r
				.getStringArray(titlesArrayId);
			final String[] descriptions = r
				.getStringArray(descsArrayId);
			final String[] trackTypes = r
				.getStringArray(trackTypesArrayId);

			// The metadata is copied from the source playlist, so the expanded playlist keeps it
			// while gaining the resource tracks.
			expander.description = playlist.description;
			expander.category = playlist.category;
			expander.author = playlist.author;
			expander.artworkUrl = playlist.artworkUrl;

			expandedPlaylist = expander.addTracks(files,
				titles, descriptions, trackTypes).build();

		    }
		}
	    }

	    // A cancel that arrives during addTracks/build marks the expander, so it is checked after
	    // building and before the result is stored.
	    if (expander != null && expander.isCancelled()) {
		// Cancelled before playlist could be expanded
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, originalPlaylistId);
		return;
	    }

	    // If successfully expanded, store and attempt to save

	    if (expandedPlaylist != null) {
		setStatus(PlaylistStatus.EXPANDED);
		
		// AudioService is notified before the broadcast, and before any save.
		AudioService.onPlaylistExpanded(expandedPlaylist);
		
		if (expandedPlaylist != null) {
		    Intent broadcast = new Intent();
		    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    setCurrentPlaylist(expandedPlaylist);
		    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    broadcastManager.sendBroadcast(broadcast);
		}

		if (saveAfterExpanding) {
		    savePlaylist(expandedPlaylist, filename);
		}
	    } else {
		// Could not expand
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, originalPlaylistId);
	    }
	} else if (ACTION_SAVE.equals(action)) {
	    setStatus(PlaylistStatus.SAVING);
	    
	    final Playlist playlist = currentPlaylist;
	    final String filename = intent.getStringExtra(EXTRA_FILENAME);

	    // The save uses the current playlist; if it is null, savePlaylist reports ERROR_SAVING.
	    savePlaylist(playlist, filename);
	} else if (ACTION_CANCEL.equals(action)) {
	    // Cancelling is handled in onStartCommand()
	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
		cancelRequested = true;
		if (loader != null) {
		    loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
		    expander.cancel();
		}

		this.stopSelf();
	    }
	}
	// The CANCEL intent is still queued; onHandleIntent ignores it.
	return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	// The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
	// while load runs.
	loader = new PlaylistLoader();
	if (loader == null) { return null; }
	
	Playlist playlist = null;

	try {
	    long before = System.currentTimeMillis();
	    loader.load(this, filename);
	    
	    // Loading was cancelled or failed, so we can't continue
	    if (loader.isCancelled() || loader.hasFailed()) { setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING); return playlist; }
	    // The time is taken before loading, so age is the file's timestamp subtracted from the
	    // request time. Example: with a one-day limit (86,400,000 ms), an age of 90,000,000 ms
	    // gives STALE.
	    long age = before - loader.timestamp;

	    // A negative age means the timestamp is later than the request time, and that is also
	    // rejected.
	    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		// Playlist is either too old or its timestamp is in the future,
		// so don't retrieve it
		setStatus(PlaylistStatus.STALE);
		return null;
	    }

	    playlist = loader.read(this);

	    setStatus(PlaylistStatus.FRESH);

	    AudioService.onPlaylistLoaded(playlist);

	} catch (FileNotFoundException e) {
	    // Playlist file did not exist
	    setStatus(PlaylistStatus.NOT_FOUND);
	} catch (IOException e) {
	    // Problem occurred while loading and/or parsing file
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
	}

	return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
	// A null playlist, or a null or empty filename, falls through to the ERROR_SAVING broadcast
	// below.
	if (playlist != null && filename != null && !"".equals(filename)) {
	    setStatus(PlaylistStatus.SAVING);
	    // Replacing the field makes the loader visible to the cancel logic, which onDestroy skips
	    // while the status is SAVING.
	    loader = new PlaylistLoader(playlist);
	    if (loader == null) { return; }

	    try {
		loader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
		return;
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	// At this point the playlist could not be saved.
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null); 
    }

    /**
     * The status is written with a synchronous commit, so the static getStatus sees it as soon as
     * this returns, even from another component's context.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences sharedPref = this.getSharedPreferences(
		PREFS_NAME, Context.MODE_PRIVATE);
	if (sharedPref == null) return;
	
	SharedPreferences.Editor editor = sharedPref.edit();
	if (editor == null) return;
	
	editor.putString(PREF_STATUS, status.name());
	editor.commit();
    }

    /**
     * The status extra carries the current field value; the filename and playlist id extras are
     * added only when non-null.
     */
    private void broadcastError(String source, String playlistId) {
	Intent errorIntent = new Intent();
	errorIntent.setAction(BROADCAST_ERROR);
	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	errorIntent.putExtra(EXTRA_STATUS, status.name());
	if (source != null) errorIntent.putExtra(EXTRA_FILENAME, source);
	if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Loads made through this intent never go stale, because the maximum age is 0 and loadPlaylist
     * skips the age check.
     */
    static Intent buildLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context,
		Audio590904_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_NEVER_STALE);
	return intent;
    }

    static boolean isExpanding(ContextWrapper c) {
	return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper c) {
	final PlaylistStatus status = getStatus(c);
	return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
	final PlaylistStatus status = getStatus(c);
	// EXPANDING also counts as saving, as it does for isLoading.
	return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status is UNKNOWN until setStatus has run once. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper c) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences sharedPref = c.getSharedPreferences(
		PREFS_NAME, Context.MODE_PRIVATE);
	if (sharedPref == null || !sharedPref.contains(PREF_STATUS)) return result;
	
	return PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS,
		PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * Action and broadcast names take ACTION_PREFIX, extras take EXTRA_PREFIX, and the
     * SharedPreferences file takes PREFS_NAME.
     */
    private static final String ACTION_PREFIX = "com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.",
	    EXTRA_PREFIX = "com.zenmetro.laguindonesiatimur.PlaylistManager.",
	    PREFS_NAME = "com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager",
	    ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
	    ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	    ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
	    ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
	    BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
	    BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
		    + "broadcast.PLAYLIST_NOT_LOADED",
	    BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
		    + "broadcast.PLAYLIST_EXPANDED",
	    BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
		    + "broadcast.PLAYLIST_SAVED", BROADCAST_ERROR = ACTION_PREFIX
		    + "broadcast.ERROR",
	    EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
	    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
	    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
		    + "extra.DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
		    + "extra.TRACK_TYPES_RES_ID",
	    EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
	    EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
	    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
	    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
		    + "extra.SAVE_AFTER_EXPANDING",
	    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Computed in int arithmetic; 86,400,000 fits an int before it is widened to long.
     */
    public static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24,
	    DEFAULT_MAX_AGE_MILLISECS = MILLIS_PER_DAY, PLAYLIST_NEVER_STALE = 0;
    
    private static final String PREF_STATUS = "STATUS";
}
