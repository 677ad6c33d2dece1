package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * Holds the listener of a live stream's status fetch (PlaylistFetcher).
 */
public final class Downloader {
    /** Called on the main thread. */
    public interface DownloadListener {
        /**
         * The fetch is over: the status page's figures, or DownloadResult.empty() after a failure,
         * which onDownloadError has reported first.
         */
        void onDownloadComplete(DownloadResult result);

        /**
         * The fetch failed.
         * @param url the URL the fetch was started with
         * @param code -1 where the status page is missing, -3 where it is malformed (so it need
         *        not be asked again), -2 where the server could not be reached
         */
        void onDownloadError(String url, int code);
    }
}
