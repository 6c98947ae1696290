/*
 * Runs an audio playlist screen. It shows a playlist in a RecyclerView, drives a bound
 * AudioService through play, pause, seek and mode controls, and mirrors the service's state from
 * local broadcasts. The playlist is either built straight from string-array resources or obtained
 * from Audio590913_PlaylistManager, which loads, expands and saves it as a JSON file and answers
 * by broadcast; new lists are then handed to the service so both sides agree on the current track.
 * onStart binds the service and registers the receivers, onStop reverses both and saves the
 * playlist, and requests that need the service, such as auto-play, wait in fields until
 * onServiceConnected runs them. Context menu selections cover track info, sharing, cache downloads
 * and deletes, playback control, and setting a track as ringtone, notification or alarm sound
 * after WRITE_SETTINGS and storage permission steps. Shuffle and repeat choices persist in shared
 * preferences and are applied to every playlist the screen adopts.
 */
package com.zenmetro.laguindonesiatimur;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as its own click, item-click and context-menu listener, so the adapter built in
 * refreshPlaylistView receives this one object three times.
 */
public class Audio590913 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * onCreate sets it from R.id.recycler and calls methods on it without a null check, so the
     * content layout must contain that id; several handlers also call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by refreshPlaylistView, which restores the saved scroll position, and
     * savePlaybackState, which reads the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean defaultEnabled = true;

    // Utility object for checking whether the parent activity can be reached
    private static AndromoActivity.ParentChecker andromoChecker = new AndromoActivity.ParentChecker();

    // UI elements
    private ImageButton playButton;
    /**
     * Looked up again by updatePlayPauseButtons if onCreate did not find it; only one of the play
     * and pause buttons is visible at any time.
     */
    private ImageButton pauseButton;
    /**
     * Cleared in onStop and playTrackAt so the next setTrackTitle looks the view up again, and
     * updatePlayerUi treats a null value as a reason to rewrite the title from the service.
     */
    private TextView titleView;
    /**
     * Cached by setCurrentTime; stopStatusBlink and the blink runnable act only once this has been
     * set.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Fetched again on every updatePlayerUi call and nulled in onStop, after which progressUpdater
     * no longer reschedules itself.
     */
    private SeekBar seekBar;

    // Set while the activity is being recreated after a configuration change
    private boolean retainedForConfig;

    // Pending actions that run once the AudioService has connected
    private int autoPlayIndex = -1;
    private boolean resumePending;

    // Computed colors
    private int swatchColor, foregroundColor = -536870913, dimmedColor = -536870913;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance, and each load or expand broadcast replaces it with the manager's list, so
     * references held to an older instance go stale.
     */
    private Playlist playlist;
    /**
     * Chooses the load-and-expand path in onCreate, gates saving in onStop and the banner reload
     * in onRestart, and survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * Read only in onCreateOptionsMenu: true pins the share item to the toolbar, false removes it.
     */
    private boolean shareMenuVisible = true;

    // Features offered in the track context menu
    private boolean ringtoneEnabled = true;
    /**
     * Together with the ringtone and alarm flags, decides which entries onCreateItemContextMenu
     * adds and whether onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Controls the share entry of the track context menu and its handling.
     */
    private boolean shareEnabled = true;

    // Refresh icon from Action Bar
    private boolean needRefresh;
    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found. It is saved in the bundle so a pending spinner
     * survives rotation.
     */
    private boolean refreshAnimating;
    /**
     * Holds the toolbar refresh item while needRefresh keeps it in the menu and is null otherwise;
     * the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshItem;

    // Track info data
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info the progress dialog is fetching. It is kept in the saved bundle, and
     * its presence after recreation makes onCreate accept a saved playlist of any age.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live-stream uri for which isNewUrl returns false, so onPrepareDialog skips the shoutcast
     * lookup for it and shows an empty result.
     */
    volatile String lastBadUrl;
    /**
     * Scroll offset of the info sheet, saved in onSaveInstanceState and applied in
     * onPrepareDialog; showTrackInfo and resetTrackInfoLayout zero it for a new sheet.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info sheet's OK button or cancel; onPrepareDialog fills
     * the sheet only while it is set, and onCreate uses it to pick the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2 and searched for the section views; null until that
     * dialog has been created.
     */
    private View trackInfoView;

    // Application state received from AudioService
    private AudioService audioService;
    /**
     * Set only by the connection callbacks, while serviceBindRequested marks a bind call in
     * flight; onStart checks both so a second bindService is not issued before the first connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the one in showTrackInfo, run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 means it was not read.
     */
    private int lastRotation = -1;
    /**
     * The visibility the next blink tick applies; flipped after each tick.
     */
    private boolean statusBlinkOn = false;

    /**
     * Every receiver here is registered through this manager, so only broadcasts sent through
     * LocalBroadcastManager within this process reach them.
     */
    private LocalBroadcastManager lbManager;

    /**
     * Reconciles playlists once the service arrives: a non-empty service list that matches ours is
     * adopted so the activity and service share it, a null or empty service list is replaced by
     * ours, and a non-matching non-empty service list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast requires the binder to be a ServiceBinder; later steps test audioService
            // for null before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so at this point the controls compare the
            // service's current list with ours as they stood.
            updatePlayerUi();

            // A service already paused on our playlist makes the current time blink immediately
            // instead of waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
                startStatusBlink();

            if (playlist != null && audioService != null)
            {
                // Get the service's current playlist
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.matches(serviceList))
                    {
                        // From here this activity and the service hold one and the same Playlist
                        // object.
                        playlist = serviceList;
                        // The error count is reset and auto-resume turned off here as in
                        // playTrackAt.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted instance so its rows are bound
                        // against the service's list.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // If the player's playlist is empty, copy ours into it
                else
                {
                    // A null or empty service list is replaced by ours, so a later play command
                    // indexes into this list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play comes before resume. Both flags are cleared after use so that a
                // reconnect does not replay the track. playTrackAt needs a connected service,
                // which is why the pending request waits until this point. As in the list's
                // refresh, it starts only when the service is stopped, or paused on another playlist.
                if (autoPlayIndex >= 0)
                {
                    if (audioService.isFreeFor(playlist))
                        playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    resumePending = false;
                }
                else if (resumePending)
                {
                    playTrackAt(0);
                    resumePending = false;
                }
            }
            // Indicators are refreshed last, after the playlist may have changed, because
            // getShuffleMode and getRepeatMode can fall back to the playlist or service when
            // preferences are unavailable.
            updateModeIndicators();
        } // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy, and
            // playTrackAt rebinds when it sees serviceBound false.
            serviceBound = false;
        }
    }; // playerConnection

    // For the Audio Cache cacheService
    private AudioCacheApi cacheSession;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Receives the cache service, sets its current filename and then loads this activity's cache
     * file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.load("Audio590913_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping cacheSession means a reconnect starts without the previous session object.
            cacheBound = false;
            cacheSession = null;
        }
    }; // cacheServiceConnection

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the current time between visible and invisible; before
            // setCurrentTime has cached the view the ticks do nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((statusBlinkOn ? View.VISIBLE : View.INVISIBLE));
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    // GUI elements
    private String statusText;
    /**
     * -1 until onCreate asks AppNames for the default title id; the name it resolves to is shared
     * when a track yields no text.
     */
    int defaultTitleId = -1;

    // Runtime permission stuff
    private int permissionRequestCode = -1;
    /**
     * Track index waiting on a permission result, paired with permissionRequestCode; both are -1
     * when no sound request is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Receiver for broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts arrive for whatever the service plays; they are dropped unless the
            // service's list matches ours, so playback of another playlist leaves these controls
            // alone.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.zenmetro.laguindonesiatimur.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant, since valueOf throws for any
                // other string, null included.
                String state = intent.getStringExtra("com.zenmetro.laguindonesiatimur.extra.STATE");
                intent.getIntExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing resets progress to zero and shows the pause button before playback
                    // begins, with the title taken from the service's now-playing text.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes everything from the service, which also starts the
                    // once-per-second progress updates in updatePlayerUi.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    // Stopped blanks the title unless it already shows the no-track text, which is
                    // kept as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Rows are rebound after every state change so the adapter sees the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.zenmetro.laguindonesiatimur.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // One value feeds both the seek bar and the current-time label, so it is in
                    // the same unit as the bar's max, which updatePlayerUi takes from getDuration.
                    int progress = intent.getIntExtra("com.zenmetro.laguindonesiatimur.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            else if ("com.zenmetro.laguindonesiatimur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.zenmetro.laguindonesiatimur.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no-track placeholder.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    // Keep the title cleared once playback has stopped
                    if (audioService != null)
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                }
                setTrackTitle(text);
            }

            else if ("com.zenmetro.laguindonesiatimur.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String error = intent.getStringExtra("com.zenmetro.laguindonesiatimur.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }
    private AudioServiceReceiver audioReceiver;

    // Receiver for broadcasts from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_SET".equals(action))
            {}
            else if ("com.zenmetro.laguindonesiatimur.SetRingtoneService.ERROR".equals(action))
            {}
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for broadcasts from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receiver for broadcasts from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean notifyPlayer;

            // A freshly loaded list replaces ours, takes the stored shuffle and repeat modes, and
            // is shown, sent back for saving and, when allowed, handed to the service.
            if ("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old list before it is replaced: the service is told only
                // when it exists and either holds no list or holds one matching ours. Example: the
                // service plays another playlist, matches fails, and notifyPlayer is false.
                notifyPlayer = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)));

                // Modes are read before the swap because getRepeatMode and getShuffleMode can fall
                // back to the current playlist's fields.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static current playlist, not through
                // the intent.
                Playlist newList = Audio590913_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // The list is sent back for saving right away, carrying the modes just
                    // applied.
                    savePlaylist();

                    if (notifyPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startStatusBlink();
                }
            }
            else if ("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();

            else if ("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as for a load. Unlike that branch, an expanded list is not saved
                // here, because expandPlaylist already asked the manager to save after expanding.
                notifyPlayer = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio590913_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (notifyPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager has no list to offer.
                stopRefreshSpinner();
            }
            else if ("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String resultString = intent.getStringExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.STATUS");
                if (resultString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error stops the spinner, and no status changes the current list.
                    PlaylistStatus result = PlaylistStatus.valueOf(resultString);
                    switch (result)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    // Brings the cache state of each playlist item in line with the player and the stored files
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; every step reads the activity's playlist and services
         * through it from the background thread.
         */
        Audio590913 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is reconciled and the result is
            // false.
            if (playlist != null && activity.cacheService != null)
            {
                // Storage availability and the auto-download setting are read once per run and
                // used for every row.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // thisTrack compares each row with the service's current item only when the
                    // service plays this playlist, and with AudioItem.empty() otherwise.
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    changed = false;

                    // isCancelled is checked on every pass, so the cancel in onStop ends the scan
                    // between rows.
                    for (int i = 0; i < length && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.url;
                            boolean thisTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.isTracked(key))
                            {
                                CacheItem mediaItem = activity.cacheService.getItem(key);
                                // A cached flag survives only when storage is available and
                                // the file still exists on disk.
                                if (mediaItem.saved)
                                {
                                    // Example: a saved item whose file was deleted, or any saved
                                    // item while storage is unavailable, loses its saved flag.
                                    if (!(storageAvailable && activity.isCachedFile(key)))
                                    {
                                        activity.cacheService.setSaved(key, false);
                                        changed = true;
                                    }
                                }
                                else if (mediaItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download not yet marked saved becomes saved when
                                    // its file exists and returns to NONE when it does not; either
                                    // way the row has changed.
                                    if (storageAvailable && activity.isCachedFile(key))
                                        activity.cacheService.setSaved(key, true);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = mediaItem.state;
                                // Queued items are downloaded now only with auto-download on, and
                                // never for live streams or items that are not cacheable.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.url);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on a row the service is not on,
                                    // or when the service plays another list, becomes STOPPED.
                                    if (!playingCurrentPlaylist || !thisTrack)
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's own track is then marked from the live state,
                            // STREAMING or PLAYING while playing and PAUSED while paused; a
                            // stopped service leaves the mark as set above.
                            if (playingCurrentPlaylist && thisTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                { // no AudioService active
                    // Without a service only the saved-file checks run, and play-state marks are
                    // left untouched.
                    int length = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < length && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.url;
                            if (activity.cacheService.isTracked(key))
                            {
                                CacheItem mediaItem = activity.cacheService.getItem(key);
                                if (mediaItem.saved)
                                {
                                    if (!(storageAvailable && activity.isCachedFile(key)))
                                    {
                                        activity.cacheService.setSaved(key, false);
                                        changed = true;
                                    }
                                }
                                else if (mediaItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFile(key))
                                        activity.cacheService.setSaved(key, true);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The flag travels to onPostExecute, which decides whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled run never touches the adapter, and a run that changed nothing skips the
            // redraw.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    } // CacheSyncTask
    private CacheSyncTask cacheTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it.
        lbManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590913_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Any control missing from the layout is simply not wired; the play and pause buttons are
        // looked up again later by updatePlayPauseButtons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance for use in share text.
        if (defaultTitleId == -1)
            defaultTitleId = AppNames.getDefaultId(this);

        boolean restoredShowingInfo;
        if (savedInstanceState != null)
        {
            // Restores the info sheet state, title text, spinner flags and expandability under the
            // same keys onSaveInstanceState writes.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still pending at save time counts like an open info sheet when the
            // playlist's maximum age is chosen below.
            restoredShowingInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is reapplied at once so it shows before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoredShowingInfo = false;

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no auto-play was requested. After a re-creation the request was served.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // When the manager is idle this instance decides how to get its list; otherwise a load or
        // expansion started earlier is still running and its broadcast will deliver the list.
        if (!Audio590913_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is judged from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590913_track_types
                    , R.array.Audio590913_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // Example: with no info sheet open or pending this passes 24 × 60 × 60 × 1000 =
                // 86,400,000 ms as the maximum age; otherwise 0.
                long maxAgeMillis;
                if (showingTrackInfo || restoredShowingInfo)
                    maxAgeMillis = 0L; // 0L means playlist can be any age
                else
                    maxAgeMillis = 24L * 60L * 60L * 1000L; // 24 hours

                // The receiver adopts the list on PLAYLIST_LOADED and starts an expansion on
                // PLAYLIST_NOT_LOADED.
                Intent loadIntent = new Intent("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.action.LOAD", null, this, Audio590913_PlaylistManager.class);
                loadIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", "Audio590913_playlist.json");
                loadIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the stored modes and this class name as its id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio590913/playlist_1030161_748712_590913";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio590913_track_files,
                        R.array.Audio590913_track_titles,
                        R.array.Audio590913_track_descriptions,
                        R.array.Audio590913_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after recreation the restored values
            // stand.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable
                        = Playlist.isExpandable(this, R.array.Audio590913_track_types
                        , R.array.Audio590913_track_files);
            // A running expansion shows the spinner, deferred by startRefreshSpinner until the
            // menu item exists.
            if (Audio590913_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();

        // Record current device orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a default display is available.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    } // onCreate

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause stores the list position and current track before the activity can
        // be stopped or killed.
        savePlaybackState();

        // Reset here; onRetainCustomNonConfigurationInstance, which runs later when a
        // configuration change recreates the activity, sets it again.
        retainedForConfig = false;
    } // onPause

    // Saves the topmost visible list item and the playlist's player state
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example when a single row is taller than the
            // list, and is saved as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1)
                currentIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null)
                    {
                        // Player state is stored by enum name and the current track by index;
                        // refreshPlaylistView reads back only listIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    } // savePlaybackState

    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The pending lookup item is stored only when one exists, so onCreate reads null
        // otherwise.
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live sheet only while it shows; otherwise the key
        // is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    } // onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stays true from here until onStop unbinds, so a second onStart
        // before the connection arrives does not bind twice.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zenmetro.laguindonesiatimur.audio.action.START", null,
                    this, AudioService.class);
            // The player type extra is 0, as in the play intent onClick sends.
            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has cleared it, keeping every
        // registration paired with one unregistration.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.zenmetro.laguindonesiatimur.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zenmetro.laguindonesiatimur.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zenmetro.laguindonesiatimur.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zenmetro.laguindonesiatimur.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zenmetro.laguindonesiatimur.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                lbManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenmetro.laguindonesiatimur.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                lbManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                lbManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Called here as well as on connection, so a restarting activity shows the idle state
        // until the service is back.
        updatePlayerUi();
    } // onStart

    @Override
    protected void onResume()
    {
        super.onResume();
    } // onResume

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // The banner is reloaded only when the playlist is expandable.
        if (playlistExpandable)
            AdHelper.reloadBanner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Returns the base class's result unchanged; only the flag is recorded.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Repeats the content-ad load from the end of onCreate.
        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();
    } // onDelayedAdLoad

    @Override
    protected void onStop()
    {
        super.onStop();

        // Write the current playlist out
        if (playlistExpandable
                && !Audio590913_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stops a running cache scan; doInBackground checks isCancelled between rows.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding follows serviceBindRequested rather than serviceBound, so a bind still waiting
        // to connect is released too.
        if (serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Stop listening for broadcasts
        if (audioReceiver != null)
        {
            lbManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            lbManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            lbManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view and seek bar makes the next updatePlayerUi and
        // setTrackTitle find fresh views, and progressUpdater stops rescheduling once it sees no
        // seek bar.
        titleView = null;
        seekBar = null;
        // The spinner is collapsed and its pending flag cleared, so it does not come back on
        // restart by itself.
        stopRefreshSpinner();
    } // onStop

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled so its result does not arrive for a destroyed
        // activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service reference survives onStop and is dropped only here.
        audioService = null;
        super.onDestroy();
    } // onDestroy

    /**
     * Applies a repeat mode to the service and the playlist, redraws the icon, stores the choice
     * and shows the toast if text is given; the options menu passes null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Save this explicit user request
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name in the shared player preferences, where getRepeatMode reads
                // it back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    } // setRepeatMode

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK uses the repeat-one icon, ALL_TRACKS and OFF the plain repeat icon; after the
        // switch, OFF is tinted with the dimmed color and the other two with the foreground color.
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        int color;
        if (button != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = foregroundColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = foregroundColor;
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimmedColor;
                    break;
                // A mode not listed above gets the plain icon in the dimmed color and returns
                // before the shared tint below.
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    } // updateRepeatIndicator

    /**
     * Builds dialog 2, the track info sheet, and dialog 3, the progress dialog shown while info is
     * fetched; onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // Inflated once per dialog instance and kept in trackInfoView for onPrepareDialog
                // and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling abandons the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one and onPrepareDialog starts a new lookup.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Without a running task, cancelling only closes the dialog.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 copies the track info fields into the sheet; dialog 3 starts the lookup whose
        // result later shows dialog 2.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the no-title string instead.
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, rule and text only for a non-empty value and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the listener statistics fillTrackInfo builds for live
                // streams.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the sheet has laid out its text.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns once the description is shown, so the saved scroll is restored
                        // only when a description is present.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == 3)
        {
            // With no pending item, dialog 3 posts MissingTrackInfoRunnable instead of fetching
            // anything.
            AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live streams get a shoutcast lookup unless their uri equals lastBadUrl. For
                    // that uri the dialog opens at once with an empty result, which shows only the
                    // title and description.
                    if (isNewUrl(item.url))
                    {
                        this.pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoListener(this, item));
                        pendingTask = task;
                        // The uri is the task's only argument; the listener carries the item for
                        // the result.
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, PlaylistResult.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener(this, item);
                // Asset tracks are read through an asset file descriptor; every other non-live
                // track goes to RemoteInfoTask with its url.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try
                    {
                        // Asset files are stored under the playlist's folder
                        String fileName = item.url;
                        String folder = playlist.folder;
                        // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset clears the pending state and posts
                        // EmptyTrackInfoRunnable, which runs after this callback returns.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null)
                            handler.post(new EmptyTrackInfoRunnable(this, item));
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            if (handler != null)
                handler.post(new MissingTrackInfoRunnable(this));
        }
    }

    /**
     * Sets the shuffle mode on this list and on the service's list, shuffling when switching on,
     * then redraws the rows, updates the icon and stores the choice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        Playlist localPlaylist = playlist;
        if (localPlaylist != null)
        {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                localPlaylist.shuffle();
        }

        // localPlaylist is reused from here for the service's list.
        localPlaylist = null;
        if (audioService != null)
            localPlaylist = audioService.getPlaylist();
        if (localPlaylist != null)
        {
            localPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled again only when we have no list or hasSameOrder
            // reports its order differs from ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist != null ? !localPlaylist.hasSameOrder(playlist) : true)
                    localPlaylist.shuffle();
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateShuffleIndicator(shuffleMode);

        // Save this explicit user request
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    } // setShuffleMode

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL sets the shuffle icon in the dimmed color; SHUFFLE keeps the current icon and
        // uses the foreground color.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color;
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimmedColor;
                    break;
                case SHUFFLE:
                    color = foregroundColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    } // updateShuffleIndicator

    private void updateModeIndicators()
    {
        // Both indicators are drawn from the stored modes, which getShuffleMode and getRepeatMode
        // read from preferences first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing and the service is on this playlist. Example:
        // playing is true but the service holds another list, so the play button shows.
        boolean currentPlaylist = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(currentPlaylist ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(currentPlaylist ? View.VISIBLE : View.GONE);
    }

    /**
     * Selects the track, hands this playlist to the service and starts the service with the play
     * action and the index; the item comes from the adapter, so the list must already be set.
     */
    private void playTrackAt(int newIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(newIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // A null adapter, an index the adapter cannot resolve, or no service means nothing plays,
        // although the playlist's current index has already moved.
        AudioItem itemToPlay = (adapter != null ? adapter.getItem(newIndex) : null);
        if (itemToPlay != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX", newIndex);
            // Starting the service, not just binding, keeps it running after this activity
            // unbinds; the index extra names the track.
            startService(playIntent);
            // Forces a fresh title lookup, which makes updatePlayerUi rewrite the title from the
            // service.
            titleView = null;
            // After onServiceDisconnected the play intent doubles as the bind intent; otherwise
            // the controls are refreshed from the connected service.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                updatePlayerUi();
        }
    }

    /**
     * This is true for any non-null uri other than the one stored in lastBadUrl.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Fills the info fields from a lookup result. Example: item title "Radio" and stream title
     * "Song" give "Radio", two line separators, then "Song"; an empty stream title leaves "Radio".
     * The shoutcast text is five lines: online state, current and unique listeners, peak, maximum,
     * bitrate.
     */
    private void fillTrackInfo(AudioItem item, PlaylistResult trackInfo)
    {
        String info;
        // null and the shared empty result both take the plain branch; the comparison with
        // PlaylistResult.empty() is by reference.
        if (trackInfo != null && trackInfo != PlaylistResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle()
                    : item.title;
            // online is treated as a flag: any non-zero value reads as online.
            info = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Artist, album and year are blanked on both paths, so their sections stay hidden in the
        // sheet.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivers a lookup result: the pending state is cleared at once, and the switch from progress
     * dialog to info sheet is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult trackInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // Remove the progress dialog
                            removeDialog(3);

                            // The fields are filled before showDialog(2) because onPrepareDialog
                            // reads them as the sheet appears.
                            fillTrackInfo(item, trackInfo);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewUrl(item.url);
                        }
                    }
            );
        }
    }

    // Clears the lookup dialog 3 was waiting for, as showTrackInfo does before posting
    void dismissLoadingState()
    {
        pendingTask = null;
        pendingItem = null;
    }

    // A lookup's missing artist, album or year reads as empty, as fillTrackInfo leaves them
    void updateTrackInfoFields()
    {
        if (trackInfoArtist == null)
            trackInfoArtist = "";
        if (trackInfoAlbum == null)
            trackInfoAlbum = "";
        if (trackInfoYear == null)
            trackInfoYear = "";
    }

    // The next track info dialog opens scrolled to the top
    void resetTrackInfoLayout()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the foreground and dimmed colors and tints the controls. Example: -1 with a toolbar
     * theme takes the theme's primary text color; -1 without one keeps the previous
     * foregroundColor. Any other value is used as given.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                foregroundColor = color;
            }
        }
        else
            foregroundColor = color;
        // The dimmed color starts as the foreground color and becomes the theme's secondary text
        // color when a toolbar theme exists.
        dimmedColor = foregroundColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            dimmedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), foregroundColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(foregroundColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(foregroundColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        // The mode indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator
        // recolor them for the active mode.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(foregroundColor);
    }

    /**
     * One Toast is kept and re-shown, so a new message replaces the current text instead of
     * queueing another toast.
     */
    private Toast statusToast = null;
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it, seeding it with a
     * playlist built with the same name, id and modes; the receiver's PLAYLIST_EXPANDED branch
     * adopts the result.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio590913_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio590913/playlist_1030161_748712_590913";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The seed playlist is set on the manager before startService, so it is in place when the
        // service handles the intent.
        Audio590913_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590913_track_files);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590913_track_titles);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590913_track_descriptions);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590913_track_types);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", "Audio590913_playlist.json");
        // Saving after expanding is requested here, which is why the receiver's expanded branch
        // does not save again.
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        startRefreshSpinner();
    } // expandPlaylist

    // Shows the current playlist in the list and runs any pending auto-play
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once, with this activity as its three listeners; later lists only
        // replace its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio590913));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the last saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The position comes from the per-activity preferences that savePlaybackState writes.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                // Auto-play starts when the service is stopped, or when it is paused on some other
                // playlist. If it is playing, or paused on this playlist, the request is dropped.
                // Either way both pending flags are cleared below, so a request runs at most once.
                if (audioService.isFreeFor(playlist))
                    playTrackAt(autoPlayIndex);
                autoPlayIndex = -1;
                resumePending = false;
            }
            else if (resumePending)
            {
                if (audioService.isFreeFor(playlist))
                    playTrackAt(0);
                resumePending = false;
            }
        }
    } // refreshPlaylistView

    // Makes the service use the given playlist, carrying over its current track and state
    private void syncServicePlaylist(Playlist newList)
    {
        // With no service or no new list nothing happens; otherwise the service ends up holding
        // newList unless the early return below applies.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Playlist.prepareReuse() runs before the instance check. If the service holds a
                // different playlist object that does not match the new list, the method returns
                // without handing the new list over, so the service keeps playing its own list.
                Playlist.prepareReuse();
                // Current index and state are carried over only when the service holds a different
                // object; when it holds our own instance only the player state is copied.
                if (!serviceList.isSameInstance(playlist))
                {
                    if (!serviceList.matches(newList))
                        return;
                    // Example: service index 3 whose item is also the service's current item keeps
                    // 3; if the item at 3 differs, the current item is searched in newList by
                    // identity, then by url, and -1 results when neither finds it.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newList.indexOf(currentItem);
                            if (index == -1)
                                index = newList.indexOfUrl(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    // An invalid index such as -1 leaves newList's current index unchanged.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // Copies the service's playback state onto the new list.
                newList.playerState = audioService.getState();
            }
            // The error count is reset, but auto-resume is left as the service has it.
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back; the group
     * id selects the action.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry and is added only when the row has an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only when isPhone reports a phone.
            if (ringtoneEnabled && isPhone())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    } // onCreateItemContextMenu

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The position is the item id; an id of -1 belongs to some other menu and goes to the base
        // class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent;

        switch (item.getGroupId())
        {
            // Groups 1 to 3 share one flow: with WRITE_SETTINGS granted, go on to the storage
            // permission check; otherwise ask for WRITE_SETTINGS and resume in onActivityResult.
            // The group number doubles as the permission request code.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermissionThenSet(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                return true;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermissionThenSet(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                return true;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermissionThenSet(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                return true;
            // Share sends plain text built from the row's track, falling back to the app name when
            // the text is empty.
            case 4:
                if (shareEnabled)
                {
                    intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem currentItem = this.playlist.getItem(position);
                        if (currentItem != null)
                        {
                            String text = buildTrackText(currentItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppNames.getName(this, defaultTitleId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            // Track info stores the item and shows the progress dialog, whose onPrepareDialog
            // starts the lookup.
            case 6:
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3); // ProgressDialog
                    }
                }
                return true;

            // Download, then play
            case 11:
                // Download then play: the cache downloads the file and is given a PendingIntent
                // that starts AudioService on this track, which itself carries a second
                // PendingIntent that reloads this playlist's JSON file.
                if (this.playlist != null)
                {
                    AudioItem podcastItem = this.playlist.getItem(position);
                    // Live streams and items that are not cacheable are skipped.
                    if (podcastItem != null && podcastItem.isCacheable() && !podcastItem.type.isLiveStream())
                    {
                        // Two request codes from RequestCodes.next() keep the two PendingIntents
                        // apart, since the system treats PendingIntents with equal intents and the
                        // same request code as one.
                        int startServiceRequest = RequestCodes.next();
                        Intent mediaPlayerIntent;
                        Playlist localPlaylist = this.playlist;
                        String songTitle = podcastItem.title;

                        mediaPlayerIntent = new Intent("com.zenmetro.laguindonesiatimur.audio.action.PLAY", null, this, AudioService.class);
                        mediaPlayerIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX", position);
                        mediaPlayerIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);

                        if (localPlaylist != null)
                            mediaPlayerIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYLIST_ID", localPlaylist.id);
                        mediaPlayerIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio590913_PlaylistManager.getActionPrefix());
                        if (songTitle != null && !songTitle.isEmpty())
                            mediaPlayerIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.TITLE", songTitle);

                        intent = Audio590913_PlaylistManager.createLoadIntent(this, "Audio590913_playlist.json");
                        mediaPlayerIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                        PendingIntent runService = PendingIntent.getService(this, startServiceRequest,
                                mediaPlayerIntent, 0);
                        if (runService != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
                            if (cacheService != null)
                                cacheService.download(podcastItem.url, false, true, runService);
                            else
                            {
                                intent = new Intent("com.zenmetro.laguindonesiatimur.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI", podcastItem.url);
                                intent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY", true);
                                intent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY_INTENT", runService);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            // Download
            case 12:
                // Plain download, with the same limits on live and non-cacheable items and no
                // autoplay.
                if (this.playlist != null)
                {
                    AudioItem podcastItem = this.playlist.getItem(position);
                    if (podcastItem != null && podcastItem.isCacheable() && !podcastItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.downloadFile(podcastItem.url);
                        else
                        {
                            intent = new Intent("com.zenmetro.laguindonesiatimur.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI", podcastItem.url);
                            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Delete
            case 19:
                // Delete removes the cached copy for any item, through the bound service or a
                // DELETE intent.
                if (this.playlist != null)
                {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null)
                    {
                        if (cacheService != null)
                            cacheService.delete(downloadItem.url);
                        else
                        {
                            intent = new Intent("com.zenmetro.laguindonesiatimur.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI", downloadItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Stop Download
            case 13:
                // Stopping a download needs the bound cache service; without it nothing happens.
                if (this.playlist != null && cacheService != null)
                {
                    AudioItem stopItem = this.playlist.getItem(position);
                    if (stopItem != null)
                        cacheService.cancel(stopItem.url);
                }
                return true;

            // Play
            case 14:
            // Both play entries start the track through playTrackAt.
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and Stop
            case 16:
            case 17:
                // Pause and stop reach the service only when it holds this playlist and the chosen
                // row is its current track; group 16 pauses, group 17 stops.
                if (this.playlist != null && audioService != null)
                {
                    boolean isCurrentPlaylist = (this.playlist.matches(audioService.getPlaylist()));
                    isCurrentPlaylist = (isCurrentPlaylist && this.playlist.isCurrentIndex(position));
                    if (isCurrentPlaylist)
                    { // only if this item is currently selected
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent controlIntent;
                        if (item.getGroupId() == 16)
                            controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        else
                            controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                return true;

            // Start from the beginning
            case 18:
                // Restart seeks to 0 only when the row is the current track of the service's list,
                // and whenever a cache service is bound it also clears the stored progress for the
                // row's url.
                if (this.playlist != null && audioService != null)
                {
                    boolean changed = false;
                    boolean isCurrentPlaylist = (this.playlist.matches(audioService.getPlaylist()));
                    isCurrentPlaylist = (isCurrentPlaylist && this.playlist.isCurrentIndex(position));
                    if (isCurrentPlaylist)
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(this.playlist.getTrackUrl(position), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(this.playlist.getTrackUrl(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    } // onContextItemSelected

    /**
     * Builds share text. Example: title "Song", album "Live", year "1999" and no artist give "Song
     * (Live, 1999)", and a remote item appends a space and its url. Without a title only the url
     * is used. The result is passed to the listening_to string.
     */
    private String buildTrackText(AudioItem item)
    {
        String trackText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album,
                        artist = item.artist,
                        year = item.year;
                boolean showAlbum = album != null && album.length() > 0,
                        showArtist = artist != null && artist.length() > 0,
                        showYear = year != null && year.length() > 0;

                // Parts appear in the order album, artist, year, comma-separated inside one pair
                // of parentheses.
                if (showAlbum || showArtist || showYear)
                {
                    if (showAlbum)
                    {
                        trackText = title + " (" + album;
                        if (showArtist)
                            trackText += (", " + artist);
                        if (showYear)
                            trackText += (", " + year);
                    }
                    else if (showArtist)
                    {
                        trackText = title + " (" + artist;
                        if (showYear)
                            trackText += (", " + year);
                    }
                    else
                        trackText = title + " (" + year;
                    trackText += ")";
                }
                else
                    trackText = title;
                if (item.isRemote())
                {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += item.url;
                }
            }
            else
            { // without a title, share the address alone
                String stream = item.url;
                if (stream != null && stream.length() > 0)
                    trackText = item.url;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both sides exist and the service's list matches ours; most broadcast
        // handling and control updates are gated on it.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean isCachedFile(String fileName)
    {
        // A cache entry counts only if a file exists at the service's cached path at the moment of
        // the call.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service; previous and next go to the
     * service only when it plays this list, and otherwise just move this list's selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int selectedId = view.getId();

            if (selectedId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first makes this list the service's list, then starts at its current
                    // index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio590913.this, audioService.getClass());
                    intent.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (selectedId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio590913.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (selectedId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio590913.this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (selectedId == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio590913.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Moving the selection without the service only redraws the rows; nothing
                        // is played.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio590913.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (selectedId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio590913.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio590913.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // Repeat/Shuffle buttons
            else if (selectedId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes and confirms with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (selectedId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    } // onClick

    private SharedPreferences getPlayerPrefs()
    {
        // One preference file holds both the shuffle and repeat choices.
        return getSharedPreferences("com.zenmetro.laguindonesiatimur.AudioActivity", MODE_PRIVATE);
    }
    private Playlist.RepeatMode getRepeatMode()
    {
        // With preferences available the stored name wins, defaulting to OFF when none is stored,
        // and valueOf throws on an unknown name; the playlist, service and OFF fallbacks apply
        // only if getPlayerPrefs returns null.
        Playlist.RepeatMode repeatMode =  null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE"
                , Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same rules as getRepeatMode, with the PLAYLIST_MODE key and a SEQUENTIAL default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE"
                    , Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated fresh each time, then the share and refresh items are kept or
        // removed according to the flags.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem is cached only while the refresh entry stays in the menu; a spinner
        // requested earlier starts now that the item exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    } // onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle submenu entry for the stored mode: SEQUENTIAL checks off, any other
        // mode checks on.
        MenuItem overlayItem = menu.findItem(R.id.shuffle_mode);
        if (overlayItem != null)
        {
            SubMenu subMenu = overlayItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(shuffleModeId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        overlayItem = menu.findItem(R.id.repeat_mode);
        if (overlayItem != null)
        {
            SubMenu subMenu = overlayItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                // Repeat modes map to single, all or off, and any unknown mode checks off.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(repeatModeId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    // Starts the refresh animation now, or once the menu item exists
    private void startRefreshSpinner()
    {
        // Example: called before the options menu exists, refreshItem is null, so refreshAnimating
        // becomes true and onCreateOptionsMenu starts the spinner later; once the item exists the
        // action view expands at once and the flag is cleared.
        boolean animate = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            animate = false;
        }
        refreshAnimating = animate;
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Shuffle entries leave handled false, so the item is also offered to the base class,
        // whose answer decides the return value.
        boolean handled = false;
        switch (item.getItemId())
        {
            // This entry always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio590913.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh stores the list position first, then rebuilds the list through the
                // manager.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one the item goes to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";
                // Share prefers the service's now-playing text, appending the url for remote
                // tracks; otherwise the list's current track; otherwise the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += trackItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildTrackText(playlist.getCurrentItem());
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNames.getName(this, defaultTitleId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio590913.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled)
            if (super.onOptionsItemSelected(item))
                return true;
        return handled;
    } // onOptionsItemSelected

    // Alarm, notifications, and ringtones require WRITE_SETTINGS permission
    private boolean canWriteSettings()
    {
        // There is no runtime check for this setting before API level M (23), so true is returned
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Remembers which action and track wait for WRITE_SETTINGS, then asks the user; OK opens the
     * system settings screen for this package with request code 50.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page of this app.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is not consulted; the permission is checked again, and
        // a remembered request resumes at the storage permission step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    ensureStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone()
    {
        boolean isPhone = false;
        // A device without a TelephonyManager counts as a phone; otherwise any phone type other
        // than NONE does.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType;
        if (telephonyManager == null)
            isPhone = true;
        else
        {
            phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
                isPhone = true;
        }
        return isPhone;
    }

    /**
     * Second step of the sound flow: with storage permission present it sets the sound at once;
     * otherwise it asks, showing an explanation first when the system suggests one, and the answer
     * arrives in onRequestPermissionsResult under the same request code.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        // Stored for onRequestPermissionsResult, which reads pendingTrackIndex when the answer
        // arrives.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, so codes 1, 2 and 3 reach
                                        // onRequestPermissionsResult unchanged.
                                        ActivityCompat.requestPermissions(Audio590913.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else // permission has not been granted yet
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        }
        else // permission has already been granted
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; the pending fields are
            // cleared afterwards.
            switch (requestCode)
            {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                             String permissions[], int[] grantResults) {
        // Each code maps to its sound type, which is set only when the first result is granted; an
        // empty result array, as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case 1: {
                int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, ringtoneType);
            }
            break;

            case 2: {
                int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, ringtoneType);
            }
            break;

            case 3: {
                int ringtoneType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, ringtoneType);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } // switch
        // The pending fields are cleared after every result, including codes passed to the base
        // class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Shows a message with the same listener on both buttons
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves OK and Cancel and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks external storage, the playlist, the track and its type, then hands the item, its
     * folder and the sound type to SetRingtoneService; each failed check shows a toast instead.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        AudioItem item = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null)
                {
                    // Live streams cannot become sounds; the toast names the sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Ringtones need a phone; notification and alarm sounds are allowed on any
                        // device.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenmetro.laguindonesiatimur.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenmetro.laguindonesiatimur.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    // Updates the seek bar, times, title and buttons from the AudioService
    private void updatePlayerUi()
    {
        // The seek bar is looked up on every call, which also undoes the null set in onStop.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // No service, or a service on another list, resets the bar, times and title to the
            // idle state and stops the blink.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                // A service without a track leaves the bar enabled at 0 with the listener attached
                // below.
                if (audioService.hasTrack())
                {
                    // The bar's max is the track duration, so positions from the service and from
                    // broadcasts map straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no view is cached, no text is stored or the
                    // placeholder shows, so an error message set by a broadcast stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentTime = audioService.getCurrentPosition();

                    String timeString;

                    // -1 from the service means no position yet and shows as 0:00.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        timeString = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int totalTime = audioService.getDuration();
                    timeString = "0:00";
                    if (totalTime != -1)
                        timeString = TimeFormatter.format(totalTime);
                    setTotalTime(timeString);

                    // The progress is refreshed once per second while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // A new listener replaces the previous one on each call; a user drag seeks only
                // when the service is on this list, but the time label follows the thumb whenever
                // a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        } //onProgressChanged
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) { }
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) { }
                    } //OnSeekBarChangeListener
                );
                // The buttons follow the service's play state, still subject to the
                // current-playlist check in updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    } // updatePlayerUi

    private void resetSeekBar()
    {
        // Used for the Stopped state: bar to 0 and time to 0:00.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startStatusBlink()
    {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    private void stopStatusBlink()
    {
        // Stopping also forces the time visible so the blink never leaves it hidden; nothing
        // happens until currentTimeView is cached.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText keeps the text even when the view is missing, for the saved bundle and the
        // placeholder checks.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void savePlaylist()
    {
        // The playlist goes to the manager through its static current playlist, set before the
        // SAVE request starts.
        Intent intent = new Intent("com.zenmetro.laguindonesiatimur.Audio590913.PlaylistManager.action.SAVE", null, this, Audio590913_PlaylistManager.class);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", "Audio590913_playlist.json");
        Audio590913_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Updates the seek bar and current time once per second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Stops rescheduling once the service or seek bar is gone or playback is no longer
            // playing.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A -1 position shows 0:00 in the label.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    }; // progressUpdater

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio590913_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // -1 means no swatch; the controls bar keeps its background and only the text color is
        // applied.
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }
        // A textColor of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        // audio_main must contain R.id.recycler; the other views are looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
