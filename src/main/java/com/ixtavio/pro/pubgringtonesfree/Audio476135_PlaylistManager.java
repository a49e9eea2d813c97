/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread, keeping
 * the result in a static field that every instance shares. onHandleIntent branches on the action:
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND rebuilds the current
 * playlist with tracks from string-array resources and may then save it, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, so the static readStatus helpers can report progress without a service instance.
 * Results go out as local broadcasts, and a CANCEL intent, handled on the main thread in
 * onStartCommand, marks the in-use loader and expander as cancelled.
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

public class Audio476135_PlaylistManager extends IntentService
{
  /**
   * Replaced by a successful LOAD or EXPAND and read by EXPAND and SAVE, so an EXPAND or SAVE only
   * has something to work on after a load or setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcastError reports this field, so callers set the status before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in a field, not a local, so onStartCommand and onDestroy can mark the loader cancelled
   * while the worker thread is inside load or save.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  /**
   * Set only by a CANCEL intent and checked after a load returns and before an expand starts.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, which runs before any onHandleIntent call; every broadcast in this class
   * goes through it.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Action and broadcast names begin with this prefix, but the extra keys use the shorter one
   * without Audio476135.
   */
  public static String getActionPrefix()
  {
    return "com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.";
  }

  /**
   * Always puts a maximum age of 0, which disables the staleness check in loadPlaylist; a LOAD
   * intent without this extra would instead get the 86400000 ms default.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    String action = "com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.action.LOAD";
    Intent intent = new Intent(action, null, context, Audio476135_PlaylistManager.class);
    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", fileName);
    long maxAge = 0L;
    intent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    return intent;
  }

  /**
   * Reads the name setStatus writes, returning UNKNOWN when nothing has been stored yet; a stored
   * string that names no constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    String preferencesName = "com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager";
    SharedPreferences preferences = wrapper.getSharedPreferences(preferencesName, 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      String defaultName = PlaylistStatus.UNKNOWN.name();
      String storedName = preferences.getString("STATUS", defaultName);
      result = PlaylistStatus.valueOf(storedName);
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus expanding = PlaylistStatus.EXPANDING;
    PlaylistStatus current = readStatus(wrapper);
    boolean result;
    if (expanding == current)
    {
      result = true;
    }
    else
    {
      result = false;
    }
    return result;
  }

  /**
   * Reads the persisted status, not the field, so it reflects the latest setStatus from any
   * service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    boolean result;
    if ((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING))
      result = true;
    else
      result = false;
    return result;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    boolean result;
    if ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING))
      result = true;
    else
      result = false;
    return result;
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio476135_PlaylistManager()
  {
    super("Audio476135_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
    this.broadcaster = manager;
  }

  /**
   * While saving, the loader is left alone so an in-progress write can finish; otherwise a loader
   * that is still loading or saving is marked CANCELLED, and a running or pending expander is
   * cancelled.
   */
  @Override
  public void onDestroy()
  {
    PlaylistStatus saving = PlaylistStatus.SAVING;
    PlaylistStatus current = this.status;
    if (saving != current)
    {
      Playlist.PlaylistLoader loader = this.playlistFile;
      if (loader != null)
        if ((this.playlistFile.isLoading()) || (this.playlistFile.isSaving()))
          this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    Playlist.PlaylistExpander expander = this.playlistBuilder;
    if (expander != null)
      if ((this.playlistBuilder.isRunning()) || (this.playlistBuilder.isPending()))
        this.playlistBuilder.cancel();
    super.onDestroy();
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Runs on the main thread, so CANCEL reaches a loader or expander while onHandleIntent is still
   * busy with an earlier intent; the CANCEL intent is still queued by super and later matches no
   * branch in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      Playlist.PlaylistLoader loader = this.playlistFile;
      if (loader != null)
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      Playlist.PlaylistExpander expander = this.playlistBuilder;
      if (expander != null)
        this.playlistBuilder.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
      // 86400000 ms is one day, used only when the extra is absent.
      long maxAge = intent.getLongExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // An ERROR broadcast for a null name carries no FILENAME extra, because broadcastError
      // leaves out null values.
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Checked after loading because a cancel from the main thread can arrive mid-read;
      // loadPlaylist then returns null with the status still LOADING, and this branch sets
      // CANCELLED_LOADING instead.
      if ((this.cancelled)
          || ((this.playlistFile != null) && (this.playlistFile.isCancelled()))
          || ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // Set before the broadcast so a receiver that calls getCurrentPlaylist sees the new
        // playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(loadedIntent);
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
      notLoadedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", fileName);
      broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      // An absent resource id stays 0, which getStringArray cannot resolve and answers with
      // Resources.NotFoundException.
      int filesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null FILENAME passes this test; savePlaylist then rejects it and sets ERROR_SAVING after
      // the EXPANDED broadcast has already gone out.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expanded = null;
      // A CANCEL received during an earlier intent stops the expansion before any resources are
      // read.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Stored in the field before addTracks and build run, so a CANCEL can reach the expander
          // while it is building.
          this.playlistBuilder = new Playlist.PlaylistExpander(source.id, source.name);
          if (this.playlistBuilder != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander expander = this.playlistBuilder;
            // Copies the source's details so the expanded playlist keeps them.
            expander.description = source.description;
            expander.imageUrl = source.imageUrl;
            expander.author = source.author;
            expander.category = source.category;
            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel during the build wins over a playlist that was built anyway.
      if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        // EXPANDED is recorded, AudioService is told and currentPlaylist is replaced, all before
        // the broadcast goes out.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = expanded;
        expandedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        broadcaster.sendBroadcast(expandedIntent);
        if (saveAfterExpanding)
        {
          // Runs on the same worker thread, so the status moves on from EXPANDED to SAVING and
          // then SAVED or ERROR_SAVING.
          savePlaylist(expanded, fileName);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    // Saves currentPlaylist as it stands; a null playlist or a missing name ends in ERROR_SAVING
    // inside savePlaylist.
    if ("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = currentPlaylist;
      String fileName = intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, fileName);
    }
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status is
   * set to match each case, except that cancellation leaves it unchanged.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // Published in the field before load so onStartCommand or onDestroy can cancel the read.
    this.playlistFile = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistFile;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The clock is read before loading, so time spent reading the file does not count toward
        // its age.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, fileName);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          long age = now - this.playlistFile.timestamp;
          // A non-positive maximum age disables the staleness check
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            // With the one-day default, a file stamped 90000000 ms before now has age above
            // 86400000 and is STALE; a timestamp in the future gives a negative age and is STALE
            // too.
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // FRESH is set and AudioService told before onHandleIntent stores and broadcasts the
          // playlist.
          playlist = this.playlistFile.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled but not failed load returns null and leaves the status at LOADING for
        // onHandleIntent to turn into CANCELLED_LOADING.
        if (this.playlistFile.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // Caught before IOException because FileNotFoundException is a subclass; reversing the
        // order would not compile.
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }

  /**
   * Shared by EXPAND (save after expanding) and SAVE; on success it sends PLAYLIST_SAVED, and on
   * bad input or an IOException it sends ERROR.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces playlistFile so a CANCEL can reach this writer, though onDestroy leaves it running
    // while the status is SAVING.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
    this.playlistFile = loader;
    if (this.playlistFile == null)
      return;
    try
    {
      this.playlistFile.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory("android.intent.category.DEFAULT");
      savedIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", fileName);
      broadcaster.sendBroadcast(savedIntent);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Updates the field first, then commits synchronously to preferences so readStatus sees the new
   * value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    String preferencesName = "com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager";
    SharedPreferences preferences = getSharedPreferences(preferencesName, 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        String statusName = newStatus.name();
        editor.putString("STATUS", statusName);
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name with optional FILENAME and PLAYLIST_ID extras, so callers must
   * call setStatus first.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.ixtavio.pro.pubgringtonesfree.Audio476135.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    String statusName = this.status.name();
    errorIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS", statusName);
    if (fileName != null)
    {
      errorIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null)
    {
      errorIntent.putExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }
}
