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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio476125_PlaylistManager extends IntentService {
    // Intent with ACTION_LOAD starts a new PlaylistLoader to load the given playlist in
    // the background.
    public static final String ACTION_LOAD = "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.action.LOAD";
    // Intent with action ACTION_EXPAND starts a new PlaylistExpander to expand the
    // currently loaded playlist.
    public static final String ACTION_EXPAND = "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.action.EXPAND";
    // Intent with ACTION_SAVE starts a new save operation for the currently loaded playlist.
    public static final String ACTION_SAVE = "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.action.SAVE";
    // Intent with ACTION_CANCEL cancels the current load or expand operation.
    public static final String ACTION_CANCEL = "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.action.CANCEL";

    // Parameter name used to indicate the name of the playlist.
    public static final String EXTRA_FILENAME = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
    // Parameter for ACTION_LOAD used to indicate max age, in milliseconds, of the loaded playlist.
    // If this is positive and the age of the playlist on disk is higher or negative,
    // the loading will fail.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters that are passed along to the PlaylistExpander object if ACTION_EXPAND is issued.
    // The resource ID of the string array with the file names to add.
    public static final String EXTRA_FILES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
    // Same as above, but for the track titles.
    public static final String EXTRA_TITLES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
    // Same as above, but for the track descriptions.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Same as above, but for the track types
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // If this is set and ACTION_EXPAND is successful, the expanded playlist is saved
    // under the FILENAME parameter.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast with ACTION_PLAYLIST_LOADED indicates that a playlist was loaded
    // successfully. The new Playlist object will be available through the
    // getCurrentPlaylist() static method.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast with ACTION_PLAYLIST_NOT_LOADED indicates that the requested playlist
    // could not be loaded.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    //  Broadcast with ACTION_ERROR indicates that an internal error happened.
    public static final String BROADCAST_ERROR = "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.ERROR";
    // Broadcast with ACTION_PLAYLIST_EXPANDED indicates that a playlist was expanded
    // successfully.
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast with ACTION_PLAYLIST_SAVED indicates that a playlist was saved
    // successfully.
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Name of the status extra sent with the BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR
    // actions. This will contain the name of a PlaylistStatus value.
    public static final String EXTRA_STATUS = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";

    // Name of the Playlist ID extra sent with the BROADCAST_PLAYLIST_LOADED,
    // BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR actions.
    public static final String EXTRA_PLAYLIST_ID = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the SharedPreferences file that is used to save the status.
    static final String SHARED_PREFS_KEY = "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager";

    // playlistLoader is the PlaylistLoader instance that was last used to load or
    // save a playlist. Similarly, playlistExpander is the PlaylistExpander instance
    // that was last used to expand the playlist. They are both volatile so they can
    // be cross-read by different threads.
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    // cancelled is a flag that is set when the current playlist operation is
    // cancelled.
    private volatile boolean cancelled;

    // How we broadcast stuff
    private LocalBroadcastManager broadcastManager;

    // The playlist that was last loaded, expanded or set through setCurrentPlaylist().
    private static Playlist currentPlaylist;
    // Current status of the playlist loader.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio476125_PlaylistManager() {
        // IntentService uses this name for its worker thread. Queued intents run there one at a
        // time through onHandleIntent.
        super("Audio476125_PlaylistManager");
    }

    /**
     * Creates and returns an Intent with the action ACTION_LOAD and a filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio476125_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads a
        // playlist of any age. Leaving the extra out would apply the one-day default in
        // onHandleIntent instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    // Loads the playlist from the given file.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus nextStatus;
            try {
                // The time is taken before loading, so the duration of the load is not counted in
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel or failure, null is returned. A failure stores ERROR_LOADING; on cancel
                // the stored status stays whatever the caller set before.
                if (playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!playlistLoader.isCancelled()) {
                    // Reject a playlist that is older than maxAgeMillis.
                    long playlistAge = currentTime - playlistLoader.timestamp;
                    // Example with maxAgeMillis 86400000: a timestamp 90000000 ms before
                    // currentTime gives an age of 90000000, which is STALE. A timestamp after
                    // currentTime gives a negative age and is also STALE. A maxAgeMillis of zero
                    // or less skips this check.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                nextStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                // swallow the exception, set the status and return null
                ex.printStackTrace();
                nextStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(nextStatus);
        }
        return playlist;
    }

    /**
     * Gets the stored status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.ixtavio.pro.pubgringtonesfree.Audio476125.PlaylistManager.";
    }

    /**
     * Sets the current active playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a loader or expander that is still running; a save in progress is
        // left alone.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets the current status of the playlist; this updates the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The static isLoading, isExpanding and isSavingOrExpanding helpers read only the
        // preference, not this field, so every change must also be persisted.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the preference is updated before this method
                // returns and before any broadcast sent after it.
                editor.commit();
            }
        }
    }

    /*
     * Broadcast the status code, and also the filename or the playlist ID to let our
     * receivers differentiate a load/save error vs an expand error, and let the
     * receiver fail the UI accordingly.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must call setStatus before this method for the
        // broadcast to carry the right value.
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
     * Returns true if the playlist manager is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // ACTION_CANCEL is acted on in onStartCommand, not here. A cancel that waited in this
        // queue would only run after the operation it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // record the loading status
                setStatus(PlaylistStatus.LOADING);
                // do the loading
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max age: one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING. If the
                // filename was null, the error broadcast carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // report cancellation if the service, the loader or the expander
                    // has been cancelled
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // cancelled is only ever set to true in this class, so after one
                        // ACTION_CANCEL every later load in this instance reports
                        // CANCELLED_LOADING. An expander left cancelled by an earlier expand also
                        // counts.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // success
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before broadcasting, so receivers that call
                            // getCurrentPlaylist() get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // we failed, leave playlist = null
                        Intent broadcastIntent = new Intent();
                        // status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is already stored in the shared prefs, send an explicit
                        // copy in this intent too so clients don't have to read the
                        // shared prefs
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // record the expanding status
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist.
                Playlist playlist = null;
                // A local copy of the static field, so a setCurrentPlaylist call during expansion
                // does not change which playlist is expanded or reported.
                Playlist playlistPassed = currentPlaylist;
                if (playlistPassed != null) {
                    String playlistPassedId = playlistPassed.id;
                    // A missing extra gives 0, which getStringArray below rejects by throwing
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename still enables saving.
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // we were cancelled before playlist expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Only the playlist ID is sent, with no filename, so receivers can tell an
                        // expand error apart from a load or save error.
                        broadcastError(null, playlistPassed.id);
                        return;
                    } else if (playlistPassed != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlistPassed.id, playlistPassed.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copy the settings from the existing playlist
                                playlistExpander.description = playlistPassed.description;
                                playlistExpander.imageUrl = playlistPassed.imageUrl;
                                playlistExpander.author = playlistPassed.author;
                                playlistExpander.category = playlistPassed.category;

                                playlist = playlistExpander.addTracks(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expansion may have been cancelled while it was running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistPassedId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, not the one as it was before
                        // expansion.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting for the same reason as in the load branch.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast and replaces the EXPANDED
                        // status with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistPassedId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Saves the playlist to the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING without
        // writing anything.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // we're obviously in the saving state
            setStatus(PlaylistStatus.SAVING);
            // Write the playlist to the given file
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the failure report below.
                return;
            } catch (IOException e) {
                // report the failure below
                e.printStackTrace();
            }
        }
        // saving failed or was not possible
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel whatever is loading or expanding and stop the service.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super below; when it reaches
                // onHandleIntent, nothing is done with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
