/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome by local broadcast. Load reads a file through PlaylistLoader,
 * checks its age and stores the result in the static currentPlaylist. Expand rebuilds
 * currentPlaylist with PlaylistExpander from four resource string arrays and can then save it.
 * Save writes currentPlaylist to a file. Every step writes its PlaylistStatus both to a volatile
 * field and to SharedPreferences, so the static helpers can read progress from any context, while
 * cancel intents set flags in onStartCommand that the worker checks after loading or expanding.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ixtavio.pro.pubgringtonesfree.Playlist.PlaylistExpander;
import com.ixtavio.pro.pubgringtonesfree.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background
 */
public class Audio476141_PlaylistManager extends IntentService {

	/**
	 * Used as the SharedPreferences file name for the persisted status and as the base of
	 * getActionPrefix.
	 */
	private static final String PACKAGE_NAME = "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager";

	public static final String ACTION_LOAD = "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_EXPAND = "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_CANCEL = "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR = "com.ixtavio.pro.pubgringtonesfree.Audio476141.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";

	/**
	 * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, so the specific status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by load, expand and save and by callers of setCurrentPlaylist, and
	 * it outlives a single service instance.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * the shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Audio476141_PlaylistManager() {
		super("Audio476141_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check and accept a file of any age, whereas
	 * an intent without this extra gets a one-day limit in onHandleIntent.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audio476141_PlaylistManager.ACTION_LOAD, null, context, Audio476141_PlaylistManager.class);
		intent.putExtra(Audio476141_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio476141_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled (status stays LOADING) or reports an error
	 * (ERROR_LOADING), when the file is too old (STALE), or on I/O failure. Only the fresh path
	 * notifies AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field rather than a local so onStartCommand and onDestroy can mark it
		// CANCELLED while load is running.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Age is the capture time minus the loader's timestamp; e.g. a timestamp
						// 3,600,000 ms before start gives 3,600,000, within the 86,400,000 ms
						// default, so the playlist is FRESH. A timestamp after start gives a
						// negative age, which counts as STALE unless maxAgeMillisecs <= 0.
						final long elapsedMillisecs = start - loader.timestamp;
						if (maxAgeMillisecs <= 0 || (elapsedMillisecs >= 0 && elapsedMillisecs <= maxAgeMillisecs)) {
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so any component with a ContextWrapper can
	 * query it; with no stored key the result is UNKNOWN. A stored string that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + '.';
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast that carries that status.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Save operation has failed
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The field is replaced, so a cancel from onStartCommand now reaches the save loader,
		// while onDestroy leaves it alone as long as the status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the new status is stored before the next step or
		// broadcast runs and the static readers see it.
		final SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set ERROR_* or CANCELLED_* first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * All three helpers read the persisted status, so they report what the latest setStatus wrote
	 * even from outside this service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager, so it has to be set here before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled when the service is destroyed; otherwise a loading or
		// saving loader is marked CANCELLED, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so an empty filename moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// Load operation has failed
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three cancel flags wins over the result, even when a playlist was
				// loaded and AudioService.onPlaylistLoaded has already been called.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load, so a later expand or
						// save works on this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Load operation has failed
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expanding works on whatever playlist the last successful load, expand or
				// setCurrentPlaylist left in currentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each id defaults to 0 when its extra is missing, and getStringArray(0)
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the extra set
					// savePlaylist is called and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Read the track data from the resource arrays
								expander = new PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									// The playlist's own details are handed over before
									// addTracks adds the resource arrays.
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.category = playlist.category;

									// build() returns a new playlist holding the copied details
									// plus the tracks, and it replaces the local reference.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
					}
					// Checked after build, so a cancel that arrives while tracks are added
					// discards the result even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// Expanded successfully
						setStatus(PlaylistStatus.EXPANDED);
						// Notify AudioService of the expanded playlist
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced after AudioService was notified with the expanded
							// playlist. Broadcast receivers see the expanded one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so the status then moves
						// EXPANDED to SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Expand operation has failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Expand operation has failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to report, so both extras are left
					// out.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING when the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Setting the state directly is what loadPlaylist and onHandleIntent later
					// read through isCancelled.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks for the service to stop, which leads to onDestroy cancelling any
				// remaining loader or expander work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
