package com.zenmetro.laguindonesiatimur;

import android.widget.Toast;

final class Audio590864$19 implements Runnable {
	final Audio590864 this$0;

	Audio590864$19(Audio590864 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
