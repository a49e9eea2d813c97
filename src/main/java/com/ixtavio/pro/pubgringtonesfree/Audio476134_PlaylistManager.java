/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a saved playlist
 * from a file, EXPAND rebuilds the current playlist with tracks from string-array resources and
 * can then save it, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, and the static helpers
 * read that stored value so other components can query progress. Results and failures go out as
 * local broadcasts. The static currentPlaylist links the actions: LOAD and EXPAND set it on
 * success, and EXPAND and SAVE read it, so they need an earlier load or setCurrentPlaylist. CANCEL
 * is handled on the main thread in onStartCommand, which flags the worker's loader and expander.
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

public class Audio476134_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.action.CANCEL";

	// The extra constants: for intents going into the manager
	public static final String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME"; // used in LOAD, EXPAND, SAVE
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS"; // used in LOAD
	public static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID"; // used in EXPAND
	public static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID"; // used in EXPAND
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // used in EXPAND
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // used in EXPAND
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // used in EXPAND

	// The extra and broadcast constants: for intents going out of the manager
	public static final String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS"; // used in PLAYLIST_NOT_LOADED, ERROR
	public static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID"; // used in PLAYLIST_LOADED, PLAYLIST_EXPANDED, ERROR
	public static final String ACTION_PLAYLIST_SAVED = "com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_SAVED"; // extra: FILENAME
	public static final String ACTION_PLAYLIST_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_LOADED"; // extra: EXTRA_FILENAME, EXTRA_PLAYLIST_ID
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // extra: EXTRA_FILENAME, EXTRA_STATUS
	public static final String ACTION_PLAYLIST_EXPANDED = "com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // extra: EXTRA_PLAYLIST_ID
	public static final String ACTION_ERROR = "com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.broadcast.ERROR"; // extra: EXTRA_FILENAME, EXTRA_PLAYLIST_ID, EXTRA_STATUS

	/**
	 * Key in the preferences file under which the status's enum name is stored.
	 */
	private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Ends with a dot. The preferences file name is this prefix without that final dot, so both
	 * getStatus and setStatus open the same file.
	 */
	private static final String ACTION_PREFIX = "com.ixtavio.pro.pubgringtonesfree.Audio476134.PlaylistManager.";

	/**
	 * Builds an explicit LOAD intent for this service. Because loadPlaylist checks age only when
	 * maxAgeMillis > 0, the 0 sent here skips that check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent load = new Intent(ACTION_LOAD,
				null, context, Audio476134_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: the saved playlist is never treated as stale
		return load;
	}

	/**
	 * Counts EXPANDING as loading too, so callers see "busy" during either phase.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context in
	 * the app even when no service instance exists. It returns UNKNOWN when nothing has been
	 * stored, and valueOf needs an exact PlaylistStatus constant name, which is what setStatus
	 * writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
			final String name = preferences.getString(STATUS_PREFERENCE,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so it is shared by every instance and outlives the service. Receivers of LOADED and
	 * EXPANDED broadcasts can read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio476134_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. The loader field is replaced by both loading
	 * and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by CANCEL and checked by LOAD after loading and by EXPAND before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status. broadcastError copies it into EXTRA_STATUS, so setStatus must
	 * run before each error broadcast.
	 */
	private volatile PlaylistStatus status;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio476134_PlaylistManager() {
		super("Audio476134_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING, the loader is not flagged as cancelled, so a save in progress is
	 * left to run. An expander that is pending or running is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL can interrupt a job
	 * already running in onHandleIntent. The CANCEL intent is still passed on to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcaster;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing or empty filename
				// moves from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always sends 0.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L); // one day
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// The builder field may still hold the expander from an earlier EXPAND in this
					// instance, so its cancelled state also counts here.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								broadcaster = new Intent();
								broadcaster.setAction(ACTION_PLAYLIST_LOADED);
								broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast so that receivers
								// calling getCurrentPlaylist see it.
								Audio476134_PlaylistManager.currentPlaylist = playlist;
								broadcaster.putExtra(EXTRA_FILENAME, filename);
								broadcaster.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcaster);
							}
						} else {
							broadcaster = new Intent();
							broadcaster
									.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status left by loadPlaylist: STALE, NOT_FOUND,
							// or ERROR_LOADING, also when the loader reports failure.
							broadcaster.putExtra(EXTRA_STATUS,
									status.name());
							broadcaster.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcaster);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works on a snapshot of the static playlist, so a concurrent
				// setCurrentPlaylist does not change the source mid-build.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio476134_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander keeps the current playlist's id and name, and the
								// metadata fields below are copied across before the resource
								// tracks are added.
								builder = new Playlist.PlaylistExpander(currentPlaylist.id,
										currentPlaylist.name);
								if (builder != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									builder.author = currentPlaylist.author;
									builder.imageUrl = currentPlaylist.imageUrl;
									builder.description = currentPlaylist.description;
									builder.category = currentPlaylist.category;
									playlist = builder.addTracks(files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives during build() wins even if build() returned a
					// playlist, so nothing is stored or broadcast.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcaster = new Intent();
							broadcaster.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
							Audio476134_PlaylistManager.currentPlaylist = playlist;
							broadcaster.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcaster);
						}
						// Saving comes after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist stores SAVING again only when its inputs are valid; otherwise the
				// status goes straight from here to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio476134_PlaylistManager.currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
		return;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the data is not
	 * stale. Otherwise it returns null and leaves the reason in status. Example: with maxAgeMillis
	 * 86400000 and a timestamp two days old, age is 172800000, which exceeds the limit, so the
	 * status becomes STALE. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so the time spent reading the file does not add
				// to the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays LOADING, on failure it becomes ERROR_LOADING, and the
				// result is null.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it and
						// broadcasts LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Wraps the playlist in a new loader and writes it to the file. On success it stores SAVED,
	 * broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast. Replacing the loader
	 * field lets CANCEL reach a save that is in progress.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcaster;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcaster = new Intent();
				broadcaster.setAction(ACTION_PLAYLIST_SAVED);
				broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
				broadcaster.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcaster);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Keeps the status in memory and persists it so other components can query it
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				// commit() writes synchronously, so getStatus callers see the new value by the
				// time any broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field. The filename and playlist-id extras are added only
	 * when they are non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcaster = new Intent();
		broadcaster.setAction(ACTION_ERROR);
		broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcaster.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcaster.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcaster);
	}
}
