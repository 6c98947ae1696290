/*
 * An Android screen that lists audio tracks, drives playback through a bound AudioService, and
 * keeps the list, player controls and cache status in step with that service. The playlist is
 * either built at once from resource arrays or requested from Audio590904_PlaylistManager, whose
 * load, expand and error broadcasts replace it; syncServicePlaylist then aligns the new list with
 * whatever the service is playing. Playback changes reach the screen through local broadcasts
 * handled by AudioServiceReceiver, plus a once-a-second progress poll while a track plays. Context
 * menu entries route to setting a track as a sound (with storage and write-settings permission
 * steps), sharing, cache downloads and a two-stage track info dialog. Binding and receiver
 * registration happen in onStart and are undone in onStop, so the service-related fields are only
 * meaningful between those two calls.
 */
package com.zenmetro.laguindonesiatimur;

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

public class Audio590904 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady whenever the swatch supplies a primary colour other than -1, and
     * then used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when no title view exists yet. Several handlers
     * compare it with the no_track string to decide whether to overwrite it, and it is saved and
     * restored with the instance state.
     */
    private String statusText;
    /**
     * Filled in by playbackConnection once binding completes and cleared in onDestroy;
     * onServiceDisconnected and onStop leave it set, so most uses combine a null check with
     * isPlayingOurPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When non-null, cache commands call this service directly; when null, onContextItemSelected
     * sends the same commands as DOWNLOAD or DELETE intents through startService instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered and unregistered through this local broadcast manager, so
     * they only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Background pass that reconciles the cache entry of every playlist item with the files on
     * disk and with the service's playback state. It returns whether any entry changed, and
     * onPostExecute redraws the list only in that case. The activity field must be assigned before
     * execute, because doInBackground dereferences it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the playlist, both services and the list view
         * through this reference.
         */
        Audio590904 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatedCache = false;
            // Nothing is done unless the screen has a playlist and the cache service is bound; the
            // result then stays false and no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so every item in this pass is judged
                // against the same storage and auto-download values.
                boolean externalCacheEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service on another playlist, no item of ours counts as current, so
                    // any PLAYING or STREAMING marks on our entries are downgraded below.
                    boolean isPlayingOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceCurrentItem;
                    if (isPlayingOurPlaylist) {
                        serviceCurrentItem = activity.audioService.getCurrentItem();
                    } else {
                        // A placeholder that no real item should match in isSameTrack, used when
                        // the service holds a different playlist.
                        serviceCurrentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    int i = 0;
                    // The cancelled flag is checked before each item, so the cancel(true) issued
                    // in onStop ends the pass between items rather than after the whole list.
                    while (i < count && !isCancelled()) {
                        int element = i;
                        i++;
                        AudioItem item = activity.playlist.getItem(element);
                        if (item != null) {
                            String itemLocation = item.url;
                            boolean isCurrentlyPlaying = item.isSameTrack(serviceCurrentItem);
                            if (activity.audioCacheService.isTracked(itemLocation)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(itemLocation);
                                // A saved entry keeps its flag only when storage is available, the
                                // entry has a file name and that file still exists; otherwise the
                                // flag is cleared and a redraw is requested.
                                if (cachedItem.saved) {
                                    if (!(externalCacheEnabled && activity.audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(itemLocation)).exists())) {
                                        activity.audioCacheService.setSaved(itemLocation, false);
                                        updatedCache = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalCacheEnabled && activity.audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(itemLocation)).exists()) {
                                        activity.audioCacheService.setSaved(itemLocation, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.NONE);
                                    }
                                    updatedCache = true;
                                }
                                CacheItem.CacheState cacheState = cachedItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for items that are cacheable and not live streams. Example:
                                // a queued live stream stays queued.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingOurPlaylist || !isCurrentlyPlaying)) {
                                    activity.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.STOPPED);
                                    updatedCache = true;
                                }
                            }
                            // The item the service is playing from our list takes its state from
                            // the service: STREAMING or PLAYING while playing, PAUSED while
                            // paused. A stopped service leaves the entry as it is.
                            if (isPlayingOurPlaylist && isCurrentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.STREAMING);
                                        updatedCache = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.PLAYING);
                                        updatedCache = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run; playback states
                    // are left untouched because there is nothing to compare them with.
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        int element = i;
                        i++;
                        AudioItem item = activity.playlist.getItem(element);
                        if (item != null) {
                            String itemLocation = item.url;
                            if (activity.audioCacheService.isTracked(itemLocation)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(itemLocation);
                                if (cachedItem.saved) {
                                    if (!(externalCacheEnabled && activity.audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(itemLocation)).exists())) {
                                        activity.audioCacheService.setSaved(itemLocation, false);
                                        updatedCache = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalCacheEnabled && activity.audioCacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(itemLocation)).exists()) {
                                        activity.audioCacheService.setSaved(itemLocation, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemLocation, CacheItem.CacheState.NONE);
                                    }
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // AsyncTask is used here with raw types, so the flag travels as an Object and
            // onPostExecute casts it back.
            return new Boolean(updatedCache);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedCache = (Boolean) result;
            // A cancelled task, an unchanged cache or a missing list view all skip the redraw.
            if (!isCancelled() && updatedCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Inflated by onCreateDialog(2), filled by onPrepareDialog(2), and read by onSaveInstanceState
     * to capture the scroll position of the info dialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved only while the dialog shows,
     * restored in onCreate, reset to 0 for each new lookup, and applied after the description row
     * is laid out.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the info dialog. A null or empty value hides that row, except the
     * title, which falls back to track_has_no_title. All six are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched; non-null means a lookup is pending. It is saved
     * as a parcelable so a re-created screen treats track info as active.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be read and written from different threads. isNewBadUrl compares
     * stream addresses against it, and it is carried across re-creation in the saved state.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track arrays describe a playlist that needs expanding; it decides between
     * asynchronous loading and building the list synchronously in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays as soon as both the playlist and the service are ready;
     * refreshPlaylistView and onServiceConnected clear it after that check.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null when the menu has not been created yet or has no
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested while no menu item existed, so onCreateOptionsMenu can
     * replay it; it is also saved with the instance state.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh entry in the options menu; it is set only for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog is on screen; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppNames' default id, and share texts
     * use it when there is nothing else to say.
     */
    int fallbackNameRes = -1;
    /**
     * Together with pendingItemIndex, it holds a sound request (menu type and list position)
     * across permission prompts and the settings screen. -1 in both means nothing is pending, and
     * every path that finishes or abandons a request resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default control tint until applyThemeColors derives one from the toolbar theme or the
     * swatch.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound becomes true only when the connection completes; bindRequested is set as soon
     * as bindService is called, so onStart does not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private static boolean enabledByDefault = true;
    /**
     * Runs in field order before titleBlinkOn's own initializer, which is safe because the
     * runnable only reads that flag when the timer fires.
     */
    private BlinkTimer titleBlinker;
    {
        // Toggles the current-time label on each tick so it blinks while paused.
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Each tick flips the flag, so the label alternates between visible and
                    // invisible.
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
    }
    /**
     * Initialized after the block above has created titleBlinker; only the blink runnable flips
     * it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted here
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track requested through the "AutoPlayTrack" intent extra on a fresh start; -1 means none. It
     * is served by whichever of onServiceConnected and refreshPlaylistView first has both a
     * playlist and a service, and that method resets it.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the referent may be null, which is
            // why later steps check audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled, so they reflect whatever
            // the service already holds.
            updatePlayerControls();
            if (audioService != null && isPlayingOurPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces the local one, so the
                // screen and the service share one object with the same order and current index. A
                // service playlist that does not match is left alone, and ours stays local.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives ours, with the error
                    // count reset and auto-resume turned off.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    // Only when the service is stopped, or paused on a different playlist.
                    if (audioService.isFreeFor(playlist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Mode icons are refreshed last, after any playlist swap.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };

    /**
     * On connection the cache service is told its current file name and then loads this screen's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.load("Audio590904_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the cache handle along with the bound flag.
            cacheHandle = null;
        }
    };

    /**
     * Polls the service once a second while it is playing: it moves the seek bar, updates the
     * current-time label and reschedules itself. Once the service stops playing it stops
     * rescheduling. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio590904.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered for the two ringtone result actions sent by SetRingtoneService; onReceive
     * compares the action but changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.zenmetro.laguindonesiatimur.SetRingtoneService.ERROR".equals(intentAction);
            }
        }

    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a missing one triggers expansion, and an error may stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist is replaced, so it describes the old list; a service
                // with no playlist also counts as playing ours.
                boolean wasPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored modes are read before the swap, so the loaded list takes the user's
                // repeat and shuffle settings rather than whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through its static current playlist
                // rather than through the intent.
                Playlist loadedPlaylist = Audio590904_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the new list's current index with the service's track before the list
                    // view is rebuilt, so the highlighted row is correct on the first draw.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list, now carrying the user's modes, is written back through the
                    // manager.
                    savePlaylistToFile();
                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no playlist loaded, an expansion starts instead, which also starts the
                // refresh animation.
                expandPlaylist();
            } else if ("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except there is no save here (the expand request already
                // asks the manager to save) and the animation stops even when no playlist arrives.
                boolean wasPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio590904_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // Enum.valueOf throws on a name that is not a PlaylistStatus, so the manager
                    // must send one of its constants.
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(extra);
                    switch (playlistState) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only a failed expansion ends the refresh animation; load and save errors
                        // change nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Ignores every playback broadcast unless the service's playlist matches ours, so another
     * screen's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.zenmetro.laguindonesiatimur.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.zenmetro.laguindonesiatimur.extra.STATE");
                    intent.getIntExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the state extra is missing or not a PlaybackState
                    // name, so STATE_CHANGED must carry one.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                        case Stopped:
                            // onStop clears the cached seek bar, so it is looked up again before
                            // being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // The title is blanked unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // While a track prepares, its now-playing text appears at once, the pause
                        // button shows and the position resets to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zenmetro.laguindonesiatimur.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.zenmetro.laguindonesiatimur.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.zenmetro.laguindonesiatimur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String text = intent.getStringExtra("com.zenmetro.laguindonesiatimur.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track string. A non-empty text is blanked when
                    // the service is stopped and the title is not already the no-track string,
                    // matching the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.zenmetro.laguindonesiatimur.broadcast.TRACK_CHANGED".equals(intentAction)
                        && "com.zenmetro.laguindonesiatimur.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.zenmetro.laguindonesiatimur.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    /**
     * Builds the share line for an item: the title followed by the non-empty parts of album,
     * artist and year in parentheses, then the url for remote items. Example: title "Song", empty
     * album, artist "A", year "1999" gives "Song (A, 1999)". Without a title only the url is used;
     * a null item formats an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String titleWithInfo = title + " (";
                    if (haveAlbum) {
                        titleWithInfo = titleWithInfo + album;
                        if (haveArtist) {
                            titleWithInfo = titleWithInfo + ", " + artist;
                        }
                        if (haveYear) {
                            titleWithInfo = titleWithInfo + ", " + year;
                        }
                    } else if (haveArtist) {
                        titleWithInfo = titleWithInfo + artist;
                        if (haveYear) {
                            titleWithInfo = titleWithInfo + ", " + year;
                        }
                    } else if (haveYear) {
                        titleWithInfo = titleWithInfo + year;
                    }
                    text = titleWithInfo + ")";
                } else {
                    text = title;
                }
                // The url is appended only in the titled branch, after a single space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " " + item.url;
                    } else {
                        text = item.url;
                    }
                }
            } else {
                String location = item.url;
                if (location != null && location.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Sets a track as a sound once storage write permission is held. type is the menu group (1
     * ringtone, 2 notification, 3 alarm). With permission granted it acts at once and clears the
     * pending request; otherwise the request stays pending and is finished by
     * onRequestPermissionsResult, with a rationale dialog first when the platform asks for one.
     */
    private final void requestWriteAndSetSound(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                case 2:
                    setTrackAsSound(itemIndex, type);
                    break;
                case 3:
                    // The alarm entry (type 3) maps to sound type 4, the value getSoundTypeName
                    // and SetRingtoneService use for alarms.
                    setTrackAsSound(itemIndex, 4);
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored request code equals type here, so
                                    // onRequestPermissionsResult maps it the same way as a direct
                                    // request.
                                    ActivityCompat.requestPermissions(Audio590904.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                    return;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining drops the pending request, as cancelling the
                                    // dialog does.
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
        } else {
            // The menu type doubles as the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected. If the
     * service holds a different list object that does not match, the method returns without
     * touching the service. Otherwise the index comes from the service's list when that index
     * still points at the service's current item, else from searching newPlaylist by item and then
     * by url. Example: the current item is not at the old index and is found at 5 in the new list,
     * so index 5 becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareReuse();
                // When the service already holds this.playlist itself, the index search is skipped
                // and only the player state is copied.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the search did not find (-1) leaves the current index of
                    // newPlaylist unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the list so savePlaylistState can store
                // it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four track resource arrays. An empty
        // playlist with the same name, id and modes is set as the manager's current list first;
        // the manager reports through PLAYLIST_EXPANDED or ERROR, both of which stop the refresh
        // animation started here.
        Intent intent = new Intent("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio590904_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio590904/playlist_1030161_748712_590904";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio590904_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590904_track_files);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590904_track_titles);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590904_track_descriptions);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590904_track_types);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", "Audio590904_playlist.json");
        // The manager is asked to write the result to the same file that LOAD and SAVE use.
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call and swapping the
     * playlist afterwards. It then scrolls to the row stored by savePlaylistState and serves a
     * pending auto-play when the service is bound.
     */
    private final void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio590904));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences viewPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (viewPrefs != null) {
                int listIndex = viewPrefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    // This plays when the service is stopped, or when it is paused on a different
                    // playlist. A service that is playing, or paused on this list, is not
                    // interrupted.
                    if (this.audioService.isFreeFor(this.playlist)) {
                        this.playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.pendingAutoPlay) {
                    // With nothing requested there is nothing to reset, so the method returns
                    // early.
                    return;
                } else {
                    if (this.audioService.isFreeFor(this.playlist)) {
                        this.playTrackAt(0);
                    }
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this shared preferences file, separate from the screen's
     * own preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zenmetro.laguindonesiatimur.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF. Enum.valueOf never returns null (it
     * throws on an unknown name), so the playlist and service fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        } else if (this.playlist != null) {
            return this.playlist.repeatMode;
        } else if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        } else if (this.playlist != null) {
            return this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the list's player state
     * and its current track in this screen's private preferences. commit writes synchronously, so
     * the values are on disk before onPause returns.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int itemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences viewPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (viewPrefs != null) {
                SharedPreferences.Editor viewPrefsEditor = viewPrefs.edit();
                if (viewPrefsEditor != null) {
                    viewPrefsEditor.putInt("listIndex", itemIndex);
                    if (this.playlist != null) {
                        viewPrefsEditor.putString("playerState", this.playlist.playerState.name());
                        viewPrefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    viewPrefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, we have a playlist, and that playlist matches the one
     * the service holds.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23 the user must grant system settings writes on a settings screen; earlier
     * versions grant it with the manifest.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE hides
     * the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the animation starts now; otherwise the request is remembered for
     * onCreateOptionsMenu to replay.
     */
    private final void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    private final void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. While the
     * service plays our list, the seek bar is enabled, sized to the track duration, placed at the
     * current position and polled each second while playing. Otherwise every control resets to the
     * no-track state. recyclerView must already be set by onCreate.
     */
    private final void updatePlayerControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, there is no status
                    // text, or it shows the no-track text, so an error message already shown is
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek only when the service plays our list; the label still follows
                // the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the list to save from its static current playlist, so that is set before
     * the SAVE request starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.action.SAVE", null, this, Audio590904_PlaylistManager.class);
        intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", "Audio590904_playlist.json");
        Audio590904_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops only when the label exists and then forces it visible, so it is never left hidden
     * mid-blink.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-row menu. The group id names the action (6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share) and the item id carries the row position, which onContextItemSelected
     * reads back. The info entry needs a non-null item, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem itemAt = playlist.getItem(position);
            if (itemAt != null) {
                menu.setHeaderTitle(itemAt.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590904_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is ignored: the
     * permission is checked again, and if granted the pending request re-enters
     * requestWriteAndSetSound, which then checks storage permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestWriteAndSetSound(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands our playlist to the service and starts the current index
     * (0 without a playlist). Prev and next go through the service when it plays our list, and
     * otherwise only move the local current row. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is given our list on every play press, so play always starts
                    // from this screen's playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Without our list in the service only the highlighted row moves; nothing
                    // starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: ONE_TRACK moves to ALL_TRACKS and shows repeating_all_songs; any other
                // mode value falls through without a change.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    default:
                        break;

                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id is the list position set in onCreateItemContextMenu. -1 marks entries that are
        // not list items.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action; the item id is the row position used in every branch.
        switch (item.getGroupId()) {
            // Notification, alarm and ringtone share one path: with settings write access go to
            // the storage permission step, otherwise ask for write access first.
            case 2:
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSetSound(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSetSound(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            case 6:
                // Showing dialog 3 makes onPrepareDialog start the lookup for trackInfoItem.
                if (playlist != null) {
                    AudioItem itemAt = playlist.getItem(position);
                    if (itemAt != null) {
                        itemAt.type.isLiveStream();
                        trackInfoItem = itemAt;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSetSound(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 4:
                // The share text comes from getNowPlayingText; if that is empty the app name is
                // shared instead. A missing playlist or item shows a toast and starts no activity.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem itemAt = playlist.getItem(position);
                        if (itemAt != null) {
                            String nowPlayingText = this.getNowPlayingText(itemAt);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getName(this, this.fallbackNameRes))
                                    : nowPlayingText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both play the row at once.
            case 15:
                this.playTrackAt(position);
                this.getEventName();
                this.getActivityTitleForAnalytics();
                return true;

            case 12:
                // Group 12 downloads a cacheable, non-live item without playing it, through the
                // bound cache service or a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem itemAt = playlist.getItem(position);
                    if (itemAt != null && itemAt.isCacheable()) {
                        if (!itemAt.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(itemAt.url);
                            } else {
                                intent = new Intent("com.zenmetro.laguindonesiatimur.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI", itemAt.url);
                                intent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemAt = playlist.getItem(position);
                    if (itemAt != null) {
                        audioCacheService.cancel(itemAt.url);
                        return true;
                    }
                }
                break;

            // Downloads the track and then plays it: the play intent is wrapped in a PendingIntent
            // handed to the cache service. Each PendingIntent gets its own request code from
            // RequestCodes, so the two do not replace each other. The playlist id, the
            // manager prefix and a pending load intent for the saved playlist file travel with the
            // play intent.
            case 11:
                if (playlist != null) {
                    AudioItem itemAt = playlist.getItem(position);
                    if (itemAt != null && itemAt.isCacheable()) {
                        if (!itemAt.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = itemAt.title;
                            intent = new Intent("com.zenmetro.laguindonesiatimur.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX", position);
                            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYLIST_MANAGER_PREFIX", Audio590904_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.zenmetro.laguindonesiatimur.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio590904_PlaylistManager.buildLoadIntent(this, "Audio590904_playlist.json");
                            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemAt.url, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.zenmetro.laguindonesiatimur.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI", itemAt.url);
                                    intent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(intent);
                                }
                                this.getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            // A null play PendingIntent shows a toast, but the selection still
                            // counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Deleting a cached file goes through the bound service when available, otherwise
                // through a DELETE intent.
                if (playlist != null) {
                    AudioItem itemAt = playlist.getItem(position);
                    if (itemAt != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(itemAt.url);
                        } else {
                            intent = new Intent("com.zenmetro.laguindonesiatimur.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI", itemAt.url);
                            this.startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 18:
                // Resets a track's saved progress. If the row is the current track of our list in
                // the service, playback also seeks to 0. The cache progress reset needs the bound
                // cache service.
                if (audioService != null && playlist != null) {
                    boolean resetPosition = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                        }
                        resetPosition = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                        resetPosition = true;
                    }
                    if (resetPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop (group 17) act only on the row that is the current track of
                    // our list in the service; any other row changes nothing.
                    boolean isPausing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPausing) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isStopping = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isStopping) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Disabled or failed entries also end here, so every group except the default reports the
        // selection as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, then restores saved fields, then loads or builds the playlist,
        // then applies volume, ad, rotation and theme settings.
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio590904_activity_title);
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            // The inflated root keeps the id from its own layout instead of taking one from the stub.
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps its own id; if nothing is inflated the stub is hidden.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton buttonPrev = (ImageButton) this.findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) this.findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check here and
        // later.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackNameRes == -1) {
            this.fallbackNameRes = AppNames.getDefaultId(this);
        }
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            boolean isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = isShowingTrackInfo;
            this.showingTrackInfo = isShowingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as active track info even when the info dialog itself was
            // not showing.
            if (this.trackInfoItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts the saved title back before any broadcast arrives.
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. After a re-creation the request was already served.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // A load already running is not repeated. On a fresh start the expandable flag is
        // recomputed, and the refresh animation resumes if an expansion is in progress.
        if (!Audio590904_PlaylistManager.isLoading(this)) {
            // The decision comes from the track types and files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio590904_track_types, R.array.Audio590904_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // A playlist of any age is accepted while track info was open or being fetched.
                long maxAge = (!this.showingTrackInfo && !trackInfoActive)
                        ? Audio590904_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS
                        : Audio590904_PlaylistManager.PLAYLIST_NEVER_STALE;
                // Results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, handled by
                // PlaylistManagerReceiver once onStart registers it.
                intent = new Intent("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.action.LOAD", null, this, Audio590904_PlaylistManager.class);
                intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", "Audio590904_playlist.json");
                intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio590904/playlist_1030161_748712_590904";
                Playlist.PlaylistBuilder res = builder.fromResources(this, R.array.Audio590904_track_files, R.array.Audio590904_track_titles, R.array.Audio590904_track_descriptions, R.array.Audio590904_track_types);
                res.expandMode = Playlist.ExpandMode.AUTOMATIC;
                res.shuffleMode = this.getShuffleMode();
                res.repeatMode = this.getRepeatMode();
                res.id = this.getClass().getName();
                this.playlist = res.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio590904_track_types, R.array.Audio590904_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio590904_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();
        // Stores the current rotation of the default display.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the control colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected track info, and closing it by OK or cancel clears
        // showingTrackInfo. Dialog 3 is the indeterminate progress shown during a lookup.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup, forgets its
                        // item and removes the managed dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio590904.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is forced into the action bar with its icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is needed, and an animation requested
        // earlier starts now that the item exists.
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch; a cancelled task reports no result.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set done are consumed here; the rest go to the base class.
        boolean done = false;
        switch (item.getItemId()) {
            default:
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                done = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text with the stream url for remote items;
                // otherwise it uses the local current item; with nothing at all it shares the app
                // name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem streamItem = this.audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + streamItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppNames.getName(this, this.fallbackNameRes))
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                done = true;
                break;

            // The shuffle entries leave done false, so the item is then also offered to the base
            // class.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can restore it once
                // the expanded list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                done = true;
                break;
        }
        if (done) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and player state each time the screen leaves the foreground.
        this.savePlaylistState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each showDialog(3) starts a fetch for trackInfoItem. Live streams are queried through
        // ShoutcastInfoTask only when the address differs from lastBadUrl; otherwise the dialog
        // opens with an empty result. Assets are read with the asset manager and other items
        // through RemoteInfoTask.
        if (id == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its url is non-null and differs from
                    // lastBadUrl.
                    if (this.isNewBadUrl(item.url)) {
                        this.trackInfoItem = item;
                        ShoutcastResultListener infoListener = new ShoutcastResultListener(this, item);
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(infoListener);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{item.url});
                        return;
                    } else {
                        this.updateTrackInfoWithPlaylistResult(item, PlaylistResult.empty());
                        return;
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoDialogListener infoListener = new TrackInfoDialogListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String location = item.url;
                            String folder = this.playlist.folder;
                            // Assets may sit in the playlist's folder. Example: folder "audio" and
                            // url "a.mp3" give "audio/a.mp3"; an empty or null folder uses the url
                            // alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the pending lookup is cleared and a
                            // runnable posted to the UI thread takes over.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.url});
                    }
                    return;
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
                return;
            }

        } else if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            TextView trackText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (trackText != null) {
                trackText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved offset applies after the dialog has laid out its
                        // text.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleSelect = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSelect != null) {
                    shuffleSelect.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem repeatSelect = subMenu.findItem(itemId);
                if (repeatSelect != null) {
                    repeatSelect.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group type, and 3 (alarm) maps to sound type 4. An empty
        // result array, which an interrupted request produces, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including codes passed to the
        // base class.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The banner is reloaded on restart only for expandable playlists.
        if (playlistExpandable) {
            AdHelper.reloadBanner();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a lookup is pending, so a restored screen knows to treat
        // track info as active.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent also carries the START action and player type 0.
            Intent intent = new Intent("com.zenmetro.laguindonesiatimur.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when missing; onStop unregisters them and
        // clears the fields so the next onStart registers fresh ones.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmetro.laguindonesiatimur.broadcast.STATE_CHANGED");
            filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenmetro.laguindonesiatimur.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Controls are refreshed right away; the connection callback refreshes them again once the
        // service arrives.
        this.updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (this.playlistExpandable) {
            if (!Audio590904_PlaylistManager.isSaving(this)) {
                this.savePlaylistToFile();
            }
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinds even if the connection never completed; the audioService reference itself is
        // kept.
        if (this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find the current views.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means the swatch gave no primary colour; the bar keeps its background and only the
        // controls are retinted.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(secondaryColor);
    }

    /**
     * With -1 the control colour is the toolbar theme's primary text colour; if the theme
     * attribute does not resolve, the current colour stays. The indicator colour is the theme's
     * secondary text colour, or the control colour when there is no theme. Play, pause, prev, next
     * and the time and title labels use the control colour; shuffle and repeat use the indicator
     * colour.
     */
    private void applyThemeColors(int menuColor) {
        if (menuColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                menuColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, resId));
                this.controlColor = menuColor;
            }
        } else {
            this.controlColor = menuColor;
        }
        this.indicatorColor = this.controlColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, resId), this.controlColor);
        }
        ImageView imagePlay = (ImageView) this.findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagePause = (ImageView) this.findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.controlColor);
        }
        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.controlColor);
        }
        ImageView imagePrev = (ImageView) this.findViewById(R.id.prev);
        if (imagePrev != null) {
            imagePrev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageNext = (ImageView) this.findViewById(R.id.next);
        if (imageNext != null) {
            imageNext.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True for a non-null url different from the last recorded bad one.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Keeps the request pending while the user visits the system screen for writing settings;
     * onActivityResult with code 50 resumes or drops it.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri tells the settings screen which app the grant is
                                // for.
                                intent.setData(Uri.parse("package:com.zenmetro.laguindonesiatimur"));
                                startActivityForResult(intent, 50);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A single Toast is reused, so quick successive messages replace its text instead of stacking;
     * empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both time setters find their view lazily and do nothing when the layout has none.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the title view is missing, so it survives into the saved
        // state and later comparisons.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, stores it for
     * getRepeatMode and shows the message when one is given. Options menu calls pass null and show
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * The local list is reshuffled on every switch to SHUFFLE. The service's list is reshuffled
     * only when hasSameOrder reports an order different from the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a local playlist, the service's list is reshuffled on every switch to
                // SHUFFLE.
                boolean playlistChanged = (this.playlist != null) ? !servicePlaylist.hasSameOrder(this.playlist) : true;
                if (playlistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Redraws the list so the new order shows; recyclerView must be set.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color = this.indicatorColor;
            // OFF keeps the plain repeat icon in the indicator colour; ONE_TRACK switches to the
            // repeat-one icon and ALL_TRACKS to the plain icon, both in the control colour.
            switch (repeatMode) {
                default:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;

                case OFF:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.controlColor;
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.controlColor;
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color = this.indicatorColor;
            // SHUFFLE keeps the current drawable and tints it with the control colour; SEQUENTIAL
            // and any other mode show the shuffle icon in the indicator colour.
            switch (shuffleMode) {
                case SHUFFLE:
                    color = this.controlColor;
                    break;

                default:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one button shows: pause only when playback is requested and the service plays our
     * list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean isPlayingOurPlayList = false;
        if (play && this.isPlayingOurPlaylist()) {
            isPlayingOurPlayList = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingOurPlayList) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingOurPlayList) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones (type 1), that the device
     * has a phone. It then passes the item, folder and type (1, 2 or 4) to SetRingtoneService;
     * each failed check shows its own toast.
     */
    private void setTrackAsSound(final int trackIndex, final int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (this.hasPhoneService() || type != 1) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.zenmetro.laguindonesiatimur.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.zenmetro.laguindonesiatimur.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to names; any other value, including the menu type 3, throws.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case 1:
                nameRes = R.string.ringtone;
                break;

            case 2:
                nameRes = R.string.notification_sound;
                break;

            case 4:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(nameRes);
    }

    /**
     * Selects and starts a row. The local current index changes even when nothing plays, which
     * happens when the adapter has no item there or the service is not bound.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerControls replace the title with the
            // new track's text.
            this.trackTitleView = null;
            // When not yet bound, it binds again with the play intent; updatePlayerControls then
            // runs from the connection callback.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerControls();
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows a stream's info: it clears the pending lookup, then on the UI thread removes the
     * progress dialog, fills the info fields and shows dialog 2. Only a result other than
     * PlaylistResult.empty(), compared by identity, adds the stream title and listener statistics.
     */
    final void updateTrackInfoWithPlaylistResult(final AudioItem track, final PlaylistResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio590904.this.removeDialog(3);
                    String status;
                    if (result != null && result != PlaylistResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            // Example: track "Radio" with stream title "Song" gives "Radio", two
                            // line separators, then "Song"; an empty stream title leaves just
                            // "Radio".
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        trackInfoTitle = track.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    // Stream results carry no tags, so those rows are emptied and hidden; the
                    // description comes from the track itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio590904.this.showDialog(2);
                    isNewBadUrl(track.url);
                }
            });
        }
    }

    /**
     * The lookup that dialog 3 waited on has reported, so none is pending any more: the first step
     * of updateTrackInfoWithPlaylistResult, for the helpers that fill the fields themselves.
     */
    final void clearPendingTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * The info dialog about to show starts at its top, as updateTrackInfoWithPlaylistResult starts
     * it.
     */
    final void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Tags the file does not have read as empty, as updateTrackInfoWithPlaylistResult leaves them.
     */
    final void setTrackInfoDefaultsIfNoData() {
        if (this.trackInfoArtist == null) {
            this.trackInfoArtist = "";
        }
        if (this.trackInfoAlbum == null) {
            this.trackInfoAlbum = "";
        }
        if (this.trackInfoYear == null) {
            this.trackInfoYear = "";
        }
    }
}
