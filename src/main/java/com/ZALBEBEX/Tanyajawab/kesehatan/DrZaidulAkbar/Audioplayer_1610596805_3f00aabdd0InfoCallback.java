package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audioplayer_1610596805_3f00aabdd0InfoCallback implements TrackInfoCallback
{
    final Audioplayer_1610596805_3f00aabdd0 this$0;
    final AudioItem val$a;

    Audioplayer_1610596805_3f00aabdd0InfoCallback(Audioplayer_1610596805_3f00aabdd0 audioplayer_1610596805_3f00aabdd, AudioItem audioitem)
    {
        this$0 = audioplayer_1610596805_3f00aabdd;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Builds the track-info display from the item and the fetched info, then shows dialog 2.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.infoTitle = val$a.title;
        // A null TrackInfo leaves artist, album and genre as empty strings rather than null.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}
