/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is tracked as a PlaylistStatus that setStatus stores both in a field and in
 * SharedPreferences, so other components can query it through the static is* helpers without a
 * service instance. Load reads a file through a PlaylistLoader and checks its age. Expand builds a
 * new playlist from string-array resources on top of the static current playlist, then may save
 * it. Results go out as local broadcasts, and cancel requests are caught in onStartCommand on the
 * main thread.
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

public class Audio600649_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager.";
	private final static String PREFS_NAME = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio600649.PlaylistManager";
	private final static String STATUS_PREF_KEY = "STATUS";

	private final static String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private final static String EXTRA_PREFIX = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the max age a load uses when its intent has no
	 * max-age extra.
	 */
	private final static long DEFAULT_TIME_TO_FORCE_RESAVE = 1000 * 60 * 60 * 24; // one day

	/**
	 * Static, so it outlives any one service instance. Load and expand replace it, expand starts
	 * from it, and save writes it to a file.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * and touch them while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcaster;

	public Audio600649_PlaylistManager() {
		super("Audio600649_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * maxAge > 0.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {

		Intent intent = new Intent(Audio600649_PlaylistManager.ACTION_PLAYLIST_LOAD, null, context, Audio600649_PlaylistManager.class);
		intent.putExtra(Audio600649_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio600649_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, has no file or hits an I/O error.
	 * On a cancel or failure reported by the loader, the status stays LOADING as set by the
	 * caller. Example: startTime 10,000 and loader timestamp 4,000 give an age of 6,000, so with
	 * maxAge 5,000 the result is STALE and null. A timestamp later than startTime gives a negative
	 * age, which is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist newPlaylist = null;

		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while load() is
		// running.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				long startTime = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {

					// nothing to do
				}
				else {

					long age = startTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {

						setStatus(PlaylistStatus.STALE);
						return newPlaylist;
					}

					newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before the caller stores the playlist as current and
					// broadcasts it.
					AudioService.onPlaylistLoaded(newPlaylist);

				}
			}
			catch (FileNotFoundException fnfe) {

				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {

				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper. The result is UNKNOWN when
	 * the key was never written, and valueOf rejects a stored string that is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio600649_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS_PREF_KEY)) {

			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Every action and broadcast name in this class starts with this prefix.
	 */
	public static String getActionPrefix() {

		return Audio600649_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio600649_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename ends in ERROR_SAVING and an error broadcast,
	 * without touching any file.
	 */
	private void savePlaylist(Playlist backup, String filename) {

		if (backup == null || filename == null || "".equals(filename)) {

			// The status must be set before broadcastError, because the broadcast carries the
			// current status name.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader field now wraps the playlist being saved. While the status is SAVING,
		// onDestroy leaves it alone.
		loader = new Playlist.PlaylistLoader(backup);
		if (loader != null) {

			try {

				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe) {

				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the preference in step. The field feeds broadcasts, and the preference
	 * feeds readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		saveStatusPref(STATUS_PREF_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(Audio600649_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio600649_PlaylistManager.EXTRA_FILENAME, filename);

		localBroadcaster.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a readStatus call that
				// follows sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(Audio600649_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the error status first.
		intent.putExtra(Audio600649_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {

			intent.putExtra(Audio600649_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {

			intent.putExtra(Audio600649_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {

		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Created before any intent is handled. All broadcasts go through it and stay inside the
		// app process.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not marked cancelled. A running or pending load or expansion is
		// stopped when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {

			// Mark the loader as cancelled
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {

			// Cancel the expansion
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (Audio600649_PlaylistManager.ACTION_PLAYLIST_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Audio600649_PlaylistManager.EXTRA_FILENAME);
				// A missing extra gives the one-day default. newLoadIntent always sends 0, which
				// means no age limit.
				final long maxAge = intent.getLongExtra(Audio600649_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_TIME_TO_FORCE_RESAVE);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAge);

				// Any of the three cancel signals, set from the main thread during the load, turns
				// the result into CANCELLED_LOADING, even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				if (newPlaylist != null) {

					if (newPlaylist != null) {

						Intent localIntent = new Intent();
						localIntent.setAction(Audio600649_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The playlist is stored before the broadcast so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(newPlaylist);

						localIntent.putExtra(Audio600649_PlaylistManager.EXTRA_FILENAME, filename);
						localIntent.putExtra(Audio600649_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

						localBroadcaster.sendBroadcast(localIntent);
					}
				}
				else {

					Intent localIntent = new Intent();
					localIntent.setAction(Audio600649_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
					// or still LOADING when the loader failed.
					localIntent.putExtra(Audio600649_PlaylistManager.EXTRA_STATUS, status.name());
					localIntent.putExtra(Audio600649_PlaylistManager.EXTRA_FILENAME, filename);

					localBroadcaster.sendBroadcast(localIntent);
				}

				return;
			}
			else if (Audio600649_PlaylistManager.ACTION_PLAYLIST_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;

				// Expanding needs an existing playlist to take its id, title and channel details
				// from.
				Playlist backup = getCurrentPlaylist();

				if (backup == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				// Each resource id is 0 when its extra is absent. The four arrays are passed
				// together to addTracks.
				int filesResId = intent.getIntExtra(Audio600649_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Audio600649_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Audio600649_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Audio600649_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Audio600649_PlaylistManager.EXTRA_FILENAME);
				boolean saveAfter = false;

				// A null filename also passes this check. If saveAfter is then true, savePlaylist
				// reports ERROR_SAVING.
				if (!"".equals(filename)) {

					saveAfter = intent.getBooleanExtra(Audio600649_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Catches a cancel that arrived before any work started on this intent.
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, backup.id);
					return;
				}
				else if (backup != null) {

					Resources resources = getResources();
					if (resources != null) {

						// Kept in the field so a cancel can reach it while tracks are being added.
						expander = new Playlist.PlaylistExpander(backup.id, backup.title);
						if (expander != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Carries the channel details of the current playlist over to the
							// expanded one.
							expander.author = backup.author;
							expander.category = backup.category;
							expander.description = backup.description;
							expander.artwork = backup.artwork;

							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancel that reached the expander while the playlist was being built.
				if (expander != null && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, backup.id);

					return;
				}

				if (newPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the previous playlist, before the current playlist is
					// replaced.
					AudioService.onPlaylistExpanded(backup);

					if (newPlaylist != null) {

						Intent localIntent = new Intent();
						localIntent.setAction(Audio600649_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, as in the load path.
						setCurrentPlaylist(newPlaylist);

						localIntent.putExtra(Audio600649_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

						localBroadcaster.sendBroadcast(localIntent);
					}

					if (saveAfter) {

						// The new playlist is saved under the filename from the same intent.
						// savePlaylist sends its own saved or error broadcast.
						savePlaylist(newPlaylist, filename);
					}
				}
				else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, backup.id);
				}

				return;
			}
			else if (Audio600649_PlaylistManager.ACTION_PLAYLIST_SAVE.equals(action)) {

				// savePlaylist sets SAVING again itself. A null current playlist or filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audio600649_PlaylistManager.EXTRA_FILENAME));

				return;
			}
			else if (Audio600649_PlaylistManager.ACTION_PLAYLIST_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request. super still queues the cancel intent, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			if (Audio600649_PlaylistManager.ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {

				// Checked by the load and expand paths. Nothing in this class sets it back to
				// false.
				cancelled = true;

				if (loader != null) {

					// Mark the loader as cancelled
					loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}

				if (expander != null) {

					// Cancel the expansion
					expander.cancel();
				}

				// stopSelf() without a start id stops the service even with intents still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
