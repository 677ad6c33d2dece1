package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio602290$17 implements TrackInfoCallback
{
    Audio602290$17(Audio602290 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio602290.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // Without track info the fields are set to empty strings, so values from an earlier track
        // never reach the dialog.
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
        Audio602290.access$5100(owner);
        // The flag is set before showDialog so that dialog creation sees it.
        owner.showingTrackInfo = true;
        Audio602290.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio602290 owner;
    final AudioItem item;
}
