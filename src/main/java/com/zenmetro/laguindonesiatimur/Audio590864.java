/*
 * Runs an audio player screen that lists one playlist in a RecyclerView and drives playback
 * through a bound AudioService. The playlist is loaded from a saved file through
 * Audio590864_PlaylistManager when Playlist.isExpandable says so, and otherwise built at once from
 * resource arrays. The receivers registered in onStart then hand it to the service, redraw the
 * list, and follow the service's state, position and title broadcasts. The playlist, audioService
 * and the cached views are shared by the callbacks, receivers and helpers, which all run on the
 * main thread except CacheSyncTask.doInBackground. onStart binds and registers, and onStop saves,
 * unbinds and unregisters, so nothing reaches the UI while the screen is stopped. Track info goes
 * through two dialogs, and setting a ringtone goes through two permission steps, each keeping its
 * pending request in fields between callbacks.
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
 * The activity is the click listener for the transport and mode buttons, and it also takes row
 * clicks and row context-menu creation from AudioListAdapter, which onCreate and refreshAdapter
 * wire up by passing this.
 */
public class Audio590864 extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
   /**
    * Dialog ids for the managed-dialog calls: DIALOG_TRACK_INFO shows the fetched details, and
    * DIALOG_GETTING_INFO is the progress dialog whose onPrepareDialog starts the fetch.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_INFO = 3;
   /**
    * File name given to the cache service through setCurrentFilename when the cache connection
    * comes up.
    */
   private static final String CACHE_FILENAME = "audio_cache.dat";

   private static boolean defaultFlag = true;
   /**
    * Shared helper that isParentReachable uses to decide whether a parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker activityHelper =
         new AndromoActivity.ParentChecker();

   /**
    * Last toolbar background colour other than -1 from onToolbarSwatchReady, also painted onto the
    * music controls bar.
    */
   private int toolbarColor;
   /**
    * Text last passed to setTrackTitle. It is kept in the saved state and compared with the
    * no_track string to decide whether later updates may overwrite or clear the title.
    */
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   private CacheSyncTask cacheSyncTask;

   // Track info dialog support
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it,
    * onPrepareDialog restores it through a posted scroll, and showTrackInfo resets it to 0 for
    * each new result.
    */
   int trackInfoScrollY;
   /**
    * Text shown in the track info dialog. fillTrackInfo sets it, onSaveInstanceState saves it and
    * onCreate restores it. fillTrackInfo clears album, artist and year to "", so onPrepareDialog
    * hides those sections unless restored state held other values.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Item whose details are being fetched. A non-null value is saved with the instance state, so a
    * re-created screen treats the info dialog as still pending, and showTrackInfo clears it once a
    * result is posted.
    */
   AudioItem pendingItem;
   /**
    * Running fetch task. showTrackInfo drops it when a result arrives, and the progress dialog's
    * cancel and onDestroy cancel it.
    */
   TrackInfoTask infoTask;
   /**
    * isNewTrackUrl compares against this value; a live stream whose url equals it skips the
    * network fetch and shows an empty stream section instead.
    */
   volatile String lastBadUrl;

   /**
    * Result of Playlist.isExpandable for this screen's resource arrays. It decides between loading
    * through the playlist manager and building from resources, whether onStop saves, and whether
    * onRestart reloads the banner.
    */
   private boolean playlistExpandable;
   /**
    * When true and nothing is queued in autoPlayTrack, the first track starts once the service and
    * the playlist are both known. It is cleared after use.
    */
   private boolean pendingRefresh;
   private boolean retainingInstance;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item whose action view is expanded to show progress. It is null before the menu
    * exists or when the refresh action was removed.
    */
   private MenuItem refreshItem;
   /**
    * Records that progress should show while refreshItem is still missing. onCreateOptionsMenu
    * replays it, and the saved state carries it across re-creation.
    */
   private boolean progressStarted;
   /**
    * Whether the options menu keeps the refresh item; it is set for expandable playlists and
    * survives re-creation.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear it,
    * and onCreate uses it to shorten the playlist cache age.
    */
   boolean showingTrackInfo;
   /**
    * Playlist shown in the list. When the service already holds a matching playlist, that instance
    * replaces this one so the list and the service share state.
    */
   private Playlist playlist;
   private AudioCacheApi pendingAction;
   /**
    * Views looked up lazily by the setters below. onStop nulls seekBar and trackTitleView so they
    * are looked up again after the layout may have changed.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means no app name has been chosen. onCreate fills in the default, and the share actions
    * use it for their fallback text.
    */
   int appNameId = -1;

   // Permission support
   private int permissionRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * Re-read from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast reused by showToast, so repeated mode changes update a single toast with new text.
    */
   private Toast toast = null;

   // Cached foreground and inactive colors
   private int foregroundColor = -536870913;
   private int inactiveColor = -536870913;

   /**
    * bindRequested is set as soon as bindService is called, so onStart does not bind twice and
    * onStop knows to unbind. serviceBound follows the connection callbacks.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Flags that choose which context-menu entries and which share action are offered; all start
    * enabled.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Visibility the next blink tick applies to the current-time text. It flips on every tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread, so posted runnables run on the main loop even
    * when showTrackInfo is called from elsewhere.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Row index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by the
    * service connection or by refreshAdapter, whichever first has both a playlist and a service.
    */
   private int autoPlayTrack = -1;

   /**
    * Playback connection: on connect it adopts or hands over the playlist, brings the seek bar and
    * mode icons up to date, and starts any queued autoplay; on disconnect it only marks the
    * service unbound.
    */
   private ServiceConnection playbackConnection =
         new ServiceConnection()
         {
            @Override
            public final void onServiceConnected(
                  ComponentName cName,
                  IBinder binder)
            {
               // The binder exposes the service through serviceReference. The checks below allow
               // for a null service.
               audioService =
                     (AudioService) ((ServiceBinder) binder).serviceReference.get();
               serviceBound = true;
               // The service is known now, so the seek bar, times and title can show the current
               // playback.
               updateSeekBar();
               isDebugEnabled();
               // If this playlist is paused in the service, the current time starts blinking just
               // as a Paused broadcast would make it.
               if (audioService != null && isPlayingThisPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
               // Bind the service to the current playlist
               if (playlist != null && audioService != null)
               {
                  // When the service's playlist matches ours, its instance replaces ours so both
                  // share the current index and state. If the service has an empty or missing
                  // playlist it is given ours. A non-matching, non-empty service playlist is left
                  // alone.
                  Playlist servicePlaylist =
                        audioService.getPlaylist();
                  if (servicePlaylist != null
                        && servicePlaylist.size() != 0)
                  {
                     if (playlist.matches(servicePlaylist))
                     {
                        // Use the service playlist in place of ours
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        // isCacheEnabled returns false, so auto-resume is switched off whenever
                        // the playlist is adopted or handed over here.
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter gets the adopted instance so rows draw from the same
                        // playlist the service advances.
                        AudioListAdapter adapt = (AudioListAdapter) trackList.getAdapter();
                        if (adapt != null)
                        {
                           adapt.setPlaylist(servicePlaylist);
                        }
                     }
                  }
                  else
                  {
                     // No service playlist, so hand it ours
                     audioService.setPlaylist(playlist);
                     audioService.errorCount = 0;
                     audioService.setAutoResume(isCacheEnabled());
                  }
                  isCacheEnabled();
                  // A track requested by the launching intent wins over a pending refresh. Both
                  // flags are cleared once acted on, so a later reconnect does not start playback
                  // again. As in refreshAdapter, the track starts only when the service is stopped,
                  // or paused on another playlist.
                  if (autoPlayTrack >= 0)
                  {
                     // The service is now available, trigger activation of the
                     // track
                     if (audioService.isFreeFor(playlist))
                     {
                        playTrack(autoPlayTrack);
                     }
                     autoPlayTrack = -1;
                     pendingRefresh = false;
                  }
                  else if (pendingRefresh)
                  {
                     playTrack(0);
                     pendingRefresh = false;
                  }
               }
               // Set the icon states for shuffle and repeat
               updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(
                  ComponentName cName)
            {
               // Only the flag changes. audioService keeps its last reference, and bindRequested
               // stays set so onStop still unbinds.
               serviceBound = false;
            }
         };

   /**
    * Cache connection: it stores the AudioCacheService, names its working file and loads the cache
    * data. On disconnect it marks the service unbound and drops pendingAction.
    */
   private ServiceConnection cacheConnection =
         new ServiceConnection()
         {
            @Override
            public final void onServiceConnected(
                  ComponentName cName,
                  IBinder binder)
            {
               cacheService =
                     (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
               cacheBound = true;
               cacheService.setCurrentFilename(CACHE_FILENAME);
               cacheService.load("Audio590864_cache.dat");
               isCacheEnabled();
            }

            @Override
            public final void onServiceDisconnected(
                  ComponentName cName)
            {
               cacheBound = false;
               pendingAction = null;
               isCacheEnabled();
            }
         };

   // Blinks the current time while paused
   private BlinkTimer blinker = new BlinkTimer(
         new Runnable()
         {
            @Override
            public final void run()
            {
               // Before the time view has been looked up there is nothing to blink, so ticks do
               // nothing.
               if (currentTimeView != null)
               {
                  currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                  blinkVisible = !blinkVisible;
               }
            }
         });

   /**
    * Polls the service once a second while it is playing. A position of -1 sets the progress to -1
    * and the text to "0:00". The loop stops when the service is no longer playing, when seekBar is
    * null or when there is no service, and updateSeekBar starts it again.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int pos = audioService.getCurrentPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTime(formatTime(pos));
               }
               else
               {
                  seekBar.setProgress(pos);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
               {
                  // The runnable reposts itself only while playing, so pausing ends the polling
                  // without any explicit cancel.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
               return;
            }
            isDebugEnabled();
         }
      }
   };

   private static boolean shouldRefreshOnPlay()
   {
      return true;
   }

   private static boolean shouldUpdateNowPlaying()
   {
      return true;
   }

   private static boolean isDebugEnabled()
   {
      return false;
   }

   /**
    * Returns false, so every setAutoResume(isCacheEnabled()) call passes false.
    */
   private static boolean isCacheEnabled()
   {
      return false;
   }

   /**
    * Formats a position as the time text shown beside the seek bar.
    */
   private static String formatTime(int position)
   {
      return TimeFormatter.format(position);
   }

   /**
    * True only when a cache service is connected, the name is non-empty and a file exists at the
    * path the service maps the name to. CacheSyncTask passes track urls here.
    */
   private boolean isCachedFileAvailable(String fileName)
   {
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedPath(fileName)).exists();
   }

   private void startBlinking()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   /**
    * Modes come from getRepeatMode and getPlaylistMode, that is from stored preferences first, so
    * the icons follow what the user last chose.
    */
   private void updateModeIndicators()
   {
      applyShuffleIcon(getPlaylistMode());
      applyRepeatIcon(getRepeatMode());
   }

   /**
    * The seek bar is looked up here if needed, because this can run before updateSeekBar has
    * cached it.
    */
   private void resetProgress()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Registered in onStart and removed in onStop. Every broadcast is ignored unless the service is
    * playing this screen's playlist, so playback started from another list leaves this UI alone.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
         String action = i.getAction();

         // Only react when our playlist is the one being played
         if (!isPlayingThisPlaylist())
         {
            return;
         }

         if ("com.zenmetro.laguindonesiatimur.broadcast.STATE_CHANGED".equals(action))
         {
            // The STATE extra must name a PlaybackState constant; valueOf throws for a missing or
            // unknown name.
            String state = i.getStringExtra("com.zenmetro.laguindonesiatimur.extra.STATE");
            i.getIntExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state))
            {
               // While a track prepares, the title comes from the service, the pause button shows,
               // blinking stops and the time goes back to zero until Playing sets the real values.
               case Preparing:
                  // Update the track information
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  hideTrackTime();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               // When stopped, the title is cleared unless it already reads no_track. A null
               // statusText leaves the title untouched.
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  hideTrackTime();
                  if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               // updateSeekBar sets the new duration, position and times and restarts the
               // once-a-second polling.
               case Playing:
                  shouldRefreshOnPlay();
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  hideTrackTime();
                  break;
               // When paused, the play button returns and the current time starts blinking;
               // Preparing or Playing stops the blinking again.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }
            // After any state change the list is redrawn so the rows reflect the new playback
            // state.
            RecyclerView.Adapter adapt = trackList.getAdapter();
            if (adapt != null)
            {
               adapt.notifyDataSetChanged();
            }
            return;
         }
         // Seek broadcasts move the bar and the time text at once, without waiting for the next
         // poll.
         if ("com.zenmetro.laguindonesiatimur.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int pos = i.getIntExtra("com.zenmetro.laguindonesiatimur.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTime(formatTime(pos));
               return;
            }
            isDebugEnabled();
            return;
         }
         // Empty or missing now-playing text shows no_track. Non-empty text is replaced by "" when
         // the service is stopped and the title does not already read no_track, so a stopped
         // player does not show a stale title.
         if ("com.zenmetro.laguindonesiatimur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            shouldUpdateNowPlaying();
            String nowPlaying = i.getStringExtra(
                  "com.zenmetro.laguindonesiatimur.extra.NOW_PLAYING_TEXT");
            if (nowPlaying != null && nowPlaying.length() != 0)
            {
               if (audioService != null
                     && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlaying = "";
               }
            }
            else
            {
               nowPlaying = getString(R.string.no_track);
            }
            setTrackTitle(nowPlaying);
            return;
         }
         // TRACK_CHANGED does nothing here. An ERROR broadcast with a message puts that message in
         // the title.
         if (!"com.zenmetro.laguindonesiatimur.broadcast.TRACK_CHANGED".equals(action)
               && "com.zenmetro.laguindonesiatimur.broadcast.ERROR".equals(action))
         {
            String err = i.getStringExtra("com.zenmetro.laguindonesiatimur.extra.ERROR_MESSAGE");
            if (err != null)
            {
               setTrackTitle(err);
            }
         }
      }
   }

   /**
    * Handles the playlist manager's outcomes for load, expand and errors, and moves the new
    * playlist into this screen and, where it belongs to the service, into the service.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
         String action = i.getAction();
         if ("com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action))
         {
            // See if the service is playing this playlist
            boolean playThis = !(audioService == null
                  || audioService.getPlaylist() != null
                  && !audioService.getPlaylist().matches(playlist));
            // Get the new playlist and link it with the saved settings
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            // The manager's playlist gets the modes stored in preferences, so values saved in the
            // file cannot undo the user's latest shuffle and repeat choices.
            Playlist pl = Audio590864_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               // Order matters: syncing first copies the service's current track and state into
               // the new list, then the list, icons and saved file reflect that result.
               syncPlaylistWithService(playlist);
               refreshAdapter();
               updateModeIndicators();
               savePlaylist();
               if (playThis)
               {
                  // Update the service with the newest playlist
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }
               shouldRefreshOnPlay();
               updateSeekBar();
               isDebugEnabled();
               if (audioService != null
                     && isPlayingThisPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
               isCacheEnabled();
            }
            return;
         }
         // With no usable saved playlist, the tracks are rebuilt from the resource arrays; the
         // answer comes back as PLAYLIST_EXPANDED or ERROR.
         if ("com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action))
         {
            // No saved playlist, so expand the files into a new one
            expandPlaylist();
            return;
         }
         // Same hand-over as the loaded case, but without savePlaylist, because expandPlaylist
         // already asked the manager to save once expanding is done.
         if ("com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action))
         {
            boolean playThis = !(audioService == null
                  || audioService.getPlaylist() != null
                  && !audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            Playlist pl = Audio590864_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               syncPlaylistWithService(playlist);
               refreshAdapter();
               updateModeIndicators();
               if (playThis)
               {
                  // Update the service with the newest playlist
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }
               isCacheEnabled();
            }
            // Done with the activity indicator
            hideRefreshItem();
            return;
         }
         // PLAYLIST_SAVED needs no reaction. For ERROR, the STATUS extra must name a
         // PlaylistStatus constant; only ERROR_EXPANDING changes the UI, by ending the progress
         // shown since expandPlaylist.
         if (!"com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)
               && "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.ERROR"
               .equals(action))
         {
            String statText = i.getStringExtra(
                  "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.STATUS");
            if (statText != null)
            {
               PlaylistStatus stat = PlaylistStatus.valueOf(statText);
               switch (stat)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     // Stop the refresh action
                     hideRefreshItem();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   /**
    * Reconciles the cache records for the playlist's urls with the files on storage and with the
    * service's playback state, off the main thread. The activity field must be set before execute,
    * since doInBackground dereferences it. The result tells onPostExecute whether any record
    * changed.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
   {
      Audio590864 activity;

      @Override
      protected final Boolean doInBackground(Object... params)
      {
         // Synchronize the cache and playlist states
         Playlist current = activity.playlist;
         boolean changed = false;
         if (current != null && activity.cacheService != null)
         {
            // Both settings are read once per run, so a setting changed during the loop takes
            // effect on the next run.
            boolean keepCached = CacheSettings.isStorageAvailable();
            boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
               // Playing and paused marks are applied only when the service holds this playlist;
               // otherwise an empty item stands in for the current track so no row matches it.
               boolean managingCurrent =
                     activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem playing = managingCurrent
                     ? activity.audioService.getCurrentItem()
                     : AudioItem.empty();
               int trackCount = activity.playlist.size();
               changed = false;
               // The loop checks isCancelled on every pass, so the cancel from onStop ends it
               // between tracks.
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null)
                  {
                     String url = track.url;
                     boolean isCurrent = track.isSameTrack(playing);
                     if (activity.cacheService.isTracked(url))
                     {
                        CacheItem cached = activity.cacheService.getItem(url);
                        // A record marked saved is unmarked when storage is unavailable or its
                        // file is gone.
                        if (cached.saved)
                        {
                           if (!(keepCached && activity.isCachedFileAvailable(url)))
                           {
                              // Marked as saved but the saved copy is gone
                              activity.cacheService.setSaved(url, false);
                              changed = true;
                           }
                        }
                        else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (keepCached && activity.isCachedFileAvailable(url))
                           {
                              activity.cacheService.setSaved(url, true);
                           }
                           else
                           {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = cached.state;
                        // With auto-download on, a queued record starts downloading, but only for
                        // cacheable tracks that are not live streams.
                        if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                        {
                           // Start downloading the queued file
                           if (track.isCacheable() && !track.type.isLiveStream())
                           {
                              activity.cacheService.downloadFile(track.url);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING
                              || state == CacheItem.CacheState.STREAMING)
                              && (!managingCurrent || !isCurrent))
                        {
                           // Marked as playing but not playing, so clear it
                           activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // Reflect the state of the current track
                     if (managingCurrent && isCurrent)
                     {
                        // For example, when the service plays this playlist's current track as a
                        // stream, that url is marked STREAMING, and when it is paused it is marked
                        // PAUSED; either sets changed.
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only the saved and downloaded reconciliation runs; a record
               // that needs no change reaches continue and leaves changed alone.
               int trackCount = activity.playlist.size();
               changed = false;
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null)
                  {
                     String url = track.url;
                     if (activity.cacheService.isTracked(url))
                     {
                        CacheItem cached = activity.cacheService.getItem(url);
                        if (cached.saved)
                        {
                           if (keepCached && activity.isCachedFileAvailable(url))
                           {
                              continue;
                           }
                           activity.cacheService.setSaved(url, false);
                        }
                        else
                        {
                           if (cached.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (keepCached && activity.isCachedFileAvailable(url))
                           {
                              activity.cacheService.setSaved(url, true);
                           }
                           else
                           {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        // Reached only after a record was unsaved, saved or reset, so changed
                        // reports at least one real update.
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.cacheService;
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Skipped after cancellation, so a run cancelled by onStop never touches the list.
       */
      @Override
      protected final void onPostExecute(Boolean result)
      {
         if (!isCancelled() && result && activity.trackList != null)
         {
            // Something changed, so update the display
            RecyclerView.Adapter adapt = activity.trackList.getAdapter();
            if (adapt != null)
            {
               adapt.notifyDataSetChanged();
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
         isCacheEnabled();
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
         String action = i.getAction();
         if (!"com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.zenmetro.laguindonesiatimur.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Builds the text for the share entry in the row menu. A titled item gets metadata in
    * parentheses, and for remote items the url is appended. For example, title "Song", album
    * "Best", year "1999" and no artist give "Song (Best, 1999)". An untitled item falls back to
    * its url, or to "" when there is no url, and the result is then wrapped in the listening_to
    * string.
    */
   private String describeItem(AudioItem item)
   {
      String desc = "";
      if (item != null)
      {
         desc = item.title;
         if (desc == null || desc.length() <= 0)
         {
            desc = item.url;
            if (desc != null && desc.length() > 0)
            {
               desc = item.url;
            }
            else
            {
               desc = "";
            }
         }
         else
         {
            // See if we have additional metadata
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of album, artist or year is
            // non-empty, and the parts present are joined with ", " in that order.
            if (hasAlbum || hasArtist || hasYear)
            {
               desc += " (";
               if (hasAlbum)
               {
                  desc += album;
                  if (hasArtist)
                  {
                     desc += ", " + artist;
                  }
                  if (hasYear)
                  {
                     desc += ", " + year;
                  }
               }
               else if (hasArtist)
               {
                  desc += artist;
                  if (hasYear)
                  {
                     desc += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  desc += year;
               }
               desc += ")";
            }
            // Only titled items get the url appended; an untitled item already shows its url.
            if (item.isRemote())
            {
               // Add the url to the titled description
               if (desc.length() > 0)
               {
                  desc += " ";
               }
               desc += item.url;
            }
         }
      }
      return getString(R.string.listening_to, desc);
   }

   /**
    * Second step of the ringtone flow, run once writing system settings is allowed. Without
    * storage permission it asks for it, showing the rationale dialog first when the platform asks
    * for one, and onRequestPermissionsResult finishes with the same code. With the permission
    * already granted it sets the sound at once. Codes 1, 2 and 3 map to ringtone, notification and
    * alarm.
    */
   private void requestSetRingtonePermission(final int code, final int trackIndex)
   {
      permissionRequestCode = code;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              // The request code is read from the field, which still holds code
                              // unless a cancel has cleared it.
                              ActivityCompat.requestPermissions(Audio590864.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                              return;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              // The back button was clicked or the cancel button hit
                              permissionRequestCode = -1;
                              pendingTrackIndex = -1;
                              return;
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
            // The pending request stays stored until the dialog or the permission result clears
            // it.
            return;
         }
         ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
         return;
      }
      // Permission is already granted
      switch (code)
      {
         case 1:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      // The request has been carried out here, so nothing is left pending.
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Builds the dialog text from item and the stream result. With a stream title, the title
    * becomes the item title, two line separators, then the stream title, e.g. "Song", blank line,
    * "Live set". A non-zero info.online reads online; listener counts, peak, maximum and bitrate
    * follow one per line. A null or empty result leaves the stream section empty.
    */
   private void fillTrackInfo(AudioItem item, PlaylistResult info)
   {
      String shoutcast;
      // The empty() sentinel is recognised by reference comparison, so only that exact instance
      // counts as no stream result.
      if (info != null && info != PlaylistResult.empty())
      {
         String delim = System.getProperty("line.separator");
         trackTitle = info.getStreamTitle().length() > 0
               ? item.title + delim + delim + info.getStreamTitle()
               : item.title;
         shoutcast = new StringBuilder()
               .append(getString(info.online != 0
                     ? R.string.metadata_status_online
                     : R.string.metadata_status_offline)).append(delim)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(info.currentListeners),
                     Integer.valueOf(info.uniqueListeners))).append(delim)
               .append(getString(R.string.metadata_peak_listeners,
                     Integer.valueOf(info.peakListeners))).append(delim)
               .append(getString(R.string.metadata_max_listeners,
                     Integer.valueOf(info.maxListeners))).append(delim)
               .append(getString(R.string.metadata_bitrate,
                     Integer.valueOf(info.bitrate))).toString();
      }
      else
      {
         trackTitle = item.title;
         shoutcast = "";
      }
      trackShoutcast = shoutcast;
      trackArtist = "";
      trackAlbum = "";
      trackYear = "";
      trackDescription = item.description;
   }

   /**
    * Hands a fetched result to the main loop. infoTask and pendingItem are cleared at once so the
    * fetch counts as finished before the dialog changes. On the main loop the progress dialog is
    * removed, the text is filled, the scroll is reset to the top and the info dialog is shown.
    */
   void showTrackInfo(final AudioItem item, final PlaylistResult info)
   {
      infoTask = null;
      pendingItem = null;
      if (handler != null)
      {
         // Show the result on the main loop
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(DIALOG_GETTING_INFO);
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewTrackUrl(item.url);
            }
         });
      }
   }

   /**
    * SEQUENTIAL and unknown modes reset the plain shuffle drawable with the inactive tint. SHUFFLE
    * keeps the current drawable and applies the foreground tint.
    */
   private void applyShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         int color;
         switch (mode)
         {
            case SEQUENTIAL:
               button.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            case SHUFFLE:
               color = foregroundColor;
               break;
            default:
               button.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the local playlist and to the service's playlist, then redraws the
    * list, updates the icon, stores the mode and optionally shows a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String msgText)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         // The service playlist is reshuffled only when its order differs from ours. When both are
         // the same adopted instance, the shuffle above already reordered it, so hasSameOrder is
         // true and it is not shuffled twice.
         if (mode == Playlist.ShuffleMode.SHUFFLE
               && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
         {
            servicePlaylist.shuffle();
         }
      }
      RecyclerView.Adapter adapt = trackList.getAdapter();
      if (adapt != null)
      {
         adapt.notifyDataSetChanged();
      }
      // Update the indicator
      applyShuffleIcon(mode);
      // Save the state for the next start
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
         }
      }
      if (msgText != null && msgText.length() > 0)
      {
         showToast(msgText);
      }
   }

   /**
    * OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable
    * with the foreground tint, and ALL_TRACKS the plain drawable with the foreground tint. Unknown
    * modes fall back to the inactive plain drawable.
    */
   private void applyRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
      if (button != null)
      {
         int color;
         switch (mode)
         {
            case OFF:
               button.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            case ONE_TRACK:
               button.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = foregroundColor;
               break;
            case ALL_TRACKS:
               button.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = foregroundColor;
               break;
            default:
               button.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The service gets the mode directly, and the local playlist field is updated as well so both
    * agree even when they are separate instances. The mode is then stored under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String msgText)
   {
      // Set the mode on the service
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      // Update the indicator
      applyRepeatIcon(mode);
      // Save the state for the next start
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            ed.putString("REPEAT_MODE", mode.name());
            ed.commit();
         }
      }
      if (msgText != null && msgText.length() > 0)
      {
         showToast(msgText);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument. The cancel
    * listener covers dismissal by the back button.
    */
   private void showPermissionDialog(
         String message,
         DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when playing is true and the
    * service holds this playlist, so playback of another list still offers play here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean pauseVisible = playing && isPlayingThisPlaylist();
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (pauseVisible)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (pauseVisible)
         {
            pauseButton.setVisibility(View.VISIBLE);
            return;
         }
         pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * False for a null url and for the url stored in lastBadUrl; any other url counts as new.
    */
   private boolean isNewTrackUrl(String text)
   {
      return text != null && !text.equals(lastBadUrl);
   }

   /**
    * First step of the ringtone flow when writing system settings is not yet allowed. OK opens the
    * system screen for this package with request code 50, and onActivityResult then continues with
    * the storage step. Cancel or back clears the pending request.
    */
   private void requestWriteSettingsPermission(final int code, final int trackIndex)
   {
      permissionRequestCode = code;
      pendingTrackIndex = trackIndex;
      showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // Open the screen that allows modifying system settings for this app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenmetro.laguindonesiatimur"));
                        startActivityForResult(intent, 50);
                        return;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // The back button was clicked or the cancel button hit
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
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

   /**
    * Hands localPlaylist to the service, first copying the service's position into it when the
    * service holds a different instance of a matching playlist. A non-matching service playlist
    * returns early, so the service keeps its own list. A service with no playlist simply takes
    * ours.
    */
   private void syncPlaylistWithService(Playlist localPlaylist)
   {
      // Present the playlist to the service for control
      if (audioService != null && localPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepareReuse();
            if (!servicePlaylist.isSameInstance(this.playlist))
            {
               // Different albums, so never bind the service to this playlist
               if (!servicePlaylist.matches(localPlaylist))
               {
                  return;
               }
               // The service's index is trusted only if it points at the item the service is
               // actually playing. Otherwise that item is searched for in our list, by item and
               // then by url. For example, if the service's index 3 holds a different item and our
               // list has the playing item at 5, our current index becomes 5.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1
                     || !AudioItem.areSame(servicePlaylist.getItem(index),
                     audioService.getCurrentItem()))
               {
                  // Find the service's current track in our playlist
                  AudioItem track = audioService.getCurrentItem();
                  if (track != null)
                  {
                     index = localPlaylist.indexOf(track);
                     if (index == -1)
                     {
                        index = localPlaylist.indexOfUrl(track.url);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index of -1 or any index out of range leaves our current index unchanged.
               if (localPlaylist.isValidIndex(index))
               {
                  localPlaylist.setCurrentIndex(index);
               }
            }
            // Copy the service's playback state into our playlist
            localPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(localPlaylist);
         audioService.errorCount = 0;
      }
   }

   /**
    * Empty or null messages are ignored. The single toast is created on first use and then only
    * has its text replaced.
    */
   private void showToast(String msg)
   {
      if (msg != null && msg.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * -1 means take the foreground from the primary text colour of the toolbar theme, and leave it
    * unchanged when that theme is missing. The inactive colour is the theme's secondary text
    * colour, with the foreground passed in as well, or the foreground itself without a theme.
    * Transport icons and times get the foreground, while shuffle and repeat start with the
    * inactive tint.
    */
   private void applyThemeColors(int themeColor)
   {
      if (themeColor == -1)
      {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
            foregroundColor = themeColor;
         }
      }
      else
      {
         foregroundColor = themeColor;
      }
      inactiveColor = foregroundColor;
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         inactiveColor = ThemeUtils.getSecondaryTextColor(
               ThemeUtils.obtainTheme(this, themeId), foregroundColor);
      }
      ImageView playIcon = (ImageView) findViewById(R.id.play);
      if (playIcon != null)
      {
         playIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
      if (pauseIcon != null)
      {
         pauseIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null)
      {
         title.setTextColor(foregroundColor);
      }
      TextView timeView = (TextView) findViewById(R.id.time_current);
      if (timeView != null)
      {
         timeView.setTextColor(foregroundColor);
      }
      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null)
      {
         prev.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null)
      {
         next.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null)
      {
         shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalView = (TextView) findViewById(R.id.time_total);
      if (totalView != null)
      {
         totalView.setTextColor(foregroundColor);
      }
   }

   /**
    * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
    * and a phone for the ringtone type. Each failure shows a long toast and stops. On success
    * SetRingtoneService gets the item, the playlist folder and the type.
    */
   private void setRingtone(int trackIndex, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item;
            if (playlist.isValidIndex(trackIndex))
            {
               item = playlist.getItem(trackIndex);
            }
            else
            {
               item = null;
            }
            if (item != null)
            {
               // Can't set a live stream as a ringtone
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                              ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                  return;
               }
               // Make sure there's a phone before allowing the ringtone setting
               if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.zenmetro.laguindonesiatimur.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.zenmetro.laguindonesiatimur.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
               intent.putExtra("com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_TYPE",
                     ringtoneType);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
                  ringtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
   }

   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   /**
    * Sets the local current index first, so the highlight moves even with no service. Playback
    * starts only when the adapter has an item at that index and a service exists. startService
    * with the index keeps the service running, and an unbound screen also binds with the same
    * intent so the connection callback refreshes the UI.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }
      AudioListAdapter adapt = (AudioListAdapter) trackList.getAdapter();
      if ((adapt != null ? adapt.getItem(trackIndex) : null) != null
            && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.errorCount = 0;
         audioService.setAutoResume(false);
         Intent i = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
         i.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX", trackIndex);
         startService(i);
         // Nulled so the next title update looks the view up again.
         trackTitleView = null;
         if (!serviceBound)
         {
            bindRequested = true;
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updateSeekBar();
      }
   }

   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   /**
    * Returns "audio_event".
    */
   private static String buildEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name for the toasts. Alarm, ringtone and
    * notification are supported, and any other type throws IllegalArgumentException.
    */
   private String ringtoneTypeName(int ringtoneType)
   {
      int res;
      if (ringtoneType != RingtoneManager.TYPE_ALARM)
      {
         switch (ringtoneType)
         {
            case RingtoneManager.TYPE_RINGTONE:
               res = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               res = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      else
      {
         res = R.string.alarm_sound;
      }
      return getString(res);
   }

   // Saves the text for later restoration and shows it in the track title view
   private void setTrackTitle(String text)
   {
      statusText = text;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Publishes an empty playlist shell carrying the stored modes and the class name as id as the
    * manager's current playlist, then asks the manager to fill it from the four resource arrays
    * and save it to the JSON file. The result returns as PLAYLIST_EXPANDED or ERROR, and progress
    * shows until then.
    */
   private void expandPlaylist()
   {
      Intent refreshIntent = new Intent(
            "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio590864_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio590864/playlist_1030161_748712_590864";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio590864_PlaylistManager.setCurrentPlaylist(builder.build());
      refreshIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio590864_track_files);
      refreshIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio590864_track_titles);
      refreshIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio590864_track_descriptions);
      refreshIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio590864_track_types);
      refreshIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME",
            "Audio590864_playlist.json");
      refreshIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
      startService(refreshIntent);
      // Show the activity indicator
      showRefreshItem();
   }

   /**
    * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls to
    * the row stored by savePlaybackState. With both a playlist and a service, a queued autoplay
    * track, or else a pending refresh, starts only if isFreeFor allows it. Either request is
    * dropped afterwards, so it is tried once.
    */
   void refreshAdapter()
   {
      if (trackList == null)
      {
         return;
      }
      // Connect the adapter to the list
      if (trackList.getAdapter() == null)
      {
         trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
               R.layout.audio_list_row_audio590864));
      }
      else
      {
         AudioListAdapter adapt = (AudioListAdapter) trackList.getAdapter();
         if (adapt != null)
         {
            adapt.setPlaylist(playlist);
         }
      }
      // Restore the saved scroll position
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // Rows that no longer exist are scrolled to as stored; with no stored value the list
         // starts at row 0.
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            if (audioService.isFreeFor(playlist))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (pendingRefresh)
         {
            if (audioService.isFreeFor(playlist))
            {
               playTrack(0);
            }
         }
         pendingRefresh = false;
      }
   }

   /**
    * Shared file for the shuffle and repeat modes. It is separate from getPreferences, the
    * activity's private file that holds the list position and playback place.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.zenmetro.laguindonesiatimur.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF; a stored name that is not a RepeatMode constant makes
    * valueOf throw. Only when the prefs are null does it fall back to the playlist's mode, then
    * the service's, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode result;
      if (prefs != null)
      {
         result = Playlist.RepeatMode.valueOf(
               prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      else
      {
         result = null;
      }
      if (result == null)
      {
         if (playlist != null)
         {
            return playlist.repeatMode;
         }
         if (audioService != null)
         {
            return audioService.getRepeatMode();
         }
         result = Playlist.RepeatMode.OFF;
      }
      return result;
   }

   /**
    * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
    * fallbacks.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode result;
      if (prefs != null)
      {
         result = Playlist.ShuffleMode.valueOf(
               prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      else
      {
         result = null;
      }
      if (result == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         result = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return result;
   }

   /**
    * Stores the first fully visible row, using 0 when none is fully visible, for refreshAdapter to
    * restore. With a playlist it also stores the player state and the current index. Nothing is
    * written before the layout manager exists.
    */
   void savePlaybackState()
   {
      if (layoutManager != null)
      {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
         {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
               ed.putInt("listIndex", index);
               // Save the user's place
               if (playlist != null)
               {
                  ed.putString("playerState", playlist.playerState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   // Returns true if the service has the current playlist active
   private boolean isPlayingThisPlaylist()
   {
      return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
   }

   /**
    * From API 23 writing system settings needs an explicit grant, checked with
    * Settings.System.canWrite; on older versions it is treated as allowed.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE blocks the ringtone
    * entry and the ringtone setting.
    */
   private boolean hasCellularPhone()
   {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh action view now if the menu item exists; otherwise progressStarted asks
    * onCreateOptionsMenu to expand it once the menu is built.
    */
   private void showRefreshItem()
   {
      boolean startLater;
      if (refreshItem != null)
      {
         MenuItemCompat.expandActionView(refreshItem);
         startLater = false;
      }
      else
      {
         startLater = true;
      }
      progressStarted = startLater;
   }

   /**
    * Collapses the progress view and forgets any deferred start, so a later menu rebuild does not
    * show stale progress.
    */
   private void hideRefreshItem()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      progressStarted = false;
   }

   /**
    * Rebuilds the seek area from the service. The bar is looked up again each time, since onStop
    * drops it. When the service holds this playlist it is enabled with the duration as max, the
    * position and times are set, polling starts while playing, and the drag listener is attached.
    * Otherwise it is disabled, the times read "0:00", the title reads no_track and the list is
    * redrawn.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);
            // Without a loaded track the bar stays enabled at 0 and the times keep their previous
            // text.
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               // Force setting the title when it is missing or shows "No track"
               if (trackTitleView == null
                     || statusText == null
                     || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               String time;
               int pos = audioService.getCurrentPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  time = TimeFormatter.format(pos);
               }
               else
               {
                  seekBar.setProgress(0);
                  time = "0:00";
               }
               setCurrentTime(time);
               int duration = audioService.getDuration();
               // A duration of -1 means unknown, so the total time shows "0:00".
               setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if (audioService.isPlaying())
               {
                  // Update the seekbar position, but only if playing
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                  new SeekBar.OnSeekBarChangeListener()
                  {
                     @Override
                     public final void onProgressChanged(SeekBar s, int progress, boolean fromUser)
                     {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                           if (isPlayingThisPlaylist())
                           {
                              audioService.seekTo(progress);
                           }
                           setCurrentTime(formatTime(progress));
                        }
                     }

                     @Override
                     public final void onStartTrackingTouch(SeekBar s)
                     {
                     }

                     @Override
                     public final void onStopTrackingTouch(SeekBar s)
                     {
                     }
                  });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         hideTrackTime();
         RecyclerView.Adapter adapt = trackList.getAdapter();
         if (adapt != null)
         {
            adapt.notifyDataSetChanged();
         }
      }
   }

   /**
    * The intent carries only the file name; the playlist itself is handed over through
    * setCurrentPlaylist just before the service starts.
    */
   private void savePlaylist()
   {
      Intent i = new Intent(
            "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.action.SAVE",
            null, this, Audio590864_PlaylistManager.class);
      i.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME",
            "Audio590864_playlist.json");
      Audio590864_PlaylistManager.setCurrentPlaylist(playlist);
      startService(i);
   }

   // Stops the blinking and leaves the current time visible
   void hideTrackTime()
   {
      // Does nothing before the time view has been looked up, since there is nothing to restore.
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Row taps with a negative index are ignored; others start that track through playTrack.
    */
   @Override
   public final void onItemClick(int trackIndex)
   {
      if (trackIndex < 0)
      {
         return;
      }
      playTrack(trackIndex);
      buildEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the row menu. Each entry's group selects the action in onContextItemSelected and its
    * item id carries the row position: 6 info, 1 ringtone (only with a phone), 2 notification, 3
    * alarm, 4 share. An invalid position adds nothing, and a null item gets a generic header and
    * no info entry.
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
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneMenuEnabled && hasCellularPhone())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio590864_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Class names of the parent screens, read from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request code 50 is the return from the write-settings screen. If writing is now allowed and a
    * ringtone request is pending, the storage permission step continues; otherwise the request is
    * dropped. The superclass always sees the result.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // The permission was granted, so continue
            if (permissionRequestCode != -1 && pendingTrackIndex != -1)
            {
               requestSetRingtonePermission(permissionRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Play hands this screen's playlist to the service and starts its current index, or 0 without a
    * playlist. Pause and stop go straight to the service. Previous and next go to the service only
    * when it plays this playlist, and otherwise just move the local highlight. Shuffle toggles,
    * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Handing the playlist over first makes play act on this screen's list even if the
               // service held another.
               audioService.setPlaylist(playlist);
               audioService.errorCount = 0;
               Intent i = new Intent(audioService.getPlayAction(), null, this,
                     audioService.getClass());
               i.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX",
                     playlist != null ? playlist.getCurrentIndex() : 0);
               i.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
               startService(i);
               buildEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlayingThisPlaylist())
            {
               startService(new Intent(audioService.getPreviousAction(), null, this,
                     audioService.getClass()));
            }
            else if (playlist != null)
            {
               // Shift the highlight in the list
               playlist.previous();
               RecyclerView.Adapter adapt = trackList.getAdapter();
               if (adapt != null)
               {
                  adapt.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingThisPlaylist())
            {
               startService(new Intent(audioService.getNextAction(), null, this,
                     audioService.getClass()));
            }
            else if (playlist != null)
            {
               // Shift the highlight in the list
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapt = trackList.getAdapter();
               if (adapt != null)
               {
                  adapt.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycle through the repeat modes
            switch (getRepeatMode())
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Row-menu choices carry the row position as item id. Groups 1 to 3 need write-settings, then
    * storage permission, before the sound is set. Group 6 opens the progress dialog whose prepare
    * step starts the info fetch, and 4 shares the item. Groups 11 to 19 download, cancel, play,
    * pause, stop, rewind or delete through the cache or audio service.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      Intent cacheIntent;
      int id = item.getItemId();
      // Items from onCreateItemContextMenu carry the track position as id; an id of -1 goes to the base
      // class.
      if (id != -1)
      {
         int groupId = item.getGroupId();
         switch (groupId)
         {
            case 6:
            {
               if (playlist != null)
               {
                  AudioItem ai = playlist.getItem(id);
                  if (ai != null)
                  {
                     ai.type.isLiveStream();
                     // The item is stored before showDialog because onPrepareDialog reads
                     // pendingItem to choose the fetch.
                     pendingItem = ai;
                     showDialog(DIALOG_GETTING_INFO);
                  }
               }
               return true;
            }
            case 1:
            {
               if (ringtoneMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestSetRingtonePermission(1, id);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, id);
                  }
                  return true;
               }
               // A disabled entry breaks out of the switch and is still reported as handled by the
               // final return.
               break;
            }
            case 2:
            {
               if (notificationMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestSetRingtonePermission(2, id);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, id);
                  }
                  return true;
               }
               break;
            }
            case 3:
            {
               if (alarmMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestSetRingtonePermission(3, id);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, id);
                  }
                  return true;
               }
               break;
            }
            case 4:
            {
               if (shareMenuEnabled)
               {
                  Intent intent = null;
                  int errorId = 0;
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(id);
                     if (audioItem != null)
                     {
                        String desc = describeItem(audioItem);
                        // An empty description falls back to "listening to" with the app name.
                        if (desc.length() == 0)
                        {
                           desc = getString(R.string.listening_to,
                                 AppNames.getName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, desc);
                     }
                     else
                     {
                        errorId = R.string.error_could_not_get_selected_item;
                     }
                  }
                  else
                  {
                     errorId = R.string.error_no_playlist;
                  }
                  if (errorId != 0)
                  {
                     Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null)
                  {
                     startActivity(intent);
                     return true;
                  }
               }
               break;
            }
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem ai = playlist.getItem(id);
                  if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                  {
                     // Each PendingIntent gets its own request code from RequestCodes.next, so the
                     // load intent and the play intent are not merged into one PendingIntent.
                     int requestCode = RequestCodes.next();
                     Playlist p = playlist;
                     String title = ai.title;
                     // Download the file and play it when it is ready
                     Intent startIntent = new Intent(
                           "com.zenmetro.laguindonesiatimur.audio.action.PLAY",
                           null, this, AudioService.class);
                     startIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX", id);
                     startIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
                     if (p != null)
                     {
                        startIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYLIST_ID",
                              p.id);
                     }
                     startIntent.putExtra(
                           "com.zenmetro.laguindonesiatimur.extra.PLAYLIST_MANAGER_PREFIX",
                           Audio590864_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty())
                     {
                        startIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.TITLE", title);
                     }
                     // The play request carries a PendingIntent that reloads the saved playlist
                     // file, along with the playlist id and the manager's action prefix.
                     Intent loadIntent = Audio590864_PlaylistManager.createLoadIntent(this,
                           "Audio590864_playlist.json");
                     startIntent.putExtra(
                           "com.zenmetro.laguindonesiatimur.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent pi = PendingIntent.getService(this, requestCode,
                           startIntent, 0);
                     if (pi != null)
                     {
                        // A connected cache service is asked directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the play PendingIntent starts the service.
                        if (cacheService != null)
                        {
                           cacheService.download(ai.url, false, true, pi);
                        }
                        else
                        {
                           cacheIntent = new Intent(
                                 "com.zenmetro.laguindonesiatimur.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI",
                                 ai.url);
                           cacheIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY",
                                 true);
                           cacheIntent.putExtra(
                                 "com.zenmetro.laguindonesiatimur.extra.AUTOPLAY_INTENT", pi);
                           startService(cacheIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                     }
                  }
               }
               return true;
            }
            case 12:
            {
               if (playlist != null)
               {
                  AudioItem ai = playlist.getItem(id);
                  // Download-only follows the same checks as group 11 but sends AUTOPLAY false and
                  // no play intent.
                  if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.downloadFile(ai.url);
                     }
                     else
                     {
                        cacheIntent = new Intent(
                              "com.zenmetro.laguindonesiatimur.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI",
                              ai.url);
                        cacheIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY",
                              false);
                        startService(cacheIntent);
                     }
                  }
               }
               return true;
            }
            case 13:
            {
               if (playlist != null && cacheService != null)
               {
                  AudioItem ai = playlist.getItem(id);
                  if (ai != null)
                  {
                     cacheService.cancel(ai.url);
                  }
               }
               return true;
            }
            case 14:
            case 15:
            {
               playTrack(id);
               buildEventName();
               getActivityTitleForAnalytics();
               return true;
            }
            case 16:
            {
               // Pause and stop act only when the row is the current track of the service's
               // playlist, so a menu opened on another row does nothing.
               if (audioService != null && playlist != null
                     && playlist.matches(audioService.getPlaylist())
                     && playlist.isCurrentIndex(id))
               {
                  audioService.errorCount = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
               }
               return true;
            }
            case 17:
            {
               if (audioService != null && playlist != null
                     && playlist.matches(audioService.getPlaylist())
                     && playlist.isCurrentIndex(id))
               {
                  audioService.errorCount = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
               }
               return true;
            }
            case 18:
            {
               if (audioService != null && playlist != null)
               {
                  boolean changed = false;
                  // For the current track the service seeks to 0 and the cached progress is reset.
                  // For any other row only the cached progress is reset, and only when a cache
                  // service is connected.
                  if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id))
                  {
                     // Reset the track to start at the beginning
                     audioService.errorCount = 0;
                     audioService.setAutoResume(false);
                     audioService.seekTo(0);
                     if (cacheService != null)
                     {
                        cacheService.setProgress(playlist.getTrackUrl(id), 0);
                     }
                     changed = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getTrackUrl(id), 0);
                     changed = true;
                  }
                  if (changed)
                  {
                     RecyclerView.Adapter adapt = trackList.getAdapter();
                     if (adapt != null)
                     {
                        adapt.notifyDataSetChanged();
                     }
                  }
               }
               return true;
            }
            case 19:
            {
               if (playlist != null)
               {
                  AudioItem ai = playlist.getItem(id);
                  if (ai != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.delete(ai.url);
                     }
                     else
                     {
                        cacheIntent = new Intent(
                              "com.zenmetro.laguindonesiatimur.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI",
                              ai.url);
                        startService(cacheIntent);
                     }
                  }
               }
               return true;
            }
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Order: inflate the controls stub and wire the buttons, set up the list, restore state from
    * the bundle, take autoplay from the intent on a fresh start only, then load or build the
    * playlist unless the manager is already busy, and finally ads, rotation and colours.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio590864_activity_title);
      ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
      if (vs != null)
      {
         vs.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root with the id from its own layout; onToolbarSwatchReady
         // later looks up R.id.music_controls as a LinearLayout.
         vs.setInflatedId(ViewStub.NO_ID);
         if (vs.inflate() == null)
         {
            vs.setVisibility(View.GONE);
         }
      }
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }
      // Prepare for list control
      trackList = (RecyclerView) findViewById(R.id.recycler);
      trackList.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(layoutManager);
      if (appNameId == -1)
      {
         appNameId = AppNames.getDefaultId(this);
      }
      boolean showingInfo;
      if (savedInstanceState != null)
      {
         // A fetch that was still pending when the state was saved also counts as showing info,
         // which shortens the playlist cache age below.
         showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingInfo;
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            showingInfo = true;
         }
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         // Restore the refresh item state
         progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         showingInfo = false;
      }
      // Process the Intent used to bring the user here; after a re-creation its autoplay was done
      Intent intent = getIntent();
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      pendingRefresh = false;
      // If the manager is idle, an expandable playlist is loaded from the JSON file, with the
      // answer arriving as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A non-expandable one is built
      // from the resource arrays here and shown at once.
      if (!Audio590864_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio590864_track_types,
               R.array.Audio590864_track_files);
         if (playlistExpandable)
         {
            // Load the saved playlist
            needRefreshAction = true;
            // The max age drops to 0 when a track info dialog was showing or being fetched.
            long maxAge = !showingTrackInfo && !showingInfo
                  ? Audio590864_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L;
            Intent i = new Intent(
                  "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.action.LOAD",
                  null, this, Audio590864_PlaylistManager.class);
            i.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME",
                  "Audio590864_playlist.json");
            i.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  maxAge);
            startService(i);
         }
         else
         {
            // No refresh action for non-expandable playlists
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio590864/playlist_1030161_748712_590864";
            Playlist.PlaylistBuilder loaded = builder.fromResources(this,
                  R.array.Audio590864_track_files,
                  R.array.Audio590864_track_titles,
                  R.array.Audio590864_track_descriptions,
                  R.array.Audio590864_track_types);
            loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
            loaded.shuffleMode = getPlaylistMode();
            loaded.repeatMode = getRepeatMode();
            loaded.id = getClass().getName();
            playlist = loaded.build();
            refreshAdapter();
         }
      }
      else
      {
         // The manager is already working. A fresh start recomputes the flags the bundle would
         // have carried, and an expand in progress shows the refresh progress.
         if (savedInstanceState == null)
         {
            playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                  R.array.Audio590864_track_types,
                  R.array.Audio590864_track_files);
         }
         if (Audio590864_PlaylistManager.isExpanding(this))
         {
            showRefreshItem();
         }
      }
      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd();
      Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
      if (disp != null)
      {
         displayRotation = disp.getRotation();
      }
      // Pick up the theme colors
      applyThemeColors(-1);
   }

   /**
    * DIALOG_TRACK_INFO inflates a view kept in trackInfoView for onPrepareDialog and
    * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. DIALOG_GETTING_INFO is an
    * indeterminate progress dialog whose cancel stops the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(DialogInterface d, int which)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(DialogInterface d)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
         case DIALOG_GETTING_INFO:
         {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface d)
               {
                  // Cancelling removes the dialog only when a task was running, so the next
                  // showDialog builds a fresh one.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_INFO);
                  }
               }
            });
            return dialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Share is kept as an always-visible action with its icon, or removed. The refresh item is kept
    * only for expandable playlists, and a deferred progress start is replayed now that the item
    * exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareActionEnabled)
      {
         MenuItem mi = menu.findItem(R.id.share);
         if (mi != null)
         {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (mi != null)
            {
               mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               mi.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressStarted)
         {
            showRefreshItem();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd();
   }

   /**
    * Cancelling the info task stops its result from arriving after the activity is gone; the
    * service reference is dropped as well.
    */
   @Override
   protected void onDestroy()
   {
      // Cancel any running info task
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Repeat entries need a playlist and otherwise pass to the superclass. The shuffle entries
    * apply their mode but report unhandled, so the superclass also sees them. Share describes what
    * the service is playing, or else the current list item, with the app-name text as fallback.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
         {
            // The list position is saved before re-expanding so the rebuilt list can scroll back
            // to it.
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.share:
         {
            String desc = "";
            // A now-playing text equal to no_track is not shared. For a remote item the url is
            // appended to whatever text there is.
            if (audioService != null && audioService.hasTrack())
            {
               // Share whatever is currently playing
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0
                     && !nowPlaying.equals(getString(R.string.no_track)))
               {
                  desc = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote())
               {
                  if (desc.length() > 0)
                  {
                     desc += " ";
                  }
                  desc += currentItem.url;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               desc = describeItem(playlist.getCurrentItem());
            }
            String text = desc.length() == 0
                  ? getString(R.string.listening_to, AppNames.getName(this, appNameId))
                  : desc;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass()));
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }
      if (!handled)
      {
         return super.onOptionsItemSelected(item);
      }
      return true;
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Remember where the user was
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * For the info dialog, each optional section (artist, album, year, stream, description) shows
    * its heading, line and text only when its text is non-empty, and an empty title shows
    * track_has_no_title. For the progress dialog it picks the fetch: a live stream's stream info,
    * an asset's embedded tags, or a remote file's tags.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
               tv.setText(trackTitle != null && trackTitle.length() > 0
                     ? trackTitle
                     : getString(R.string.track_has_no_title));
            }
            View hv = trackInfoView.findViewById(R.id.artist_heading);
            View lv = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0)
            {
               if (hv != null)
               {
                  hv.setVisibility(View.VISIBLE);
               }
               if (lv != null)
               {
                  lv.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (hv != null)
               {
                  hv.setVisibility(View.GONE);
               }
               if (lv != null)
               {
                  lv.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }
            hv = trackInfoView.findViewById(R.id.album_heading);
            lv = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0)
            {
               if (hv != null)
               {
                  hv.setVisibility(View.VISIBLE);
               }
               if (lv != null)
               {
                  lv.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (hv != null)
               {
                  hv.setVisibility(View.GONE);
               }
               if (lv != null)
               {
                  lv.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }
            hv = trackInfoView.findViewById(R.id.year_heading);
            lv = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0)
            {
               if (hv != null)
               {
                  hv.setVisibility(View.VISIBLE);
               }
               if (lv != null)
               {
                  lv.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackYear);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (hv != null)
               {
                  hv.setVisibility(View.GONE);
               }
               if (lv != null)
               {
                  lv.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }
            hv = trackInfoView.findViewById(R.id.shoutcast_heading);
            lv = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0)
            {
               if (hv != null)
               {
                  hv.setVisibility(View.VISIBLE);
               }
               if (lv != null)
               {
                  lv.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (hv != null)
               {
                  hv.setVisibility(View.GONE);
               }
               if (lv != null)
               {
                  lv.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }
            hv = trackInfoView.findViewById(R.id.description_heading);
            lv = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0)
            {
               if (hv != null)
               {
                  hv.setVisibility(View.VISIBLE);
               }
               if (lv != null)
               {
                  lv.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackDescription);
                  tv.setVisibility(View.VISIBLE);
                  // Restore the saved scroll position
                  final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (sv != null)
                  {
                     // The scroll is posted so it runs after the dialog has laid out its text; it
                     // is restored only when a description is shown.
                     sv.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           sv.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            }
            else
            {
               if (hv != null)
               {
                  hv.setVisibility(View.GONE);
               }
               if (lv != null)
               {
                  lv.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }
            return;
         }
      }
      else if (id == DIALOG_GETTING_INFO)
      {
         final AudioItem item = pendingItem;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               // A live stream whose url equals lastBadUrl shows the dialog with an empty stream
               // result at once, without a fetch.
               if (isNewTrackUrl(item.url))
               {
                  // Get the stream info asynchronously
                  pendingItem = item;
                  ShoutcastInfoTask.Listener listener = new Audio590864_ShoutcastListener(this, item);
                  ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                  infoTask = task;
                  task.execute(new String[]{item.url});
                  return;
               }
               showTrackInfo(item, PlaylistResult.empty());
               return;
            }
            pendingItem = item;
            DialogListener listener = new Audio590864_TrackInfoListener(this, item);
            if (item.isAsset())
            {
               AssetInfoTask task = new AssetInfoTask(listener);
               infoTask = task;
               try
               {
                  String url = item.url;
                  String folder = playlist.folder;
                  // The asset path is the playlist folder joined with the url, for example "audio"
                  // and "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the url as it
                  // is.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException ex)
               {
                  ex.printStackTrace();
                  infoTask = null;
                  pendingItem = null;
                  if (handler != null)
                  {
                     handler.post(new Audio590864_EmptyTrackInfoRunnable(this, item));
                  }
                  return;
               }
            }
            RemoteInfoTask task = new RemoteInfoTask(listener);
            infoTask = task;
            task.execute(new String[]{item.url});
            return;
         }
         // Reached with no pending item, for example after the item was cleared; a runnable
         // reporting the error is posted instead.
         if (handler != null)
         {
            handler.post(new Audio590864_TrackInfoErrorRunnable(this));
         }
      }
   }

   /**
    * Checks the shuffle and repeat radio entries that match the stored modes each time the menu is
    * shown, with OFF as the repeat default.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem mi = menu.findItem(R.id.shuffle_mode);
      if (mi != null)
      {
         SubMenu sub = mi.getSubMenu();
         if (sub != null)
         {
            MenuItem checked = sub.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on);
            if (checked != null)
            {
               checked.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu sub = repeatItem.getSubMenu();
         if (sub != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int setId = R.id.repeat_mode_off;
            switch (mode)
            {
               case ONE_TRACK:
                  setId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  setId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checked = sub.findItem(setId);
            if (checked != null)
            {
               checked.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1 to 3 are those sent by requestSetRingtonePermission. An empty or denied result does
    * nothing, and other codes go to the superclass. The pending request is cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
   {
      switch (requestCode)
      {
         case 1:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // The banner reloads on restart only for expandable playlists.
      if (playlistExpandable)
      {
         AdHelper.reloadBanner();
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Every key written here is read back in onCreate. The dialog scroll is captured only while the
    * info dialog is showing, so onCreate otherwise restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null)
         {
            trackInfoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
      // Save the refresh item state
      outState.putBoolean("StartProgressWhenActionReady", progressStarted);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds once with the START action and registers the three receivers, each only if not already
    * registered. updateSeekBar then resets the controls until the connection callback fills them
    * in.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // Bind to the media service
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent playIntent = new Intent("com.zenmetro.laguindonesiatimur.audio.action.START",
               null, this, AudioService.class);
         playIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
         bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
               "com.zenmetro.laguindonesiatimur.broadcast.STATE_CHANGED");
         filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.POSITION_CHANGED");
         filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.TRACK_CHANGED");
         filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
               "com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.zenmetro.laguindonesiatimur.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
               "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction(
               "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction(
               "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction(
               "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction(
               "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // The playlist is saved only if the manager is not already saving or expanding.
      if (playlistExpandable
            && !Audio590864_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }
      // Cancelling the sync task stops it before the UI it redraws goes out of view.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Unbinding clears both flags so the next onStart binds again.
      if (bindRequested)
      {
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }
      // Stop listening for broadcasts
      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // The cached views are dropped so they are looked up again on the next start.
      trackTitleView = null;
      seekBar = null;
      hideRefreshItem();
   }

   /**
    * A background of -1 leaves the controls bar unchanged; the foreground colour is always passed
    * to applyThemeColors, where -1 means use the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int bgColor, int fgColor)
   {
      if (bgColor != -1)
      {
         toolbarColor = bgColor;
         LinearLayout mcView = (LinearLayout) findViewById(R.id.music_controls);
         if (mcView != null)
         {
            mcView.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(fgColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Base-class hook that supplies this screen's layout.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }
}
