/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, leaving every
 * track-info field unchanged.
 */
package com.zenmetro.laguindonesiatimur;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio590904 audioActivity;

	TrackInfoErrorRunnable(Audio590904 audioActivity) {
		this.audioActivity = audioActivity;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog(3);
		Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
