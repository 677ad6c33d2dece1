package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, /7.html on the stream's server. Its one line is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * possibly wrapped in HTML tags; the song title may hold commas.
 * Execute it with the stream's URL.
 */
public class PlaylistFetcher extends AsyncMetadataLoader<String, DownloadResult> {
    /** Failure codes: the page is missing, the server can't be reached, the page is malformed. */
    private static final int PAGE_MISSING = -1;
    private static final int NOT_REACHED = -2;
    private static final int PAGE_MALFORMED = -3;

    private final Downloader.DownloadListener listener;
    private String url;
    private int errorCode;

    public PlaylistFetcher(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = PAGE_MISSING;
                    return DownloadResult.empty();
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; )
                    page.append(line);
                reader.close();
                DownloadResult result = parse(page.toString().replaceAll("<[^>]*>", "").trim());
                if (result == null) {
                    errorCode = PAGE_MALFORMED;
                    return DownloadResult.empty();
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = NOT_REACHED;
            return DownloadResult.empty();
        }
    }

    /** The figures of the status line, or null where it is malformed. */
    private static DownloadResult parse(String line) {
        String[] fields = line.split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new DownloadResult(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // A failure is reported first, then the empty result ends the fetch as a success would.
        if (errorCode != 0)
            listener.onDownloadError(url, errorCode);
        listener.onDownloadComplete(result);
    }
}
