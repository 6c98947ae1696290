package com.zenmetro.laguindonesiatimur;

import android.widget.Toast;

final class Audio590897$19 implements Runnable {
    final Audio590897 owner;

    Audio590897$19(Audio590897 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
