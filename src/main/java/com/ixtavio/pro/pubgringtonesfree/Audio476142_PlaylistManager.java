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

/**
 * IntentService runs each intent in turn on one worker thread. The current status is written to
 * shared preferences so other components can read it with getStatus(), and results go out only as
 * local broadcasts.
 */
public class Audio476142_PlaylistManager extends IntentService {

	// intent actions this service handles
	// load an existing playlist
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	// expand the currently loaded "seed" playlist
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	// save the currently loaded playlist
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	// cancel the current load/expand
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// intent extras
	// filename of the fully-expanded playlist (for saving/loading)
	static final String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
    // how old a saved playlist can be before we ignore it and expand it again
    private static final String EXTRA_MAX_AGE = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// flag after expanding to save it or not
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// resource ids of the string arrays used to expand the playlist
	private static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// broadcast intent extras
	// the latest playlist status
	private static final String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";
	// the id of the playlist concerned
	private static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";
	
	// broadcast intent actions
	// playlist is loaded and ready
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	// status update, playlist still isn't loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// playlist is expanded (to full size) and ready
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	// playlist is saved and ready
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	// an error has occured
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	// shared preferences holding the latest status
	private static final String PREFS_NAME = "com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager";
	// private class variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. A cancel written there must be seen by the running load or
	 * expand.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	// flag set when the user cancels our work
	private volatile boolean cancelled;
	// class data
	private static Playlist currentPlaylist = null;
	// broadcast manager for local-only messages that (potentially) other
	// parts of the app will need to know about
	private LocalBroadcastManager broadcastManager;

	public Audio476142_PlaylistManager() {
        super(Audio476142_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Dropin function of what an activity should call to load a playlist with
     * this service.
     */
    // default/convenience load intent for simple use cases (loads the most
    // recent saved playlist, even if it's an old playlist)
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio476142_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any saved file is accepted
        // however old.
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }
    
	/**
	 * Helper functions for querying the state of this Service.
	 */
	// return true if we're expanding a playlist right this second
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	// return true if we're loading a playlist right this second
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too, so callers see a playlist still on its way.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	// return true if we're saving a playlist right this second
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, because an expand can finish by saving the result.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    // save the playlist to the given file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename is rejected before any file work. A
        // null filename is simply left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // create file loader
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) return;
    	try {
            playlistFile.save(this, filename);
            // successfully saved file, mark status
            setStatus(PlaylistStatus.SAVED);
            // broadcast playlist saved!
            Intent broadcast = new Intent();
    		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
    		broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    // load and return a playlist from a playlist file. return null if the file
    // doesn't exist, the file is too old,
    // or otherwise error. updates the app status and prints a stack trace.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) return null;
    	try {
    		// The time is taken before reading, so the file's age is measured from the start of
    		// the load.
    		long now = System.currentTimeMillis();
            // load up the playlist file
            playlistFile.load(this, filename);
            // at that point, we're done if it was cancelled
            if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) return playlist;
            // if it's too old, consider the load failed
            long millisSinceLastModified = now - playlistFile.timestamp;
            // A timestamp in the future (negative age) also counts as stale. Example: maxAgeMillis
            // 86400000 (24 h) with a file 25 h old gives 90000000 > 86400000, so the result is
            // STALE and null.
            if (maxAgeMillis > 0 &&
            	(millisSinceLastModified < 0 || millisSinceLastModified > maxAgeMillis)) {
            	setStatus(PlaylistStatus.STALE);
            	return null;
            }
            // returns a playlist built from the file
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // note the app that this playlist now is the latest one
            AudioService.onPlaylistLoaded(playlist);
        // couldn't find the file (don't print)
        } catch (FileNotFoundException e) {
        	// FileNotFoundException extends IOException, so this catch must stay before the
        	// general one. A missing file is reported as NOT_FOUND with no stack trace.
        	setStatus(PlaylistStatus.NOT_FOUND);
        // something went wrong with the input/output
        } catch (IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
		// Non-null only when the load completed and passed the age check.
		return playlist;
    }

    // set the static playlist to the given playlist.
    static void setCurrentPlaylist(Playlist playlist) {
    	// Static, so the playlist outlives this service instance and getCurrentPlaylist() can read
    	// it anywhere in the process.
    	currentPlaylist = playlist;
    }

    /**
     * Getters and setters for the status of the playlist manager service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// UNKNOWN when no status has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// grab the shared prefs and make sure we read in the latest version
    	SharedPreferences prefs =
    		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
    	if (prefs != null && prefs.contains("STATUS")) {
    		// The stored string must be a PlaylistStatus constant name; valueOf throws
    		// IllegalArgumentException otherwise.
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    private void setStatus(PlaylistStatus status) {
    	// The field copy is what the broadcasts read; the stored copy is what other components
    	// read.
    	this.status = status;
    	// grab the shared prefs and store the latest status
    	SharedPreferences prefs =
    		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
    	if (prefs != null) {
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString("STATUS", status.name());
    			// commit() writes synchronously, so getStatus() sees the new value once setStatus
    			// returns.
    			edit.commit();
    		}
    	}
    }
    
    /**
     * Sends this instance's current status, so setStatus must be called before every
     * broadcastError.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * All action and broadcast names are built from this prefix; receivers must match the full
     * strings.
     */
    public static String getActionPrefix() {
    	return "com.ixtavio.pro.pubgringtonesfree.Audio476142.PlaylistManager.";
    }

