/*
 * Starts SetRingtoneService with an intent that carries an AudioItem, a playlist folder and a
 * RingtoneManager type. Robolectric's IntentService controller runs its handleIntent synchronously
 * on the test thread. The test then checks the local broadcasts and the system's default sound for
 * that type. On success the test expects one RINGTONE_SET broadcast and a MediaStore entry whose
 * bytes, title, relative path and kind flag match the track. On failure it expects one ERROR
 * broadcast and no default set.
 */
package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmetro.laguindonesiatimur.stubs.StubWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started the way the screens start it, its work run through its controller. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Both the action names and the extra keys are this prefix plus a suffix.
	 */
	private static final String P = "com.zenmetro.laguindonesiatimur.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds the actions of the received broadcasts in order; JUnit makes a new instance for each
	 * test, so the list starts empty in every test.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		// The receiver is registered before any set() call and listens for both outcomes, so a
		// wrong outcome still shows up in the list.
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent.getAction()); }
		}, filter);
	}

	private void set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", folder)
				.putExtra(P + "RINGTONE_TYPE", type);
		// Runs the service's work to its end before returning, so the assertions see its finished
		// result.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so the
		// looper is idled before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The default sound of the type: its bytes, read through MediaStore, and its entry's title,
	 * public folder and kind.
	 */
	private void assertDefault(int type, byte[] bytes, String title, String folder, String kind) throws Exception {
		// Reads the default the service set and checks it through the content resolver, the way
		// the system reads it.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(title, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			String path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
			// RELATIVE_PATH may end with a slash, which is stripped before it is compared with the
			// Environment folder name.
			assertEquals(folder, path.replaceAll("/$", ""));
			// Exactly one of the three kind columns must be 1: the one named by kind.
			for (String column : new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
					MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM})
				assertEquals(column, column.equals(kind) ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(column)));
		}
	}

	@Test
	public void anAssetBecomesTheRingtone() throws Exception {
		// The asset folder path; the file name in the item is resolved under it.
		String folder = "Audio590864/playlist_1030161_748712_590864";
		set(new AudioItem("Lagu Satu", "lagu-satu.wav", "", AudioItem.TrackType.ASSET), folder, RingtoneManager.TYPE_RINGTONE);

		assertEquals(List.of(P + "RINGTONE_SET"), broadcasts);
		try (InputStream asset = context.getAssets().open(folder + "/lagu-satu.wav")) {
			// The stored bytes must equal the asset's own bytes.
			assertDefault(RingtoneManager.TYPE_RINGTONE, asset.readAllBytes(), "Lagu Satu",
					Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
		}
	}

	@Test
	public void aRemoteFileIsDownloadedAndBecomesTheAlarm() throws Exception {
		File www = new File("stubs/server/www");
		StubWebServer server = new StubWebServer(www, new StubWebServer.Settings());
		// Port 0 takes any free port; the server is stopped in finally even if the service fails.
		server.start(0);
		try {
			set(new AudioItem("Lagu Dua", "http://localhost:" + server.getPort() + "/music/lagu-dua.wav", "",
					AudioItem.TrackType.REMOTE), "Audio590864/playlist_1030161_748712_590864", RingtoneManager.TYPE_ALARM);
		} finally {
			server.stop();
		}

		assertEquals(List.of(P + "RINGTONE_SET"), broadcasts);
		// The downloaded bytes are compared with the file the server sent from disk.
		assertDefault(RingtoneManager.TYPE_ALARM, Files.readAllBytes(new File(www, "music/lagu-dua.wav").toPath()),
				"Lagu Dua", Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
	}

	@Test
	public void aMissingAssetSendsError() {
		// The track is there only under its playlist folder.
		set(new AudioItem("Lagu Satu", "lagu-satu.wav", "", AudioItem.TrackType.ASSET), "", RingtoneManager.TYPE_NOTIFICATION);

		// With an empty folder the asset path misses the playlist folder, so the service reports
		// ERROR and leaves the notification default null.
		assertEquals(List.of(P + "ERROR"), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
	}
}
