package com.zenmetro.laguindonesiatimur;

/**
 * One audio file tracked by an AudioCacheMap: where its downloaded copy is, whether that copy is
 * kept for offline play, its download or playback state and the playback position kept for it.
 */
public class CacheItem {

	/** Download states, and the playback states the screens mark on a file. */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** Path of the downloaded copy; "" while there is none. */
	public String fileName = "";
	public boolean saved;
	public CacheState state = CacheState.NONE;
	/** Playback position in milliseconds. */
	public int progress;

	/** An item for a file that is not tracked. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.saved = saved;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
