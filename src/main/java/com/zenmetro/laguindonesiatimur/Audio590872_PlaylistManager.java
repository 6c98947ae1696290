/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the intent's action. The last loaded or expanded playlist is kept in a static field
 * that other classes read and replace. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from any ContextWrapper. Results go out as local broadcasts. A CANCEL intent is handled early in
 * onStartCommand, on the calling thread, by flagging the running loader and expander.
 */
package com.zenmetro.laguindonesiatimur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio590872_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers. It is set when a load or expand succeeds and
     * through setCurrentPlaylist, and SAVE and EXPAND work on whatever it holds at that moment.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread, and both touch these fields.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Once set by a CANCEL intent it stays true for this instance, so later LOAD and EXPAND
     * intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio590872_PlaylistManager() {
        super("Audio590872_PlaylistManager");
        // UNKNOWN lives only in the field until the first setStatus call writes a status to
        // preferences.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The action is the prefix plus ".action.LOAD", the same string onHandleIntent matches for
        // loading.
        Intent intent = new Intent(String.format("%s%s", "com.zenmetro.laguindonesiatimur.Audio590872" + ".PlaylistManager",
                ".action.LOAD"), null, context, Audio590872_PlaylistManager.class);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. A LOAD intent that
        // omits this extra gets one day instead.
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished, was neither cancelled nor failed, and
     * passed the age check. Every other path returns null with the status saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Read before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed read returns null, as a cancelled load or an error loading.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    this.setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: maxAgeMillis is 86,400,000 (one day) and the saved timestamp is
                // 90,000,000 ms before now, so age exceeds the limit and the result is STALE. A
                // timestamp later than now gives a negative age, which is also STALE.
                long age = now - this.loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = this.loader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller checks for cancellation, so it hears
                // about the playlist even when the load is later reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Ends with a dot, so a receiver can append "action.X" or "broadcast.X" to build the names
     * this service uses.
     */
    public static String getActionPrefix() {
        return "com.zenmetro.laguindonesiatimur.Audio590872" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when save throws
     * IOException, it ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, which onDestroy skips cancelling while the status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(String.format("%s%s", "com.zenmetro.laguindonesiatimur.Audio590872" + ".PlaylistManager"
                        , ".broadcast.PLAYLIST_SAVED"));
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the next step runs, and other
     * components reading preferences see it right away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences("com.zenmetro.laguindonesiatimur" + "" +
                ".Audio590872.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * Sends the current status name. Filename and playlist id are added only when they are
     * non-null, so a receiver must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(String.format("%s%s", "com.zenmetro.laguindonesiatimur.Audio590872" + ".PlaylistManager",
                ".broadcast.ERROR"));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.localBroadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand job may end by saving the expanded
     * playlist.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. This reads preferences, not the instance
     * field, so it reflects the last status any instance wrote.
     */
    private static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.zenmetro.laguindonesiatimur" + "" +
                ".Audio590872.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves a save alone. Only a running or pending load is marked cancelled when the service
        // is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            Resources resources;
            if ("com.zenmetro.laguindonesiatimur.Audio590872.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so even an empty filename
                // passes briefly through LOADING before ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zenmetro.laguindonesiatimur" + "" +
                        ".PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.zenmetro.laguindonesiatimur" + "" +
                        ".PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // The load counts as cancelled if any one of three holds: a CANCEL arrived,
                    // the loader was marked cancelled, or an expander from an earlier job on this
                    // instance is cancelled.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loaded = new Intent();
                                loaded.setAction(String.format("%s%s", "com.zenmetro.laguindonesiatimur.Audio590872" +
                                                ".PlaylistManager",
                                        ".broadcast.PLAYLIST_LOADED"));
                                loaded.addCategory("android.intent.category.DEFAULT");
                                // The static playlist is replaced only on a successful,
                                // uncancelled load, just before PLAYLIST_LOADED is sent.
                                currentPlaylist = playlist;
                                loaded.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", filename);
                                loaded.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.PLAYLIST_ID", playlist
                                        .id);
                                this.localBroadcastManager.sendBroadcast(loaded);
                            }

                            return;
                        }

                        Intent notLoaded = new Intent();
                        notLoaded.setAction(String.format("%s%s", "com.zenmetro.laguindonesiatimur.Audio590872" + "" +
                                ".PlaylistManager", ".broadcast.PLAYLIST_NOT_LOADED"));
                        notLoaded.addCategory("android.intent.category.DEFAULT");
                        // The status here tells why: STALE, NOT_FOUND, ERROR_LOADING or
                        // CANCELLED_LOADING.
                        notLoaded.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.STATUS", this.status.name
                                ());
                        notLoaded.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", filename);
                        this.localBroadcastManager.sendBroadcast(notLoaded);
                        return;
                    }

                    // A cancelled load always ends with an error broadcast, even if the playlist
                    // was read before the cancel landed.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.zenmetro.laguindonesiatimur.Audio590872.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from an earlier LOAD or setCurrentPlaylist call.
                // With none, the job ends in ERROR_EXPANDING and an error broadcast with neither
                // filename nor id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    String playlistId = playlist.id;
                    // All four array resource ids must be supplied. The default 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.zenmetro.laguindonesiatimur" + "" +
                            ".PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zenmetro.laguindonesiatimur" + "" +
                            ".PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zenmetro.laguindonesiatimur" + "" +
                            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zenmetro.laguindonesiatimur" + "" +
                            ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zenmetro.laguindonesiatimur" + "" +
                            ".PlaylistManager.extra.FILENAME");
                    // A missing filename is null, not "", so this can be true with a null
                    // filename. savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zenmetro.laguindonesiatimur" + "" +
                            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        resources = this.getResources();
                        if(resources != null) {
                            // The expander starts from the current playlist's id and name. The
                            // metadata copied next carries author, source, description and artwork
                            // into the built playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = playlist.author;
                                this.expander.sourceUrl = playlist.sourceUrl;
                                this.expander.description = playlist.description;
                                this.expander.artworkUrl = playlist.artworkUrl;
                                // The four arrays are handed over in the same order as the
                                // resource ids above.
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that lands mid-expansion still reports
                    // CANCELLED_EXPANDING, even when a playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the static playlist is replaced and
                        // before PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(String.format("%s%s", "com.zenmetro.laguindonesiatimur.Audio590872" +
                                    ".PlaylistManager", ".broadcast.PLAYLIST_EXPANDED"));
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.PLAYLIST_ID", expanded
                                    .id);
                            this.localBroadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs only after the expanded broadcast. Its own status, SAVED
                        // or ERROR_SAVING, replaces EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.zenmetro.laguindonesiatimur.Audio590872.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current now. If none is set, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.zenmetro.laguindonesiatimur" + "" +
                        ".PlaylistManager.extra.FILENAME"));
            } else {
                "com.zenmetro.laguindonesiatimur.Audio590872.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here because onStartCommand runs at once on the calling thread, while
        // onHandleIntent may still be busy with the job to be stopped.
        if (intent != null && "com.zenmetro.laguindonesiatimur.Audio590872.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The CANCEL intent is still queued by the superclass. When onHandleIntent reaches it,
        // that action does no work.
        return super.onStartCommand(intent, flags, startId);
    }
}
