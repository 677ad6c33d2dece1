/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to a file. Each
 * stage is recorded as a PlaylistStatus in the volatile mStatus field and also in private
 * SharedPreferences under "STATUS", so the static getStatus, isLoading, isExpanding and isSaving
 * helpers can poll progress from any context. Outcomes go out as local broadcasts that carry
 * filename, playlist id or status extras. The static mPlaylist holds the current playlist across
 * service instances: LOAD and EXPAND replace it, and EXPAND and SAVE read it. A CANCEL intent is
 * handled in onStartCommand before it is queued, and LOAD and EXPAND check the flags it sets once
 * their work returns.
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

public class Audioplayer_1610595662_115ab2478b_PlaylistManager extends IntentService {

    final static String ACTION_PREFIX = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audioplayer_1610595662_115ab2478b.PlaylistManager.";
    final static String EXTRA_PREFIX = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.PlaylistManager.extra.";
    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Name of the preferences file that setStatus writes and the static getStatus reads; both
     * sides must use the same name or polling returns UNKNOWN.
     */
    final static String ACTION_PLAYLIST_PREFS = "com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar.Audioplayer_1610595662_115ab2478b.PlaylistManager";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static so it outlives each service instance; it is set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist mPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance reports itself cancelled.
     */
    private volatile boolean mCancelled;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Creates preconfigured {@link Intent} which, when handled by the {@link Audioplayer_1610595662_115ab2478b_PlaylistManager}, starts loading a playlist.
     * @param context       context (used by {@link Intent#setClass})
     * @param filename      filename to use when loading the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610595662_115ab2478b_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
        // is accepted; without this extra, onHandleIntent would apply its 86400000 ms (24 hour)
        // default.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;

    }

    /**
     * Public constructor.  Creates a new {@link Audioplayer_1610595662_115ab2478b_PlaylistManager} object with the name {@link Class#getSimpleName()}
     */
    public Audioplayer_1610595662_115ab2478b_PlaylistManager() {

        super(Audioplayer_1610595662_115ab2478b_PlaylistManager.class.getSimpleName());

    }

    /**
     * Returns the playlist only when the load was not cancelled, did not fail, and the file is
     * young enough; otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING if the loader stopped without throwing. For example, with
     * maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds maxAge, so the status
     * becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        mLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (mLoader != null) {

            try {

                // The time is taken before loading, so the age is measured from when the load
                // began; a timestamp in the future gives a negative age, which counts as STALE
                // unless maxAge is 0 or less.
                long now = System.currentTimeMillis();

                mLoader.load(this, filename);
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    long playlistAge = now - mLoader.timestamp;

                    if ((maxAge <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAge))) {
                        playlist = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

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
     * Reads the persisted status and returns UNKNOWN when the preferences or the key are missing;
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences(Audioplayer_1610595662_115ab2478b_PlaylistManager.ACTION_PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;

    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE will use, without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        mPlaylist = playlist;

    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast, and nothing is written. Otherwise the playlist is wrapped in a new loader, and
     * SAVED plus its broadcast follow only if save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in mLoader exposes it to onDestroy, which leaves the loader alone
            // while the status is SAVING.
            mLoader = new Playlist.PlaylistLoader(playlist);

            if (mLoader != null) {

                try {

                    mLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }

        }

    }

    /**
     * mStatus feeds the EXTRA_STATUS of broadcasts, and the stored copy serves the static queries,
     * so both are updated together.
     */
    private void setStatus(PlaylistStatus status) {

        mStatus = status;
        putStatus("STATUS", status);

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        mBroadcastManager.sendBroadcast(broadcastIntent);

    }

    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPref = getSharedPreferences(Audioplayer_1610595662_115ab2478b_PlaylistManager.ACTION_PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a receiver that calls getStatus after the
                // broadcast that follows will see the new value.
                editor.commit();
            }
        }

    }

    /**
     * EXTRA_STATUS is taken from mStatus, so callers set the status before they call this; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        mBroadcastManager.sendBroadcast(broadcastIntent);

    }

    static Playlist getCurrentPlaylist() {

        return mPlaylist;

    }

    static boolean isExpanding(ContextWrapper context) {

        return (getStatus(context) == PlaylistStatus.EXPANDING);

    }

    /**
     * Both isLoading and isSaving also return true during EXPANDING, so a caller polling either
     * one sees the whole expansion as busy.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The broadcast manager must exist before onHandleIntent runs, because every outcome path
        // sends through it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A loader is marked CANCELLED by setting its state directly, except while a save is in
        // progress; a pending or running expander is cancelled in every case.
        if (mStatus != PlaylistStatus.SAVING) {
            if ((mLoader != null) && (mLoader.isRunning() || mLoader.isPending())) {
                mLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }

        if ((mExpander != null) && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();

    }

    /**
     * Handles incoming {@link Intent}.
     * @param intent    intent to be handled.  This method is executed in a worker thread and does not return until it has finished
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                Playlist newPlaylist = null;

                // LOADING is stored before the filename is checked, so even a request with no
                // filename passes through LOADING before it becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to 86400000 ms, which is 24
                // hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns and takes priority over its
                    // result: even a loaded playlist is discarded with CANCELLED_LOADING, and
                    // mPlaylist is left unchanged.
                    if (mCancelled || ((mLoader != null) && mLoader.isCancelled()) || ((mExpander != null) && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on this success path.
                            mPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            mBroadcastManager.sendBroadcast(broadcastIntent);

                        }
                    } else {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status in this broadcast lets receivers tell STALE, NOT_FOUND,
                        // ERROR_LOADING and a leftover LOADING apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // The code works on a local copy, so a concurrent setCurrentPlaylist cannot change
                // the playlist partway through the expansion.
                Playlist playlist = mPlaylist;

                if (playlist != null) {
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name still permits a save, because "".equals(null) is false; with the
                    // flag set, savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier is caught here, before any resources are read.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts with the source playlist's id and title, and the
                            // metadata copied below carries the rest into the built playlist.
                            mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (mExpander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descsId);
                                String[] trackTypes = resources.getStringArray(typesId);

                                mExpander.description = playlist.description;
                                mExpander.category = playlist.category;
                                mExpander.author = playlist.author;
                                mExpander.artwork = playlist.artwork;

                                expandedPlaylist = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel made while the expander was building takes priority, and the built
                    // playlist is discarded.
                    if ((mExpander != null) && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the playlist as it was before expansion, and
                            // this happens before mPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                mPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                mBroadcastManager.sendBroadcast(broadcastIntent);

                            }

                            // The save runs after the EXPANDED broadcast, so receivers get
                            // EXPANDED first and then either SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }

                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // mPlaylist may be null here, and savePlaylist turns that into ERROR_SAVING.
                savePlaylist(mPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work that is already running. The intent is still passed to super, so it also reaches
        // onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            mCancelled = true;

            if (mLoader != null) {
                mLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }

            stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);

    }

}
