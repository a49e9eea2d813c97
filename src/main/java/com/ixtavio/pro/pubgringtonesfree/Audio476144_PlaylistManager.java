/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a
 * file with a Playlist.PlaylistLoader and checks its age. EXPAND rebuilds the current playlist
 * from four string-array resources with a Playlist.PlaylistExpander and can then save it. SAVE
 * writes the current playlist. Every status change goes both to the status field and to private
 * SharedPreferences, so the static helpers can read it from any context; a CANCEL intent is acted
 * on in onStartCommand, and onDestroy also cancels running work.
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

public class Audio476144_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance; it is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three are volatile because onStartCommand and onDestroy write or read them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Tracks the last status passed to setStatus; the status extra of the not-loaded and error
	 * broadcasts is read from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	private static final String PREF_STATUS = "STATUS";
	private static final String PREF_NAME =
			"com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager";
	private static final String ACTION_PREFIX =
			"com.ixtavio.pro.pubgringtonesfree.Audio476144.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String EXTRA_PREFIX =
			"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public Audio476144_PlaylistManager() {
		super("Audio476144_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; an intent built without this
	 * extra gets the one-day default of 86400000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio476144_PlaylistManager.ACTION_LOAD,
				null, context, Audio476144_PlaylistManager.class);
		intent.putExtra(Audio476144_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio476144_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; any stored value is an enum name written
	 * by setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				Audio476144_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio476144_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(Audio476144_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is set before the preference so that a broadcastError right after sees the new
	 * value; commit writes synchronously, so the stored status is current once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Audio476144_PlaylistManager.PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(Audio476144_PlaylistManager.PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * A loader that is busy while the status is SAVING is left to finish; otherwise a busy loader
	 * or a running or pending expander is cancelled before the service goes away.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio476144_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio476144_PlaylistManager.EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(
						Audio476144_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				boolean badFileName = filename == null || "".equals(filename);
				if (badFileName) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent loadedIntent;
						if (playlist != null) {
							loadedIntent = new Intent();
							loadedIntent.setAction(
									Audio476144_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(Audio476144_PlaylistManager.EXTRA_FILENAME,
									filename);
							loadedIntent.putExtra(Audio476144_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent =
								new Intent();
						notLoadedIntent.setAction(
								Audio476144_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(Audio476144_PlaylistManager.EXTRA_STATUS,
								status.name());
						notLoadedIntent.putExtra(Audio476144_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (Audio476144_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					int fileNamesArrayId =
							intent.getIntExtra(Audio476144_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesArrayId =
							intent.getIntExtra(Audio476144_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(
							Audio476144_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(
							Audio476144_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio476144_PlaylistManager.EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean loadedFile = !"".equals(filename);
					boolean saveAfterExpanding = loadedFile &&
							intent.getBooleanExtra(
									Audio476144_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expanding starts reports CANCELLED_EXPANDING
					// and builds nothing.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (expander != null) {
								// The four arrays are handed to addTracks together, so each
								// resource id must name a string array.
								String[] fileNames = resources.getStringArray(fileNamesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypeNames = resources.getStringArray(trackTypesArrayId);
								// Author, image URL, description and category are copied from the
								// current playlist so the expanded playlist keeps them; id and
								// name go in through the constructor.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								expandedPlaylist = playlistExpander.addTracks(fileNames, titles,
										descriptions, trackTypeNames).build();
							}
						}

					}
					// A cancel during the build wins over a result, so a playlist built after
					// cancellation is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, and is told before the
						// current playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent expandedIntent;
						if (expandedPlaylist != null) {
							expandedIntent = new Intent();
							expandedIntent.setAction(
									Audio476144_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(Audio476144_PlaylistManager.EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast; savePlaylist then moves the
						// status from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio476144_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none is current or the filename is
				// missing, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename =
						intent.getStringExtra(Audio476144_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Only a fresh load returns a playlist; every other outcome returns null and leaves STALE,
	 * NOT_FOUND or ERROR_LOADING as the status. The new loader is stored in the field so a cancel
	 * can reach it during the read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStarted = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Both times are in milliseconds; for example, with maxAge 86400000 a file
					// whose timestamp is 172800000 ms before loadStarted is older than allowed and
					// is marked STALE, and a timestamp after loadStarted gives a negative value,
					// which is STALE as well.
					long elapsedSinceLastModified =
							(loadStarted - loader.timestamp);
					// A non-positive maximum age accepts a playlist of any age
					if (maxAge > 0 &&
							(elapsedSinceLastModified < 0
									|| elapsedSinceLastModified > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch returns a playlist. A cancelled read sets no status, so
						// it stays LOADING.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early; invalid arguments and write failures
	 * both fall through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent savedIntent;
		boolean validArguments =
				playlist != null && filename != null && !"".equals(filename);
		if (validArguments) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved, so onDestroy and a cancel act
			// on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				savedIntent = new Intent();
				savedIntent.setAction(
						Audio476144_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Audio476144_PlaylistManager.EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status extra is the status at the time of the call, so callers must set the failure
	 * status first; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio476144_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio476144_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio476144_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio476144_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}


	/**
	 * Runs on the main thread, so a cancel can mark the loader and expander while the worker is
	 * busy. The intent is still passed to super, which queues it; onHandleIntent later matches no
	 * action for it and does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				Audio476144_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
