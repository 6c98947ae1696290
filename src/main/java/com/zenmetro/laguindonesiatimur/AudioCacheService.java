/*
 * Keeps the in-memory audio cache map for the current cache file, starts the downloader, loader,
 * saver and updater services with intents, and reacts to their local broadcasts. Callers reach it
 * through onStartCommand actions or, when bound, through the AudioCacheApi methods. Those paths
 * end in download(), loadFile(), startSave() or setDownloadedInCache(). The four receivers then
 * update cacheMap, the pending-download set and the activeDownloads counter, and re-broadcast the
 * results under this service's own action names. Maps are shared through a static registry keyed
 * by cache filename, which startSave and switchTo fill. onCreate must run first, because every
 * send method and receiver depends on localBroadcaster and the notification channel it sets up.
 */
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zenmetro.laguindonesiatimur.AudioFileDeleteTask.AudioFileDeleteCallback;
import com.zenmetro.laguindonesiatimur.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Handles the saver's results only for the filename in savingFilename, so a late result for an
	 * earlier save is dropped. Every accepted result clears savingFilename, which lets startSave
	 * start a new save of that same filename. A non-empty nextFilename is then loaded once and
	 * cleared.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFilename))
					return;

				sendCancelled(filename);
				// Without this reset, startSave would keep refusing this filename, because it
				// skips any filename equal to savingFilename.
				savingFilename = "";

				if (nextFilename != null && nextFilename.length() > 0) {
					loadFile(nextFilename);
					nextFilename = "";
				}
			}

			else if (SAVER_BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFilename))
					return;

				sendError();
				savingFilename = "";

				if (nextFilename != null && nextFilename.length() > 0) {
					loadFile(nextFilename);
					nextFilename = "";
				}
			}

			else if (SAVER_BROADCAST_SAVED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFilename))
					return;

				// Only a successful save moves lastSavedMillis, so after a cancelled or failed
				// save hasChanged() still reports true and the next saveIfChanged retries.
				lastSavedMillis = System.currentTimeMillis();

				sendSaved(filename);
				savingFilename = "";

				if (nextFilename != null && nextFilename.length() > 0) {
					loadFile(nextFilename);
					nextFilename = "";
				}
			}
		}
	}

	/**
	 * Tells apart two kinds of load. Merge loads come from load() with EXTRA_MERGE_AND_DELETE set
	 * and never touch loadingFilename. Plain loads come from loadFile() and are accepted only for
	 * the filename they were started for.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(loadingFilename))
					return;

				sendCancelled(filename);
				loadingFilename = "";
			}

			else if (LOADER_BROADCAST_ERROR.equals(action)) {
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from a merge load are dropped, and loadingFilename is left alone because
				// a plain load may still be running.
				if (mergeAndDelete)
					return;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(loadingFilename))
					return;

				sendError();
				loadingFilename = "";
			}

			else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					// A merge file that is not found is recorded in preferences, so load() will
					// not ask the loader for it again.
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename == null || !filename.equals(loadingFilename))
					return;

				sendError();
				loadingFilename = "";
			}

			else if (LOADER_BROADCAST_LOADED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() <= 0)
					return;

				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					// mergeAndDelete returns false for the current filename or for a name with no
					// registered map; in either case no LOADED broadcast is sent.
					if (mergeAndDelete(filename)) {
						lastChangeMillis = System.currentTimeMillis();
						sendLoaded(filename);
					}
					return;
				}

				// A plain load is applied only if it is still for currentFilename; a load that
				// finishes after the current file has changed is ignored.
				if (!filename.equals(currentFilename))
					return;

				// loadingFilename is still this filename here. If switchTo finds no registered map
				// and calls loadFile(filename), that call matches loadingFilename and returns, so
				// no second load is started.
				switchTo(filename, true);

				if (filename.equals(nextFilename)) nextFilename = "";

				lastChangeMillis = System.currentTimeMillis();
				sendLoaded(filename);

				// Cleared last, after the map switch and the broadcast, so that loadFile calls
				// made during switchTo are deduplicated against this load.
				loadingFilename = "";
			}
		}
	}

	/**
	 * Downloader broadcasts carry the cache filename that the download was started for. Downloads
	 * for currentFilename are always handled. Downloads started for another cache file are handled
	 * only when the current map tracks their URI. A finished download for another file is also
	 * passed to the updater, to be written into that file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// check filename to avoid notifying for downloads for files that are not current
			boolean ignore = false;
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// If filename from intent == current, not ignore!
			if (filename == null || !filename.equals(currentFilename))
				ignore = true;

			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				// Only handle downloads for the current cache file or for URIs tracked by the current map
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				// For a non-current cache file, an untracked URI is skipped entirely, so no
				// pending entry or counter change is made for it.
				if (ignore && !cacheMap.isTracked(fromUri))
					return;

				final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

				cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);

				// Marks the URI as pending, so that its later DOWNLOADED, CANCELLED or ERROR
				// broadcast decrements activeDownloads; the set ignores duplicates.
				addPending(fromUri);

				sendDownloading(fromUri, toPath);
				return;
			}

			else if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!ignore || cacheMap.isTracked(fromUri)) {

					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

					cacheMap.setSaved(fromUri, true);
					cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

					// Run the autoplay intent now that the file is available.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// The autoplay PendingIntent travels with the download intent and comes back
					// in this broadcast. It is sent only after the map records the file as saved.
					// A PendingIntent that has already been cancelled is skipped without error.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// for download notifications
					boolean wasPendingOrActive = !ignore || isPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					sendDownloaded(fromUri, toPath);

					// Non-current downloads that were never pending leave the counter untouched,
					// so activeDownloads matches only the downloads that raised it.
					if (wasPendingOrActive)
						decrementActiveDownloads();
				}

				// This can run even after the branch above. Take a URI tracked by the current map
				// whose download was started for cache file "a" while "b" is current: the current
				// map is updated, and the updater is also asked to record it in "a".
				if (ignore) {
					// Record the download in the cache file it was started for
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					setDownloadedInCache(filename, fromUri, toPath, intent);
				}

				return;
			}

			else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				// Only update download notification if the url is already viewed, and downloading, or pending download for URLs not viewed
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (ignore && !cacheMap.isTracked(fromUri))
					return;

				final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
				final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
				final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

				// Show only the file name part of the path
				String displayName = "";
				if (toPath != null) {
					int separator = toPath.lastIndexOf('/');
					if (separator < 0)
						separator = toPath.lastIndexOf('\\');
					displayName = (separator >= 0) ? toPath.substring(separator + 1) : toPath;
				}
				// Reuses the single lazily built builder, so each progress update replaces the
				// text and progress bar of the same notification rather than building a new one.
				Notification notification = getNotificationBuilder()
						.setContentText(displayName)
						.setProgress((int)total, (int)progress, false)
						.build();
				// This is the same id that download() passes to startForeground, so progress
				// updates the foreground notification itself.
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}

			else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (ignore && !cacheMap.isTracked(fromUri))
					return;

				cacheMap.setStatus(fromUri, CacheState.CANCELLED);

				// Only current or pending downloads lower the counter. The URI is removed first,
				// and the set is dropped once it is empty.
				if (!ignore || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					decrementActiveDownloads();
				}

				return;
			}

			else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (ignore && !cacheMap.isTracked(fromUri))
					return;

				cacheMap.setStatus(fromUri, CacheState.ERROR);

				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// A message from the downloader is forwarded with the URI; otherwise the generic
				// error broadcast carries an empty file.
				if (errorMessage != null && errorMessage.length() > 0) {
					sendError(fromUri, errorMessage);
				}
				else {
					sendError();
				}

				if (!ignore || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					decrementActiveDownloads();
				}

				return;
			}
		}

	}

	/**
	 * Receives the updater's replies to setDownloadedInCache requests, keyed by EXTRA_KEY. Only a
	 * URI still in pendingDownloads affects the set and activeDownloads, so a reply for a download
	 * that was already counted down changes nothing twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (UPDATER_BROADCAST_SAVED.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				final String toPath = intent.getStringExtra(EXTRA_PATH);

				// Run the autoplay intent now that the file is available.
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				// The updater's reply carries the extras copied from the original download intent,
				// so the autoplay request can still fire here.
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
				}

				// The URI is not pending, so the result is still broadcast but the counter is left
				// as it is.
				if (!isPending(fromUri)) {
					sendDownloaded(fromUri, toPath);

					return;
				}

				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				sendDownloaded(fromUri, toPath);

				decrementActiveDownloads();
			}

			else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!isPending(fromUri))
					return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				decrementActiveDownloads();
			}

			else if (UPDATER_BROADCAST_ERROR.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!isPending(fromUri))
					return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				decrementActiveDownloads();
			}
		}
	}

	/**
	 * The public extras and actions are used by callers that build intents for this service. The
	 * private ones must match, string for string, the names used by the downloader, loader, saver
	 * and updater services.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.zenmetro.laguindonesiatimur.extra.ERROR_MESSAGE";

	public static final String EXTRA_FILENAME = "com.zenmetro.laguindonesiatimur.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.zenmetro.laguindonesiatimur.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.zenmetro.laguindonesiatimur.extra.ONLY_IF_CHANGED";

	public static final String EXTRA_FROM_URI = "com.zenmetro.laguindonesiatimur.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.zenmetro.laguindonesiatimur.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.zenmetro.laguindonesiatimur.extra.AUTOPLAY_INTENT";

	private static final String EXTRA_FILE = "com.zenmetro.laguindonesiatimur.extra.FILE";
	private static final String EXTRA_STATUS = "com.zenmetro.laguindonesiatimur.extra.STATUS";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zenmetro.laguindonesiatimur.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.zenmetro.laguindonesiatimur.extra.KEY";
	private static final String EXTRA_PATH = "com.zenmetro.laguindonesiatimur.extra.PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.zenmetro.laguindonesiatimur.extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP = "com.zenmetro.laguindonesiatimur.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenmetro.laguindonesiatimur.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.zenmetro.laguindonesiatimur.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.zenmetro.laguindonesiatimur.extra.TOTAL_BYTES";

	/**
	 * Outgoing broadcasts that clients of this service listen for through LocalBroadcastManager.
	 */
	private static final String BROADCAST_DOWNLOADING = "com.zenmetro.laguindonesiatimur.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.zenmetro.laguindonesiatimur.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.zenmetro.laguindonesiatimur.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.zenmetro.laguindonesiatimur.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_SAVED = "com.zenmetro.laguindonesiatimur.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_LOADED = "com.zenmetro.laguindonesiatimur.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_DELETED = "com.zenmetro.laguindonesiatimur.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_STATUS_CHANGE = "com.zenmetro.laguindonesiatimur.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.zenmetro.laguindonesiatimur.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String ACTION_LOAD_CACHE = "com.zenmetro.laguindonesiatimur.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.zenmetro.laguindonesiatimur.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = "com.zenmetro.laguindonesiatimur.AudioCache.action.SET_ITEM";

	public static final String ACTION_DOWNLOAD = "com.zenmetro.laguindonesiatimur.AudioCache.action.DOWNLOAD";
	public static final String EXTRA_OVERWRITE = "com.zenmetro.laguindonesiatimur.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.zenmetro.laguindonesiatimur.extra.AUTOPLAY";

	public static final String ACTION_START = "com.zenmetro.laguindonesiatimur.AudioCache.action.START";

	public static final String ACTION_DELETE = "com.zenmetro.laguindonesiatimur.AudioCache.action.DELETE";

	/**
	 * Incoming broadcast and action names that belong to the worker services; the receivers below
	 * filter on these.
	 */
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.zenmetro.laguindonesiatimur.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.zenmetro.laguindonesiatimur.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.zenmetro.laguindonesiatimur.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.zenmetro.laguindonesiatimur.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.zenmetro.laguindonesiatimur.FileDownloader.broadcast.ERROR";
	private static final String DOWNLOADER_ACTION_CANCEL = "com.zenmetro.laguindonesiatimur.FileDownloader.action.CANCEL";

	private static final String SAVER_BROADCAST_SAVED = "com.zenmetro.laguindonesiatimur.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.zenmetro.laguindonesiatimur.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.zenmetro.laguindonesiatimur.AudioCacheSaver.broadcast.ERROR";

	private static final String LOADER_BROADCAST_LOADED = "com.zenmetro.laguindonesiatimur.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.zenmetro.laguindonesiatimur.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED = "com.zenmetro.laguindonesiatimur.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.zenmetro.laguindonesiatimur.AudioCacheLoader.broadcast.ERROR";

	private static final String UPDATER_BROADCAST_SAVED = "com.zenmetro.laguindonesiatimur.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = "com.zenmetro.laguindonesiatimur.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = "com.zenmetro.laguindonesiatimur.AudioCacheUpdater.broadcast.ERROR";
	private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.zenmetro.laguindonesiatimur.AudioCacheUpdater.action.SET_DOWNLOADED";

	/**
	 * Notification channel id, created in onCreate on API 26 and later and used by the download
	 * notification builder.
	 */
	private static final String CHANNEL_AUDIO = "audio_cache";
	private static final String TAG = "AudioCacheService";
	/**
	 * Prefixed to a cache filename to form the preference key, in the preferences file named TAG,
	 * that marks the file as not found.
	 */
	private static final String PREF_KEY_NOT_FOUND = "notfound_";

	/**
	 * Name under which cacheMap is registered and saved; empty until setCurrentFilename or a load
	 * picks a file.
	 */
	private String currentFilename = "";
	private String nextFilename = "";
	/**
	 * Both are null until onCreate registers the receivers and sets them to "". They are used to
	 * drop duplicate loads and saves and stale results.
	 */
	private String loadingFilename;
	private String savingFilename;

	// Shared between instances
	@Nullable
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * An empty filename is ignored and a null map removes the entry, so putCacheMap(name, null)
	 * unregisters that name.
	 */
	public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null)
			return;

		if (cacheMap == null) {
			cacheMaps.remove(filename);
			return;
		}

		cacheMaps.put(filename, cacheMap);
	}

	/**
	 * Returns null for an empty name, an unknown name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCacheMap(final String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null)
			return null;

		return cacheMaps.get(filename);
	}

	/**
	 * Assigned in onCreate; every send method and receiver registration needs it.
	 */
	LocalBroadcastManager localBroadcaster;

	/**
	 * Turns a file-deletion result reported by the map into a DELETED broadcast or an error
	 * broadcast carrying the path.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
		@Override
		public void onFileDeleted(String fromUri, String path, boolean deleted) {
			if (deleted) {
				sendDeleted(fromUri, path);
				return;
			}
			sendError(fromUri, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Set to null in onDestroy, which is why each public accessor checks for null before
	 * delegating.
	 */
	@Nullable
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	// Records the change and broadcasts the new status
	private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheState status) {
			lastChangeMillis = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, fromUri);
			localBroadcaster.sendBroadcast(intent);
			// The STATUS_CHANGE broadcast is sent before the optional in-process listener is
			// called.
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Both start at 0, so hasChanged() stays false and nothing is saved until the status listener
	 * records a change.
	 */
	private long lastChangeMillis;
	private long lastSavedMillis;

	@Nullable
	private NotificationManager notificationManager;
	@Nullable
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Raised once for each download() call that reaches startForeground, and lowered by each
	 * terminal broadcast for a current or pending URI. When it reaches zero the foreground
	 * notification is removed.
	 */
	private int activeDownloads;

	// For removing pending downloading notifications after saved
	// (Does not need to be saved and restored.)
	@Nullable
	private Set<String> pendingDownloads;

	private AudioCacheStatusListener listener;

	@Nullable
	private FileDownloaderReceiver downloaderReceiver;
	@Nullable
	private AudioCacheSaverReceiver saverReceiver;
	@Nullable
	private AudioCacheLoaderReceiver loaderReceiver;
	@Nullable
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * The error broadcast carries an empty EXTRA_FILE and no message.
	 */
	void sendError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcaster.sendBroadcast(intent);
	}

	void sendError(final String file, final String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		localBroadcaster.sendBroadcast(intent);
	}

	void sendDownloaded(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	void sendLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	void sendSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	void sendDeleted(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive this service instance wrapped in ServiceBinder and call the
		// AudioCacheApi methods on it directly.
		return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Request onRebind() for later binds
		return true;
	}

	/**
	 * Sets up the broadcaster and the channel before anything can post a notification. It then
	 * attaches the status listener to the map and registers each of the four receivers once.
	 * loadingFilename and savingFilename are reset to "" when their receivers are registered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_AUDIO, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map equal to AudioCacheMap.EMPTY is replaced with a fresh map before statusListener is
		// attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter downloads = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			downloads.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			downloads.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			downloads.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			downloads.addAction(DOWNLOADER_BROADCAST_ERROR);
			downloads.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcaster.registerReceiver(downloaderReceiver, downloads);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saver = new IntentFilter(SAVER_BROADCAST_SAVED);
			saver.addAction(SAVER_BROADCAST_CANCELLED);
			saver.addAction(SAVER_BROADCAST_ERROR);
			saver.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, saver);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loader = new IntentFilter(LOADER_BROADCAST_LOADED);
			loader.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			loader.addAction(LOADER_BROADCAST_CANCELLED);
			loader.addAction(LOADER_BROADCAST_ERROR);
			loader.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, loader);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updater = new IntentFilter(UPDATER_BROADCAST_SAVED);
			updater.addAction(UPDATER_BROADCAST_CANCELLED);
			updater.addAction(UPDATER_BROADCAST_ERROR);
			updater.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcaster.registerReceiver(updaterReceiver, updater);
			}
		}
	}

	/**
	 * Unregisters the receivers and clears savingFilename before calling saveIfChanged, so
	 * startSave is not blocked by an earlier save; the saver's reply then goes unseen by this
	 * instance. The save has to come before cacheMap is set to null, because startSave returns
	 * early on a null map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}


		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.listener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		// This is called if service is running and
		// the user swipes the app away
		// from the recent list.
		super.onTaskRemoved(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY is returned, so the system does not restart the service with a null
		// intent after killing it.
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// Nothing to do here
		}

		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no filename in the intent, the current filename is used. If both are empty,
			// startSave returns without saving.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (onlyIfChanged) {
				// With EXTRA_ONLY_IF_CHANGED set, nothing is saved unless a status change is newer
				// than the last successful save.
				if (hasChanged())
					saveFile(filename);
			}
			else
				saveFile(filename);
		}

		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);
		}

		else if (action.equals(ACTION_SET_ITEM)) {
			// Nothing to do here
		}

		else if (action.equals(ACTION_DOWNLOAD)) {
			final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromURI, overwrite, autoplay, autoplayIntent);
		}

		else if (action.equals(ACTION_DELETE)) {
			final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			delete(fromURI);
		}

		return START_NOT_STICKY;
	}

	/**
	 * A map already registered under filename becomes current. Its listeners are rebound, and with
	 * mergeAndDelete the previous current map is merged into it. With no registered map, a fresh
	 * empty map is registered and a load of the file is started to fill it. currentFilename is
	 * updated last in both cases.
	 */
	private void switchTo(final String filename, boolean mergeAndDelete) {
		AudioCacheMap audioCacheMap = getCacheMap(filename);
		if (audioCacheMap == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		}
		else {
			audioCacheMap.listener = mapListener;
			audioCacheMap.statusListener = statusListener;
			if (mergeAndDelete && cacheMap != null && audioCacheMap != cacheMap) {
				// The merge runs only for two different maps, so switching to a file whose
				// registered map is already current merges nothing.
				audioCacheMap.merge(cacheMap);
			}
			cacheMap = audioCacheMap;
		}
		currentFilename = filename;
	}

	private void saveFile(String filename) {
		startSave(filename, cacheMap);
	}

	// Merges the named cache into the current one and deletes its saved file
	private boolean mergeAndDelete(final String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
			return false;
		}

		AudioCacheMap audioCacheMap = getCacheMap(filename);
		if (audioCacheMap == null)
			return false;

		if (audioCacheMap != null) {
			audioCacheMap.listener = mapListener;
			audioCacheMap.statusListener = statusListener;
			if (audioCacheMap != cacheMap && cacheMap != null)
				audioCacheMap.merge(cacheMap);
			cacheMap = audioCacheMap;
			putCacheMap(currentFilename, cacheMap);
		}

		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// cache files are kept.
		File file = getFileStreamPath(filename);
		final String mapPath = file.getAbsolutePath();
		if (file.exists()) {
			AudioFileDeleteCallback audioFileDeleteCallback = new AudioFileDeleteCallback() {
				@Override
				public void onDeleted(final boolean wasDeleted) {
					// The result is not used
				}
			};
			new AudioFileDeleteTask(audioFileDeleteCallback).execute(mapPath);
		}

		markNotFound(AudioCacheService.this, filename);

		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null)
				cacheMaps.remove(filename);
		}

		return true;
	}

	/**
	 * Built once with the channel, title and icon and then reused. Each caller sets its own
	 * content text and progress before calling build().
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_AUDIO)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download);

			notificationBuilder
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * These read-only queries fall back to false, "" or CacheItem.empty() while cacheMap is null.
	 */
	public boolean isTracked(String uri) {
		return cacheMap != null ? cacheMap.isTracked(uri) : false;
	}

	public boolean isCached(String uri) {
		return cacheMap != null ? cacheMap.isCached(uri) : false;
	}

	public String getCachedPath(String uri) {
		return cacheMap != null ? cacheMap.getCachedPath(uri) : "";
	}

	public CacheItem getItem(String uri) {
		return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
	}

	// Loads the named cache file to be merged into the current one
	public void load(String filename) {
		// A filename marked as not found, or the one already current, is skipped. An empty name is
		// ignored.
		if (filename.length() > 0) {

			if (isNotFound(AudioCacheService.this, filename))
				return;

			if (filename.equals(currentFilename))
				return; // Already loaded
		}
		else
			return; // EMPTY;

		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(intent);
	}

	/**
	 * A request for the filename already being loaded is ignored, so repeated calls start at most
	 * one loader run at a time for it. A matching nextFilename is cleared because this call serves
	 * it.
	 */
	final void loadFile(final String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
			return;

		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(nextFilename))
			nextFilename = "";
	}

	/**
	 * Example: with current "" the map in use is merged into the one registered for "b" by
	 * switchTo(b, true). With current "a", "a" is registered and saved first, then switchTo(b,
	 * false) replaces the map without merging. With no map, only the switch runs.
	 */
	public void setCurrentFilename(final String filename) {
		if (filename.length() <= 0)
			return;

		if (cacheMap != null) {
			if (filename.equals(currentFilename))
				return;
			if (currentFilename == null || currentFilename.length() <= 0) {
				switchTo(filename, true);
				return;
			}
			putCacheMap(currentFilename, cacheMap);
			saveFile(currentFilename);
		}
		switchTo(filename, false);
	}

	void sendCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * The map is registered under filename before the saver starts, since the saver intent carries
	 * only the filename. Equal to savingFilename means a save of that file is already running, so
	 * the call returns.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename))
			return; // EMPTY;

		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		putCacheMap(filename, cacheMap);
		intent.putExtra(EXTRA_FILENAME, filename);
		savingFilename = filename;
		// startForegroundService is used, so the saver can start even while the app is in the
		// background on API 26 and later.
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}

	private boolean hasChanged() {
		return lastChangeMillis > lastSavedMillis;
	}

	private void saveIfChanged() {
		if (hasChanged()) {
			final long pauseTime = System.currentTimeMillis();
			startSave(currentFilename, cacheMap);
		}
	}

	/**
	 * Clamped at zero, so a duplicate terminal broadcast cannot push the count negative. Reaching
	 * zero saves pending changes and removes the foreground notification.
	 */
	private void decrementActiveDownloads() {
		// Remove the service from the foreground if there are
		// no more active downloads.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();

			stopForeground(true);
		}
	}

	// Asks the updater to record a download in a cache file that is not the current one
	private void setDownloadedInCache(final String audioCacheFilename, final String key, final String path, final Intent extras) {
		if (audioCacheFilename == null || audioCacheFilename.isEmpty())
			return;
		if (key == null || key.isEmpty())
			return;
		if (path == null || path.isEmpty())
			return;

		Intent update = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
		if (extras != null)
			update.putExtras(extras.getExtras());
		update.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
		update.putExtra(EXTRA_KEY, key);
		update.putExtra(EXTRA_PATH, path);
		ContextCompat.startForegroundService(AudioCacheService.this, update);
	}

	/**
	 * The flag is written with apply(), so the write to disk happens in the background, and later
	 * reads through the same SharedPreferences see it at once.
	 */
	private static void markNotFound(Context context, final String filename) {
		if (filename == null || filename.length() <= 0)
			return;

		final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putBoolean(PREF_KEY_NOT_FOUND + filename, true);
		editor.apply();
	}

	private static boolean isNotFound(Context context, final String filename) {
		if (filename.length() <= 0)
			return false;

		final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs == null)
			return false;

		return prefs.getBoolean(PREF_KEY_NOT_FOUND + filename, false);
	}

	/**
	 * ArraySet keeps the usually small set compact; adding a URI that is already present changes
	 * nothing.
	 */
	private void addPending(String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * These AudioCacheApi setters do nothing while cacheMap is null.
	 */
	@Override
	public void setProgress(String fromUri, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(fromUri, progress);
	}

	@Override
	public void setStatus(String fromUri, CacheState status) {
		if (cacheMap != null)
			cacheMap.setStatus(fromUri, status);
	}

	@Override
	public void setSaved(String fromUri, boolean saved) {
		if (cacheMap != null)
			cacheMap.setSaved(fromUri, saved);
	}

	/**
	 * Broadcasts that a download has started.
	 */
	void sendDownloading(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	final boolean isPending(final String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	@Override
	public boolean downloadFile(final String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries can be cancelled. The downloader's CANCELLED broadcast
	 * then updates the status and the counter in FileDownloaderReceiver.
	 */
	public void cancel(final String fromUri) {
		if (cacheMap == null)
			return;
		if (fromUri == null || fromUri.length() <= 0)
			return;

		CacheState status = cacheMap.getStatus(fromUri);
		if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING)
			return;

		Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
		cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
		cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
		startService(cancelIntent);
	}

	/**
	 * Returns false when the URI is not cached, storage is unavailable or there is no map.
	 * Otherwise it returns true at once, while the actual deletion finishes later in the callback.
	 */
	@Override
	public boolean delete(final String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || ! CacheSettings.isStorageAvailable() || ! cacheMap.isCached(fromUri))
			return false;

		final String path = cacheMap.getCachedPath(fromUri);
		// A cached entry with an empty path is reported as handled, and the map is left unchanged.
		if (path == null || path.length() <= 0) {
			return true;
		}

		// The file is deleted in the background; the callback updates the map.
		File file = new File(path);
		// When the file is already gone, the entry is reset to not saved and READY straight away,
		// without a background task or a DELETED broadcast.
		if (!file.exists()) {
			cacheMap.setSaved(fromUri, false);
			cacheMap.setStatus(fromUri, CacheState.READY);
			return true;
		}
		AudioFileDeleteCallback audioFileDeleteCallback = new AudioFileDeleteCallback() {
			@Override
			public void onDeleted(final boolean wasDeleted) {
				if (wasDeleted) {
					cacheMap.setSaved(fromUri, false);
					cacheMap.setStatus(fromUri, CacheState.READY);
					sendDeleted(fromUri, path);
				}
				else {
					sendError(fromUri, getString(R.string.unable_to_delete_file, path));
				}
			}
		};
		new AudioFileDeleteTask(audioFileDeleteCallback).execute(path);

		return true;
	}

	/**
	 * Returns true for a URI that is already pending, without queuing it again, so activeDownloads
	 * is never raised twice for one URI. A cached file that still exists on disk is reported with
	 * ALREADY_IN_CACHE unless overwrite is set. Otherwise it queues a new download.
	 */
	@Override
	public boolean download(
			final String fromUri,
			final boolean overwrite,
			final boolean autoplay,
			final PendingIntent autoplayIntent) {
		if (isPending(fromUri))
			return true;

		if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
			return false;

		if (! overwrite && cacheMap.isCached(fromUri)) {
			final String toPath = cacheMap.getCachedPath(fromUri);
			if (new File(toPath).exists()) {
				cacheMap.setStatus(fromUri, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, toPath);
				localBroadcaster.sendBroadcast(intent);
				return true;
			}
		}

		if (! CacheSettings.isStorageAvailable())
			return false;

		Notification downloadingNotification = getNotificationBuilder().setContentText("")
				.build();
		// The counter is raised before going into the foreground. Each of these must be balanced
		// by a terminal broadcast, or the notification stays up.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, downloadingNotification);

		cacheMap.setStatus(fromUri, CacheState.QUEUED);

		// mkdirs makes sure the cache directory exists before the downloader writes into it; if
		// the directory already exists this does nothing.
		new File(cacheMap.getCacheDir()).mkdirs();

		// The new path is stored in the map first, so the getCachedPath call below and the
		// receivers see the same target path.
		final String toPath = cacheMap.getNewPath(fromUri);
		cacheMap.setPath(fromUri, toPath);

		Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
		downloader.putExtra(EXTRA_FROM_URI, fromUri);
		downloader.putExtra(EXTRA_TO_PATH, cacheMap.getCachedPath(fromUri));
		downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
		// Tags the download with the cache file current at this moment; FileDownloaderReceiver
		// uses this tag to tell a finished download for another cache file from one for the
		// current file.
		downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
		downloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

		if (autoplayIntent != null)
			downloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

		downloader.putExtra(EXTRA_OVERWRITE, false);
		final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		// Asks the downloader to reject text/html responses, so an HTML error page is not saved as
		// an audio file.
		unacceptableMimeTypes.add("text/html");
		downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

		startService(downloader);

		// Marked pending once the downloader has been asked to start, so a second download() call
		// for the same URI returns early.
		addPending(fromUri);

		return true;
	}
}
