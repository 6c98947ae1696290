/*
 * Drives AudioService under Robolectric, where ShadowMediaPlayer plays registered sources of 2000
 * ms each: one asset WAV and three remote MP3 URLs. Before each test, a local broadcast receiver
 * is registered that writes every service broadcast into heard. The service is created, and its
 * instance is taken from its binder. Tests call onStartCommand directly through send, then idle
 * the main looper so that posted callbacks such as prepare completion run. idleFor moves the
 * shadow clock forward, which makes playback advance and tracks finish. After each test, the
 * service is destroyed and the receiver removed.
 */
package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Used both as the playlist id and as the class name the notification's content intent must
     * open.
     */
    private static final String SCREEN = "com.zenmetro.laguindonesiatimur.Audio590864";
    /**
     * Remote items have URLs of WEB plus the file name, matching the sources registered in bind.
     */
    private static final String WEB = "http://localhost:8089/";
    /**
     * Asset tracks are looked up under this folder, as bind does when it opens lagu-satu.wav.
     */
    private static final String FOLDER = "Audio590864/playlist_1030161_748712_590864";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts received, each as "ACTION" or "ACTION=extra". */
    private final List<String> heard = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the common prefix so entries read like STATE_CHANGED. Only the first non-null
            // of state, now-playing text and error message is kept, tried in that order.
            String name = intent.getAction().replace("com.zenmetro.laguindonesiatimur.broadcast.", "");
            String extra = intent.getStringExtra(AudioService.EXTRA_STATE);
            if (extra == null) extra = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            if (extra == null) extra = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            heard.add(extra != null ? name + "=" + extra : name);
        }
    };

    @Before
    public void bind() throws IOException {
        // MediaInfo(2000, 0) gives each source a 2000 ms duration and no preparation delay.
        // ShadowMediaPlayer only knows sources that are registered this way.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd(FOLDER + "/lagu-satu.wav")),
                new MediaInfo(2000, 0));
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB + name), new MediaInfo(2000, 0));
        }
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        // Only create() runs; the start intent is not delivered, because each test sends its own
        // commands through onStartCommand.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder is a ServiceBinder whose serviceReference leads back to the running
        // AudioService; this is the instance every test drives.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
    }

    @After
    public void unbind() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Items are appended straight to the builder's item list, and the folder is always FOLDER.
     */
    private static Playlist playlist(String id, AudioItem... items) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, FOLDER);
        for (AudioItem item : items) builder.items.add(item);
        return builder.build();
    }

    private static AudioItem remote(String name) {
        // The title is the bare file name, so playing() can be compared with names like "a.mp3".
        return new AudioItem(name, WEB + name, "", AudioItem.TrackType.REMOTE);
    }

    /**
     * Installs three remote tracks with the given repeat mode and returns the same Playlist
     * object, so tests can read its current index.
     */
    private Playlist remotePlaylist(Playlist.RepeatMode repeat) {
        Playlist list = playlist(SCREEN, remote("a.mp3"), remote("b.mp3"), remote("c.mp3"));
        service.setPlaylist(list);
        service.setRepeatMode(repeat);
        return list;
    }

    /**
     * startId 1 is passed each time. Idling afterwards lets the commands the service posted finish
     * before any assertion runs.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The title of the service's current item, which for remote items is the file name.
     */
    private String playing() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playsAnAssetTrackAndBroadcastsEachStepInOrder() {
        service.setPlaylist(playlist(SCREEN, new AudioItem("Lagu Satu", "lagu-satu.wav", "", AudioItem.TrackType.ASSET)));

        // A single asset track: it is not a stream, and its 2000 ms duration comes from the
        // registered MediaInfo.
        send(service.getPlayAction(), 0);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(2000, service.getDuration());
        // The order matters: track change and now-playing text come before Preparing, and Playing
        // comes only after preparation finishes on the looper.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED=Lagu Satu, STATE_CHANGED=Preparing, STATE_CHANGED=Playing]",
                heard.toString());
    }

    @Test
    public void pauseKeepsThePlaceAndPlayResumesTheSameTrack() {
        remotePlaylist(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        // Half a second of playback passes, so the pause should hold position 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertEquals(500, service.getCurrentPosition());

        heard.clear();
        // Playing the same index while paused resumes from 500 instead of restarting. That is why
        // only one STATE_CHANGED=Playing broadcast, with no track change, is heard.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getCurrentPosition());
        assertEquals("[STATE_CHANGED=Playing]", heard.toString());
    }

    @Test
    public void repeatingAllTracksWrapsAroundAtBothEnds() {
        Playlist list = remotePlaylist(Playlist.RepeatMode.ALL_TRACKS);
        // Starts at index 2, the last track, so that next and previous cross the ends.
        send(service.getPlayAction(), 2);

        // With ALL_TRACKS, next from index 2 wraps to index 0.
        send(service.getNextAction());
        assertEquals("a.mp3", playing());
        assertTrue(service.isPlaying());

        // Previous from index 0 wraps back to index 2, and the playlist's own current index
        // follows.
        send(service.getPreviousAction());
        assertEquals("c.mp3", playing());
        assertEquals(2, list.getCurrentIndex());

        // The last track's end moves on to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Advancing by the 2000 ms duration finishes c.mp3, and playback continues with a.mp3.
        assertEquals("a.mp3", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatingOneTrackReplaysItAtItsEndButNotOnNextOrPrevious() {
        remotePlaylist(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // Clearing here makes sure the TRACK_CHANGED checked below comes from the replay at the
        // end of the track.
        heard.clear();

        // The 2000 ms duration elapses and c.mp3 starts again, with a fresh TRACK_CHANGED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("c.mp3", playing());
        assertTrue(service.isPlaying());
        assertTrue(heard.contains("TRACK_CHANGED"));

        // Next leaves index 2 for index 0 despite ONE_TRACK.
        send(service.getNextAction());
        assertEquals("a.mp3", playing());

        // Previous from index 0 stays on a.mp3 and keeps it playing.
        send(service.getPreviousAction());
        assertEquals("a.mp3", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theLastTrackEndsPlaybackWhenNotRepeating() {
        remotePlaylist(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);

        // Without repeat, next on the last track stays on c.mp3.
        send(service.getNextAction());
        assertEquals("c.mp3", playing());

        // When the last track ends without repeat, the service stops, and the position is then
        // reported as -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aTrackThatFailsIsReportedAndSkippedUpToTheLimit() {
        // The data source for gone.mp3 is made to throw an IOException, so its track fails to
        // load.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB + "gone.mp3"), new IOException("gone"));
        service.setPlaylist(playlist(SCREEN, remote("gone.mp3"), remote("a.mp3")));

        send(service.getPlayAction(), 0);

        // The failure is broadcast with the file name in the message, then playback moves on to
        // the next track. A successful start resets errorCount to 0.
        assertTrue(heard.contains("ERROR=" + app.getString(R.string.audio_error_playing_track, "gone.mp3")));
        assertEquals("a.mp3", playing());
        assertTrue(service.isPlaying());
        assertEquals(0, service.errorCount);

        // With every track failing and repeat on, playback gives up after MAX_ERRORS.
        Playlist failing = playlist(SCREEN, remote("gone.mp3"));
        // The repeat mode is set on the playlist itself, not through setRepeatMode.
        failing.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(failing);
        // With one failing track and ALL_TRACKS, each failure leads back to the same track.
        // errorCount climbs to MAX_ERRORS, and there the service stops instead of looping forever.
        send(service.getNextAction());
        assertEquals(AudioService.MAX_ERRORS, service.errorCount);
        assertTrue(service.isStopped());
    }

    @Test
    public void playingRunsInTheForegroundUntilStopped() {
        remotePlaylist(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);

        // Playback puts the service in the foreground with a notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification opens the SCREEN activity and marks the intent with fromNotification
        // set to true.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        heard.clear();
        send(service.getStopAction());
        // Stopping leaves the foreground and removes the notification, and only a Stopped state
        // change is broadcast.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals("[STATE_CHANGED=Stopped]", heard.toString());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysWhenTheManagerHandsItOver() {
        // A PLAY for a playlist the service does not hold yet carries the playlist id, the track
        // index and title, and a PendingIntent that asks Audio590897_PlaylistManager to load
        // "a.json".
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN);
        play.putExtra(AudioService.EXTRA_TITLE, "b.mp3");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(app, 0, Audio590897_PlaylistManager.createLoadIntent(app, "a.json"), 0));
        service.onStartCommand(play, 0, 1);

        // The service fires the load intent, so the manager's LOAD is the next service started.
        // The service waits in Preparing without idling.
        assertEquals(Audio590897_PlaylistManager.ACTION_LOAD, shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());

        Playlist loaded = playlist(SCREEN, remote("a.mp3"), remote("b.mp3"));
        // The loaded playlist arrives through the static onPlaylistLoaded. After idling, the
        // service holds that exact object and plays the requested index 1, b.mp3.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals("b.mp3", playing());
        assertTrue(service.isPlaying());

        // A newer copy of the playlist being played takes its place, at the same track.
        Playlist expanded = playlist(SCREEN, remote("c.mp3"), remote("b.mp3"));
        // The expanded playlist has the same id as the one playing, so it replaces it. Index 1 is
        // carried over even though the item at index 0 differs.
        AudioService.onPlaylistExpanded(expanded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
    }
}
