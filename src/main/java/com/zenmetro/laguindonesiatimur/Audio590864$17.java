package com.zenmetro.laguindonesiatimur;

final class Audio590864$17 implements DialogListener {
	final Audio590864 this$0;
	final AudioItem val$item;

	Audio590864$17(Audio590864 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.hideTrackTime();
		this$0.trackTitle = val$item.title;
		if (null != trackInfo) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.savePlaybackState();
		this$0.showingTrackInfo = true;
		this$0.refreshAdapter();
		this$0.showDialog(2);
	}
}
