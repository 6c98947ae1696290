/*
 * When run, closes the activity's dialog with id 3 and shows a long toast saying track info could
 * not be obtained.
 */
package com.zenmetro.laguindonesiatimur;

import android.widget.Toast;

final class MissingTrackInfoRunnable implements Runnable {

    MissingTrackInfoRunnable(Audio590913 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio590913 activity;
}
