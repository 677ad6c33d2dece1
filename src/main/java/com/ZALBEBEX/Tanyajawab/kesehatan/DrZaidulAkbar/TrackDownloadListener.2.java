package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * The object to notify when a download has finished
 *
 */
final class TrackDownloadListener implements Downloader.DownloadListener {
	// Outer class reference
	final Audio600673 owner;
	
	// The track whose info is being downloaded
	final AudioItem item;
	
	// A constructor that stores the track to be associated with the callback
	TrackDownloadListener(final Audio600673 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	// Called when the track info is successfully downloaded
	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		// Display the downloaded track info
		owner.showTrackInfo(item, result);
	}

	// Called when an error occurs downloading the track info
	@Override
	public final void onDownloadError(final String message, final int errorCode) {
		// Keep the message only for these two error codes
		if (errorCode == -3 || errorCode == -1) {
			owner.lastTrackInfoHtml = message;
		}		
	}
}
