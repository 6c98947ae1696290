package com.zenmetro.laguindonesiatimur;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's artist, album and year from its URL; the listener gets null when it has
 * none or can't be read.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final DialogListener listener;

	RemoteInfoTask(DialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
