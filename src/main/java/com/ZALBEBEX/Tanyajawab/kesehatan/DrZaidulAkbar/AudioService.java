package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. The playlist services hand it a playlist through the two static
 * hooks below, from their worker threads.
 */
public class AudioService extends Service
{
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * The latest playlist a playlist service handed over: one freshly loaded from its file, or
     * one that an expansion is about to replace.
     */
    static volatile Playlist handedPlaylist;

    /** Called only for a FRESH load, before the service makes the playlist its current one. */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handedPlaylist = playlist;
    }

    /** Called with the playlist as it was before the expansion, before it is replaced. */
    static void onPlaylistExpanded(Playlist playlist)
    {
        handedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
