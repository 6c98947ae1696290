/*
 * Tests AudioCacheService on its own. The service is built with Robolectric, commands go to
 * onStartCommand, and runStarted runs each helper IntentService the service starts
 * (FileDownloader, AudioCacheUpdater, AudioCacheSaver, AudioCacheLoader) on the test thread. The
 * receiver records the suffix of each local broadcast in arrival order, so assertions compare the
 * whole sequence. AsyncTasks run inline, and the main looper is idled after each step so posted
 * replies and broadcasts land before the checks. served starts a web server over a temporary
 * folder on first use, and tearDown stops it, destroys the service and unregisters the receiver.
 */
package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmetro.laguindonesiatimur.CacheItem.CacheState;
import com.zenmetro.laguindonesiatimur.stubs.StubWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.zenmetro.laguindonesiatimur.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared prefix, so broadcasts holds short names such as DOWNLOADED.
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private StubWebServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the thread that starts them, so their work is done before the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "SAVED", "LOADED", "DELETED",
                "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // Registered before the service is created, so no broadcast from startup is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void command(String action, String extra, String value) {
        // The action is the prefix plus "AudioCache.action." plus the name; flags 0 and start id
        // 1.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(extra, value), 0, 1);
        // Idling the main looper delivers whatever the command posted, including local broadcasts.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the next service of this type the app started, as its worker thread would, and delivers its replies. */
    private void runStarted(Class<? extends IntentService> type) throws Exception {
        Intent intent;
        // Skips services of other types until one of the requested type comes up.
        do
            intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(type.getName()));
        ServiceController<? extends IntentService> helper = Robolectric.buildService(type, intent).create();
        // onHandleIntent is protected, so it is reached through reflection and called directly
        // instead of on the IntentService's worker thread.
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(helper.get(), intent);
        helper.destroy();
        // Lets replies the helper posted reach the cache service and the receiver before the test
        // goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Puts the file in the stand-in web server's folder and gives its address. */
    private String served(String name, byte[] body) throws Exception {
        Files.write(folder.getRoot().toPath().resolve(name), body);
        // The server starts once, on a free port chosen by passing 0; later files share it.
        if (server == null) {
            server = new StubWebServer(folder.getRoot(), new StubWebServer.Settings());
            server.start(0);
        }
        return "http://localhost:" + server.getPort() + "/" + name;
    }

    private boolean downloadNotificationShows() {
        // True while a notification with the download notification id is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadCachesTheServedFile() throws Exception {
        byte[] song = new byte[200 * 1024];
        // One non-zero byte in 200 KiB of zeros, so the byte comparison catches a copy that is
        // shifted or cut short.
        song[1234] = 7;
        String uri = served("song.mp3", song);

        command("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        // The notification appears as soon as the download is queued, before FileDownloader runs.
        assertTrue(downloadNotificationShows());
        runStarted(FileDownloader.class);

        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        assertArrayEquals(song, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertFalse(downloadNotificationShows());

        // Asked again, the file is found in the cache: nothing is downloaded and no notification shows.
        command("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        // A second request finds the saved file: the only new broadcast is ALREADY_IN_CACHE, and
        // no service is started.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(downloadNotificationShows());
    }

    @Test
    public void aTextHtmlAnswerIsRefused() throws Exception {
        String uri = served("page.html", "<html><body>Not audio</body></html>".getBytes("UTF-8"));

        command("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        runStarted(FileDownloader.class);

        CacheItem item = service.getItem(uri);
        // An HTML answer leaves the item in ERROR, unsaved and with no file, and ERROR is the only
        // broadcast.
        assertEquals(CacheState.ERROR, item.state);
        assertFalse(item.saved);
        assertFalse(new File(item.fileName).exists());
        assertEquals(List.of("ERROR"), broadcasts);
        assertFalse(downloadNotificationShows());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String uri = served("late.mp3", new byte[1000]);
        service.setCurrentFilename("first.cache");
        command("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        // The download is requested while first.cache is current and finishes after the switch to
        // second.cache.
        service.setCurrentFilename("second.cache");

        runStarted(FileDownloader.class);
        // AudioCacheUpdater writes the result into first.cache, the file current when the download
        // began.
        runStarted(AudioCacheUpdater.class);

        CacheItem item = AudioCacheMap.readFrom(app.getFileStreamPath("first.cache")).getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(new File(item.fileName).exists());
        // The map now current does not track the URL.
        assertFalse(service.isTracked(uri));
        assertEquals(List.of("DOWNLOADED"), broadcasts);
        assertFalse(downloadNotificationShows());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = "http://localhost/a.mp3";
        // getNewPath gives where the service would store this URL; an empty file there, marked
        // saved and DOWNLOADED, looks like a finished download.
        File file = new File(service.cacheMap.getNewPath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.cacheMap.setPath(uri, file.getPath());
        service.setSaved(uri, true);
        service.setStatus(uri, CacheState.DOWNLOADED);

        command("DELETE", AudioCacheService.EXTRA_FROM_URI, uri);

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // DELETE removes the file and puts the item back in READY.
        assertEquals(CacheState.READY, service.getItem(uri).state);
        assertEquals(List.of("DELETED"), broadcasts);
    }

    @Test
    public void aSavedMapLoadsTheSameIntoANewService() throws Exception {
        service.cacheMap.setPath("http://localhost/a.mp3", "/music/a.mp3");
        service.setSaved("http://localhost/a.mp3", true);
        service.setStatus("http://localhost/a.mp3", CacheState.DOWNLOADED);
        service.setProgress("http://localhost/a.mp3", 4200);
        // b is only queued and never saved, to check that a non-saved item keeps its state through
        // a reload.
        service.setStatus("http://localhost/b.mp3", CacheState.QUEUED);

        command("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "list.cache");
        // SAVED is broadcast only once AudioCacheSaver has run.
        runStarted(AudioCacheSaver.class);
        assertEquals(List.of("SAVED"), broadcasts);

        // A new process: no map is registered and the service starts empty.
        controller.destroy();
        // Clears the map kept under list.cache, so the new service must read it from the file
        // instead of reusing the one in memory.
        AudioCacheService.putCacheMap("list.cache", null);
        startService();
        command("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "list.cache");
        // list.cache is made current before AudioCacheLoader runs; getItem below then returns the
        // loaded entries.
        service.setCurrentFilename("list.cache");
        runStarted(AudioCacheLoader.class);

        assertEquals(List.of("SAVED", "LOADED"), broadcasts);
        CacheItem a = service.getItem("http://localhost/a.mp3");
        assertEquals("/music/a.mp3", a.fileName);
        assertTrue(a.saved);
        assertEquals(CacheState.DOWNLOADED, a.state);
        // Progress survives the round trip along with path, saved flag and state.
        assertEquals(4200, a.progress);
        assertEquals(CacheState.QUEUED, service.getItem("http://localhost/b.mp3").state);
        assertFalse(service.getItem("http://localhost/b.mp3").saved);
    }
}
