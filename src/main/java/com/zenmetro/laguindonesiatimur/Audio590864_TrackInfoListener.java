package com.zenmetro.laguindonesiatimur;

final class Audio590864_TrackInfoListener implements DialogListener {
	final Audio590864 activity;
	final AudioItem item;

	Audio590864_TrackInfoListener(Audio590864 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(Audio590864.DIALOG_GETTING_INFO);
		activity.hideTrackTime();
		activity.trackTitle = item.title;
		if (null != trackInfo) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.savePlaybackState();
		activity.showingTrackInfo = true;
		activity.refreshAdapter();
		activity.showDialog(Audio590864.DIALOG_TRACK_INFO);
	}
}
