package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * The figures of a live stream's SHOUTcast status page, as PlaylistFetcher reads them.
 */
public class DownloadResult {
    /** What a fetch that failed, or was never made, hands on; the screens know it by identity. */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now playing; "" when there is none, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
