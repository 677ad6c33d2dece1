/*
 * Reports a failed track-info fetch for an Audio604236 activity: when run, it closes dialog 3 and
 * shows a long toast.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.widget.Toast;

final class Audio604236ErrorRunnable implements Runnable {

	Audio604236ErrorRunnable(Audio604236 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio604236 owner;
}