    /**
     * Service Life Cycle functions
     */
    // create the broadcast manager so we can send local (internal app)
    // broadcast messages as necessary
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created here because every handler broadcasts through it, and onCreate always runs
    	// before onHandleIntent.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
    	// if the user wants to stop working, let the file loader and expander
    	// know to finish up now rather than continuing
    	if (status != PlaylistStatus.SAVING &&
    		playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
    		// A save in progress is not cancelled, so a file write is not cut off partway.
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) return;
        final String action = intent.getAction();
        // load up the playlist file
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than 86400000 ms (24 hours) are rejected.
            // createLoadIntent passes 0 to skip the check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
            // loaded or null if it has been cancelled or hit an error
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // if it was cancelled mid-load, notify and stop
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
            	(expander != null && expander.isCancelled())) {
        		// Cancellation wins even if a playlist was loaded; that result is discarded and
        		// currentPlaylist is left unchanged.
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
            	return;
            }
            // The not-loaded broadcast carries the status left by loadPlaylist: STALE, NOT_FOUND
            // or ERROR_LOADING.
            if (playlist != null) {
            	// notify we've loaded the playlist
        		broadcastLoadedPlaylist(filename, playlist);
        	} else {
        		// broadcast playlist not loaded status
        		Intent broadcast = new Intent();
        		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcast.putExtra(EXTRA_STATUS, status.name());
        		broadcast.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(broadcast);
        	}
        }
    	// expand the seed playlist, fill it up with tracks from the resource arrays
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Expanding works on the static current playlist, so a successful LOAD must have set
        	// it first.
        	Playlist playlist = currentPlaylist;
        	if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	// keep the seed playlist, the expanded one replaces it below
        	final Playlist seedPlaylist = playlist;
        	// The id is kept because the playlist variable is replaced by the expanded playlist or
        	// set to null below.
        	String playlistId = playlist.id;
        	// A missing extra gives 0, which getStringArray rejects with
        	// Resources.NotFoundException, so all four resource ids must be supplied.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
        	final boolean saveAfterFinish =
        		(!"".equals(filename) &&
        		 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        	// user cancelled before we started working
            if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist.id);
        		return;
            // a playlist should always exist
            } else if (playlist != null) {
            	// grab the resources to fill in with the names/descrs of tracks
            	Resources resources = getResources();
            	if (resources == null) {
            		playlist = null;
            	} else {
            		// create a playlist expander and run it
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander == null) {
                    	playlist = null;
                    } else {
                    	// grab the track names/descrs/etc.
                    	String[] trackFiles = resources.getStringArray(filesResId);
                    	String[] trackTitles = resources.getStringArray(titlesResId);
                    	String[] trackDescrs = resources.getStringArray(descrsResId);
                    	String[] trackTypes = resources.getStringArray(typesResId);
                        // copy the playlist's settings to the expander
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        // if the user cancels while we're expanding, we can
                        // cancel the expander and notify the user our task has
                        // been cancelled
                    	// expand the playlist
                    	playlist = expander.addTracks(trackFiles,
                    						  trackTitles,
                    						  trackDescrs,
                    						  trackTypes).build();
                    }
            	}
            }
            // playlist was cancelled
            if (expander != null && expander.isCancelled()) {
            	// notify our listeners
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	// A cancelled expander takes precedence over any playlist it returned.
            	broadcastError(null, playlistId);
            	return;
            }
        	// notify listeners we expanded the playlist
            if (playlist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	// note the expanded playlist
            	AudioService.onPlaylistExpanded(playlist);
            	// notify listeners
            	broadcastExpandedPlaylist(playlist);
            	// if the user wanted to save the playlist, do so now
            	if (saveAfterFinish) {
            		// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            		savePlaylist(playlist, filename);
            	}
        	// notify listeners the expand didn't work out :(
            } else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
            }
        }
        // save a playlist
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// A null current playlist makes savePlaylist report ERROR_SAVING.
        	Playlist playlist = currentPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
        }
        // user cancelled. don't do anything here; onStartCommand already
        // marked us as cancelled.
        else if (ACTION_CANCEL.equals(action)) {
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread as the intent arrives, so a cancel takes effect
    	// while the worker is busy instead of waiting its turn in the queue.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// Never reset, so it stays true for the rest of this instance's life.
    		cancelled = true;
    		if (playlistFile != null) {
    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
        	// Stopping the service runs onDestroy, which also cancels the loader and expander.
        	stopSelf();
        }
    	// The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
    	return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// set the current playlist before we notify that it is loaded!
		setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastExpandedPlaylist(Playlist playlist) {
        Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// set the current playlist before we notify that it is expanded!
		setCurrentPlaylist(playlist);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
