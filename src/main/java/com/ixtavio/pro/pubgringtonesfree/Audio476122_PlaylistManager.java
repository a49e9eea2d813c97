package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtavio.pro.pubgringtonesfree.Playlist.PlaylistExpander;
import com.ixtavio.pro.pubgringtonesfree.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audio476122_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	private static final String ACTION_PREFIX =
			"com.ixtavio.pro.pubgringtonesfree.Audio476122.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the service instance. Broadcasts carry only its id, and
	 * receivers fetch the object through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * ACTION_PREFIX without its trailing dot, so the preferences file name ends in
	 * "PlaylistManager".
	 */
	private static final String SHARED_PREFERENCES_NAME  = ACTION_PREFIX.substring(0, 
			              ACTION_PREFIX.length() - 1);
	private static final String STATUS_PREFS_KEY = "STATUS";
	
	public Audio476122_PlaylistManager() {
		super("Audio476122_PlaylistManager");
	}
	
	/**
	 * Create an intent to load a playlist from the given file, regardless of
	 * the age of the file.
	 * 
	 * @param context
	 *            A Context of the application package implementing this class.
	 * @param filename
	 *            The name of the playlist file.
	 * @return An intent to be used to start the service with to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				               Audio476122_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls
        // back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
	}
	
	 /**
     * Load a playlist from a file.
     * 
     * @param filename  The playlist filename.
     * @param maxAgeMilliSecs The maximum allowed age of the playlist file in
     *        millisec. Use zero for no limit.
     * @return The loaded Playlist, or null if it could not be loaded or if the
     *         playlist file is older than the allowed maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
        	try {
        		long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                // A cancelled or failed read returns null. A failed read sets ERROR_LOADING; a
                // cancelled one leaves the status as the caller set it.
                boolean loaderStopped = loader.isCancelled() || loader.hasFailed();
                if (loaderStopped) {
                  if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                  }
                  return result;
                }
                long fetchTime = loader.timestamp;
                long age = now - fetchTime;
                // Zero or a negative limit skips the age check. With a limit of 86,400,000 and a
                // file fetched 90,000,000 ms ago, the status becomes STALE.
                if (maxAgeMilliSecs > 0) {
                   // Caller wants only those playlists that are not too old.
                   if (age < 0 || age > maxAgeMilliSecs) {
                       // The file timestamp is in the future, or too old for
                       // the caller.
                	   setStatus(PlaylistStatus.STALE);
                       return result;
                   }
                }
                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                AudioService.onPlaylistLoaded(result);
        	}
        	catch (FileNotFoundException fe) {
        		setStatus(PlaylistStatus.NOT_FOUND); 
        	}
        	catch (IOException ie) {
        		ie.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return result;
    }
	
	/**
	 * Get the playlist status last saved to shared preferences by the worker
	 * thread.
	 *
	 * @param context A Context of the application package implementing this class.
	 * @return The saved status, or UNKNOWN if no status has been saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads shared preferences rather than the status field, so any component can query it
		// without a service instance.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs  = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				                                                Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREFS_KEY)) {
				String sign = prefs.getString(STATUS_PREFS_KEY, 
						                      PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name. Only setStatus writes this key, using name(), so renaming a constant makes
				// earlier saved values unreadable.
				result = PlaylistStatus.valueOf(sign);
			}
		}
		return result;
	}
	
	/**
	 * Get the prefix used in the actions of this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Set the in-app loaded playlist static storage.
	 * 
	 * @param pl The playlist the activity has loaded or expanded.
	 */
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	/** Get the currently loaded playlist.
	 * 
	 * @return The current in-app loaded playlist object.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Check if a playlist is being expanded.
	 * 
	 * @param context A Context of the application package implementing this class.
	 * @return True if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if a playlist is being loaded or expanded.
	 * 
	 * @param context A Context of the application package implementing this class.
	 * @return True if worker thread is busy with loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if a playlist is being saved or expanded.
	 * @param context A Context of the application package implementing this class.
	 * @return True if worker thread is busy with saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
        // Cancel playlist loading when the service is destroyed, unless saving.
    	boolean isActive = status != PlaylistStatus.SAVING && loader != null &&
    		(loader.isLoading() || loader.isSaving());
    	                                        
        if (isActive) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }
	  
	/**
	 * IntentService runs this on one worker thread, handling intents one at a time in arrival
	 * order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, one day, which fits in an int.
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								            24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					// Try to load a recent enough playlist file.
				    final Playlist result = loadPlaylist(filename, maxAgeMillis);
				    // If a cancel arrived during loading, the result is discarded and
				    // CANCELLED_LOADING is reported instead.
				    if (!cancelled &&
				    	(loader == null || !loader.isCancelled()) &&
				    	(expander == null || !expander.isCancelled())
				    	) {
				    	if (result != null) {
						    final Playlist playlist = result;
						    if (playlist != null) {
						    	// The playlist itself is kept in static storage;
						    	// the broadcast carries only its id.
							    Intent broadcast = new Intent();
							    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							    // Stored before sending so receivers calling getLoadedPlaylist see
							    // this playlist.
							    loadedPlaylist = playlist;
							    broadcast.putExtra(EXTRA_FILENAME, filename);
							    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    broadcaster.sendBroadcast(broadcast);
						    }
				    	} else {
						    final String file = filename;
						    Intent broadcast = new Intent();
						    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						    // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						    // ERROR_LOADING.
						    broadcast.putExtra(EXTRA_STATUS, status.name());
						    broadcast.putExtra(EXTRA_FILENAME, file);
						    broadcaster.sendBroadcast(broadcast);
					    }
				    } else {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
				    }
				    
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist held in static storage, so a load or setLoadedPlaylist must
				// come first.
				Playlist pl = loadedPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = pl.id;
				// Callers must pass all four array ids. A missing extra yields 0, and
				// getStringArray(0) throws Resources.NotFoundException.
				int filesResId = 
				   intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = 
				   intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = 
				   intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = 
				   intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
 				// A null filename passes this check, and savePlaylist then rejects it with
 				// ERROR_SAVING.
 				boolean saveAfter = !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
 				Playlist result = null;
				// Set by a CANCEL in onStartCommand. Once it is set on this instance, every later
				// expansion is skipped.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError(null, pl.id);
				    return;
			    }
				else if (pl != null) {
				   Resources resources = getResources();	   
				   if (resources != null) {
				       expander = new PlaylistExpander(pl.id, pl.name);
					   if (expander != null) {
						   String[] files = resources.getStringArray(filesResId);
						   String[] titles = resources.getStringArray(titlesResId);
						   String[] descriptions = resources.getStringArray(descResId);
						   String[] trackTypes =resources.getStringArray(typesResId);
						   expander.author = pl.author;
						   expander.category = pl.category;
						   expander.description = pl.description;
						   expander.imageUrl = pl.imageUrl;
						   
				           result =
				           expander.addTracks(files, titles, descriptions, trackTypes).build();
					   }
				   }
				}
				
				// Checked before result, so a cancelled expansion is reported as cancelled even if
				// build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					// broadcast task cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError(null, id);
				}
				else if (result != null) {
				    setStatus(PlaylistStatus.EXPANDED);
				    AudioService.onPlaylistExpanded(result);
				    if (result != null) {
				    	// The playlist itself is kept in static storage;
				    	// the broadcast carries only its id.
					    Intent broadcast = new Intent();
					    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					    // Replaces the static playlist with the expanded one before receivers are
					    // told.
					    loadedPlaylist = result;
					    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
					    broadcaster.sendBroadcast(broadcast);
				    }
				    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
				    // then SAVED or ERROR_SAVING.
				    if (saveAfter) {
				    	savePlaylist(result, filename);
				    }
				} else {
					// broadcast an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, id); 
				}
				
			} else if (ACTION_SAVE.equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in static storage; the intent supplies only the filename.
				Playlist pl = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			  // Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		  cancelled = true;
		  if (loader != null) {
			  loader.state = PlaylistLoader.LoaderState.CANCELLED;
		  }
		  if (expander != null) {
			  expander.cancel();
		  }
		  stopSelf();
		}
		// Queues the intent for onHandleIntent; a CANCEL intent arrives there too and is ignored.
		return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise it reports ERROR_SAVING and
	 * writes nothing.
	 */
	private void savePlaylist(Playlist pl, String filename) {
 		boolean illegal = 
 	    	(pl == null || filename == null || "".equals(filename));
        if (illegal) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field; onDestroy does not cancel it while the status is
		// SAVING.
		loader = new PlaylistLoader(pl);
		if (loader == null) {
		    return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
		    Intent broadcast = new Intent();
		    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		    broadcast.putExtra(EXTRA_FILENAME, filename);
		    broadcaster.sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
	/**
	 * Save the current playlist status to shared preferences storage.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because the broadcasts read it. commit writes synchronously, so
		// getStatus sees the new value once this returns.
		status = newStatus;
		SharedPreferences prefs  =  
	            getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(STATUS_PREFS_KEY, newStatus.name());
	        	editor.commit();
	        }
	    }
	}

	/**
	 * EXTRA_STATUS is read from the status field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
           broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
           broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
	}
    
}
