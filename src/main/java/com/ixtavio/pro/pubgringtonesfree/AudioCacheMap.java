/*
 * Holds one cache file's per-URI entries in a ConcurrentHashMap and stores them with Java
 * serialization. load and save make the round trip. The setters create an entry on demand through
 * item, while the getters fall back to CacheItem.empty() and add nothing. Entries store only a
 * file name, which getFilePath and merge join to the fixed external audio_cache directory.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, keyed by URI. Status changes go to statusListener. merge
 * takes the other map's entries, but keeps an entry with a kept file over one without; a kept
 * file that a merge replaces is deleted and reported to deleteCallback.
 */
public class AudioCacheMap
{
	public interface FileDeleteCallback {
		void onFileDeleted(String from, String to, boolean success);
	}

	/**
	 * EMPTY is one shared instance with no delete callback.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * ConcurrentHashMap rejects null keys, so every lookup or setter called with a null uri throws
	 * NullPointerException.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	CacheStatusListener statusListener;
	FileDeleteCallback deleteCallback;

	AudioCacheMap(FileDeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The map read from the stream is copied into a fresh instance whose statusListener and
	 * deleteCallback are null, so the caller must attach them. The stream is closed in finally,
	 * even when reading or casting fails.
	 */
	static AudioCacheMap load(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			AudioCacheMap cache = new AudioCacheMap(null);
			cache.items.putAll((Map<String, CacheItem>) in.readObject());
			return cache;
		} finally {
			in.close();
		}
	}

	final void save(File file) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			// Writes a plain HashMap copy of the entries; load reads it back as a Map and copies
			// it into a new ConcurrentHashMap.
			out.writeObject(new HashMap<>(items));
		} finally {
			out.close();
		}
	}

	/**
	 * Get-or-create. After any setter has run, contains returns true for that uri, even if only
	 * the progress was set.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if( item == null ) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	final boolean contains(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * Never returns null. An unknown uri yields CacheItem.empty(), so a read never adds an entry.
	 */
	final CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	final CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	final void setStatus(String uri, CacheItem.CacheState status) {
		CacheItem item = item(uri);
		// The listener is told only when the state really changes. Setting DOWNLOADED twice fires
		// it once.
		if( item.state != status ) {
			item.state = status;
			if( statusListener != null ) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	final void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	final boolean isCached(String uri) {
		return getItem(uri).kept;
	}

	final void setCached(String uri, boolean cached) {
		item(uri).kept = cached;
	}

	final void setFileName(String uri, String fileName) {
		item(uri).path = fileName;
	}

	final String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixtavio.pro.pubgringtonesfree/files/audio_cache").getAbsolutePath();
	}

	final String getFilePath(String uri) {
		String fileName = getItem(uri).path;
		// Returns "" when the entry has no file name, which includes unknown URIs.
		return fileName != null ? new File(getDirectory(), fileName).getAbsolutePath() : "";
	}

	final String generateFileName(String uri) {
		return System.currentTimeMillis() + "_" + URLUtil.guessFileName(uri, null, null);
	}

	/**
	 * For each of the other map's entries: if my entry is kept and theirs is not, mine stays and
	 * nothing is deleted. Otherwise their entry object replaces mine. If my replaced entry was
	 * kept and named a different file, that file is deleted through FileDeleter and deleteCallback
	 * receives the uri, the absolute path and the result. Example: mine is kept as a.mp3 and
	 * theirs is kept as b.mp3, so the entry becomes theirs and a.mp3 is deleted.
	 */
	final void merge(AudioCacheMap other) {
		for( Map.Entry<String, CacheItem> entry : other.items.entrySet() ) {
			// Declared final because the anonymous delete callback captures it.
			final String uri = entry.getKey();
			CacheItem mine = items.get(uri);
			CacheItem theirs = entry.getValue();
			if( mine != null && mine.kept && !theirs.kept ) {
				continue;
			}
			items.put(uri, theirs);
			if( mine != null && mine.kept && mine.path != null && !mine.path.equals(theirs.path) ) {
				final String path = new File(getDirectory(), mine.path).getAbsolutePath();
				new FileDeleter(new FileDeleter.DeleteResultCallback() {
					@Override
					public void onDeleted(boolean success) {
						if( deleteCallback != null ) {
							deleteCallback.onFileDeleted(uri, path, success);
						}
					}
				}).execute(path);
			}
		}
	}
}
