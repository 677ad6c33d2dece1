package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * Shows the track info dialog with only the track's title and description
 *
 */
final class TrackInfoShowRunnable implements Runnable {
	// Outer class reference
	final Audio600673 owner;
	final AudioItem item;
	
	// Constructor saves a reference to the track whose info is requested
	TrackInfoShowRunnable(final Audio600673 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Produces the same dialog contents as TrackInfoLoadedCallback with null info: title and
	 * description come from the item, and every other field is empty.
	 */
	@Override
	public final void run() {
		
		// Remove the pending display dialog
		owner.removeDialog(3);

        // Clear the finished lookup
		owner.trackInfoTask = null; owner.trackInfoPendingItem = null;
        // Use the track's own title
        owner.trackInfoTitle = item.title;
        // Empty these fields as there is no info for this track
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        // Set the description to the description of the track
        owner.trackInfoDescription = item.description;
        // Open the dialog at the top of its text
        owner.trackInfoScrollY = 0;
        // Mark the track info dialog as showing
        owner.showingTrackInfo = true;
        // Show the track info dialog
        owner.showDialog(2);
	}
}
