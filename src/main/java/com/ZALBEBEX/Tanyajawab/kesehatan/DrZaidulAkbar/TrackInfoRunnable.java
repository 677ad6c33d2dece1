/*
 * Runnable that clears the owner's pending info load, fills its track-info fields with only the
 * item's title and description (the others are emptied), and then shows dialog 2.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

final class TrackInfoRunnable implements Runnable {
	
	private final Audio600820 owner;

	private final AudioItem item;
	
	TrackInfoRunnable(final Audio600820 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		owner.pendingInfoItem = null;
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
}
