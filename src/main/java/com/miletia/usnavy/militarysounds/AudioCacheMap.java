/*
 * Holds the audio cache's items in an access-ordered map and caps their number by evicting the
 * least recently used item and deleting its file. The public setters go through put, which creates
 * a missing item and may evict one. getters mark a key as used. load replays a cache file through
 * set, and save writes items in map order, so a save followed by a load keeps the same recency
 * order. Every touch of items holds this object's lock. The listeners are read into locals before
 * each call.
 */
package com.miletia.usnavy.militarysounds;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by key (the URL each comes from), least recently used first. Past its
 * capacity the least recently used item is dropped and its file deleted. A cache file holds one
 * line an item: key, path, size, status and flag, separated by tabs.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Volatile so a listener set on another thread is seen here. Each use copies it to a local
	 * first, so a reset to null between the check and the call can't throw.
	 */
	public volatile DeleteListener deleteListener;
	public volatile StatusListener statusListener;

	private final int capacity;
	/**
	 * The true argument turns on access order: each get or put of a key moves it to the end, so
	 * the iterator's first entry is the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap() {
		// Uses AudioCacheService's default capacity and starts with no delete listener.
		this(AudioCacheService.getDefaultCacheSize(), null);
	}
	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	/**
	 * The key's item, made when it is missing; a new item past the capacity evicts the least
	 * recently used one.
	 */
	private synchronized CacheItem put(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			// Only a newly added key can push the size past capacity, so at most one item is
			// evicted per call. Example: capacity 2 holding A then B, getItem(A) makes the order
			// B, A, and put(C) then drops B.
			if (items.size() > capacity) {
				Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
				items.remove(eldest.getKey());
				String path = eldest.getValue().path;
				// An empty path means no file was assigned. Nothing is deleted and the listener
				// isn't told.
				if (path.length() > 0) {
					File file = new File(path);
					// A file that is already gone counts as deleted.
					boolean success = !file.exists() || file.delete();
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDelete(eldest.getKey(), path, success);
					}
				}
			}
		}
		return item;
	}
	private synchronized void set(String key, String path, int size, CacheItem.Status status, boolean flag) {
		CacheItem item = put(key);
		item.path = path;
		item.size = size;
		item.status = status;
		item.flag = flag;
	}
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gets a new detached item, never null, and the map is left unchanged.
		return item != null ? item : CacheItem.empty();
	}
	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = put(key);
		// Notifies only on a real change. A new key starts as READY, so setting READY on it
		// notifies no one.
		if (item.status != status) {
			item.status = status;
			StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}
	public synchronized void setFlag(String key, boolean flag) {
		put(key).flag = flag;
	}
	public void setAvailable(String key, boolean available) {
		// Availability is stored as the flag that isCached reads.
		setFlag(key, available);
	}
	public synchronized void setPath(String key, String path) {
		put(key).path = path;
	}
	public synchronized void setSize(String key, int size) {
		put(key).size = size;
	}
	public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
		// Both steps run in one hold of the lock, so no other thread sees the new size with the
		// old status.
		setSize(key, size);
		setStatus(key, status);
	}
	public synchronized boolean isCached(String key) {
		// Reading also counts as a use: get moves the key to the most recent end.
		CacheItem item = items.get(key);
		return item != null && item.flag;
	}
	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.status == CacheItem.Status.DOWNLOADED;
	}
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// A missing key gives an empty path, and getFileName then gives an empty name.
		return item != null ? item.path : "";
	}
	public String getFileName(String key) {
		return new File(getPath(key)).getName();
	}
	/**
	 * The folder of the cache's files, in the app's cache folder where Android points
	 * java.io.tmpdir.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}
	public String getTempPath(String key) {
		return new File(getDirectory(), key.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}
	/**
	 * Takes the other map's items that this one lacks.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			// Copies the other map under its own lock and only then takes this one's lock. The two
			// locks are never held together, so two maps merging into each other can't deadlock.
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem item = entry.getValue();
				// Keys already here keep their values. A new key goes in as most recently used
				// through set, and past capacity that can evict this map's eldest item and delete
				// its file.
				if (!items.containsKey(entry.getKey())) {
					set(entry.getKey(), item.path, item.size, item.status, item.flag);
				}
			}
		}
	}
	public void load(Context context, String filename, DownloadTask task) throws IOException {
		// openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
		// reports apart from other I/O errors.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
			String line;
			// A cancel ends the loop quietly and keeps the lines read so far. Later lines become
			// more recent, and a file with more lines than the capacity evicts its earliest
			// entries.
			while ((line = reader.readLine()) != null && !task.isCancelled()) {
				// The -1 limit keeps trailing empty strings, so a line whose last field is empty
				// still splits into five.
				String[] fields = line.split("\t", -1);
				if (fields.length != 5) {
					throw new IOException("Not an audio cache line: " + line);
				}
				try {
					set(fields[0], fields[1], Integer.parseInt(fields[2]), CacheItem.Status.valueOf(fields[3]), Boolean.parseBoolean(fields[4]));
				} catch (IllegalArgumentException e) {
					throw new IOException("Not an audio cache line: " + line, e);
				}
			}
		}
	}
	public void save(Context context, String filename, DownloadTask task) throws IOException {
		List<String> lines = new ArrayList<>();
		// Builds the lines under the lock and writes them without it, so slow file I/O never
		// blocks other callers of the map.
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				lines.add(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.status.name() + "\t" + item.flag + "\n");
			}
		}
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
			for (String line : lines) {
				// A cancel returns with a partial file. MODE_PRIVATE has already replaced the old
				// contents, and the caller learns of the cancel from isCancelled.
				if (task.isCancelled()) {
					return;
				}
				writer.write(line);
			}
		}
	}
}
