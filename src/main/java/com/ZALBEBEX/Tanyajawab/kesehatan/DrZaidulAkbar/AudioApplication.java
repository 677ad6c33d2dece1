package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context where ConnectionChecker and AudioCacheMap, whose callers
 * hand them none, can reach it.
 */
public class AudioApplication extends Application {
    static Context context;

    @Override public void onCreate() {
        super.onCreate();
        context=this;
    }
}
