/*
 * Fills the given activity's track-info fields using only the AudioItem's title and description,
 * and blanks the artist, album, year and shoutcast text. It then refreshes those fields and
 * replaces dialog 3 with dialog 2.
 */
package com.zenmetro.laguindonesiatimur;

final class EmptyTrackInfoRunnable implements Runnable {

    EmptyTrackInfoRunnable(Audio590913 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissLoadingState();
        activity.resetTrackInfoLayout();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio590913 activity;
    final AudioItem item;
}
