package com.zenmetro.laguindonesiatimur;

/**
 * Gets the result of an asset or remote file lookup on the main thread; null when the file has
 * no artist, album or year, or can't be read.
 */
interface DialogListener {
	void onTrackInfo(TrackInfo trackInfo);
}
