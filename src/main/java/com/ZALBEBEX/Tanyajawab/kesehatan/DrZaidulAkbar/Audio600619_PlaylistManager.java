package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.PlaylistExpander;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.PlaylistLoader;
import com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Playlist.PlaylistLoader.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Starts and manages an Intent Service responsible for "living"
 * Playlist-related activity such as Playlist loading, expansion
 * (generating and loading an "expanded" Playlist from an existing Playlist)
 * and Playlist saving.
 */
public class Audio600619_PlaylistManager extends IntentService 
{
	/**
	 * Every action string below starts with this prefix, and getActionPrefix returns it so other
	 * components can recognise this service's actions.
	 */
	private static final String PREFIX_ACTION =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.";
	/**
	 * Name of the private preferences file holding the last status. Static readers such as
	 * readStatus, isLoading and isSaving see the status only through this file, not through the
	 * field.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES =
			"com.example.healthqa.Audio600619.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD_PLAYLIST =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PROCESSING =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.action.CANCEL";

	/**
	 * These results go out through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED_BROADCAST =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED_BROADCAST =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_BROADCAST =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600619.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the action strings. Senders and receivers must use
	 * these exact constants.
	 */
	private static final String EXTRA_FILENAME =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Default maximum age of a loaded Playlist (one day) */
	private static final long PLAYLIST_EXPIRATION_INTERVAL = 86400000L;

	/** "Live" instance of the current Playlist */
	private static Playlist		currentPlaylist;
	
	/** Reference to local instancer of a PlaylistLoader used to load a Playlist */
	private volatile PlaylistLoader		loader;
	
	/** Reference to local instancer of a PlaylistExpander used to expand (generate and load)
	 * a new Playlist from an existing Playlist and a set of Playlist data files */
	private volatile PlaylistExpander	expander;
	
	/** Current status of the playlist being loaded, expanded or saved */
	private volatile PlaylistStatus		status;
	
	/** Convenience flag to indicate that Playlist processing has been cancelled */
	private volatile boolean			cancelled;
	/**
	 * Set in onCreate. Every result broadcast goes through it.
	 */
	private LocalBroadcastManager		broadcastManager;
	
	/** Constructor */
	public Audio600619_PlaylistManager() 
	{
		// IntentService handles queued intents one at a time on a single worker thread with this
		// name.
		super("Audio600619_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an Intent to load a Playlist saved in a file with name {@code filename}
	 * 
	 * @param ctxt			Current application context
	 * @param filename		Name of Playlist file to load
	 * @return				A properly configured Intent to load the Playlist
	 */
	static Intent createLoadIntent(Context ctxt, String filename)
	{
		// A max age of 0 turns off the expiry check in loadPlaylist. An intent without this extra
		// gets the one-day default instead.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
				null, ctxt, Audio600619_PlaylistManager.class);
		intent.putExtra(
				EXTRA_FILENAME, filename);
		intent.putExtra(					// the Playlist never expires
				EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
		
	/**
	 * Loads from local storage an existing Playlist saved with a filename {@code filename}
	 * 
	 * @param filename							Name of the file where the Playlist is saved
	 * @param maxAgeInMs						Maximum age of the Playlist; anything older is considered
	 * 											invalid
	 * @return									The locally saved Playlist or NULL if loading failed
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMs)
	{
		// load the playlist
		Playlist playlist = null;
		// Kept in the field so that onStartCommand and onDestroy can cancel a load in progress.
		if (null == (loader = new PlaylistLoader()) )
			return playlist;
		try
		{
			// The time is taken before the load starts. For example, a file stamped 90,000,000 ms
			// earlier is STALE under the 86,400,000 ms default.
			long referenceTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// check if the playlist is too old
				long timeDifference = referenceTime - loader.timestamp;
				// A maxAgeInMs of 0 or less skips the age check. A timestamp in the future gives a
				// negative difference and also counts as stale.
				if ( (maxAgeInMs > 0) &&(timeDifference < 0L || timeDifference > maxAgeInMs))
				{
					// the locally stored playlist expired; update status
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				else
				{
					// the playlist exists and is new enough; return it
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent sets currentPlaylist and
					// sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException fnf)
		{
			// This catch must stay before the IOException one, because FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Retrieves current status of the Playlist loading/expanding/saving operation
	 * 
	 * @param ctxt			An instance of the current application's Context
	 * @return				The current Playlist status (one of the defined {@code PlaylistStatus}
	 * 						enum values)
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt)
	{
		// Returns UNKNOWN when no status has been written yet. Stored strings come from
		// writeStatus as enum names, and valueOf throws IllegalArgumentException for any other
		// string.
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY))
		{
			curStatus = PlaylistStatus.valueOf(prefs.getString(
						PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return curStatus;
	}
	
	/**
	 * @return The prefix used for the actions of {@code Audio600619_PlaylistManager}
	 */
	public static String getActionPrefix()
	{
		return PREFIX_ACTION;
	}
	
	/**
	 * Sets the supplied playlist as the current active, "live" one
	 * 
	 * @param playlist	The new "live" playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Persists locally a playlist into a file with name {@code filename}
	 * 
	 * @param playlistToPersist		The Playlist to be persisted
	 * @param filename				Name of the file where the Playlist is stored
	 */
	private void savePlaylist(Playlist playlistToPersist, String filename)
	{
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
		// without touching storage.
		if (playlistToPersist == null || filename == null ||
				"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /*playlistId*/);
		}
		else
		{
			// SAVING is set before the loader is replaced, so onDestroy will not cancel this
			// loader while it writes.
			setStatus(PlaylistStatus.SAVING);
			if (null == (loader = new PlaylistLoader(playlistToPersist)))
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);	// notify clients the Playlist was saved
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null /*playlistId*/);
			}
		}
	}
	
