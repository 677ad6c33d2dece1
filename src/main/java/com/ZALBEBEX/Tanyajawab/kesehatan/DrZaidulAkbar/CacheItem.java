package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * One entry of the audio cache, kept in an AudioCacheMap under its uri: whether its file is
 * cached, the file's path, its size (the screens reset it to 0 when they rewind a track) and the
 * state the screens' rows show.
 */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED,
        PAUSED
    }

    public boolean available;
    public String path="";
    public int size;
    public CacheState state=CacheState.NONE;

    /**
     * The item of a uri the cache does not know: no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
