/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from resource string arrays, and saving a playlist to a file. Each step's
 * progress is kept in the status field and also persisted to SharedPreferences, so other code can
 * poll it through the static helpers. Results go out as local broadcasts. onHandleIntent handles
 * the LOAD, EXPAND and SAVE actions one at a time and shares the loaded or expanded playlist
 * through a static field. CANCEL is caught in onStartCommand on the main thread, which sets a flag
 * and cancels whichever loader or expander the worker is using. onDestroy also cancels them,
 * except that it leaves the loader alone while a save is in progress.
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

public class Audio604236_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names in this class begin with this prefix; the extra keys do not,
     * because they lack the Audio604236 segment.
     */
    public static String getActionPrefix() {
        return "com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.";
    }

    /**
     * This field is volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * This flag is set only by a CANCEL intent and is never cleared in this class, so it stays
     * true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the last value passed to updateStatus; broadcastError and the not-loaded broadcast
     * send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This field is static, so the playlist outlives any single service instance and is shared
     * with callers through getCurrentPlaylist and setCurrentPlaylist without any locking.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Audio604236_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the status that saveStatus persisted, so code outside the service can check progress;
     * it returns UNKNOWN when nothing has been written yet. saveStatus only ever stores enum
     * name() values, so valueOf gets a name it recognises.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager",
            MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so during an
     * expansion both helpers return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used whatever
     * its timestamp. An intent built elsewhere without this extra falls back to 86400000 ms, which
     * is 24 hours.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent result = new Intent("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.action.LOAD", null, ctx,
            Audio604236_PlaylistManager.class);
        result.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME", fileName);
        result.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    } // end method createLoadIntent
    /**
     * Returns the loaded playlist, or null when the file is stale, not found, unreadable,
     * cancelled or failed. Stale, not found and unreadable files set their own status.
     * Cancellation or a failure without an exception leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is captured before load, so the age is measured from when the request
                // started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAge 86400000 and a file stamped 90000000 ms before
                    // currentTime, the age is 90000000, which exceeds maxAge, so the status
                    // becomes STALE and null is returned. A timestamp later than currentTime gives
                    // a negative age and is treated the same way.
                    long age = currentTime - loader.timestamp;
                    // a playlist older than maxAge (or dated in the future) is stale
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } // end if
            } catch (FileNotFoundException fx) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException cfx) {
                cfx.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            } // end catch
        } // end if loader != null

        return result;
    } // end method loadPlaylist
    /**
     * An empty or null file name or a null playlist skips the save and falls through to
     * ERROR_SAVING, as does an IOException. An error broadcast then carries whatever file name was
     * given. Storing the save wrapper in the loader field, together with the SAVING status, keeps
     * onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null &&
            !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            } // end catch
        } // end if
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName,
            null);
    } // end method savePlaylist
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so getStatus called from another thread sees the new value
        // once this call returns.
        saveStatus("STATUS",
            newStatus);
    } // end method updateStatus
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager",
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    } // end method saveStatus
    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app's process.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent result = new Intent();
        result.setAction("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
    } // end method broadcastPlaylistSaved
    /**
     * STATUS is always included so receivers can tell which failure or cancellation happened; the
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent result = new Intent();
        result.setAction("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            result.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME", fileName);
        } // end if
        if (playlistId != null) {
            result.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        } // end if
        broadcastManager.sendBroadcast(result);
    } // end method broadcastError
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // end method setCurrentPlaylist
    /**
     * IntentService needs a no-argument constructor, and the name passed here names its worker
     * thread.
     */
    public Audio604236_PlaylistManager() {
        super("Audio604236_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this field, which relies on the framework calling onCreate
        // before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // end method onCreate

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other running or pending loader is cancelled
        // by setting its state directly.
        if ((status != PlaylistStatus.SAVING)) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        } // end if

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();

    } // end method onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,
                        null);
                } else {
                    final Playlist loaded = loadPlaylist(fileName,
                        maxAge);
                    // Cancellation wins over any loaded result. It is detected through the flag,
                    // through the loader, or through the last expander this instance created,
                    // which can still report cancelled during a later LOAD.
                    if ((cancelled) ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.STATUS",
                            status.name());
                        broadcast.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if ((loaded != null)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(loaded);
                            broadcast.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME",
                                fileName);
                            broadcast.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.PLAYLIST_ID",
                                loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } // end if
                    } // end else
                } // end else
            } else if ("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static current playlist, so a LOAD or SET must have provided
                // one in this process; otherwise the result is ERROR_EXPANDING with no file name
                // or id.
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist input = getCurrentPlaylist();
                if (input == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist output = null;
                    String playlistId = input.id;
                    Resources resources = null;
                    // A missing resource id extra defaults to 0, so callers are expected to supply
                    // all four arrays.
                    final int filesResId = intent.getIntExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test. If saving is also requested,
                    // savePlaylist then rejects the null name and reports ERROR_SAVING after a
                    // successful expansion.
                    final boolean saveAfterExpanding =
                        !"".equals(fileName)
                            && intent.getBooleanExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    // Stops before any resources are read when a CANCEL has already arrived.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                            input.id);
                        return;
                    } else if (input != null) {
                        resources = getResources();
                    } // end else

                    if (resources != null) {
                        // The expander copies the input's id, title and metadata, then builds the
                        // output from the four arrays in the order files, titles, descriptions,
                        // track types.
                        expander = new Playlist.PlaylistExpander(input.id, input.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = input.author;
                            expander.artwork = input.artwork;
                            expander.category = input.category;
                            expander.copyright = input.copyright;
                            output = expander.addTracks(files,
                                titles, descriptions,
                                trackTypes).build();
                        } // end if
                    } // end if

                    // A cancel that lands while the tracks are being built discards the output,
                    // even if build produced one.
                    if (( expander != null ) && (expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                            playlistId);
                    } else {
                        if (output != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the original input playlist before the current
                            // playlist is replaced by the expanded output.
                            AudioService.onPlaylistExpanded(input);
                            if (output != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(output);
                                broadcast.putExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.PLAYLIST_ID",
                                    output.id);
                                broadcastManager.sendBroadcast(broadcast);
                            } // end if
                            // Saving runs after the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(output, fileName);
                            } // end if
                        } // end if
                        else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } // end else

                    } // end else
                } // end else
            } else if ("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is currently stored in the static field. savePlaylist
                // sets SAVING again itself, and a null playlist ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.example.Tanyajawab.kesehatan.app.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if ("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        } // end if
    } // end method onHandleIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.example.Tanyajawab.kesehatan.app.Audio604236.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation for any loader
                // or expander still running or pending.
                stopSelf();
            } // end if
        } // end if
        return super.onStartCommand(intent, flags, startId);
    } // end method onStartCommand

} // end class Audio604236_PlaylistManager
