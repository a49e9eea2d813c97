/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each status change is kept both in a volatile
 * field and in private shared preferences, so the static is...-style queries can read progress
 * from any context without a service instance. A loaded or expanded playlist becomes the static
 * current playlist and is handed to AudioService. Cancel intents are caught in onStartCommand on
 * the main thread, so they can stop a loader or expander that the worker is still running.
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

public class Audio476118_PlaylistManager extends IntentService
{
 /**
  * Action and broadcast names share this prefix, but the extra keys use their own literal prefix,
  * so getActionPrefix matches only actions and broadcasts.
  */
 private static final String TAG="com.ixtavio.pro.pubgringtonesfree.Audio476118.PlaylistManager";
 static final String PLAYLIST_MANAGER_PREFS_NAME=Audio476118_PlaylistManager.TAG;
 public static final String ACTION_LOAD=Audio476118_PlaylistManager.TAG+".action.LOAD";
 public static final String ACTION_EXPAND=Audio476118_PlaylistManager.TAG+".action.EXPAND";
 public static final String ACTION_SAVE=Audio476118_PlaylistManager.TAG+".action.SAVE";
 public static final String ACTION_CANCEL=Audio476118_PlaylistManager.TAG+".action.CANCEL";
 public static final String BROADCAST_ERROR=Audio476118_PlaylistManager.TAG+".broadcast.ERROR";
 public static final String BROADCAST_PLAYLIST_LOADED=Audio476118_PlaylistManager.TAG+".broadcast.PLAYLIST_LOADED";
 public static final String BROADCAST_PLAYLIST_EXPANDED=Audio476118_PlaylistManager.TAG+".broadcast.PLAYLIST_EXPANDED";
 public static final String BROADCAST_PLAYLIST_NOT_LOADED=Audio476118_PlaylistManager.TAG+".broadcast.PLAYLIST_NOT_LOADED";
 public static final String BROADCAST_PLAYLIST_SAVED=Audio476118_PlaylistManager.TAG+".broadcast.PLAYLIST_SAVED";
 public static final String EXTRA_FILENAME="com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME";
 public static final String EXTRA_MAX_AGE_MILLISECS="com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS";
 public static final String EXTRA_PLAYLIST_ID="com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID";
 public static final String EXTRA_STATUS="com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS";
 public static final String EXTRA_SAVE_AFTER_EXPANDING="com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 public static final String EXTRA_FILES_RES_ID="com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID";
 public static final String EXTRA_TITLES_RES_ID="com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID";
 public static final String EXTRA_DESCRIPTIONS_RES_ID="com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 public static final String EXTRA_TRACK_TYPES_RES_ID="com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 /**
  * Static so it outlives the service instance, which IntentService stops once its queue is empty;
  * ACTION_SAVE and ACTION_EXPAND both start from this value.
  */
 private static Playlist currentPlaylist;
 /**
  * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
  */
 private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
 /**
  * Held in fields rather than locals so onStartCommand and onDestroy on the main thread can cancel
  * the one in progress.
  */
 private volatile Playlist.PlaylistLoader loader;
 private volatile Playlist.PlaylistExpander expander;
 /**
  * Set only by a cancel intent and never reset in this class; load and expand check it to report
  * cancellation.
  */
 private volatile boolean cancelled;
 private LocalBroadcastManager broadcaster;
 public Audio476118_PlaylistManager()
 {
  super("Audio476118_PlaylistManager");
 }
 /**
  * A zero maximum age makes loadPlaylist accept the file however old it is; an intent without this
  * extra gets the one-day default in onHandleIntent instead.
  */
 static Intent createLoadIntent(Context context,String filename)
 {
  Intent retVal;
  retVal=new Intent(Audio476118_PlaylistManager.ACTION_LOAD,null,context,Audio476118_PlaylistManager.class);
  retVal.putExtra(Audio476118_PlaylistManager.EXTRA_FILENAME,filename);
  retVal.putExtra(Audio476118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
  return retVal;
 }
 /**
  * Returns a playlist only when the load finished, was not cancelled and the file is young enough;
  * otherwise returns null with the reason left in the status.
  */
 private Playlist loadPlaylist(String filename,long maxAgeInMillisecs)
 {
  Playlist retVal;
  retVal=null;
  loader=new Playlist.PlaylistLoader();
  if(loader!=null)
  {
   try
   {
    long loaderStart;
    // Taken before loading, so the age is measured from when the read began.
    loaderStart=System.currentTimeMillis();
    loader.load(this,filename);
    // A cancelled or failed loader returns null. A failed one sets ERROR_LOADING; a cancelled one
    // leaves the status as the caller set it.
    if(!loader.isCancelled()&&
      !loader.hasFailed())
    {
     long loadedFileAge;
     // For example loaderStart 1,000,000 and timestamp 900,000 give an age of 100,000 ms, accepted
     // under the one-day limit of 86,400,000; a timestamp later than loaderStart gives a negative
     // age, which the check below rejects when a limit is set.
     loadedFileAge=loaderStart-loader.timestamp;
     // A non-positive maximum age accepts the file regardless of its age
     if( maxAgeInMillisecs<=0||
       (loadedFileAge>-1&&
       loadedFileAge<=maxAgeInMillisecs))
     {
      // FRESH is recorded before AudioService is told, so a status query made from that callback
      // already sees it.
      retVal=loader.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(retVal);
     }
     else
     {
      setStatus(PlaylistStatus.STALE);
     }
    }
    else if(loader.hasFailed())
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
    }
   }
   catch(FileNotFoundException e)
   {
    setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch(IOException e)
   {
    e.printStackTrace();
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return retVal;
 }
 /**
  * Reads the persisted status, so it works with no running service; it gives UNKNOWN when nothing
  * was ever stored. Stored values are enum names written by setStatus, so valueOf maps them back.
  */
 static PlaylistStatus getStatus(ContextWrapper context)
 {
  PlaylistStatus retVal;
  retVal=PlaylistStatus.UNKNOWN;
  SharedPreferences prefs;
  prefs=context.getSharedPreferences(Audio476118_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME,Context.MODE_PRIVATE);
  if( prefs!=null &&
    prefs.contains("STATUS"))
  {
   retVal=PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
  }
  return retVal;
 }
 public static String getActionPrefix()
 {
  return Audio476118_PlaylistManager.TAG+".";
 }
 /**
  * Whatever is set here is what a later ACTION_SAVE writes and ACTION_EXPAND extends.
  */
 static void setCurrentPlaylist(Playlist playlist)
 {
  Audio476118_PlaylistManager.currentPlaylist=playlist;
 }
 /**
  * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
  * error broadcast; only a completed save sends PLAYLIST_SAVED with the filename.
  */
 private void savePlaylist(Playlist playlist,String filename)
 {
  boolean saved;
  saved=false;
  if( playlist!=null&&
    filename!=null&&
    !"".equals(filename))
  {
   setStatus(PlaylistStatus.SAVING);
   // Replaces the loader field, so a cancel during the save reaches this saving loader.
   loader=new Playlist.PlaylistLoader(playlist);
   if(loader!=null)
   {
    try
    {
     loader.save(this,filename);
     setStatus(PlaylistStatus.SAVED);
     saved=true;
    }
    catch(IOException e)
    {
     e.printStackTrace();
    }
   }
   if(saved)
   {
    Intent saveBroadCastIntent;
    saveBroadCastIntent=new Intent();
    saveBroadCastIntent.setAction(Audio476118_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    saveBroadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    saveBroadCastIntent.putExtra(Audio476118_PlaylistManager.EXTRA_FILENAME,filename);
    broadcaster.sendBroadcast(saveBroadCastIntent);
   }
  }
  if(!saved)
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename,null);
  }
 }
 /**
  * Updates the field and the shared preferences; commit writes before returning, unlike apply, so
  * other components querying getStatus see the change at once.
  */
 private void setStatus(PlaylistStatus status)
 {
  SharedPreferences prefs;
  this.status=status;
  prefs=getSharedPreferences(Audio476118_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME,Context.MODE_PRIVATE);
  if(prefs!=null)
  {
   SharedPreferences.Editor editor;
   editor=prefs.edit();
   if(editor!=null)
   {
    editor.putString("STATUS",status.name());
    editor.commit();
   }
  }
 }
 /**
  * Carries the current status field, so every caller sets the status first; filename and playlist
  * id are added only when non-null.
  */
 private void broadcastError(String filename,String playlistId)
 {
  Intent broadCastIntent;
  broadCastIntent=new Intent();
  broadCastIntent.setAction(Audio476118_PlaylistManager.BROADCAST_ERROR);
  broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  broadCastIntent.putExtra(Audio476118_PlaylistManager.EXTRA_STATUS,status.name());
  if(filename!=null)
  {
   broadCastIntent.putExtra(Audio476118_PlaylistManager.EXTRA_FILENAME,filename);
  }
  if(playlistId!=null)
  {
   broadCastIntent.putExtra(Audio476118_PlaylistManager.EXTRA_PLAYLIST_ID,playlistId);
  }
  broadcaster.sendBroadcast(broadCastIntent);
 }
 static Playlist getCurrentPlaylist()
 {
  return Audio476118_PlaylistManager.currentPlaylist;
 }
 static boolean isExpanding(ContextWrapper context)
 {
  boolean retVal;
  PlaylistStatus currentStatus;
  currentStatus=Audio476118_PlaylistManager.getStatus(context);
  retVal=(currentStatus==PlaylistStatus.EXPANDING);
  return retVal;
 }
 /**
  * True while a load or an expansion is in progress according to the persisted status.
  */
 static boolean isLoadingOrExpanding(ContextWrapper context)
 {
  boolean retVal;
  PlaylistStatus currentStatus;
  currentStatus=Audio476118_PlaylistManager.getStatus(context);
  retVal=(currentStatus==PlaylistStatus.LOADING ||
          currentStatus==PlaylistStatus.EXPANDING);
  return retVal;
 }
 /**
  * True while a save or an expansion is in progress according to the persisted status.
  */
 static boolean isSavingOrExpanding(ContextWrapper context)
 {
  boolean retVal;
  PlaylistStatus currentStatus;
  currentStatus=Audio476118_PlaylistManager.getStatus(context);
  retVal=(currentStatus==PlaylistStatus.SAVING ||
          currentStatus==PlaylistStatus.EXPANDING);
  return retVal;
 }
 @Override public void onCreate()
 {
  super.onCreate();
  // onHandleIntent and savePlaylist send through this, so it must be set before any intent is
  // handled.
  broadcaster=LocalBroadcastManager.getInstance(this);
 }
 @Override public void onDestroy()
 {
  // A loader that is loading or saving is cancelled unless the status is SAVING, in which case the
  // save is left to run.
  if( status!=PlaylistStatus.SAVING &&
    loader!=null &&
    (loader.isLoading() || loader.isSaving()))
  {
   loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
  if( expander!=null&&
    (expander.isRunning()||
    expander.isPending()))
  {
   expander.cancel();
  }
  super.onDestroy();
 }
 /**
  * Dispatches on the intent action; an unknown action or a null intent does nothing.
  */
 @Override protected void onHandleIntent(Intent intent)
 {
  if(intent!=null)
  {
   String action;
   action=intent.getAction();
   if(Audio476118_PlaylistManager.ACTION_LOAD.equals(action))
   {
    Playlist newPlaylist;
    String filename;
    long maxAgeInMillisecs;
    // LOADING is stored before the filename is checked, so queries report loading for the whole
    // request.
    setStatus(PlaylistStatus.LOADING);
    filename=intent.getStringExtra(Audio476118_PlaylistManager.EXTRA_FILENAME);
    // Defaults to one day
    maxAgeInMillisecs=intent.getLongExtra(Audio476118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,86400000L);
    if(filename!=null&&!"".equals(filename))
    {
     newPlaylist=loadPlaylist(filename,maxAgeInMillisecs);
     // A cancel that arrives after the file was read still wins: the playlist is neither made
     // current nor broadcast.
     if( cancelled ||
       (loader!=null && loader.isCancelled()) ||
       (expander!=null && expander.isCancelled()))
     {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename,null);
     }
     else if(newPlaylist!=null)
     {
      if(newPlaylist!=null)
      {
       Intent loadedBroadcastIntent;
       loadedBroadcastIntent=new Intent();
       loadedBroadcastIntent.setAction(Audio476118_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
       loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // Made current before the broadcast is sent, so a receiver calling getCurrentPlaylist gets
       // the new playlist.
       Audio476118_PlaylistManager.currentPlaylist=newPlaylist;
       loadedBroadcastIntent.putExtra(Audio476118_PlaylistManager.EXTRA_FILENAME,filename);
       loadedBroadcastIntent.putExtra(Audio476118_PlaylistManager.EXTRA_PLAYLIST_ID,newPlaylist.id);
       broadcaster.sendBroadcast(loadedBroadcastIntent);
      }
     }
     else
     {
      Intent notLoadedBroadcastIntent;
      notLoadedBroadcastIntent=new Intent();
      notLoadedBroadcastIntent.setAction(Audio476118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
      notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries STALE, NOT_FOUND or ERROR_LOADING.
      notLoadedBroadcastIntent.putExtra(Audio476118_PlaylistManager.EXTRA_STATUS,status.name());
      notLoadedBroadcastIntent.putExtra(Audio476118_PlaylistManager.EXTRA_FILENAME,filename);
      broadcaster.sendBroadcast(notLoadedBroadcastIntent);
     }
    }
    else
    {
     // Reached with a null or empty filename; no read is attempted.
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename,null);
    }
   }
   else if(Audio476118_PlaylistManager.ACTION_EXPAND.equals(action))
   {
    // Builds a new playlist from the current one plus tracks taken from four string-array
    // resources whose ids arrive as extras, each defaulting to 0 when absent.
    int filesResId;
    Playlist newPlaylist;
    Playlist originalPlaylist;
    boolean saveAfterExpanding;
    String filename;
    setStatus(PlaylistStatus.EXPANDING);
    originalPlaylist=currentPlaylist;
    newPlaylist=null;
    if(originalPlaylist!=null)
    {
     filesResId=intent.getIntExtra(Audio476118_PlaylistManager.EXTRA_FILES_RES_ID,0);
     int titlesResId;
     int descriptionsResId;
     int trackTypesResId;
     titlesResId=intent.getIntExtra(Audio476118_PlaylistManager.EXTRA_TITLES_RES_ID,0);
     descriptionsResId=intent.getIntExtra(Audio476118_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
     trackTypesResId=intent.getIntExtra(Audio476118_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
     filename=intent.getStringExtra(Audio476118_PlaylistManager.EXTRA_FILENAME);
     // An empty filename disables saving whatever the flag says; a null filename does not, because
     // "".equals(null) is false, so a null filename with the flag set reaches savePlaylist and
     // ends as ERROR_SAVING.
     saveAfterExpanding=!"".equals(filename)&&
       intent.getBooleanExtra(Audio476118_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,false);
     Resources resources;
     // A cancel received before expansion starts returns without creating an expander.
     if(cancelled)
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null,originalPlaylist.id);
      return;
     }
     else if(originalPlaylist!=null)
     {
      resources=getResources();
      if(resources!=null)
      {
       String[] files;
       String[] titles;
       String[] descriptions;
       String[] trackTypes;
       // The expander keeps the original id and folder and copies name, category and description,
       // so the result is the same playlist with the extra tracks appended.
       expander=new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
       if(expander!=null)
       {
        files=resources.getStringArray(filesResId);
        titles=resources.getStringArray(titlesResId);
        descriptions=resources.getStringArray(descriptionsResId);
        trackTypes=resources.getStringArray(trackTypesResId);
        expander.name=originalPlaylist.name;
        expander.category=originalPlaylist.category;
        expander.description=originalPlaylist.description;
        newPlaylist=expander.addTracks(files,titles,descriptions,trackTypes).build();
       }
      }
     }
     // Checked before the result so a cancel during addTracks or build overrides a built playlist.
     if( expander!=null &&
       expander.isCancelled())
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null,originalPlaylist.id);
     }
     else if(newPlaylist!=null)
     {
      // EXPANDED is stored and AudioService notified before the playlist is made current and
      // broadcast; a requested save runs after the broadcast and moves the status on to SAVED or
      // ERROR_SAVING.
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(newPlaylist);
      if(newPlaylist!=null)
      {
       Intent expandedBroadcastIntent;
       expandedBroadcastIntent=new Intent();
       expandedBroadcastIntent.setAction(Audio476118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
       expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       Audio476118_PlaylistManager.currentPlaylist=newPlaylist;
       expandedBroadcastIntent.putExtra(Audio476118_PlaylistManager.EXTRA_PLAYLIST_ID,newPlaylist.id);
       broadcaster.sendBroadcast(expandedBroadcastIntent);
      }
      if(saveAfterExpanding)
      {
       savePlaylist(newPlaylist,filename);
      }
     }
     else
     {
      // Reached when the expander produced no playlist, for example when getResources returned
      // null.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null,originalPlaylist.id);
     }
    }
    else
    {
     // No current playlist exists to expand, so the error carries no playlist id.
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null,null);
    }
   }
   else if(Audio476118_PlaylistManager.ACTION_SAVE.equals(action))
   {
    String filename;
    // SAVING is stored here and again inside savePlaylist; a null current playlist ends as
    // ERROR_SAVING.
    setStatus(PlaylistStatus.SAVING);
    filename=intent.getStringExtra(Audio476118_PlaylistManager.EXTRA_FILENAME);
    savePlaylist(currentPlaylist,filename);
   }
   else if(Audio476118_PlaylistManager.ACTION_CANCEL.equals(action))
   {
    // Cancellation is handled in onStartCommand
   }
  }
 }
 /**
  * Runs on the main thread as each intent arrives, while onHandleIntent may still be busy with an
  * earlier one, so a cancel acts at once instead of waiting in the queue. The cancel intent is
  * still passed to super and later reaches the empty CANCEL branch.
  */
 @Override public int onStartCommand(Intent intent, int flags, int startId)
 {
  if( intent!=null &&
    ACTION_CANCEL.equals(intent.getAction()))
  {
   cancelled=true;
   if(loader!=null)
   {
    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
   if(expander!=null)
   {
    expander.cancel();
   }
   stopSelf();
  }
  return super.onStartCommand(intent,flags,startId);
 }
}
