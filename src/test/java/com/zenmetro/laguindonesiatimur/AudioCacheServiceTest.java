package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmetro.laguindonesiatimur.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "SAVED", "LOADED", "DELETED",
                "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void command(String action, String extra, String value) {
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(extra, value), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the service the app started last as its worker thread would, and delivers its replies. */
    private <T extends IntentService> void runStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> helper = Robolectric.buildService(type, intent).create();
        if (helper.get() instanceof AudioCacheLoader)
            ((AudioCacheLoader) helper.get()).onHandleIntent(intent);
        else if (helper.get() instanceof AudioCacheSaver)
            ((AudioCacheSaver) helper.get()).onHandleIntent(intent);
        else
            ((FileDownloader) helper.get()).onHandleIntent(intent);
        helper.destroy();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = "http://localhost/a.mp3";
        File file = new File(service.cacheMap.getNewPath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.cacheMap.setPath(uri, file.getPath());
        service.setSaved(uri, true);
        service.setStatus(uri, CacheState.DOWNLOADED);

        command("DELETE", AudioCacheService.EXTRA_FROM_URI, uri);

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheState.READY, service.getItem(uri).state);
        assertEquals(List.of("DELETED"), broadcasts);
    }

    @Test
    public void aSavedMapLoadsTheSameIntoANewService() {
        service.cacheMap.setPath("http://localhost/a.mp3", "/music/a.mp3");
        service.setSaved("http://localhost/a.mp3", true);
        service.setStatus("http://localhost/a.mp3", CacheState.DOWNLOADED);
        service.setProgress("http://localhost/a.mp3", 4200);
        service.setStatus("http://localhost/b.mp3", CacheState.QUEUED);

        command("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "list.cache");
        runStarted(AudioCacheSaver.class);
        assertEquals(List.of("SAVED"), broadcasts);

        // A new process: no map is registered and the service starts empty.
        controller.destroy();
        AudioCacheService.putCacheMap("list.cache", null);
        startService();
        command("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "list.cache");
        service.setCurrentFilename("list.cache");
        runStarted(AudioCacheLoader.class);

        assertEquals(List.of("SAVED", "LOADED"), broadcasts);
        CacheItem a = service.getItem("http://localhost/a.mp3");
        assertEquals("/music/a.mp3", a.fileName);
        assertTrue(a.saved);
        assertEquals(CacheState.DOWNLOADED, a.state);
        assertEquals(4200, a.progress);
        assertEquals(CacheState.QUEUED, service.getItem("http://localhost/b.mp3").state);
        assertFalse(service.getItem("http://localhost/b.mp3").saved);
    }
}
