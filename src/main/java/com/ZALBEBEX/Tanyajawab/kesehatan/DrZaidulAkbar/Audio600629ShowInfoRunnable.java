/*
 * Shows the track-info dialog for an item using only its title and description, blanking artist,
 * album, year and shoutcast, after dismissing the pending fetch dialog.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio600629ShowInfoRunnable implements Runnable 
{
	final Audio600629 owner;
	final AudioItem item;
	
	Audio600629ShowInfoRunnable(Audio600629 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio600629.DIALOG_GET_TRACK_INFO);
		owner.clearTrackInfoDialog();
		owner.prepareTrackInfoDialog();
		
		// update info dialog content
		owner.infoTitle = item.title;
		owner.infoArtist = owner.infoAlbum = "";
		owner.infoYear = owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		
		// create the updated info dialog
		owner.refreshTrackInfoViews();
		// The showing flag is set before showDialog, the same order the info callback uses.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio600629.DIALOG_SHOW_TRACK_INFO);
	}
}
