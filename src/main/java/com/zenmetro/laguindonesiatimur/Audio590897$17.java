package com.zenmetro.laguindonesiatimur;

final class Audio590897$17 implements DialogListener {
    final Audio590897 this$0;
    final AudioItem val$item;

    Audio590897$17(Audio590897 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the task released before the fields are filled and dialog 2 is
        // shown.
        this$0.removeDialog(3);
        Audio590897.releaseTrackInfoTask(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year blanked.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio590897.buildTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        Audio590897.updateControls(this$0);
        this$0.showDialog(2);
    }
}
