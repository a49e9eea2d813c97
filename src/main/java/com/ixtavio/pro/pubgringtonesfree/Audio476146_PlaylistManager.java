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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio476146_PlaylistManager extends IntentService {
	/**
	* The PlaylistManager service action prefix.
	* 
	* Used as a prefix for the actions handled and broadcast by the service.
	* 
	* @see #getActionPrefix()
	*/
	private static final String ACTION_PREFIX = "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager.";
	
	/**
	 * Name of the SharedPreferences file used for storing the current status.
	 */
	private static final String PREFS_NAME = "com.ixtavio.pro.pubgringtonesfree.Audio476146.PlaylistManager";
	
	/**
	 * Extra keys use their own prefix, which lacks the Audio476146 segment of ACTION_PREFIX. Build
	 * keys only from these constants, or the getter returns its default without notice.
	 */
	private static final String EXTRA_PREFIX = "com.ixtavio.pro.pubgringtonesfree.PlaylistManager.extra.";
	
	/**
	 * onHandleIntent matches these by exact string equality. An intent with any other action is
	 * ignored, with no broadcast and no status change.
	 */
	private static final class Action {
		/**
		 * Action to load the playlist.
		 * 
		 * @see #buildLoadIntent(Context, String)
		 */
		static final String LOAD = ACTION_PREFIX + "action.LOAD";
		
		/**
		 * Action to expand the loaded playlist.
		 */
		static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
		
		/**
		 * Action to save the currently loaded playlist.
		 */
		static final String SAVE = ACTION_PREFIX + "action.SAVE";
		
		/**
		 * Action to cancel loading or expanding the playlist.
		 */
		static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	}
	
	/**
	 * All of these are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this process get them.
	 */
	private static final class Broadcast {
		/**
		 * Action broadcasted when the playlist has been successfully loaded.
		 * 
		 * Extras:
		 *	- FILENAME: the path of the loaded playlist file.
		 * 	- PLAYLIST_ID: the id string of the loaded playlist.
		 */
		static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		
		/**
		 * Action broadcasted when the playlist has <i>not</i> been loaded:
		 * the playlist file was not found, was stale or could not be read.
		 * 
		 * Extras:
		 * 	- FILENAME: the path of the playlist file.
		 *  - STATUS: the final status of the PlaylistManager implementation
		 */
		static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		
		/**
		 * Action broadcasted when the playlist has been successfully saved.
		 * 
		 * Extras:
		 * 	- FILENAME: the path of the saved playlist file.
		 */
		static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		
		/**
		 * Action broadcasted when the playlist has been successfully expanded.
		 * 
		 * Extras:
		 * 	- PLAYLIST_ID: the id string of the expanded playlist.
		 */
		static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		
		/**
		 * Action broadcasted when loading, expanding or saving the playlist
		 * has failed or has been cancelled.
		 * 
		 * Extras:
		 * 	- FILENAME: the path of the playlist file, if known
		 * 	- PLAYLIST_ID: the id string of the playlist, if known
		 * 	- STATUS: the final status of the PlaylistManager implementation
		 */
		static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	}
	
	private static final class Extra {
		/**
		 * Maximum age of the playlist file, expressed in number of milliseconds.
		 * 
		 * If this value is greater than 0 and the file is older than it (or its time
		 * lies in the future), the file is considered stale and is not loaded.
		 * Defaults to one day.
		 */
		static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		
		/**
		 * Playlist file to be loaded or saved; also sent with the broadcasts.
		 */
		static final String FILENAME = EXTRA_PREFIX + "FILENAME";
		
		/**
		 * Id of the string-array resource holding the files of the playlist tracks.
		 * <br/>
		 * Used with the EXPAND action.
		 */
		static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		
		/**
		 * Id of the string-array resource holding the titles of the playlist tracks.
		 * <br/>
		 * Used with the EXPAND action.
		 */
		static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		
		/**
		 * Id of the string-array resource holding the descriptions of the playlist tracks.
		 * <br/>
		 * Used with the EXPAND action.
		 */
		static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		
		/**
		 * Id of the string-array resource holding the track types of the playlist tracks.
		 * <br/>
		 * Used with the EXPAND action.
		 */
		static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		
		/**
		 * If true, the expanded playlist is saved to the file given by FILENAME.
		 * <p/>
		 * Used with the EXPAND action.
		 */
		static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		
		/**
		 * Status of the PlaylistManager, sent with the ERROR and PLAYLIST_NOT_LOADED broadcasts.
		 * 
		 * @see PlaylistStatus
		 */
		static final String STATUS = EXTRA_PREFIX + "STATUS";
		
		/**
		 * Id string of the playlist, sent with PLAYLIST_LOADED, PLAYLIST_EXPANDED and, when known,
		 * ERROR.
		 */
		static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	}
    
    /**
     * Volatile because onStartCommand and onDestroy read or change this state on the main thread
     * while onHandleIntent runs on the worker thread. setStatus also persists status, so the
     * static getters can read it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for every intent this
     * instance handles afterwards.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a service instance. EXPAND and SAVE work on it, so a successful LOAD
     * or a call to setLoadedPlaylist must come first.
     */
    private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;
    
    public Audio476146_PlaylistManager() {
        super("Audio476146_PlaylistManager");
    }
    
    /**
     * Builds the Intent for the LOAD action.
     * 
     * @param context The context to be used in the Intent constructor
     * @param filename The filename to be loaded
     * @return The built Intent
     */
    static Intent buildLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Action.LOAD, null, context, Audio476146_PlaylistManager.class);
    	intent.putExtra(Audio476146_PlaylistManager.Extra.FILENAME, filename);
    	// 0 turns off the staleness check; without this extra, onHandleIntent would fall back to
    	// one day.
    	intent.putExtra(Audio476146_PlaylistManager.Extra.MAX_AGE_MILLISECS, 0L);//never treat the file as stale
    	return intent;
    }
    
    /**
     * Loads a playlist from a file.
     * 
     * @param fileName The playlist file
     * @param maxFileAge Maximum age of the file in milliseconds, or 0 for no limit
     * @return The loaded playlist, or null if it is stale or an error occurs
     */
    private Playlist loadPlaylist(String fileName, long maxFileAge) {
    	Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
				// Time is taken before loading, so the load itself does not add to the file's age.
				long currentTime = System.currentTimeMillis();
    			loader.load(this, fileName);
    			
    			// Cancellation leaves the status at LOADING as set by the caller, which turns it
    			// into CANCELLED_LOADING; failure without an exception sets ERROR_LOADING.
    			if (loader.isCancelled() || loader.hasFailed()) {
    				//error loading or CANCELLED
    				if (loader.hasFailed())
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				return playlist;
    			}
    			
    			// Example: maxFileAge 86,400,000 (one day) and a file last modified 25 hours
    			// earlier give fileAge 90,000,000, which is stale. A modification time in the
    			// future gives a negative age and is stale too.
    			long fileAge = currentTime - loader.timestamp;
    			if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge)) {
    				//stale playlist file
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			
    			playlist = loader.toPlaylist(this);
    			
    			setStatus(PlaylistStatus.FRESH);
    			
    			// AudioService learns of the playlist before the caller broadcasts
    			// PLAYLIST_LOADED.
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
     * Reads the persisted status, so it works from any ContextWrapper even when the service is not
     * running. Returns UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException if
     * the stored name no longer matches a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		if (sharedPreferences.contains("STATUS")) {
    			String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			s = PlaylistStatus.valueOf(status);
    		}
    	}
    	return s;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static void setLoadedPlaylist(Playlist p) {
    	loadedPlaylist = p;
    }
    
    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
     * ERROR broadcast. Only success returns early.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
    			loader.save(this, fileName);
    			
    			setStatus(PlaylistStatus.SAVED);
    			
    			//broadcast that the playlist has been saved
    			Intent intent = new Intent();
    			intent.setAction(Broadcast.PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(Extra.FILENAME, fileName);
    			
    			broadcaster.sendBroadcast(intent);
    			
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
    }
    
    /**
     * commit() writes synchronously, so getStatus sees the new value before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor e = sharedPreferences.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
    }

    /**
     * STATUS comes from the current field, so callers set the final status before calling this.
     */
    private void broadcastError(String loadedPlaylistFileName, String loadedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        
        if (loadedPlaylistFileName != null) {
        	intent.putExtra(Extra.FILENAME, loadedPlaylistFileName);
        }
        if (loadedPlaylistId != null) {
        	intent.putExtra(Extra.PLAYLIST_ID, loadedPlaylistId);
        }
        
        broadcaster.sendBroadcast(intent);
	}
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled; every broadcast goes through this instance.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // While SAVING, the loader is not marked cancelled. The expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isLoading() || loader.isSaving()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}

    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
        
        super.onDestroy();
    }

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order. CANCEL is
	 * acted on earlier, in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (Action.LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String loadedPlaylistFileName = intent.getStringExtra(Extra.FILENAME);
            	// Default is one day: 1 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int
            	// before widening to long.
            	long maxFileAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
            	
            	if (loadedPlaylistFileName != null && !"".equals(loadedPlaylistFileName)) {
            		Playlist playlist = loadPlaylist(loadedPlaylistFileName, maxFileAge);
                	// The expander may be left over from an earlier EXPAND in this instance; if it
                	// was cancelled, this load also becomes CANCELLED_LOADING.
                	if (cancelled || (loader != null && loader.isCancelled())
                			|| (expander != null && expander.isCancelled())
                	) {
                		//loading has been cancelled
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(loadedPlaylistFileName, null);
            		} else if (playlist != null) {
                    	if (playlist != null) {
                    		//broadcast the loaded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist changes only on success; a failed load keeps the
                            // previous playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(Extra.FILENAME, loadedPlaylistFileName);
                            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                            
                            broadcaster.sendBroadcast(broadcastIntent);
                    	}
                    } else {
                    	//the file was missing, stale or could not be read
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(Extra.STATUS, status.name());
                        broadcastIntent.putExtra(Extra.FILENAME, loadedPlaylistFileName);
                        
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
            	} else {
            		// Reached for a null or empty FILENAME.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(loadedPlaylistFileName, null);
            	}
            } else if (Action.EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Read once, so later changes to the static field do not affect this expansion.
            	Playlist playlistToExpand = loadedPlaylist;
            	if (playlistToExpand != null) {
	            	String loadedPlaylistId = playlistToExpand.id;
	            	
	        		// 0 is never a valid resource id, so getStringArray below throws
	        		// Resources.NotFoundException unless all four ids are supplied.
	        		int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
	        		String fileName = intent.getStringExtra(Extra.FILENAME);
	        		boolean saveFile = false;
	        		// A missing FILENAME is null and passes this check, so saving may be requested
	        		// with null. savePlaylist then reports ERROR_SAVING.
	        		if (!"".equals(fileName)) {
	        			saveFile = intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
	        		}
	        		
	        		Playlist playlist = null;
	        		// Cancellation is checked here only before expanding. After that it shows
	        		// through the expander's own state at the next check.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistToExpand.id);
	    				return;
	        		} else if (playlistToExpand != null) {

        				final Resources resources = getResources();
        				if (resources != null) {
        					
    	    				expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
    	    				if (expander != null) {
            	        		final String[] drillLinks = resources.getStringArray(filesResId);
            	    			final String[] drillTitles = resources.getStringArray(titlesResId);
            	    			final String[] categoryTitles = resources.getStringArray(descriptionsResId);
            	    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
            	
            					expander.description = playlistToExpand.description;
            					expander.imageUrl = playlistToExpand.imageUrl;
            					expander.author = playlistToExpand.author;
            					expander.category = playlistToExpand.category;
            	    				
            	    			playlist = expander.addTracks(drillLinks, drillTitles, categoryTitles, trackTypes)
            	    									.build();
    	    				}
        				}
	        		}

	        		if ((expander != null && expander.isCancelled())) { 
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, loadedPlaylistId);
	        		} else if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService receives the expanded playlist;
	        			// loadedPlaylist is replaced by the expanded one just below.
	        			AudioService.onPlaylistExpanded(playlist);
	        			
                    	if (playlist != null) {
                    		//broadcast the expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                            
                            broadcaster.sendBroadcast(broadcastIntent);
                    	}

	        			//saving
	        			if (saveFile) {
	        				// Status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
	        				// savePlaylist sends its own broadcast.
	        				savePlaylist(playlist, fileName);
	            			return;	
	        			}
	        		} else { //error expanding
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, loadedPlaylistId);
	        		}
            	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
            	}
        	} else if (Action.SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		
        		String loadedPlaylistFileName = intent.getStringExtra(Extra.FILENAME);
            	// Saves the static loadedPlaylist; if nothing was loaded this ends in
            	// ERROR_SAVING.
            	savePlaylist(loadedPlaylist, loadedPlaylistFileName);
        	} else if (Action.CANCEL.equals(action)) {
	        	//cancelling is handled in onStartCommand()
	
        	}
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Action.CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread, so this takes effect while
				// onHandleIntent is still busy. Queued behind the running task, CANCEL would
				// arrive only after it finished.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  			}

	    		if (expander != null) {
	    			expander.cancel();
	    		}
				
		        // The onDestroy that follows cancels any loader or expander still pending or
		        // running.
		        stopSelf();
			}
		}
		// The CANCEL intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


}
