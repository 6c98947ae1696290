/*
 * Calls Audio590864_PlaylistManager's intent handler directly and collects each local broadcast it
 * sends, in order. setUp publishes a playlist with the screen's id, folder and AUTOMATIC expand
 * mode as the current playlist, which EXPAND then works on. The success case serves files from
 * stubs/server/www on StubWebServer.DEFAULT_PORT. It checks the expanded tracks, the two
 * broadcasts, the STATUS preference and the saved file. The failure cases use an empty folder, or
 * a socket that accepts but never replies, and expect exactly one ERROR broadcast and no saved
 * file.
 */
package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmetro.laguindonesiatimur.stubs.StubWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio590864_PlaylistManager's EXPAND of the screen's arrays, whose M3U and PLS entries the
 * stand-in web server serves on the port the arrays name, and its CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerExpandTest {
    /**
     * The file EXPAND is asked to save into the app's private files.
     */
    private static final String FILE = "Audio590864_playlist.json";
    private static final String ID = "com.zenmetro.laguindonesiatimur.Audio590864";
    /**
     * The expanded remote URLs are expected on this host and port, since the stub server listens
     * on DEFAULT_PORT.
     */
    private static final String HOST = "http://localhost:" + StubWebServer.DEFAULT_PORT;

    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private Audio590864_PlaylistManager manager;
    private StubWebServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The service is created but never started; tests call onHandleIntent themselves on the
        // thread of their choice.
        manager = Robolectric.buildService(Audio590864_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Audio590864_PlaylistManager.PLAYLIST_EXPANDED,
                Audio590864_PlaylistManager.PLAYLIST_SAVED, Audio590864_PlaylistManager.ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, filter);
        // as the screen does before it sends EXPAND
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio590864/playlist_1030161_748712_590864";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.id = ID;
        // EXPAND works on whatever playlist is current, so it must be set before any expand intent
        // is handled.
        Audio590864_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(File folder) throws Exception {
        // Serves the given folder with default Settings; tearDown stops it.
        server = new StubWebServer(folder, new StubWebServer.Settings());
        server.start(StubWebServer.DEFAULT_PORT);
    }

    /**
     * Names the screen's four resource arrays, which hold the entries to expand, and asks the
     * manager to save to FILE once expanding is done.
     */
    private static Intent expandIntent() {
        return new Intent(Audio590864_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio590864_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio590864_track_files)
                .putExtra(Audio590864_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio590864_track_titles)
                .putExtra(Audio590864_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio590864_track_descriptions)
                .putExtra(Audio590864_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio590864_track_types)
                .putExtra(Audio590864_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio590864_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * The manager keeps its last status under STATUS in these preferences; the value is null if it
     * never wrote one.
     */
    private String status() {
        return context.getSharedPreferences("com.zenmetro.laguindonesiatimur.Audio590864.PlaylistManager", 0)
                .getString("STATUS", null);
    }

    /**
     * Idles first so posted broadcasts arrive. It then requires a single ERROR broadcast carrying
     * the status and the playlist id, the same status stored, and no file written.
     */
    private void assertOnlyError(String status) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(Audio590864_PlaylistManager.ERROR, broadcasts.get(0).getAction());
        assertEquals(status, broadcasts.get(0).getStringExtra(Audio590864_PlaylistManager.EXTRA_STATUS));
        assertEquals(ID, broadcasts.get(0).getStringExtra(Audio590864_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(status, status());
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandsTheM3uAndPlsEntriesInPlaceAndSaves() throws Exception {
        startServer(new File("stubs/server/www"));
        // The handler runs synchronously here, so the work is done once it returns.
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // EXPANDED must come before SAVED, and the saved broadcast names the file.
        assertEquals(2, broadcasts.size());
        assertEquals(Audio590864_PlaylistManager.PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(ID, broadcasts.get(0).getStringExtra(Audio590864_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(Audio590864_PlaylistManager.PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertEquals(FILE, broadcasts.get(1).getStringExtra(Audio590864_PlaylistManager.EXTRA_FILENAME));
        assertEquals("SAVED", status());

        Playlist playlist = Audio590864_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist is handed to AudioService.updatedPlaylist as the same object.
        assertSame(playlist, AudioService.updatedPlaylist);
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.append(item.type).append(' ').append(item.title).append(' ').append(item.url).append('\n');
        }
        // Each M3U or PLS entry is replaced in place by the tracks it lists, so the asset stays
        // first and the stream URL appears twice.
        assertEquals("ASSET Lagu Satu lagu-satu.wav\n"
                + "REMOTE Lagu Dua " + HOST + "/music/lagu-dua.wav\n"
                + "STREAM Radio Timur " + HOST + "/stream\n"
                + "REMOTE Lagu Lima " + HOST + "/music/lagu-lima.wav\n"
                + "STREAM Radio Timur " + HOST + "/stream\n"
                + "REMOTE Lagu Enam " + HOST + "/music/lagu-enam.wav\n"
                + "REMOTE Lagu Tiga " + HOST + "/music/lagu-tiga.wav\n", tracks.toString());
        assertEquals("From a PLS playlist", playlist.getItem(6).description);

        // Reading FILE back must give the tracks in the same order as the playlist in memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        assertEquals(true, loader.read(context).hasSameOrder(playlist));
    }

    @Test
    public void aPlaylistEntryThatCannotBeFetchedIsAnErrorExpanding() throws Exception {
        // The server runs but has nothing to serve, so fetching a playlist entry fails and nothing
        // is saved.
        startServer(Files.createTempDirectory("empty").toFile());
        manager.onHandleIntent(expandIntent());
        assertOnlyError("ERROR_EXPANDING");
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnTheServer() throws Exception {
        // A bare socket on the same loopback port with a backlog of 1. It accepts the expander's
        // connection but never writes a reply.
        try (ServerSocket silent = new ServerSocket(StubWebServer.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
            // The handler blocks waiting on the server, so it runs on its own thread while the
            // test thread sends CANCEL.
            Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
            worker.start();
            // accept returns once the expander has connected, so the request is in flight before
            // the cancel.
            try (Socket connection = silent.accept()) {
                // the expander now waits for an answer that never comes
                Thread.sleep(200);
                // CANCEL arrives through onStartCommand with startId 2, as a second command while
                // the first is still running.
                manager.onStartCommand(new Intent(Audio590864_PlaylistManager.ACTION_CANCEL), 0, 2);
                // Waits up to 10 seconds; the worker must have ended, which shows the cancel
                // released it.
                worker.join(10000);
            }
            assertFalse(worker.isAlive());
        }
        // Checked after both sockets are closed; the status recorded is CANCELLED_EXPANDING.
        assertOnlyError("CANCELLED_EXPANDING");
    }
}
