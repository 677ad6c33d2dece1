package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one:
 * the item KEY gets the file PATH, is marked cached and DOWNLOADED, and the cache file
 * AUDIO_CACHE_FILENAME is written. The map registered under that name is updated if there is one,
 * else the file's items are read first. SAVED or ERROR is broadcast with the start intent's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started with startForegroundService, so each start
 * puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename=intent.getStringExtra("com.example.healthqa.extra.AUDIO_CACHE_FILENAME");
        String key=intent.getStringExtra("com.example.healthqa.extra.KEY");
        String result="SAVED";
        try {
            AudioCacheMap map=AudioCacheService.getCacheMap(filename);
            if (map==null) {
                map=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) map.read(this, filename);
            }
            map.setItemPath(key, intent.getStringExtra("com.example.healthqa.extra.PATH"));
            map.setItemCached(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        }
        catch (IOException e) {
            result="ERROR";
        }
        Intent broadcast=new Intent("com.example.healthqa.AudioCacheUpdater.broadcast."+result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