	/**
	 * Keeps the in-memory status and the persisted status the same. Status broadcasts read the
	 * field; the static queries read the file.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		writeStatus(PLAYLIST_STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    private void writeStatus(String key, PlaylistStatus value)
    {
    	SharedPreferences prefs =
    			getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
    	if (prefs != null)
    	{
	    	SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null)
		    {
	    		editor.putString(key, value.name());
	    		// commit writes synchronously, so the new status is stored before the following
	    		// broadcast is sent.
	    		editor.commit();
	    	}
    	}
    } 
    
    /**
     * The extra carries the current status name, so receivers can tell which operation failed.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
					EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
    }
	
	/** Getter for the currently active playlist
	 * @return		The currentPlaylist or NULL if no playlist is loaded
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio600619_PlaylistManager.currentPlaylist;
	}
	
	/** Determines whether the Playlist Manager is expanding an existing Playlist
	 * @param context		The application's current Context
	 * @return				True if the Playlist manager is currently expanding an (existing)
	 * 						Playlist into a new one, False otherwise
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/** Determines whether a Playlist is currently being loaded or 
	 * expanded by the Playlist manager
	 * @param context		The application's current Context
	 * @return				True if the Playlist manager is currently either expanding a Playlist or 
	 * 						loading one from local storage, False otherwise
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		// Expanding builds a new Playlist, so it counts as loading.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/** Determines whether a Playlist is currently being saved or expanded by the Playlist manager
	 * @param context		The application's current Context
	 * @return				True if the Playlist manager is currently either saving a Playlist or 
	 * 						expanding one, False otherwise
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		// Expanding can end with a save, so it also counts as saving.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is allowed to finish. A running or pending expansion is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// cancel a running loading/expanding operation, unless a save is in progress
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending()))
		{
			// Loading is cancelled by setting the loader's state directly.
			loader.state = StoreState.CANCELLED;
		}
		if (expander != null && 
				(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	// Handles and dispatches incoming Intents to start various Playlist-related operations
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// load playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The limit is one day when the intent carries no max-age extra.
				final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
																PLAYLIST_EXPIRATION_INTERVAL);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist tempPlaylist = loadPlaylist(filename, maxAgeInMs);
					
					// Cancellation takes precedence: the result is CANCELLED_LOADING even when a
					// playlist was loaded.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null /*playlistId*/);
						return;
					}
					else
					{
						if (tempPlaylist != null)
						{
							// inform listeners that they can now "get" the newly
							// loaded playlist by retrieving it through getCurrentPlaylist()
							if (tempPlaylist != null)
							{
								Intent intentLoadPlaylist = new Intent();
								intentLoadPlaylist.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
								intentLoadPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is assigned before the broadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								Audio600619_PlaylistManager.currentPlaylist = tempPlaylist;
								intentLoadPlaylist.putExtra(
										EXTRA_FILENAME, filename);
								intentLoadPlaylist.putExtra(EXTRA_PLAYLIST_ID,
				    							tempPlaylist.id);
								broadcastManager.sendBroadcast(intentLoadPlaylist);
							}
							return;
						}
						else
						{
							// The status extra is STALE, NOT_FOUND or ERROR_LOADING. It is still
							// LOADING when the loader reported failure or cancellation without
							// throwing.
							Intent intentLoadPlaylist = new Intent();
							intentLoadPlaylist.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
							intentLoadPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
							intentLoadPlaylist.putExtra(
									EXTRA_STATUS, status.name());
							intentLoadPlaylist.putExtra(
									EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentLoadPlaylist);
							return;
						}
					}
				}
				else
				{
					// A missing or empty filename fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null /*playlistId*/);
					return;
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// regenerate / expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0, titlesResId = 0,
						descResId = 0, trackTypesResId = 0;
				String filename = null;
				final Playlist playlist;
				
				// Expansion builds on the current playlist, so there must already be one.
				if ((playlist = Audio600619_PlaylistManager.currentPlaylist) == null)
				{
					// can't expand a NULL playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /*filename*/, null /*oldPlaylistId*/);
					return;
				}
				
				final String oldPlaylistId = playlist.id;
				// Each id must name a string-array resource, because all four arrays are read
				// unconditionally. Missing extras default to 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveExpandedPlaylist =
						(!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist tempPlaylist = null;
				if (cancelled)
				{
					// operation cancelled; don't continue
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null /*filename*/, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					// retrieve the new data used for the Playlist expansion 
					final Resources res = getResources();
					if (res != null)
					{
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// carry over the existing Playlist's properties
							final PlaylistExpander currentExpander = expander;
							currentExpander.author = playlist.author;
							currentExpander.category = playlist.category;
							currentExpander.description = playlist.description;
							currentExpander.artwork = playlist.artwork;
							tempPlaylist = currentExpander.addTracks(
								files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked after expand returns, so a cancelled expansion never
				// replaces currentPlaylist.
				if (expander != null && expander.isCancelled())
				{
					// operation cancelled; don't continue
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null /*filename*/, oldPlaylistId);
					return;
				}
				else
				{
					if (tempPlaylist != null)
					{
						// expanded the playlist; this is the new current playlist
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist); 
						
						if (tempPlaylist != null)
						{
			    			Intent intentExpandPlaylist = new Intent();
			    			intentExpandPlaylist.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
			    			intentExpandPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
			    			// currentPlaylist is replaced before the broadcast, so receivers see
			    			// the expanded playlist.
			    			Audio600619_PlaylistManager.currentPlaylist = tempPlaylist;
							
							intentExpandPlaylist.putExtra(EXTRA_PLAYLIST_ID,
								tempPlaylist.id);

					    	// inform subscribers that the Playlist
							// has now been expanded
							broadcastManager.sendBroadcast(intentExpandPlaylist);
						}
						
						// persist the playlist if configured to do so
						if (saveExpandedPlaylist)
						{
							// Saving runs after the expanded broadcast. Status then moves from
							// EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
							final Playlist finalPlaylist = tempPlaylist;
							savePlaylist(finalPlaylist, filename);
						}
					}
					else
					{
						// failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /*filename*/, oldPlaylistId);
					}
					return;
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio600619_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				return;
			}
			else if (ACTION_CANCEL_PROCESSING.equals(action))
			{
				// cancelling is handled in onStartCommand()
				return;
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued. That lets a cancel reach an
	 * operation already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_PROCESSING.equals(action))
			{
				// Never reset, so later intents handled by this same instance also see it as
				// cancelled.
				cancelled = true;
				// cancel any lengthy Playlist manipulation operations (loading, expanding, etc.)
				if (loader != null)
					loader.state = StoreState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// The cancel intent is still passed to super and queued, and onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
