/*
 * Drives the Audio590904 screen end to end under Robolectric. Each test launches the screen
 * through the launcher intent that ScreenTestSupport builds, and support also exposes the bound
 * AudioService, whose playlist, modes and position the assertions read. Before any launch, up
 * registers a bundled asset, a remote file and a stream under FOLDER. Tests then act through rows,
 * the control bar, the options menu and the context menu, and compare screen text, service state,
 * started intents and toasts. down closes the support and resets Robolectric's DataSource state,
 * so the descriptor transform that the track-info test sets does not carry into later tests.
 */
package com.zenmetro.laguindonesiatimur;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/** Audio590904's jobs, through its launcher intent, its manager and the bound AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio590904Test {
    /**
     * Asset folder given to addMedia. Every SetRingtoneService intent must carry it as the folder
     * extra, and the track-info test opens lagu-satu.wav under it directly to learn the asset's
     * offset.
     */
    private static final String FOLDER = "Audio590904/playlist_1030161_748712_590904";
    /**
     * Remote track: it becomes the second row, is the key for album metadata, and ends the text
     * shared for row 1.
     */
    private static final String LIMA = "http://localhost:8089/music/lagu-lima.wav";
    /**
     * Stream URL, expected as the third playlist item's url after expansion and as the current
     * item when auto-play picks index 2.
     */
    private static final String STREAM = "http://localhost:8089/stream";

    private ScreenTestSupport support;
    private Audio590904 screen;

    @Before
    public void up() throws Exception {
        support = new ScreenTestSupport();
        // Registered before any launch so the list the screen expands holds the asset, the remote
        // file and the stream, which the tests expect as rows 0, 1 and 2.
        support.addMedia(FOLDER, "lagu-satu.wav", LIMA, STREAM);
    }

    @After
    public void down() {
        support.close();
        DataSource.reset();
    }

    private void start() {
        // Sets screen so tests can reach its views, assets and managed dialogs; the auto-play test
        // calls support.start itself to add an extra.
        screen = support.start(support.launcherIntent("Audio590904"));
    }

    @Test
    public void theListExpandsItsM3uEntryThroughTheManager() {
        start();

        assertEquals("Lagu Timur 4", support.title());
        // Each row reads "title | description": the bundled asset first, then the two entries the
        // M3U playlist expanded into.
        assertEquals(Arrays.asList("Lagu Satu | A bundled track", "Lagu Lima | From an M3U playlist",
                "Radio Timur | From an M3U playlist"), support.rows());
        // The manager saved the expanded list to the app's private files under this name.
        assertTrue(screen.getFileStreamPath("Audio590904_playlist.json").exists());
        // Index 2 is the third row, so the stream entry keeps its URL through expansion.
        assertEquals(STREAM, support.service.getPlaylist().getItem(2).url);
        // A plain launch plays nothing, so the control bar shows the placeholder title.
        assertEquals("No track", support.text(null, R.id.track_title));
    }

    @Test
    public void tapPlaysTheRowsTrack() {
        start();
        support.clickRow(1);

        assertEquals("Lagu Lima", support.playing());
        assertEquals("Lagu Lima", support.text(null, R.id.track_title));
        // While a track plays, pause is visible and play is hidden; the pause step in the next
        // test checks the reverse.
        assertTrue(support.shown(R.id.pause));
        assertFalse(support.shown(R.id.play));
    }

    @Test
    public void theControlBarPausesPlaysSkipsAndSeeks() {
        start();
        support.clickRow(0);
        support.click(R.id.pause);
        // support.playing reports "Paused" in place of a title while paused.
        assertEquals("Paused", support.playing());
        assertTrue(support.shown(R.id.play));
        support.click(R.id.play);
        assertEquals("Lagu Satu", support.playing());
        // next and prev step through the list in order: from row 0, next gives row 1 and prev
        // returns to row 0.
        support.click(R.id.next);
        assertEquals("Lagu Lima", support.playing());
        support.click(R.id.prev);
        assertEquals("Lagu Satu", support.playing());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true and progress 1500.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        support.settle();
        // Dividing by 500 allows for rounding, since any position from 1500 to 1999 gives 3. The
        // label shows 0:01 because 1500 ms rounds down to whole seconds.
        assertEquals(3, support.service.getCurrentPosition() / 500);
        assertEquals("0:01", support.text(null, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheSubmenus() {
        start();
        support.clickRow(0);
        // Each tap on the repeat indicator moves to the next mode and toasts it: off, then one
        // song, then all songs, then off again. Three taps therefore end in the starting mode.
        for (String toast : new String[] {"Repeating the current song", "Repeating all songs", "Repeat is off"}) {
            support.click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.OFF, support.service.getRepeatMode());
        support.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.service.getShuffleMode());
        // Shuffling keeps the playing song at index 0, and the rows shown follow the service's
        // reordered playlist.
        assertEquals("Lagu Satu", support.service.getPlaylist().getItem(0).title);
        assertEquals(ScreenTestSupport.rows(support.service.getPlaylist()), support.rows());

        // The submenu items set a mode directly instead of cycling through the modes.
        support.selectOption(R.id.repeat_mode_single);
        support.selectOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, support.service.getShuffleMode());
        // The menu's check mark follows the service's repeat mode.
        assertTrue(support.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    /** Chooses Track info on the row and waits for the info dialog; its view. */
    private View trackInfo(int row) throws Exception {
        // A dialog left open by an earlier call is closed with its positive button first.
        Dialog open = ShadowDialog.getLatestDialog();
        if (open instanceof AlertDialog && open.isShowing()) {
            support.confirm(DialogInterface.BUTTON_POSITIVE);
            // Robolectric prepares a managed dialog only when it creates it (Android: at every show).
            screen.removeDialog(2);
        }
        // Closing the earlier dialog clears showingTrackInfo, so the await below waits only for
        // the new dialog.
        assertFalse(screen.showingTrackInfo);
        support.selectContextItem(row, 6);
        // Polls until the screen reports the info dialog as showing, since the details arrive
        // after the menu choice.
        support.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAStreamAndAnAssetThatCannotBeOpened() throws Exception {
        start();
        // The lookup opens the asset itself: its descriptor is known by its offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Opening the asset here gives its start offset in the apk; for example, an offset of 4096
        // makes the key "fd@4096".
        long offset = screen.getAssets().openFd(FOLDER + "/lagu-satu.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("fd@" + offset), METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("fd@" + offset), METADATA_KEY_YEAR, "1999");
        // The remote file is keyed by its URL, and only an album is given, so its artist field
        // stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(LIMA, METADATA_KEY_ALBUM, "Timur");

        View info = trackInfo(0);
        assertEquals("Lagu Satu", support.shownText(info, R.id.title_text));
        assertEquals("Band", support.shownText(info, R.id.artist_text));
        // shownText gives null for a field the dialog hides; here no album was registered for the
        // asset.
        assertEquals(null, support.shownText(info, R.id.album_text));
        assertEquals("1999", support.shownText(info, R.id.year_text));
        assertEquals("A bundled track", support.shownText(info, R.id.description_text));

        info = trackInfo(1);
        assertEquals("Timur", support.shownText(info, R.id.album_text));
        assertEquals(null, support.shownText(info, R.id.artist_text));

        info = trackInfo(2);
        // For a stream, the title field adds a blank line and the stream's name, and the stream
        // text runs from its status to its bitrate.
        assertEquals("Radio Timur\n\nLagu Indonesia Timur", support.shownText(info, R.id.title_text));
        assertTrue(support.shownText(info, R.id.shoutcast_text).startsWith("Online\n"));
        assertTrue(support.shownText(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));

        // the screen's list, which the service holds too, now names an asset that is not there
        support.service.getPlaylist().getItem(0).url = "missing.wav";
        info = trackInfo(0);
        assertEquals("Lagu Satu", support.shownText(info, R.id.title_text));
        // The asset cannot be opened, so no metadata shows, while the title and description still
        // come from the list item.
        assertEquals(null, support.shownText(info, R.id.artist_text));
        assertEquals("A bundled track", support.shownText(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // Without write-settings permission, choosing a ringtone first shows a dialog whose
        // positive button opens the system settings screen.
        support.canWriteSettings(false);
        support.selectContextItem(0, 1);
        support.confirm(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent names this app through a package: URI.
        assertEquals("package:com.zenmetro.laguindonesiatimur", settings.getDataString());

        // On return from settings, the screen requests storage permission with code 1, the same
        // number as the ringtone menu item; the Audio590913 alarm test sees code 3 for item 3.
        support.allowWriteSettings(settings, 0);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        support.grantStorage(1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, later choices start SetRingtoneService straight away, with
        // no dialogs.
        support.selectContextItem(1, 2);
        support.selectContextItem(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        List<Integer> types = new ArrayList<Integer>();
        for (Intent sent : support.started) {
            if (sent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                types.add(sent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
                assertEquals(FOLDER, sent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
            }
        }
        // The types are RingtoneManager constants in the order chosen: ringtone 1, notification 2,
        // alarm 4.
        assertEquals(Arrays.asList(1, 2, 4), types);

        support.selectContextItem(2, 3);
        // A stream row is refused with a toast, and no service is started.
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        start();
        support.selectContextItem(1, 4);
        // Sharing a row sends its title followed by its URL.
        assertEquals("Listening to Lagu Lima " + LIMA, support.nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        support.selectOption(R.id.share);
        // With nothing played yet, sharing from the options menu sends a fallback text; once a row
        // is tapped, it sends that track's title.
        assertEquals("Listening to Lagu Indonesia Timur", support.nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        support.clickRow(0);
        support.selectOption(R.id.share);
        assertEquals("Listening to Lagu Satu", support.nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnMeanwhile() {
        start();
        MenuItem refresh = support.optionsMenu().findItem(R.id.refresh);
        // The count of intents sent so far; the intent at that index is the first one refresh
        // sends.
        int before = support.started.size();
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows its action view until the expand finishes; settle lets it finish,
        // and the item collapses.
        assertTrue(refresh.isActionViewExpanded());
        support.settle();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals("com.zenmetro.laguindonesiatimur.Audio590904.PlaylistManager.action.EXPAND",
                support.started.get(before).getAction());
        // Expanding again replaces the rows instead of adding to them, so there are still three.
        assertEquals(3, support.rows().size());
    }

    @Test
    public void stopEndsPlayback() {
        start();
        support.clickRow(0);
        support.selectOption(R.id.stop);

        assertTrue(support.service.isStopped());
        assertTrue(support.shown(R.id.play));
        // Stop clears the title and resets the time label to 0:00.
        assertEquals("", support.text(null, R.id.track_title));
        assertEquals("0:00", support.text(null, R.id.time_current));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceTheListIsIn() {
        // AutoPlayTrack 2 plays the third row once the list has loaded.
        screen = support.start(support.launcherIntent("Audio590904").putExtra("AutoPlayTrack", 2));

        assertEquals("Radio Timur", support.playing());
        assertEquals(STREAM, support.service.getCurrentItem().url);
        // stopped, then rotated: nothing starts
        support.selectOption(R.id.stop);
        // The recreated screen gets the same launch intent with the extra, yet it must not play
        // again after a stop.
        screen = support.recreate();
        assertEquals("Stopped", support.playing());
    }
}
