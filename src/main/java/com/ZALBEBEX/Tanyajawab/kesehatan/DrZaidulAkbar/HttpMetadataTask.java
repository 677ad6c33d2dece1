package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL. Hands null to the callback where the file can't be
 * read.
 */
public class HttpMetadataTask extends AsyncMetadataLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public HttpMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // The form with headers is the one that takes a URL rather than a file path.
        return TrackInfo.read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
