/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist file, expands
 * the in-memory playlist into a full track list from string-array resources, and saves a playlist
 * to a file. Each step writes a PlaylistStatus into a field and into private SharedPreferences, so
 * other components can query progress through the static getStatus and isXxx helpers without
 * binding. Outcomes go out as local broadcasts carrying filename, playlist id or status extras.
 * The current playlist lives in a static field: expand and save read it, and a successful load or
 * expand replaces it. Cancellation arrives through onStartCommand, which sets flags that
 * onHandleIntent checks after each step.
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

/**
 * An {@link IntentService} subclass that loads, saves or expands
 * playlists in a background thread and reports the outcome through
 * local broadcasts.
 */
public class Audio476150_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is set by a successful load or expand, or
     * by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, the expander and the two flags below are written on the worker thread and read
     * in onStartCommand and onDestroy on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus. broadcastError and the NOT_LOADED broadcast
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand, and stays true for this instance, so any
     * later intent queued in the same instance also sees it.
     */
    private volatile boolean cancelled;


    public static final String PREFIX = "com.ixtavio.pro.pubgringtonesfree.Audio476150.PlaylistManager.";
    public static final String EXTRA_PREFIX = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.";
    public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**actions*/
    private static final String ACTION_PREFIX = PREFIX + "action.";
    /**
     * onHandleIntent routes work on these action strings. CANCEL is acted on in onStartCommand,
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**broadcasts*/
    public static final String BROADCAST_PREFIX_PLAYLIST = BROADCAST_PREFIX + "PLAYLIST";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX_PLAYLIST + "_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX_PLAYLIST + "_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX_PLAYLIST + "_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX_PLAYLIST + "_SAVED";


    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


    /**
     * A value of 0 turns off the age check in loadPlaylist. When the extra is absent, the LOAD
     * handler uses 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The same preferences file backs both setStatus and the static getStatus.
     */
    private static final String PREF_NAME = "com.ixtavio.pro.pubgringtonesfree.Audio476150.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";


    public Audio476150_PlaylistManager() {
        super("Audio476150_PlaylistManager");
    }

    /**
     * Puts 0L as the max age, so a load started from this intent never reports STALE. To run the
     * intent, pass it to startService.
     */
    static Intent createLoadIntent(Context ctx, String filename){
        Intent iLoad = new Intent(ACTION_LOAD, null, ctx, Audio476150_PlaylistManager.class );

        iLoad.putExtra(EXTRA_FILENAME, filename);
        iLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return iLoad;
    }


    /**
     * Returns null on cancel, failure, stale age or a missing file, and the status it sets tells
     * the caller which one happened. Worked example: with maxAgeMillis 86,400,000 and a file
     * stamped 90,000,000 ms before now, fileAge exceeds the limit, so the method returns STALE
     * with null. A timestamp later than now gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        // Kept in the field so that a CANCEL or onDestroy arriving during the load can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader!=null){
            try{
                //Current time, compared with the age of the saved playlist
                long now = System.currentTimeMillis();

                // May throw FileNotFoundException or IOException, which the catches below turn
                // into a status.
                loader.load(this, filename);
                // A failed or cancelled open returns null. A failed one sets ERROR_LOADING, which
                // the caller reports with NOT_LOADED; after a cancelled one the caller sees the
                // cancel flags.
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(loader.isCancelled() || loader.hasFailed())
                    return playlist;
                else{

                    // now was read before load, so the time spent loading does not count toward
                    // the age.
                    long fileAge = now - loader.timestamp;
                    //Saved playlist is too old (or dated in the future): report it as stale
                    if(maxAgeMillis>0 && (fileAge<0 || fileAge>maxAgeMillis)){
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The conversion happens only after the age check passes, so a stale file is
                    // never turned into a Playlist.
                    playlist = loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    //Pass the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
            }catch(FileNotFoundException fnfe){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper, whether or not the service
     * is running, and returns UNKNOWN when the key is absent. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains(PREF_KEY_STATUS)){
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix(){ return PREFIX;}

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and goes straight to
     * ERROR_SAVING plus an error broadcast. On success the status moves from SAVING to SAVED and a
     * SAVED broadcast carries the filename. An IOException ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename){
        boolean saved = false;
        if(playlist!=null && filename!=null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field. onDestroy does not cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader!=null){
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent iPlaylist = new Intent();
                    iPlaylist.setAction(BROADCAST_PLAYLIST_SAVED);
                    iPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                    iPlaylist.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(iPlaylist);
                    saved = true;
                }catch(IOException ioe){
                    ioe.printStackTrace();
                }

            }else{
                return;
            }
        }
        if(!saved){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }



    /**
     * The field is updated first, so broadcasts built after this call carry the new name. commit
     * writes synchronously, so getStatus on another thread sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status){
        //Persist the status in prefs
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(prefs!=null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null){
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current field, so callers must call setStatus before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId){
        Intent iError = new Intent();
        iError.setAction(BROADCAST_ERROR);
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        iError.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
            iError.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null)
            iError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(iError);
    }

    static Playlist getCurrentPlaylist(){
        //Return current playlist
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return(getStatus(contextWrapper)==PlaylistStatus.EXPANDING);
    }
    /**
     * These read only the persisted value. A status written before the process ended stays in
     * preferences until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus current = getStatus(contextWrapper);
        return(current==PlaylistStatus.LOADING || current==PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus current = getStatus(contextWrapper);
        return(current==PlaylistStatus.SAVING || current==PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call. Every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        //Cancel a running loader (unless saving) and a running expander
        if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isSaving())){
            // Sets the state field directly rather than through a method. A loader used for saving
            // is left alone when the status is SAVING.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander!=null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String contentUrl = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if(contentUrl!=null && !"".equals(contentUrl)){
                    Playlist playlist = loadPlaylist(contentUrl, maxAge);
                    // Three signs of cancellation: the flag set by onStartCommand, the loader's
                    // state, and the state of an expander left from an earlier expand in this
                    // instance.
                    if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())){
                        //Cancelled;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(contentUrl, null);
                    }else{
                        if (playlist != null) {
                            //Keep the loaded playlist in memory and send its id in the broadcast
                            if(playlist!=null){
                                Intent iPlaylist = new Intent();
                                iPlaylist.setAction(BROADCAST_PLAYLIST_LOADED);
                                iPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                iPlaylist.putExtra(EXTRA_FILENAME, contentUrl);
                                iPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(iPlaylist);
                            }
                        } else {
                            Intent iPlaylist = new Intent();
                            iPlaylist.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            iPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist set, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing loaded.
                            iPlaylist.putExtra(EXTRA_STATUS, status.name());
                            iPlaylist.putExtra(EXTRA_FILENAME, contentUrl);
                            broadcastManager.sendBroadcast(iPlaylist);
                        }
                    }
                }else{
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(contentUrl, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the static playlist. If it is null, the error broadcast
                // carries only the status.
                Playlist playlistToBeRendered = currentPlaylist;
                String playlistId = null;
                String filename;

                if(playlistToBeRendered==null){
                    //Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }else{
                    playlistId = playlistToBeRendered.id;
                    // Each id must name a string-array resource. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id with no
                    // resource.
                    int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still counts
                    // as save-after-expanding. savePlaylist then rejects the null and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // Checked before building, so a CANCEL that arrived earlier skips the resource
                    // reads.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }else if(playlistToBeRendered!=null){
                        Resources resources = getResources();
                        if(resources!=null){
                            //Build the expanded playlist from the resource arrays named in the intent
                            expander = new Playlist.PlaylistExpander(playlistToBeRendered.id, playlistToBeRendered.name);
                            if(expander!=null){
                                String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] files = resources.getStringArray(filesResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The id and name go through the constructor. The remaining
                                // metadata is copied across from the source playlist here.
                                expander.author = playlistToBeRendered.author;
                                expander.imageUrl = playlistToBeRendered.imageUrl;
                                expander.category = playlistToBeRendered.category;
                                expander.description = playlistToBeRendered.description;

                                expandedPlaylist = expander.addTracks(files, playlistTitles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }


                    // Checked after build, so a cancel during expansion discards the built
                    // playlist.
                    if(expander!=null && expander.isCancelled()){
                        //Cancelled;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }else{
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            //Pass the expanded playlist to the audio service
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if(expandedPlaylist!=null){
                                Intent iPlaylist = new Intent();
                                iPlaylist.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                iPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static playlist means a later SAVE writes the
                                // expanded version.
                                currentPlaylist = expandedPlaylist;
                                iPlaylist.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(iPlaylist);
                            }

                            if(saveAfterExpanding){
                                // Runs in the same worker call, after the EXPANDED broadcast. Its
                                // SAVING status, followed by SAVED or ERROR_SAVING, overwrites
                                // EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }else if(ACTION_SAVE.equals(action)){
                // savePlaylist sets SAVING again. A null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }else if(ACTION_CANCEL.equals(action)){
                //Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread as soon as the intent arrives, so the flags reach work already
        // running on the worker thread. super still queues the CANCEL intent, and onHandleIntent
        // does nothing with it.
        if(intent!=null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if(loader!=null){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander!=null)
                expander.cancel();
            // Requests that the service stop, which leads to onDestroy and its cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
