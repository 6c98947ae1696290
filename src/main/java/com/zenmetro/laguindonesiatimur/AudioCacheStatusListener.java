package com.zenmetro.laguindonesiatimur;

import com.zenmetro.laguindonesiatimur.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap each time the state of one of its files changes.
 */
public interface AudioCacheStatusListener {
	void onStatusChanged(String fromUri, CacheState status);
}
