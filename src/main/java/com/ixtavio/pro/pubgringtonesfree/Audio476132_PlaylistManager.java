/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatched by action in onHandleIntent. Each step writes a PlaylistStatus both to the volatile
 * status field and to private SharedPreferences, so other components can poll it through getStatus
 * and the isLoading, isSaving and isExpanding helpers. Results go out as local broadcasts whose
 * actions start with getActionPrefix. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476132_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance, since an IntentService stops once its queue
     * drains; an expand or save request can then act on the playlist that an earlier load stored.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to report why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read and flag this on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset here, so once it is true every later load or
     * expand in this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio476132_PlaylistManager() {
        super("Audio476132_PlaylistManager");
    }

    private static final String ACTION_LOAD = "com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.action.LOAD";

    private static final String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFERENCES_NAME = "com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager";

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit; an
     * intent without that extra would get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio476132_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Returns the loaded playlist, or null if it is stale, missing or could not be read.
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // A new loader is made on each call, so that onStartCommand and onDestroy flag the loader
        // that is actually running.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled load that throws nothing leaves the status unchanged and returns
                // null; a failed one sets ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // A max age of 0 or less turns the check off. A timestamp in the future gives
                    // a negative age and also counts as stale. For example, with a max of
                    // 86,400,000 ms and a file stamped 90,000,000 ms ago, the status becomes STALE
                    // and null is returned without building a playlist.
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before it is returned;
                    // onHandleIntent then also stores it in currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any component even when no
     * service instance is running. It returns UNKNOWN when nothing has been stored yet; a stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.";
    }

    /**
     * Lets other components set the playlist that EXPAND and SAVE requests work on, without a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit blocks until the value is written, so a getStatus call made just after returns the
     * new value; from onHandleIntent this blocking happens on the worker thread.
     */
    private void setStatus(PlaylistStatus pls) {
        status = pls;
        SharedPreferences sp = this.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("STATUS", pls.name());
                edit.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    private static final String ACTION_SAVE = "com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.action.SAVE";

    /**
     * Null or empty input fails before any write and broadcasts ERROR with only the filename. On
     * success SAVED is written before the PLAYLIST_SAVED broadcast goes out, so a receiver that
     * calls getStatus sees SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null)
            return;
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private static final String ACTION_EXPAND = "com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL = "com.ixtavio.pro.pubgringtonesfree.Audio476132.PlaylistManager.action.CANCEL";

    /**
     * The current status name is sent as the reason; the filename and playlist id extras are added
     * only when they are non-null, so receivers must cope with either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus pls = getStatus(ctx);
        return pls == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving both report busy
     * while an expand runs.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus pls = getStatus(ctx);
        return pls == PlaylistStatus.LOADING
                || pls == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus pls = getStatus(ctx);
        return pls == PlaylistStatus.SAVING
                || pls == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor, because a service has no usable context
        // until it is attached, which happens before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so the service stopping does not
        // cancel a save in progress; otherwise a loader that is still loading or saving is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isLoading() || storage.isSaving()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the max age defaults to one day; createLoadIntent always
                // passes 0, which turns the age check off.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Load the playlist unless the task got cancelled.
                // A loaded playlist is kept in a static field so the UI can grab it.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Checked after the load because a cancel can arrive from the main thread at any
                // point. A cancel overrides whatever status loadPlaylist set, even FRESH, and no
                // playlist is published.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent ui = new Intent();
                        ui.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        ui.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        ui.putExtra(EXTRA_FILENAME, filename);
                        ui.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(ui);
                    }
                } else {
                    // The status extra carries the reason set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent ui = new Intent();
                    ui.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    ui.addCategory(Intent.CATEGORY_DEFAULT);
                    ui.putExtra(EXTRA_STATUS, status.name());
                    ui.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(ui);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist, so a LOAD or setLoadedPlaylist
                // must come first; without one the request ends with ERROR_EXPANDING and an ERROR
                // broadcast that holds only the status.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each array id defaults to 0 when its extra is missing, and all four arrays are
                // read below, so callers must supply every one.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test and then ends in savePlaylist with ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander takes its id, name and metadata fields from the current
                            // playlist, so the expanded playlist keeps that identity while its
                            // tracks come from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // cancel() from the main thread can land during addTracks or build; checking
                // afterwards drops any result, so a cancelled expand never replaces
                // currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // The order is status EXPANDED, then AudioService, then the broadcast with
                    // currentPlaylist updated, and only then the optional save, which moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent ui = new Intent();
                        ui.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        ui.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        ui.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(ui);
                    }
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent
        // handles queued intents one at a time, so a cancel can reach a request already in
        // progress. The intent is still passed to super, so it is also queued and ignored in
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancellation of the loader and expander.
            stopSelf();
        }
        int ssc = super.onStartCommand(intent, flags, startId);
        return ssc;
    }
}
