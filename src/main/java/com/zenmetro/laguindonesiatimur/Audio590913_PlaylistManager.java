/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can read the latest
 * status from any ContextWrapper without a service instance. The static currentPlaylist links the
 * actions: a successful load or expand replaces it, and expand and save read it. A cancel intent
 * is caught in onStartCommand on the main thread and sets flags that the worker checks between
 * steps.
 */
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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio590913_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD_PLAYLIST
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    /**
     * Intercepted in onStartCommand; onHandleIntent ignores it.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast notified after loading
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent with the status name (STALE, NOT_FOUND or ERROR_LOADING) and the filename when loading
     * yields no playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast notified after expanding
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast notified after saving
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries the current status name plus the filename and/or playlist id when the caller has
     * them.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // IntentService can receive these extra data
    private static final String EXTRA_FILENAME = "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Read only by the expand action, and ignored when the filename is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; it applies only when a load
     * intent lacks the max-age extra.
     */
    private static final int MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * The status is stored under SHARED_PREF_STATUS in this preferences file, which is shared by
     * setStatus and getStatus.
     */
    private static final String SHARED_PREF_NAME = "com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Static, so the static accessors and later service instances see the same playlist as
     * onHandleIntent.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;


    /**
     * The max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
     * intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio590913_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (null == loader) return null;

        Playlist playlist = null;

        try {
            // The clock is read before load, so time spent opening the file does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            // A cancel from onStartCommand can set loader.state during this call, which is why
            // cancellation is checked right after it.
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: now 100,000 and a timestamp of 40,000 give an age of 60,000 ms, which is
            // accepted under the 86,400,000 default; a timestamp later than now gives a negative
            // age, which is rejected when maxAge is above zero.
            long loadedAge = now - loader.timestamp;

            // A maxAge of zero or below accepts any age.
            if (maxAge <= 0 || (loadedAge >= 0 && loadedAge <= maxAge)) {
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told on the worker thread, before onHandleIntent stores the
                // playlist as current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                // A stale playlist is not read, so null is returned and the caller sends
                // PLAYLIST_NOT_LOADED with STALE.
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (final FileNotFoundException e) {
            // This catch must precede the IOException one because FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }

        return playlist;
    }

    /**
     * A static method, so the static action and broadcast constants can use it in their
     * initialisers; the extra keys are literal strings instead.
     */
    public static String getActionPrefix() {
        return "com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.";
    }

    public Audio590913_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio590913_PlaylistManager");
    }

    /**
     * Sets the playlist that the expand and save actions work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Save the currentPlaylist
        if (null == playlist || null == filename || "".equals(filename)) {
            // The caller sees this through an error broadcast carrying ERROR_SAVING and the
            // filename, which may be null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here even though ACTION_SAVE has already set it, because the expand path calls
        // this method directly.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (null == loader) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // send a message
            Intent msg = new Intent();
            msg.setAction(BROADCAST_PLAYLIST_SAVED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTRA_FILENAME, filename);
            // The saved broadcast carries only the filename.
            broadcaster.sendBroadcast(msg);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The status is persisted so that getStatus can read it from other contexts.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (null == prefs) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (null == editor) return;

        editor.putString(SHARED_PREF_STATUS, newStatus.name());
        // commit writes synchronously, so a getStatus call made right after this returns sees the
        // new value.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        // send a message
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so every caller in this class calls setStatus first to put the
        // right cause in the broadcast.
        msg.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) msg.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * These checks read the persisted value, so they report whatever the last setStatus wrote,
     * even once the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (PlaylistStatus.EXPANDING == status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (null == prefs) return status;

        // A missing key yields UNKNOWN, which happens before any status has ever been written.
        if (prefs.contains(SHARED_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            status = PlaylistStatus.UNKNOWN;
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since each outcome is broadcast through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running loader work unless a save is in progress
        boolean notSaving = status != PlaylistStatus.SAVING;
        // While the status is SAVING, the loader's state is left alone, so a save running on the
        // worker is not marked cancelled.
        if (notSaving && null != loader && (loader.isPending() || loader.isRunning() )) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status is.
        if (null != expander && (expander.isPending() || expander.isRunning())) expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each action runs on the worker thread, and intents queued behind it wait until it
            // returns.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // loading is in progress
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the 24-hour limit only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // The cancelled flag and a cancelled expander left from an earlier expand also
                // count here, so a finished load is discarded as CANCELLED_LOADING.
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist ) {
                    if (null != playlist) {
                        // send a success message
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        msg.putExtra(EXTRA_FILENAME, filename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                } else {
                    // send a failure message
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // expanding is in progress
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy, so a concurrent setCurrentPlaylist does not change the base
                // partway through.
                final Playlist basePlaylist = currentPlaylist;
                if (null == basePlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String oldPlaylistId = basePlaylist.id;
                // Each resource id defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" gives false whatever the flag says; a null filename
                // passes this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (null != basePlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The expanded playlist keeps the current playlist's id, name and
                        // metadata, and only the tracks come from the resource arrays.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (null != expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.category = basePlaylist.category;
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            expander.artworkUrl = basePlaylist.artworkUrl;
                            // The four string arrays are passed side by side to addTracks, and
                            // build produces the new playlist.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Continues unless onStartCommand cancelled the expander while the tracks were
                // being built.
                if (null == expander || !expander.isCancelled()) {

                    // If we're still here then indicate "EXPANDED" status before doing anything else
                    if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expansion after the status is EXPANDED and
                        // before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (null != expandedPlaylist) {
                        // send a success message
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist, so a later save or expand uses the
                        // expanded one.
                        currentPlaylist = expandedPlaylist;
                        msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(msg);
                    }


                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED does not remain the stored status.
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                } else {
                    // received cancel - set status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // saving is in progress
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent reaches the worker.
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while an earlier intent is still being handled.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (null != expander) expander.cancel();
            // Requests that the service stop, which leads to onDestroy and its own cancellation
            // checks.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
