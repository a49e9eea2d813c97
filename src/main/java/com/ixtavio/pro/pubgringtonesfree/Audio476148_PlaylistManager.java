/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts that carry the file name, playlist id or status. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll it through the static getStatus, isLoading, isExpanding and isSaving
 * helpers. A successful load or expand publishes its result in the static loadedPlaylist, which
 * later expand and save requests read, so a load has to come first. Cancel requests are caught in
 * onStartCommand before queueing and flag the current loader and expander, which the worker checks
 * after loading and after expanding.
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

public class Audio476148_PlaylistManager extends IntentService {

    /**
     * Must stay above the constants built from it, since static fields initialise in order. With
     * the trailing dot from getActionPrefix(), ACTION_LOAD becomes
     * "com.ixtavio.pro.pubgringtonesfree.Audio476148.PlaylistManager.action.LOAD".
     */
    private static final String action = getActionPrefix();

    /**
     * Actions share the service prefix, while the EXTRA_ keys below use their own fixed prefix
     * without the Audio476148 part.
     */
    public static final String ACTION_LOAD   = action + "action.LOAD";
    public static final String ACTION_EXPAND = action + "action.EXPAND";
    public static final String ACTION_SAVE   = action + "action.SAVE";
    public static final String ACTION_CANCEL = action + "action.CANCEL";

    public static final String EXTRA_FILENAME                  = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS         = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID              = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID             = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID        = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                    = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID               = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These go out through LocalBroadcastManager, so only receivers registered in the same process
     * get them.
     */
    public static final String BROADCAST_ERROR                 = action + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED       = action + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = action + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED     = action + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED        = action + "broadcast.PLAYLIST_SAVED";

    /**
     * Holds a single STATUS entry, written by setStatus and read by the static getStatus.
     */
    private static final String SHARED_PREFS_NAME   = "com.ixtavio.pro.pubgringtonesfree.Audio476148" + ".PlaylistManager";

    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand, and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives the service instance, which an IntentService stops once its queue
     * drains; expand and save requests read it.
     */
    private static Playlist loadedPlaylist = null;

    public Audio476148_PlaylistManager() {
        super("Audio476148_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved copy of any age is accepted.
     */
    static android.content.Intent createLoadIntent(Context context, String fileName) {
        android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, context, Audio476148_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data, a missing file or an IOException. All but
     * cancel change the status, a loader error to ERROR_LOADING; cancel leaves it as set by the
     * caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return null;

        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();

            loader.load(this, fileName);

            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return null;

            // Example: with a max age of 86400000 (one day) and a file saved 25 hours earlier, the
            // age is 90000000, which exceeds the limit and gives STALE.
            long age = (now - loader.timestamp);

            // A saved time in the future also counts as stale
            if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            Playlist playlist = loader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // The audio service learns of the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;

        }
        catch (FileNotFoundException e) {

            // Because null is returned, onHandleIntent reports this as a not-loaded broadcast
            // rather than an error broadcast.
            setStatus(PlaylistStatus.NOT_FOUND);

        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;

    }

    /**
     * Reads the status stored by setStatus, so it works from any component with a context, not
     * only from the running service; it gives UNKNOWN if nothing was stored yet, and a stored name
     * matching no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
            String s = sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.ixtavio.pro.pubgringtonesfree.Audio476148" + ".PlaylistManager" + '.';
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes through a new loader and broadcasts PLAYLIST_SAVED with the file name; a null
     * playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                android.content.Intent intent = new android.content.Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);

                broadcaster.sendBroadcast(intent);

                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
    }

    /**
     * The field is updated first so that broadcastError sends the new status; commit writes
     * synchronously, so the stored value is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());

                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as it stands, so callers set the status first; the file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The loader is flagged cancelled on shutdown only when the status is not SAVING, so a
        // save under way is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; each load, expand and save
     * branch sets a starting status, does its work and ends with one broadcast, or two when an
     * expand is followed by a save.
     */
    @Override
    protected void onHandleIntent(android.content.Intent intent) {

        if (intent == null)
            return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // The default of 86400000 ms (24 hours) applies only when the extra is absent, and
            // createLoadIntent always sets it to 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (fileName == null || "".equals(fileName)) {

                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(fileName, null);

                return;
            }

            Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

            // Checked after loadPlaylist returns because a cancel from onStartCommand can arrive
            // mid-load; a cancelled expander left from an earlier expand also makes this load
            // count as cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(fileName, null);

                return;
            }

            if (loadedPlaylist != null) {

                if (loadedPlaylist != null) {

                    android.content.Intent i = new android.content.Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // The local variable shadows the static field, so the class name is needed to
                    // publish the playlist for later expand and save requests.
                    Audio476148_PlaylistManager.loadedPlaylist = loadedPlaylist;

                    i.putExtra(EXTRA_FILENAME, fileName);
                    i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                    broadcaster.sendBroadcast(i);

                }
            }

            else {
                android.content.Intent i = new android.content.Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, fileName);

                broadcaster.sendBroadcast(i);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {

            // Starts from the playlist published by an earlier load; without one it fails with
            // ERROR_EXPANDING and an error broadcast that has neither file name nor id.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = loadedPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }

            String playlistId = playlist.id;

            // All four ids have to name string array resources; with the default 0, getStringArray
            // throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // Only an empty name turns the save off; a null name with the flag set still reaches
            // savePlaylist, which then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlist.id);

                return;
            }

            else if (playlist != null) {

                Resources resources = getResources();

                if (resources != null) {

                    // A new expander for each request carries over the id, name, author and
                    // description of the loaded playlist, while the resource arrays supply the
                    // added tracks.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {

                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.name = playlist.name;
                        expander.author = playlist.author;
                        expander.description = playlist.description;

                        expandedPlaylist = expander.addTracks(
                            fileNames, titles, descriptions, trackTypes
                        ).build();
                    }
                }
            }

            // A cancel that arrives during addTracks or build is reported as CANCELLED_EXPANDING
            // even when a playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);

                return;
            }

            if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {

                    android.content.Intent i = new android.content.Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // Replaces the loaded playlist, so a later save writes the expanded version.
                    Audio476148_PlaylistManager.loadedPlaylist = expandedPlaylist;

                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcaster.sendBroadcast(i);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            }

            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the last load or expand published; savePlaylist sets SAVING again
            // itself when its input is valid.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        else if (ACTION_CANCEL.equals(action)) {

        }

    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel reaches the
     * work already running instead of waiting behind it; the cancel intent is still queued and
     * does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
