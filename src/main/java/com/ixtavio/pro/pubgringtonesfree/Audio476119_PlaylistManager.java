package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. The
 * status is mirrored into shared preferences so other components can read it through the static
 * getters.
 */
public class Audio476119_PlaylistManager extends IntentService
{
  public Audio476119_PlaylistManager()
  {
    super("Audio476119_PlaylistManager");
  }

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader=null;
  private volatile Playlist.PlaylistExpander expander=null;

  /** The last playlist we loaded or expanded. */
  private static Playlist currentPlaylist=null;

  /** Status of playlist. */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

  /** Cancelled. */
  private volatile boolean cancelled=false;

  /** Local broadcast manager. */
  private android.support.v4.content.LocalBroadcastManager
    broadcastManager=null;

  private Playlist loadPlaylist(String fname,long maxage)
  {
    Playlist p=null;

    loader=new Playlist.PlaylistLoader();
    if(loader!=null)
      {
        try
          {
            long now=System.currentTimeMillis();
            loader.load(this,fname);
            // If the read was cancelled or failed, p stays null. A failed read sets ERROR_LOADING;
            // after a cancel the status is left as the caller set it.
            if(!loader.isCancelled() && !loader.hasFailed())
              {

                long diff=now-loader.timestamp;
                // A maxage of 0 or less turns the age check off. A timestamp later than now
                // (negative diff) also counts as stale. Example: with the 86,400,000 ms default, a
                // file stamped 25 hours earlier gives a diff of 90,000,000, so the status is STALE
                // and null is returned.
                if(maxage>0 && (diff<0 || diff>maxage))
                  {
                    // the playlist is older than the allowed maximum age
                    setStatus(PlaylistStatus.STALE);
                    p=null;
                  }
                else
                  {
                    p=loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // This is called before onHandleIntent stores p in currentPlaylist.
                    AudioService.onPlaylistLoaded(p);
                  }
              }
            else if(loader.hasFailed())
              setStatus(PlaylistStatus.ERROR_LOADING);
          }
        catch(FileNotFoundException ex)
          {
            // FileNotFoundException is a subclass of IOException, so this catch has to come before
            // the general one.
            setStatus(PlaylistStatus.NOT_FOUND);
          }
        catch(IOException ex)
          {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
      }
    return p;
  }

  /**
   * Get the last known playlist status.
   * @return status of last playlist that was loaded or expanded from any activity
   */

  static PlaylistStatus getStatus(ContextWrapper cw)
  {
    PlaylistStatus res=PlaylistStatus.UNKNOWN;
    SharedPreferences ps=cw.getSharedPreferences
      ("com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager", Context.MODE_PRIVATE);
    // Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored string is not
    // a constant name; only setStatus writes this key, and it always uses name().
    if(ps != null && ps.contains("STATUS"))
      res=PlaylistStatus.valueOf
        (ps.getString("STATUS",
                      PlaylistStatus.UNKNOWN.name()));

    return res;
  }

  /**
   * Action names are this prefix plus a suffix, e.g. "action.LOAD". Extra keys are separate
   * literal strings and must be matched verbatim.
   */
  public static String getActionPrefix()
  {
    return "com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p)
  {
    currentPlaylist=p;
  }

  /**
   * Start this service to load a playlist.
   * A "com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_LOADED" intent
   * is sent if we were able to load a playlist file. The file may be
   * expired though!
   * If we can't load the playlist, a
   * "com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" intent is sent.
   * @return intent to start this service
   */
  static Intent createLoadIntent(Context context,String filename)
  {
    // MAX_AGE is set to 0, which turns the age check off. The 24-hour default in onHandleIntent
    // applies only when the extra is absent.
    final Intent actionIntent=
      new Intent(getActionPrefix()+"action.LOAD",
                 null,
                 context,
                 Audio476119_PlaylistManager.class);
    actionIntent.putExtra
      ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",filename);
    actionIntent.putExtra
      ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);

    return actionIntent;
  }

  /**
   * Save playlist to a file. A "com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.PLAYLIST_SAVED"
   * intent is sent if the saving was successful, or an
   * "com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager.broadcast.ERROR" intent is sent if an error occurred.
   * @param filename target file; if it is null or empty, we do nothing & just send an error intent.
   */
  private void savePlaylist(Playlist p,String filename)
  {
    // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an ERROR
    // broadcast.
    if(p!=null && filename!=null && !"".equals(filename))
      {
        // This is set again here because after an expansion the status is EXPANDED, not SAVING.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means a later CANCEL or onDestroy acts on this writer.
        loader=new Playlist.PlaylistLoader(p);
        if(loader!=null)
          {
            try
              {
                loader.save(this,filename);
                // The playlist is saved
                setStatus(PlaylistStatus.SAVED);

                // notify anyone who's interested
                Intent broadcastIntent=
                  new Intent(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra
                  ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here skips the error path below.
                return;
              }
            catch(IOException ex)
              {
                ex.printStackTrace();
              }
          }
      }
    // No playlist to save or an error occurred...
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }

  /**
   * commit() writes synchronously, so getStatus in other components sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus s)
  {
    status=s;

    // Update our status in the preferences too, so that others can
    // check it.
    SharedPreferences ps=getSharedPreferences(
                                              "com.ixtavio.pro.pubgringtonesfree.Audio476119.PlaylistManager", Context.MODE_PRIVATE);
    if(ps != null)
      {
        SharedPreferences.Editor editor=ps.edit();
        if(editor != null)
          {
            editor.putString("STATUS", status.name());
            editor.commit();
          }
      }
  }

  /**
   * Get status.
   * @param cw
   * @return true if we're expanding a playlist from any activity
   */

  static boolean isExpanding(ContextWrapper cw)
  {
    return (getStatus(cw) == PlaylistStatus.EXPANDING);
  }

  /**
   * Check whether we're loading or expanding a playlist, possibly from
   * a different activity, as we record the current status in the
   * shared preferences.
   * @param cw
   * @return true if we're loading or expanding a playlist from any activity
   */

  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus s=getStatus(cw);
    return (s==PlaylistStatus.LOADING ||
            s==PlaylistStatus.EXPANDING);
  }

  /**
   * Check whether we're saving or expanding a playlist, possibly from
   * a different activity, as we record the current status in the
   * shared preferences.
   * @param cw
   * @return true if we're saving or expanding a playlist from any activity
   */
  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus s=getStatus(cw);
    return (s==PlaylistStatus.SAVING ||
            s==PlaylistStatus.EXPANDING);
  }

