package com.zenmetro.laguindonesiatimur;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import com.zenmetro.laguindonesiatimur.AudioFileDeleteTask.AudioFileDeleteCallback;
import com.zenmetro.laguindonesiatimur.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio files of one cache file, keyed by their URI. Setting anything on a URI starts tracking
 * it. The map is handed between the service and the loader, saver and updater threads, so every
 * access holds its lock; the listeners are called outside it.
 */
public class AudioCacheMap {

	/** Told when the map deletes a downloaded file that no entry uses any more. */
	public interface Listener {
		void onFileDeleted(String fromUri, String path, boolean deleted);
	}

	/** Stands for "no map"; the service replaces it with a map of its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final Charset UTF8 = Charset.forName("UTF-8");

	volatile Listener listener;
	volatile AudioCacheStatusListener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(Listener listener) {
		this.listener = listener;
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean isTracked(String uri) {
		return items.containsKey(uri);
	}

	/** A file is cached once its download is kept for offline play. */
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.saved;
	}

	public synchronized String getCachedPath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.fileName : "";
	}

	/** A copy, so a caller reads the entry as it was when asked. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}

	public void setStatus(String uri, CacheState status) {
		synchronized (this) {
			CacheItem item = obtain(uri);
			if (item.state == status)
				return;
			item.state = status;
		}
		AudioCacheStatusListener l = statusListener;
		if (l != null)
			l.onStatusChanged(uri, status);
	}

	public synchronized void setSaved(String uri, boolean saved) {
		obtain(uri).saved = saved;
	}

	public synchronized void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	public synchronized void setPath(String uri, String path) {
		obtain(uri).fileName = path;
	}

	/** The folder for downloaded files, in the app's own place on external storage. */
	public String getCacheDir() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/**
	 * The same URI always gets the same path: a name made from the URI, with the extension of its
	 * last path segment, for example ".mp3".
	 */
	public String getNewPath(String uri) {
		String name = UUID.nameUUIDFromBytes(uri.getBytes(UTF8)).toString();
		String last = Uri.parse(uri).getLastPathSegment();
		int dot = last != null ? last.lastIndexOf('.') : -1;
		if (dot >= 0 && last.length() - dot <= 5)
			name += last.substring(dot);
		return new File(getCacheDir(), name).getPath();
	}

	/**
	 * Copies the other map's entries into this one; for a URI in both, the other's state and
	 * position win, and its copy too when it has one. A copy of this map's that then belongs to no
	 * entry is deleted, and the listener told.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> theirs = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet())
				theirs.put(e.getKey(), e.getValue().copy());
		}
		final List<String[]> dropped = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
				CacheItem mine = items.get(e.getKey());
				CacheItem item = e.getValue();
				if (mine != null && item.fileName.length() <= 0) {
					item.fileName = mine.fileName;
					item.saved = mine.saved;
				}
				else if (mine != null && mine.fileName.length() > 0 && !mine.fileName.equals(item.fileName))
					dropped.add(new String[] { e.getKey(), mine.fileName });
				items.put(e.getKey(), item);
			}
		}
		for (final String[] d : dropped) {
			if (!new File(d[1]).exists())
				continue;
			new AudioFileDeleteTask(new AudioFileDeleteCallback() {
				@Override
				public void onDeleted(boolean wasDeleted) {
					Listener l = listener;
					if (l != null)
						l.onFileDeleted(d[0], d[1], wasDeleted);
				}
			}).execute(d[1]);
		}
	}

	/** Reads a map written by writeTo. */
	static AudioCacheMap readFrom(File file) throws IOException {
		byte[] data;
		synchronized (AudioCacheMap.class) {
			data = new AtomicFile(file).readFully();
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(new String(data, UTF8));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String uri = keys.next();
				JSONObject o = json.getJSONObject(uri);
				CacheItem item = map.obtain(uri);
				item.fileName = o.getString("fileName");
				item.saved = o.getBoolean("saved");
				item.state = CacheState.valueOf(o.getString("state"));
				item.progress = o.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	/** Writes the map whole or, when that fails, leaves the file as it was. */
	void writeTo(File file) throws IOException {
		JSONObject json = new JSONObject();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> e : items.entrySet()) {
					CacheItem item = e.getValue();
					json.put(e.getKey(), new JSONObject()
							.put("fileName", item.fileName)
							.put("saved", item.saved)
							.put("state", item.state.name())
							.put("progress", item.progress));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		synchronized (AudioCacheMap.class) {
			AtomicFile atomicFile = new AtomicFile(file);
			FileOutputStream out = atomicFile.startWrite();
			try {
				out.write(json.toString().getBytes(UTF8));
				atomicFile.finishWrite(out);
			} catch (IOException e) {
				atomicFile.failWrite(out);
				throw e;
			}
		}
	}
}
