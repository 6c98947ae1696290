package com.zenmetro.laguindonesiatimur;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound: copies the
 * asset, or downloads the remote file, into the matching public folder (Ringtones, Notifications,
 * Alarms), adds it to MediaStore as that kind of sound and sets it as the default. Then sends the
 * local broadcast RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.zenmetro.laguindonesiatimur.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.zenmetro.laguindonesiatimur.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.zenmetro.laguindonesiatimur.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		try {
			// Assets sit under the playlist folder when it is set, as the screens open them.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
					: new URL(item.url).openStream();
			try {
				Uri uri = addSound(in, Uri.parse(item.url).getLastPathSegment(), item.title, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = BROADCAST_RINGTONE_SET;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/**
	 * Copies the sound into the public folder for its type and adds it to MediaStore as that kind
	 * of sound; a partial copy is removed.
	 */
	private Uri addSound(InputStream in, String name, String title, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// MediaStore makes the file in the folder; the app writes it through the entry.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("MediaStore refused " + name);
			try {
				copy(in, resolver.openOutputStream(uri));
			} catch (IOException e) {
				resolver.delete(uri, null, null);
				throw e;
			}
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			try {
				copy(in, new FileOutputStream(file));
			} catch (IOException e) {
				file.delete();
				throw e;
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null)
				throw new IOException("MediaStore refused " + file);
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
