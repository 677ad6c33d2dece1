/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in SharedPreferences, so other components can query it through readStatus and the is…
 * helpers without holding an instance. The current playlist lives in a static field. A successful
 * load or expand replaces it, and a save writes out whatever it holds, so a load or
 * setLoadedPlaylist must come before an expand or save can succeed. Cancel requests act at once in
 * onStartCommand by setting volatile flags that onHandleIntent checks after the work returns.
 */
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio600641_PlaylistManager extends IntentService {

	// see getPrefix() below
	private static final String PREFIX = "com.example.healthqa.Audio600641.PlaylistManager.";

	/**
	 * Base string that every action and broadcast name here is built from, exposed so other
	 * classes can compose the same strings.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	// Actions for intents sent to and from the PlaylistManager
	// to load, expand and save the currently loaded playlist and
	// send feedback of results
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Error broadcasts carry the failing status name and, when known, the filename and playlist
	 * id.
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// control actions
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// extras use their own prefix, without the Audio600641 part
	private static final String EXTRA_PREFIX = "com.example.healthqa.PlaylistManager.extra.";

	// parameters sent in an intent for event-driven playlist loads, editorial
	// expands and saves
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	/**
	 * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * A value of zero or less turns off the age check; a missing extra falls back to one day in
	 * onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the expand intent also carries a non-empty filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * readStatus and persistStatus must use this same file name and STATUS_KEY, or readers would
	 * always see UNKNOWN.
	 */
	private static final String PREFERENCES_NAME = "com.example.healthqa.Audio600641.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// constants
	private static final long MILLISECS_PER_DAY = 86400000;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so once set, every later load or expand on
	 * this instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;

	public Audio600641_PlaylistManager() {
		super("Audio600641_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; the persisted value is untouched until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	// builds an intent that loads the given file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio600641_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age test, so any readable file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// retrieve the saved Playlist status from SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Returns UNKNOWN when no preferences exist or the key is absent; valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences wp = cw.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (wp != null) {
			if (wp.contains(STATUS_KEY)) {
				String statusString = wp.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}

		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// maintain member status so it can be included in error broadcasts
		status = newStatus;
		// persist status to SharedPreferences where it is read by readStatus
		persistStatus(STATUS_KEY, newStatus);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value, so if the process dies mid-load, LOADING stays stored until the
	 * next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone so a write is not cut short; otherwise a running
		// or pending download is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				// we're cancelling whatever's downloading
				loader.state = PlaylistLoader.StoreState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status.
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked so isLoadingOrExpanding reports true at once.
				setStatus(PlaylistStatus.LOADING);
				// playlists older than the max age are treated as stale
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MILLISECS_PER_DAY);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; this
					// branch only chooses which broadcast to send.
					Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// Checked after the load returns. When cancelled, the status is overwritten
					// and loadedPlaylist is not replaced, because broadcastPlaylistLoaded is never
					// reached.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (newPlaylist == null)
							broadcastPlaylistNotLoaded(filename);
						else
							broadcastPlaylistLoaded(filename, newPlaylist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setLoadedPlaylist cannot swap the playlist
				// partway through the expand.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource-id extras must be supplied; a missing one defaults to 0,
					// and getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// only bother to save if filename specified
					boolean needToSave = !"".equals(playlistFilename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// Cancellation seen before the build returns early, with no EXPANDED status
					// and no save.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r == null) {
							expandedPlaylist = null;
						} else {
							// Stored in the field so onStartCommand and onDestroy can cancel the
							// build while it runs.
							expander = new PlaylistExpander(playlist.id,
									playlist.title);
							if (expander == null)
								expandedPlaylist = null;
							else {
								// file names
								String[] files = r.getStringArray(filesResId);
								// titles
								String[] titles = r.getStringArray(titlesResId);
								// descriptions
								String[] descriptions = r
										.getStringArray(descsResId);
								// track types
								String[] trackTypes = r
										.getStringArray(trackTypesResId);
								// Metadata is carried over from the loaded playlist; only the
								// tracks come from the four resource arrays.
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;

								// return the expanded playlist
								expandedPlaylist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over a null result, so a cancelled build
					// reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// broadcastPlaylistExpanded stores and announces the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// if options specified, write the expanded playlist out
						// to a file
						if (needToSave) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
				} else {
					// With no loaded playlist there is nothing to expand, so no id can be
					// reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds at this moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist e = loadedPlaylist;
				String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(e, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand below
			}
		}
	}

	// private utility methods

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Replaces the shared field so the cancel paths reach the loader that is currently
		// running.
		loader = new PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// Taken before the load, so age is measured from the request. With maxAge
				// 86,400,000 and a timestamp 90,000,000 ms before now, the age 90,000,000 exceeds
				// the limit and the playlist is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// successful load
					long loaderAge = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, is also treated as stale
					// unless the check is turned off.
					if ((maxAgeMillis <= 0) || (loaderAge >= 0 && loaderAge <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// hand the playlist to the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects bad input before touching the loader, and reports it with the filename as given
		// (possibly null).
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field while status is SAVING, so onDestroy leaves this save
			// running.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus first, as each caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename,
			Playlist playlist) {
		// This is the only place a load updates loadedPlaylist, so a null result leaves the
		// previous playlist in place.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// keep the loaded playlist
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// keep the expanded playlist
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Unlike the error and not-loaded broadcasts, this one carries no status extra.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so once setStatus returns, readStatus in the same process
	 * sees the new value.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences wp = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (wp != null) {
			SharedPreferences.Editor wpe = wp.edit();
			if (wpe != null) {
				wpe.putString(key, status.name());
				wpe.commit();
			}
		}
	}

	// cancel requests are handled here at once instead of being queued
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// job is still running on the worker. The intent is still passed to super, which queues it
		// for onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// we're cancelling whatever's happening..
				cancelled = true;

				if (loader != null)
					loader.state = PlaylistLoader.StoreState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Asks the service to stop; onDestroy then applies the same loader and expander
				// cancellation.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
