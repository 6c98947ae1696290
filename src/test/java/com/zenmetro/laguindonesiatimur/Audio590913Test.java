/*
 * Runs the same end-to-end checks on Audio590913, whose list holds a remote track and a PLS
 * playlist that expands into two more rows, all served over HTTP with no bundled asset. The
 * playing helper gives the current item's URL. managerActions picks out the intents sent to the
 * playlist manager, and trackInfo opens, reads and closes the info dialog for one row. The
 * track-info test saves its own list before start, so the manager's LOAD returns that list in
 * place of the configured one.
 */
package com.zenmetro.laguindonesiatimur;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio590913 started through its launcher entry, with the real AudioService and playlist manager
 * and the stand-in web server its data names (a remote track and a PLS playlist).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio590913Test {
	/**
	 * Base URL of the served files. addMedia gets three of them and a null folder.
	 */
	private static final String MUSIC = "http://localhost:8089/music/";
	/**
	 * Package prefix used to build the expected intent actions, extra keys and the preferences
	 * name.
	 */
	private static final String P = "com.zenmetro.laguindonesiatimur.";

	private ScreenTestSupport support;
	private Audio590913 screen;

	@Before
	public void up() throws Exception {
		support = new ScreenTestSupport();
		support.addMedia(null, MUSIC + "lagu-dua.wav", MUSIC + "lagu-enam.wav", MUSIC + "lagu-tiga.wav");
	}

	@After
	public void down() {
		support.close();
		DataSource.reset();
	}

	private void start() {
		screen = support.start(support.launcherIntent("Audio590913"));
	}

	private String playing() {
		// The URL pins the exact item, where support.playing gives only a title.
		return support.service.getCurrentItem().url;
	}

	/** The actions of the intents the screen sent its playlist manager. */
	private List<String> managerActions() {
		List<String> actions = new ArrayList<String>();
		// Keeps only the intents addressed to a class whose name ends in _PlaylistManager, in the
		// order they were sent.
		for (Intent intent : support.started)
			if (intent.getComponent().getClassName().endsWith("_PlaylistManager"))
				actions.add(intent.getAction());
		return actions;
	}

	@Test
	public void theListExpandsThePlsEntryAndIsSaved() {
		start();

		assertEquals("Lagu Timur 5", support.title());
		assertEquals(List.of("Lagu Dua | A track on the web", "Lagu Enam | From a PLS playlist",
				"Lagu Tiga | From a PLS playlist"), support.rows());
		// nothing saved yet: LOAD, then EXPAND, which saves
		assertEquals(List.of(P + "Audio590913.PlaylistManager.action.LOAD",
				P + "Audio590913.PlaylistManager.action.EXPAND"), managerActions());
		assertTrue(new File(support.app.getFilesDir(), "Audio590913_playlist.json").exists());
	}

	@Test
	public void tappingARowPlaysIt() {
		start();
		support.clickRow(1);

		assertEquals(MUSIC + "lagu-enam.wav", playing());
		assertTrue(support.service.isPlaying());
		assertEquals("Lagu Enam", support.text(null, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// While playing, pause shows and play is removed from the layout.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theControlBarPausesPlaysSkipsAndSeeks() {
		start();
		support.clickRow(0);

		support.click(R.id.pause);
		assertTrue(support.service.isPaused());
		support.click(R.id.play);
		assertTrue(support.service.isPlaying());
		support.click(R.id.next);
		assertEquals(MUSIC + "lagu-enam.wav", playing());
		support.click(R.id.prev);
		assertEquals(MUSIC + "lagu-dua.wav", playing());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		support.settle();
		// After a seek to 1000, the position is at least that, and the label reads 0:01.
		assertTrue(support.service.getCurrentPosition() >= 1000);
		assertEquals("0:01", support.text(null, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFollowTheButtonsAndSubmenus() {
		start();
		Playlist playlist = support.service.getPlaylist();

		// One tap from the starting mode, which is off, gives ONE_TRACK.
		support.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, support.service.getRepeatMode());
		support.selectOption(R.id.repeat_mode_all);
		// playlist was captured before these calls and still reflects each menu choice, so it is
		// the same object the service uses.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		support.click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, support.service.getShuffleMode());
		// The rows follow the shuffled order of the service's playlist.
		assertEquals(ScreenTestSupport.rows(playlist), support.rows());
		support.selectOption(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

		Menu menu = support.optionsMenu();
		// Preparing the menu sets its check marks from the current modes.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		// kept for the next start
		assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
	}

	/** The shown track info dialog's title, artist, album and stream text (null: row hidden); closes it. */
	private String[] trackInfo(int row) throws Exception {
		// Scrolls the row into view so it has a view to open the context menu on.
		screen.layoutManager.scrollToPositionWithOffset(row, 0);
		support.selectContextItem(row, 6);
		support.await(() -> screen.showingTrackInfo);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Filled in the order of ids: title, artist, album, stream text.
		String[] texts = new String[4];
		int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text};
		for (int i = 0; i < ids.length; i++) {
			texts[i] = support.shownText(dialog, ids[i]);
		}
		// Closing with the positive button clears showingTrackInfo, which the next line checks.
		support.confirm(DialogInterface.BUTTON_POSITIVE);
		assertFalse(screen.showingTrackInfo);
		// Robolectric prepares a dialog only when it first builds it (a device does on every show)
		screen.removeDialog(2);
		return texts;
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAStreamAndAMissingAsset() throws Exception {
		// A saved list, loaded by the manager, with an asset under its folder (590913's own data has
		// none, so the folder is one that holds the app's asset), a live stream and a missing asset.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(support.app);
		// The screen's id, so the manager's LOAD finds this list.
		builder.id = P + "Audio590913";
		builder.name = "Audio590913/playlist_1030161_748712_590913";
		// A folder that holds lagu-satu.wav, so the first item can be opened as an asset.
		builder.folder = "Audio590864/playlist_1030161_748712_590864";
		builder.items.add(new AudioItem("Lagu Satu", "lagu-satu.wav", "An asset", AudioItem.TrackType.ASSET));
		builder.items.add(new AudioItem("Lagu Dua", MUSIC + "lagu-dua.wav", "Remote", AudioItem.TrackType.REMOTE));
		builder.items.add(new AudioItem("Radio", "http://localhost:8089/stream", "Live", AudioItem.TrackType.STREAM));
		builder.items.add(new AudioItem("Hilang", "hilang.wav", "Missing", AudioItem.TrackType.ASSET));
		// Saved under the screen's file name before start, so start loads these four items.
		new Playlist.PlaylistLoader(builder.build()).save(support.app, "Audio590913_playlist.json");
		// the screen opens the asset itself: its descriptor is known by its offset in the app's package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = support.app.getAssets().openFd(builder.folder + "/lagu-satu.wav");
		// Registered under the same descriptor, offset and length the screen will use.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
				afd.getLength()), METADATA_KEY_ARTIST, "Band");
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(MUSIC + "lagu-dua.wav", METADATA_KEY_ALBUM, "Album Timur");
		start();
		// Four rows rather than three show that the saved list was loaded.
		assertEquals(4, support.rows().size());

		String[] asset = trackInfo(0);
		assertEquals("Lagu Satu", asset[0]);
		assertEquals("Band", asset[1]);
		assertNull(asset[2]);
		String[] remote = trackInfo(1);
		assertEquals("Album Timur", remote[2]);
		assertNull(remote[1]);
		String[] stream = trackInfo(2);
		assertEquals("Radio\n\nLagu Indonesia Timur", stream[0]);
		// The stream text is passed as the failure message so a mismatch shows it.
		assertTrue(stream[3], stream[3].startsWith("Online\n") && stream[3].endsWith("Bitrate: 128 kbps"));
		String[] missing = trackInfo(3);
		assertEquals("Hilang", missing[0]);
		assertNull(missing[1]);
		// The missing asset shows only its title: no artist is found, and no stream text appears
		// for an item that is not a stream.
		assertNull(missing[3]);
	}

	@Test
	public void setAsAlarmAsksForSettingsAndStorageFirst() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Permission is refused before start, so choosing the alarm goes through the dialog.
		support.canWriteSettings(false);
		start();

		support.selectContextItem(0, 3);
		support.confirm(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// the user allows changing settings, then storage
		support.allowWriteSettings(settings, Activity.RESULT_OK);
		// The alarm choice, context item 3, requests storage with code 3.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		support.grantStorage(3);

		// The last started intent is the SetRingtoneService call that follows the grant.
		Intent set = support.started.get(support.started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// The type extra is read by its literal key, and TYPE_ALARM is expected.
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareATrackAndWhatIsPlaying() {
		start();

		support.selectContextItem(0, 4);
		assertEquals("Listening to Lagu Dua " + MUSIC + "lagu-dua.wav",
				support.nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		support.clickRow(2);
		support.selectOption(R.id.share);
		// Sharing from the options menu after tapping row 2 sends that track's title and URL.
		assertEquals("Listening to Lagu Tiga " + MUSIC + "lagu-tiga.wav",
				support.nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerOn() {
		start();
		// Cleared so managerActions reports only what refresh sends.
		support.started.clear();

		Menu menu = support.optionsMenu();
		// Goes through the menu as a tap would, not through a direct onOptionsItemSelected call.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		support.settle();
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		// Refresh sends EXPAND alone, with no LOAD.
		assertEquals(List.of(P + "Audio590913.PlaylistManager.action.EXPAND"), managerActions());
		assertEquals(3, support.rows().size());
	}

	@Test
	public void stopFromTheMenu() {
		start();
		support.clickRow(0);

		support.selectOption(R.id.stop);
		assertTrue(support.service.isStopped());
		assertEquals("", support.text(null, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void autoPlayTrackPlaysOnceTheListIsExpanded() {
		screen = support.start(support.launcherIntent("Audio590913").putExtra("AutoPlayTrack", 2));

		// AutoPlayTrack 2 plays the third row, lagu-tiga.
		assertEquals(MUSIC + "lagu-tiga.wav", playing());
		assertTrue(support.service.isPlaying());
		// stopped, then rotated: nothing starts
		support.selectOption(R.id.stop);
		screen = support.recreate();
		assertEquals("Stopped", support.playing());
	}
}
