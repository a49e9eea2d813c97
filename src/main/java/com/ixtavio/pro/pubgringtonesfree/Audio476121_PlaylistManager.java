/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress goes through setStatus into both a field
 * and private SharedPreferences, so the static is* helpers can query it from other components
 * without a running instance. Loaded or expanded playlists are kept in the static currentPlaylist,
 * which EXPAND and SAVE read as their input, so a LOAD or setCurrentPlaylist must come first. A
 * cancel is caught in onStartCommand on the calling thread, which flags the active loader or
 * expander for the worker to notice and then stops the service.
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

public class Audio476121_PlaylistManager extends IntentService {
    /**
     * getPrefix exposes this prefix, which starts every action and broadcast name, so receivers
     * can build their filter strings from it.
     */
    private static final String PREFIX =
        "com.ixtavio.pro.pubgringtonesfree.Audio476121.PlaylistManager.";
    // extras use a prefix without the "Audio476121" part
    private static final String EXTRA_PREFIX =
        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.";
    public static String getPrefix() { return PREFIX; }

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * The preferences file holds the single STATUS entry and persists on disk, so the last status
     * is still readable after the service stops.
     */
    private static final String SHARED_PREFS_NAME =
        "com.ixtavio.pro.pubgringtonesfree.Audio476121.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Builds a LOAD request for startService; a max age of 0 turns off the staleness check in
     * loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
            Audio476121_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // unlimited
        return i;
    }

    /**
     * Shared by every instance and by callers through the static accessors; LOAD and EXPAND
     * replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts read
     * it to report why a request ended.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager localBroadcastManager;

    public Audio476121_PlaylistManager() {
        super("Audio476121_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Reads the persisted status rather than the field, so it works with no running instance; it
     * returns UNKNOWN when nothing is stored, and a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String key = prefs.getString(KEY_STATUS, result.name());
                result = PlaylistStatus.valueOf(key);
            }
        }
        
        return result;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use, without a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends a local ERROR broadcast carrying the current status name, so callers must set the
     * failure status before calling it; the filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws. The status
     * is set for every case except cancel, where it stays as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
        	try {
        	    // The time is taken before the file is read, so the age compares the saved
        	    // timestamp with the start of the load.
        	    long now = System.currentTimeMillis();
        	    
        	    playlistFile.load(this, filename);
        	    if ( !playlistFile.isCancelled() && !playlistFile.hasFailed()) {
        	        long savedTime = playlistFile.timestamp;
        	        long deltaTime = now - savedTime;
        	        // Example: with maxAge 86400000 and a file saved two days ago, deltaTime is
        	        // 172800000, which is stale; a timestamp in the future gives a negative delta
        	        // and is also stale. A maxAge of 0 or less accepts any age.
        	        if (maxAge > 0  // do we need to check for age?
        	            && ((deltaTime < 0) || (deltaTime > maxAge))) {
        	        	setStatus(PlaylistStatus.STALE);
        	        } else {
            	        result = playlistFile.toPlaylist(this);
            	        setStatus(PlaylistStatus.FRESH);
            	        // AudioService hears of the new playlist here, before onHandleIntent sends
            	        // the LOADED broadcast.
            	        AudioService.onPlaylistLoaded(result);
        	        }
        	    } else if (playlistFile.hasFailed()) {
        	        setStatus(PlaylistStatus.ERROR_LOADING);
        	    }
        	} catch (FileNotFoundException fnf) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }

        return result;
    }

    /**
     * Writes the playlist and broadcasts SAVED with the filename; a null playlist, a null or empty
     * filename, or an IOException each end in ERROR_SAVING and an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ran = false;

        if ((playlist != null)
            && (filename != null)
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {            
            	try {
            		playlistFile.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		Intent i = new Intent();
            		i.setAction(BROADCAST_PLAYLIST_SAVED);
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		i.putExtra(EXTRA_FILENAME, filename);
            		localBroadcastManager.sendBroadcast(i);
            		ran = true;
            	} catch (IOException ioe) {
            		ioe.printStackTrace();
            	}
            }
        }
        
        if (!ran) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and commits the preference synchronously, so a getStatus call made right
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
    	    Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
	    		prefsEditor.putString(KEY_STATUS, status.name());
	    		prefsEditor.commit();
	    	}
    	}
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so none of them works before onCreate has run.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled unless the status is
        // SAVING; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING
            && playlistFile != null
            && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null
            && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
            	// reports true as soon as the worker picks up the request.
            	setStatus(PlaylistStatus.LOADING);
            	
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, loads older than one day count as stale, unlike requests
                // built by createLoadIntent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L); // one day

                if ( filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns: the service flag, the loader
                    // state set by onStartCommand, or an expander left from an earlier request in
                    // this instance all lead to CANCELLED_LOADING.
                    if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the one named by PLAYLIST_ID.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status may be STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND takes currentPlaylist as its source, so it fails at once with
                // ERROR_EXPANDING if nothing has been loaded or set.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist origPlaylist = currentPlaylist;
                
                if (origPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String originalId = origPlaylist.id;
                    Playlist expandedPlaylist = null;
                    String filename = "";
                    int filesId = 0;
                    int titlesId = 0;
                    int descsId = 0;
                    int typesId = 0;
                    boolean saveOnCompletion = false;

                    // The four ids name string arrays of files, titles, descriptions and track
                    // types, which are passed together to addTracks.
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving then depends only on
                    // the extra, and savePlaylist reports ERROR_SAVING for that filename.
                    saveOnCompletion =
                        (!"".equals(filename)
                            && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before building starts ends the request here, with the
                    // original playlist's id in the error broadcast.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is given the original id, name, description, category,
                            // author and image URL before the tracks are added.
                            playlistBuilder = new Playlist.PlaylistExpander(origPlaylist.id,
                                origPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions =
                                    res.getStringArray(descsId);
                                String[] types = res.getStringArray(typesId);
                                playlistBuilder.description = origPlaylist.description;
                                playlistBuilder.category = origPlaylist.category;
                                playlistBuilder.author = origPlaylist.author;
                                playlistBuilder.imageUrl = origPlaylist.imageUrl;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles,
                                    descriptions, types).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over a built playlist; both failure
                    // branches report the original id.
                    if (playlistBuilder != null
                        && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, not the original one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // and a requested save then writes this expanded version.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        if (saveOnCompletion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the queued work, so CANCEL can flag
     * the loader and expander the worker is using. The intent is still passed to super, so CANCEL
     * is also queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // stopSelf ends the service, and IntentService drops any requests still queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
