package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap for AudioCacheService. The map is
 * registered with AudioCacheService.registerCacheMap before LOADED is broadcast, because the
 * service's receiver looks it up by name. FILE_NOT_FOUND is broadcast when there is no such file,
 * ERROR when it cannot be read. Each broadcast carries the start intent's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
        String result="LOADED";
        if (!getFileStreamPath(filename).exists()) {
            result="FILE_NOT_FOUND";
        }
        else try {
            AudioCacheMap map=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
        }
        catch (IOException e) {
            result="ERROR";
        }
        Intent broadcast=new Intent("com.example.healthqa.AudioCacheLoader.broadcast."+result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
