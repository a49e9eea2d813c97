/*
 * Background service that loads a playlist file, expands the shared playlist with tracks from
 * string-array resources, and saves it. Each step is requested by an action intent and runs in
 * turn on the IntentService worker thread. setStatus persists every status change so the static
 * helpers can report progress from any context, and results go out as local broadcasts. The static
 * sharedPlaylist carries data between steps: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it. CANCEL is caught in onStartCommand so it can stop work that is already running.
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

public class Audio476117_PlaylistManager extends IntentService
{

    /**
     * The name labels the worker thread. status starts as UNKNOWN in memory only, because nothing
     * is written to preferences until the first setStatus.
     */
    public Audio476117_PlaylistManager()
    {
        super("Audio476117_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the age check in
     * loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.action.LOAD", null, context, com.ixtavio.pro.pubgringtonesfree.Audio476117_PlaylistManager.class);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // A new loader is made for each call and kept in playlistIo, so CANCEL and onDestroy can
        // mark this load cancelled from another thread.
        playlistIo = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = playlistIo;
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                // The clock is read before loading, so age is measured from when the load began.
                // Example: with an 86,400,000 ms limit, a file stamped 90,000,000 ms before that
                // moment is STALE and yields null.
                long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if(!playlistIo.isCancelled() && !playlistIo.hasFailed())
                {
                    long age = now - playlistIo.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only a load that was neither cancelled nor failed, and that passed the age
                    // check, is converted, marked FRESH and handed to AudioService before being
                    // returned.
                    playlist = playlistIo.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled load returns null and leaves the status as the caller set it; a
                // failed load returns null with ERROR_LOADING.
                if(playlistIo.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // FileNotFoundException is caught ahead of IOException, which it extends, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus, or UNKNOWN when none was written. A stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            playliststatus = com.ixtavio.pro.pubgringtonesfree.PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    /**
     * The static playlist is shared by every instance in the process and is the one that EXPAND
     * and SAVE work on.
     */
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix; the extra keys use
     * a different one.
     */
    public static String getActionPrefix()
    {
        return "com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.";
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast that carries the filename.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces playlistIo, so a later CANCEL marks this save rather than
            // an earlier load.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if(playlistIo == null)
            {
                return;
            }
            try
            {
                // On an IOException, control leaves the if and takes the same ERROR_SAVING path as
                // bad input.
                playlistIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously, so
     * static readers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must set the status first; every call in this
     * class does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so the answer holds across service instances; EXPANDING counts
     * here and also in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        boolean flag = false;
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
        {
            flag = true;
        }
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        boolean flag = false;
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
        {
            flag = true;
        }
        return flag;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean flag = false;
        if(readStatus(contextwrapper) == PlaylistStatus.EXPANDING)
        {
            flag = true;
        }
        return flag;
    }

    @Override
    public void onCreate()
    {
        // The broadcast manager is created here, before any onHandleIntent call, because every
        // action path sends through it.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load or save is marked cancelled, except while the status is SAVING, so a save
        // in progress is left alone. A pending or running expansion is always cancelled.
        if(status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving()))
        {
            playlistIo.state = com.ixtavio.pro.pubgringtonesfree.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            // LOAD records LOADING before any check, so the static helpers report it while the
            // file is being read.
            if("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
                // Without this extra, the age limit is 0x5265c00 ms, which is 86,400,000 ms or 24
                // hours; createLoadIntent passes 0 to turn the check off.
                long maxAgeMillis = intent.getLongExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation beats any result: a set flag, a cancelled loader or a cancelled
                // expander all report CANCELLED_LOADING, even if a playlist came back.
                if(cancelled || playlistIo != null && playlistIo.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist is stored before the broadcast, so receivers can fetch it
                        // with getSharedPlaylist using the id that was sent.
                        sharedPlaylist = playlist;
                        loadedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status tells receivers why the load failed, as set by loadPlaylist, such as
                // STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on whatever LOAD or an earlier EXPAND left in sharedPlaylist. With
                // none there, it ends in ERROR_EXPANDING and an error broadcast that carries no
                // ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = sharedPlaylist;
                if(source != null)
                {
                    String playlistId = source.id;
                    // The four extras name string-array resources that are passed together to
                    // addTracks; each defaults to 0 when it is absent.
                    int filesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
                    // A null filename also counts as present here. If saving is then requested,
                    // savePlaylist rejects it with ERROR_SAVING after the expansion has succeeded.
                    boolean hasFilename = "".equals(filename) ^ true;
                    boolean saveAfterExpanding = false;
                    if(hasFilename)
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded;
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else
                    if(source != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expander is kept in the field so CANCEL or onDestroy can stop it
                            // while addTracks and build run; the source's id, name and metadata
                            // carry over.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if(expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.category = source.category;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // Checked after building, so a cancel during expansion throws away the result.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(expanded != null)
                    {
                        // On success, AudioService is notified, then sharedPlaylist is replaced by
                        // the expanded list before PLAYLIST_EXPANDED is sent. The save, if one was
                        // asked for, runs last and moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            sharedPlaylist = expanded;
                            expandedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expanded, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes the current sharedPlaylist; with none loaded, it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist toSave = sharedPlaylist;
                String filename = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
                savePlaylist(toSave, filename);
                return;
            }
            if("com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    /**
     * CANCEL is handled here because onStartCommand runs on the main thread as the intent arrives,
     * while onHandleIntent would see it only after the queued work ends. The cancelled flag is
     * never reset, so later LOAD and EXPAND requests in this instance report cancelled. The intent
     * still goes on to the queue, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.ixtavio.pro.pubgringtonesfree.Audio476117.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistIo != null)
            {
                playlistIo.state = com.ixtavio.pro.pubgringtonesfree.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance within the process.
     */
    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy and
     * read on the worker thread, so each thread sees the other's changes.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile PlaylistStatus status;
}
