/*
 * Receives track info for one AudioItem, fills the owner's info fields, and then removes dialog 3
 * and shows dialog 2 to display them.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audioplayer_1610596805_3f00aabdd0InfoCallback implements TrackInfoCallback
{
    final Audioplayer_1610596805_3f00aabdd0 owner;
    final AudioItem item;

    Audioplayer_1610596805_3f00aabdd0InfoCallback(Audioplayer_1610596805_3f00aabdd0 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.infoTitle = item.title;
        // A null TrackInfo clears artist, album and genre, while the title and location still come
        // from the item.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set, just before dialog 2 is
        // shown.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
