package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent in turn on the IntentService worker thread. Status is also saved to shared
 * preferences, so the static readers can see it without a bound service instance.
 */
public class Audio476131_PlaylistManager extends IntentService {

	// Actions for intents
	private static final String ACTION_BASE = "com.ixtavio.pro.pubgringtonesfree.Audio476131.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR_GENERAL       = ACTION_BASE + "broadcast.ERROR";

	private static final String EXTRA_FILENAME              = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID           = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID          = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDINGDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS                = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";

	/**
	 * Same as ACTION_BASE without the trailing dot, e.g. "...Audio476131.PlaylistManager." becomes
	 * "...Audio476131.PlaylistManager".
	 */
	private static final String PREFS_FILE = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
	private static final String PREFS_STATUS = "STATUS";

	// Current loaded playlist
	private static Playlist currentPlaylist = null;

	// Status of the playlist manager
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Object to handle loading/saving playlist files
	volatile private Playlist.PlaylistLoader fileHandler;
	// Object to handle expanding playlists
	volatile private Playlist.PlaylistExpander expander;
	// Cancelation flag
	volatile private boolean cancelled;

	/**
	 * The volatile fields above are written by onStartCommand and onDestroy on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio476131_PlaylistManager() {
		super("Audio476131_PlaylistManager");
	}

	/**
	 * Utility method to create the intent of a loading operation
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent lIntent = new Intent(ACTION_LOAD, null, context, Audio476131_PlaylistManager.class);
		lIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. If the extra is absent,
		// onHandleIntent uses one day instead.
		lIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return lIntent;
	}

	/**
	 * Loads a playlist from a local file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		fileHandler = new Playlist.PlaylistLoader();
		Playlist lPlaylist = null;

		if (fileHandler != null) {
			try {
				long now = System.currentTimeMillis();

				fileHandler.load(this, filename);
				// A failed load is recorded as ERROR_LOADING. A cancelled load returns null without
				// changing status, and the caller then records the cancellation.
				if (fileHandler.hasFailed() && !fileHandler.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileHandler.isCancelled() || fileHandler.hasFailed()) return lPlaylist;
				
				// Check how old the playlist in file is
				long playlistAgeMillis = now - fileHandler.timestamp;
				// If playlist older than provided max age, notify and return
				if (maxAgeMillis > 0) {
					// A negative age means the file's timestamp is in the future, which also
					// counts as stale. Example: max 86400000 ms and a timestamp 25 h old gives an
					// age of 90000000, so the playlist is STALE.
					if (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				// Load the playlist from file
				lPlaylist = fileHandler.toPlaylist(this);
				// FRESH is recorded before AudioService is told, so a status read from that
				// callback already sees it.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(lPlaylist);
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException catch. FileNotFoundException is its
				// subclass, and the reverse order would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return lPlaylist;
	}

	/**
	 * Retrieve the saved status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus oStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences lPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if ((lPrefs != null) && lPrefs.contains(PREFS_STATUS)) {
			// The stored text must match a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException.
			oStatus = PlaylistStatus.valueOf(lPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return oStatus;
	}

	/**
	 * Prefix for the actions and broadcasts
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it is shared by every instance in the process and lost when the process ends.
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a local file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to the error path below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) return;

			try {
				// Save the playlist to file
				fileHandler.save(this, filename);
				// SAVED is stored before the broadcast, so receivers reading the status see it.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved notification
				Intent lNotification = new Intent();
				lNotification.setAction(Audio476131_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				lNotification.addCategory(Intent.CATEGORY_DEFAULT);
				lNotification.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(lNotification);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// This is reached only when an error occurs
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the status in shared preferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Retrieve shared preferences
		SharedPreferences lPrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Save current Audio476131 status in the shared preferences
		if (lPrefs != null) {
			SharedPreferences.Editor lPrefsEd = lPrefs.edit();
			if (lPrefsEd != null) {
				lPrefsEd.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value once this returns.
				lPrefsEd.commit();
			}
		}
	}

	/**
	 * Utility method to broadcast errors that occur while loading, saving or expanding
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error notification
		Intent lNotification = new Intent();
		lNotification.setAction(Audio476131_PlaylistManager.BROADCAST_ERROR_GENERAL);
		lNotification.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the error status before calling this.
		lNotification.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) lNotification.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) lNotification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(lNotification);
	}

	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether the saved status tells that a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the saved status tells that a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus lStatus = readStatus(context);
		return lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the saved status tells that a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus lStatus = readStatus(context);
		return lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expands a playlist
	 */
	private Playlist expandPlaylist(Playlist sourcePlaylist, Intent intent) {
		Playlist lPlaylist = null;

		Resources res = getResources();

		if (res != null) {
			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

			if (expander != null) {
				String[] expandedFiles = null;
				String[] expandedTitles = null;
				String[] expandedDescriptions = null;
				String[] expandedTrackTypes = null;

				// All four resource-ID extras are required. A missing one gives id 0, which names
				// no resource, and getStringArray then throws.
				expandedFiles = res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
				expandedTitles = res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
				expandedDescriptions = res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
				expandedTrackTypes = res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));

				// The expanded playlist keeps the source playlist's metadata, and only the tracks
				// come from the resource arrays.
				expander.name = sourcePlaylist.name;
				expander.author = sourcePlaylist.author;
				expander.description = sourcePlaylist.description;
				expander.category = sourcePlaylist.category;

				// Create the expanded playlist based on the resource arrays
				lPlaylist = expander.addTracks(expandedFiles,
				                               expandedTitles,
				                               expandedDescriptions,
				                               expandedTrackTypes).build();
			}

		}

		return lPlaylist;
	}

	/*
	 * Gets the local broadcaster
	 *
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here so it exists before onHandleIntent first runs.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Cleanup tasks
	 *
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not cut off a save
		// in progress.
		if (status != PlaylistStatus.SAVING                                                     // only relevant if not saving
		    && fileHandler != null                                                               // the file loader is intantiated
		    && (fileHandler.isLoading() || fileHandler.isSaving())     // the file loader is told to loading or saving
		   ) {
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			//
			// LOADING a Playlist
			//
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so every outcome below overwrites it.
				setStatus(PlaylistStatus.LOADING);
				Playlist lPlaylist = null;
				// Get the filename from the intent extras
				String lFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 × 60 × 60 × 1000 ms) when the sender did not set a max
				// age.
				long lMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((lFilename != null) && !"".equals(lFilename)) {
					// Load the playlist
					lPlaylist = loadPlaylist(lFilename, lMaxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(lFilename, null);
					return;
				}

				// If loading has been cancelled...
				if (cancelled
				    || ((fileHandler != null) && fileHandler.isCancelled())
				    || ((expander    != null) && expander.isCancelled())
				   ) {
					// Fire a cancel notification
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(lFilename, null);
					return;
				}
				// Otherwise, let the user know what happened
				else if (lPlaylist != null) {
					if (lPlaylist != null) {
						// Broadcast a playlist loaded notification
						Intent lNotification = new Intent();
						lNotification.setAction(Audio476131_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						lNotification.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast, so receivers calling getCurrentPlaylist get
						// the new playlist.
						Audio476131_PlaylistManager.setCurrentPlaylist(lPlaylist);

						lNotification.putExtra(EXTRA_FILENAME, lFilename);
						lNotification.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
						broadcaster.sendBroadcast(lNotification);
					}
				} else {
					// Broadcast a playlist not loaded notification
					Intent lNotification = new Intent();
					lNotification.setAction(Audio476131_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					lNotification.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
					lNotification.putExtra(EXTRA_STATUS, status.name());
					lNotification.putExtra(EXTRA_FILENAME, lFilename);
					broadcaster.sendBroadcast(lNotification);
				}
			}
			//
			// EXPANDING a Playlist
			//
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works only on the playlist already held in this process, so a load
				// must have succeeded first.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = sourcePlaylist.id;
				String lFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(lFilename)
				                             && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDINGDING, false);
				Playlist lPlaylist;

				// If the operation was cancelled...
				if (cancelled) {
					// Fire a cancel notification
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				// ...otherwise, expand the current playlist
				else {
					lPlaylist = expandPlaylist(sourcePlaylist, intent);
				}

				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (lPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(lPlaylist);

					if (lPlaylist != null) {
						// Broadcast a playlist expanded notification
						Intent lNotification = new Intent();
						lNotification.setAction(Audio476131_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						lNotification.addCategory(Intent.CATEGORY_DEFAULT);

						// Set the current playlist
						Audio476131_PlaylistManager.currentPlaylist = lPlaylist;

						lNotification.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
						broadcaster.sendBroadcast(lNotification);
					}

					// Save the playlist, when requested to do so
					if (saveAfterExpanding) {
						savePlaylist(lPlaylist, lFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			//
			// SAVING the Playlist
			//
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);

				// Get the filename from the intent extras
				String lFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist
				savePlaylist(currentPlaylist, lFilename);
			}
			//
			// CANCELLING the Playlist
			//
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancelled flag
				cancelled = true;

				if (fileHandler != null) fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null) expander.cancel();

				// Stop the service as soon as possible
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here and later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
