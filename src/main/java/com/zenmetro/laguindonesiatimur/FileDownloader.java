/*
 * Takes download and cancel requests, saves each answer body to a file and reports each outcome as
 * a local broadcast. onStartCommand records a cancel in the shared map on the main thread before
 * IntentService queues the intent. onHandleIntent then works through the queued intents one by one
 * on the worker thread. Each download checks that map and the stopped flag before connecting and
 * after every read. It streams into a sibling .part file, renames it onto the target only when
 * complete, and sends every reply through reply().
 */
package com.zenmetro.laguindonesiatimur;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. The answer is refused when its
 * content type is one of UNACCEPTABLE_MIME_TYPES, and a file already at TO_PATH is kept unless
 * OVERWRITE. Replies DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each echoing
 * AUDIO_CACHE_FILENAME. A CANCEL request stops the download of its URI started before it.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.zenmetro.laguindonesiatimur.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADING = "com.zenmetro.laguindonesiatimur.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.zenmetro.laguindonesiatimur.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "com.zenmetro.laguindonesiatimur.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.zenmetro.laguindonesiatimur.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.zenmetro.laguindonesiatimur.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zenmetro.laguindonesiatimur.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_ACCEPT_HEADER = "com.zenmetro.laguindonesiatimur.extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP = "com.zenmetro.laguindonesiatimur.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenmetro.laguindonesiatimur.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.zenmetro.laguindonesiatimur.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.zenmetro.laguindonesiatimur.extra.TOTAL_BYTES";

	/** PROGRESS is sent after each this many bytes, and at the end. */
	private static final int PROGRESS_STEP = 64 * 1024;
	private static final int TIMEOUT_MILLIS = 30000;

	/** The time of the latest cancel request for each URI. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();
	/**
	 * Set by onDestroy; a download still running on the worker then stops at its next check as if
	 * cancelled.
	 */
	private volatile boolean stopped;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Noted here, on the main thread, so the download running on the worker sees it at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel without TIMESTAMP takes the current time, so it stops every earlier-stamped
			// download of that URI.
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromUri != null)
				cancels.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		// Cancel intents are queued as well, which is why onHandleIntent has to skip them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	/**
	 * The latest cancel for the URI must be stamped at or after the request: requested at 1000, a
	 * cancel at 1500 stops it, while a new request at 2000 goes ahead. A request without TIMESTAMP
	 * counts as 0, so any recorded cancel for its URI stops it.
	 */
	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelled = cancels.get(fromUri);
		return stopped || (cancelled != null && cancelled >= timestamp);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;

		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final File target = new File(toPath);

		// Checked before connecting, so a request cancelled while queued never reaches the
		// network.
		if (isCancelled(fromUri, timestamp)) {
			send(BROADCAST_CANCELLED, intent);
			return;
		}
		// An existing target counts as downloaded, so the reply still carries the autoplay extras.
		if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			sendDownloaded(intent);
			return;
		}

		// Written beside the target and renamed when complete, so TO_PATH never holds a part.
		final File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			// A malformed address throws MalformedURLException, an IOException, so it ends as
			// ERROR like other failures.
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			// This sends the request; any status but 200, redirects included, is an error, e.g.
			// 404 reported as "HTTP 404".
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, getString(R.string.download_failed, fromUri, "HTTP " + code));
				return;
			}
			String type = connection.getContentType();
			if (type != null) {
				// Parameters and case are dropped before matching: "Audio/MPEG; charset=x" becomes
				// "audio/mpeg", so the refused list must hold lowercase bare types.
				type = type.split(";")[0].trim().toLowerCase(Locale.US);
				ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				if (refused != null && refused.contains(type)) {
					sendError(intent, getString(R.string.download_refused, fromUri, type));
					return;
				}
			}

			send(BROADCAST_DOWNLOADING, intent);
			// getContentLength gives -1 when the length is unknown, and that -1 is passed on as
			// TOTAL_BYTES.
			final long total = connection.getContentLength();
			long done = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long reported = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked after a read and before writing, so the chunk just read is dropped
					// on cancel.
					if (isCancelled(fromUri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// Reads can return less than the buffer, so progress is measured from the last
					// report rather than counted in reads.
					if (done - reported >= PROGRESS_STEP) {
						sendProgress(intent, done, total);
						reported = done;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				// Only the part file is removed; TO_PATH keeps whatever it held before.
				part.delete();
				send(BROADCAST_CANCELLED, intent);
				return;
			}
			// Reports the full count even when the last stretch was shorter than PROGRESS_STEP.
			sendProgress(intent, done, total);
			// The old file goes first because renameTo onto an existing file fails on some
			// platforms; a failed rename becomes an IOException, so ERROR.
			target.delete();
			if (!part.renameTo(target))
				throw new IOException(toPath);
			sendDownloaded(intent);
		} catch (IOException e) {
			part.delete();
			sendError(intent, getString(R.string.download_failed, fromUri, e.toString()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/** A reply naming the URI, the path and the cache file of the request. */
	private Intent reply(String action, Intent request) {
		Intent reply = new Intent(action);
		// An intent filter must list every category of an intent to match it, so receivers of
		// these replies need CATEGORY_DEFAULT.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		reply.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		reply.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return reply;
	}

	private void send(String action, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(action, request));
	}

	private void sendProgress(Intent request, long done, long total) {
		Intent reply = reply(BROADCAST_PROGRESS, request);
		reply.putExtra(EXTRA_PROGRESS_BYTES, done);
		reply.putExtra(EXTRA_TOTAL_BYTES, total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private void sendDownloaded(Intent request) {
		Intent reply = reply(BROADCAST_DOWNLOADED, request);
		// The autoplay flag and PendingIntent travel only with DOWNLOADED, so playback can start
		// once the file is in place.
		reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null)
			reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private void sendError(Intent request, String message) {
		Intent reply = reply(BROADCAST_ERROR, request);
		reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
