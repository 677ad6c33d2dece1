/*
 * Passes the outcome of a download started for one AudioItem back to its
 * Audioplayer_1610596805_3f00aabdd0 owner.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audioplayer_1610596805_3f00aabdd0FetchCallback implements Downloader.DownloadListener
{
    final Audioplayer_1610596805_3f00aabdd0 owner;
    final AudioItem item;

    Audioplayer_1610596805_3f00aabdd0FetchCallback(Audioplayer_1610596805_3f00aabdd0 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int j)
    {
        // Only error codes -3 and -1 store the message in fetchErrorMessage; any other code is
        // dropped and nothing is shown.
        if (j == -3 || j == -1)
        {
            owner.fetchErrorMessage = s;
        }
    }
}
