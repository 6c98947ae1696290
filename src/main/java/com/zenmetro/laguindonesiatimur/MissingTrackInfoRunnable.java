package com.zenmetro.laguindonesiatimur;

import android.widget.Toast;

final class MissingTrackInfoRunnable implements Runnable {

    MissingTrackInfoRunnable(Audio590913 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    final Audio590913 activity;
}
