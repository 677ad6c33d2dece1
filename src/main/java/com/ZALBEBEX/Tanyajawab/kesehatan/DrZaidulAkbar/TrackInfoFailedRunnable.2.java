package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.widget.Toast;

/**
 * Displays a Toast with the "Unable to get track info" message
 *
 */
final class TrackInfoFailedRunnable implements Runnable {
	
	// Outer class reference
	final Audio600673 owner;
	
	// Stores the activity whose dialog is removed and on which the Toast is shown
	TrackInfoFailedRunnable(final Audio600673 owner) {
		this.owner = owner;
	}

	/**
	 * Only the pending dialog is removed. The track info fields and showingTrackInfo keep their
	 * previous values.
	 */
	@Override
	public final void run() {
		// Remove the pending display dialog
		owner.removeDialog(3);
		
		// Display the generic info fetch error that appears in a Toast
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
