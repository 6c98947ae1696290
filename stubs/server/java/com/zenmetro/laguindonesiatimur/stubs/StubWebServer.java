package com.zenmetro.laguindonesiatimur.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web hosts the app's track addresses point at (http://localhost:PORT/...), which
 * can't be had here. It serves the playlist files (M3U, PLS) and audio files from a folder, a live
 * stream at /stream that keeps sending audio while the connection is open, and the Shoutcast status
 * page /7.html: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE, with current listeners counted from
 * the open stream connections. Runs on localhost only.
 */
public class StubWebServer {

	/** The port the app's track addresses use; the start command runs the server on it. */
	public static final int DEFAULT_PORT = 8089;

	/** What the stream and its status page report; set before start(). */
	public static class Settings {
		public String songTitle = "Lagu Indonesia Timur";
		public int bitrate = 128;
		public int maxListeners = 32;
		/** A file in the folder whose bytes the stream repeats; silence when absent. */
		public String streamFile = "stream.mp3";
		/** The stream ends by itself after this many bytes. */
		public long streamLimitBytes = 1 << 20;
	}

	private final File folder;
	private final Settings settings;
	private HttpServer server;
	private ExecutorService executor;

	private int currentListeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<>();

	public StubWebServer(File folder, Settings settings) {
		this.folder = folder;
		this.settings = settings;
	}

	/** Starts on localhost; port 0 takes a free port. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::status);
		server.createContext("/", this::file);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void file(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path).getCanonicalFile();
		if (!file.toPath().startsWith(folder.getCanonicalFile().toPath()) || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	static String contentType(String name) {
		String lower = name.toLowerCase(Locale.US);
		if (lower.endsWith(".mp3")) return "audio/mpeg";
		if (lower.endsWith(".wav")) return "audio/wav";
		if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
		if (lower.endsWith(".pls")) return "audio/x-scpls";
		if (lower.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	private void status(HttpExchange exchange) throws IOException {
		String body;
		synchronized (this) {
			body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + settings.maxListeners + ","
					+ uniqueListeners.size() + "," + settings.bitrate + "," + settings.songTitle + "</body></html>";
		}
		send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends audio at the bitrate until the client closes the connection or the limit is reached.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (currentListeners >= settings.maxListeners) {
				send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			File source = new File(folder, settings.streamFile);
			byte[] audio = source.isFile() ? Files.readAllBytes(source.toPath()) : new byte[4096];
			if (audio.length == 0) {
				audio = new byte[4096];
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(settings.bitrate));
			exchange.sendResponseHeaders(200, 0);
			int chunk = Math.max(1, settings.bitrate * 1000 / 8 / 10);
			long sent = 0;
			int offset = 0;
			try (OutputStream out = exchange.getResponseBody()) {
				while (sent < settings.streamLimitBytes) {
					int length = (int) Math.min(Math.min(chunk, audio.length - offset), settings.streamLimitBytes - sent);
					out.write(audio, offset, length);
					out.flush();
					sent += length;
					offset = (offset + length) % audio.length;
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} catch (IOException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				currentListeners--;
			}
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Arguments: port and folder, then optionally the song title, bitrate and maximum listeners.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : ".");
		Settings settings = new Settings();
		if (args.length > 2) settings.songTitle = args[2];
		if (args.length > 3) settings.bitrate = Integer.parseInt(args[3]);
		if (args.length > 4) settings.maxListeners = Integer.parseInt(args[4]);
		StubWebServer server = new StubWebServer(folder, settings);
		server.start(port);
		System.out.println("Stub web server on http://localhost:" + server.getPort() + "/ serving " + folder.getAbsolutePath());
	}
}
