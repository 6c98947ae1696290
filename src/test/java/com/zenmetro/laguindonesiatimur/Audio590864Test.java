/*
 * Robolectric tests that drive the Audio590864 screen as a user would, through ScreenTestSupport.
 * Before each test, up registers one bundled file and five web addresses under FOLDER. Each test
 * launches the screen and waits for its list rows. It then taps rows, control buttons, options and
 * context items. It checks the service's current item and state, toasts, saved modes, dialogs and
 * the intents the screen started. Every test builds its own support in up, and down closes it, so
 * no screen or service state is meant to pass between tests.
 */
package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio590864 started through its launcher intent, each job done as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class Audio590864Test {
	/**
	 * Asset folder that holds the bundled track; the track info test opens the same path as an
	 * asset file to build its metadata key.
	 */
	private static final String FOLDER = "Audio590864/playlist_1030161_748712_590864";
	/**
	 * Base of every web address registered and asserted in this class, all on localhost port 8089.
	 */
	private static final String WEB = "http://localhost:8089/";

	private ScreenTestSupport support;
	/**
	 * Reassigned by start, and by recreate in the auto-play test, so it always points at the live
	 * activity.
	 */
	private Audio590864 screen;

	@Before
	public void up() throws Exception {
		support = new ScreenTestSupport();
		// The screen lists seven rows although only six entries are registered here, as
		// showsTheExpandedTracks asserts.
		support.addMedia(FOLDER, "lagu-satu.wav", WEB + "music/lagu-dua.wav", WEB + "stream",
				WEB + "music/lagu-lima.wav", WEB + "music/lagu-enam.wav", WEB + "music/lagu-tiga.wav");
	}

	@After
	public void down() {
		// Runs after every test, even a failing one, so each test begins from a new support.
		support.close();
	}

	private void start(Intent launch) throws Exception {
		screen = support.start(launch);
		// Waits until rows exist, because the list may still be empty when start returns; row
		// clicks and row asserts right after would otherwise see nothing.
		support.await(() -> !support.rows().isEmpty());
	}

	private void start() throws Exception {
		start(support.launcherIntent("Audio590864"));
	}

	private String playing() {
		// Title and state joined by a space, for example "Lagu Dua Playing" after row 1 is tapped.
		return support.service.getCurrentItem().title + " " + support.service.getState();
	}

	private SharedPreferences modes() {
		// Preferences file read for the saved modes: the keys PLAYLIST_MODE and REPEAT_MODE hold
		// enum names such as "SHUFFLE" or "ALL_TRACKS".
		return screen.getSharedPreferences("com.zenmetro.laguindonesiatimur.AudioActivity", 0);
	}

	/** The track info dialog, once it shows, as "title / artist / shoutcast / description". */
	private String trackInfo() throws Exception {
		// The dialog is built asynchronously, so this polls until the latest dialog is a showing
		// AlertDialog, not just any dialog.
		support.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		String info = "";
		// Walks four views in a fixed order; a hidden view counts as "-", so a file row with no
		// station status reads "Lagu Satu / Band Timur / - / A bundled track / ".
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			info += (view.getVisibility() == View.VISIBLE ? view.getText() : "-") + " / ";
		}
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it, so the next one is new
		screen.removeDialog(Audio590864.DIALOG_TRACK_INFO);
		// Every field, the last one included, ends in " / ", which is why the expected strings end
		// with a trailing separator.
		return info;
	}

	@Test
	public void showsTheExpandedTracks() throws Exception {
		start();
		assertEquals("Lagu Timur 1", support.title());
		assertEquals(Arrays.asList("Lagu Satu | A bundled track", "Lagu Dua | A track on the web",
				"Radio Timur | A live stream", "Lagu Lima | From an M3U playlist",
				"Radio Timur | From an M3U playlist", "Lagu Enam | From a PLS playlist",
				"Lagu Tiga | From a PLS playlist"), support.rows());
		// Before anything is tapped the bar says "No track", and only the play button shows.
		assertEquals("No track", support.text(null, R.id.track_title));
		assertTrue(support.shown(R.id.play));
		assertFalse(support.shown(R.id.pause));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
		start();
		// Row 1 is the first web file, so both the service and the bar switch to Lagu Dua.
		support.clickRow(1);
		assertEquals("Lagu Dua Playing", playing());
		assertEquals("Lagu Dua", support.text(null, R.id.track_title));
		// The total time is the track length in m:ss form, here two seconds.
		assertEquals("0:02", support.text(null, R.id.time_total));
		assertTrue(support.shown(R.id.pause));
		assertFalse(support.shown(R.id.play));
	}

	@Test
	public void pausePlayNextAndPrevious() throws Exception {
		start();
		support.clickRow(0);
		support.click(R.id.pause);
		assertEquals("Lagu Satu Paused", playing());
		assertTrue(support.shown(R.id.play));
		support.click(R.id.play);
		assertEquals("Lagu Satu Playing", playing());
		// From row 0, next moves to row 1 and prev moves back to row 0, each time with playback
		// going on.
		support.click(R.id.next);
		assertEquals("Lagu Dua Playing", playing());
		assertEquals("Lagu Dua", support.text(null, R.id.track_title));
		support.click(R.id.prev);
		assertEquals("Lagu Satu Playing", playing());
	}

	@Test
	public void shuffleAndRepeatButtonsAndSubmenus() throws Exception {
		start();
		support.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// After shuffling, the list shows the service playlist's order, so the screen redraws from
		// the shuffled playlist.
		assertEquals(ScreenTestSupport.rows(support.service.getPlaylist()), support.rows());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, support.service.getShuffleMode());
		support.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] repeats = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF};
		// Repeat starts off, and each tap moves it one step: ONE_TRACK, then ALL_TRACKS, then back
		// to OFF, each with its own toast and saved value.
		for (int i = 0; i < 3; i++) {
			support.click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(repeats[i].name(), modes().getString("REPEAT_MODE", null));
			assertEquals(repeats[i], support.service.getRepeatMode());
		}

		// The submenu items set the modes directly, whatever their current values, and the options
		// menu then shows them as checked.
		support.selectOption(R.id.repeat_mode_all);
		support.selectOption(R.id.shuffle_mode_on);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.service.getRepeatMode());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		Menu menu = support.optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
		// the asset's descriptor is known by its offset, whichever time it is opened
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Opens the asset the same way the screen does, so that the transformed descriptor
		// "asset@" plus its offset matches the key the screen's retriever looks up.
		try (AssetFileDescriptor afd = support.app.getAssets().openFd(FOLDER + "/lagu-satu.wav")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band Timur");
		}
		// A remote file's metadata is keyed by its full address.
		ShadowMediaMetadataRetriever.addMetadata(WEB + "music/lagu-dua.wav",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi Dua");
		start();

		// Context item 6 opens track info; trackInfo then closes the dialog and removes it so the
		// next lookup builds a new one.
		support.selectContextItem(0, 6);
		assertEquals("Lagu Satu / Band Timur / - / A bundled track / ", trackInfo());
		support.selectContextItem(1, 6);
		assertEquals("Lagu Dua / Penyanyi Dua / - / A track on the web / ", trackInfo());
		support.selectContextItem(2, 6);
		String nl = System.getProperty("line.separator");
		// For the live stream, the title view adds the station name below a blank line, and the
		// status view, shown only for streams, lists the station figures line by line with the
		// platform line separator.
		assertEquals("Radio Timur" + nl + nl + "Lagu Indonesia Timur / - / Online" + nl
				+ "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl + "Maximum listeners: 32" + nl
				+ "Bitrate: 128 kbps / A live stream / ", trackInfo());
	}

	@Test
	public void setAsRingtoneAfterWriteSettingsAndStoragePermission() throws Exception {
		// Storage is reported as mounted for the ringtone path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		// Write-settings access is denied first, so context item 1 (set as ringtone) asks through
		// a dialog before it does anything.
		support.canWriteSettings(false);
		support.selectContextItem(0, 1);
		assertEquals("Setting a sound needs permission to change system settings. Open the settings?",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		support.confirm(DialogInterface.BUTTON_POSITIVE);
		Intent settings = support.nextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Coming back from the settings screen with OK makes the screen request storage permission
		// next, as the requested permission checked here shows.
		support.allowWriteSettings(settings, Activity.RESULT_OK);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// Granting answers request code 1. Only then does the screen start SetRingtoneService,
		// whose last intent carries the ringtone type.
		support.grantStorage(1);

		Intent set = support.started.get(support.started.size() - 1);
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aLiveStreamOrARefusedPermissionSetsNoSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		// Number of intents started so far; if it is the same at the end, neither refusal started
		// anything.
		int sent = support.started.size();
		support.selectContextItem(1, 3);
		// A storage denial for request code 3 (context item 3 on row 1) is delivered straight to
		// the screen.
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage now granted, context item 2 on the stream row is still refused with a
		// toast, because a stream has no file to set.
		support.selectContextItem(2, 2);
		assertEquals("A live stream can't be set as the notification sound",
				ShadowToast.getTextOfLatestToast());
		assertEquals(sent, support.started.size());
	}

	@Test
	public void shareATrackAndWhatIsPlaying() throws Exception {
		start();
		// Context item 4 shares a row's title and address; the share option for the playing track,
		// below, sends only the title.
		support.selectContextItem(1, 4);
		Intent share = support.nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Lagu Dua " + WEB + "music/lagu-dua.wav", share.getStringExtra(Intent.EXTRA_TEXT));

		support.clickRow(0);
		support.selectOption(R.id.share);
		assertEquals("Listening to Lagu Satu", support.nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		start();
		Playlist before = support.service.getPlaylist();
		Menu menu = support.optionsMenu();
		int sent = support.started.size();
		MenuItem refresh = menu.findItem(R.id.refresh);
		// While the expansion runs, refresh shows its action view; settle lets the work finish,
		// which collapses it again.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		support.settle();
		assertFalse(refresh.isActionViewExpanded());
		// The first intent started after the tap asks the playlist manager to expand. The service
		// then holds a new Playlist object with the same seven rows.
		assertEquals(Audio590864_PlaylistManager.ACTION_EXPAND, support.started.get(sent).getAction());
		assertNotSame(before, support.service.getPlaylist());
		assertEquals(7, support.rows().size());
	}

	@Test
	public void autoPlayTrackFromTheLaunchIntent() throws Exception {
		// AutoPlayTrack 2 plays row 2, the live stream, as soon as the screen opens.
		start(support.launcherIntent("Audio590864").putExtra("AutoPlayTrack", 2));
		assertEquals("Radio Timur Playing", playing());
		assertEquals(WEB + "stream", support.service.getCurrentItem().url);
		// stopped, then rotated: nothing starts
		support.selectOption(R.id.stop);
		// After a stop, recreating the activity must not play the AutoPlayTrack row again.
		screen = support.recreate();
		assertEquals("Stopped", support.playing());
	}
}
