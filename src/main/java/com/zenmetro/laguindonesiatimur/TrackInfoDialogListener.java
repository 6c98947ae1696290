/*
 * Copies one track-info lookup result for a single audio item into the activity's track-info
 * fields, taking the title and description from the item itself, then shows dialog 2.
 */
package com.zenmetro.laguindonesiatimur;

final class TrackInfoDialogListener implements DialogListener {
	private final Audio590904 audioActivity;
	private final AudioItem audioItem;

	TrackInfoDialogListener(Audio590904 audioActivity, AudioItem audioItem) {
		this.audioActivity = audioActivity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed and the pending lookup cleared before the fields are replaced.
		audioActivity.removeDialog(3);
		audioActivity.clearPendingTrackInfo();
		
		audioActivity.trackInfoTitle = audioItem.title;
		
		// A null result blanks artist, album and year, so values from an earlier item are never
		// left on screen.
		if (trackInfo != null) {
			audioActivity.trackInfoArtist = trackInfo.artist;
			audioActivity.trackInfoAlbum = trackInfo.album;
			audioActivity.trackInfoYear = trackInfo.year;
		} else {
			audioActivity.trackInfoArtist = "";
			audioActivity.trackInfoAlbum = "";
			audioActivity.trackInfoYear = "";
		}
		
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = audioItem.description;
		
		// Runs only after all six fields are written, so it sees this item's values rather than
		// stale ones.
		audioActivity.setTrackInfoDefaultsIfNoData();
		audioActivity.showingTrackInfo = true;
		audioActivity.resetTrackInfoScroll();
		
		// Show track info dialog
		audioActivity.showDialog(2);
	}
}
