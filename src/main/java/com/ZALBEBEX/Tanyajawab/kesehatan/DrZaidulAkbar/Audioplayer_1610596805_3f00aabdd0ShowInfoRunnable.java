package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audioplayer_1610596805_3f00aabdd0ShowInfoRunnable
    implements Runnable
{
    final Audioplayer_1610596805_3f00aabdd0 owner;
    final AudioItem item;

    Audioplayer_1610596805_3f00aabdd0ShowInfoRunnable(Audioplayer_1610596805_3f00aabdd0 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    /**
     * Fallback with no fetched info. Only the title and description come from the item, and the
     * other fields are cleared. The pending item is dropped before the fields are set here, unlike
     * the TrackInfo callback.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
