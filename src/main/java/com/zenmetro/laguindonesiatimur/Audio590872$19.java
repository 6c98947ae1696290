package com.zenmetro.laguindonesiatimur;

import android.widget.Toast;

final class Audio590872$19 implements Runnable {
    final Audio590872 owner;

    Audio590872$19(Audio590872 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
