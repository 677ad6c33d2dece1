package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the cache service and the screens' cache sync check before they download or trust a cached
 * file. They pass no Context, so the application's is used.
 */
public class ConnectionChecker {
    /**
     * True while the device has a connected network.
     */
    public static boolean isConnected() {
        ConnectivityManager manager=(ConnectivityManager)
                AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network=manager.getActiveNetworkInfo();
        return network!=null && network.isConnected();
    }

    /**
     * The screens count a cached file as present only while this holds: the app's cache storage,
     * where AudioCacheMap keeps the files, can be written.
     */
    public static boolean isStorageReady() {
        return AudioApplication.context.getCacheDir().canWrite();
    }

    /**
     * The screens start the downloads of queued items only while this holds: while connected.
     */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
