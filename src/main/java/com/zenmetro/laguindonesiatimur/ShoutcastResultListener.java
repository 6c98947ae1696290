package com.zenmetro.laguindonesiatimur;

/**
 * Passes ShoutcastInfoTask results for one audio item back to the activity.
 */
final class ShoutcastResultListener implements ShoutcastInfoTask.Listener {
	private final Audio590904 audioActivity;
	private final AudioItem audioItem;

	ShoutcastResultListener(Audio590904 audioActivity, AudioItem audioItem) {
		this.audioActivity = audioActivity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult playlistResult) {
		audioActivity.updateTrackInfoWithPlaylistResult(audioItem, playlistResult);
	}

	@Override
	public final void onError(String url, int downloadStatus) {
		// Only these two download statuses keep the stream's url on the activity; every other
		// error is ignored.
		if (downloadStatus == -3 || downloadStatus == -1) {
			audioActivity.lastBadUrl = url;
		}
	}
}
