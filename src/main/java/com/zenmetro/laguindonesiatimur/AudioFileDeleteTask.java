package com.zenmetro.laguindonesiatimur;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether all of
 * them were deleted.
 */
public class AudioFileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface AudioFileDeleteCallback {
		void onDeleted(boolean wasDeleted);
	}

	private final AudioFileDeleteCallback callback;

	public AudioFileDeleteTask(AudioFileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
