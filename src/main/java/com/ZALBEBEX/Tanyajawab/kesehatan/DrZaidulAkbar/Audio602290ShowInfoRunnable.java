/*
 * Shows the owner's dialog 2 for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast emptied and scroll reset to 0, after removing dialog 3 and setting
 * metadataTask and pendingItem to null.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio602290ShowInfoRunnable
    implements Runnable
{
    Audio602290ShowInfoRunnable(Audio602290 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio602290 owner;
    final AudioItem item;
}
