/*
 * Opens dialog 2 for one item when run: it closes dialog 3, drops the owner's metadata task and
 * pending item, then fills the owner's track-info fields from the item.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * This fallback shows only the item's title and description, leaving the other fields blank.
 */
final class Audio602251ShowInfoRunnable
	implements Runnable
{

	final Audio602251 owner;
	final AudioItem item;

	Audio602251ShowInfoRunnable(Audio602251 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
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
		// The scroll offset is reset to 0 instead of being kept from an earlier track, and every
		// field is assigned before showDialog(2) is called.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
