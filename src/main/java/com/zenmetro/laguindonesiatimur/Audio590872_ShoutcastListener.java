package com.zenmetro.laguindonesiatimur;

/**
 * Only error codes -3 and -1 keep the stream's url on the owner; any other code is ignored.
 */
final class Audio590872_ShoutcastListener implements ShoutcastInfoTask.Listener {
    final Audio590872 owner;
    final AudioItem item;

    Audio590872_ShoutcastListener(Audio590872 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audio590872.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadUrl = url;
        }

    }
}
