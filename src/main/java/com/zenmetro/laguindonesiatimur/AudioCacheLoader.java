/*
 * Requests run one at a time on the IntentService's worker thread, while onDestroy runs on the
 * main thread, so the stop flag is how a stop reaches a read already under way.
 */
package com.zenmetro.laguindonesiatimur;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's internal files and registers its map with
 * AudioCacheService.putCacheMap, then replies LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the
 * service was stopped meanwhile. Every reply names the file and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST_LOADED = "com.zenmetro.laguindonesiatimur.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.zenmetro.laguindonesiatimur.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_CANCELLED = "com.zenmetro.laguindonesiatimur.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.zenmetro.laguindonesiatimur.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Volatile so the worker thread sees the value onDestroy writes on the main thread.
	 */
	private volatile boolean stopped;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// A request without the flag is echoed as false.
		reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		try {
			AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(filename));
			// Checked after the read, so a stop during a slow read drops the map instead of
			// registering it.
			if (stopped) {
				reply.setAction(BROADCAST_CANCELLED);
			}
			else {
				AudioCacheService.putCacheMap(filename, map);
				reply.setAction(BROADCAST_LOADED);
			}
		} catch (FileNotFoundException e) {
			reply.setAction(BROADCAST_FILE_NOT_FOUND);
		} catch (IOException e) {
			reply.setAction(BROADCAST_ERROR);
		}
		// Local broadcasts reach only receivers inside this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
