package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * Receives the tags AssetMetadataTask and HttpMetadataTask read, on the main thread.
 */
public interface TrackInfoCallback {
    /** @param trackInfo the file's tags, or null where the file could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
