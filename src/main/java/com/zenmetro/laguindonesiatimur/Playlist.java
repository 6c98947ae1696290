package com.zenmetro.laguindonesiatimur;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A screen's list of tracks with the track being played, and how playback moves on through it.
 * A screen builds it from its four parallel arrays (files, titles, descriptions, track types); its
 * playlist manager loads it from, and saves it to, a JSON file in internal storage, or expands it
 * by fetching the M3U and PLS files the arrays point at.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * How playlist entries get expanded: AUTOMATIC means the playlist manager does it in the
	 * background when the saved playlist is missing or stale, or on refresh.
	 */
	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * Why playback moves on: MANUAL is the user asking for the next track, COMPLETED the end of a
	 * track. Repeating one track only holds for COMPLETED.
	 */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	/**
	 * Guards the order and current index of every playlist, because playlists are handed between
	 * the screens, the service and the managers' worker threads.
	 */
	private static final Object LOCK = new Object();
	private static final Random RANDOM = new Random();

	/** The class name of the screen the playlist belongs to. */
	public String id;
	/** The playlist's name, also the folder of its bundled assets unless folder says otherwise. */
	public String name;
	/** The asset folder of the bundled tracks; null or "" means the url is the whole path. */
	public String folder;
	public String description;
	public String author;
	public String category;
	public String artworkUrl;
	public String sourceUrl;
	public ExpandMode expandMode;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player state a screen last saw for this playlist. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	Playlist(PlaylistBuilder builder) {
		id = builder.id;
		name = builder.name;
		folder = builder.folder != null ? builder.folder : builder.name;
		description = builder.description;
		author = builder.author;
		category = builder.category;
		artworkUrl = builder.artworkUrl;
		sourceUrl = builder.sourceUrl;
		expandMode = builder.expandMode;
		repeatMode = builder.repeatMode;
		shuffleMode = builder.shuffleMode;
		items = new ArrayList<AudioItem>(builder.items);
	}

	/**
	 * Call before comparing or reusing a playlist another thread may have changed: taking the lock
	 * makes the last order and index changes made under it visible here.
	 */
	static void prepareReuse() {
		synchronized (LOCK) {
			// nothing to do inside: entering and leaving the lock is the point
		}
	}

	/**
	 * True when the types array holds a playlist entry whose file is an http address to fetch, so
	 * the screen's playlist must go through its manager. The arrays are given types first.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST && isHttp(files[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean isHttp(String address) {
		String lower = address.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public int size() {
		synchronized (LOCK) {
			return items.size();
		}
	}

	/**
	 * Null for an index outside the list.
	 */
	public AudioItem getItem(int index) {
		synchronized (LOCK) {
			return isValidIndex(index) ? items.get(index) : null;
		}
	}

	public String getTrackUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public AudioItem getCurrentItem() {
		synchronized (LOCK) {
			return getItem(currentIndex);
		}
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {
		synchronized (LOCK) {
			return currentIndex;
		}
	}

	public void setCurrentIndex(int index) {
		synchronized (LOCK) {
			currentIndex = index;
		}
	}

	public boolean isValidIndex(int index) {
		synchronized (LOCK) {
			return index >= 0 && index < items.size();
		}
	}

	public boolean isCurrentIndex(int index) {
		synchronized (LOCK) {
			return isValidIndex(index) && index == currentIndex;
		}
	}

	public int indexOf(AudioItem item) {
		synchronized (LOCK) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).isSameTrack(item)) {
					return i;
				}
			}
			return -1;
		}
	}

	public int indexOfUrl(String url) {
		synchronized (LOCK) {
			for (int i = 0; i < items.size(); i++) {
				if (TextUtils.equals(items.get(i).url, url)) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Moves to the next track. A completed track plays again when repeating one track. Past the
	 * last track the playlist starts over when repeating, reshuffled when shuffling, and otherwise
	 * stays where it is and returns false.
	 */
	public boolean advance(AdvanceReason reason) {
		synchronized (LOCK) {
			if (items.isEmpty()) {
				return false;
			}
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
				return true;
			}
			int next = currentIndex + 1;
			if (next >= items.size()) {
				if (repeatMode == RepeatMode.OFF) {
					return false;
				}
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					Collections.shuffle(items, RANDOM);
				}
				next = 0;
			}
			currentIndex = next;
			return true;
		}
	}

	/**
	 * Moves to the previous track; before the first one it wraps to the last only when repeating
	 * all tracks.
	 */
	public void previous() {
		synchronized (LOCK) {
			if (items.isEmpty()) {
				return;
			}
			if (currentIndex > 0) {
				currentIndex--;
			} else {
				currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
			}
		}
	}

	/**
	 * Puts the tracks in a random order with the current track first, so it keeps playing.
	 */
	public void shuffle() {
		synchronized (LOCK) {
			AudioItem current = getItem(currentIndex);
			Collections.shuffle(items, RANDOM);
			if (current != null) {
				items.remove(current);
				items.add(0, current);
				currentIndex = 0;
			}
		}
	}

	/**
	 * The same tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null) {
			return false;
		}
		synchronized (LOCK) {
			if (items.size() != other.items.size()) {
				return false;
			}
			for (int i = 0; i < items.size(); i++) {
				if (!items.get(i).isSameTrack(other.items.get(i))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * The same logical playlist: the same screen and name, whatever its tracks or their order.
	 */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	/**
	 * Builds a playlist from a screen's four parallel arrays, entry for entry.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		public String folder;
		public String description;
		public String author;
		public String category;
		public String artworkUrl;
		public String sourceUrl;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * The id starts as the class name of the screen building it.
		 */
		public PlaylistBuilder(Context context) {
			id = context.getClass().getName();
		}

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
			}
			return this;
		}

		public Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Builds a playlist from the four arrays like PlaylistBuilder, but fetches each playlist entry
	 * (an M3U or PLS file at an http address) and puts the tracks it lists in its place. cancel()
	 * may be called from another thread while addTracks runs; it also drops the connection being
	 * read.
	 */
	public static class PlaylistExpander extends PlaylistBuilder {
		private static final int TIMEOUT_MILLISECS = 15000;

		private enum ExpanderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		private final AtomicReference<ExpanderState> state = new AtomicReference<ExpanderState>(ExpanderState.PENDING);
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String name) {
			super(id, name);
		}

		public boolean isPending() {
			return state.get() == ExpanderState.PENDING;
		}

		public boolean isRunning() {
			return state.get() == ExpanderState.RUNNING;
		}

		public boolean isCancelled() {
			return state.get() == ExpanderState.CANCELLED;
		}

		public void cancel() {
			state.set(ExpanderState.CANCELLED);
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		/**
		 * Stops at the first playlist entry that cannot be fetched or read; build() then gives
		 * null, as it does after a cancel.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!state.compareAndSet(ExpanderState.PENDING, ExpanderState.RUNNING)) {
				return this;
			}
			boolean failed = false;
			for (int i = 0; i < files.length && !failed && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
				if (type == AudioItem.TrackType.PLAYLIST) {
					List<AudioItem> entries = fetchEntries(files[i], titles[i], descriptions[i]);
					if (entries != null) {
						items.addAll(entries);
					} else {
						failed = true;
					}
				} else {
					items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
				}
			}
			state.compareAndSet(ExpanderState.RUNNING, failed ? ExpanderState.FAILED : ExpanderState.DONE);
			return this;
		}

		/**
		 * Null unless every entry was expanded.
		 */
		@Override
		public Playlist build() {
			return state.get() == ExpanderState.DONE ? super.build() : null;
		}

		private List<AudioItem> fetchEntries(String address, String title, String description) {
			HttpURLConnection c = null;
			try {
				URL url = new URL(address);
				c = (HttpURLConnection) url.openConnection();
				c.setConnectTimeout(TIMEOUT_MILLISECS);
				c.setReadTimeout(TIMEOUT_MILLISECS);
				connection = c;
				if (isCancelled() || c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				try {
					String line;
					while (!isCancelled() && (line = reader.readLine()) != null) {
						line = line.trim();
						if (line.length() > 0) {
							lines.add(line);
						}
					}
				} finally {
					reader.close();
				}
				if (isCancelled()) {
					return null;
				}
				String contentType = c.getContentType();
				boolean pls = address.toLowerCase(Locale.US).endsWith(".pls")
						|| (contentType != null && contentType.startsWith("audio/x-scpls"))
						|| (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0)));
				return pls ? parsePls(lines, url, title, description) : parseM3u(lines, url, title, description);
			} catch (IOException e) {
				return null;
			} finally {
				connection = null;
				if (c != null) {
					c.disconnect();
				}
			}
		}

		/**
		 * "#EXTINF:seconds,title" describes the next address; -1 seconds marks a live stream.
		 * Addresses are taken relative to the M3U's own.
		 */
		private static List<AudioItem> parseM3u(List<String> lines, URL base, String title, String description) throws IOException {
			List<AudioItem> entries = new ArrayList<AudioItem>();
			String entryTitle = null;
			boolean live = false;
			for (String line : lines) {
				if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
					int comma = line.indexOf(',');
					String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
					live = parseLength(seconds) < 0;
					entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (!line.startsWith("#")) {
					entries.add(new AudioItem(TextUtils.isEmpty(entryTitle) ? title : entryTitle,
							new URL(base, line).toString(), description,
							live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
					entryTitle = null;
					live = false;
				}
			}
			return entries;
		}

		/**
		 * FileN, TitleN and LengthN keys, in the order of N; a length of -1 marks a live stream.
		 */
		private static List<AudioItem> parsePls(List<String> lines, URL base, String title, String description) throws IOException {
			TreeMap<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
			String[] keys = {"file", "title", "length"};
			for (String line : lines) {
				int equals = line.indexOf('=');
				if (equals < 0) {
					continue;
				}
				String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
				for (int k = 0; k < keys.length; k++) {
					if (key.startsWith(keys[k]) && key.length() > keys[k].length()) {
						try {
							int number = Integer.parseInt(key.substring(keys[k].length()));
							String[] entry = byNumber.get(number);
							if (entry == null) {
								entry = new String[keys.length];
								byNumber.put(number, entry);
							}
							entry[k] = line.substring(equals + 1).trim();
						} catch (NumberFormatException e) {
							// NumberOfEntries and other keys that only start like an entry key
						}
					}
				}
			}
			List<AudioItem> entries = new ArrayList<AudioItem>();
			for (String[] entry : byNumber.values()) {
				if (TextUtils.isEmpty(entry[0])) {
					continue;
				}
				boolean live = entry[2] != null && parseLength(entry[2]) < 0;
				entries.add(new AudioItem(TextUtils.isEmpty(entry[1]) ? title : entry[1],
						new URL(base, entry[0]).toString(), description,
						live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
			}
			return entries;
		}

		private static long parseLength(String seconds) {
			try {
				return Long.parseLong(seconds.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	/**
	 * A playlist's file form: JSON in the app's internal storage, its save time first. load reads
	 * only the save time, so a stale file is never read further; read then builds the playlist. A
	 * load or read stops when state is set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		private static final String SAVED_AT = "savedAt";

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private String filename;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private boolean start() {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private void end(LoaderState endState) {
			if (state == LoaderState.RUNNING) {
				state = endState;
			}
		}

		/**
		 * Reads the save time. Throws FileNotFoundException when there is no such file and
		 * IOException when it is not a saved playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			this.filename = filename;
			if (!start()) {
				return;
			}
			JsonReader reader = null;
			try {
				reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
				reader.beginObject();
				if (!SAVED_AT.equals(reader.nextName())) {
					throw new IOException(filename + " has no save time");
				}
				timestamp = reader.nextLong();
				end(LoaderState.DONE);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			} catch (RuntimeException e) {
				end(LoaderState.FAILED);
				throw new IOException(filename + " is not a saved playlist", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}

		/**
		 * The playlist in the file load opened; null when cancelled.
		 */
		public Playlist read(Context context) throws IOException {
			if (!start()) {
				return null;
			}
			JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				Playlist result = readPlaylist(reader);
				end(LoaderState.DONE);
				return result;
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			} catch (RuntimeException e) {
				end(LoaderState.FAILED);
				throw new IOException(filename + " is not a saved playlist", e);
			} finally {
				reader.close();
			}
		}

		private Playlist readPlaylist(JsonReader reader) throws IOException {
			PlaylistBuilder builder = new PlaylistBuilder(null, null);
			int index = -1;
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if ("items".equals(key)) {
					reader.beginArray();
					while (reader.hasNext()) {
						if (isCancelled()) {
							return null;
						}
						builder.items.add(readItem(reader));
					}
					reader.endArray();
				} else if ("currentIndex".equals(key)) {
					index = reader.nextInt();
				} else {
					String value = nextString(reader);
					if ("id".equals(key)) builder.id = value;
					else if ("name".equals(key)) builder.name = value;
					else if ("folder".equals(key)) builder.folder = value;
					else if ("description".equals(key)) builder.description = value;
					else if ("author".equals(key)) builder.author = value;
					else if ("category".equals(key)) builder.category = value;
					else if ("artworkUrl".equals(key)) builder.artworkUrl = value;
					else if ("sourceUrl".equals(key)) builder.sourceUrl = value;
					else if ("expandMode".equals(key) && value != null) builder.expandMode = ExpandMode.valueOf(value);
					else if ("shuffleMode".equals(key)) builder.shuffleMode = ShuffleMode.valueOf(value);
					else if ("repeatMode".equals(key)) builder.repeatMode = RepeatMode.valueOf(value);
				}
			}
			reader.endObject();
			Playlist result = builder.build();
			result.currentIndex = index;
			return result;
		}

		private static AudioItem readItem(JsonReader reader) throws IOException {
			AudioItem item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				String value = nextString(reader);
				if ("title".equals(key)) item.title = value;
				else if ("url".equals(key)) item.url = value;
				else if ("description".equals(key)) item.description = value;
				else if ("artist".equals(key)) item.artist = value;
				else if ("album".equals(key)) item.album = value;
				else if ("year".equals(key)) item.year = value;
				else if ("type".equals(key)) item.type = AudioItem.TrackType.valueOf(value);
			}
			reader.endObject();
			return item;
		}

		private static String nextString(JsonReader reader) throws IOException {
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				return null;
			}
			return reader.nextString();
		}

		/**
		 * Writes the playlist this loader was made with, stamped with the current time. A save
		 * runs to the end even when cancelled.
		 */
		public void save(Context context, String filename) throws IOException {
			this.filename = filename;
			boolean cancelled = !start();
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"));
			try {
				timestamp = System.currentTimeMillis();
				writer.beginObject();
				writer.name(SAVED_AT).value(timestamp);
				synchronized (LOCK) {
					writer.name("id").value(playlist.id);
					writer.name("name").value(playlist.name);
					writer.name("folder").value(playlist.folder);
					writer.name("description").value(playlist.description);
					writer.name("author").value(playlist.author);
					writer.name("category").value(playlist.category);
					writer.name("artworkUrl").value(playlist.artworkUrl);
					writer.name("sourceUrl").value(playlist.sourceUrl);
					writer.name("expandMode").value(playlist.expandMode != null ? playlist.expandMode.name() : null);
					writer.name("shuffleMode").value(playlist.shuffleMode.name());
					writer.name("repeatMode").value(playlist.repeatMode.name());
					writer.name("currentIndex").value(playlist.currentIndex);
					writer.name("items").beginArray();
					for (AudioItem item : playlist.items) {
						writer.beginObject();
						writer.name("title").value(item.title);
						writer.name("url").value(item.url);
						writer.name("description").value(item.description);
						writer.name("artist").value(item.artist);
						writer.name("album").value(item.album);
						writer.name("year").value(item.year);
						writer.name("type").value(item.type.name());
						writer.endObject();
					}
					writer.endArray();
				}
				writer.endObject();
				writer.close();
				if (!cancelled) {
					end(LoaderState.DONE);
				}
			} catch (IOException e) {
				end(LoaderState.FAILED);
				writer.close();
				throw e;
			}
		}
	}
}
