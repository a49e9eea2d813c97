/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile field and in SharedPreferences under "STATUS", so the static helpers can query progress
 * from other components. The static loadedPlaylist links the actions: a load fills it, an expand
 * reads it and replaces it with the expanded result, and a save writes it out. An expand or save
 * therefore needs an earlier successful load or a call to setLoadedPlaylist. Cancel requests are
 * caught in onStartCommand on the main thread, because queued intents would only reach
 * onHandleIntent after the running one finishes.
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

public class Audio476126_PlaylistManager extends IntentService {

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000, well inside int range; it is the default maximum age when
     * a load intent carries no PARAM_MAX_AGE.
     */
    private static final int MILLISECS_PER_DAY = 60 * 60 * 24 * 1000;

    // Status and error types
    private static final String    PARAM_STATUS              = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";

    // Load action
    private static final String    ACTION_LOAD               = "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.action.LOAD";
    private static final String    PARAM_FILENAME            = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less accepts a saved playlist of any age (see loadPlaylist).
     */
    private static final String    PARAM_MAX_AGE             = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String    PARAM_PLAYLIST_ID         = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";

    // Expand action
    private static final String    ACTION_EXPAND             = "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.action.EXPAND";
    /**
     * These four extras are resource IDs of string arrays; a missing extra reads as 0.
     */
    private static final String    PARAM_FILES_RES_ID        = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
    private static final String    PARAM_TITLES_RES_ID       = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
    private static final String    PARAM_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String    PARAM_TRACK_TYPES_RES_ID  = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when a filename accompanies the expand request (see onHandleIntent).
     */
    private static final String    PARAM_SAVE_AFTER_EXPAND   = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Save action
    private static final String    ACTION_SAVE               = "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.action.SAVE";

    // Cancel action
    private static final String    ACTION_CANCEL             = "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.action.CANCEL";

    // Action broadcasts
    private static final String    BROADCAST_PLAYLIST_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load yields no playlist, carrying the status that says why.
     */
    private static final String    BROADCAST_PLAYLIST_NOT_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String    BROADCAST_PLAYLIST_EXPANDED = "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String    BROADCAST_PLAYLIST_SAVED  = "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String    BROADCAST_ERROR           = "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.broadcast.ERROR";

    // Loaded playlist
    private static Playlist        loadedPlaylist            = null;

    // Loader and expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader, expander, status and cancelled flag are volatile because onStartCommand and
     * onDestroy touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Current Status and cancel
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean      cancelled;

