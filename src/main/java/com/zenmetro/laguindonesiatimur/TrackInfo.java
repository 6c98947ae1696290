package com.zenmetro.laguindonesiatimur;

import android.media.MediaMetadataRetriever;

/**
 * A file's artist, album and year, as its tags give them; a missing one is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags of the retriever's data source; null when it has none of the three. */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (artist == null && album == null && year == null)
			return null;
		return new TrackInfo(artist, album, year);
	}
}
