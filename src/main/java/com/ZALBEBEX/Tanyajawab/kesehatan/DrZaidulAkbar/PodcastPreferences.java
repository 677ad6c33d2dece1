package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.Context;

/**
 * The screens' playback settings.
 */
public class PodcastPreferences {
    /** The player the screens use: STREAM, the only one there is. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
