/*
 * Runs playlist work on a background worker thread: callers send LOAD, EXPAND, SAVE or CANCEL
 * intents, and onHandleIntent loads a playlist file, expands the current playlist with tracks from
 * string-array resources, or writes it back to a file. Each step records its progress with
 * updateStatus, which keeps it in a volatile field and in private shared preferences so the static
 * status queries can read it from any context. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. The loaded or expanded playlist is kept in a static
 * field that later EXPAND and SAVE intents read. CANCEL is caught in onStartCommand, which flags
 * the loader and expander held in fields so the worker can notice and stop.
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

/*
 * A service that loads, expands and saves playlists in the background.
 */
public class Audio476143_PlaylistManager extends IntentService {

    /**
     * Static so it outlives a single service instance: LOAD and EXPAND write it, EXPAND and SAVE
     * read it, and setCurrentPlaylist lets other code seed it before an EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value given to updateStatus; broadcastError and the not-loaded broadcast
     * copy its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, running on the main
     * thread, can mark the current loader cancelled or cancel the expander; volatile makes those
     * writes visible to the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only to true, by a CANCEL intent in onStartCommand; LOAD and EXPAND check it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio476143_PlaylistManager() {
	super("Audio476143_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent without that extra gets the 24-hour default in onHandleIntent
     * instead.
     */
    static Intent loadIntent(Context caller, String filename) {
	Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.action.LOAD", null,
		caller, Audio476143_PlaylistManager.class);

	intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
	intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	return intent;
    }

    /**
     * Returns the built playlist, or null when the load is cancelled or fails, the file is missing
     * or unreadable, or the data is too old; each null path except cancellation records why in the
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	Playlist playlist = null;
	PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

	if ((playlistFile = new Playlist.PlaylistLoader()) != null) {
	    long currentTime = 0;

	    try {
		// The clock is read before loading, so age is measured from the moment the load began.
		currentTime = System.currentTimeMillis();
		playlistFile.load(this, filename);
		if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
		    if (playlistFile.hasFailed())
			updateStatus(PlaylistStatus.ERROR_LOADING);
		    // A cancelled load leaves the status at LOADING, as set by the caller; onHandleIntent
		    // then sees isCancelled and reports CANCELLED_LOADING.
		    return playlist;
		}

		// Age is now minus the file's stored timestamp.
		long age = currentTime - playlistFile.timestamp;

		// With maxAgeMillisecs 86400000, a file stamped 90000000 ms earlier is over the limit and
		// STALE; a future timestamp gives a negative age and is STALE too; a max age of 0 or less
		// skips the check.
		if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		    updateStatus(PlaylistStatus.STALE);
		    return null;
		} else {
		    playlist = playlistFile.toPlaylist(this);
		    updateStatus(PlaylistStatus.FRESH);

		    // AudioService hears of the playlist before onHandleIntent stores it in
		    // currentPlaylist and broadcasts PLAYLIST_LOADED.
		    AudioService.onPlaylistLoaded(playlist);

		    return playlist;
		}
	    } catch (FileNotFoundException e) {
		errorStatus = PlaylistStatus.NOT_FOUND;
	    } catch (IOException e) {
		e.printStackTrace();
		errorStatus = PlaylistStatus.ERROR_LOADING;
	    }
	    updateStatus(errorStatus);
	}
	return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper app) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	SharedPreferences prefs = app.getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager",
		Context.MODE_PRIVATE);

	if (prefs != null && prefs.contains("STATUS")) {
	    String prefSetting = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    status = PlaylistStatus.valueOf(prefSetting);
	}
	return status;
    }

    /**
     * Matches the start of the action and broadcast names used here; the extra keys use a
     * different prefix without the class part.
     */
    public static String getPackagePrefix() {
	return "com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they need no
     * service reference; a status left at LOADING or EXPANDING reads as busy until updateStatus
     * writes another value.
     */
    static boolean isExpanding(ContextWrapper app) {
	return readStatus(app) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper app) {
	PlaylistStatus status = readStatus(app);

	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper app) {
	PlaylistStatus status = readStatus(app);

	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast; a
     * null playlist or a null or empty filename fails before any file work.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
	    updateStatus(PlaylistStatus.ERROR_SAVING);
	    // filename may be null here, in which case the error broadcast carries no filename extra.
	    broadcastError(filename, null);
	    return;
	}

	updateStatus(PlaylistStatus.SAVING);

	playlistFile = new Playlist.PlaylistLoader(playlist);
	if (playlistFile == null) {
	    return;
	}
	try {
	    playlistFile.save(this, filename);
	    updateStatus(PlaylistStatus.SAVED);

	    Intent broadcast = new Intent();
	    broadcast.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(broadcast);
	    return;
	} catch (IOException e) {
	    e.printStackTrace();
	}

	updateStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }

    /**
     * Sets the field first so broadcasts built right after see the new status, then persists it;
     * commit writes synchronously, so a later readStatus sees the new value.
     */
    private void updateStatus(PlaylistStatus lStatus) {
	status = lStatus;
	SharedPreferences prefs = getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager",
		Context.MODE_PRIVATE);
	SharedPreferences.Editor prefsEdit;

	if (prefs != null && (prefsEdit = prefs.edit()) != null) {
	    prefsEdit.putString("STATUS", lStatus.name());

	    prefsEdit.commit();
	}
    }

    /**
     * The status extra comes from the field, so callers must call updateStatus first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent broadcast = new Intent();
	broadcast.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.ERROR");
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) {
	    broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
	}
	if (playlistId != null) {
	    broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}
	broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
	super.onCreate();

	// Obtained before any intent is handled, since onHandleIntent and savePlaylist send through
	// it.
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A save in progress is left to finish; otherwise a loader still loading or saving is marked
	// cancelled, and a running or pending expander is cancelled.
	if (status != PlaylistStatus.SAVING) {
	    if (playlistFile != null) {
		if (playlistFile.isLoading() || playlistFile.isSaving()) {
		    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

	/*
     * Do the work, on the worker thread, so as not to block the UI thread.
	 */

    @Override
    protected void onHandleIntent(Intent workIntent) {
	if (workIntent == null) {
	    return;
	}

	String action = workIntent.getAction();

	if ("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.action.LOAD".equals(action)) {
	    // Set before validation so isLoadingOrExpanding reports busy as soon as work starts.
	    updateStatus(PlaylistStatus.LOADING);

	    String filename = workIntent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
	    // An absent extra defaults to 86400000 ms, 24 hours; intents from loadIntent always carry
	    // 0.
	    long maxAgeMillisecs = workIntent.getLongExtra(
		    "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

	    if (filename == null || "".equals(filename)) {
		updateStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
		return;
	    }

	    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    // Cancellation wins over the load result: even if a playlist was built, a CANCEL that
	    // arrived meanwhile yields CANCELLED_LOADING and no loaded broadcast.
	    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander
		    .isCancelled())) {
		updateStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
		return;
	    }

	    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, set by loadPlaylist, and it is
	    // sent so receivers can tell these cases apart.
	    if (playlist == null) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	    } else {
		if (playlist != null) {
		    Intent broadcast = new Intent();
		    broadcast.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    // Stored before sending, so receivers that call getCurrentPlaylist see this playlist.
		    currentPlaylist = playlist;
		    broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
		    broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID",
			    playlist.id);
		    broadcastManager.sendBroadcast(broadcast);
		}
	    }
	} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.action.EXPAND".equals(action)) {
	    updateStatus(PlaylistStatus.EXPANDING);

	    // Works on the playlist left by an earlier LOAD or setCurrentPlaylist; without one it ends
	    // with ERROR_EXPANDING below.
	    Playlist loadedPlaylist = currentPlaylist;
	    Playlist expandedPlaylist = null;

	    if (loadedPlaylist != null) {
		String playlistId = loadedPlaylist.id;

		// Four string-array resource ids supply track files, titles, descriptions and track types;
		// absent extras default to 0.
		int filesResId = workIntent.getIntExtra(
			"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", 0);
		int titlesResId = workIntent.getIntExtra(
			"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", 0);
		int descriptionsResId = workIntent.getIntExtra(
			"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		int trackTypesResId = workIntent.getIntExtra(
			"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		String filename = workIntent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
		// An empty filename turns saving off; a null filename still reads the flag, and
		// savePlaylist then reports ERROR_SAVING.
		boolean saveAfterExpanding = "".equals(filename) ? false : workIntent.getBooleanExtra(
			"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

		if (cancelled) {
		    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, loadedPlaylist.id);
		    return;
		} else if (loadedPlaylist != null) {
		    Resources resources;

		    if ((resources = getResources()) != null) {
			// Stored in the field so a CANCEL can stop it during addTracks or build; the
			// playlist's metadata is copied so the expanded playlist keeps it.
			this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
			if (this.expander != null) {
			    String[] fileStrings = resources.getStringArray(filesResId);
			    String[] titleStrings = resources.getStringArray(titlesResId);
			    String[] descStrings = resources.getStringArray(descriptionsResId);
			    String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
			    this.expander.description = loadedPlaylist.description;
			    this.expander.imageUrl = loadedPlaylist.imageUrl;
			    this.expander.author = loadedPlaylist.author;
			    this.expander.category = loadedPlaylist.category;

			    expandedPlaylist = this.expander
				    .addTracks(fileStrings, titleStrings, descStrings, trackTypeStrings).build();
			}
		    }
		}
		// Checked after build, since a CANCEL can arrive while tracks are being added; the built
		// result is then discarded.
		if ((this.expander != null) && this.expander.isCancelled()) {
		    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlistId);
		    return;
		}
		// A null result here means getResources returned null or build produced nothing, reported
		// as ERROR_EXPANDING with the playlist id.
		if (expandedPlaylist != null) {
		    updateStatus(PlaylistStatus.EXPANDED);

		    // This receives the expanded playlist. currentPlaylist switches to the
		    // expanded one only below.
		    AudioService.onPlaylistExpanded(expandedPlaylist);

		    if (expandedPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			broadcast.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID",
				expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		    }
		    // Saving runs after the expanded broadcast, and its SAVED or ERROR_SAVING status
		    // replaces EXPANDED.
		    if (saveAfterExpanding) {
			savePlaylist(expandedPlaylist, filename);
		    }
		} else {
		    updateStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, playlistId);
		}
		return;
	    }

	    // Reached only when there is no current playlist, so neither filename nor id can be sent.
	    updateStatus(PlaylistStatus.ERROR_EXPANDING);
	    broadcastError(null, null);
	} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.action.SAVE".equals(action)) {
	    updateStatus(PlaylistStatus.SAVING);

	    // Saves whatever is current, which after an EXPAND is the expanded playlist; a null
	    // current playlist ends in ERROR_SAVING.
	    Playlist playlist = currentPlaylist;
	    String filename = workIntent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");

	    savePlaylist(playlist, filename);
	} else if ("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.action.CANCEL".equals(action)) {
	    // Cancellation is handled in onStartCommand.
	}
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL reaches a
     * worker still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
	if (workIntent != null) {
	    String action = workIntent.getAction();
	    if ("com.ixtavio.pro.pubgringtonesfree.Audio476143.PlaylistManager.action.CANCEL".equals(action)) {
		cancelled = true;
		if (playlistFile != null) {
		    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
		    expander.cancel();
		}

		// Asks the system to stop the service, which leads to onDestroy cancelling any loader or
		// expander still active.
		this.stopSelf();
	    }
	}
	return super.onStartCommand(workIntent, flags, startId);
    }

}
