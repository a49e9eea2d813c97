/*
 * Lists what a screen needs from the audio cache: starting and cancelling downloads, tracking each
 * URI's state, progress, kept flag and file path, and loading a saved cache file to merge.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.PendingIntent;

/**
 * What a screen asks of the audio cache: downloads, and each track's cache state and file.
 */
public interface CacheHelper
{
	void setCurrentFileName(String filename);
	void setProgress2(String fromUri, int i);
	void setStatus(String fromUri, CacheItem.CacheState status);
	boolean enqueueDownload(String uri);
	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String fromUri);
	boolean deleteFile(String uri);
	CacheItem getCacheItem(String uri);
	boolean isTracked(String uri);
	boolean isCached(String uri);
	String getCachePath(String uri);
	void setKept(String uri, boolean isKept);
	void loadAndMerge(String fileName);
}
