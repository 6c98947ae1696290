/*
 * Handles a failed track-info lookup by removing the owner's RC_GETTING_TRACK_INFO dialog and
 * showing a long error toast, leaving every track-info field as it was.
 */
package com.zenmetro.laguindonesiatimur;

import android.widget.Toast;

final class Audio590872_TrackInfoErrorRunnable implements Runnable {
    final Audio590872 owner;

    Audio590872_TrackInfoErrorRunnable(Audio590872 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio590872.RC_GETTING_TRACK_INFO);
        // The owner activity serves as the toast's Context.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
