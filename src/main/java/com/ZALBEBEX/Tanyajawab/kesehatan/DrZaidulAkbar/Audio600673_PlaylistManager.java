/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it. Results go out as
 * local broadcasts, and each step's status is also committed to SharedPreferences, so the static
 * is* helpers can report progress without a service instance. The static currentPlaylist links the
 * actions: a successful load (or setCurrentPlaylist) must come before an expand or save can act on
 * it. Cancel intents are caught in onStartCommand, which flags and stops the loader or expander
 * that is running.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600673_PlaylistManager extends IntentService {
	
	/**
	 * Set only in onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * it is never reset, so every later load or expand in this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load or save and kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Assigned in onCreate; broadcasts only reach receivers registered with LocalBroadcastManager
	 * in this process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcast;

	//
	// Intent Actions
	//
	
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	//
	// Broadcast actions
	//
	
	final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	//
	// Shared Preferences
	//
	
	private final static String PREFERENCE_STATUS = "STATUS";
	
	private final static String PREFERENCES_NAME = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager";
	
	//
	// Extras
	//
	
	final static String EXTRA_FILENAME = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILENAME";
	
	final static String EXTRA_MAX_AGE_MILLISECS = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	final static String EXTRA_PLAYLIST_ID = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.PLAYLIST_ID";
	
	final static String EXTRA_STATUS = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.STATUS";
	
	final static String EXTRA_FILES_RES_ID = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.FILES_RES_ID";
	
	final static String EXTRA_TITLES_RES_ID = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TITLES_RES_ID";
	
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Audio600673_PlaylistManager() {
		super("Audio600673_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0; an intent without this extra gets the 86400000 ms (24 hour) default in
	 * onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio600673_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns null when the loader reports cancelled or failed, when the data is stale, when the
	 * file is missing, or on an IOException; in the cancelled or failed case the status is left as
	 * the caller's LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the call,
				// e.g. maxAge 86400000 with a timestamp 25 hours old gives age 90000000 > maxAge,
				// so STALE; a timestamp in the future (age < 0) also counts as stale.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					playlist = null;
				} else {
					final long age = now - playlistStore.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
					//
					// The loaded playlist is too old so return nothing
					//
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent replaces currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e2) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field; returns UNKNOWN when nothing was ever
	 * stored, and valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			final String sStatus = prefs.getString(
				PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600673.PlaylistManager.";
	}
	
	/**
	 * Lets callers set the playlist that ACTION_EXPAND and ACTION_SAVE will use without loading
	 * one first.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio600673_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException, the
	 * status becomes ERROR_SAVING and an error broadcast carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean handled = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					handled = true;
					broadcastSaved(filename);
				} catch (IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		if (!handled) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field and the preference are updated together, so the static is* queries match what this
	 * instance last reported.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(broadcast);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first, because this extra is how receivers learn the reason
		// for the error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A status written before the service stopped stays stored until the next setStatus, so these
	 * helpers report the last recorded step.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone so the save can finish; a pending or running load
		// is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding is true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before success, so a playlist loaded just before a
					// cancel is thrown away; a cancelled expander from an earlier intent also
					// counts.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcast = null;
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, so a failed load
							// leaves the previous playlist in place for expand and save.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcast.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING
						// when the loader reported cancelled or failed.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcast.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four ids default to 0, so the caller must supply each as a valid
					// string-array resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is true and the filename is not empty; a
					// null filename passes this test and then fails in savePlaylist with
					// ERROR_SAVING.
					final boolean ok = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// An earlier cancel aborts before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] trackUrls = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist takes the current playlist's author,
								// category, description and artwork, along with its id and title.
								playlistExpander.author =
									playlist.author;
								playlistExpander.category =
									playlist.category;
								playlistExpander.description =
									playlist.description;
								playlistExpander.artwork =
									playlist.artwork;
								expandedPlaylist = playlistExpander.addTracks(trackUrls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during addTracks still wins
					// over a finished result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion;
						// currentPlaylist is replaced with the expanded one only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcast.sendBroadcast(broadcast);
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// before SAVED or an error.
						if (ok) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist leads savePlaylist to ERROR_SAVING and an error
				// broadcast.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * running loader or expander immediately instead of waiting behind queued intents; the cancel
	 * intent is still passed on to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