    // Local broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * Matches the ACTION_ and BROADCAST_ names, which include the Audio476126 segment; the PARAM_
     * extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager.";
    }

    /**
     * Max age is set to 0, so a playlist built from this intent is accepted however old its saved
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio476126_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled and passes the age test; every
     * other path returns null with the reason left in status. The loader is stored in the field so
     * a cancel or onDestroy can mark it cancelled mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        long now, age;

        // Load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here and returns null, so the caller's LOADING
                // status stays in place. A failed load sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The time is taken before the load starts. Example: maxAgeMs 86,400,000 and a
                    // timestamp two hours old gives age 7,200,000, so the playlist is FRESH; a
                    // timestamp in the future makes age negative and gives STALE.
                    age = now - loader.timestamp;
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // This is static and is called from outside this class
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than an instance field, so any component can call it
        // without a service instance; UNKNOWN is returned when nothing has been stored. The stored
        // string must be a PlaylistStatus constant name for valueOf to succeed, which setStatus
        // guarantees.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast; an IOException falls through to the same path. Only the success path returns
     * early.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader to write it, and the loader is kept in the field
            // so onDestroy can see that a save is running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that we have saved the playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast that there has been an error saving a file
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so by the time a broadcast is sent, getStatus in a receiver
     * already sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist
        SharedPreferences prefs = this.getSharedPreferences(
                "com.ixtavio.pro.pubgringtonesfree.Audio476126.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio476126_PlaylistManager() {
        super("Audio476126_PlaylistManager");
    }

    /**
     * Holds only what the last successful load or expand produced, or what setLoadedPlaylist
     * supplied.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the latest step of whichever
     * request ran last.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent and savePlaylist uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running load or save is marked cancelled unless the status is SAVING, so a save is left to
     * finish. A pending or running expansion is cancelled.
     */
    @Override
    public void onDestroy() {

        // Cancel the loader unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancel the expander
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; each branch sets its working status first, then ends with
     * exactly one outcome broadcast, plus a save broadcast when an expand also saves.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        Resources resources;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String filename;
        String playlistId;
        boolean save;
        long maxAge;

        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before checking arguments so that isLoadingOrExpanding reports true
            // from the start.
            setStatus(PlaylistStatus.LOADING);
            // Load playlist
            filename = intent
                    .getStringExtra(PARAM_FILENAME);
            // Defaults to one day; intents from createLoadIntent always carry 0 instead.
            maxAge = intent.getLongExtra(PARAM_MAX_AGE,
                    MILLISECS_PER_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAge);

                // May have been cancelled after load and before return notify
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // Cancellation wins even if a playlist was loaded: loadedPlaylist is left
                    // unchanged and an error broadcast carries CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Return loaded playlist
                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast that we have actually loaded a playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Storing the result here makes it the input for later expand and save
                        // requests.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast that no playlist was loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(PARAM_STATUS, status.name());
                    broadcastIntent.putExtra(PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            return;

        } else if (ACTION_EXPAND.equals(action)) {
            // The playlist to expand comes from the static field, not from the intent.
            setStatus(PlaylistStatus.EXPANDING);
            // Anything to expand?
            playlist = Audio476126_PlaylistManager.loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept separately because the playlist variable is replaced by the expansion result,
            // which may be null.
            playlistId = playlist.id;

            // Expand and save the playlist
            filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(PARAM_FILENAME);
            // Save needs the flag and a filename that is not empty. A null filename also passes
            // this test, in which case savePlaylist rejects it and reports ERROR_SAVING.
            save     = (!"".equals(filename)) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPAND, false);

            // Cancel Point 1
            if (cancelled) {
                // The first cancel check comes before any resource arrays are read.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null && (resources = getResources()) != null) {
                // Arguments look good. Get the resources and arrays and expand the playlist
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    // The four arrays go to addTracks in this order, and build produces a new
                    // playlist with the original id and name plus the copied author, category,
                    // description and image URL.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // Copy the playlist's settings to the expander
                    expander.author = playlist.author;
                    expander.category = playlist.category;
                    expander.description = playlist.description;
                    expander.imageUrl = playlist.imageUrl;

                    // playlist now holds the expanded result.
                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                } else
                    playlist = null;
            } else
                playlist = null;

            // Cancel Point 2
            if (expander != null && expander.isCancelled()) {
                // The second check catches a cancel that arrived during the expansion itself.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }


            // Take action
            if (playlist != null) {
                // The audio service is notified before the broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);

                // Notify the audio service
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast that we have actually expanded a playlist
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later save writes the
                    // expanded version.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs on the same worker thread; its SAVING and SAVED statuses overwrite
                // EXPANDED.
                if (save)
                    savePlaylist(playlist, filename);

                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Broadcast that an error occurred expanding this playlist
                broadcastError(null, playlistId);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; if nothing has been loaded it reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio476126_PlaylistManager.loadedPlaylist, intent.getStringExtra(com.ixtavio.pro.pubgringtonesfree.Audio476126_PlaylistManager.PARAM_FILENAME));
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    // Handles cancel requests before they are queued behind the running work
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // onStartCommand runs on the main thread as soon as the intent arrives, so flagging the
       // loader and expander here can interrupt the request being handled. stopSelf then asks the
       // system to stop the service, and the intent is still passed to super, where it queues and
       // reaches the empty cancel branch.
       if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
