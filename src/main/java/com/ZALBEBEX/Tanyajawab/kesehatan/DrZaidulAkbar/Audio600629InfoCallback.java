/*
 * Handles the arrival of track info for one item: dismisses the pending fetch dialog, copies the
 * info's artist, album and year into the owner's fields, then rebuilds the views and shows the
 * info dialog.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio600629InfoCallback implements TrackInfoCallback 
{
	final Audio600629 owner;
	final AudioItem item;
	
	Audio600629InfoCallback(Audio600629 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(Audio600629.DIALOG_GET_TRACK_INFO);
		owner.clearTrackInfoDialog();
		
		// update info dialog content
		owner.infoTitle = item.title;
		if (info != null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
			owner.infoShoutcast = "";
		}
		else
		{
			// A null info blanks these fields, replacing any previous track's values.
			owner.infoArtist = owner.infoAlbum = "";
			owner.infoYear = owner.infoShoutcast = "";
		}
		owner.infoDescription = item.description;
		
		// create the updated info dialog
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio600629.DIALOG_SHOW_TRACK_INFO);
	}
}
