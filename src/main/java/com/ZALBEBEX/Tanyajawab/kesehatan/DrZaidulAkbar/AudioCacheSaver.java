package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file, then
 * broadcasts SAVED, CANCELLED when no map is registered under the name, or ERROR, each with the
 * start intent's extras. It is started with startForegroundService, so each start puts it in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename=intent.getStringExtra("com.example.healthqa.extra.FILENAME");
        AudioCacheMap map=AudioCacheService.getCacheMap(filename);
        String result="SAVED";
        if (map==null) {
            result="CANCELLED";
        }
        else try {
            map.write(this, filename);
        }
        catch (IOException e) {
            result="ERROR";
        }
        Intent broadcast=new Intent("com.example.healthqa.AudioCacheSaver.broadcast."+result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }
}
