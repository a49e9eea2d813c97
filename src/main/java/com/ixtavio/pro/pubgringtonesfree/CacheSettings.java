/*
 * Gives fixed answers for the two cache policy switches and a live check that external storage is
 * mounted, which callers should repeat rather than keep.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.os.Environment;

/**
 * The audio cache settings. The app has no settings screen: downloaded files are always kept and
 * queued downloads always resumed.
 */
public final class CacheSettings
{
	public static boolean isKeepCached() {
		return true;
	}

	public static boolean isAutoDownload() {
		return true;
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
