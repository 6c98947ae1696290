/*
 * Robolectric tests for the Audio590897 screen, started from its launcher entry through
 * ScreenTestSupport and bound to the app's AudioService. The screen builds four rows from its own
 * arrays: two bundled files, one web file and a live stream. It hands that playlist to the service
 * without asking a playlist manager. Tests go through playback and seeking, the shuffle and repeat
 * modes, and track info, including a station whose status page is down. They also cover setting
 * ringtone, notification and alarm sounds after the permission flow, plus sharing, refresh through
 * Audio590897_PlaylistManager and the AutoPlayTrack extra. down resets DataSource so that
 * descriptor transforms set by one test do not reach the next.
 */
package com.zenmetro.laguindonesiatimur;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio590897 through its launcher entry, bound to the real AudioService, one test per job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // all four rows on screen
public class Audio590897Test {
	/**
	 * Asset folder of the bundled tracks; the ringtone intent is expected to carry this same
	 * folder.
	 */
	private static final String FOLDER = "Audio590897/playlist_1030161_748712_590897";
	/**
	 * The only web file registered; the share text and the album metadata both use this address.
	 */
	private static final String REMOTE = "http://localhost:8089/music/lagu-tiga.wav";

	private ScreenTestSupport support;
	private Audio590897 screen;

	@Before
	public void up() throws Exception {
		support = new ScreenTestSupport();
		// Three entries registered; the fourth row, the live stream, comes from the screen's
		// arrays with no registered media.
		support.addMedia(FOLDER, "lagu-satu.wav", "lagu-empat.wav", REMOTE);
	}

	@After
	public void down() {
		support.close();
		DataSource.reset();
	}

	private Audio590897 start(Intent launch) {
		// Keeps the new activity in screen and returns it too, so a test can use either.
		return screen = support.start(launch);
	}

	private Audio590897 start() {
		return start(support.launcherIntent("Audio590897"));
	}

	private String playing() {
		// Title only: tests here check the state through isPlaying, isPaused and isStopped
		// instead.
		return support.service.getCurrentItem().title;
	}

	/** How many intents the screen started for the service class. */
	private int startedTo(Class<?> service) {
		int count = 0;
		// Counts intents whose explicit component names the given class, so intents started for
		// other services do not count.
		for (Intent intent : support.started) {
			if (intent.getComponent().getClassName().equals(service.getName())) count++;
		}
		return count;
	}

