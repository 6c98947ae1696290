package com.zenmetro.laguindonesiatimur;

import android.widget.Toast;

final class Audio590864_TrackInfoErrorRunnable implements Runnable {
	final Audio590864 activity;

	Audio590864_TrackInfoErrorRunnable(Audio590864 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio590864.DIALOG_GETTING_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
