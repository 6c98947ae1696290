package com.zenmetro.laguindonesiatimur;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmetro.laguindonesiatimur.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs in the foreground and records a finished download in a cache file that is not the current
 * one: KEY is marked downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, or in
 * that file's map read from disk, and the file is written. Replies SAVED, ERROR, or CANCELLED when
 * the downloaded file is gone or the service was stopped; every reply echoes the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String ACTION_SET_DOWNLOADED = "com.zenmetro.laguindonesiatimur.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_SAVED = "com.zenmetro.laguindonesiatimur.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.zenmetro.laguindonesiatimur.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.zenmetro.laguindonesiatimur.AudioCacheUpdater.broadcast.ERROR";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zenmetro.laguindonesiatimur.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.zenmetro.laguindonesiatimur.extra.KEY";
	private static final String EXTRA_PATH = "com.zenmetro.laguindonesiatimur.extra.PATH";

	private volatile boolean stopped;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;

		final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(EXTRA_KEY);
		final String path = intent.getStringExtra(EXTRA_PATH);
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);

		if (stopped || !new File(path).exists()) {
			reply.setAction(BROADCAST_CANCELLED);
		}
		else {
			File file = getFileStreamPath(filename);
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.readFrom(file);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				map.setPath(key, path);
				map.setSaved(key, true);
				map.setStatus(key, CacheState.DOWNLOADED);
				map.writeTo(file);
				reply.setAction(BROADCAST_SAVED);
			} catch (IOException e) {
				reply.setAction(BROADCAST_ERROR);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