	@Test
	public void listComesFromItsOwnArrays() {
		start();

		assertEquals("Lagu Timur 3", support.title());
		assertEquals(Arrays.asList("Lagu Satu | A bundled track", "Lagu Empat | Another bundled track",
				"Lagu Tiga | A track on the web", "Radio Timur | A live stream"), support.rows());
		assertEquals("No track", support.text(null, R.id.track_title));
		// Fixed tracks: the service is handed the screen's playlist, no manager is asked, no refresh.
		assertEquals(FOLDER, support.service.getPlaylist().folder);
		// Unlike a manager-fed screen, the launch sends no intent to this screen's playlist
		// manager.
		assertEquals(0, startedTo(Audio590897_PlaylistManager.class));
		assertNull(support.optionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tapAndControlBarPlayPauseSkipSeekAndStop() {
		start();
		// Row 1 is the second bundled file, Lagu Empat.
		support.clickRow(1);
		assertEquals("Lagu Empat", playing());
		assertTrue(support.service.isPlaying());
		assertEquals("Lagu Empat", support.text(null, R.id.track_title));
		assertTrue(support.shown(R.id.pause) && !support.shown(R.id.play));

		support.click(R.id.pause);
		assertTrue(support.service.isPaused());
		assertTrue(support.shown(R.id.play) && !support.shown(R.id.pause));
		support.click(R.id.play);
		assertTrue(support.service.isPlaying());
		support.click(R.id.next);
		assertEquals("Lagu Tiga", playing());
		// From row 2, two taps on prev go back through row 1 to row 0.
		support.click(R.id.prev);
		support.click(R.id.prev);
		assertEquals("Lagu Satu", playing());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Drives the seek listener as a user drag to 1500 ms; settle lets the seek finish, and the
		// bar shows whole seconds, "0:01".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		support.settle();
		assertEquals(1500, support.service.getCurrentPosition(), 100);
		assertEquals("0:01", support.text(null, R.id.time_current));

		support.selectOption(R.id.stop);
		assertTrue(support.service.isStopped());
		assertTrue(support.shown(R.id.play) && !support.shown(R.id.pause));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndSubmenus() {
		start();
		// Captured before shuffling, because the mode is checked on this same object, which
		// changes in place.
		Playlist playlist = support.service.getPlaylist();

		support.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(ScreenTestSupport.rows(playlist), support.rows());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertTrue(support.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		support.selectOption(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF};
		// Starting from off, the three taps go ONE_TRACK, ALL_TRACKS, OFF, each with its own
		// toast.
		for (int i = 0; i < 3; i++) {
			support.click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], support.service.getRepeatMode());
		}
		// The submenu item sets ALL_TRACKS directly, and the options menu shows it checked.
		support.selectOption(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.service.getRepeatMode());
		assertTrue(support.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAStreamAndAnAssetThatCannotBeOpened() throws Exception {
		// The retriever tells an asset's descriptor by this name: the tags stand for any asset read.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Band Timur");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ALBUM, "Album Timur");
		start();

		// Row 1 is an asset: its artist comes from the "asset" key, and with no album tag the
		// album view is hidden and the stored album is empty.
		View info = support.trackInfo(1);
		assertEquals("Lagu Empat", support.shownText(info, R.id.title_text));
		assertEquals("Band Timur", support.shownText(info, R.id.artist_text));
		assertNull(support.shownText(info, R.id.album_text));
		assertEquals("", screen.trackInfoAlbum);
		assertEquals("Another bundled track", support.shownText(info, R.id.description_text));

		// The web file is looked up by its address; it has an album but no artist.
		info = support.trackInfo(2);
		assertEquals("Album Timur", support.shownText(info, R.id.album_text));
		assertNull(support.shownText(info, R.id.artist_text));

		// The stream's title view adds the station name below a blank line, and its status lines
		// use the platform line separator.
		info = support.trackInfo(3);
		String nl = System.getProperty("line.separator");
		assertEquals("Radio Timur" + nl + nl + "Lagu Indonesia Timur", support.shownText(info, R.id.title_text));
		assertTrue(support.shownText(info, R.id.shoutcast_text),
				support.shownText(info, R.id.shoutcast_text).startsWith("Online" + nl));
		assertTrue(support.shownText(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));

		// An asset name that cannot be opened still gives the title and description. No lookup
		// task is then left behind on the screen.
		support.service.getPlaylist().getItem(0).url = "missing.wav";
		info = support.trackInfo(0);
		assertEquals("Lagu Satu", support.shownText(info, R.id.title_text));
		assertNull(support.shownText(info, R.id.artist_text));
		assertEquals("A bundled track", support.shownText(info, R.id.description_text));
		assertNull(screen.trackInfoTask);

		// Nothing to look up: the wait ends with a message instead.
		screen.showDialog(Audio590897.RC_GETTING_TRACK_INFO);
		// settle runs the wait dialog's handling, and with nothing pending it ends in the toast
		// below.
		support.settle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stationWithoutStatusPageIsAskedOnce() throws Exception {
		AtomicInteger lookups = new AtomicInteger();
		// Counts each AsyncTask run, and still runs every task right away.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			lookups.incrementAndGet();
			task.run();
		});
		// The server is stopped, so the station status lookup for row 3 fails.
		support.server.stop();
		start();

		for (int i = 0; i < 2; i++) {
			View info = support.trackInfo(3);
			assertEquals("Radio Timur", support.shownText(info, R.id.title_text));
			assertNull(support.shownText(info, R.id.shoutcast_text));
		}
		// The failing stream address is kept, so the second info view makes no new lookup, leaving
		// the count at one.
		assertEquals("http://localhost:8089/stream", screen.lastBadUrl);
		assertEquals(1, lookups.get());
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmThroughThePermissionFlow() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings access is denied before start, so the first request opens the dialog.
		support.canWriteSettings(false);
		start();

		support.selectContextItem(0, 1);
		support.confirm(DialogInterface.BUTTON_POSITIVE);
		Intent settings = support.nextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings intent targets this app's own package through a package: URI.
		assertEquals("package:" + ScreenTestSupport.PACKAGE, settings.getDataString());
		support.allowWriteSettings(settings, Activity.RESULT_OK);
		// The OK result leads to a storage request with code 1, which grantStorage answers.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		support.grantStorage(1);
		Intent set = support.started.get(support.started.size() - 1);
		assertEquals(FOLDER, set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_RINGTONE));

		// Context item 2 on the web row sets the notification sound at once, with type
		// TYPE_NOTIFICATION.
		support.selectContextItem(2, 2);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, support.started.get(support.started.size() - 1)
				.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_NOTIFICATION));

		// Context item 3 on the stream row is refused with a toast, so only the two earlier
		// requests reached SetRingtoneService.
		support.selectContextItem(3, 3);
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		assertEquals(2, startedTo(SetRingtoneService.class));
	}

