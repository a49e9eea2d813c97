/*
 * Writes a registered cache map to app-private storage as a foreground IntentService, then reports
 * by local broadcast with FILENAME attached. Requests are handled one at a time on a worker
 * thread, so two saves from this service never write the file at once.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files directory and
 * answers SAVED, CANCELLED (no such map) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The service runs in the foreground from creation, with a bare notification on the
		// "audio_cache" channel under a resource id.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String action = "com.ixtavio.pro.pubgringtonesfree.AudioCacheSaver.broadcast.SAVED";
		// With no map registered under the name, the answer is CANCELLED and the existing file is
		// left untouched.
		if( cache == null ) {
			action = "com.ixtavio.pro.pubgringtonesfree.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				// Overwrites the whole file with the map's current entries.
				cache.save(getFileStreamPath(fileName));
			} catch (IOException e) {
				action = "com.ixtavio.pro.pubgringtonesfree.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
