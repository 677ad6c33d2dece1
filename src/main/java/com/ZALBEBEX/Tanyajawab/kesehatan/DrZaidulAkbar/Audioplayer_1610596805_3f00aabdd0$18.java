package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audioplayer_1610596805_3f00aabdd0$18
    implements Runnable
{
    final Audioplayer_1610596805_3f00aabdd0 this$0;
    final AudioItem val$a;

    Audioplayer_1610596805_3f00aabdd0$18(Audioplayer_1610596805_3f00aabdd0 audioplayer_1610596805_3f00aabdd, AudioItem audioitem)
    {
        this$0 = audioplayer_1610596805_3f00aabdd;
        val$a = audioitem;
    }

    /**
     * Fallback with no fetched info. Only the title and location come from the item, and the other
     * fields are cleared. access$5500 runs before the fields are set here, unlike the TrackInfo
     * callback.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1610596805_3f00aabdd0.access$5300(this$0);
        Audioplayer_1610596805_3f00aabdd0.access$5500(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$a.location;
        Audioplayer_1610596805_3f00aabdd0.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
