/*
 * Keeps per-URI cache records in an access-ordered LinkedHashMap. Its removeEldestEntry both caps
 * the count and deletes the evicted item's downloaded file. Every setter creates the record on
 * first use through obtain, so any set registers the key. All access to items happens under the
 * map's monitor, while the listeners are read from volatile fields. write and read turn the
 * records into a JSON array in an app-private file and back, and merge copies records between
 * maps.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files, keyed by their source URI, in least recently used order. Holding more
 * than maxItems drops the least recently used item and deletes its downloaded file. The service
 * and its helper services use it from several threads, hence the locking.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean deleted);
	}
	
	/**
	 * A shared map with a limit of zero: any put makes the size 1, which exceeds 0, so the new
	 * entry is evicted at once and the map stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	/**
	 * volatile so that a listener set on one thread is seen by callbacks on another without taking
	 * the lock.
	 */
	volatile DeleteListener deleteListener;
	volatile StatusListener statusListener;
	
	private final LinkedHashMap<String, CacheItem> items;
	
	public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The true flag selects access order, so get and put move a key to the end and the eldest
		// entry is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each put. With maxItems 2, a third distinct key makes the size 3,
				// so the eldest is removed and the size returns to 2.
				if (size() <= maxItems) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// Only a downloaded item with a non-empty path owns a file; other records are
				// dropped without touching the disk.
				if (item.downloaded && item.path.length() > 0) {
					boolean deleted = new File(item.path).delete();
					// Every put happens under the map's lock, so the listener runs on the putting
					// thread with that lock held.
					DeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null) {
						listener.onFileDeleted(eldest.getKey(), item.path, deleted);
					}
				}
				return true;
			}
		};
	}
	
	/**
	 * Where a download's bytes stand until it completes.
	 */
	static String toPartialPath(String path) {
		return path + ".part";
	}
	
	/**
	 * Callers hold the lock. The get counts as a use and moves an existing key to the most recent
	 * end, and a new key's put may evict the eldest entry.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	
	/**
	 * containsKey is not an access, so unlike get it leaves the least-recently-used order alone.
	 */
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}
	
	/**
	 * Returns the stored item itself, so later changes to its fields bypass the lock. The call
	 * counts as a use.
	 */
	public synchronized CacheItem get(String key) {
		return items.get(key);
	}
	
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return (item != null) && item.downloaded;
	}
	
	/**
	 * Only the update is locked. The listener is called after the lock is released, so it can call
	 * back into the map or block without stalling other threads.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			obtain(key).status = status;
		}
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}
	
	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}
	
	public synchronized void setSize(String key, int size) {
		obtain(key).size = size;
	}
	
	/**
	 * Two separately locked steps, so another thread can see the new size before the new status.
	 */
	public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
		setSize(key, size);
		setStatus(key, status);
	}
	
	/**
	 * An unknown key gives an empty string, not null. A known key counts as used.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.path : "";
	}
	
	public synchronized void setPath(String key, String path) {
		obtain(key).path = path;
	}
	
	/**
	 * A name-based UUID of the key, so that distinct keys get distinct files.
	 */
	public String createPath(String key) {
		// nameUUIDFromBytes is deterministic, so the same key yields the same file name on every
		// call and across runs.
		String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
		return new File(getDirectory(), name).getAbsolutePath();
	}
	
	/**
	 * On external storage, as the map is made before its service has a Context.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "exbattalion/audio_cache").getAbsolutePath();
	}
	
	public String getPartialPath(String key) {
		return toPartialPath(getPath(key));
	}
	
	/**
	 * Brings the other map's items in; on a shared key the other map's item wins.
	 */
	public void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		// The other map's entries are copied under its own lock, then put under this one. The two
		// locks are never held together, so two maps merging into each other cannot deadlock. The
		// CacheItem objects end up shared by both maps.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// Each put counts as a use and may evict. Merging more than maxItems records keeps
				// only the last ones in the other map's order and deletes the files of the rest.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Writes the items, least recently used first, to the app-private file of that name.
	 */
	public void write(Context context, String fileName) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// The lock covers the whole walk, because a get or put meanwhile would reorder the
			// entries and throw ConcurrentModificationException. The file is written after the
			// lock is released.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("path", item.path)
						.put("size", item.size)
						.put("status", item.status.name())
						.put("downloaded", item.downloaded));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		PrivateFiles.write(context, fileName, array.toString());
	}
	
	/**
	 * Reads the items of the app-private file of that name into this map. Throws
	 * FileNotFoundException when there is no such file, and IOException when it is not a cache map.
	 */
	public void read(Context context, String fileName) throws IOException {
		String text = PrivateFiles.read(context, fileName);
		try {
			// Entries go in file order, least recently used first, so each later put makes its key
			// more recent and the saved order comes back.
			JSONArray array = new JSONArray(text);
			synchronized (this) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					CacheItem item = new CacheItem();
					item.path = object.getString("path");
					item.size = object.getInt("size");
					// valueOf throws IllegalArgumentException for an unknown name; it is caught
					// below together with JSON errors.
					item.status = CacheItem.Status.valueOf(object.getString("status"));
					item.downloaded = object.getBoolean("downloaded");
					items.put(object.getString("key"), item);
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
