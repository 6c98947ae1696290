package com.zenmetro.laguindonesiatimur;

import android.app.PendingIntent;

import com.zenmetro.laguindonesiatimur.CacheItem.CacheState;

/**
 * What the screens ask of the download cache: marks on a tracked file, and downloads and deletes.
 */
public interface AudioCacheApi {

	void setProgress(String fromUri, int progress);

	void setStatus(String fromUri, CacheState status);

	void setSaved(String fromUri, boolean saved);

	boolean downloadFile(String fromUri);

	boolean delete(String fromUri);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
