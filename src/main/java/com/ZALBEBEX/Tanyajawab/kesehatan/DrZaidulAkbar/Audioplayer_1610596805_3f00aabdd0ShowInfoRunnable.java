package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audioplayer_1610596805_3f00aabdd0ShowInfoRunnable
    implements Runnable
{
    final Audioplayer_1610596805_3f00aabdd0 this$0;
    final AudioItem val$a;

    Audioplayer_1610596805_3f00aabdd0ShowInfoRunnable(Audioplayer_1610596805_3f00aabdd0 audioplayer_1610596805_3f00aabdd, AudioItem audioitem)
    {
        this$0 = audioplayer_1610596805_3f00aabdd;
        val$a = audioitem;
    }

    /**
     * Fallback with no fetched info. Only the title and description come from the item, and the
     * other fields are cleared. The pending item is dropped before the fields are set here, unlike
     * the TrackInfo callback.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
