/*
 * Fills the track-info fields of Audio600641 from the AudioItem's own title and description,
 * empties artist, album, year and shoutcast, and clears the pending task and item before removing
 * dialog 3 and showing dialog 2.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio600641 audio;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio600641 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
