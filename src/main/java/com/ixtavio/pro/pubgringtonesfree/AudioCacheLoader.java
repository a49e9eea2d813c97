/*
 * Loads a saved audio cache file in the background, hands the resulting map to AudioCacheService
 * under the file's own name, and reports the result by local broadcast. IntentService runs
 * requests one at a time on a worker thread, so the disk read stays off the main thread. The reply
 * always carries FILENAME and echoes MERGE_AND_DELETE (false when the request lacks it), so the
 * receiver decides what to do next.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files directory, registers its map under that
 * name and answers LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
		File file = getFileStreamPath(fileName);
		String action = "com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.LOADED";
		// A missing file answers FILE_NOT_FOUND and registers nothing, so any map already
		// registered under that name stays in place.
		if( !file.exists() ) {
			action = "com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.registerCache(fileName, AudioCacheMap.load(file));
			} catch (Exception e) {
				action = "com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME", fileName);
		reply.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
