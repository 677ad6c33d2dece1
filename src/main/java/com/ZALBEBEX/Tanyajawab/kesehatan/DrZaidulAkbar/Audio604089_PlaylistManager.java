/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * saving each step's status to shared preferences and reporting results through local broadcasts.
 * Load reads a file and stores the result in the static currentPlaylist. Expand builds a new
 * playlist from that one plus four string-array resources, replaces it and can then save it. Save
 * writes currentPlaylist to a file. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it sets the volatile cancelled flag and cancels the loader or expander that the
 * worker checks.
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

public class Audio604089_PlaylistManager extends IntentService {

    /**
     * Also the start of every broadcast name below; getActionPrefix returns it.
     */
    private static final String ACTION_PREFIX = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager.";

    // name of the shared preferences holding the status
    private static final String PREFS_NAME = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audio604089.PlaylistManager";

    // actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // key of the status in the shared preferences
    private static final String KEY_STATUS = "STATUS";

    // intent extras
    private static final String EXTRA_PREFIX = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives a single service instance: load and expand replace it, expand and
     * save read it, and setCurrentPlaylist and getCurrentPlaylist let other classes write or read
     * it directly.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last value setStatus saved; error and not-loaded broadcasts report its
     * name, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * loader or expander the worker thread last created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never reset, so every later load or expand handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604089_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // a max age of 0 disables the staleness check
        return intent;
    }

    /**
     * Returns the playlist only when it is fresh, and null when the loader was cancelled or failed
     * (status left as the caller set it), when the file is stale, or on an I/O error. Age is the
     * time taken before loading minus the loader's timestamp: with maxAgeMillis 86400000 and a
     * timestamp 3600000 ms earlier, age is 3600000 and the result is FRESH; a timestamp two days
     * old gives STALE, as does a negative age from a future timestamp.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus loadErrorStatus;
            try {
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                long age = timestamp - loader.timestamp;
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation, sets currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                loadErrorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(loadErrorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                loadErrorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(loadErrorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status saved by setStatus, giving UNKNOWN when nothing was stored yet; valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name. It only
     * needs a ContextWrapper, so other components can poll progress without the service instance.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching
     * storage; otherwise wraps the playlist in a PlaylistLoader, writes it and reports SAVED or
     * ERROR_SAVING, each followed by its broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        // SAVING must be set before the write because onDestroy checks for it and then leaves this
        // loader running instead of cancelling it mid-write.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                PlaylistStatus savingErrorStatus;
                e.printStackTrace();
                savingErrorStatus = PlaylistStatus.ERROR_SAVING;
                setStatus(savingErrorStatus);
                sendErrorBroadcast(filename, null);
            }
    }

    /**
     * Keeps the field and the preference in step, so the static isLoading, isSaving and
     * isExpanding queries match what the worker is doing.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so loadStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, so callers must call setStatus with the error status
        // first, as every caller here does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both report
     * true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio604089_PlaylistManager() {
        super("Audio604089_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set here before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is cancelled only when the status is not SAVING, so a save in progress is left to
     * finish; an expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        // interrupt operations, if any
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is saved first so isLoading reports true for the whole read, including when
            // the filename turns out to be missing.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the maximum age defaults to 86400000 ms, 24 hours;
            // createLoadIntent always supplies 0, which accepts any age.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading, so a cancel that arrives mid-load reports CANCELLED_LOADING
            // even if a playlist came back, although AudioService was already told of it inside
            // loadPlaylist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                    intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentToBroadcast);
                }
            } else {
                Intent intentToBroadcast = new Intent();
                intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
                // LOADING when the loader reported failure.
                intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
                intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentToBroadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand works on whatever the last load, expand or setCurrentPlaylist left in
            // currentPlaylist; with none it fails at once.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String playlistId = source.id;

            // get res Ids from the intent, and extract corresponding arrays
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // All four string-array resource ids are required; a missing extra reads as 0, which
            // getStringArray cannot resolve and answers with Resources.NotFoundException.
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // save loaded/expanded playlist to the file specified, if the flag is set
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename leaves the flag as sent, and
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename)) ? false
                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            } else if (source != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(source.id,
                            source.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = source.description;
                        expander.category = source.category;
                        expander.artwork = source.artwork;
                        expander.copyright = source.copyright;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Catches a cancel that arrived while the arrays were read or the playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the source playlist, before currentPlaylist is replaced
                // with the expanded one just below.
                AudioService.onPlaylistExpanded(source);
                if (playlist != null) {
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentToBroadcast);
                }
                // Saving follows the EXPANDED broadcast, so the status moves on to SAVING and then
                // SAVED or ERROR_SAVING, with its own broadcast.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist as it stands; when nothing has been loaded, expanded or set,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * CANCEL is handled here because onStartCommand runs on the main thread at once, while
     * onHandleIntent would see it only after the current request ends; the intent is still passed
     * on to super, so it is queued and later reaches onHandleIntent, where it matches no action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // stop any operations, if a CANCEL action is requested
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
