/*
 * Shows the owner's track info dialog for an item when no tags are fetched. It closes the progress
 * dialog and calls the owner's release and scroll-reset helpers. It then fills the owner's fields
 * from the item's title and description, and opens the info dialog.
 */
package com.zenmetro.laguindonesiatimur;

final class Audio590897_EmptyTrackInfoRunnable implements Runnable {
    final Audio590897 owner;
    final AudioItem item;

    Audio590897_EmptyTrackInfoRunnable(Audio590897 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio590897.RC_GETTING_TRACK_INFO);
        Audio590897.releaseTrackInfoTask(owner);
        Audio590897.resetTrackInfoScroll(owner);
        owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast start empty because this path has no TrackInfo to
        // read.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // Runs after every field is assigned, so it sees the whole set.
        Audio590897.blankMissingTags(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio590897.RC_TRACK_INFO_DIALOG);
    }
}
