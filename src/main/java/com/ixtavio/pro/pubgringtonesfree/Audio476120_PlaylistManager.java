/*
 * Loads a playlist file, builds an expanded playlist from string-array resources, or saves the
 * current playlist, one queued intent at a time on the IntentService worker thread, and reports
 * each outcome as a local broadcast. Each step records a PlaylistStatus both in the volatile field
 * and in shared preferences, so the static readStatus helpers can report progress to other
 * components. The last loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is
 * handled in onStartCommand before queuing: it sets the flag, cancels the live loader or expander
 * and stops the service.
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

public class Audio476120_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager.";
    /**
     * Shared-preferences file whose only key in this code is "STATUS", written by setStatus and
     * read by readStatus.
     */
    private static final String PREFS = "com.ixtavio.pro.pubgringtonesfree.Audio476120.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";
    /**
     * Extra keys use their own prefix, not ACTION_PREFIX, so senders must use these constants
     * rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * get/setCurrentPlaylist; LOAD and EXPAND replace it on the worker thread.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    /**
     * Last status set; broadcasts copy its name into EXTRA_STATUS, so setStatus must run before
     * any broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio476120_PlaylistManager() {
        super("Audio476120_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age is accepted;
     * without this extra the default would be one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio476120_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise the stored text is always an enum name
     * written by setStatus, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio476120_PlaylistManager.currentPlaylist;
    }

    /**
     * These read the persisted value, not the field, so they work from any context but report
     * whatever was last committed, even from an earlier run.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone while status is SAVING, so a save in progress is
        // not cut off when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // A null filename gives an ACTION_ERROR with no EXTRA_FILENAME; an empty one sends ""
            // as the filename.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any of three signals counts as cancelled: the flag set by onStartCommand, or a
            // loader or expander reporting cancellation; the result is then dropped even if
            // loading finished.
            if (cancelled || ((loader != null) ? loader.isCancelled() : false)
                    || ((expander != null) ? expander.isCancelled() : false)) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // On null, loadPlaylist has left the reason in status (STALE, NOT_FOUND or
            // ERROR_LOADING). EXTRA_STATUS passes it on.
            if (playlist != null) {
                if (playlist != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(ACTION_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so a receiver calling getCurrentPlaylist sees the
                    // new playlist.
                    currentPlaylist = playlist;
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            } else {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(ACTION_NOT_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            Playlist currentPlaylist = Audio476120_PlaylistManager.currentPlaylist;
            // Expansion needs a current playlist to copy id, name and metadata from; without one
            // the error broadcast carries neither filename nor id.
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // All four ids default to 0, which is never a valid resource id, so getStringArray
            // would throw Resources.NotFoundException; the sender must supply every one.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                    0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // False unless the extra is set; a null filename still passes the "" test, and
            // savePlaylist then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)
                    && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
            // The loop body runs once; break jumps straight to the cancellation and result checks
            // below.
            do {
                // The flag is checked once, before building; a cancel that arrives during
                // addTracks is caught through expander.isCancelled after the loop.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                if (currentPlaylist == null) {
                    break;
                }
                Resources res = getResources();
                if (res != null) {
                    // Replaces any earlier expander, so onDestroy and CANCEL act on this one;
                    // metadata is copied from the current playlist, and the four arrays go to
                    // addTracks in the order files, titles, descriptions, trackTypes.
                    expander = new Playlist.PlaylistExpander(
                            currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descsResId);
                        String[] trackTypes = res
                                .getStringArray(trackTypesResId);
                        expander.description = currentPlaylist.description;
                        expander.imageUrl = currentPlaylist.imageUrl;
                        expander.author = currentPlaylist.author;
                        expander.category = currentPlaylist.category;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            } while (false);
            if ((expander != null) ? expander.isCancelled() : false) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Gets the expanded playlist. The static currentPlaylist is replaced
                // only after this call.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(ACTION_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio476120_PlaylistManager.currentPlaylist = playlist;
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
                // Runs after the expanded broadcast, so status moves EXPANDED, then SAVING, then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Uses whatever playlist LOAD or EXPAND last stored; if none, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // noop; for Intents sent via onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a handler
        // already running; the CANCEL intent is still passed to super and later hits the no-op
        // branch.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from when the load started.
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null. A failed load sets ERROR_LOADING; a cancelled one leaves LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example with the one-day default: timestamp 1,000 and time 90,000,000 give age
                // 89,999,000, above 86,400,000, so STALE; a timestamp later than time gives a
                // negative age, also STALE.
                long age = time - loader.timestamp;
                // a max age of zero or less disables the staleness check
                if ((maxAgeMillisecs > 0)
                        && ((age < 0L) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Notifies AudioService before onHandleIntent sends ACTION_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A missing playlist, null or empty filename, or IOException all end in ERROR_SAVING and an
     * ACTION_ERROR; only a completed save sends ACTION_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy sees it, and skips cancelling it while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(ACTION_SAVED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(bcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so broadcasts see the new status even when preferences are
        // unavailable.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so readStatus in another component sees the value once this
        // returns.
        editor.commit();
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
