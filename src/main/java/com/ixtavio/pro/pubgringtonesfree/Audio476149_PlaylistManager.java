/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, choosing the work by the intent action. Load reads a file through PlaylistLoader
 * and checks its age. Expand rebuilds the shared loaded playlist with tracks from string-array
 * resources through PlaylistExpander, and save writes the shared playlist back through
 * PlaylistLoader. Each step records a PlaylistStatus in a field and in private SharedPreferences,
 * so other components can poll it through the static is-methods, and each outcome is announced by
 * a LocalBroadcastManager broadcast. A CANCEL action is caught in onStartCommand on the main
 * thread, which flags the current loader and expander through volatile fields before the queued
 * work checks them.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtavio.pro.pubgringtonesfree.Playlist.PlaylistExpander;
import com.ixtavio.pro.pubgringtonesfree.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476149_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name, so
	 * the status has to be set before either is sent.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Loader of the current load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker thread uses it.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Set by a CANCEL action and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	/**
	 * Assigned in onCreate, so it is ready before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static playlist shared by all instances: a successful load or expand stores its result here,
	 * and expand and save read from it, so expand or save needs an earlier load or
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audio476149_PlaylistManager() {
		super("Audio476149_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD intent for this service; its maximum age of 0 makes loadPlaylist accept the
	 * file whatever its timestamp, unlike an intent without the extra, which gets one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(
			"com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.action.LOAD",
			null,
			context,
			Audio476149_PlaylistManager.class
		);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled, leaving the status unchanged in that case. It
	 * also returns null on STALE, NOT_FOUND or ERROR_LOADING (also when the loader has failed),
	 * setting that status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		loader = new PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			PlaylistStatus promisedStatus;
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long dateCreated = loader.timestamp;
				// For example, with maxAge 86,400,000 (one day) and a timestamp 86,400,001 ms
				// before now, the age exceeds the limit and the result is STALE; a timestamp later
				// than now gives a negative age, which is STALE too.
				long ageMillis = now - dateCreated;
				// A non-positive maximum age accepts a playlist of any age
				if (maxAge > 0
				&& (ageMillis < 0 || ageMillis > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				promisedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				promisedStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after FileNotFoundException (NOT_FOUND) or another IOException
			// (ERROR_LOADING); FileNotFoundException is caught first because it is itself an
			// IOException.
			setStatus(promisedStatus);
		}
		return null;
	}

	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet; a
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			"com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (prefs != null
		&& prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Common prefix of the action strings used in this class.
	 */
	public static String getActionPrefix( )
	{
		return "com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the filename; a
	 * null playlist, a null or empty filename, or an IOException instead sets ERROR_SAVING and
	 * sends an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null
		&& playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", playlistFilename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Updates the field and persists the enum name under STATUS in the same preferences file that
	 * readStatus reads.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
			"com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a status read right after this call already sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name; the filename and playlist id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist( )
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks an unfinished load cancelled and cancels a pending or running expansion when the
	 * service is torn down; the loader is left alone while the status is SAVING, so an ongoing
	 * save is not interrupted.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
		&& loader != null
		&& (loader.isLoading() || loader.isSaving())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
		&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(android.content.Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Cancellation is checked before the result, so a playlist returned by a
					// cancelled run is dropped and CANCELLED_LOADING is reported.
					if (cancelled
					|| loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers can fetch it with
						// getLoadedPlaylist.
						Audio476149_PlaylistManager.loadedPlaylist = playlist;
						broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// NOT_FOUND, STALE or ERROR_LOADING here.
						broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				int filesResId = 0;
				int idsResId = 0;
				int titlesResId = 0;
				int descriptsResId = 0;
				String playlistFilename = null;
				boolean saveAfterExpand = false;
				// Expansion starts from the shared playlist; without one it fails with
				// ERROR_EXPANDING and an error broadcast with no id.
				playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					filesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", 0);
					idsResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					descriptsResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					playlistFilename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
					// When the flag is set, a null filename also passes this test; savePlaylist
					// then reports ERROR_SAVING.
					saveAfterExpand = !"".equals(playlistFilename)
					&& intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived earlier stops the expansion before any resource is
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								// The four resource ids come from the intent extras and default to
								// 0 when absent; the expander was given the id, name, description,
								// author, category and image URL of the shared playlist.
								expandedPlaylist = expander
								.addTracks(
									res.getStringArray(filesResId),
									res.getStringArray(idsResId),
									res.getStringArray(titlesResId),
									res.getStringArray(descriptsResId)
								)
								.build();
							}
						}
					}
					// A cancel during addTracks or build takes priority over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later SAVE
							// writes the expanded version.
							Audio476149_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs only after the EXPANDED broadcast has been sent, so
						// receivers see the expansion first and the save result later.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
				// Saves whatever the shared playlist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, playlistFilename);
			} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			final boolean cancel = "com.ixtavio.pro.pubgringtonesfree.Audio476149.PlaylistManager.action.CANCEL".equals(action);
			if (cancel) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels again whatever is still
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
