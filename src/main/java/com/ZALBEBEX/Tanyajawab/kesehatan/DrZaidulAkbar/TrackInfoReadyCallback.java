/*
 * Receives looked-up TrackInfo for an AudioItem and clears the pending task and item. It takes the
 * title and description from the item and the artist, album and year from the result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio600641 audio;
	final AudioItem item;
	TrackInfoReadyCallback(Audio600641 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left over from an earlier track.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}

		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
