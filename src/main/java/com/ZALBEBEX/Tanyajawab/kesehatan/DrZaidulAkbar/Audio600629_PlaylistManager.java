/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome as a local broadcast, and keeps the last loaded or expanded playlist in a
 * static field. A load reads a named file and accepts it only if it is younger than the requested
 * max age. An expand needs that static playlist to exist and builds a new one from four parallel
 * string-array resources, and a save writes the static playlist to a file. Each step writes a
 * PlaylistStatus to SharedPreferences, and the static status queries read it back from any
 * context. A cancel intent is caught in onStartCommand on the main thread before it is queued, so
 * it can flag work that is already running.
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

public class Audio600629_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances in the process and outlives the service; load and expand replace it,
	 * while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read and
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared within this instance; load and expand check it
	 * after their work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a stored file of any age is
	 * accepted. An intent without this extra gets DEFAULT_MAX_AGE_MILLISECS instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio600629_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist or null. A missing file, a read error and a stale copy each set their
	 * own status. A cancelled or failed loader returns null without touching the status, which
	 * leaves the caller's LOADING in place.
	 */
	private Playlist loadPlaylist(String filename,  long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)

		try
		{
			// Taken before load, so the time spent reading does not count toward the file's age.
			long currentTime = System.currentTimeMillis();
			playlistStore.load(this, filename);

			if (playlistStore.isCancelled() || playlistStore.hasFailed())
				return playlist;

			long age = currentTime - playlistStore.timestamp;

			// Example: with maxAge 500 and a timestamp 1000 ms before currentTime, age is 1000 >
			// 500, so the result is STALE. A timestamp after currentTime gives a negative age,
			// which is also STALE.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = playlistStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told directly on this worker thread, before onHandleIntent sends its
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Static so other components can query the status without binding; the preference file name
	 * must match the one in putStatus. valueOf throws IllegalArgumentException if the stored text
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper playlistManagerContextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = playlistManagerContextWrapper.getSharedPreferences("com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager", MODE_PRIVATE);

		if (preferences != null && preferences.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	 static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Every failure path, including a null or empty argument, ends in ERROR_SAVING plus an error
	 * broadcast; success ends in SAVED plus PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);

		if (playlistStore == null)
			return;

		try
		{
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The in-memory copy feeds the EXTRA_STATUS that broadcastError sends, and the stored copy
	 * feeds the static queries. Both must therefore be set before broadcasting.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager", MODE_PRIVATE);

		if (preferences != null)
		{
			android.content.SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a status query made after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must set the failure status first. A null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper playlistManagerContextWrapper)
	{
		PlaylistStatus status = loadStatus(playlistManagerContextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	 static boolean isLoadingOrExpanding(ContextWrapper playlistManagerContextWrapper)
	{
		PlaylistStatus status = loadStatus(playlistManagerContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	 static boolean isSavingOrExpanding(ContextWrapper playlistManagerContextWrapper)
	{
		PlaylistStatus status = loadStatus(playlistManagerContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	 static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * The name labels the IntentService worker thread.
	 */
	public Audio600629_PlaylistManager()
	{
		super("Audio600629_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be ready before any broadcast; onCreate runs before onHandleIntent, so every
		// handler can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is cancelled unless the status is SAVING, so a save in
		// progress is not flagged. An active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, unlike onHandleIntent, which waits its
		// turn, so a cancel reaches work already in progress on the worker. The intent is still
		// passed to super and queued, where the CANCEL branch does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before validation so that status queries report work in progress;
			// a missing or empty filename then becomes ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long ageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, ageMillisecs);
			// Checked after loading, so a cancel that arrives mid-load wins even if a playlist
			// came back.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so that receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so receivers
				// can tell why nothing loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}

		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the playlist from an earlier load, expand or setCurrentPlaylist;
			// with none, it fails at once.
			Playlist playlist = currentPlaylist;

			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;
			// A missing resource-id extra reads as 0, which is not a valid resource id, so
			// getStringArray would throw Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an explicit empty filename disables saving. A null filename passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			boolean savePlaylist = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			Playlist expandedPlaylist = null;

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}

			else if (playlist == null)
				expandedPlaylist = null;

			else
			{
				Resources resources = getResources();

				if (resources == null)
					expandedPlaylist = null;

				else
				{
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

					if (playlistExpander == null)
						expandedPlaylist = null;

					else
					{
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.description = playlist.description;
						playlistExpander.author = playlist.author;
						playlistExpander.category = playlist.category;
						playlistExpander.artwork = playlist.artwork;
						// The four arrays are handed over as parallel lists, and the new playlist
						// keeps the source's id, title, description, author, category and artwork.
						expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during addTracks or build is reported as CANCELLED_EXPANDING, even if a
			// playlist was built.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the source playlist before the broadcast, so receivers and the
					// following save use the expanded one.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (savePlaylist)
					savePlaylist(expandedPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds at this moment; null leads to ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	public static final String ACTION_LOAD = "com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.ACME.Tanyajawab.kesehatan.PakarSehat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ACME.Tanyajawab.kesehatan.PakarSehat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ACME.Tanyajawab.kesehatan.PakarSehat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ACME.Tanyajawab.kesehatan.PakarSehat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ACME.Tanyajawab.kesehatan.PakarSehat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ACME.Tanyajawab.kesehatan.PakarSehat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ACME.Tanyajawab.kesehatan.PakarSehat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ACME.Tanyajawab.kesehatan.PakarSehat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ACME.Tanyajawab.kesehatan.PakarSehat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Returned by getPrefix; the preference file name is this text without its trailing dot.
	 */
	private static final String PREFIX = "com.ACME.Tanyajawab.kesehatan.PakarSehat.Audio600629.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 86,400,000 ms, or 24 hours, used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
}
