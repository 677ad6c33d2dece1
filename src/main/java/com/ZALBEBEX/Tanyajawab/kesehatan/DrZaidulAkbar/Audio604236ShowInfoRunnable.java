/*
 * Shows dialog 2 for an item without fetched metadata: after removing dialog 3 and clearing
 * infoTask and pendingItem, it fills the owner's track-info fields from the item alone.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class Audio604236ShowInfoRunnable implements Runnable {

	Audio604236ShowInfoRunnable(Audio604236 activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Blanked so that no earlier track's details remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio604236 owner;
}
