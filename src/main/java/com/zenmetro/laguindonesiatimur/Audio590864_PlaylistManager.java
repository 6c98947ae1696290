/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome as a local broadcast. A load reads a file through a loader and may reject
 * it as stale; an expand rebuilds the current playlist from string-array resources and can save
 * the result; a save writes the current playlist to a file. The static current playlist is the
 * hand-off between these steps. Every status change is also committed to private shared
 * preferences, so other components can ask whether work is under way. Cancel is handled on the
 * main thread in onStartCommand, which flags the running loader or expander, sets a flag the
 * worker checks after loading and before expanding, and stops the service.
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

public class Audio590864_PlaylistManager extends IntentService {
	
    private static final String ACTION_PREFIX = "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = "com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager.broadcast.";
	
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	public static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
    private static final String EXTRA_PREFIX = "com.zenmetro.laguindonesiatimur.PlaylistManager.extra.";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * 86,400,000 ms, used only when a load intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
	 * loader or expander the worker thread last created.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist outlives each service instance and is the source for later expand
	 * and save requests.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a cancel request and never cleared in this instance, so every later load or
	 * expand in the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value last written to preferences; broadcasts read it to report the outcome, so
	 * the status must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio590864_PlaylistManager() {
		super("Audio590864_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(Audio590864_PlaylistManager.ACTION_LOAD, null, context, Audio590864_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so this load accepts a file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only on a fresh, successful read, with status FRESH; every other path
	 * returns null after setting STALE, CANCELLED_LOADING, ERROR_LOADING or NOT_FOUND, which the
	 * caller forwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A positive max age rejects both old files and timestamps in the future
					// (negative age). With the default limit, a file written 25 hours ago has age
					// 90,000,000 ms and is STALE.
					if (0 < maxAgeMillisecs && (0 > age || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// The file is read fully only after the age check has passed.
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// A stopped or failed load returns null, as a cancelled load or an error loading.
				setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing playlist or empty filename at once with ERROR_SAVING and an ERROR
		// broadcast.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the shared loader, together with the SAVING status, is what keeps onDestroy
		// from cancelling this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == playlistLoader)
			return;
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// The preference file name must match the one in readStatus, or the static queries see
		// UNKNOWN.
		SharedPreferences prefs = getSharedPreferences("com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so a status query made right after this call
				// already sees the new value.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers set the failure status first.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper activity) {
		return PlaylistStatus.EXPANDING == readStatus(activity);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		final PlaylistStatus status = readStatus(activity);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		final PlaylistStatus status = readStatus(activity);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS_KEY)) {
			// The stored text must be the name of a PlaylistStatus constant, because valueOf
			// throws on any other value.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every branch broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// don't cancel playlist saving
		if (PlaylistStatus.SAVING != status && null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled even while a save is in progress.
		if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the 24-hour default applies.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel that arrived while loading overrides a successful read, so no
				// PLAYLIST_LOADED is sent for it.
				if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != playlist) {
					if (null != playlist) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored as the current playlist only on success, so a failed load keeps
						// the previous one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works from the playlist left by the last load or expand; if there is
				// none, the request fails with ERROR_EXPANDING and no playlist id.
				final Playlist expandedPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				if (null != expandedPlaylist) {
					playlistId = expandedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs both the save flag and a filename that is not
					// empty.
					final boolean filenameValid = !"".equals(filename);
					boolean saving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					saving = saving && filenameValid;
					// Checked before any resources are read, so a cancel received earlier skips
					// the whole expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);
						return;
					}
					else if (null != expandedPlaylist) {
						Resources res = getResources();
						if (null != res) {
							playlistExpander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.name);
							if (null != playlistExpander) {
								String[] fileList = res.getStringArray(filesResId);
								String[] titleList = res.getStringArray(titlesResId);
								String[] descriptionList = res.getStringArray(descriptionsResId);
								String[] trackTypeList = res.getStringArray(trackTypesResId);
								// The new playlist keeps the id, name, folder, category and source
								// URL of the current one and gets its tracks from the four string
								// arrays, which are read with resource ids that default to 0 when
								// absent.
								Playlist.PlaylistExpander builder = playlistExpander;
								builder.folder = expandedPlaylist.folder;
								builder.category = expandedPlaylist.category;
								builder.sourceUrl = expandedPlaylist.sourceUrl;
								builder.folder = expandedPlaylist.folder;
								playlist = builder
										.addTracks(fileList, titleList, descriptionList, trackTypeList)
										.build();
							}
						}
					}

					// A cancel during building discards the built playlist.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// The audio service is told before the broadcast goes out, and the
						// broadcast before any save, so a failing save never hides a successful
						// expand.
						AudioService.onPlaylistExpanded(playlist);
						
						if (null != playlist) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saving) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist is current.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at the time this request is handled, which may be the
				// result of an earlier expand.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; the cancel already took effect in onStartCommand when the
				// intent arrived.
				return;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel can stop work the
			// worker thread is doing now instead of waiting behind it.
			if (Audio590864_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Stops the service; onDestroy then cancels the loader or expander unless a save
				// is in progress, and the cancel intent is still queued for the worker.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
