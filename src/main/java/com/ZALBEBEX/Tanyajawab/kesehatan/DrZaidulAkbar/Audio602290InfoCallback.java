/*
 * Shows fetched metadata for one AudioItem in the owner's dialog 2, after removing dialog 3 and
 * setting metadataTask and pendingItem to null. The title and description always come from the
 * item. Artist, album and year come from the TrackInfo, or become empty strings when it is null.
 * The shoutcast field is emptied and the scroll position is reset to 0.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio602290InfoCallback implements TrackInfoCallback
{
    Audio602290InfoCallback(Audio602290 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }

    final Audio602290 owner;
    final AudioItem item;
}
