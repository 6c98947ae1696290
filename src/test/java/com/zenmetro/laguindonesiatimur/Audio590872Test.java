/*
 * Robolectric tests for the Audio590872 screen, started from its launcher entry and bound to the
 * app's AudioService through ScreenTestSupport. Unlike a screen fed by a playlist manager, this
 * one builds its two rows from its own arrays. It hands that playlist to the service directly and
 * offers no refresh option. Tests cover playback controls and seeking, the shuffle and repeat
 * modes, track info for assets, web files and a station, and the ringtone permission flow. They
 * also cover sharing, refresh through Audio590872_PlaylistManager with its saved JSON file, and
 * the AutoPlayTrack extra. down also resets DataSource, since some tests install a descriptor
 * transform that would otherwise leak into the next test.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio590872 through its launcher entry, bound to the real AudioService, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio590872Test {
	/**
	 * Asset folder of the bundled track; the ringtone intent is expected to carry this same
	 * folder.
	 */
	private static final String FOLDER = "Audio590872/playlist_1030161_748712_590872";
	private static final String REMOTE = "http://localhost:8089/music/lagu-dua.wav";
	/**
	 * No registered entry uses this address; makeRowOneAStation points row 1 at it.
	 */
	private static final String STREAM = "http://localhost:8089/stream";

	private ScreenTestSupport support;
	private Audio590872 screen;

	@Before
	public void up() throws Exception {
		support = new ScreenTestSupport();
		// Only two entries, matching the two rows that the screen's arrays produce.
		support.addMedia(FOLDER, "lagu-satu.wav", REMOTE);
	}

	@After
	public void down() {
		support.close();
		// Clears the descriptor transform and any metadata set through DataSource, so that asset
		// keys of one test cannot match in another.
		DataSource.reset();
	}

	private void start() {
		// No wait for rows here: the rows are built from arrays while the screen is created, and
		// asserts read them right away.
		screen = support.start(support.launcherIntent("Audio590872"));
	}

	@Test
	public void listIsBuiltFromItsOwnArrays() {
		start();

		assertEquals("Lagu Timur 2", support.title());
		assertEquals(Arrays.asList("Lagu Satu | A bundled track", "Lagu Dua | A track on the web"), support.rows());
		assertEquals("No track", support.text(null, R.id.track_title));
		// fixed tracks: the service gets the screen's playlist, no manager is started, no refresh
		assertEquals(FOLDER, support.service.getPlaylist().folder);
		// Nothing is started at all for fixed tracks, which later tests rely on when they read the
		// last started intent.
		assertTrue(support.started.isEmpty());
		assertNull(support.optionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tapAndControlBarPlayPauseSkipSeekAndStop() {
		start();
		support.clickRow(1);
		// support.playing() gives the title while a track plays and the state word otherwise, for
		// example "Paused" or "Stopped".
		assertEquals("Lagu Dua", support.playing());
		assertEquals("Lagu Dua", support.text(null, R.id.track_title));
		assertTrue(support.shown(R.id.pause) && !support.shown(R.id.play));

		support.click(R.id.pause);
		assertEquals("Paused", support.playing());
		support.click(R.id.play);
		// Play resumes Lagu Dua; prev then goes to row 0 and next returns to row 1.
		support.click(R.id.prev);
		assertEquals("Lagu Satu", support.playing());
		support.click(R.id.next);
		assertEquals("Lagu Dua", support.playing());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Drives the seek listener as if the user had dragged to 1500 ms; settle lets the service
		// finish the seek before the position is read.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		support.settle();
		assertEquals(1500, support.service.getCurrentPosition(), 100);
		// 1500 ms is shown whole seconds only, so the bar reads "0:01".
		assertEquals("0:01", support.text(null, R.id.time_current));

		support.selectOption(R.id.stop);
		assertEquals("Stopped", support.playing());
		assertTrue(support.shown(R.id.play) && !support.shown(R.id.pause));
	}

	@Test
	public void goToCurrentTrackSaysNoTrackIsPlaying() {
		start();
		// With nothing started, jumping to the current track only shows a toast.
		support.selectOption(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleAndRepeatByButtonsAndSubmenusAreSaved() {
		start();
		// The playlist object is captured first, because shuffle mode is checked on this same
		// object: the mode changes it in place rather than replacing it.
		Playlist playlist = support.service.getPlaylist();
		support.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(ScreenTestSupport.rows(playlist), support.rows());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertTrue(support.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		support.selectOption(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		for (int i = 0; i < 3; i++) {
			support.click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			// Index (i + 1) % 3 depends on the order OFF, ONE_TRACK, ALL_TRACKS: i = 0 gives
			// values()[1], ONE_TRACK; i = 2 wraps to values()[0], OFF. Reordering the enum breaks
			// this.
			assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], support.service.getRepeatMode());
		}
		// The single-repeat submenu item is saved under the shared preference key as the enum
		// name.
		support.selectOption(R.id.repeat_mode_single);
		assertTrue(support.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		// kept for every audio screen
		assertEquals("ONE_TRACK", support.app.getSharedPreferences("com.zenmetro.laguindonesiatimur.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	/** The data has no live stream: row 1 becomes one. */
	private void makeRowOneAStation() {
		// Changes the service's own item in place, so the next track info for row 1 treats it as a
		// stream.
		AudioItem station = support.service.getPlaylist().getItem(1);
		station.type = AudioItem.TrackType.STREAM;
		station.url = STREAM;
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAStationAndAnAssetThatCannotBeOpened() throws Exception {
		// Every asset descriptor maps to the same key "asset", so any asset the screen opens gets
		// these tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Band Timur");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ALBUM, "Album Timur");
		start();

		// shownText gives null for a hidden view; the album view stays hidden because the asset
		// has no album tag, and the screen keeps an empty string for it.
		View info = support.trackInfo(0);
		assertEquals("Lagu Satu", support.shownText(info, R.id.title_text));
		assertEquals("Band Timur", support.shownText(info, R.id.artist_text));
		assertNull(support.shownText(info, R.id.album_text));
		assertEquals("", screen.trackInfoAlbum);
		assertEquals("A bundled track", support.shownText(info, R.id.description_text));

		info = support.trackInfo(1);
		// The web file has an album but no artist, so the shown views are the reverse of the
		// asset's.
		assertEquals("Album Timur", support.shownText(info, R.id.album_text));
		assertNull(support.shownText(info, R.id.artist_text));

		makeRowOneAStation();
		info = support.trackInfo(1);
		String nl = System.getProperty("line.separator");
		assertEquals("Lagu Dua" + nl + nl + "Lagu Indonesia Timur", support.shownText(info, R.id.title_text));
		assertTrue(support.shownText(info, R.id.shoutcast_text).startsWith("Online" + nl));
		assertTrue(support.shownText(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));

		// An asset name that cannot be opened still yields an info view with the title alone, not
		// a failure.
		support.service.getPlaylist().getItem(0).url = "missing.wav";
		info = support.trackInfo(0);
		assertEquals("Lagu Satu", support.shownText(info, R.id.title_text));
		assertNull(support.shownText(info, R.id.artist_text));

		// settle lets the dialog's handling run, and with no lookup result it ends in the toast
		// below.
		screen.showDialog(Audio590872.RC_GETTING_TRACK_INFO); // nothing to look up
		support.settle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stationWithoutStatusPageIsAskedOnce() throws Exception {
		AtomicInteger lookups = new AtomicInteger();
		// Counts every AsyncTask run, while still running each one at once.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			lookups.incrementAndGet();
			task.run();
		});
		// With the server stopped, the station's status lookup fails, and the status view stays
		// hidden.
		support.server.stop();
		start();
		makeRowOneAStation();
		for (int i = 0; i < 2; i++) {
			View info = support.trackInfo(1);
			assertEquals("Lagu Dua", support.shownText(info, R.id.title_text));
			assertNull(support.shownText(info, R.id.shoutcast_text));
		}
		// The failed address is remembered, so the second info view skips the lookup: two views,
		// one task.
		assertEquals(STREAM, screen.lastBadUrl);
		assertEquals(1, lookups.get());
	}

	@Test
	public void setAsRingtoneAndNotificationThroughThePermissionFlow() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings access is denied before start, so the first ringtone request must go
		// through the dialog.
		support.canWriteSettings(false);
		start();

		support.selectContextItem(0, 1);
		support.confirm(DialogInterface.BUTTON_POSITIVE);
		Intent settings = support.nextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings intent targets this app's own package through a package: URI.
		assertEquals("package:" + ScreenTestSupport.PACKAGE, settings.getDataString());
		support.allowWriteSettings(settings, Activity.RESULT_OK);
		// Returning OK leads to a storage request with code 1, which grantStorage answers.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		support.grantStorage(1);
		Intent set = support.started.get(support.started.size() - 1);
		assertEquals(FOLDER, set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_RINGTONE));

		// Context item 2 on row 1 then sets the notification sound with no further dialog or
		// request, using type TYPE_NOTIFICATION.
		support.selectContextItem(1, 2);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, support.started.get(support.started.size() - 1)
				.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refusedSettingsDropTheRequest() {
		support.canWriteSettings(false);
		start();

		support.selectContextItem(1, 3);
		// Declining the dialog opens no settings screen; a later settings result with request code
		// 50 must then not ask for storage or start anything, because the request was dropped.
		support.confirm(DialogInterface.BUTTON_NEGATIVE);
		assertNull(support.nextStartedActivity());
		support.canWriteSettings(true);
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		assertTrue(support.started.isEmpty());
	}

	@Test
	public void shareARowAndWhatIsPlaying() {
		start();
		support.selectContextItem(1, 4);
		Intent share = support.nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Lagu Dua " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

		support.clickRow(0);
		support.selectOption(R.id.share);
		assertEquals("Listening to Lagu Satu", support.nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAndSavesThroughItsManagerWhichLoadsItBack() {
		start();
		Playlist before = support.service.getPlaylist();
		// File where the manager saves the expanded playlist in app-private storage.
		File saved = support.app.getFileStreamPath("Audio590872_playlist.json");

		// The options menu has no refresh item for this screen, so the handler is called with a
		// fake item to reach the manager path.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		support.settle();
		Playlist expanded = Audio590872_PlaylistManager.getCurrentPlaylist();
		assertNotSame(before, expanded);
		// The manager's current playlist is the very object the service now uses, and it is new,
		// not the one from the arrays.
		assertSame(expanded, support.service.getPlaylist());
		assertEquals(2, support.rows().size());
		assertTrue(saved.exists());

		// the saved playlist loads back into the screen; with none saved, the arrays are expanded
		Intent load = Audio590872_PlaylistManager.createLoadIntent(screen, "Audio590872_playlist.json");
		screen.startService(load);
		support.settle();
		assertNotSame(expanded, support.service.getPlaylist());
		assertSame(Audio590872_PlaylistManager.getCurrentPlaylist(), support.service.getPlaylist());
		assertTrue(saved.delete());
		screen.startService(load);
		support.settle();
		assertTrue(saved.exists());
		assertEquals("Lagu Dua | A track on the web", support.rows().get(1));
	}

	@Test
	public void autoPlayTrackExtraPlaysThatRow() {
		// AutoPlayTrack 1 plays row 1 as soon as the screen opens.
		support.start(support.launcherIntent("Audio590872").putExtra("AutoPlayTrack", 1));

		assertEquals("Lagu Dua", support.playing());
		assertEquals(1, support.service.getPlaylist().getCurrentIndex());
		// opened again while a track plays: that track goes on
		support.clickRow(0);
		// Launched again with the same extra while row 0 plays, the screen leaves row 0 playing.
		support.start(support.launcherIntent("Audio590872").putExtra("AutoPlayTrack", 1));
		assertEquals("Lagu Satu", support.playing());
		// stopped, then rotated: nothing starts
		support.selectOption(R.id.stop);
		// After a stop, recreating the activity must not start the auto-play row again.
		support.recreate();
		assertEquals("Stopped", support.playing());
	}
}
