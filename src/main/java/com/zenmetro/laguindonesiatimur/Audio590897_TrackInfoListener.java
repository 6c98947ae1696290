/*
 * Receives a fetched TrackInfo for an item and shows it in the owner's track info dialog. It
 * closes the progress dialog and calls the owner's release helper. It then takes title and
 * description from the item and artist, album and year from the TrackInfo. Finally it resets
 * scrolling and opens the info dialog.
 */
package com.zenmetro.laguindonesiatimur;

final class Audio590897_TrackInfoListener implements DialogListener {
    final Audio590897 owner;
    final AudioItem item;

    Audio590897_TrackInfoListener(Audio590897 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio590897.RC_GETTING_TRACK_INFO);
        Audio590897.releaseTrackInfoTask(owner);
        owner.trackInfoTitle = this.item.title;
        // A null result leaves all three tags empty, the same as the empty-info runnable.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Shoutcast is always cleared, whatever the TrackInfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio590897.blankMissingTags(owner);
        owner.showingTrackInfo = true;
        // Unlike the runnable, the scroll reset comes after the fields are set and just before the
        // dialog opens.
        Audio590897.resetTrackInfoScroll(owner);
        owner.showDialog(Audio590897.RC_TRACK_INFO_DIALOG);
    }
}
