package com.zenmetro.laguindonesiatimur;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's server. Its body holds,
 * comma-separated: current listeners, online status, peak, maximum, unique listeners, bitrate and
 * the song title (which may itself hold commas), e.g. "12,1,40,100,9,128,Artist - Song".
 * When the page can't be had (error -1) or isn't a status page (error -3) the listener gets the
 * error, then PlaylistResult.empty().
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, PlaylistResult> {

	interface Listener {
		void onResult(PlaylistResult result);

		void onError(String url, int code);
	}

	private static final int TIMEOUT_MS = 15000;

	private final Listener listener;
	private String url;
	private int error;

	ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected PlaylistResult doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			page = read(new URL(new URL(url), "/7.html"));
		} catch (IOException e) {
			error = -1;
			return PlaylistResult.empty();
		}
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start >= 0 && end > start) {
			String[] fields = page.substring(start + 6, end).split(",", 7);
			if (fields.length == 7) {
				try {
					return new PlaylistResult(Integer.parseInt(fields[0].trim()),
							Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
							Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
							Integer.parseInt(fields[5].trim()), fields[6].trim());
				} catch (NumberFormatException e) {
					// not a status page
				}
			}
		}
		error = -3;
		return PlaylistResult.empty();
	}

	@Override
	protected void onPostExecute(PlaylistResult result) {
		if (error != 0)
			listener.onError(url, error);
		listener.onResult(result);
	}

	private static String read(URL page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		// Shoutcast servers send the stream itself, not the page, to clients that aren't browsers.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
