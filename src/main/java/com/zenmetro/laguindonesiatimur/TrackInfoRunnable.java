package com.zenmetro.laguindonesiatimur;

/**
 * Shows the track-info dialog with only the item's title and description; the other fields stay
 * empty.
 */
final class TrackInfoRunnable implements Runnable {
	private final Audio590904 audioActivity;
	private final AudioItem audioItem;

	TrackInfoRunnable(Audio590904 audioActivity, AudioItem audioItem) {
		this.audioActivity = audioActivity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog(3);
		audioActivity.clearPendingTrackInfo();
		// The scroll offset is reset before the fields are set, whereas TrackInfoDialogListener
		// resets it after.
		audioActivity.resetTrackInfoScroll();
		audioActivity.trackInfoTitle = audioItem.title;
		audioActivity.trackInfoArtist = "";
		audioActivity.trackInfoAlbum = "";
		audioActivity.trackInfoYear = "";
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = audioItem.description;
		audioActivity.setTrackInfoDefaultsIfNoData();
		audioActivity.showingTrackInfo = true;
		
		// Show track info dialog
		audioActivity.showDialog(2);
	}
}
