/*
 * Marks a finished download in a cache file. It uses the map registered with AudioCacheService if
 * one exists; otherwise it loads the file, or starts an empty map when there is no file. It then
 * updates the entry for KEY and saves the file. The reply copies every extra of the request.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download (KEY, PATH) as kept and DOWNLOADED in the cache file
 * AUDIO_CACHE_FILENAME it was started for, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.KEY");
		String path = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.PATH");
		String action = "com.ixtavio.pro.pubgringtonesfree.AudioCacheUpdater.broadcast.SAVED";
		try {
			File file = getFileStreamPath(fileName);
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if( cache == null ) {
				// A map loaded or created here is not registered, so only the file gets the
				// change. A registered map is changed in place, which also notifies its
				// statusListener.
				cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
			}
			// Only the last path segment is stored, for example "/x/audio_cache/123_song.mp3"
			// becomes "123_song.mp3"; getFilePath joins it to the cache directory again.
			cache.setFileName(key, new File(path).getName());
			cache.setCached(key, true);
			// The name and kept flag are set before the status, so a listener reacting to
			// DOWNLOADED sees a complete entry.
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.save(file);
		} catch (Exception e) {
			action = "com.ixtavio.pro.pubgringtonesfree.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying all request extras lets the receiver match the reply by KEY and PATH.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
