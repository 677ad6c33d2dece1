package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * Playlist fetch callback bound to one AudioItem. The result is handed to the outer player along
 * with that item.
 */
final class Audioplayer_1610596805_3f00aabdd0FetchCallback implements Downloader.DownloadListener
{
    final Audioplayer_1610596805_3f00aabdd0 this$0;
    final AudioItem val$a;

    Audioplayer_1610596805_3f00aabdd0FetchCallback(Audioplayer_1610596805_3f00aabdd0 audioplayer_1610596805_3f00aabdd, AudioItem audioitem)
    {
        this$0 = audioplayer_1610596805_3f00aabdd;
        val$a = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        this$0.showTrackInfo(val$a, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int j)
    {
        // Only codes -3 and -1 store the message. Other error codes are ignored.
        if (j == -3 || j == -1)
        {
            this$0.fetchErrorMessage = s;
        }
    }
}
