package com.zenmetro.laguindonesiatimur;

final class Audio590864_ShoutcastListener implements ShoutcastInfoTask.Listener {
	final Audio590864 activity;
	final AudioItem item;

	Audio590864_ShoutcastListener(Audio590864 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the url; other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadUrl = url;
				break;
		}
	}
}
