/*
 * Takes the result of a track-info lookup for one AudioItem and copies it into the owning
 * Audio604236's display fields, using empty strings when the lookup returned nothing, then swaps
 * dialog 3 for dialog 2 with the scroll reset to the top.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio604236InfoCallback implements TrackInfoCallback {

	Audio604236InfoCallback(Audio604236 activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result means the lookup found nothing; the title and description still come from
		// the item.
		if (trackinfo != null)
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
		// The pending item is dropped only once all fields are set, just before the dialog shows.
		owner.pendingItem = null;
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio604236 owner;
}
