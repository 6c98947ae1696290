/*
 * Runs Audio590897_PlaylistManager's intent handler directly, recording its local broadcasts and
 * reading its STATUS preference. save() builds the screen's playlist from resource arrays and
 * publishes it, then runs SAVE to write FILE. It then clears both the current playlist and the
 * recorded broadcasts, so that each LOAD starts from the file alone. The tests cover a fresh file
 * (FRESH), an aged file (STALE), no file (NOT_FOUND) and a truncated file (ERROR_LOADING). Each
 * expects one broadcast whose status matches the stored one.
 */
package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio590897_PlaylistManager's LOAD of its saved playlist file, as the screen sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerLoadTest {
    private static final String FILE = "Audio590897_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private Audio590897_PlaylistManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Audio590897_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Audio590897_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio590897_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio590897_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio590897_PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    /** The fixed playlist of Audio590897, saved through the manager's SAVE. */
    private Playlist save() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio590897_track_files, R.array.Audio590897_track_titles,
                R.array.Audio590897_track_descriptions, R.array.Audio590897_track_types);
        builder.name = "Audio590897/playlist_1030161_748712_590897";
        builder.id = "com.zenmetro.laguindonesiatimur.Audio590897";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        // A non-zero current index and ALL_TRACKS, so the load can show that both survive the
        // round trip.
        playlist.setCurrentIndex(2);
        Audio590897_PlaylistManager.setCurrentPlaylist(playlist);
        handle(new Intent(Audio590897_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio590897_PlaylistManager.EXTRA_FILENAME, FILE));
        // With no current playlist left, whatever is current after LOAD must have come from the
        // file.
        Audio590897_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        return playlist;
    }

    private void load(long maxAge) {
        handle(new Intent(Audio590897_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio590897_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio590897_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
    }

    /**
     * The handler runs synchronously; idling the main looper then delivers the broadcasts it
     * posted.
     */
    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        return context.getSharedPreferences("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager", 0)
                .getString("STATUS", null);
    }

    /**
     * Exactly one NOT_LOADED broadcast, with its status equal to the one stored in the
     * preferences.
     */
    private void assertNotLoaded(String status) {
        assertEquals(1, broadcasts.size());
        assertEquals(Audio590897_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, broadcasts.get(0).getAction());
        assertEquals(status, broadcasts.get(0).getStringExtra(Audio590897_PlaylistManager.EXTRA_STATUS));
        assertEquals(status, status());
    }

    @Test
    public void loadsTheSavedPlaylistAndHandsItToTheService() {
        Playlist saved = save();
        load(DAY);

        assertEquals(1, broadcasts.size());
        Intent loaded = broadcasts.get(0);
        assertEquals(Audio590897_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals(FILE, loaded.getStringExtra(Audio590897_PlaylistManager.EXTRA_FILENAME));
        assertEquals("com.zenmetro.laguindonesiatimur.Audio590897",
                loaded.getStringExtra(Audio590897_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("FRESH", status());
        Playlist playlist = Audio590897_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.updatedPlaylist);
        // The loaded playlist must have the same items in the same order. It is a new object read
        // from the file, not the saved one.
        assertEquals(true, playlist.matches(saved) && playlist.hasSameOrder(saved));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("Audio590897/playlist_1030161_748712_590897", playlist.folder);
        // Track types are kept, so the fourth item is still a stream after loading.
        assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(3).type);
    }

    @Test
    public void aStaleFileIsNotLoaded() throws Exception {
        save();
        java.io.File file = context.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Reads the savedAt number at the start of the JSON; the regex only matches if savedAt is
        // the first key.
        long savedAt = Long.parseLong(json.replaceFirst("(?s)^\\{\"savedAt\":(\\d+).*", "$1"));
        // Moves the timestamp two days back, for example 172,800,000 ms earlier, by replacing
        // every occurrence of its digits.
        Files.write(file.toPath(), json.replace(String.valueOf(savedAt), String.valueOf(savedAt - 2 * DAY))
                .getBytes(StandardCharsets.UTF_8));

        // no max age given: the manager's one day applies
        handle(new Intent(Audio590897_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio590897_PlaylistManager.EXTRA_FILENAME, FILE));
        assertNotLoaded("STALE");

        // a max age of 0 takes the file whatever its age
        broadcasts.clear();
        // A max age of 0 turns off the age check, so the same two-day-old file loads.
        load(0);
        assertEquals(Audio590897_PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcasts.get(0).getAction());
    }

    @Test
    public void aMissingFileIsNotFound() {
        // Nothing was saved first, so FILE does not exist.
        load(DAY);
        assertNotLoaded("NOT_FOUND");
    }

    @Test
    public void aBadFileIsAnErrorLoading() throws Exception {
        save();
        // Mode 0 opens the file privately and overwrites it with JSON that breaks off mid-object.
        try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
            out.write("{\"savedAt\":1,\"items\":[{\"title\":".getBytes(StandardCharsets.UTF_8));
        }
        // A max age of 0 rules out age as the reason, so the failure can only come from reading
        // the file.
        load(0);
        assertNotLoaded("ERROR_LOADING");
    }
}
