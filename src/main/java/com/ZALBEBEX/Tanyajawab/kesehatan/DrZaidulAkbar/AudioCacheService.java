/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, downloads audio
 * into it through a separate downloader service, and persists or restores whole cache files
 * through saver and loader services. Requests come either as action intents through onStartCommand
 * or as direct calls on the bound instance, and every helper service answers with local broadcasts
 * that four inner receivers, registered in onCreate, turn back into map updates and this service's
 * own broadcasts. The fields currentFilename, saveFilename and loaderFilename track which file is
 * current and which save and load are in flight, so each result can be matched to its request.
 * pendingDownloads and foregroundCount decide when the download notification may be dropped, and a
 * static registry of maps keyed by file name is how a map is handed to the saver and taken back
 * from the loader.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service driven by action intents and as a bound service whose binder
 * wraps this instance; both paths act on the same cacheMap and go through the same request and
 * result cycle with the helper services.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /*
     * Caching service for audio contents.
     *
     * Intents accepted by this service:
     *
     * ACTION_START
     *      Start the service if it isn't already running. Do nothing if it is.
     * ACTION_LOAD_CACHE
     *      Load a specific cache file.
     * ACTION_SAVE_CACHE
     *      Save the current cache file.
     * ACTION_DOWNLOAD
     *      Download audio from the internet and cache it.
     * ACTION_DELETE
     *      Delete the specified file from the cache
     *
     * For loading and saving, the cache file is named in the intent's extra EXTRA_FILENAME.
     * If no filename is supplied, the current cache file is used.
     *
     * Broadcasts-
     *
     * BROADCAST_DOWNLOADING
     *      Notifies the start of a download
     * BROADCAST_DOWNLOADED
     *      Notifies that a file has been downloaded. The extras give the from uri and to path.
     * BROADCAST_ALREADY_IN_CACHE
     *      Notifies that an attempt to download a file that was already in the cache has been made.
     * BROADCAST_SAVED
     *      Notifies that the cache file has been saved.
     * BROADCAST_LOADED
     *      Notifies that the cache file has been loaded. EXTRA_FILENAME will report the name of
     *      the file that was loaded.
     *
     * EXTRA_FROM_URI is the resource to download. EXTRA_OVERWRITE is true if an already
     * downloaded file should be downloaded again, or false if it should not. If an already
     * downloaded file is not overwritten, then the cached filename is reported as-is.
     *
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Process-wide registry shared by every instance, created lazily by registerCacheMap, so
     * getCacheMap returns null until the first registration. The saver intent built in startSaving
     * carries only a file name, and the map is registered under that name just before the saver
     * starts.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * All four receivers are created and registered once in onCreate and are unregistered and
     * nulled in onDestroy; the null checks in onCreate stop a second registration on the same
     * instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Package-private, and every broadcast sent or received by this class goes through it, so none
     * of this traffic leaves the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional second listener; statusListener forwards each status change to it only when it is
     * non-null.
     */
    private CacheStatusListener externalListener;
    /**
     * Name of the cache file that cacheMap belongs to, empty until setCacheFile or a load switches
     * files. SAVE and LOAD intents without a name fall back to it, and it is stamped into each
     * download intent so results can be matched to the current file.
     */
    private String currentFilename="";

    private String queuedFilename="";  // filename waiting for the saver to finish
    /**
     * Name of the save in flight, null until onCreate sets it empty. startSaving drops a second
     * request for the same name, and the saver receiver acts only on results carrying this name
     * and then clears it.
     */
    private String saveFilename;
    /**
     * Name of the load in flight, same rules as saveFilename: startLoading drops a repeat request,
     * and each loader outcome for this name clears it.
     */
    private String loaderFilename;

    /**
     * Number of download calls currently holding the foreground notification;
     * finishForegroundDownload clamps it so it never goes below zero.
     */
    private int foregroundCount;

    /**
     * Uris whose download has started but has no final result yet. It is null whenever it would be
     * empty. download() uses it to ignore repeat requests, and the receivers use it to decide
     * whether a result releases a foreground count.
     */
    private Set<String> pendingDownloads;

    /**
     * Passed into each AudioCacheMap, so a deletion started by the map itself is reported as a
     * DELETED broadcast on success or as an ERROR broadcast with a localized message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener=(uri, path, success) -> {
        if (success) broadcastDeleted(uri, path);
        else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built at construction with DEFAULT_CACHE_SIZE (1024). onCreate replaces it if it is null or
     * the shared EMPTY map, and onDestroy nulls it, which is why every accessor below checks it
     * for null.
     */
    private AudioCacheMap cacheMap=new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Wall-clock milliseconds of the last item status change; the cache counts as dirty while this
     * is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, and set to that save's start time. Example: a save starts at
     * 4000, an item changes at 5000, the save finishes; lastSaveTime becomes 4000, which is less
     * than 5000, so the cache stays dirty.
     */
    private long lastSaveTime;
    private long saveStartTime;  // start time of the save in flight

    /**
     * Every status change first stamps lastChangeTime, which is what makes hasUnsavedChanges true,
     * then broadcasts STATUS_CHANGE carrying the enum name of the status and the item uri.
     */
    private CacheStatusListener statusListener=(uri, status) -> {
        lastChangeTime=System.currentTimeMillis();
        Intent broadcast=new Intent();
        broadcast.setAction("com.example.healthqa.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.healthqa.extra.STATUS", status.name());
        broadcast.putExtra("com.example.healthqa.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(broadcast);
        if (externalListener!=null) {
            externalListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Each bind gets a new ServiceBinder that wraps this same instance, so every bound client
     * shares one cacheMap.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override public void onCreate() {
        super.onCreate();
        localBroadcastManager=LocalBroadcastManager.getInstance(this);
        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally leaves a usable map here; this restores a fresh one if
        // the map is null or the shared EMPTY placeholder.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap=new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Without this listener, status changes would neither broadcast nor mark the cache dirty.
        cacheMap.statusListener=statusListener;
        // Listens for the five downloader outcomes. The filter also accepts the DEFAULT category,
        // so intents that carry that category still match.
        if (downloaderReceiver==null) {
            IntentFilter filter=new IntentFilter("com.example.healthqa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.healthqa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.healthqa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.healthqa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.healthqa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Setting saveFilename to empty here means no save is thought to be in flight when the
        // service starts.
        if (saverReceiver==null) {
            IntentFilter filter=new IntentFilter("com.example.healthqa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.healthqa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.healthqa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                saveFilename="";
            }
        }
        // Same pattern for the loader; loaderFilename starts empty, so the first startLoading call
        // for any name goes through.
        if (loaderReceiver==null) {
            IntentFilter filter=new IntentFilter("com.example.healthqa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.healthqa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.healthqa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.healthqa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename="";
            }
        }
        // The updater reports on downloads whose item belongs to a cache file other than the
        // current one; the DOWNLOADED branch of FileDownloaderReceiver is what starts it.
        if (updaterReceiver==null) {
            IntentFilter filter=new IntentFilter("com.example.healthqa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.healthqa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.healthqa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action and always returns START_NOT_STICKY, so the system does not
     * recreate the service on its own after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action=intent.getAction();
        if (action.equals("com.example.healthqa.AudioCache.action.START")) {
            // ignorable; start handled onCreate
        }
        else if (action.equals("com.example.healthqa.AudioCache.action.SAVE_CACHE")) {
            String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
            // With no name in the extras, the current file is saved. If both names are empty,
            // startSaving returns without doing anything.
            if ((filename==null || filename.length()==0) && currentFilename!=null &&
                    currentFilename.length()>0) {
                filename=currentFilename;
            }
            // ONLY_IF_CHANGED makes the save conditional on hasUnsavedChanges; when it is absent
            // or false, the save always runs.
            boolean saveIfChanged=intent.getBooleanExtra("com.example.healthqa.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.healthqa.AudioCache.action.LOAD_CACHE")) {
            String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
            if ((filename==null || filename.length()==0) && currentFilename!=null &&
                    currentFilename.length()>0) {
                filename=currentFilename;
            }
            // startLoading ignores an empty name and a name whose load is already in flight.
            startLoading(filename);
        }
        else if (action.equals("com.example.healthqa.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.example.healthqa.AudioCache.action.DOWNLOAD")) {
            String fromUri=intent.getStringExtra("com.example.healthqa.extra.FROM_URI");
            boolean overwrite=intent.getBooleanExtra("com.example.healthqa.extra.OVERWRITE", false);
            boolean autoplay=intent.getBooleanExtra("com.example.healthqa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent=intent.getParcelableExtra("com.example.healthqa.extra.AUTOPLAY_INTENT");
            // Returns at once without a new download if this uri is already pending.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.healthqa.AudioCache.action.DELETE")) {
            String fromUri=intent.getStringExtra("com.example.healthqa.extra.FROM_URI");
            // Deleting needs connectivity and a cached item; otherwise deleteFromCache does
            // nothing and returns false.
            deleteFromCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * The receivers are unregistered before the final save below, so that save's result broadcast
     * reaches no receiver of this instance and lastSaveTime is not updated by it.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            saveFilename="";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loaderFilename="";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        // Must run before cacheMap is nulled at the end, because startSaving returns immediately
        // when given a null map.
        saveCurrentIfChanged();
        // Detaches the listeners so a map still held in the static registry no longer calls back
        // into this destroyed service.
        if (cacheMap!=null) {
            cacheMap.statusListener=null;
            cacheMap.deleteListener=null;
        }
        cacheMap=null;
        super.onDestroy();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Return the default size of the cache.
     * @return the default cache size.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Returns the part after the last '/' or, if there is none, after the last backslash. Example:
     * "/x/y/a.mp3" gives "a.mp3". A name with neither separator is returned unchanged, and null
     * gives "".
     */
    private static String fileNameOf(String fullPath) {
        if (fullPath==null) return "";
        int idx=fullPath.lastIndexOf('/');
        if (idx<0) idx=fullPath.lastIndexOf('\\');
        if (idx>=0) fullPath=fullPath.substring(idx+1);
        return fullPath;
    }

    /**
     * Every call raises the count and posts under one notification id, so repeated calls replace
     * the same notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * This getter and the four setters after it delegate to the current map, and become no-ops, or
     * return false, once onDestroy has nulled it.
     */
    public final boolean isItemKnown(String uri) {
        boolean known=false;
        if (cacheMap!=null) {
            known=cacheMap.isItemKnown(uri);
        }
        return known;
    }

    public final void setItemSize(String uri, int size) {
        if (cacheMap!=null) cacheMap.setItemSize(uri, size);
    }

    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        if (cacheMap!=null) cacheMap.setItemSizeAndStatus(uri, size, status);
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap!=null) cacheMap.setItemStatus(uri, status);
    }

    public final void setItemCached(String uri, boolean cached) {
        if (cacheMap!=null) cacheMap.setItemCached(uri, cached);
    }

    /**
     * An empty name is ignored. A null map removes the entry instead of storing it, which is
     * needed because ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap theMap) {
        if (filename==null || filename.length()<=0) return;
        if (cacheMaps==null) {
            cacheMaps=new ConcurrentHashMap<>();
        }
        if (cacheMaps==null) return;
        if (theMap!=null) {
            cacheMaps.put(filename, theMap);
        }
        else cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename==null || filename.length()<=0) return null;
        if (cacheMaps==null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Stores a "notfound_" plus filename flag in this service's private preferences, and apply()
     * writes it asynchronously. This class never clears the flag, so mergeAndDelete keeps skipping
     * that name.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename==null || filename.length()<=0) return;
        SharedPreferences settings=
                ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings==null) return;
        SharedPreferences.Editor editor=settings.edit();
        if (editor==null) return;
        editor.putBoolean("notfound_"+filename, true);
        editor.apply();
    }

    /**
     * Reads the flag written by markNotFound; an empty name or a missing flag gives false.
     */
    private static boolean isNotFound(Context ctx, String filename) {
        boolean rval=false;
        if (filename==null || filename.length()<=0) return false;
        SharedPreferences settings=
                ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings==null) return false;
        rval=settings.getBoolean("notfound_"+filename, false);
        return rval;
    }

    /**
     * filename must be non-null. The file is skipped if it was marked not found or is the current
     * file; otherwise a loader is started in merge mode. AudioCacheLoaderReceiver finishes the
     * job, calling removeCachedFile on LOADED or markNotFound on FILE_NOT_FOUND.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length()<=0) return;
        if (isNotFound(this, filename)) return;
        if (filename.equals(currentFilename)) return;
        Intent load=new Intent(this, AudioCacheLoader.class);
        load.putExtra("com.example.healthqa.extra.FILENAME", filename);
        load.putExtra("com.example.healthqa.extra.MERGE_AND_DELETE", true);
        startService(load);
    }

    /**
     * Runs after a merge-mode load and needs a map registered under filename, returning false
     * otherwise. The loaded map takes over the listeners, calls merge with the current map as its
     * argument, and becomes the current map; the old file is then deleted and forgotten.
     */
    private boolean removeCachedFile(String filename) {
        if (filename==null || filename.length()<=0) return false;
        if (filename.equals(currentFilename)) return false;
        AudioCacheMap fromMap=getCacheMap(filename);
        if (fromMap==null) return false;
        if (fromMap!=null) {
            fromMap.deleteListener=deleteListener;
            fromMap.statusListener=statusListener;
            if (fromMap!=cacheMap && cacheMap!=null) {
                fromMap.merge(cacheMap);
            }
            cacheMap=fromMap;
            // Registers the adopted map under the current name, so a later save of currentFilename
            // writes this map.
            registerCacheMap(currentFilename, cacheMap);
        }
        // getFileStreamPath resolves the bare name inside the app's private files directory.
        File under=getFileStreamPath(filename);
        String path=under.getAbsolutePath();
        if (under.exists()) {
            // The deletion runs in the background and its result is ignored; the name is marked
            // not found below whether or not a file existed.
            FileDeleteTask deleter=new FileDeleteTask((deleted)->{});
            deleter.execute(path);
        }
        markNotFound(this, filename);
        // Passing null removes the old name from the registry.
        registerCacheMap(filename, null);
        return true;
    }

    /**
     * If nothing is registered under filename, a fresh empty map is registered and made current,
     * and a load is started to fill it. When that load reports LOADED for the current file, this
     * method runs again, now finds a registered map, and adopts it, merging it with the current
     * map only when the two differ.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap fromMap=getCacheMap(filename), toMap=cacheMap;
        if (fromMap==null) {
            cacheMap=new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener=statusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        }
        else {
            fromMap.deleteListener=deleteListener;
            fromMap.statusListener=statusListener;
            // The merge happens only when the caller asks for it and the maps are distinct, so
            // adopting the map that is already current never merges it into itself.
            if (merge && toMap!=null && fromMap!=toMap) fromMap.merge(toMap);
            cacheMap=fromMap;
        }
        // Set in both branches, so receivers already compare results against the new file while
        // its load is still running.
        currentFilename=filename;
    }

    /**
     * filename must be non-null. Same name: nothing happens. No current name yet: switch with
     * merge, so items gathered before any file was chosen join the new file's map. Otherwise the
     * current map is saved first and the switch does not merge. With no map at all, it just
     * switches.
     */
    public final void setCacheFile(String filename) {
        if (filename.length()<=0) return;
        if (cacheMap!=null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename==null || currentFilename.length()<=0) {
                switchCache(filename, true);
                return;
            }
            // save the current cache before switching to the other file
            persistCurrent();
        }
        switchCache(filename, false);
    }

    /**
     * Registers the current map under its name and starts saving it; with an empty currentFilename
     * both calls return without acting.
     */
    private void persistCurrent() {
        registerCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Both times start at zero, so this stays false until the first status change.
     */
    private boolean hasUnsavedChanges() {
        if (lastChangeTime > lastSaveTime) {
            return true;
        }
        return false;
    }

    /**
     * Besides onDestroy, this runs when the last foreground download finishes.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Only one save is tracked at a time. A repeat request for "a" while "a" is saving is dropped,
     * but a request for "b" replaces saveFilename, so the later SAVED result for "a" no longer
     * matches and is ignored. On API 26 and up, startForegroundService requires the started
     * service to call startForeground soon after.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename==null || filename.length()<=0) return;
        if (map==null) return;

        // a save of this file is already running
        if (filename.equals(saveFilename)) return;
        Intent save=new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        save.putExtra("com.example.healthqa.extra.FILENAME", filename);
        saveFilename=filename;
        // Recorded at start so that a successful SAVED result can date the save from when it
        // began.
        saveStartTime=System.currentTimeMillis();
        ContextCompat.startForegroundService(this, save);
    }

    /*
     * Starts loading the given cache file, unless it is already being loaded.
     */
    final void startLoading(String filename) {
        // A request for the file already being loaded is dropped. The loader receiver clears
        // loaderFilename on LOADED, on CANCELLED, and on errors.
        if (filename==null || filename.length()<=0) return;
        if (filename.equals(loaderFilename)) return;
        Intent load=new Intent(this, AudioCacheLoader.class);
        load.putExtra("com.example.healthqa.extra.FILENAME", filename);
            // The guard is set before the loader starts, so a repeat request made in the meantime
            // is dropped by the check above.
            loaderFilename=filename;
            startService(load);
        // A queued name that is now loading is cleared, so the saver receiver does not start the
        // same load a second time.
        if (filename.equals(queuedFilename)) {
            queuedFilename="";
        }
    }

    /**
     * Convenience form: no forced re-download, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Synchronized on this instance, so two concurrent callers cannot both pass the pending check
     * for the same uri before it is added at the end.
     */
    public final synchronized boolean download(String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        // A pending uri counts as accepted and takes no second foreground count.
        if (isPending(fromUri)) {
            return true;
        }
        // Every call that gets past the pending check raises foregroundCount by one. The calls
        // that return early below give it back at once. A download keeps its count until a DOWNLOADED, CANCELLED
        // or ERROR result for its uri calls finishForegroundDownload.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // A missing map or empty uri skips to the release at the end and returns false.
        if (cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            // A cached item whose file still exists is only reported, with ALREADY_IN_CACHE, and
            // its count is released. If the recorded file is gone, the code falls through and
            // downloads again.
            if (!overwrite && cacheMap.isItemCached(fromUri)) {
                String toPath=cacheMap.getItemPath(fromUri);
                if ((new File(toPath)).exists()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    finishForegroundDownload();
                    return true;
                }
            }
            // When offline, the item status is left untouched, the count is released at the end,
            // and the method returns false.
            if (ConnectionChecker.isConnected()) {
                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                File path=new File(cacheMap.getCacheDirectory());
                path.mkdirs();
                // The temporary path becomes the item's path before the intent is built, so the
                // map and the downloader agree on the target file.
                String toPath=cacheMap.getItemTempPath(fromUri);
                cacheMap.setItemPath(fromUri, toPath);
                Intent intent=new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.healthqa.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.healthqa.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                intent.putExtra("com.example.healthqa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.healthqa.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFilename to decide which map a
                // result belongs to.
                intent.putExtra("com.example.healthqa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.healthqa.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    intent.putExtra("com.example.healthqa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument affects only
                // the cache check above.
                intent.putExtra("com.example.healthqa.extra.OVERWRITE", false);
                // Lists text/html as an unacceptable MIME type for this download.
                ArrayList<String> unacceptable=new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.example.healthqa.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Started, the service outlives the screens bound to it while the download runs.
                startService(new Intent("com.example.healthqa.AudioCache.action.START", null, this, AudioCacheService.class));
                startService(intent);
                // Added after the downloader starts; from now until a final result arrives, repeat
                // calls for this uri return early.
                addPendingDownload(fromUri);
                return true;
            }
        }
        finishForegroundDownload();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The status changes later, when the
     * downloader's CANCELLED result comes back, not here.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            CacheItem.CacheState status=cacheMap.getItemStatus(fromUri);
            if (status==CacheItem.CacheState.QUEUED ||
                    status==CacheItem.CacheState.DOWNLOADING) {
                Intent cancel=new Intent("com.example.healthqa.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.example.healthqa.extra.FROM_URI", fromUri);
                cancel.putExtra("com.example.healthqa.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.example.healthqa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Returns false when there is no map, the uri is empty, the device is offline, or the item is
     * not cached. For an existing file it returns true before the background delete finishes, and
     * the callback then updates the item and broadcasts. A missing file only resets the item
     * state, with no broadcast. An empty path still returns true.
     */
    public final boolean deleteFromCache(final String uri) {
        if (cacheMap==null || uri==null || uri.length()<=0) return false;
        if (ConnectionChecker.isConnected()) {
            boolean cached=cacheMap.isItemCached(uri);
            if (cached) {
                final String path=cacheMap.getItemPath(uri);
                if (path!=null && path.length()>0) {
                    File file=new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleteTask=new FileDeleteTask((success)->{
                            if (success) {
                                cacheMap.setItemCached(uri, false);
                                cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        });
                        deleteTask.execute(path);
                        return true;
                    } else {
                        cacheMap.setItemCached(uri, false);
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, this gives CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap!=null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * These getters fall back to false or "" when no map is present.
     */
    public final boolean isItemCached(String uri) {
        if (cacheMap!=null) {
            return cacheMap.isItemCached(uri);
        }
        return false;
    }

    public final String getItemPath(String uri) {
        if (cacheMap!=null) {
            return cacheMap.getItemPath(uri);
        }
        return "";
    }

    public final String getItemTempPath(String uri) {
        if (cacheMap!=null) {
            return cacheMap.getItemTempPath(uri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap!=null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Each broadcast helper sends a local intent with the DEFAULT category; listeners tell them
     * apart by action and read the extras each one sets.
     */
    void broadcastLoaded(String filename) {
        Intent broadcast=new Intent();
        broadcast.setAction("com.example.healthqa.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.healthqa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as a DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast=new Intent();
        broadcast.setAction("com.example.healthqa.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.healthqa.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.healthqa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String filename) {
        Intent broadcast=new Intent();
        broadcast.setAction("com.example.healthqa.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.healthqa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast=new Intent();
        broadcast.setAction("com.example.healthqa.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.healthqa.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.healthqa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String uri, String path) {
        Intent broadcast=new Intent();
        broadcast.setAction("com.example.healthqa.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.healthqa.extra.FROM_URI", uri);
        broadcast.putExtra("com.example.healthqa.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but sets an empty FILE and no
     * ERROR_MESSAGE extra.
     */
    void broadcastError() {
        Intent broadcast=new Intent();
        broadcast.setAction("com.example.healthqa.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.healthqa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastErrorMessage(String uri, String message) {
        Intent broadcast=new Intent();
        broadcast.setAction("com.example.healthqa.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.healthqa.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.healthqa.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The set is created lazily, and adding a uri that is already present changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads==null) {
            pendingDownloads=new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * False for a null uri or when no set exists.
     */
    boolean isPending(String uri) {
        if (pendingDownloads==null || uri==null) return false;
        return pendingDownloads.contains(uri);
    }

    /**
     * The set is dropped once empty, so isPending's null check also covers the empty case.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads!=null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads=null;
            }
        }
    }

    // leaves the foreground state once no download holds it any more
    private void finishForegroundDownload() {
        // Example: two downloads raise the count to 2. The first result brings it to 1 and the
        // notification stays. The second brings it to 0, which triggers a save if anything changed
        // and removes the notification. An extra release at 0 is clamped back to 0.
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * One builder is reused on the channel created in onCreate. Each use sets its content text,
     * empty at start and the file name during progress, so the last text set stays on the builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder=new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /*
             * This receiver handles the file downloader's broadcasts. It updates the cache
             * items, the progress notification and the foreground state of the service.
             */
            String action=intent.getAction();
            // Here isCached means the result names the current cache file. Results for other files
            // are handled only if the current map also knows the uri.
            String filename=intent.getStringExtra("com.example.healthqa.extra.AUDIO_CACHE_FILENAME");
            boolean isCached=filename!=null && filename.equals(currentFilename);
            if ("com.example.healthqa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri=intent.getStringExtra("com.example.healthqa.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    // Marks the item DOWNLOADING and adds it to pending, which makes download()
                    // treat later requests for it as already running.
                    if (isCached || cacheMap.isItemKnown(fromUri)) {
                        String toPath=intent.getStringExtra("com.example.healthqa.extra.TO_PATH");
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent broadcast=new Intent();
                        broadcast.setAction("com.example.healthqa.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.healthqa.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.example.healthqa.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.example.healthqa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri=intent.getStringExtra("com.example.healthqa.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    String toPath=intent.getStringExtra("com.example.healthqa.extra.TO_PATH");
                    // A download for another cache file goes to AudioCacheUpdater below, and gets
                    // autoplay and DOWNLOADED from the updater result.
                    boolean viaUpdater=!isCached && filename!=null && !filename.isEmpty()
                            && toPath!=null && !toPath.isEmpty();
                    // Marks the item cached and DOWNLOADED in the current map. Autoplay and the
                    // DOWNLOADED broadcast happen here only when the updater is not involved.
                    if (isCached || cacheMap.isItemKnown(fromUri)) {
                        cacheMap.setItemCached(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (!viaUpdater && intent.getBooleanExtra("com.example.healthqa.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent=
                                    intent.getParcelableExtra("com.example.healthqa.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent!=null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // ignored
                                }
                            }
                        }
                        // Pending is read before it is removed. The count is released if the
                        // result is for the current file or the uri was pending.
                        boolean wasPending=isPending(fromUri);
                        boolean hasForegroundNotification=isCached || wasPending;
                        removePendingDownload(fromUri);
                        if (!viaUpdater) broadcastDownloaded(fromUri, toPath);
                        if (hasForegroundNotification) {
                            finishForegroundDownload();
                        }
                    }
                    // Forwards every downloader extra, plus the file name, KEY and PATH, to the
                    // updater. If the current map also knew the uri, the block above has already
                    // removed it from pending and released its count, so the updater result only
                    // broadcasts DOWNLOADED.
                    if (viaUpdater) {
                        Intent updater = new Intent("com.example.healthqa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updater.putExtras(intent.getExtras());
                        }
                        updater.putExtra("com.example.healthqa.extra.AUDIO_CACHE_FILENAME", filename);
                        updater.putExtra("com.example.healthqa.extra.KEY", fromUri);
                        updater.putExtra("com.example.healthqa.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            }
            else if ("com.example.healthqa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri=intent.getStringExtra("com.example.healthqa.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (isCached || cacheMap.isItemKnown(fromUri)) {
                        // A missing TOTAL_BYTES gives 0, and setProgress with max 0 and not
                        // indeterminate shows no progress bar. The long counts are narrowed to int
                        // for setProgress.
                        long current = intent.getLongExtra("com.example.healthqa.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.healthqa.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.healthqa.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            fileName = fileNameOf(path);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.healthqa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri=intent.getStringExtra("com.example.healthqa.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (isCached || cacheMap.isItemKnown(fromUri)) {
                        // The item is marked CANCELLED; pending and the foreground count are
                        // released only for the current file or a pending uri.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean wasPending=isPending(fromUri);
                        boolean hasForegroundNotification=isCached || wasPending;
                        if (hasForegroundNotification) {
                            removePendingDownload(fromUri);
                            finishForegroundDownload();
                        }
                    }
                }
            }
            else if ("com.example.healthqa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri=intent.getStringExtra("com.example.healthqa.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (isCached || cacheMap.isItemKnown(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message=intent.getStringExtra("com.example.healthqa.extra.ERROR_MESSAGE");
                        // A supplied message is forwarded with the uri; otherwise the generic
                        // ERROR with an empty FILE is sent.
                        if (message!=null && message.length()>0) {
                            Intent broadcast=new Intent();
                            broadcast.setAction("com.example.healthqa.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.healthqa.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.example.healthqa.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending=isPending(fromUri);
                        boolean hasForegroundNotification=isCached || wasPending;
                        if (hasForegroundNotification) {
                            removePendingDownload(fromUri);
                            finishForegroundDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the save in flight. All three outcomes clear saveFilename and start
     * any queued load. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the cache stays
     * dirty and a later ONLY_IF_CHANGED save runs again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if ("com.example.healthqa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
                if (filename!=null && filename.equals(saveFilename)) {
                    // This marks the cache as saved as of the save's start, so changes made while
                    // it ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast=new Intent();
                    broadcast.setAction("com.example.healthqa.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.healthqa.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    saveFilename="";
                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        startLoading(queuedFilename);
                        queuedFilename="";
                    }
                }
            }
            else if ("com.example.healthqa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
                if (filename!=null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename="";
                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        startLoading(queuedFilename);
                        queuedFilename="";
                    }
                }
            }
            else if ("com.example.healthqa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
                if (filename!=null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename="";
                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        startLoading(queuedFilename);
                        queuedFilename="";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads and merge-mode loads; the MERGE_AND_DELETE extra on each result
     * selects the path.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if ("com.example.healthqa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    // In merge mode, a successful removeCachedFile marks the cache dirty, so a
                    // later save writes the merged items; loaderFilename is not involved here.
                    if (intent.getBooleanExtra("com.example.healthqa.extra.MERGE_AND_DELETE", false)) {
                        boolean success=removeCachedFile(filename);
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename="";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename="";
                    }
                    else if (filename.equals(loaderFilename)) {
                        loaderFilename="";
                    }
                }
            }
            else if ("com.example.healthqa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
                if (filename!=null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename="";
                }
            }
            else if ("com.example.healthqa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
                // In merge mode, a missing file is marked, so mergeAndDelete skips it next time;
                // otherwise a missing file ends the in-flight load with an error.
                if (intent.getBooleanExtra("com.example.healthqa.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename!=null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename="";
                }
            }
            else if ("com.example.healthqa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
                // Errors from merge-mode loads are ignored; only the in-flight plain load reports
                // them.
                if (!intent.getBooleanExtra("com.example.healthqa.extra.MERGE_AND_DELETE", false)) {
                    if (filename!=null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename="";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that belong to another cache file: SAVED fires autoplay and DOWNLOADED,
     * and every outcome releases the foreground count only if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if ("com.example.healthqa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key=intent.getStringExtra("com.example.healthqa.extra.KEY");
                if (key!=null && key.length()>0) {
                    String path=intent.getStringExtra("com.example.healthqa.extra.PATH");
                    if (intent.getBooleanExtra("com.example.healthqa.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent=
                                intent.getParcelableExtra("com.example.healthqa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent!=null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // ignored
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; the pending check only decides whether a
                    // foreground count is released.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishForegroundDownload();
                    }
                    else broadcastDownloaded(key, path);
                }
            }
            else if ("com.example.healthqa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key=intent.getStringExtra("com.example.healthqa.extra.KEY");
                if (key!=null && key.length()>0) {
                    // CANCELLED and ERROR send no broadcast of their own and only release a
                    // pending key's count.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishForegroundDownload();
                    }
                }
            }
            else if ("com.example.healthqa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key=intent.getStringExtra("com.example.healthqa.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishForegroundDownload();
                    }
                }
            }
        }
    }

}
