package com.zenmetro.laguindonesiatimur;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service. Screens bind to it with ACTION_START and start it with the actions its
 * getters return; it plays the current item of its playlist with a MediaPlayer, moves on by the
 * playlist's repeat and shuffle modes, and reports what it does in local broadcasts. While it has
 * a track it runs in the foreground with a notification that opens the screen that plays. The
 * playlist managers hand it each playlist they load or expand, from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * The state a player is in; Playlist keeps the last one a screen saw.
	 */
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String PREFIX = "com.zenmetro.laguindonesiatimur.";

	// Intent actions; ACTION_START is the one screens bind with
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	// Broadcast actions, all sent with CATEGORY_DEFAULT
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Intent and broadcast extras
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/** Set on the intent the notification opens a screen with. */
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final String CHANNEL_PLAYER = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	/** Failed tracks in a row that are skipped before playback stops. */
	static final int MAX_ERRORS = 5;

	/**
	 * The last playlist a manager loaded or expanded. When the service plays a playlist that
	 * matches it, the service takes this one in its place.
	 */
	static volatile Playlist updatedPlaylist;

	/** The service while it runs, so the hooks can hand it the playlist. */
	private static volatile AudioService running;

	static void onPlaylistLoaded(Playlist playlist) {
		updatedPlaylist = playlist;
		handOver();
	}

	static void onPlaylistExpanded(Playlist playlist) {
		updatedPlaylist = playlist;
		handOver();
	}

	/**
	 * The hooks run on the managers' threads; the service takes the playlist on its own thread.
	 */
	private static void handOver() {
		AudioService service = running;
		if (service != null) {
			service.handler.post(service.playlistTaker);
		}
	}

	/** Failed tracks in a row; a track that starts playing sets it back to 0. */
	int errorCount;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/** The item the player holds, which may no longer be the playlist's current one. */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private int playerType;

	/** When on, playing again the track the service last stopped starts where it stopped. */
	private boolean autoResume;
	private AudioItem stoppedItem;
	private int stoppedPosition;
	private int resumePosition;

	/** A play waiting for its playlist's manager to load the playlist. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private BroadcastReceiver managerReceiver;

	private Handler handler;
	private LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;

	private final Runnable playlistTaker = new Runnable() {
		@Override
		public void run() {
			// The service may have ended since the hook posted this.
			if (running == AudioService.this) {
				takeUpdatedPlaylist();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels are required from Android O.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_PLAYER,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(AudioService.this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				onPlayIntent(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null) {
					playlist.previous();
					startTrack();
				}
			} else if (ACTION_NEXT.equals(action)) {
				// Past the last track with repeat off, the track playing goes on.
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
					startTrack();
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = null;
		endPendingLoad();
		if (player != null) {
			player.release();
			player = null;
		}
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * A play that names a playlist the service does not hold asks that playlist's manager to load
	 * it, and plays once the manager hands it over.
	 */
	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		endPendingLoad();
		if (playlistId != null && loadIntent != null
				&& (playlist == null || playlist.size() == 0 || !playlistId.equals(playlist.id))) {
			waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
					intent.getStringExtra(EXTRA_TITLE), loadIntent);
			return;
		}
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		// The screens set their current index before asking, so the held item tells whether this
		// is the track the player has.
		if (item == null || AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
			if (item != null && state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	private void waitForPlaylist(String playlistId, int index, String managerPrefix, String title,
			PendingIntent loadIntent) {
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		if (managerPrefix != null) {
			// A manager that cannot load the playlist ends the wait.
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					sendError(nowPlayingText);
					stop();
				}
			};
			broadcaster.registerReceiver(managerReceiver, filter);
		}
		if (player != null) {
			player.reset();
		}
		currentItem = null;
		setNowPlayingText(title != null ? title : "");
		setState(PlaybackState.Preparing);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			sendError(nowPlayingText);
			stop();
		}
	}

	private void endPendingLoad() {
		pendingPlaylistId = null;
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/**
	 * A play waiting for this playlist starts now; a matching playlist being played is replaced,
	 * keeping the track that plays and the modes chosen.
	 */
	private void takeUpdatedPlaylist() {
		Playlist updated = updatedPlaylist;
		if (updated == null) {
			return;
		}
		if (pendingPlaylistId != null && pendingPlaylistId.equals(updated.id)) {
			int index = pendingTrackIndex;
			endPendingLoad();
			playlist = updated;
			if (playlist.isValidIndex(index)) {
				playlist.setCurrentIndex(index);
				startTrack();
			} else {
				stop();
			}
		} else if (updated != playlist && updated.matches(playlist)) {
			updated.repeatMode = playlist.repeatMode;
			updated.shuffleMode = playlist.shuffleMode;
			updated.setCurrentIndex(updated.indexOf(currentItem));
			playlist = updated;
		}
	}

	/**
	 * Loads the playlist's current item into the player; onPrepared starts it.
	 */
	private void startTrack() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			stop();
			return;
		}
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnSeekCompleteListener(this);
		} else {
			player.reset();
		}
		currentItem = item;
		resumePosition = autoResume && item.isSameTrack(stoppedItem) ? stoppedPosition : 0;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setNowPlayingText(!TextUtils.isEmpty(item.title) ? item.title : item.url);
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						player.setDataSource(afd);
					} else {
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					}
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (IOException e) {
			skipFailedTrack();
		}
	}

	/**
	 * Reports the failed track and moves on, until MAX_ERRORS tracks in a row have failed.
	 */
	private void skipFailedTrack() {
		errorCount++;
		sendError(nowPlayingText);
		player.reset();
		if (errorCount < MAX_ERRORS && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		errorCount = 0;
		if (resumePosition > 0) {
			mp.seekTo(resumePosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		skipFailedTrack();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		broadcast(intent);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		endPendingLoad();
		if (hasTrack()) {
			stoppedItem = currentItem;
			stoppedPosition = player.getCurrentPosition();
		}
		if (player != null) {
			player.reset();
		}
		nowPlayingText = "";
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * Broadcasts the state, and keeps the service in the foreground while it has a track.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void sendError(String title) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing_track, title));
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Shows the now-playing text; a tap opens the screen whose playlist plays (its id is the
	 * screen's class name).
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_PLAYER)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		if (playlist != null && playlist.id != null) {
			Intent screen = new Intent();
			screen.setClassName(this, playlist.id);
			screen.putExtra(EXTRA_FROM_NOTIFICATION, true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The track the player holds goes on; the playlist decides what plays next.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * A screen showing this playlist may start a track: the service is stopped, or paused on
	 * another playlist. Playback of this playlist, playing or paused, is not interrupted.
	 */
	public boolean isFreeFor(Playlist playlist) {
		return isStopped() || (isPaused() && !playlist.matches(getPlaylist()));
	}

	/**
	 * A prepared track is in the player, so position and duration are known.
	 */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * The track comes from a web address rather than the app's assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote() && state != PlaybackState.Stopped;
	}

	/**
	 * In milliseconds; -1 when no track is prepared.
	 */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; -1 when no track is prepared or it is a live stream.
	 */
	public int getDuration() {
		if (!hasTrack() || currentItem.type.isLiveStream()) {
			return -1;
		}
		return player.getDuration();
	}

	public void seekTo(int millisecs) {
		if (hasTrack()) {
			player.seekTo(millisecs);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}
}
