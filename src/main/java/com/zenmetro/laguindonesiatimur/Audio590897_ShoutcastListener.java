package com.zenmetro.laguindonesiatimur;

/**
 * Only error codes -3 and -1 keep the stream's url on the owner; any other code is ignored.
 */
final class Audio590897_ShoutcastListener implements ShoutcastInfoTask.Listener {
    final Audio590897 owner;
    final AudioItem item;

    Audio590897_ShoutcastListener(Audio590897 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audio590897.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadUrl = url;
        }

    }
}