  /**
   * The STATUS extra is read from the status field, so callers must call setStatus first.
   */
  private void broadcastError(String filename,String playlistId)
  {
    Intent broadcastIntent=
      new Intent(getActionPrefix()+"broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra
      ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS",status.name());

    if(filename!=null)
      {
        broadcastIntent.putExtra
          ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",
           filename);
      }
    if(playlistId!=null)
      {
        broadcastIntent.putExtra
          ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID",
           playlistId);
      }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
    public void onCreate()
  {
    super.onCreate();

    broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);

  }

  @Override
    public void onDestroy()
  {
    // A busy loader is marked cancelled only when the status is not SAVING. Any running or pending
    // expander is cancelled.
    if(status!=PlaylistStatus.SAVING &&
       loader!=null && (loader.isLoading() ||
                        loader.isSaving()))
      loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if(expander!=null)
      {
        if(expander.isRunning() ||
           expander.isPending())
          expander.cancel();
      }
    super.onDestroy();
  }

  @Override
    protected void onHandleIntent(Intent intent)
  {
    if(intent!=null)
      {
        String action=intent.getAction();
        // Actions that match none of the branches are ignored.
        if((getActionPrefix()+"action.LOAD").equals(action))
          {
            setStatus(PlaylistStatus.LOADING);

            final String fname=intent.getStringExtra
              ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
            // The default is 24*60*60*1000 = 86,400,000 ms, one day.
            final long maxage=intent.getLongExtra
              ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.MAX_AGE_MILLISECS",
               24*60*60*1000);

            // A missing filename sends ERROR, not PLAYLIST_NOT_LOADED.
            if(fname==null || "".equals(fname))
              {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(fname,null);

                return;
              }
            // Load the playlist. This operation can be cancelled!
            Playlist
              p=loadPlaylist(fname,maxage);
            // Cancellation is checked before the result, so a cancelled load reports
            // CANCELLED_LOADING even if p is non-null. An expander left cancelled by an earlier
            // EXPAND in this instance also counts.
            if(cancelled || 
               (loader!=null && loader.isCancelled()) ||
               (expander!=null && expander.isCancelled()))
              {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(fname,null);
              }
            else if(p==null)
              {
                // Playlist not loaded
                Intent broadcastIntent=
                  new Intent(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra
                  ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.STATUS",status.name());
                broadcastIntent.putExtra
                  ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",fname);

                broadcastManager.sendBroadcast(broadcastIntent);
              }
            else
              {
                // notify anyone who's interested that we got a fresh playlist
                Intent broadcastIntent=
                  new Intent(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist is static, so it outlives this service instance and is what
                // getCurrentPlaylist returns.
                currentPlaylist=p;
                broadcastIntent.putExtra
                  ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME",fname);
                broadcastIntent.putExtra
                  ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID",
                   currentPlaylist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
              }
          }

        else if((getActionPrefix()+"action.EXPAND").equals(action))
          {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the last loaded or expanded playlist. If there is none, the
            // result is ERROR_EXPANDING with no playlist id.
            Playlist p=currentPlaylist;
            if(p!=null)
              {
                String playlistId=p.id;

                // All four resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all of them.
                int filesId=intent.getIntExtra
                  ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILES_RES_ID",
                   0);
                int titlesId=intent.getIntExtra
                  ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TITLES_RES_ID",
                   0);
                int descriptionsId=intent.getIntExtra
                  ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                   0);

                int trackTypesId=intent.getIntExtra
                  ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                   0);

                String fname=intent.getStringExtra
                  ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME");
                boolean saveAfterwards=false;
                // A null fname passes this test, so saveAfterwards can be true. savePlaylist then
                // rejects it with ERROR_SAVING.
                if(!"".equals(fname))
                  {
                    saveAfterwards=intent.getBooleanExtra
                      ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                  }
                // Expand the playlist with a local playlist. This operation
                // can be cancelled
                Playlist newp=null;
                // This flag is checked only before expanding. A CANCEL that arrives during
                // addTracks is caught by the isCancelled check below.
                if(cancelled)
                  {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null,p.id);
                    return;
                  }
                else if(p!=null)
                  {
                    Resources res=getResources();
                    if(res!=null)
                      {
                        expander=
                          new Playlist.PlaylistExpander(p.id,p.name);
                        if(expander!=null)
                          {
                            String[] files=res.getStringArray(filesId);
                            String[] titles=res.getStringArray(titlesId);
                            String[] descriptions=res.getStringArray(descriptionsId);
                            String[] trackTypes=res.getStringArray(trackTypesId);
                            // Copy some more top-level metadata
                            expander.description=p.description;
                            expander.imageUrl=p.imageUrl;
                            expander.author=p.author;
                            expander.category=p.category;
                            newp=
                              expander.addTracks(files,titles,descriptions,trackTypes).build();
                          }
                      }
                  }
                if(expander!=null && expander.isCancelled())
                  {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                  }
                else if(newp!=null)
                  {
                    setStatus(PlaylistStatus.EXPANDED);
                    // onPlaylistExpanded receives the expanded newp, before currentPlaylist is
                    // switched to newp.
                    if(p!=null)
                      AudioService.onPlaylistExpanded(newp);

                    // notify anyone who's interested
                    if(newp!=null)
                      {
                        Intent broadcastIntent=
                          new Intent(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist=newp;
                        broadcastIntent.putExtra
                          ("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.PLAYLIST_ID",
                           newp.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                      }
                    // Saving changes the status to SAVING, then SAVED or ERROR_SAVING, so EXPANDED
                    // does not remain the final status.
                    if(saveAfterwards)
                      savePlaylist(newp,fname);
                  }
                else // newp==null!
                  {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                  }
              }
            else
              {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null,null);
              }
          }
        else if((getActionPrefix()+"action.SAVE").equals(action))
          {
            // Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                         intent.getStringExtra("com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.FILENAME"));
          }
        else if((getActionPrefix()+"action.CANCEL").equals(action))
          {
            // do nothing
          }
      }
  }

  @Override
    public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
      {
        String action=intent.getAction();
        // CANCEL is handled here on the main thread, before queueing, so a running onHandleIntent
        // sees it at once. The intent is still passed to super and is a no-op when dequeued.
        // cancelled is an instance field, so a new service instance starts with it false.
        if((getActionPrefix()+"action.CANCEL").equals(action))
          {
            // Cancel any running load, save or expansion.
            cancelled=true;

            if(loader != null)
              loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if(expander != null)
              expander.cancel();

            // Stop the service.
            stopSelf();
          }
      }
    return(super.onStartCommand(intent,flags,startId));
  }
}
