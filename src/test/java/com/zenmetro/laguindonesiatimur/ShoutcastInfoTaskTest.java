/*
 * Runs ShoutcastInfoTask against a local HTTP server, given the stream's URL. Each callback is
 * recorded in reports: a result as its PlaylistResult, and an error as a "code url" string. The
 * AsyncTask executor runs the background work inline at execute, and idling the main looper then
 * delivers the callback, so lookUp returns only after every report has arrived.
 */
package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenmetro.laguindonesiatimur.stubs.StubWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** ShoutcastInfoTask against the stand-in server's /7.html, run the way the screens run it. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
	/**
	 * These settings set what the server reports; tests set the fields before startServer builds
	 * the server with them.
	 */
	private final StubWebServer.Settings settings = new StubWebServer.Settings();
	private StubWebServer server;
	private final List<Object> reports = new ArrayList<>();

	@Before
	public void runTasksInPlace() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// The server is null when a test started none or has already stopped it.
		if (server != null)
			server.stop();
	}

	private String startServer() throws Exception {
		server = new StubWebServer(new File("stubs/server/www"), settings);
		server.start(0);
		return "http://localhost:" + server.getPort() + "/stream";
	}

	private void lookUp(String url) {
		new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
			@Override public void onResult(PlaylistResult result) { reports.add(result); }
			// Errors are joined as "code url" so that a single string assertion checks both.
			@Override public void onError(String url, int code) { reports.add(code + " " + url); }
		}).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatusPageOfTheStreamsServer() throws Exception {
		settings.songTitle = "Band - Lagu, live";
		settings.bitrate = 64;
		settings.maxListeners = 20;
		lookUp(startServer());

		assertEquals(1, reports.size());
		PlaylistResult result = (PlaylistResult) reports.get(0);
		assertEquals("Band - Lagu, live", result.getStreamTitle());
		// The status page reports no listeners, and the server shows as online (1).
		assertEquals(0, result.currentListeners);
		assertEquals(1, result.online);
		assertEquals(20, result.maxListeners);
		assertEquals(64, result.bitrate);
	}

	@Test
	public void aPageThatIsNotAStatusPageIsErrorMinus3() throws Exception {
		// The stand-in server's /7.html is always a status page, so a plain web server stands for a
		// host that is not a Shoutcast server.
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
			// The page is sent whole with its exact length.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		String url = "http://localhost:" + web.getAddress().getPort() + "/stream";
		try {
			lookUp(url);
		} finally {
			// The server can stop right after lookUp, because the task has already finished.
			web.stop(0);
		}

		// After an error the listener also gets the shared empty result, in that order.
		assertEquals("-3 " + url, reports.get(0));
		assertSame(PlaylistResult.empty(), reports.get(1));
	}

	@Test
	public void noServerIsErrorMinus1() throws Exception {
		String url = startServer();
		server.stop();
		// Cleared so @After does not stop the server a second time; the port now refuses
		// connections, which gives error -1.
		server = null;
		lookUp(url);

		assertEquals("-1 " + url, reports.get(0));
		assertSame(PlaylistResult.empty(), reports.get(1));
	}
}
