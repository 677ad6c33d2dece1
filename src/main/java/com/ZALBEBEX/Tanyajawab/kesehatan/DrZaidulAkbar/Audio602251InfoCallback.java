package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio602251InfoCallback
	implements TrackInfoCallback
{

	final Audio602251 owner;
	final AudioItem item;

	Audio602251InfoCallback(Audio602251 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// Dialog 3 is removed and the finished fetch dropped first, and every field is set, so
		// nothing from a previous track remains.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if(null != result)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else
		{
			// A null result still opens dialog 2, with artist, album and year blank.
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
}
