package com.zenmetro.laguindonesiatimur;

final class Audio590864$16 implements ShoutcastInfoTask.Listener {
	final Audio590864 this$0;
	final AudioItem val$item;

	Audio590864$16(Audio590864 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the url; other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this$0.lastBadUrl = url;
				break;
		}
	}
}
