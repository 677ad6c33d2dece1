package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * The callback for when track info has been loaded
 *
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	// Outer class reference
	final Audio600673 owner;
	final AudioItem item;
	
	// Constructor saves a reference to the track whose info is requested
	TrackInfoLoadedCallback(final Audio600673 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    // Called with the loaded track info, or null if there is none
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	// Remove the pending display dialog
    	owner.removeDialog(3);
    	// Clear the finished lookup
    	owner.trackInfoTask = null; owner.trackInfoPendingItem = null;
        // Always use the track's own title
        owner.trackInfoTitle = item.title;
        // With null info, artist, album and year become empty strings. The shoutcast field is
        // emptied in either case.
        if (trackInfo != null) {
            // Set the fields to the loaded info (the title is not taken from it)
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        }
        else { // Empty the values as there is no info for this track
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
    	owner.trackInfoShoutcast = "";
        // Set the description to the description of the track
        owner.trackInfoDescription = item.description;
        // Open the dialog at the top of its text
        owner.trackInfoScrollY = 0;
        // Mark the track info dialog as showing
        owner.showingTrackInfo = true;
        // All fields are set before showDialog, whose onPrepareDialog fills the dialog with this
        // track's values.
        owner.showDialog(2);
	}
}
