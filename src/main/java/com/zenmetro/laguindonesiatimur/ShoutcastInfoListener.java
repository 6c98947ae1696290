package com.zenmetro.laguindonesiatimur;

/**
 * Passes Shoutcast lookup results for one item to the activity that started the lookup.
 */
final class ShoutcastInfoListener implements ShoutcastInfoTask.Listener {

    ShoutcastInfoListener(Audio590913 activity, AudioItem item) {
        this.activity = activity;
        this.item     = item;
    }

    @Override
    public final void onResult(PlaylistResult playlistResult) {
        activity.showTrackInfo(item, playlistResult);
    }

    // Only error codes -3 and -1 keep the stream's url
    @Override
    public final void onError(String url, int code) {
        // A result code of 0, 1 or any other value leaves lastBadUrl unchanged.
        switch (code) {
            case -3:
            case -1:
                activity.lastBadUrl = url;
                break;
            case 0:
            case 1:
            default:
                return;
        }
    }

    final Audio590913 activity;
    final AudioItem item;
}
