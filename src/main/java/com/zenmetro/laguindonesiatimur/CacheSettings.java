package com.zenmetro.laguindonesiatimur;

import android.os.Environment;

/**
 * Switches for the download cache, read without a Context.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** Cached files live on external storage, so they can be written and read only while it is mounted. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued files download by themselves whenever there is storage to hold them. */
	public static boolean isAutoDownloadEnabled() {
		return isStorageAvailable();
	}
}
