/*
 * Keeps the audio download cache for the current cache file in memory and coordinates the
 * background services that load, save, download and update it. Requests arrive as CacheHelper
 * calls or as start intents, and each becomes an intent to AudioCacheLoader, AudioCacheSaver,
 * FileDownloader or AudioCacheUpdater. Those services reply with local broadcasts to four inner
 * receivers, registered in onCreate and unregistered in onDestroy. The receivers update cacheMap,
 * the active-download counter and the pending URI set, then announce results as AudioCache
 * broadcasts. Cache maps are shared by file name through a static registry, so an intent carrying
 * only a file name, or a later switch back to that file, reaches the same map. The service stays
 * in the foreground while downloads are counted and, when the last one ends, saves the current
 * file if anything changed since the last confirmed save.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHelper
{

	/**
	 * Receivers for the four helper services' local broadcasts. Each field is non-null only while
	 * its receiver is registered, which lets onCreate skip re-registering and onDestroy unregister
	 * exactly once.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	LocalBroadcastManager broadcastManager;

	/**
	 * Timestamps from System.currentTimeMillis. hasUnsavedChanges compares lastChangeTime with
	 * lastSaveTime, and saveStartTime holds the start of the save in flight until SAVED confirms
	 * it.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	/**
	 * Counts downloads started by download() that have not finished, and drives the foreground
	 * state. With two downloads started it is 2; the first DOWNLOADED leaves 1 and the
	 * notification stays; the second reaches 0, which runs saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * URIs handed to FileDownloader that have not finished yet. The set is null when empty, so
	 * every reader goes through isPending or a null check.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the cache file that cacheMap belongs to, empty until the first switchCache.
	 * savingFileName and loadingFileName name the file with a save or load in flight (empty when
	 * none) and block a second request for the same file. A non-empty pendingFileName is loaded
	 * once the current save ends.
	 */
	private String currentFileName = "";
	private String savingFileName;
	private String loadingFileName;
	private String pendingFileName = "";

	private CacheStatusListener statusListener;


	/**
	 * Registry of cache maps keyed by cache file name. It is created on the first registerCache
	 * and is static, so it outlives any single service instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Returns null for a null or empty name, or while nothing has been registered yet; otherwise
	 * returns the map stored under that name, or null if there is none.
	 */
	public static AudioCacheMap getCache(String filename) {
		if( filename == null || filename.length() <= 0 ||
			cacheMaps == null ) {
			return null;
		} else {
			return cacheMaps.get(filename);
		}
	}

	/**
	 * Stores cache under filename, or removes the entry when cache is null; an empty name is
	 * ignored. The registry is created lazily here, so getCache returns null until the first call.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if( filename == null || filename.length() <= 0 ) {
			return;
		}
		if( cacheMaps == null ) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if( cacheMaps == null ) {
			return;
		}
		if( cache != null ) {
			cacheMaps.put(filename, cache);
		} else {
			cacheMaps.remove(filename);
		}
	}


	/**
	 * Records in private preferences, under the key "notfound_" plus the name, that a cache file
	 * was not found or has been merged away; loadAndMerge reads this flag to skip the file later.
	 * apply writes asynchronously.
	 */
	private static void markNotFound(Context c, String fileName) {
		if (fileName == null || fileName.length() <= 0) { return; }
		SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) { return; }
		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null) {
			editor.putBoolean("notfound_" + fileName, true);
			editor.apply();
		}
	}

	// strips everything up to the last '/' (or '\' if there is none)
	private static String getPathFilename(String path) {
		// Null yields an empty string. For "/data/files/a1.mp3" the last '/' is at index 11 and
		// the result is "a1.mp3"; a path with no separator comes back unchanged.
		if( path == null ) {
			return "";
		}
		int lastSeparator = path.lastIndexOf('/');
		if( lastSeparator < 0 ) {
			lastSeparator = path.lastIndexOf('\\');
		}
		if( lastSeparator >= 0 ) {
			path = path.substring(lastSeparator + 1);
		}
		return path;
	}


	/**
	 * Starts a save of the current file only when a status change is newer than the last confirmed
	 * save. It runs when the download count reaches zero and on destroy.
	 */
	private void saveIfChanged() {
		if( hasUnsavedChanges() ) {
			long now = System.currentTimeMillis();
			saveCache(currentFileName);
		}
	}
	private boolean hasUnsavedChanges() {
		// Changes are tracked by time. Every status change stamps lastChangeTime, and lastSaveTime
		// takes the start time of a save once the saver confirms the file being saved. A change at
		// 1000 ms with a save started at 1200 ms is clean; another change at 1300 ms makes it dirty again.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Hands cache to AudioCacheSaver under fileName; if a save is already running for the same
	 * file this is a no-op, so repeated triggers collapse into one. The intent carries only the
	 * file name, so the map is registered first, where the static getCache lookup can reach it by
	 * that name. saveStartTime is taken at the start, not at completion, so a change stamped while
	 * the save runs stays newer than lastSaveTime and keeps the cache dirty.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		if( fileName == null || fileName.length() <= 0 ) { return; }
		if( cache == null ) { return; }
		if( fileName.equals(savingFileName) ) { return; }
		Intent iSaver = new Intent(this, AudioCacheSaver.class);
		registerCache(fileName, cache);
		iSaver.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME", fileName);
		savingFileName = fileName;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, iSaver);
	}

	/**
	 * Makes fileName's cache current. If no map is registered for it, overwrite false starts an
	 * empty map, while overwrite true keeps the current entries under the new name; either way the
	 * map is registered and a load of the file is requested. If a map is registered, that map is
	 * adopted after its callbacks are pointed at this service, and with overwrite the current
	 * entries are merged into it first. currentFileName is updated last in both cases.
	 */
	private void switchCache(String fileName, boolean overwrite) {
		AudioCacheMap previousCache = null;


		previousCache = getCache(fileName);

		if (previousCache == null) {
			// no cache exists already
			if( !overwrite ) { cacheMap = new AudioCacheMap(deleteCallback); }
			cacheMap.statusListener = statusBroadcaster;
			registerCache(fileName, cacheMap);
			// When this is reached from the loader's LOADED handling for the file in flight,
			// loadingFileName still equals fileName, so loadFile returns without starting a second
			// load.
			loadFile(fileName);
		} else {
			// if there's already a cache in memory, dump the current cache to it
			previousCache.deleteCallback = deleteCallback;
			previousCache.statusListener = statusBroadcaster;

			// The identity check keeps a map from being merged into itself when it is already the
			// current one.
			if(overwrite && cacheMap != null && previousCache != cacheMap) {
				previousCache.merge(cacheMap);
			}
			// and switch to that cache
			cacheMap = previousCache;
		}

		currentFileName = fileName;
	}

	/**
	 * Reports deletions made by cache maps: a success becomes a DELETED broadcast and a failure an
	 * ERROR broadcast with a formatted message. It is declared before cacheMap because field
	 * initializers run in text order, so the initial map receives a constructed callback rather
	 * than null.
	 */
	private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public final void onFileDeleted(String from, String to, boolean success) {
			if (success) {
				broadcastDeleted(from, to);
			} else {
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
			}
		}
	};

	/**
	 * The map in use for currentFileName. Its status listener is attached in onCreate, because
	 * statusBroadcaster is initialized after this field.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);




	/**
	 * Listener given to every map the service adopts. Each status change stamps lastChangeTime,
	 * which marks the cache as unsaved. The change then goes out as a STATUS_CHANGE broadcast with
	 * the state's enum name and the URI, and finally to statusListener if one is set.
	 */
	private CacheStatusListener statusBroadcaster = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intBroadcast = new Intent();
			intBroadcast.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.STATUS_CHANGE");
			intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intBroadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.STATUS", status.name());
			intBroadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILE", filename);
			broadcastManager.sendBroadcast(intBroadcast);

			if( statusListener != null ) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	};



	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The builder is created lazily on the "audio_cache" channel and reused, so the foreground
	 * start and the progress updates all change one notification. setOnlyAlertOnce stops repeated
	 * progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}




	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns a ServiceBinder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must be set before any receiver registration or broadcast below,
		// because every helper reply arrives through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. Low importance and secret
		// lockscreen visibility keep the download notification quiet.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY instance with a fresh one, so the status
		// listener is never attached to EMPTY.
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusListener = statusBroadcaster;


		// A receiver is registered only while its field is null, so a repeated onCreate on the
		// same instance cannot register it twice. All four use the local broadcast manager, so
		// only broadcasts from inside this app's process reach them.
		if( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null ) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null ) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Resetting to an empty string lets the equals checks against incoming file names
				// run without null tests.
				savingFileName = "";
			}
		}

		if( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null ) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if( updaterReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.ixtavio.pro.pubgringtonesfree.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixtavio.pro.pubgringtonesfree.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null ) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START does nothing beyond making sure the service exists.
		// SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no file name is given.
		// SAVE_CACHE with ONLY_IF_CHANGED saves only when hasUnsavedChanges holds. DOWNLOAD and
		// DELETE forward their URI to download and deleteFile.
		String action = intent.getAction();
		if( action.equals("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START") ) {

		} else if( action.equals("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.SAVE_CACHE") ) {
			String fileName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
			if( (fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0 ) {
				fileName = currentFileName;
			}
			boolean onlyWhenModified = intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.extra.ONLY_IF_CHANGED", false);
			if( !onlyWhenModified || hasUnsavedChanges() ) {
				saveCache(fileName);
			}
		} else if(action.equals("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
			if( (fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0 ) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if(action.equals("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.SET_ITEM")) {
		} else if(action.equals("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DOWNLOAD")) {
			String currentUri = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI");
			boolean currentOverwrite = intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT");

			download(currentUri, currentOverwrite, autoplay, autoplayIntent);

		} else if(action.equals("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.DELETE")) {
			deleteFile(intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI"));
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it; work
		// resumes only on the next start or bind.
		return START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no helper reply can touch cacheMap while it is
		// being detached below.
		if( downloaderReceiver != null ) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if( saverReceiver != null ) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if( updaterReceiver != null ) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This instance does not see the outcome of the save started here, because the saver
		// receiver is already unregistered.
		saveIfChanged();

		// The map can stay in the static registry after the service ends, so its listener and
		// delete callback are cleared to stop it calling into this destroyed instance.
		if( cacheMap != null ) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	/**
	 * Handles AudioCacheSaver replies, acting only on one that names the file in savingFileName,
	 * so a reply for an older save is ignored. SAVED moves lastSaveTime to the save's start time
	 * and sends a SAVED broadcast. Every outcome clears savingFileName, so the next save of that
	 * file can start, and then loads pendingFileName if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.ixtavio.pro.pubgringtonesfree.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
				if( filename != null && filename.equals(savingFileName) ) {
					// Using saveStartTime instead of the current time keeps changes made during
					// the save counted as unsaved.
					lastSaveTime = saveStartTime;

					Intent intBroadcast = new Intent();
					intBroadcast.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.SAVED");
					intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intBroadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intBroadcast);

					savingFileName = "";
					if( pendingFileName != null && pendingFileName.length() > 0 ) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if( "com.ixtavio.pro.pubgringtonesfree.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
				if( filename != null && filename.equals(savingFileName) ) {
					broadcastCancelled(filename);
					savingFileName = "";
					if( pendingFileName != null && pendingFileName.length() > 0 ) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if( "com.ixtavio.pro.pubgringtonesfree.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
				if( filename != null && filename.equals(savingFileName) ) {
					broadcastError();
					savingFileName = "";
					if( pendingFileName != null && pendingFileName.length() > 0 ) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}

		}
	}


	/**
	 * Handles AudioCacheUpdater replies for downloads recorded into a cache file other than the
	 * current one. A key still in pendingDownloads was started by download() here, so it leaves
	 * the set and lowers the active count. An unknown key on SAVED only produces a DOWNLOADED
	 * broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionUpdater = intent.getAction();
			if( "com.ixtavio.pro.pubgringtonesfree.AudioCacheUpdater.broadcast.SAVED".equals(actionUpdater) ) {
				String key = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.KEY");
				if( key != null && key.length() > 0 ) {
					String toPath = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.PATH");

					// The forwarded intent carries the downloader's extras, including the autoplay
					// flag and pending intent, so playback can start once the other file has
					// recorded the download. A cancelled pending intent is ignored.
					if(intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false)) {
						PendingIntent piAutoplay = intent.getParcelableExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT");
						if (piAutoplay != null) {
							try {
								piAutoplay.send();
							} catch (PendingIntent.CanceledException ex) {}
						}
					}


					if( isPending(key) ) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, toPath);
						activeDownloads--;
						// The counter never stays below zero: a decrement from 0 gives -1, which
						// is reset to 0 and also triggers the save and stopForeground.
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, toPath);
					}
				}
			} else if( "com.ixtavio.pro.pubgringtonesfree.AudioCacheUpdater.broadcast.CANCELLED".equals(actionUpdater) ) {
				String key = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if( "com.ixtavio.pro.pubgringtonesfree.AudioCacheUpdater.broadcast.ERROR".equals(actionUpdater) ) {
				String key = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles FileDownloader replies. AUDIO_CACHE_FILENAME names the cache file that was
			// current when the download started, and usingThisCache is true when it is still
			// current. An event updates cacheMap only when it belongs to the current file or the
			// current map already tracks the URI. The counter is lowered only for such an event
			// when it is also for the current file or still pending.
			String actionDownloader = intent.getAction();

			String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUDIO_CACHE_FILENAME");
			boolean usingThisCache = (filename != null && filename.equals(currentFileName));

			if( "com.ixtavio.pro.pubgringtonesfree.FileDownloader.broadcast.DOWNLOADING".equals(actionDownloader) ) {
				String fromUri = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Adding the URI to pendingDownloads again does no harm when download()
					// already added it, because the set ignores duplicates.
					if( usingThisCache || cacheMap.contains(fromUri) ) {
						String toPath = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.TO_PATH");

						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromUri);

						Intent intBroadcast = new Intent();
						intBroadcast.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.DOWNLOADING");
						intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intBroadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", fromUri);
						intBroadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(intBroadcast);
					}
				}
			}

			if( "com.ixtavio.pro.pubgringtonesfree.FileDownloader.broadcast.DOWNLOADED".equals(actionDownloader) ) {
				String fromUri = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if( usingThisCache || cacheMap.contains(fromUri) ) {
						String toPath = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.TO_PATH");

						// The entry is marked kept before its status changes, so a listener
						// reacting to DOWNLOADED already sees it as cached.
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);


						if(intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", false)) {
							PendingIntent piAutoplay = intent.getParcelableExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT");
							if (piAutoplay != null) {
								try {
									piAutoplay.send();
								} catch (PendingIntent.CanceledException ex) {}
							}
						}


						// real is read before the URI leaves pendingDownloads, because the removal
						// just below would make isPending false. A download started for this file
						// is both current and pending, so the counter drops; one started under
						// another file but tracked by this map drops it only while still pending.
						boolean real = usingThisCache || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if (real) {
							activeDownloads--;
							if( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}

					// the download belongs to another cache file: let the updater record it there
					if (!usingThisCache) {
						// All extras of the downloader's intent are copied, then the cache file
						// name, key and path are set explicitly, so the updater can record the
						// file in that other cache. Its SAVED, CANCELLED or ERROR reply comes back
						// to AudioCacheUpdaterReceiver.
						String notfile = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.TO_PATH");
						if( filename != null && !filename.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								notfile != null && !notfile.isEmpty()	) {

							Intent iFrom = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							if( intent != null ) {
								iFrom.putExtras(intent.getExtras());
							}
							iFrom.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUDIO_CACHE_FILENAME", filename);
							iFrom.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.KEY", fromUri);
							iFrom.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.PATH", notfile);

							ContextCompat.startForegroundService(AudioCacheService.this, iFrom);
						}
					}
				}
			}

			if( "com.ixtavio.pro.pubgringtonesfree.FileDownloader.broadcast.PROGRESS".equals(actionDownloader) ) {
				final String fromUri = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI");
				if( fromUri != null && fromUri.length() > 0 ) {
					if( usingThisCache || cacheMap.contains(fromUri) ) {
						// The byte counts are cast to int for the progress bar, so 500000 of
						// 2000000 bytes shows a quarter filled. The notification text is only the
						// file-name part of TO_PATH.
						long progress = intent.getLongExtra("com.ixtavio.pro.pubgringtonesfree.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.ixtavio.pro.pubgringtonesfree.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.TO_PATH");
						String filenameTo = "";
						if (toPath != null) {
							filenameTo = getPathFilename(toPath);
						}

						final Notification notification = getNotificationBuilder()
								.setContentText(filenameTo)
								.setProgress((int) total, (int) progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);

					}
				}
			}

			if( "com.ixtavio.pro.pubgringtonesfree.FileDownloader.broadcast.CANCELLED".equals(actionDownloader) ) {
				String fromUri = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI");
				if( fromUri != null && fromUri.length() > 0 ) {
					if( usingThisCache || cacheMap.contains(fromUri) ) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

						if ( usingThisCache || isPending(fromUri) ) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}
				}
			}

			if( "com.ixtavio.pro.pubgringtonesfree.FileDownloader.broadcast.ERROR".equals(actionDownloader) ) {
				String fromUri = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI");
				if( fromUri != null && fromUri.length() > 0 ) {
					if( usingThisCache || cacheMap.contains(fromUri) ) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
						// A non-empty downloader message is sent in the FILE extra of an ERROR
						// broadcast. Without one, broadcastError sends ERROR with an empty FILE.
						String error = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE");
						if( error != null && error.length() > 0 ) {
							Intent intBroadcast = new Intent();
							intBroadcast.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.ERROR");
							intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							intBroadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILE", error);
							broadcastManager.sendBroadcast(intBroadcast);
						} else {
							broadcastError();
						}

						if ( usingThisCache || isPending(fromUri) ) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}
				}
			}


		}
	}


	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles AudioCacheLoader replies. A plain LOADED is used only for the current file:
			// switchCache with overwrite merges the in-memory entries into the map registered
			// under that name, if there is one, and makes it current. A LOADED carrying
			// MERGE_AND_DELETE comes from loadAndMerge and folds another file's map into the
			// current one. CANCELLED, FILE_NOT_FOUND and ERROR for a plain load act only on the
			// file in loadingFileName.
			String action = intent.getAction();
			if( "com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
				if( filename != null && filename.length() > 0 ) {
					if( intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.extra.MERGE_AND_DELETE", false) ) {

						boolean deletedFile = false;

						// Merging needs a file different from the current one and a map registered
						// under its name; otherwise nothing changes and no LOADED is sent.
						if( filename != null && filename.length() > 0 && !filename.equals(currentFileName) ) {
							// get new cache
							AudioCacheMap newCache = null;

							newCache = getCache(filename);

							if (newCache != null) {
								deletedFile = true;

								if (newCache != null ) {
									newCache.deleteCallback = deleteCallback;
									newCache.statusListener = statusBroadcaster;
									// The current entries are merged into the other file's map.
									// That map then becomes current and is registered under
									// currentFileName, so the other file's contents now live under
									// the current name.
									if(newCache != cacheMap && cacheMap != null) {
										newCache.merge(cacheMap);
									}
									cacheMap = newCache;

									registerCache(currentFileName, cacheMap);

								}

								// the merged cache file is no longer needed
								File cacheFile = getFileStreamPath(filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The deletion runs through FileDeleter and its
								// result is ignored.
								final String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									new FileDeleter(new FileDeleter.DeleteResultCallback() {
										@Override
										public final void onDeleted(boolean success) {
										}
									}).execute(new String[]{cacheFilePath});
								}

								// The notfound flag stops loadAndMerge from requesting this file
								// again, and dropping the registry entry releases the map held
								// under the other name.
								markNotFound(AudioCacheService.this, filename);
								if( filename != null && filename.length() > 0 && cacheMaps != null ) {
									cacheMaps.remove(filename);
								}
							}

						}

						// Stamping lastChangeTime makes the merged result count as unsaved, so the
						// next saveIfChanged writes it under the current file.
						if( deletedFile ) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}

					} else if (filename.equals(currentFileName)) {
						// loadingFileName is cleared only after switchCache, which keeps
						// switchCache's own load request for this name from starting a second
						// load. pendingFileName is cleared because the file it names has just
						// loaded.
						switchCache(filename, true);
						if( filename.equals(pendingFileName) ) {
							pendingFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			} else if( "com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
				if( filename != null && filename.equals(loadingFileName) ) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if( "com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
				String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
				// For a merge, a missing file is recorded so it is not requested again, and no
				// error is sent. For a plain load, only the file in flight produces an ERROR
				// broadcast.
				if( intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.extra.MERGE_AND_DELETE", false) ) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if( "com.ixtavio.pro.pubgringtonesfree.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME");
				// Errors from merge loads are dropped without any broadcast.
				if( !intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.extra.MERGE_AND_DELETE", false) ) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}

			}
		}
	}



	private void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}

	private void addPendingDownload(String fromUri) {
		// The set is created on first use, and the receivers set it back to null once it is empty.
		if( pendingDownloads == null ) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(String fromUri) {
		// False for a null URI or when no downloads are pending.
		return pendingDownloads != null &&
				fromUri != null &&
				pendingDownloads.contains(fromUri);
	}

	final void loadFile(String fileName) {
		// Requests AudioCacheLoader for fileName unless that file is already loading.
		// loadingFileName is set before the start, so a second call for the same file returns at
		// the check above until a loader reply clears it.
		if( fileName == null || fileName.length() <= 0 ) { return; }
		if( fileName.equals(loadingFileName) ) { return; }
		Intent iLoad = new Intent(this, AudioCacheLoader.class);
		iLoad.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(iLoad);
		if( fileName.equals(pendingFileName) ) {
			pendingFileName = "";
		}
	}




	final void broadcastCancelled(String filename) {
		// Cancelled saves and cancelled loads share this one action and are told apart only by the
		// file name.
		Intent iBroadcast = new Intent();
		iBroadcast.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.CANCELLED");
		iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		iBroadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(iBroadcast);
	}

	final void broadcastLoaded(String filename) {
		Intent iBroadcast = new Intent();
		iBroadcast.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.LOADED");
		iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		iBroadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(iBroadcast);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", from);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		// Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage, so
		// listeners get the same ERROR action with no detail.
		Intent intent = new Intent();
		intent.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String from, String error) {
		Intent intent = new Intent();
		intent.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILE", from);
		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public final void setCurrentFileName(String filename) {
		// Switches the service to another cache file. If the name equals the current one, nothing
		// happens. If there is no current name yet, switchCache with overwrite carries the
		// in-memory entries into the new name. Otherwise the current map is registered and saved
		// under the old name, then switchCache without overwrite adopts the new file's registered
		// map, or starts an empty one and loads the file. Going from a.cache to an unregistered
		// b.cache saves a.cache, then requests b.cache from the loader with an empty map in place.
		if( filename.length() > 0 ) {
			if( cacheMap != null ) {
				if( filename.equals(currentFileName) ) {
					return;
				}
				if( currentFileName == null || currentFileName.length() <= 0 ) {
					switchCache(filename, true);
					return;
				}
				registerCache(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			switchCache(filename, false);
		}
	}

	@Override
	public final void setProgress2(String fromUri, int i) {
		// Progress and status updates are dropped while cacheMap is null, which is the case after
		// onDestroy.
		if( cacheMap != null ) {
			cacheMap.setProgress(fromUri, i);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState status) {
		if( cacheMap != null ) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	public final boolean enqueueDownload(String uri) {
		// Queues a plain download, with no overwrite and no autoplay.
		return download(uri, false, false, null);
	}

	@Override
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returns true when uri is already pending, already on disk, or newly started; false means
		// no map, an empty URI or no storage. A kept URI whose file still exists gets READY and an
		// ALREADY_IN_CACHE broadcast at once; overwrite skips that check. Each new download adds
		// one to activeDownloads and moves the service to the foreground before FileDownloader
		// starts. The matching decrement comes from a receiver when the download ends.
		if( isPending(uri) ) {
			return true;
		}

		if( cacheMap != null && uri != null && uri.length() > 0 ) {

			// A kept entry whose file is gone from disk falls through and is downloaded again.
			if (!overwrite && cacheMap.isCached(uri)) {
				String filepath = cacheMap.getFilePath(uri);
				if (new File(filepath).exists()) {
					cacheMap.setStatus(uri, CacheItem.CacheState.READY);
					Intent intBroadcast = new Intent();
					intBroadcast.setAction("com.ixtavio.pro.pubgringtonesfree.AudioCache.broadcast.ALREADY_IN_CACHE");
					intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intBroadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", uri);
					intBroadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TO_PATH", filepath);
					broadcastManager.sendBroadcast(intBroadcast);
					return true;
				}
			}

			if( CacheSettings.isStorageAvailable() ) {
				// The target file name is generated and stored before the intent is built, so
				// TO_PATH below resolves to the new file.
				cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
				new File(cacheMap.getDirectory()).mkdirs();
				String newFile = cacheMap.generateFileName(uri);
				cacheMap.setFileName(uri, newFile);
				Intent iDownload = new Intent(this, FileDownloader.class);
				iDownload.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", uri);
				iDownload.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TO_PATH", cacheMap.getFilePath(uri));
				iDownload.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.ACCEPT_HEADER", "audio/*");
				iDownload.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY", autoplay);
				// Tagging the request with the current cache file lets replies be matched to that
				// cache even after the current file changes.
				iDownload.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUDIO_CACHE_FILENAME", currentFileName);
				iDownload.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					iDownload.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				iDownload.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.OVERWRITE", false);
				// HTML responses are listed as unacceptable, alongside the audio Accept header.
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				iDownload.putStringArrayListExtra("com.ixtavio.pro.pubgringtonesfree.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Counting before startForeground ties every foreground start to one later
				// decrement in a receiver.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				startService(iDownload);

				addPendingDownload(uri);
				return true;
			}
		}

		return false;
	}

	@Override
	public final void cancelDownload(String fromUri) {
		// Only a QUEUED or DOWNLOADING entry gets a cancel request. The counter and pending set
		// are adjusted later, when FileDownloader's CANCELLED reply arrives.
		if( cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
			CacheItem.CacheState download = cacheMap.getStatus(fromUri);
			if (download == CacheItem.CacheState.QUEUED || download == CacheItem.CacheState.DOWNLOADING) {
				Intent iCancel = new Intent("com.ixtavio.pro.pubgringtonesfree.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				iCancel.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FROM_URI", fromUri);
				iCancel.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.TIMESTAMP", System.currentTimeMillis());
				iCancel.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(iCancel);
			}
		}

	}

	@Override
	public final boolean deleteFile(final String uri) {
		// Returns false when there is no map, URI or storage, or when the URI is not kept. Returns
		// true when a deletion started, the file was already missing, or the entry has no file
		// path. The entry is reset to not kept and READY after a successful delete in the
		// callback, or at once when the file is already gone.
		if (cacheMap == null || uri == null || uri.length() <= 0 || !CacheSettings.isStorageAvailable()) {
			return false;
		}

		if (cacheMap.isCached(uri)) {
			final String filepath = cacheMap.getFilePath(uri);
			if (filepath == null || filepath.length() <= 0) {
				return true;
			}
			if (new File(filepath).exists()) {
				new FileDeleter(new FileDeleter.DeleteResultCallback() {
					@Override
					public final void onDeleted(boolean success) {
						if (success) {
							cacheMap.setCached(uri, false);
							cacheMap.setStatus(uri, CacheItem.CacheState.READY);
							broadcastDeleted(uri, filepath);
						} else {
							broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
						}
					}
				}).execute(new String[]{filepath});
				return true;
			} else {
				cacheMap.setCached(uri, false);
				cacheMap.setStatus(uri, CacheItem.CacheState.READY);
				return true;
			}
		}
		return false;
	}




	@Override
	public final CacheItem getCacheItem(String uri) {
		// Falls back to CacheItem.empty() so callers get an item even when there is no map.
		if (cacheMap != null) {
			return cacheMap.getItem(uri);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean isTracked(String uri) {
		if( cacheMap != null ) {
			return cacheMap.contains(uri);
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCached(String uri) {
		if( cacheMap != null ) {
			return cacheMap.isCached(uri);
		} else {
			return false;
		}
	}

	@Override
	public final String getCachePath(String uri) {
		if( cacheMap != null ) {
			return cacheMap.getFilePath(uri);
		} else {
			return "";
		}
	}

	@Override
	public final void setKept(String uri, boolean isKept) {
		// Being kept is stored as the map's cached flag, the same flag download() checks before
		// skipping a fetch.
		if( cacheMap != null ) {
			cacheMap.setCached(uri, isKept);
		}
	}

	@Override
	public final void loadAndMerge(String fileName) {
		// Asks the loader to load another cache file and fold it into the current one; the
		// MERGE_AND_DELETE branch of AudioCacheLoaderReceiver handles the reply. The current file
		// is skipped, and so is any file flagged by markNotFound, whether merged earlier or found
		// missing.
		if( fileName.length() > 0 ) {
			boolean notfound = false;
			if( fileName.length() > 0 ) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notfound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if( !notfound && !fileName.equals(currentFileName) ) {
				Intent iLoad = new Intent(this, AudioCacheLoader.class);
				iLoad.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.FILENAME", fileName);
				iLoad.putExtra("com.ixtavio.pro.pubgringtonesfree.extra.MERGE_AND_DELETE", true);
				startService(iLoad);
			}
		}
	}

}
