/*
 * Reports a failed track-info fetch for an Audio600649 activity: when run, it closes dialog 3 and
 * shows a long toast.
 */
package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.widget.Toast;

final class Audio600649ErrorRunnable implements Runnable {
	final Audio600649 outer;
	
	Audio600649ErrorRunnable(Audio600649 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
