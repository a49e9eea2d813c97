/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the loaded playlist with tracks from string-array resources, and saving it. Each step records
 * its progress through setStatus, which writes to a private preferences file so that the static
 * helpers can read it from any context. The playlist produced by a load or expand is kept in a
 * static field, and an expand works on whatever that field holds at the time. Each outcome is sent
 * as a local broadcast carrying the file name, playlist id or status. A cancel intent is caught in
 * onStartCommand on the main thread, which sets flags that onHandleIntent checks once a load or
 * expand returns.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476147_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate, which runs before any intent is handled; every broadcast here goes
	 * through it and stays inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status passed to setStatus, read by broadcastError, the
	 * not-loaded broadcast and onDestroy. It is volatile because onStartCommand and onDestroy run
	 * on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load, save or expand, so the main-thread cancel path always reaches the
	 * most recent loader or expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives, later load intents handled by the same
	 * instance also end as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	/**
	 * The currently loaded playlist.
	 */
	private static Playlist loadedPlaylist;

	public Audio476147_PlaylistManager() {
		super("Audio476147_PlaylistManager");
	}

	/**
	 * Reads the status name stored by setStatus and returns UNKNOWN when no key exists yet.
	 * valueOf throws IllegalArgumentException for a string that is not a constant name, but
	 * setStatus only stores status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Example: a stored "EXPANDING" makes this true and also makes isSavingOrExpanding true,
	 * because expanding counts for both.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static and unsynchronized: the worker thread writes this field through load and expand, and
	 * other threads read it here.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist because it only
	 * applies when maxAgeMillis > 0. An intent without this extra gets the one-day default
	 * instead.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio476147_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	/**
	 * Updates the field first, then writes to preferences with commit(), which is synchronous, so
	 * a getStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which failure or cancellation occurred; the
	 * file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left to finish when the status is SAVING. Otherwise
		// a busy loader is only flagged through its state field, while a running or pending
		// expander is cancelled.
		if (status != PlaylistStatus.SAVING)
			if (loader != null) {
				/*
				 * Cancel a loader that is still loading or saving.
				 */
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A successful load leaves the status at FRESH, which loadPlaylist set. A null result
			// sends the not-loaded broadcast carrying whatever status loadPlaylist left: STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty file name skips loading and ends as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Report cancellation if we were cancelled before or
					// during the load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist srcPlaylist = loadedPlaylist;
				if (srcPlaylist != null) {
					final Playlist playlist;
					final String srcPlaylistId = srcPlaylist.id;
					// A missing resource extra reads as 0. getStringArray throws
					// Resources.NotFoundException for an id that names no string array, and
					// nothing here catches it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check, so SAVE_AFTER_EXPANDING=true with
					// no FILENAME still attempts a save, which savePlaylist reports as
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the expansion started returns before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the arrays are read, so a cancel arriving
							// during addTracks or build can reach this expander.
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (expander != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;

								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								Playlist.PlaylistExpander expandedPlaylistBuilder = currentExpander.addTracks(files, titles, descriptions, trackTypes);
								playlist = expandedPlaylistBuilder.build();
							} else
								playlist = null;
						} else
							playlist = null;
					} else
						playlist = null;
					// A cancel that lands while the playlist is being built wins over a playlist
					// that was built successfully.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					} else {
						if (playlist != null) {
							// Order: status EXPANDED, then AudioService is notified, then the
							// field is replaced and the broadcast is sent, then the optional save
							// moves the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding)
								savePlaylist(playlist, filenameToSave);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, srcPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds; a null playlist or file name ends as
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist srcPlaylist = loadedPlaylist;
				String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(srcPlaylist, filenameToSave);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, with the status set to say
	 * which. If the loader was cancelled, it also returns null without changing the status; if
	 * it failed, it returns null with ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field before load starts, so onStartCommand can flag it while it is
		// reading.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a loader timestamp two days before
					// start, loadAge is 172800000, which exceeds the limit, so the result is STALE
					// and null. A timestamp later than start gives a negative loadAge, which also
					// counts as stale.
					long loadAge = start - loader.timestamp;

					/*
					 * If we have a max age and our load age is outside that
					 * maximum, then we flag the playlist as STALE.
					 */
					if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist. While the status reads SAVING,
	 * onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// With no playlist to save or no file name, report an error.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			// Write the playlist to the file.
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// Constants
	private static final String ACTION_LOAD = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.action.LOAD";
	/**
	 * Intent actions that onHandleIntent and onStartCommand compare against.
	 */
	private static final String ACTION_SAVE = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions, each sent with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming intents and outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";

	/**
	 * Returned by getPrefix; PREFS_NAME names the preferences file, and STATUS is the key that
	 * getStatus and setStatus use.
	 */
	private static final String PREFIX = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixtavio.pro.pubgringtonesfree.Audio476147.PlaylistManager";
	private static final String STATUS = "STATUS";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				/*
				 * Tell a running loader that it has been cancelled.
				 */
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
