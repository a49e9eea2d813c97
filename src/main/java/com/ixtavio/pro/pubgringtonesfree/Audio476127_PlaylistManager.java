/*
 * Runs playlist work on the IntentService worker thread: a load reads a playlist file and checks
 * its age, a save writes the shared current playlist to a file, and an expand rebuilds the current
 * playlist with tracks taken from four string-array resources. Each step writes a status to the
 * field and to private SharedPreferences, so other components can read progress through the static
 * getters. Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * cancel intent is caught on the main thread in onStartCommand and flags the loader or expander
 * the worker is using, which the worker checks once the load or expand returns.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476127_PlaylistManager extends IntentService {
    
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * save and expand read it as input, and a load or expand replaces it only after success.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker, and both sides read these fields.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; the load and expand branches test it to end with a CANCELLED status.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers must call setStatus first to
     * tell receivers which step failed, for example ERROR_SAVING or CANCELLED_EXPANDING; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        
        if (playlistFilename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, 
                                     playlistFilename);
        if (playlistId != null)

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                     playlistId);
                                      
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Builds an explicit load intent for this service; a max age of 0 turns off the staleness test
     * in loadPlaylist, so any readable file is accepted however old.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, 
                                   null, 
                                   context, 
                                   Audio476127_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    
    /**
     * Public so other classes can build the same action strings; every ACTION_ and BROADCAST_
     * constant below starts with it.
     */
    public static String getActionPrefix() {
        return "com.ixtavio.pro.pubgringtonesfree.Audio476127.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the status name last persisted by setStatus; with no saved key it stays UNKNOWN. The
     * stored string is parsed with valueOf, so it has to be a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 
                                                               Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, 
                                                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    /**
     * These helpers read the persisted status, so they reflect the last setStatus by any instance,
     * not only one that is running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
                
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * The status starts UNKNOWN in memory only; the persisted value keeps whatever was last
     * written until setStatus runs.
     */
    public Audio476127_PlaylistManager() {
        super("Audio476127_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because broadcastError and every result broadcast use it, and intents are
        // handled only after onCreate.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A loader that is loading or saving is marked CANCELLED unless the status is SAVING, so a
     * save under way is not flagged; a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) &&
            (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time. Status is set at the start of each branch,
     * so a reader of getStatus sees LOADING, SAVING or EXPANDING while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                String filename;
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS);
                // Null and empty filenames both end as ERROR_LOADING with an error broadcast and
                // no load attempt.
                if ((filename != null) && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillis);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is read from three places: the flag set by onStartCommand, the
                // loader this load used, and the expander field, which may still hold one from an
                // earlier expand on this instance.
                if (this.cancelled || 
                    ((this.playlistFile != null) && this.playlistFile.isCancelled()) ||
                    ((this.expander != null) && this.expander.isCancelled())) {
                    
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The playlist becomes the shared current one before the broadcast goes out, so
                // receivers calling getCurrentPlaylist see it.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                                 playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Saves the shared current playlist; a null playlist or a missing filename extra
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                Playlist oldPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already loaded or set, which supplies the id, name
                // and metadata kept in the new one.
                oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = null;
                if (oldPlaylist != null)
                    oldPlaylistId = oldPlaylist.id;
                
                // Missing extras default to 0, which is never a valid resource id, so callers must
                // pass all four arrays for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty filename is excluded here; a null filename with the flag set
                // reaches savePlaylist, which reports ERROR_SAVING after the expand has already
                // been broadcast.
                boolean saveAfterExpanding = 
                    (!"".equals(playlistFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                // Tested before any resources are read, so a cancel that arrived while earlier
                // intents ran skips the expand entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it from
                        // the main thread while addTracks or build runs here.
                        this.expander = 
                        new Playlist.PlaylistExpander(oldPlaylist.id, 
                                                      oldPlaylist.name);
                        if (this.expander != null) {

                            String[] itemFiles = res.getStringArray(filesResId);
                            String[] itemTitles = res.getStringArray(titlesResId);
                            String[] itemDescriptions = res.getStringArray(descriptionsResId);
                            String[] itemTypes = res.getStringArray(trackTypesResId);
                            
                            // Copying these keeps the expanded playlist's id, name, description,
                            // author, category and image the same as the old one's.
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            // The arrays are passed in the same order as their resource ids; how
                            // entries are paired into tracks is up to addTracks.
                            playlist = expander.addTracks(itemFiles, 
                                                          itemTitles,
                                                          itemDescriptions,
                                                          itemTypes).build();
                        }
                    }
                }
                // A cancel during build is seen here afterwards; the built playlist is dropped and
                // currentPlaylist keeps the old one.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is swapped.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                                 playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The optional save moves the status past EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING, so a later getStatus reader may never see EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, 
                                     playlistFilename);
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }       
    
    
    /**
     * Runs on the main thread before super queues the intent for the worker, so a cancel takes
     * effect while the worker is still inside a load or expand instead of waiting its turn. The
     * loader is flagged directly and the expander through cancel(); stopSelf ends the service, and
     * the queued cancel intent does nothing in onHandleIntent.
     */
    @Override 
    public int onStartCommand(Intent intent, 
                              int flags, 
                              int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or fails. Status records which, except cancel, which leaves LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Taken before the load so the time spent reading the file does not count toward its age.
        final long currentTime = System.currentTimeMillis();
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    long playlistAge = currentTime - this.playlistFile.timestamp;
                    
                    // With the one-day default of 86,400,000 ms, a file written 25 hours ago has
                    // age 90,000,000 and is STALE; a timestamp in the future gives a negative age
                    // and is STALE as well; maxAgeMillis 0 skips the test.
                    if ((maxAgeMillis > 0) && ((playlistAge < 0) ||
                        (playlistAge > maxAgeMillis))) {

                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = this.playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, ahead of the cancel check and
                    // broadcast in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // A cancelled loader that has not failed is turned into CANCELLED_LOADING by
                    // the caller's cancel check.
                    if (this.playlistFile.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
            }
            catch (FileNotFoundException e) {

                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {

                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Wraps the playlist in a new loader held in playlistFile, where onStartCommand can flag it,
     * and writes it under filename; success sends BROADCAST_PLAYLIST_SAVED, while bad input or an
     * IOException sends the error broadcast with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || 
            (filename == null) ||
            "".equals(filename)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Needed for the save-after-expand path, which arrives with status EXPANDED; SAVING also
        // keeps onDestroy from flagging the loader.
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null)
            return;
        try {

            this.playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }
    
    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously, so getStatus
     * elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 
                                                       Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = null;
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * One day; used only when a load intent omits the max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS = 
        AlarmManager.INTERVAL_DAY;
    
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Extra keys do not use getActionPrefix; receivers of these broadcasts must read them by these
     * exact strings.
     */
    private static final String EXTRA_FILENAME =
        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID =
        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    
    /**
     * Private preferences file in which setStatus stores the status name under
     * SHARED_PREFS_KEY_STATUS.
     */
    private static final String SHARED_PREFS_NAME =
        "com.ixtavio.pro.pubgringtonesfree.Audio476127.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS =
        "STATUS";
}