	@Test
	public void settingsRefusedDropsTheRequest() {
		support.canWriteSettings(false);
		start();

		support.selectContextItem(1, 3);
		// The dialog is declined, so no settings screen is opened.
		support.confirm(DialogInterface.BUTTON_NEGATIVE);
		assertNull(support.nextStartedActivity());
		support.canWriteSettings(true);
		// A later settings result with request code 50 finds no pending request, so no storage
		// permission is asked and nothing is sent to SetRingtoneService.
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		assertEquals(0, startedTo(SetRingtoneService.class));
	}

	@Test
	public void shareARowAndWhatIsPlaying() {
		start();
		// Context item 4 on row 2 shares the title with its address; the share option for the
		// playing track sends the title alone.
		support.selectContextItem(2, 4);
		Intent share = support.nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Lagu Tiga " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

		support.clickRow(0);
		support.selectOption(R.id.share);
		assertEquals("Listening to Lagu Satu", support.nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThroughItsManagerAndSaves() {
		start();
		Playlist before = support.service.getPlaylist();

		// The options menu has no refresh item here, so the handler is called with a fake item;
		// settle lets the manager finish.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		support.settle();

		Playlist expanded = Audio590897_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, support.service.getPlaylist());
		assertNotSame(before, expanded);
		// The expanded playlist keeps all four rows, with the web file still at row 2, and the
		// manager saves it to the app's JSON file.
		assertEquals(4, expanded.size());
		assertEquals("Lagu Tiga", support.rows().get(2).split(" \\| ")[0]);
		assertTrue(support.app.getFileStreamPath("Audio590897_playlist.json").exists());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatRow() {
		// AutoPlayTrack 2 plays the web file at row 2 when the screen opens.
		start(support.launcherIntent("Audio590897").putExtra("AutoPlayTrack", 2));

		assertEquals("Lagu Tiga", playing());
		assertTrue(support.service.isPlaying());
		assertEquals(2, support.service.getPlaylist().getCurrentIndex());
		// opened again while a track plays: that track goes on
		support.clickRow(0);
		// Opened again with the same extra while row 0 plays, the screen keeps row 0 as the
		// current index.
		start(support.launcherIntent("Audio590897").putExtra("AutoPlayTrack", 2));
		assertEquals(0, support.service.getPlaylist().getCurrentIndex());
		// stopped, then rotated: nothing starts
		support.selectOption(R.id.stop);
		// After a stop, recreating the activity does not start the auto-play row again.
		screen = support.recreate();
		assertEquals("Stopped", support.playing());
	}
}
