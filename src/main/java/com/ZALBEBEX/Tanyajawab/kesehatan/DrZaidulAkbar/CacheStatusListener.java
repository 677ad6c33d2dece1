package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * Told by an AudioCacheMap when an item's state changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
