/*
 * Fills the activity's track-info fields when track info arrives. The title and description come
 * from the AudioItem, and the artist, album and year come from the received TrackInfo. It then
 * refreshes the fields and replaces dialog 3 with dialog 2.
 */
package com.zenmetro.laguindonesiatimur;

final class TrackInfoListener implements DialogListener {

    TrackInfoListener(Audio590913 activity, AudioItem item) {
        this.activity = activity;
        this.item     = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.dismissLoadingState();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so values from a previously shown track
        // are not carried over.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast    = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoLayout();
        activity.showDialog(2);
    }

    final Audio590913 activity;
    final AudioItem item;
}
