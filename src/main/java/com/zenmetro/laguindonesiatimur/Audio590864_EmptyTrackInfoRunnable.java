package com.zenmetro.laguindonesiatimur;

final class Audio590864_EmptyTrackInfoRunnable implements Runnable {
	final Audio590864 activity;
	final AudioItem item;

	Audio590864_EmptyTrackInfoRunnable(Audio590864 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio590864.DIALOG_GETTING_INFO);
		activity.hideTrackTime();
		activity.refreshAdapter();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.savePlaybackState();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio590864.DIALOG_TRACK_INFO);
	}
}
