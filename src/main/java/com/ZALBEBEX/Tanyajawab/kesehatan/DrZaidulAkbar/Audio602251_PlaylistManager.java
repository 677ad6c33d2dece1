/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * mStatus and in a SharedPreferences file, so the static isLoading, isExpanding and isSaving
 * checks can read it without an instance. A loaded or expanded playlist is kept in the static
 * mLoadedPlaylist, and later EXPAND and SAVE requests work on that, so a LOAD has to succeed
 * first. Results go out as LocalBroadcastManager intents whose actions start with getActionPrefix,
 * while a CANCEL intent is acted on in onStartCommand as soon as it arrives.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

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
 * IntentService for loading, expanding and saving playlists.
 */
public class Audio602251_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives a service instance: an IntentService stops itself once its
	 * queue is empty, and a later EXPAND or SAVE on a new instance reads it back through
	 * getSharedPlaylist.
	 */
	private static Playlist mLoadedPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread cancels these while onHandleIntent is
	 * using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile boolean mCancelled;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field for the STATUS extra,
	 * so setStatus must run before those broadcasts are sent.
	 */
	private volatile PlaylistStatus mStatus;
	private LocalBroadcastManager mBroadcaster;
	
	
	public Audio602251_PlaylistManager() {		
		super("Audio602251_PlaylistManager");
		mStatus = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix()
	{
		// Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
		// "broadcast.ERROR", and receivers must match the whole string.
		return "com.example.healthqa.Audio602251.PlaylistManager.";
	}
		
	
	/**
	 * Builds an explicit intent for this service. Its MAX_AGE of 0 turns off the age check in
	 * loadPlaylist, because that check only runs for a positive limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				getActionPrefix() + "action.LOAD",
				null, context, 
				Audio602251_PlaylistManager.class);
		loadIntent.putExtra(
				"com.example.healthqa.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra(
				"com.example.healthqa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	static Playlist getSharedPlaylist() {
		return mLoadedPlaylist;
	}

	/**
	 * Returns null on cancellation, failure, stale data, a missing file or an I/O error. It sets a
	 * status only for the last three, so cancellation and failure leave the caller's LOADING in
	 * place. On success it sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long oldestExceptionMillisecs) {
		Playlist playlist = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader == null) {
			return playlist;
		}
		try {
			// The time is taken before the load, so a slow load does not add to the measured age.
			long nowMillisecs = System.currentTimeMillis();
			mLoader.load(this, filename);
			if (mLoader.isCancelled() || mLoader.hasFailed()) {
				// Loading was cancelled or failed
				return playlist;
			}
			// Reject data older than the requested maximum age
			long ageMillisecs = nowMillisecs - mLoader.timestamp;
			// With a 86400000 ms limit and a timestamp 90000000 ms old, the age is over the limit
			// and the result is STALE. A negative age, meaning a timestamp in the future, is also
			// STALE.
			if ((oldestExceptionMillisecs > 0) && 
					((ageMillisecs < 0) || (ageMillisecs > oldestExceptionMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = mLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
		return playlist;
	}
	
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so an expansion reports
	 * true from both.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The preferences copy is what the static readers see, since they have no instance to read
	 * mStatus from.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		putStatus("STATUS", mStatus);
	}
	
	/* package */ static void setSharedPlaylist(Playlist playlist) {
		mLoadedPlaylist = playlist;
	}
	
	/* package */ static PlaylistStatus readStatus(ContextWrapper context) {
		// If the file has no STATUS key, the result is UNKNOWN. A stored string that names no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = 
			context.getSharedPreferences("com.example.Tanyajawab.kesehatan.Audio602251.PlaylistManager", 0);
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = 
			getSharedPreferences("com.example.Tanyajawab.kesehatan.Audio602251.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader and saved, which ends in SAVED with PLAYLIST_SAVED or in
	 * ERROR_SAVING with ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader alone, so a save already under
		// way is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		mLoader = new Playlist.PlaylistLoader(playlist);
		if (mLoader == null) {
			return;
		}

		try {
			mLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;			
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.example.healthqa.PlaylistManager.extra.FILENAME", filename);
		mBroadcaster.sendBroadcast(intent);
	}
	
	/**
	 * A null filename or playlistId simply leaves that extra out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.example.healthqa.PlaylistManager.extra.STATUS", mStatus.name());
		if (filename != null) {
			intent.putExtra(
					"com.example.healthqa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.example.healthqa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		mBroadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onStartCommand or onHandleIntent, so the broadcast helpers can
		// rely on this being set.
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Outside a save, a running or pending load is stopped by setting its state to CANCELLED
		// directly.
		if ((mStatus != PlaylistStatus.SAVING) &&
				(mLoader != null) && (mLoader.isRunning() || mLoader.isPending())) {
			mLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if ((mExpander != null) && (mExpander.isRunning() || mExpander.isPending())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
        	return;
        }
        
        Playlist playlist = null;
        
        String action = workIntent.getAction();
        
        if (
        		(getActionPrefix() + "action.LOAD").equals(action)) {
        	// LOADING is set first, so isLoading reports true while the file is being read.
        	setStatus(PlaylistStatus.LOADING);
        	String filename = 
        		workIntent.getStringExtra(
        				"com.example.healthqa.PlaylistManager.extra.FILENAME");
        	// If the extra is missing, the limit defaults to 86400000 ms (24 hours).
        	// createLoadIntent always sends 0, which turns the check off.
        	long oldestDataMillisecs = 
        		workIntent.getLongExtra(
        				"com.example.healthqa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        				86400000L);
        	if ((filename == null) || ("".equals(filename))) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
        	}
        	playlist = loadPlaylist(filename, oldestDataMillisecs);
        	// Cancellation is checked before the null result, so a cancelled load is reported as
        	// CANCELLED_LOADING on ERROR and not as PLAYLIST_NOT_LOADED.
        	if (mCancelled || 
        			(mLoader != null && mLoader.isCancelled()) || 
        			(mExpander != null && mExpander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;        		
            } else if (playlist == null) {
            	// The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
            	// LOADING when the loader failed without throwing.
            	Intent intent = new Intent();
            	intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.putExtra(
            			"com.example.healthqa.PlaylistManager.extra.STATUS", mStatus.name());
            	intent.putExtra(
            			"com.example.healthqa.PlaylistManager.extra.FILENAME", filename);
				mBroadcaster.sendBroadcast(intent);
            } else {
            	if (playlist != null) {
	            	Intent intent = new Intent();
	            	intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
	            	intent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// The shared playlist is replaced before the broadcast, so receivers that call
	            	// getSharedPlaylist get the new one.
	            	setSharedPlaylist(playlist);
	            	intent.putExtra(
	            			"com.example.healthqa.PlaylistManager.extra.FILENAME", filename);
	            	intent.putExtra(
	            			"com.example.healthqa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					mBroadcaster.sendBroadcast(intent);
            	}
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist loadedPlaylist = getSharedPlaylist();
        	if (loadedPlaylist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
        	}
        	String loadedPlaylistId = loadedPlaylist.id;
        	// All four array ids default to 0, so callers must supply each one for getStringArray
        	// to find an array.
        	int filesResId = 
        		workIntent.getIntExtra(
        				"com.example.healthqa.PlaylistManager.extra.FILES_RES_ID", 0);
        	int titlesResId = 
        		workIntent.getIntExtra(
        				"com.example.healthqa.PlaylistManager.extra.TITLES_RES_ID", 0);
        	int descriptionsResId = 
        		workIntent.getIntExtra(
        				"com.example.healthqa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        	int trackTypesResId = 
        		workIntent.getIntExtra(
        				"com.example.healthqa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	String filename = 
        		workIntent.getStringExtra(
        				"com.example.healthqa.PlaylistManager.extra.FILENAME");
        	// This is true only when the extra is set and the filename is not "". A null filename
        	// still passes, and savePlaylist then reports ERROR_SAVING.
        	boolean saveAfterExpanding = 
        		(!"".equals(filename) && 
        				workIntent.getBooleanExtra(
        						"com.example.healthqa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        	
        	if (mCancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
        	} else if (loadedPlaylist != null) { 
        		Resources resources = this.getResources();
        		if (resources != null) {
        			// The expander starts from the loaded playlist's id, title, author,
        			// description and artwork. The four resource arrays are then passed to
        			// addTracks in files, titles, descriptions, track-types order.
        			mExpander = new Playlist.PlaylistExpander(
        					loadedPlaylist.id, loadedPlaylist.title);
        			if (mExpander != null) {
        				String[] files = resources.getStringArray(filesResId);
                		String[] titles = resources.getStringArray(titlesResId);
                		String[] descriptions = resources.getStringArray(descriptionsResId);
                		String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                		mExpander.title = loadedPlaylist.title;
                		mExpander.author = loadedPlaylist.author;
                		mExpander.description = loadedPlaylist.description;
                		mExpander.artwork = loadedPlaylist.artwork;
                		playlist = mExpander.addTracks(files, titles, descriptions, trackTypeNames).build();
        			}
        		}
        	}

        	if ((mExpander != null) && mExpander.isCancelled()) {
        		// Expansion was cancelled
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
				return;
        	} else if (playlist != null) {
        		// Expansion was successful
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is given the playlist from before expansion, while the shared
        		// playlist becomes the expanded one.
        		AudioService.onPlaylistExpanded(loadedPlaylist);
            	if (playlist != null) {
	            	Intent intent = new Intent();
	            	intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
	            	intent.addCategory(Intent.CATEGORY_DEFAULT);
	            	setSharedPlaylist(playlist);
	            	intent.putExtra(
	            			"com.example.healthqa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					mBroadcaster.sendBroadcast(intent);
            	}
	    		// When saving follows, the final status is SAVED or ERROR_SAVING instead of
	    		// EXPANDED.
	    		if (saveAfterExpanding) {
	    			savePlaylist(playlist, filename);
	    			return;
	    		}
        	} else {
        		// Expansion failed
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, loadedPlaylistId);
            	return;
        	}
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// This saves whatever the last load or expansion shared. If nothing has been shared
        	// yet, the playlist is null and the result is ERROR_SAVING.
        	savePlaylist(getSharedPlaylist(), 
        			workIntent.getStringExtra(
        					"com.example.healthqa.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        	// Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion already in progress. mCancelled is only ever set true, so any later LOAD or
        // EXPAND on this instance also reports cancellation.
        if ((startIntent != null) && 
        		(getActionPrefix() + "action.CANCEL").equals(startIntent.getAction())) {
        	mCancelled = true;
        	if (mLoader != null) {
        		mLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        	}
        	if (mExpander != null) {
        		mExpander.cancel();
        	}
            stopSelf();        	
        }
        // super still queues the CANCEL intent, but onHandleIntent does nothing with it.
        return super.onStartCommand(startIntent, flags, startId);
    }
    
}
