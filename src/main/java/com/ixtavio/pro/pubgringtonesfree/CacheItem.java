/*
 * A plain serializable record whose fields its owner reads and writes directly. A new item starts
 * in state NONE, not kept, with no path and zero progress.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.io.Serializable;

/**
 * One URI's entry in an AudioCacheMap: its state, whether its file is kept, the file's name in
 * the cache directory and the stored playback progress.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	public boolean kept;
	public String path;
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
