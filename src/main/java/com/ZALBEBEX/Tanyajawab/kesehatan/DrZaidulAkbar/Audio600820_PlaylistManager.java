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
 * An {@link IntentService} subclass for managing Playlist operations.
 * <p>
 * This class manages the loading, expanding, and saving of {@link Playlist}s on a service thread
 * so operations won't block the UI thread. The static createLoadIntent method provides the proper
 * {@link Intent} for loading a playlist.
 * <p>
 *
 * @see IntentService
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio600820_PlaylistManager extends IntentService
{
	/** An action for starting this service to load a playlist. */
	private static final String ACTION_LOAD =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.action.LOAD";
	/** An action for starting this service to expand a playlist. */
	private static final String ACTION_EXPAND =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.action.EXPAND";
	/** An action for starting this service to save a playlist. */
	private static final String ACTION_SAVE =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.action.SAVE";
	/** An action for stopping this service. */
	private static final String ACTION_CANCEL =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.action.CANCEL";

	/** A broadcast when this service finishes loading a playlist. */
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** A broadcast when this service finishes saving a playlist. */
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** A broadcast when this service is unable to give you a new playlist. */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** A broadcast when this service finishes expanding a playlist. */
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** A broadcast if there's an error. */
	static final String BROADCAST_ERROR =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.broadcast.ERROR";

	/** An extra for a filename in a file {@link Intent}. */
	static final String EXTRA_FILENAME =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME";
	/** An extra for a maximum age in milliseconds in a file {@link Intent}. */
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** An extra for a playlist ID in a file {@link Intent}. */
	static final String EXTRA_PLAYLIST_ID =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.PLAYLIST_ID";
	/** An extra for a playlist status in a file {@link Intent}. */
	static final String EXTRA_STATUS = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.STATUS";
	/** An extra identifying the location of a files string array. */
	static final String EXTRA_FILES_RES_ID =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILES_RES_ID";
	/** An extra identifying the location of a titles string array. */
	static final String EXTRA_TITLES_RES_ID =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TITLES_RES_ID";
	/** An extra identifying the location of a descriptions string array. */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** An extra identifying the location of a track types string array. */
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** An extra indicating if the playlist needs to be saved after expanding. */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** A key for the status in a {@link SharedPreferences} object. */
	private static final String PREFS_KEY_STATUS = "STATUS";

	/** The name of the {@link SharedPreferences} holding the status. */
	private static final String PREFS_NAME = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager";

	/** The default maximum age of a playlist. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	/** The last {@link Playlist} loaded for use by other {@link ContextWrapper}s. */
	private static Playlist lastPlaylist;

	/** The currently active {@link Playlist.PlaylistLoader}, if any. */
	private volatile Playlist.PlaylistLoader store;

	/** The currently active {@link Playlist.PlaylistExpander}, if any. */
	private volatile Playlist.PlaylistExpander expander;

	/** The current status for the PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** A flag indicating if the current operation was cancelled. */
	private volatile boolean cancelled;

	/** The {@link LocalBroadcastManager} for the {@link IntentService}. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio600820_PlaylistManager()
	{
		// IntentService hands every intent to one worker thread under this name, one at a time in
		// arrival order. A load, expand and save queued together therefore run in that order.
		super("Audio600820_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} for loading a playlist.
	 * @param context The {@link Context} to include in the {@link Intent}.
	 * @param filename The filename to include in the {@link Intent}.
	 * @return The {@link Intent} for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio600820_PlaylistManager.class);
		intent.putExtra(Audio600820_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, so a load started this way
		// never ends STALE. The 24-hour default (24*60*60*1000 = 86,400,000 ms) applies only when
		// this extra is absent.
		intent.putExtra(Audio600820_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a {@link Playlist} from a file.
	 * @param filename The filename to load.
	 * @param maxAgeMillis The maximum allowed age of the data in the file; zero or less allows any age.
	 * @return The {@link Playlist}, or null if there's an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus;
		store = new Playlist.PlaylistLoader();
		if(null != store)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled or failed loader returns null without setting a status. The status
				// stays LOADING, and onHandleIntent then reports the cancel or sends
				// PLAYLIST_NOT_LOADED.
				if((store.isCancelled()) || (store.hasFailed()))
					return playlist;
				long lastModified = store.timestamp;
				// A file stamped in the future gives a negative age, which is rejected unless any
				// age is allowed. Example: with max 86,400,000 and a file modified 90,000,000 ms
				// ago, the result is STALE and null.
				long age = now - lastModified;
				if((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
				{
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about FRESH loads, never about STALE ones.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					// A STALE file yields null, so the caller broadcasts PLAYLIST_NOT_LOADED
					// carrying status STALE.
					setStatus(PlaylistStatus.STALE);
				}
				return playlist;
			}
			catch(FileNotFoundException exception)
			{
				// A missing file is an expected case, so it is not logged.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException exception)
			{
				exception.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// The status is set here so the later NOT_LOADED broadcast carries the reason.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Gets the current status for the PlaylistManager.
	 * @param contextWrapper The {@link ContextWrapper} for accessing the status.
	 * @return The current status for the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The status lives in SharedPreferences so other components can read it without binding to
		// this service. UNKNOWN is returned until a status has been stored.
		if((null != preferences) && (preferences.contains(PREFS_KEY_STATUS)))
		{
			String statusName = preferences.getString(PREFS_KEY_STATUS, status.name());
			// valueOf throws if the stored name matches no constant, so renaming or removing a
			// PlaylistStatus constant breaks reading an older stored value.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Returns the prefix shared by this service's action and broadcast names.
	 * @return The name prefix of this service.
	 */
	public static String getPrefsName()
	{
		// Keep this in step with the ACTION_ and BROADCAST_ names above. The EXTRA_ names use a
		// different prefix.
		return "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600820.PlaylistManager.";
	}

	/**
	 * Set the last {@link Playlist} that was loaded for static access.
	 * @param playlist The last usable {@link Playlist}.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		// The static field is shared by every service instance in the process and is gone once the
		// process dies.
		lastPlaylist = playlist;
	}

	/**
	 * Saves a {@link Playlist} to a file, and broadcasts an {@link Intent}.
	 * @param playlist The {@link Playlist} to save.
	 * @param filename The filename to save with.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Check the arguments.
		if((null == playlist) || (null == filename) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing store lets onStartCommand and onDestroy reach the loader that is currently
		// saving.
		store = new Playlist.PlaylistLoader(playlist);
		if(null != store)
		{
			try
			{
				// Only IOException is turned into ERROR_SAVING and an error broadcast.
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the current status for the PlaylistManager.
	 * @param status The current status for the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first because broadcastError reads this.status for its extra.
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Indicates if the status is expanding.
	 * @param contextWrapper The {@link ContextWrapper} for accessing the status.
	 * @return True if the status is expanding;
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	/**
	 * Indicates if the status is loading or expanding.
	 * @param contextWrapper The {@link ContextWrapper} for accessing the status.
	 * @return True if the status is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Indicates if the status is saving or expanding.
	 * @param contextWrapper The {@link ContextWrapper} for accessing the status.
	 * @return True if the status is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Broadcasts an {@link Intent} indicating that a playlist has been saved.
	 * @param filename The name of the saved playlist file.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Audio600820_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio600820_PlaylistManager.EXTRA_FILENAME, filename);
		// LocalBroadcastManager delivers only to receivers in this process.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the current status for the PlaylistManager.
	 * @param key The key for the value in the {@link SharedPreferences}.
	 * @param status The current status for the PlaylistManager.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(null != editor)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns. This runs on the worker thread, not the UI thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an {@link Intent} indicating an error occurred while handling a {@link Playlist}.
	 * @param filename The filename for the {@link Playlist}, if any.
	 * @param playlistId The ID for the {@link Playlist}, if any.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio600820_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to tell which operation failed and how.
		intent.putExtra(Audio600820_PlaylistManager.EXTRA_STATUS, status.name());
		if(null != filename)
			intent.putExtra(Audio600820_PlaylistManager.EXTRA_FILENAME, filename);
		if(null != playlistId)
			intent.putExtra(Audio600820_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the last {@link Playlist} that was loaded or expanded.
	 * @return The {@link Playlist}.
	 */
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// broadcastManager must exist before any intent is handled; onCreate always runs before
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Cleanup the current activity when service is destroyed.
		if(status != PlaylistStatus.SAVING)
		{
			// A save in progress is not cancelled, so the playlist file is not left half written.
			if(null != store)
			{
				if((store.isPending()) || (store.isRunning()))
					store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if(null != expander)
		{
			if((expander.isPending()) || (expander.isRunning()))
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(null != intent)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Load the playlist.
				setStatus(PlaylistStatus.LOADING);
				// A null or empty filename fails at once with ERROR_LOADING, before any loader is
				// created.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long defaultAge = Audio600820_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultAge);
				Playlist playlist = null;
				if((null == filename) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist.
				playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// If we were told to stop, then do so.
				if((cancelled) || ((null != store) && (store.isCancelled())) ||
					((null != expander) && (expander.isCancelled())))
				{
					// expander can still hold the one from an earlier expand, so its cancelled
					// state also counts here.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Did we load the right thing?
				if(null != playlist)
				{
					// Create a broadcast intent.
					if(null != playlist)
					{
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(Audio600820_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is set before the broadcast so receivers calling
						// getLastPlaylist see this playlist.
						Audio600820_PlaylistManager.lastPlaylist = playlist;
						playlistIntent.putExtra(Audio600820_PlaylistManager.EXTRA_FILENAME, filename);
						playlistIntent.putExtra(Audio600820_PlaylistManager.EXTRA_PLAYLIST_ID,
							playlist.id);

						// Send the broadcast.
						broadcastManager.sendBroadcast(playlistIntent);
					}
				}
				else
				{
					// Create a broadcast intent.
					Intent playlistIntent = new Intent();
					// NOT_LOADED covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled or failed
					// loader. The status extra tells them apart.
					playlistIntent.setAction(Audio600820_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra(Audio600820_PlaylistManager.EXTRA_STATUS, status.name());
					playlistIntent.putExtra(Audio600820_PlaylistManager.EXTRA_FILENAME, filename);

					// Send the broadcast.
					broadcastManager.sendBroadcast(playlistIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Initialize some stuff.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works on lastPlaylist, so a load must have succeeded earlier in this
				// process.
				Playlist currentPlaylist = Audio600820_PlaylistManager.lastPlaylist;
				String playlistId = null;
				if(null != currentPlaylist)
				{
					playlistId = currentPlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Expand the playlist.
				int filesResId = intent.getIntExtra(Audio600820_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Audio600820_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(Audio600820_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
					intent.getIntExtra(Audio600820_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFileName = intent.getStringExtra(Audio600820_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reaches savePlaylist
				// when saving is requested, and there it ends as ERROR_SAVING.
				boolean shouldSave =
					(("".equals(playlistFileName)) ? false : intent.getBooleanExtra(
						Audio600820_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
				// When cancelled before expanding, playlist stays null.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if(null != currentPlaylist)
				{
					Resources resources = getResources();
					if(null != resources)
					{
						// The new expander replaces any earlier one so a cancel reaches the one
						// now running.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if(null != expander)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Carry the playlist's properties over to the expanded playlist.
							Playlist.PlaylistExpander currentExpander = expander;
							// The playlist's properties are copied before build so the expanded
							// playlist keeps them.
							currentExpander.description = currentPlaylist.description;
							currentExpander.artwork = currentPlaylist.artwork;
							currentExpander.author = currentPlaylist.author;
							currentExpander.homepage = currentPlaylist.homepage;
							playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If we were told to stop, then do so.
				if((null != expander) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Did we load the right thing?
				if(null != playlist)
				{
					// Set status and broadcast a message.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before lastPlaylist is replaced by the expanded
					// playlist.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if(null != playlist)
					{
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(Audio600820_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing lastPlaylist means a later SAVE or EXPAND works on the
						// expanded playlist.
						Audio600820_PlaylistManager.lastPlaylist = playlist;
						playlistIntent.putExtra(Audio600820_PlaylistManager.EXTRA_PLAYLIST_ID,
							playlist.id);
						broadcastManager.sendBroadcast(playlistIntent);
					}

					// Save the playlist if we need to.
					if(shouldSave)
						savePlaylist(playlist, playlistFileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Save the playlist.
				setStatus(PlaylistStatus.SAVING);
				// The save takes lastPlaylist, not a playlist from the intent; when it is null the
				// save ends as ERROR_SAVING.
				Playlist currentPlaylist = Audio600820_PlaylistManager.lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Process extra command intended to stop service.
		if((null != intent) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind queued work. The volatile flag is
			// read on the worker thread.
			cancelled = true;
			if(null != store)
				store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			if(null != expander)
				expander.cancel();
			// stopSelf ends the service: onDestroy cancels any loader or expander still running,
			// and intents still queued are not handled.
			stopSelf();
		}

		// Continue.
		return super.onStartCommand(intent, flags, startId);
	}
}
