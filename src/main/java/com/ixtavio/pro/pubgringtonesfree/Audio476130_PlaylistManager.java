/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the isLoading, isExpanding and isSaving helpers. The static lastPlaylist is state shared across
 * requests: a successful load or expand stores the playlist, and EXPAND and SAVE work on whatever
 * it holds, so a load (or setLastPlaylist) must come first. CANCEL is caught in onStartCommand on
 * the main thread, where it sets a flag and cancels the current loader or expander while the
 * worker is still busy.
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

public class Audio476130_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError and the not-loaded broadcast
     * send its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile so that a cancel arriving on the main thread sees the loader or expander the worker
     * thread created most recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; checked after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    // LOAD action
    private static final String
            ACTION_LOAD = "com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.action.LOAD";
        private static final String
            EXTRA_FILENAME =
                        "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
        /**
         * A value of 0 turns off the age check in loadPlaylist; if the extra is absent,
         * onHandleIntent uses one day.
         */
        private static final String
            EXTRA_MAX_AGE_MILLISECS =
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // EXPAND action
    private static final String
            ACTION_EXPAND =
                    "com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.action.EXPAND";
        private static final String
            EXTRA_FILES_RES_ID =
                "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
        private static final String
            EXTRA_TITLES_RES_ID =
                "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
        private static final String
            EXTRA_DESCRIPTIONS_RES_ID =
                "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String
            EXTRA_TRACK_TYPES_RES_ID =
                "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        /**
         * Only honoured when the intent's filename is not the empty string; the expanded playlist
         * is then written to that file.
         */
        private static final String
            EXTRA_SAVE_AFTER_EXPANDING =
                "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // SAVE action
    private static final String
            ACTION_SAVE =
                    "com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.action.SAVE";

    // CANCEL
    private static final String
            ACTION_CANCEL =
                    "com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.action.CANCEL";

    // status broadcasts common extras
    public static final String
            EXTRA_PLAYLIST_ID =
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";
        public static final String
            EXTRA_STATUS =
            "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";

    private static final String
            PREFERENCES_NAME =
                    "com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager";
        /**
         * Holds PlaylistStatus.name(), which readStatus turns back into the enum with valueOf.
         */
        private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_PREFIX =
            "com.ixtavio.pro.pubgringtonesfree.Audio476130.PlaylistManager.";
    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // broadcasts
    public static final String
            BROADCAST_PLAYLIST_LOADED =
                    ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String
            BROADCAST_PLAYLIST_NOT_LOADED =
                    ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String
            BROADCAST_PLAYLIST_EXPANDED =
                    ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String
            BROADCAST_PLAYLIST_SAVED =
                    ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // error broadcasts
    public static final String
            BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";
    // extra: EXTRA_FILENAME

    private static Playlist lastPlaylist;


    public Audio476130_PlaylistManager() {
        super("Audio476130_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio476130_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip the age check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if the file is not
     * found or can't be read, if loading was cancelled or failed, or if the
     * playlist is older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgePlaylistMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The time is taken before loading, so a slow read does not add to the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns without setting a status, so onHandleIntent reports it as
            // cancelled; a failed load is reported as ERROR_LOADING.
            if (loader.isCancelled()) return null;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = now - loader.timestamp;
            // Example: with a limit of 86400000 and a file stamped 1000 ms before now, age is 1000
            // and the playlist is accepted; with a limit of 500 it is STALE. A timestamp in the
            // future gives a negative age, which is also STALE.
            if (maxAgePlaylistMillisecs > 0L
                    && (age < 0L || age > maxAgePlaylistMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told first; onHandleIntent then stores lastPlaylist and sends
            // BROADCAST_PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the last status stored in the shared preferences, or UNKNOWN
     * if none was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        // Nothing stored yet means UNKNOWN; a stored name that matches no PlaylistStatus constant
        // makes valueOf throw IllegalArgumentException.
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Both the request actions and the broadcast actions start with this prefix, so a receiver can
     * match on it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves a playlist to the given file. BROADCAST_PLAYLIST_SAVED is issued
     * on success, and BROADCAST_ERROR is issued on error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, without
        // touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist so its save can be reused; storing it in the field also
        // puts it within reach of onStartCommand when a cancel arrives.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            saved = true;
            setStatus(PlaylistStatus.SAVED);
            Intent intentPlaylistSaved = new Intent();
            intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intentPlaylistSaved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        // saved stays false only when save threw; the error broadcast then carries ERROR_SAVING.
        if (!saved) {
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new status
     * as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        Context context = this;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null) return;
        final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
    }

    /**
     * The broadcast carries the current status, so callers set the failure status before calling;
     * the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts for isLoading and for isSaving as well, so during an expansion isLoading,
     * isSaving and isExpanding all return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every result broadcast goes through it, so
        // receivers must register with LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader, unless it is saving, and the expander if they are
     * still pending or running.
     */
    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a write in progress can finish;
        // otherwise it is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before anything else, so pollers see it for the whole load,
                // including the early failure below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgePlaylistMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist =
                        loadPlaylist(filename, maxAgePlaylistMillisecs);
                // Cancellation wins over the result: even a playlist that loaded is dropped and
                // reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent intentPlaylistLoaded = new Intent();
                    intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = playlist;
                    intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                    intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(intentPlaylistLoaded);
                } else {
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds a new playlist from lastPlaylist; with none stored it fails
                // with ERROR_EXPANDING and no id.
                Playlist playlist = Audio476130_PlaylistManager.getLastPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist newPlaylist = null;
                // get parameters
                final int filesResourceId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null filename passes this test, so save can be true; savePlaylist then reports
                // ERROR_SAVING.
                if (!"".equals(filename))
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                // handle cancellation
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                  // get resources for expansion
                  Resources resources = getResources();
                  if (resources != null) {
                    // The expander takes the source playlist's id, name, author, description,
                    // category and image, and adds tracks from the four arrays, which are read by
                    // matching position.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                      String[] files = resources.getStringArray(filesResourceId);
                      String[] titles = resources.getStringArray(titlesResourceId);
                      String[] descriptions =
                          resources.getStringArray(descriptionsResourceId);
                      String[] trackTypes =
                          resources.getStringArray(trackTypesResourceId);
                      expander.author = playlist.author;
                      expander.description = playlist.description;
                      expander.category = playlist.category;
                      expander.imageUrl = playlist.imageUrl;
                      newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                  }
                }
                // A cancel that arrived while tracks were being added takes priority over the
                // built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces lastPlaylist, so a later SAVE writes the
                        // expanded version.
                        lastPlaylist = newPlaylist;
                        intentPlaylistExpanded.putExtra(Audio476130_PlaylistManager.EXTRA_PLAYLIST_ID,
                                                        newPlaylist.id);
                        localBroadcastManager.sendBroadcast(intentPlaylistExpanded);
                   }
                   // Saving runs in the same worker call, so the status goes from EXPANDED to
                   // SAVING and then to SAVED or ERROR_SAVING.
                   if (save) {
                       savePlaylist(newPlaylist, filename);
                   }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever lastPlaylist holds at the moment this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLastPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the request the worker is handling; super still queues the intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels again any expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
