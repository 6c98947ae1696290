package com.zenmetro.laguindonesiatimur;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Runs in the foreground and writes the map registered under FILENAME to that file in the app's
 * internal files. Replies SAVED, ERROR, or CANCELLED when there is no such map or the service was
 * stopped meanwhile; every reply names the file.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST_SAVED = "com.zenmetro.laguindonesiatimur.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.zenmetro.laguindonesiatimur.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.zenmetro.laguindonesiatimur.AudioCacheSaver.broadcast.ERROR";

	private volatile boolean stopped;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification the saver and the updater show while they write, on AudioCacheService's channel. */
	static Notification savingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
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
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null || stopped) {
			reply.setAction(BROADCAST_CANCELLED);
		}
		else {
			try {
				map.writeTo(getFileStreamPath(filename));
				reply.setAction(BROADCAST_SAVED);
			} catch (IOException e) {
				reply.setAction(BROADCAST_ERROR);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
