package com.zenmetro.laguindonesiatimur;

final class Audio590872$18 implements Runnable {
    final Audio590872 this$0;
    final AudioItem val$item;

    Audio590872$18(Audio590872 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and description; every fetched field is
        // blanked so values from an earlier track never remain.
        this$0.removeDialog(3);
        Audio590872.releaseTrackInfoTask(this$0);
        Audio590872.updateControls(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio590872.buildTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
